/*
 * Abstract node of a predicate tree used to match path conditions against indexes and to score
 * nodes. A short numeric type code, fixed at construction, selects the operator kind; the many is*
 * tests and operatorName read it. Tree-wide passes recurse through children in pre-order:
 * collectConditions fills each node's own conditions list and sortConditions then orders it by
 * rank. assignExprIds hands out consecutive expression ids, which getPredicate and
 * getPredicateValue later use as indexes. collectQNames records each node's slot in a shared QName
 * list for getSequenceValue.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.IndexSpecNode;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.QNameUtils;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.SequenceValue;
import com.minetra.xquery.Visitable;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.xqft.FtSelection;
import com.minetra.xquery.pathexpr.debug.DebugStep;
import com.minetra.xquery.pathexpr.debug.DebugTrace;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class Pnode implements Visitable {
  /**
   * Orders conditions by conjunctionRank only: equality tests (1), then other conditions (2), then
   * exists tests (3). Equal ranks compare as 0, so the stable Collections.sort keeps their
   * insertion order.
   */
  private static final Comparator<Pnode> comparator = new CanonicalConjunctionConditionComparator();
  private final short type;

  protected static boolean sameQName(QName q1, QName q2) {
    // Two null QNames count as equal; with a null first argument and a non-null second they
    // differ, and a non-null first argument defers to equals.
    return q1 == null && q2 == null || q1 != null && q1.equals(q2);
  }

  Pnode(short type, boolean negated) {
    this.type = type;
    this.negated = negated;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean mayMatchEmpty() {
    return false;
  }

  boolean isStartsWith() {
    // Each text-match kind accepts two codes: starts-with is 20 or 26, ends-with 21 or 27,
    // contains 22 or 28. operatorName prints both codes of a pair the same way.
    return type == 20 || type == 26;
  }

  boolean isEndsWith() {
    return type == 21 || type == 27;
  }

  boolean isContains() {
    return type == 22 || type == 28;
  }

  boolean isFtContains() {
    return type == 25;
  }

  boolean isFtsSelection() {
    return type == 23;
  }

  boolean isAxisStep() {
    return isChildStep() || isSelfStep();
  }

  boolean isSelfStep() {
    return type == 3;
  }

  boolean isChildStep() {
    return type == 2;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isNameTest() {
    return false;
  }

  boolean isRootStep() {
    return type == 1;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isExists() {
    return false;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isBooleanTest() {
    return false;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isTextTest() {
    return false;
  }

  /**
   * isComparison is true only for codes 11 and 10, and isRangeComparison for 13 and 12;
   * isOrderedComparison joins these four.
   */
  boolean isComparison() {
    return isLessThan() || isLessThanValue();
  }

  boolean isRangeComparison() {
    return isLessEqualGeneral() || isLessEqualValue();
  }

  /**
   * isLessThanOrEqual tests the codes 15 and 14 and isGreaterThanOrEqual tests 17 and 16;
   * isRangeTest joins these four.
   */
  boolean isLessThanOrEqual() {
    return isGreaterThan() || isGreaterThanValue();
  }

  boolean isGreaterThanOrEqual() {
    return isGreaterEqualGeneral() || isGreaterEqualValue();
  }

  boolean isEqualityTest() {
    return isEqualGeneral() || isEqualValue();
  }

  boolean isNotEqualityTest() {
    return isNotEqualGeneral() || isNotEqualValue();
  }

  boolean isLessThan() {
    return type == 11;
  }

  boolean isLessThanValue() {
    return type == 10;
  }

  boolean isLessEqualGeneral() {
    return type == 13;
  }

  boolean isLessEqualValue() {
    return type == 12;
  }

  boolean isGreaterThan() {
    return type == 15;
  }

  boolean isGreaterThanValue() {
    return type == 14;
  }

  boolean isGreaterEqualGeneral() {
    return type == 17;
  }

  boolean isGreaterEqualValue() {
    return type == 16;
  }

  boolean isEqualGeneral() {
    return type == 9;
  }

  boolean isEqualValue() {
    return type == 8;
  }

  boolean isNotEqualGeneral() {
    return type == 19;
  }

  boolean isNotEqualValue() {
    return type == 18;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isAttributeAxis() {
    return false;
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isPositionTest() {
    return false;
  }

  /**
   * General comparisons are the odd codes 9 to 19 and value comparisons the even codes 8 to 18,
   * and isAnyComparison is their union.
   */
  boolean isGeneralComparison() {
    return isLessThan() || isLessEqualGeneral() || isGreaterThan() || isGreaterEqualGeneral() ||
        isEqualGeneral() || isNotEqualGeneral();
  }

  boolean isValueComparison() {
    return type == 10 || type == 12 || type == 14 ||
        type == 16 || type == 8 || type == 18;
  }

  boolean isAnyComparison() {
    return isGeneralComparison() || isValueComparison();
  }

  boolean isOrderedComparison() {
    return isComparison() || isRangeComparison();
  }

  boolean isRangeTest() {
    return isLessThanOrEqual() || isGreaterThanOrEqual();
  }

  @SuppressWarnings({ "MethodReturnAlwaysConstant" }) boolean isUnionTest() {
    return false;
  }

  public boolean isNegated() {
    return negated;
  }

  /**
   * These as* conversions throw in the base class, so a caller must know the node's kind first;
   * only a subclass overriding the matching method can be converted.
   */
  RootStep asPathStep() {
    throw new MinetraXQueryInternalException("unexpected call");
  }

  ExistsCondition asExistsCondition() {
    throw new MinetraXQueryInternalException("unexpected call");
  }

  ValueCondition asValueCondition() {
    throw new MinetraXQueryInternalException("unexpected call");
  }

  public PathStep2 asNodeCondition() {
    throw new MinetraXQueryInternalException("unexpected call");
  }

  StepCondition asStepCondition() {
    throw new MinetraXQueryInternalException("unexpected call");
  }

  String describeType() {
    // With the base tests, a node of type 8 describes itself as "eq(8)".
    return operatorName() + "(" + type + ")";
  }

  PredicateValue getPredicateValue(FederationServer result) {
    // Reads by exprId, so it is meaningful only after assignExprIds has given this node an id.
    return result.getPredicateValue(exprId);
  }

  SequenceValue getSequenceValue(FederationServer result) {
    // Reads by qnameId, which collectQNames sets from this node's position in the shared QName
    // list.
    return result.getSequenceValue(qnameId);
  }

  public PathStep2 getCondition() {
    return parent;
  }

  void setParent(PathStep2 parent) {
    this.parent = parent;
  }

  public int getLevel() {
    return level;
  }

  void computeLevel() {
    // The level is the parent's level plus one, or 0 without a parent; for example, a parent at
    // level 2 gives 3. The parent must be computed first, otherwise its initial -1 yields 0 here.
    if (parent == null) {
      level = 0;
    } else {
      level = parent.getLevel() + 1;
    }
  }

  @SuppressWarnings({ "WeakerAccess" }) public int getOrderSpecIndex() {
    return orderSpecIndex;
  }

  void setOrderSpecIndex(int orderSpecIndex) {
    this.orderSpecIndex = orderSpecIndex;
  }

  boolean isAscending() {
    return ascending;
  }

  void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  boolean isEmptyGreatest() {
    return emptyGreatest;
  }

  void setEmptyGreatest(boolean emptyGreatest) {
    this.emptyGreatest = emptyGreatest;
  }

  String getCollator() {
    return collator;
  }

  void setCollator(String collator) {
    this.collator = collator;
  }

  @SuppressWarnings({ "WeakerAccess" }) boolean isExprConstant() {
    return exprIsConstant;
  }

  int getExprId() {
    return exprId;
  }

  public XQueryExpr getExpr() {
    return expr;
  }

  public QName getQName() {
    return qname;
  }

  void setQName(QName qName) {
    this.qname = qName;
  }

  short getSubtype() {
    return subtype;
  }

  void setSubtype(short subtype) {
    this.subtype = subtype;
  }

  FtSelection getFtSelection() {
    return ftSelection;
  }

  void setFtSelection(FtSelection selPred) {
    this.ftSelection = selPred;
  }

  PredicateValue getPredicate(PredicateValue[] preds) {
    // An exprId of -1 means assignExprIds found neither an expr nor an ftSelection, so this node
    // owns no slot in preds.
    if (exprId == -1) {
      return null;
    }
    return preds[exprId];
  }

  List<Pnode> getChildren() {
    return children;
  }

  void collectConditions() {
    // Pre-order pass: the node appends itself to its own conditions list through addConditions,
    // then each child fills its own list. The lists are not cleared, so a second call adds the
    // entries again.
    addConditions(conditions);
    for (Pnode child : children) {
      child.collectConditions();
    }
  }

  void sortConditions() {
    // Children are sorted before this node's own list, and each list is ordered by the rank
    // comparator.
    for (Pnode child : children) {
      child.sortConditions();
    }
    Collections.sort(conditions, comparator);
  }

  boolean mayUsePosition() {
    return false;
  }

  Pnode addToKeyList(IndexKeyList keyList) {
    // Registers this node as a lookup step together with its order-spec index, which is -1 when
    // there is no order spec. The node itself is returned as the one to continue from.
    keyList.addLookupStep(this, orderSpecIndex);
    return this;
  }

  boolean hasNegatedDescendant() {
    // Depth-first search that stops at the first negated node, counting this node itself.
    if (negated) {
      return true;
    }
    for (Pnode child : children) {
      if (child.hasNegatedDescendant()) {
        return true;
      }
    }
    return false;
  }

  boolean isPositional() {
    return false;
  }

  Pnode matchIndex(XQueryContext context, IndexSpecNode value, MinetraIndex index, int indexValueType,
      boolean indexIsFullText, PredicateValue[] preds, boolean fromSlashSlash, DebugTrace queryPlanDebug,
      DebugStep mvicDebug, PathEndpoints pathPlan) {
    // The base class matches no index and returns null.
    return null;
  }

  boolean isConstantOperand() {
    return true;
  }

  abstract boolean evaluate(XQueryContext context, PredicateValue[] preds);

  /**
   * Assigns exprIds to this node and to all its children.
   *
   * @param firstExprId The first id the children can use
   * @return First unused exprId, to be used by the next sibling of this Pnode
   */
  int assignExprIds(int firstExprId) {
    // Only a node with an expr or an ftSelection takes an id, and ids are consecutive in
    // pre-order. For example, starting from 0, a node with an expr and two such children gets 0,
    // its children get 1 and 2, and the call returns 3.
    if (expr != null) {
      exprId = firstExprId++;
      exprIsConstant = isConstantOperand();
    } else if (ftSelection != null) {
      exprId = firstExprId++;
      exprIsConstant = isConstantOperand();
    }
    firstExprId = assignChildExprIds(firstExprId);
    return firstExprId;
  }

  int assignChildExprIds(int firstExprId) {
    for (Pnode child : children) {
      firstExprId = child.assignExprIds(firstExprId);
    }
    return firstExprId;
  }

  int conjunctionRank() {
    // Ranks feed the comparator: equality 1, exists 3, everything else 2.
    if (isEqualityTest()) {
      return 1;
    }
    if (isExists()) {
      return 3;
    }
    return 2;
  }

  List<Pnode> getConditions() {
    return conditions;
  }

  void addConditions(List<Pnode> conditions) {
    conditions.add(this);
  }

  Set<Pnode> getConditionSet() {
    return conditionSet;
  }

  List<QName> getQNames() {
    List<QName> qnames = Lists.newArrayList();
    collectQNames(qnames);
    return qnames;
  }

  void collectQNames(List<QName> qnames) {
    boolean hasqname;
    // An attribute-axis node records its qname only when subtype is 0. A comparison, text-match,
    // full-text or exists node records it only when it is non-null. Any other node records none,
    // though its children are still visited.
    if (isAttributeAxis()) {
      hasqname = subtype == 0;
    } else if (isAnyComparison() || isStartsWith() || isEndsWith() || isContains() || isFtsSelection() ||
        isFtContains() || isExists()) {
      hasqname = qname != null;
    } else {
      hasqname = false;
    }
    if (hasqname) {
      // The id is the qname's index in the shared list; for example, the third qname collected
      // gets 2.
      qnameId = qnames.size();
      qnames.add(qname);
    }
    for (Pnode child : children) {
      child.collectQNames(qnames);
    }
  }

  int matchIndexSpec(IndexSpecNode spec) {
    // For subtype 0, a spec without a local name gives 2 for a wildcard qname and 1 otherwise; a
    // named spec gives 2 on an exact match and 0 otherwise. For subtype 1, a spec with neither
    // local nor type name gives 2 if it has an attribute child. Every other case gives 0.
    switch (subtype) {
    case 0:
      String specLocal = spec.getLocalName();
      if (specLocal == null) {
        return QNameUtils.isWildcard(qname) ? 2 : 1;
      }
      // QName.equals compares namespace URI and local part, ignoring the prefix.
      return qname.equals(new QName(spec.getUri(), specLocal)) ? 2 : 0;

    case 1:
      if (spec.getLocalName() == null && spec.getTypeName() == null) {
        for (IndexSpecNode child = spec.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child.isAttribute()) {
            return spec.getLocalName() == null ? 2 : 1;
          }
        }
      }
    }
    return 0;
  }

  /** Transforms the Pnode tree into an analogous but potentially optimizable structure of {@link ExternallyOptimizableCondition}s */
  final ExternallyOptimizableCondition toExternalCondition(XQueryContext context, PredicateValue[] preds,
      boolean optimizerDebugEnabled) {
    // A negated node builds its inner condition and wraps it in EONot. If that inner condition is
    // not optimizable, the whole negation becomes non-optimizable instead.
    if (isNegated()) {
      ExternallyOptimizableCondition child = buildCondition(context, preds, optimizerDebugEnabled);
      String pnodeString = debugString(optimizerDebugEnabled);

      if (!child.isOptimizable()) {
        return ExternallyOptimizableCondition.NonoptimizableEOCondition.of(pnodeString);
      }
      return new ExternallyOptimizableCondition.EONot(child, pnodeString);
    }
    return buildCondition(context, preds, optimizerDebugEnabled);
  }

  /**
   * Builds up an optimizable structure reflecting the Pnode.
   *
   * @param optimizerDebugEnabled are the debug traces enabled
   * @return an equivalent optimizable structure
   */
  abstract ExternallyOptimizableCondition buildCondition(XQueryContext context, PredicateValue[] preds,
      boolean optimizerDebugEnabled);

  ExternallyOptimizableCondition nonOptimizableCondition(boolean optimizerDebugEnabled) {
    return ExternallyOptimizableCondition.NonoptimizableEOCondition.of(debugString(optimizerDebugEnabled));
  }

  abstract double score(FederationServer result, Item docCtx, StepExpr currentStep, int roleNumber);

  String debugString(boolean optimizerDebugEnabled) {
    // The string form is built only when optimizer debugging is on; otherwise null is passed
    // along.
    return optimizerDebugEnabled ? toString() : null;
  }

  void writeNotOpen(PrintWriter printStream) {
    if (negated) {
      printStream.print("not(");
    }
  }

  void writeNotClose(PrintWriter printStream) {
    if (negated) {
      printStream.print(")");
    }
  }

  /**
   * A negated node with body b prints as not(b).
   */
  public void print(PrintWriter printStream, boolean fromStep) {
    writeNotOpen(printStream);
    printBody(printStream, fromStep);
    writeNotClose(printStream);
  }

  /** write ONLY the part inside the possible negation */
  abstract void printBody(PrintWriter printStream, boolean fromStep);

  @Override public void accept(ExprVisitor.AttributeWriter visitor) {
    visitor.writeAttribute("stringRepresentation", toString());
    writeAttributes(visitor);
    writeTypeInfo(visitor);
    visitor.writeAttribute("mayUsePosition", mayUsePosition());
    visitor.writeAttribute("negated", negated);
  }

  void writeAttributes(ExprVisitor.AttributeWriter visitor) {
    // An orderSpecIndex of -1 means no order spec applies, so the ordering attributes are left
    // out.
    if (orderSpecIndex != -1) {
      visitor.writeAttribute("orderSpecIndex", orderSpecIndex);
      visitor.writeAttribute("ascending", ascending);
      visitor.writeAttribute("emptyGreatest", emptyGreatest);
      visitor.writeAttribute("collator", collator);
    }
    if (exprId != -1) {
      visitor.writeAttribute("exprId", exprId);
      visitor.writeAttribute("exprIsConstant", exprIsConstant);
    }
    if (qnameId != -1) {
      visitor.writeAttribute("qnameId", qnameId);
    }
    if (qname != null) {
      visitor.writeAttribute("qname", qname);
    }
  }

  @Override public void accept(ExprVisitor visitor) {
    // The node's own expression is visited first, then each child in list order.
    visitExprs(visitor);
    for (Pnode child : children) {
      visitor.visit(child);
    }
  }

  void visitExprs(ExprVisitor visitor) {
    if (expr != null) {
      visitor.visit(expr);
    }
  }

  void writeTypeInfo(ExprVisitor.AttributeWriter visitor) {
    visitor.writeAttribute("type", type);
    String typeAsString = operatorName();
    visitor.writeAttribute("typeAsString", typeAsString);
    visitor.writeAttribute("path", toString());
  }

  String operatorName() {
    if (isEqualValue()) {
      return "eq";
    } else if (isEqualGeneral()) {
      return "=";
    } else if (isLessThanValue()) {
      return "lt";
    } else if (isLessThan()) {
      return "<";
    } else if (isLessEqualValue()) {
      return "le";
    } else if (isLessEqualGeneral()) {
      return "<=";
    } else if (isGreaterThanValue()) {
      return "gt";
    } else if (isGreaterThan()) {
      return ">";
    } else if (isGreaterEqualValue()) {
      return "ge";
    } else if (isGreaterEqualGeneral()) {
      return ">=";
    } else if (isNotEqualValue()) {
      return "ne";
    } else if (isNotEqualGeneral()) {
      return "!=";
    } else if (isStartsWith()) {
      return "starts-with";
    } else if (isEndsWith()) {
      return "ends-with";
    } else if (isContains()) {
      return "contains";
    } else if (isFtsSelection()) {
      return "minetra:fts";
    } else if (isFtContains()) {
      return "ftcontains";
    } else if (isExists()) {
      return "exists";
    }
    // Codes that no test above accepts, such as 1, 2 and 3 under the base tests, are named
    // "invalid".
    return "invalid";
  }

  @Override public String getElementName() {
    return this.getClass().getSimpleName();
  }

  abstract void applyOrderSpec(OrderSpecList.OrderSpec orderSpec, Pnode step);

  boolean sameType(Pnode other) {
    return type == other.type;
  }
  /**
   * A subtype of -1 means unset; matchIndexSpec handles only 0 and 1.
   */
  private short subtype = -1;
  private QName qname;
  protected XQueryExpr expr;
  private final List<Pnode> children = Lists.newArrayList();
  private FtSelection ftSelection;
  private final boolean negated;
  private int orderSpecIndex = -1;
  // information about order by specs
  private boolean ascending;
  private boolean emptyGreatest;
  private String collator;
  // special predicate info
  private int exprId = -1;                      // not initialized
  private boolean exprIsConstant;
  /**
   * Set only by collectQNames, and only for nodes whose qname is recorded.
   */
  private int qnameId;
  /** parent pointer (to containing Condition) */
  private PathStep2 parent;
  /** step level */
  private int level = -1;   // not initialized
  /**
   * Filled by collectConditions and ordered by sortConditions.
   */
  private final List<Pnode> conditions = Lists.newArrayList();
  private final Set<Pnode> conditionSet = Sets.newHashSet();

  private static class CanonicalConjunctionConditionComparator implements Serializable, Comparator<Pnode> {
    @Override public int compare(Pnode first, Pnode second) {
      if (first.conjunctionRank() < second.conjunctionRank()) {
        return -1;
      } else if (first.conjunctionRank() == second.conjunctionRank()) {
        return 0;
      } else {
        return 1;
      }
    }
  }

  @Override public String toString() {
    // Renders through print with fromStep false, so negated nodes include not(...); debugString
    // and the attribute output use this text.
    StringWriter writer = new StringWriter();
    PrintWriter out = new PrintWriter(writer);
    print(out, false);
    out.flush();
    return writer.toString();
  }
}
