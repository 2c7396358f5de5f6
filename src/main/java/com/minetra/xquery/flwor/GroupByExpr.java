/*
 * Implements a group by clause. The binder expression yields one XQueryValueTuple per incoming
 * tuple, whose bindings line up by index with binderVars. On the first getNext every tuple is read
 * and its grouping keys are evaluated in a context holding its bindings. Tuples are collected into
 * groups in order of first appearance, with keys compared by deep equality under each key's
 * collation. Each group is then collapsed into one set of bindings, and the return expression is
 * evaluated once per group, its items streamed in turn.
 */
package com.minetra.xquery.flwor;

import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.util.StringUtil;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.StoredResultBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.types.XQueryValueTuple;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class GroupByExpr extends XQueryExpr {

  private final XQueryExpr binderExpr;

  private final XQueryExpr[] groupingSpecs;

  private final XQueryExpr returnExpr;

  private final Variable[] binderVars;

  /**
   * Entry k is true when binderVars[k] is one of the grouping variables; such bindings are taken
   * from a group's first tuple instead of being concatenated.
   */
  private boolean[] groupByFlags;

  /**
   * One collation URI per grouping spec; a null entry uses the static context's default collation.
   */
  private final String[] collators;

  public GroupByExpr(ExprInfo info, XQueryExpr binderExpr, XQueryExpr[] groupingSpecs,
      List<QName> groupingVarNames, Variable[] binderVars, String[] collators, XQueryExpr returnExpr) {
    super(info);
    this.binderExpr = binderExpr;
    this.groupingSpecs = groupingSpecs;
    this.returnExpr = returnExpr;
    this.binderVars = binderVars;
    this.collators = collators;
    setGroupByFlags(groupingVarNames);
  }

  private boolean isGroupingVarName(QName varName, List<QName> groupingVarNames) {
    for (QName name : groupingVarNames) {
      if (varName.equals(name)) {
        return true;
      }
    }
    return false;
  }

  private void setGroupByFlags(List<QName> groupingVarNames) {
    groupByFlags = new boolean[binderVars.length];
    for (int k = 0; k < binderVars.length; k++) {
      Variable variable = binderVars[k];
      groupByFlags[k] = isGroupingVarName(variable.getName(), groupingVarNames);
    }
  }

  @Override
  public XQueryResult createResult(XQueryContext context, boolean ordered) {
    return new GroupByResult(context, ordered);
  }

  @Override
  public SequenceType getType() {
    // The return cardinality is inferred from the binder's because the return expression runs once
    // per group, and there are at most as many groups as tuples.
    return returnExpr.getType().inferCardinality(binderExpr.getType().getCardinality());
  }

  private class GroupByResult extends XQueryResult {

    /**
     * Iterator over the groups, created once by assertBufferFilled; null means the input has not
     * been grouped yet.
     */
    Iterator<List<XQueryValueTuple>> it;

    private XQueryResult result;

    private final boolean ordered;

    private boolean atEnd;

    private final XQueryResult binderRes;

    public GroupByResult(XQueryContext context, boolean ordered) {
      super(GroupByExpr.this.info, context);
      this.ordered = ordered;
      binderRes = binderExpr.createResult(context, ordered);
    }

    public XQueryValueIf getNext() {
      if (result == null) {
        nextResult();
      }
      XQueryValueIf nextVal = null;
      // A group whose return result is empty is skipped by moving on to the next group, until one
      // yields an item or atEnd is set.
      while (!atEnd && (nextVal = result.getNext()) == null) {
        nextResult();
      }
      return nextVal;
    }

    private boolean assertBufferFilled() {
      // Grouping happens once and reads the whole binder result before any output; tupleKeys and
      // tupleValues are parallel lists indexed by group.
      if (it == null) {
        List<XQueryValueIf[]> tupleKeys = Lists.newArrayList();
        List<List<XQueryValueTuple>> tupleValues = Lists.newArrayList();
        try {
          XQueryValueTuple nextBinderValue = (XQueryValueTuple) binderRes.getNext();
          while (nextBinderValue != null) {
            Binding[] vars = nextBinderValue.getBindings();
            XQueryContext newContext = setBindings(vars);
            XQueryValueIf[] groupingKeys = new XQueryValueIf[groupingSpecs.length];
            for (int i = 0; i < groupingSpecs.length; i++) {
              XQueryExpr groupingSpec = groupingSpecs[i];
              // Each key is atomized and evaluated unordered; an empty key is stored as null, and
              // a key of two or more items raises XPTY0004.
              XQueryResult groupingRes = groupingSpec.createResult(newContext, false).atomize();
              XQueryValueIf key = groupingRes.getNext();
              groupingKeys[i] = key;
              if (key != null && groupingRes.getNext() != null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                    "Grouping variable value consists of more than 1 item");
              }
            }
            insertGroupingValues(tupleKeys, tupleValues, groupingKeys, nextBinderValue);
            nextBinderValue = (XQueryValueTuple) binderRes.getNext();
          }
          it = tupleValues.iterator();
        } catch (ClassCastException cce) {
          // should never happen
          throw new MinetraXQueryInternalException(info, "malformed order by expression");
        }
      }
      return it.hasNext();
    }

    private Binding[] getNextTupleBindings() {
      List<XQueryValueTuple> valueTuples = it.next();
      int numTuples = valueTuples.size();
      XQueryValueTuple firstValueTuple = valueTuples.get(0);
      // A group of one tuple keeps that tuple's bindings unchanged.
      if (numTuples == 1) {
        return firstValueTuple.getBindings();
      } else {
        int numBindings = firstValueTuple.getBindings().length;
        Binding[] resultBindings = new Binding[numBindings];
        for (int b = 0; b < numBindings; b++) {
          // Grouping variables are equal across a group, so the first tuple's binding stands for
          // all. Other variables collect every value of every tuple in order, e.g. tuples
          // ($k=1,$v=a) and ($k=1,$v=b) give $k=1 and $v=(a,b).
          if (groupByFlags[b]) {
            resultBindings[b] = firstValueTuple.getBindings()[b];
          } else {
            List<XQueryValueIf> values = Lists.newArrayListWithCapacity(numTuples);
            for (int t = 0; t < numTuples; t++) {
              Binding binding = valueTuples.get(t).getBindings()[b];
              for (int m = 0; m < binding.getCount(); m++) {
                values.add(binding.getValue(m));
              }
            }
            resultBindings[b] = new StoredResultBinding(values);
          }
        }
        return resultBindings;
      }
    }

    private void insertGroupingValues(List<XQueryValueIf[]> tupleKeys,
        List<List<XQueryValueTuple>> tupleValues, XQueryValueIf[] groupingKeys,
        XQueryValueTuple nextBinderValue) {

      // A matching key set joins its existing group; otherwise a new group is appended at the end,
      // which keeps groups in first-appearance order.
      int index = getIndexOf(tupleKeys, groupingKeys);
      List<XQueryValueTuple> values;
      if (index != -1) {
        values = tupleValues.get(index);
      } else {
        values = Lists.newArrayList();
        tupleValues.add(values);
        tupleKeys.add(groupingKeys);
      }
      values.add(nextBinderValue);
    }

    private int getIndexOf(List<XQueryValueIf[]> tupleKeys, XQueryValueIf[] groupingKeys) {
      int numKeys = groupingKeys.length;
      // Linear scan over all groups found so far; every key position must match under its own
      // collator for a group to match, and the collator is looked up again for each comparison.
      for (int t = 0; t < tupleKeys.size(); t++) {
        XQueryValueIf[] keys = tupleKeys.get(t);
        boolean found = true;
        for (int k = 0; k < numKeys; k++) {
          XQueryValueIf gk = groupingKeys[k];
          XQueryValueIf tk = keys[k];
          String collatorURI = collators[k];
          StringCollator collator = (collatorURI == null) ? context.getStaticContext()
              .getDefaultCollation() : XQueryUtil.getCollator(info, collatorURI, context);
          if (!XQueryUtil.deepEqual(gk, tk, collator)) {
            found = false;
            break;
          }
        }
        if (found) {
          return t;
        }
      }
      return -1;
    }

    private void nextResult() {
      boolean newItems = assertBufferFilled();
      // No groups left: atEnd stops the loop in getNext, which then returns null.
      if (!newItems) {
        atEnd = true;
      } else {
        Binding[] tupleBindings = getNextTupleBindings();
        XQueryContext newContext = setBindings(tupleBindings);
        result = returnExpr.createResult(newContext, ordered);
      }
    }

    private XQueryContext setBindings(Binding[] bindings) {
      // Binds bindings[i] to binderVars[i] in a fresh variable clone of the result's context, one
      // clone per tuple or group.
      XQueryContext newContext = context.getVarClone();
      for (int i = 0; i < bindings.length; i++) {
        newContext.setVar(binderVars[i], bindings[i]);
      }
      return newContext;
    }

    @Override
    public int getProperties() {
      return 0;
    }

    @Override
    public int getQueryResultSizeEstimation() {
      return binderRes.getQueryResultSizeEstimation();
    }

  }

  @Override
  public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget etvn) {
    super.addAttributes(etvn);
    etvn.addAttribute("binder-variables", StringUtil.join(binderVars, ' '));
  }

  @Override
  public void traverseSubtree(ExpressionTreeVisitorIf etvn) {
    etvn.accept(binderExpr);
    etvn.accept(returnExpr);
  }

  @Override
  public String getElementName() {
    return "group-by";
  }

}
