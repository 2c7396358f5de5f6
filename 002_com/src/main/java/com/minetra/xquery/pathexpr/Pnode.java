/*
 * Models one node of a path-expression tree used for index optimization: each node carries an
 * operator type code and a subtype code, an optional qualified name, an optional expression or
 * full-text selection, and a list of children. Tree-wide passes recurse through the children in
 * pre-order. assignExprIds numbers the nodes that carry an expression, and collectQNames numbers
 * the named nodes; these numbers later index a PredicateValue array and an ExprResult. Subclasses
 * supply matching, cost estimation, plan building, printing and the building of external
 * conditions, and many accessors here throw or return false until a subclass overrides them.
 * Negation is a fixed flag on each node that wraps both printing and external conditions.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.index.IndexSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.QNameUtil;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_5_13.ItemValue;
import com.minetra.xquery.ClauseNode;
import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.QNameValue;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.fts.xqft.Xqft;
import com.minetra.xquery.pathexpr.debug.MvicDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class Pnode implements ClauseNode {

	/**
	 * Operator codes stored in type run from 0 to 28 without gaps; isOptimizableType and
	 * getOperatorName switch on or test these codes.
	 */
	static final short DEFAULT_TYPE = 0;
	public static final short CHILD = 1;
	public static final short CHILD_STEP = 2;
	public static final short ATTRIBUTE_STEP = 3;
	static final short DESCENDANT_STEP = 4;

	static final short BOOLEAN = 5;
	static final short NUMERIC_LITERAL = 6;
	static final short STRING_LITERAL = 7;
	public static final short EQ_VALUE = 8;
	public static final short EQ_GENERAL = 9;
	public static final short LT_VALUE = 10;
	public static final short LT_GENERAL = 11;
	public static final short LE_VALUE = 12;
	public static final short LE_GENERAL = 13;
	public static final short GT_VALUE = 14;
	public static final short GT_GENERAL = 15;
	public static final short GE_VALUE = 16;
	public static final short GE_GENERAL = 17;
	public static final short NE_VALUE = 18;
	public static final short NE_GENERAL = 19;
	public static final short STARTS_WITH = 20;
	public static final short ENDS_WITH = 21;
	public static final short CONTAINS = 22;
	public static final short FTS_SELECTION = 23;
	public static final short TEXT_STEP = 24;

	public static final short FT_CONTAINS = 25;
	public static final short STARTS_WITH_ALT = 26;
	public static final short ENDS_WITH_ALT = 27;
	public static final short CONTAINS_ALT = 28;
	/**
	 * From here on the codes are subtype values, in a number space that overlaps the type codes
	 * (NODE and CHILD are both 1). Subtype may also hold BOOLEAN, NUMERIC_LITERAL, STRING_LITERAL
	 * or FUNCTION_TEST from above, so 5 is shared by BOOLEAN and NAMESPACE_TEST.
	 */
	public static final short NAME_TEST = 0;
	public static final short NODE = 1;
	public static final short PI_TEST = 2;
	public static final short COMMENT_TEST = 3;
	public static final short DOCUMENT_TEST = 4;
	public static final short ELEMENT_TEST = 8;
	public static final short TEXT_TEST = 9;

	public static final short NAMESPACE_TEST = 5;
	public static final short EXISTS_TEST = 6;
	public static final short ATTRIBUTE = 7;

	public static final short FUNCTION_TEST = 10;

	private final short type;

	/**
	 * True when both names are null or when they are equal; a null q1 with a non-null q2 gives
	 * false.
	 */
	static protected boolean qnameEquals(QName q1, QName q2)
	{
		return q1 == null && q2 == null || q1 != null && q1.equals(q2);
	}

	/**
	 * -1 means no subtype has been set; isOptimizableType treats that as the only optimizable
	 * state for default and literal nodes.
	 */
	private short subtype = -1;
	private QName qname;
	protected XQueryExpr expr;
	private final List<Pnode> children = Lists.newArrayList();
	private Xqft selectionPredicate;

	private final boolean negated;

	/**
	 * Stays -1 until setOrderSpecIndex is called; visitSpecificAttributes writes the sort
	 * attributes only once it is set.
	 */
	private int orderSpecIndex = -1;

	private boolean ascending;

	private boolean emptyGreatest;

	private String collator;

	/**
	 * Index into the PredicateValue array and the ExprResult, given by assignExprIds. It stays -1
	 * for nodes with neither an expression nor a selection predicate, which makes getPredicate
	 * return null.
	 */
	private int exprId = -1;

	private boolean exprIsConstant;

	/**
	 * Position of this node's name in the list built by collectQNames; evaluateQNameId reads it.
	 */
	private int qnameId;

	private StepNode parentNode;

	/**
	 * Depth in the step tree; it stays -1 until computeLevel runs.
	 */
	private int level = -1;

	/**
	 * Filled by sortConditions through addOrderCondition, then ordered by sortChildConditions with
	 * CONDITION_COMPARATOR.
	 */
	private final List<Pnode> orderConditions = Lists.newArrayList();

	private final Set<Pnode> conditionSet = Sets.newHashSet();


	Pnode(final short type, final boolean negated) {
		this.type = type;
		this.negated = negated;
	}

	/**
	 * ORs this node's optimizability with that of every descendant. The loop does not stop at the
	 * first true, so isOptimizableType runs on each node and can throw for any of them.
	 */
	boolean hasOptimizableNode() {
		if (type == -1) {
			throw new MinetraXQueryInternalException("unexpected type " + type);
		}
		boolean retval = isOptimizableType();
		for (final Pnode child : children) {
			retval |= child.hasOptimizableNode();
		}
		return retval;
	}

	/**
	 * Decides from the pair of type and subtype. Pairs with no case that returns true fall through
	 * to the exception, so a CHILD_STEP with subtype -1, or an LT_VALUE with a NUMERIC_LITERAL
	 * subtype, throws rather than returning false. Only the default and literal types and the NE
	 * comparisons can return false.
	 */
	boolean isOptimizableType() {
		switch (type) {
			case DEFAULT_TYPE:
			case BOOLEAN:
			case NUMERIC_LITERAL:
			case STRING_LITERAL:
			case TEXT_STEP:
				return subtype == -1;
			case CHILD:
			case CHILD_STEP:
			case ATTRIBUTE_STEP:
				switch (subtype) {
					case NAME_TEST:
					case NODE:
					case PI_TEST:
					case COMMENT_TEST:
					case DOCUMENT_TEST:
					case ELEMENT_TEST:
					case TEXT_TEST:
						return true;
				}
				break;
			case DESCENDANT_STEP:
				if (subtype == -1) {
					return true;
				}
				break;
			case EQ_VALUE:
			case EQ_GENERAL:
			case STARTS_WITH:
			case ENDS_WITH:
			case CONTAINS:
			case STARTS_WITH_ALT:
			case ENDS_WITH_ALT:
			case CONTAINS_ALT:
				switch (subtype) {
					case BOOLEAN:
					case NUMERIC_LITERAL:
					case STRING_LITERAL:
					case FUNCTION_TEST:
						return true;
				}
				break;
			case LT_VALUE:
			case LE_VALUE:
			case GT_VALUE:
			case GE_VALUE:
			case FT_CONTAINS:
				switch (subtype) {
					case BOOLEAN:
					case STRING_LITERAL:
						return true;
				}
				break;
			case LT_GENERAL:
			case LE_GENERAL:
			case GT_GENERAL:
				switch (subtype) {
					case BOOLEAN:
					case STRING_LITERAL:
					case FUNCTION_TEST:
						return true;
				}
				break;
			case NE_VALUE:
			case NE_GENERAL:
				return false;
			case GE_GENERAL:
			case FTS_SELECTION:
				switch (subtype) {
					case BOOLEAN:
					case NUMERIC_LITERAL:
					case STRING_LITERAL:
					case FUNCTION_TEST:
						return true;
				}
				break;
		}
		System.out.println("type = " + getOperatorName() + ", subtype = " + subtype);
		throw new MinetraXQueryInternalException("unexpected type " + type);
	}

	/** Tells whether this parse node is a boolean step.
	 */
	boolean isBooleanStep() {
		return false;
	}

	boolean isStartsWith() {
		return type == STARTS_WITH || type == STARTS_WITH_ALT;
	}

	boolean isEndsWith() {
		return type == ENDS_WITH || type == ENDS_WITH_ALT;
	}

	boolean isContains() {
		return type == CONTAINS || type == CONTAINS_ALT;
	}

	boolean isFtContains() {
		return type == FT_CONTAINS;
	}

	boolean isFtsSelection() {
		return type == FTS_SELECTION;
	}

	boolean isPathStep() {
		return isChildStep() || isAttributeStep();
	}

	boolean isAttributeStep() {
		return type == ATTRIBUTE_STEP;
	}

	boolean isChildStep() {
		return type == CHILD_STEP;
	}

	boolean isSelfStep() {
		return false;
	}

	boolean isElementStep() {
		return type == CHILD;
	}

	boolean isExistsStep() {
		return false;
	}

	boolean isParentStep() {
		return false;
	}

	boolean isSimpleStep() {
		return false;
	}

	/**
	 * These grouped predicates test pairs of codes. This one is true for LT_GENERAL and LT_VALUE,
	 * and the following ones cover the LE, GT, GE, EQ and NE pairs in that order.
	 */
	boolean isLocalComparison() {
		return isLtComparison() || isLtValueComparison();
	}

	boolean isRangeComparison() {
		return isLeComparison() || isLeValueComparison();
	}

	boolean isGeneralComparison() {
		return isGtComparison() || isGtValueComparison();
	}

	boolean isValueComparison() {
		return isGeComparison() || isGeValueComparison();
	}

	boolean isNodeComparison() {
		return isEqComparison() || isEqValueComparison();
	}

	boolean isOrderComparison() {
		return isNeComparison() || isNeValueComparison();
	}

	boolean isLtComparison() {
		return type == LT_GENERAL;
	}

	boolean isLtValueComparison() {
		return type == LT_VALUE;
	}

	boolean isLeComparison() {
		return type == LE_GENERAL;
	}

	boolean isLeValueComparison() {
		return type == LE_VALUE;
	}

	boolean isGtComparison() {
		return type == GT_GENERAL;
	}

	boolean isGtValueComparison() {
		return type == GT_VALUE;
	}

	boolean isGeComparison() {
		return type == GE_GENERAL;
	}

	boolean isGeValueComparison() {
		return type == GE_VALUE;
	}

	boolean isEqComparison() {
		return type == EQ_GENERAL;
	}

	boolean isEqValueComparison() {
		return type == EQ_VALUE;
	}

	boolean isNeComparison() {
		return type == NE_GENERAL;
	}

	boolean isNeValueComparison() {
		return type == NE_VALUE;
	}

	boolean isNodeTest() {
		return false;
	}

	boolean isFunctionTest() {
		return false;
	}

	/**
	 * True for the six general comparison codes (=, <, <=, >, >=, !=), while isStringComparison
	 * covers the six value comparison codes; together they cover all twelve comparisons.
	 */
	boolean isNumericComparison() {
		return isLtComparison() || isLeComparison() || isGtComparison() || isGeComparison() ||
				isEqComparison() || isNeComparison();
	}

	boolean isStringComparison() {
		return type == LT_VALUE || type == LE_VALUE || type == GT_VALUE || type == GE_VALUE ||
				type == EQ_VALUE || type == NE_VALUE;
	}

	boolean isComparison() {
		return isNumericComparison() || isStringComparison();
	}

	boolean isLocalOrRange() {
		return isLocalComparison() || isRangeComparison();
	}

	boolean isGeneralOrValue() {
		return isGeneralComparison() || isValueComparison();
	}

	boolean isPositional() {
		return false;
	}

	/**
	 * The step and predicate accessors throw in this class, so callers may use them only on
	 * subclasses that override them.
	 */
	BaseStep getBaseStep() {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	PathStep getPathStep() {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	FilterStep getFilterStep() {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	public StepNode getStepNode() {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	PredicateNode getPredicateNode() {
		throw new MinetraXQueryInternalException("unexpected call");
	}

	String describeNode() {
		return getOperatorName() + "(" + type + ")";
	}

	/**
	 * Needs assignExprIds to have run first; while exprId is still -1, the lookup is passed -1.
	 */
	PredicateValue evaluateExprId(final ExprResult result) {
		return result.getPredicateValue(exprId);
	}

	QNameValue evaluateQNameId(final ExprResult result) {
		return result.getQNameValue(qnameId);
	}

	public StepNode getParentNode() {
		return parentNode;
	}

	void setParentNode(final StepNode node) {
		parentNode = node;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Reads the parent's level, so parents must be computed first; a parent still at -1 would give
	 * this node level 0.
	 */
	void computeLevel() {
		if (parentNode == null) {
			level = 0;
		} else {
			level = parentNode.getLevel() + 1;
		}
	}

	public boolean isNegated() {
		return negated;
	}

	public int getOrderSpecIndex() {
		return orderSpecIndex;
	}

	void setOrderSpecIndex(final int idx) {
		orderSpecIndex = idx;
	}

	boolean isAscending() {
		return ascending;
	}

	void setAscending(final boolean ascending) {
		this.ascending = ascending;
	}

	boolean isEmptyGreatest() {
		return emptyGreatest;
	}

	void setEmptyGreatest(final boolean emptyGreatest) {
		this.emptyGreatest = emptyGreatest;
	}

	String getCollator() {
		return collator;
	}

	void setCollator(final String collator) {
		this.collator = collator;
	}

	boolean hasQnameExpr() {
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

	void setQName(final QName qName) {
		this.qname = qName;
	}

	short getSubtype() {
		return subtype;
	}

	void setSubtype(final short subtype) {
		this.subtype = subtype;
	}

	Xqft getSelectionPredicate() {
		return selectionPredicate;
	}

	void setSelectionPredicate(final Xqft selPred) {
		selectionPredicate = selPred;
	}

	/**
	 * preds is indexed by the ids from assignExprIds, so its length must exceed the largest id
	 * assigned.
	 */
	PredicateValue getPredicate(final PredicateValue[] preds) {
		if (exprId == -1) {
			return null;
		}
		return preds[exprId];
	}

	List<Pnode> getChildren() {
		return children;
	}

	/**
	 * Adds this node to its own orderConditions list through addOrderCondition, which subclasses
	 * may override to add other nodes instead, then repeats for each child.
	 */
	void sortConditions() {
		addOrderCondition(orderConditions);
		for (final Pnode child : children) {
			child.sortConditions();
		}
	}

	/**
	 * Sorts the children first, then this node's list. Collections.sort is stable, so conditions
	 * of equal rank keep the order in which they were added.
	 */
	void sortChildConditions() {
		for (final Pnode child : children) {
			child.sortChildConditions();
		}
		Collections.sort(orderConditions, CONDITION_COMPARATOR);
	}

	boolean mayUsePosition() {
		return false;
	}

	/**
	 * Registers this node as a key at its sort position and returns itself; the base class never
	 * replaces itself.
	 */
	Pnode addIndexKey(final IndexKeyList keyList) {
		keyList.add(this, orderSpecIndex);
		return this;
	}

	boolean isNegatedInTree() {
		if (negated) {
			return true;
		}
		for (final Pnode child : children) {
			if (child.isNegatedInTree()) {
				return true;
			}
		}
		return false;
	}

	boolean isIndexable() {
		return false;
	}

	/**
	 * Returns null here, meaning no index rewrite; subclasses that can use the index override
	 * this.
	 */
	Pnode optimizeWithIndex(final ExprContext context, final IndexSpec adMgr, final MinetraIndex index, final int indexValType,
			final boolean indexIsFullText, final PredicateValue[] preds, final boolean fromSlashSlash, final QueryPlanDebug queryPlanDebug,
			final MvicDebug mvicDebug, final PathPlan pathPlan) {
		return null;
	}

	/**
	 * Orders by getConditionRank ascending: EQ comparisons (rank 1) sort first, other nodes (rank
	 * 2) come next, and exists steps (rank 3) come last.
	 */
	private static class CanonicalConjunctionConditionComparator implements Serializable, Comparator {

		public int compareRank(final Pnode left, final Pnode right) {
			if (left.getConditionRank() < right.getConditionRank()) {
				return -1;
			} else if (left.getConditionRank() == right.getConditionRank()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			return compareRank((Pnode) o1, (Pnode) o2);
		}
	}

	private static final Comparator<Pnode> CONDITION_COMPARATOR = new CanonicalConjunctionConditionComparator();

	boolean isExprConstant() {
		return true;
	}

	abstract boolean matchesPredicates(ExprContext context, PredicateValue[] preds);

	/**
	 * Numbers nodes in pre-order, giving an id to each one that has an expression or a selection
	 * predicate, and returns the next free id. Starting at 0, a root with an expression, a child
	 * with neither and a grandchild with a selection predicate get 0, -1 and 1, and the call
	 * returns 2.
	 */
	int assignExprIds(int i) {
		if (expr != null) {
			exprId = i++;
			exprIsConstant = isExprConstant();
		} else if (selectionPredicate != null) {
			exprId = i++;
			exprIsConstant = isExprConstant();
		}
		i = assignChildExprIds(i);
		return i;
	}

	int assignChildExprIds(int count) {
		for (final Pnode child : children) {
			count = child.assignExprIds(count);
		}
		return count;
	}

	int getConditionRank() {
		if (isNodeComparison()) {
			return 1;
		} else if (isExistsStep()) {
			return 3;
		} else {
			return 2;
		}
	}

	List<Pnode> getOrderConditions() {
		return orderConditions;
	}

	void addOrderCondition(final List<Pnode> conditions) {
		conditions.add(this);
	}

	Set<Pnode> getConditionSet() {
		return conditionSet;
	}

	List<QName> getQNames() {
		final List<QName> qnames = Lists.newArrayList();
		collectQNames(qnames);
		return qnames;
	}

	/**
	 * A node test counts as named only for NAME_TEST, while comparison, string-match, full-text
	 * and exists nodes count when qname is non-null. Each named node records its pre-order list
	 * position in qnameId, and a name that appears twice gets two entries.
	 */
	void collectQNames(final List<QName> qnames) {
		boolean hasqname;
		if (isNodeTest()) {
			hasqname = subtype == NAME_TEST;
		} else if (isComparison() || isStartsWith() || isEndsWith() || isContains() || isFtsSelection() || isFtContains() ||
				isExistsStep()) {
			hasqname = qname != null;
		} else {
			hasqname = false;
		}
		if (hasqname) {
			qnameId = qnames.size();
			qnames.add(qname);
		}
		for (final Pnode child : children) {
			child.collectQNames(qnames);
		}
	}

	/**
	 * Scores how well this node's test fits an index spec: 2 for a full match, 1 for a partial one
	 * and 0 for none. A spec with no local name matches any name, scoring 2 for a wildcard name
	 * and 1 otherwise. A named spec scores 2 only when both its URI and its local name equal this
	 * node's name.
	 */
	int matchSpec(final IndexSpec spec) {
		switch (subtype) {
			case NAME_TEST:
				final String specLocal = spec.getLocalName();
				if (specLocal == null) {
					if (QNameUtil.isWildcard(qname)) {
						return 2;
					} else {
						return 1;
					}
				} else if (qname.equals(new QName(spec.getUri(), specLocal))) {
					// match
					return 2;
				} else {
					return 0;
				}
			// A node() test matches only a spec with neither a local name nor a value that has an
			// attribute child; in this branch the local name is already null, so the result is 2.
			case NODE:
				if (spec.getLocalName() == null && spec.getValue() == null) {
					for (IndexSpec child = (IndexSpec) spec.getFirstChild(); child != null; child = (IndexSpec) child.getNextSibling()) {
						if (child.isAttribute()) {
							return spec.getLocalName() == null ? 2 : 1;
						}
					}
				}
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * For a negated node the child condition is built first. If the child can't be optimized, the
	 * negation is reported as nonoptimizable as a whole; otherwise it is wrapped in EONot. The
	 * debug string is built only when debugging is on and is null otherwise.
	 */
	final ExternallyOptimizableCondition getExternalCondition(final ExprContext context, final PredicateValue[] preds,
			final boolean optimizerDebugEnabled) {
		if (isNegated()) {
			final ExternallyOptimizableCondition child = buildExternalCondition(context, preds, optimizerDebugEnabled);
			final String pnodeString = negatedDebugString(optimizerDebugEnabled);
			if (!child.isOptimizable()) {
				return ExternallyOptimizableCondition.NonoptimizableEOCondition.create(pnodeString);
			} else {
				return new ExternallyOptimizableCondition.EONot(child, pnodeString);
			}
		} else {
			return buildExternalCondition(context, preds, optimizerDebugEnabled);
		}
	}

	abstract ExternallyOptimizableCondition buildExternalCondition(ExprContext context, PredicateValue[] preds,
			boolean optimizerDebugEnabled);

	ExternallyOptimizableCondition setNonoptimizable(final boolean optimizerDebugEnabled) {
		return ExternallyOptimizableCondition.NonoptimizableEOCondition.create(negatedDebugString(optimizerDebugEnabled));
	}

	abstract double estimateCost(ExprResult operation, ItemValue contextSet, CostContext context, int size);

	@Override
	public String toString() {
		// The flush is needed before the buffer is read, since the PrintWriter may still hold
		// printed text.
		final StringWriter writer = new StringWriter();
		final PrintWriter out = new PrintWriter(writer);
		printTo(out, false);
		out.flush();
		return writer.toString();
	}

	String negatedDebugString(final boolean optimizerDebugEnabled) {
		return optimizerDebugEnabled ? toString() : null;
	}

	void printNotOpen(final PrintWriter printStream) {
		if (negated) {
			printStream.print("not(");
		}
	}

	void printNotClose(final PrintWriter printStream) {
		if (negated) {
			printStream.print(")");
		}
	}

	/**
	 * Brackets the subclass body in not( and ) when this node is negated.
	 */
	public void printTo(final PrintWriter printStream, final boolean fromStep) {
		printNotOpen(printStream);
		printBody(printStream, fromStep);
		printNotClose(printStream);
	}

	abstract void printBody(final PrintWriter printStream, final boolean fromStep);

	@Override
	public void writeAttributes(final ExprVisitor.AttributeWriter visitor) {
		visitor.write("stringRepresentation", toString());
		visitSpecificAttributes(visitor);
		visitDebugAttributes(visitor);
		visitor.write("mayUsePosition", mayUsePosition());
		visitor.write("negated", negated);
	}

	/**
	 * Sort attributes are written only after setOrderSpecIndex has run, and expression attributes
	 * only after assignExprIds has given an id.
	 */
	void visitSpecificAttributes(final ExprVisitor.AttributeWriter visitor) {
		if (orderSpecIndex != -1) {
			visitor.write("orderSpecIndex", orderSpecIndex);
			visitor.write("ascending", ascending);
			visitor.write("emptyGreatest", emptyGreatest);
			visitor.write("collator", collator);
		}
		if (exprId != -1) {
			visitor.write("exprId", exprId);
			visitor.write("exprIsConstant", exprIsConstant);
		}
		if (qnameId != -1) {
			visitor.write("qnameId", qnameId);
		}
		if (qname != null) {
			visitor.write("qname", qname);
		}
	}

	@Override
	public void accept(final ExprVisitor visitor) {
		visitSubExpressions(visitor);
		for (final Pnode child : children) {
			visitor.visit(child);
		}
	}

	void visitSubExpressions(final ExprVisitor visitor) {
		if (expr != null) {
			visitor.visit(expr);
		}
		if (selectionPredicate != null) {
			visitor.visit(selectionPredicate);
		}
	}

	void visitDebugAttributes(final ExprVisitor.AttributeWriter visitor) {
		visitor.write("type", type);
		final String typeAsString = getOperatorName();
		visitor.write("typeAsString", typeAsString);
		visitor.write("path", toString());
	}

	/**
	 * Value comparisons get keyword names and general comparisons get symbols; steps and other
	 * types fall back to invalid.
	 */
	String getOperatorName() {
		if (isEqValueComparison()) return "eq";
		if (isEqComparison()) return "=";
		if (isLtValueComparison()) return "lt";
		if (isLtComparison()) return "<";
		if (isLeValueComparison()) return "le";
		if (isLeComparison()) return "<=";
		if (isGtValueComparison()) return "gt";
		if (isGtComparison()) return ">";
		if (isGeValueComparison()) return "ge";
		if (isGeComparison()) return ">=";
		if (isNeValueComparison()) return "ne";
		if (isNeComparison()) return "!=";
		if (isStartsWith()) return "starts-with";
		if (isEndsWith()) return "ends-with";
		if (isContains()) return "contains";
		if (isFtsSelection()) return "minetra:fts";
		if (isFtContains()) return "ftcontains";
		if (isExistsStep()) return "exists";
		return "invalid";
	}

	@Override
	public String getElementName() {
		return getClass().getSimpleName();
	}

	abstract void buildPlan(final PlanBuilder.Plan plan, final Pnode current);

	/**
	 * Compares only the operator code, not the subtype or the name.
	 */
	boolean hasSameType(final Pnode other) {
		return type == other.type;
	}
}
