package com.minetra.xquery.flwor;

import com.google.common.collect.Maps;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.Binding;
import com.minetra.xquery.context.StoredResultBinding;
import com.minetra.xquery.context.UnitBinding;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups the nodes from nodePath by each atomized value valuePath yields for them. It then
 * evaluates returnExpr once per distinct value, with the value bound to valueVariable and that
 * value's node list bound to groupedNodesVariable.
 */
public class GroupByOptExpr extends XQueryExpr {

    /** The accessor for the group-by nodes. */
    final private XQueryExpr nodePath;

    /** Expression to evaluate in order to find the group-by values (applied to a node). */
    final private XQueryExpr valuePath;

    /** The expression to evaluate to construct the result for each group. */
    final private XQueryExpr returnExpr;

    /** Variable to bind a value of the group-by node to. */
    final private Variable singleNodeVariable;

    /** Variable to bind a group-by value to. */
    final private Variable valueVariable;

    /** Variable to bind all the grouped nodes to. */
    final private Variable groupedNodesVariable;

    /**
     * Construct a groupbyOptExpr
     * @param info         error info
     * @param nodePath     expression to get the nodes to group
     * @param valuePath    expression that given a node returns the values to group it by
     * @param returnExpr   the expression to do after grouping
     * @param groupieNode  variable to hold a retrieved group-by node
     * @param groupieVal   variable to hold a group-by value
     * @param fullGroup    variable to hold the grouped nodes
     */
    public GroupByOptExpr(ExprInfo info, XQueryExpr nodePath, XQueryExpr valuePath, XQueryExpr returnExpr,
                       Variable groupieNode, Variable groupieVal, Variable fullGroup) {
        super(info);
        singleNodeVariable = groupieNode;
        valueVariable = groupieVal;
        groupedNodesVariable = fullGroup;
        this.nodePath = nodePath;
        this.valuePath = valuePath;
        this.returnExpr = returnExpr;
    }

    public XQueryResult createResult(final XQueryContext context, boolean ordered) {
        // Insertion order keeps groups in the order their value first appears, and keys match by
        // the values' equals and hashCode. All nodes are read and grouped here before any result
        // is returned.
        Map<XQueryValueIf, List<XQueryValueIf>> groupedValues = Maps.newLinkedHashMap();

        // Group all the nodes by their atomized values
        // fetch all candidate nodes:
        XQueryResult groupieNodeRes = nodePath.createResult(context, ordered);
        XQueryValueIf currGroupieNode;
        while ((currGroupieNode = groupieNodeRes.getNext()) != null) {
            // bind the node:
            Binding singleGroupieNode = new UnitBinding(currGroupieNode);
            // Each node gets a fresh variable clone, so one node's binding never leaks into the
            // caller's context or into the next node.
            XQueryContext newContext = context.getVarClone();
            newContext.setVar(singleNodeVariable, singleGroupieNode);
            // evaluate:
            XQueryResult atomizedValues = valuePath.createResult(newContext, false).atomize();
            XQueryValueIf currAtomizedGroupie;
            while ((currAtomizedGroupie = atomizedValues.getNext()) != null) {
                List<XQueryValueIf> list = groupedValues.get(currAtomizedGroupie);
                if (list == null) {
                    list = new ArrayList<XQueryValueIf>();
                    groupedValues.put(currAtomizedGroupie, list);
                }
                list.add(currGroupieNode);
            }
        }
        return new GroupByOptResult(context, ordered, groupedValues);
    }

    public SequenceType getType() {
        SequenceType ret = returnExpr.getType();
        ret = ret.inferCardinality((short) 1);
        return ret;
    }

    /** Iterates over grouped sequences.
     *
     */
    private class GroupByOptResult extends XQueryResult {

        private XQueryResult subResult;

        private Map<XQueryValueIf, List<XQueryValueIf>> groupedVals;

        private Iterator<XQueryValueIf> it;

        private final boolean ordered;

        private boolean atEnd;

        private UnitBinding groupie;

        private StoredResultBinding grouped;

        GroupByOptResult(XQueryContext context, boolean ordered, Map<XQueryValueIf, List<XQueryValueIf>> groupedValues) {
            super(info, context);
            this.ordered = ordered;
            this.groupedVals = groupedValues;
            it = groupedValues.keySet().iterator();
            // Primes the first group. With no groups, atEnd is set at once and subResult stays
            // null, which getNext relies on.
            nextResult();
        }

        private void nextResult() {
            // get stuff for next result based on group var and values
            if (it.hasNext()) {
                XQueryValueIf current = it.next();
                groupie = new UnitBinding(current);
                XQueryContext newContext = context.getVarClone();

                newContext.setVar(valueVariable, groupie);

                // find the results for this groupby var from the map and
                // evaluate for each.
                grouped = new StoredResultBinding(groupedVals.get(current));
                newContext.setVar(groupedNodesVariable, grouped);

                subResult = returnExpr.createResult(newContext, ordered);
            } else {
                atEnd = true;
                // Drop the map and iterator once every group has been started.
                groupedVals = null;
                it = null;
            }
        }

        public XQueryValueIf getNext() {
            if (!atEnd) {
                XQueryValueIf val = subResult.getNext();
                // skip groups whose return expression yields nothing
                while (val == null && it.hasNext()) {
                    nextResult();
                    val = subResult.getNext();
                }
                return val;
            }
            return null;
        }

        public int getProperties() {
            return 0;
        }

    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        visitor.addAttribute("group-node", singleNodeVariable);
        visitor.addAttribute("group-value", valueVariable);
        visitor.addAttribute("grouped", groupedNodesVariable);
    }

    @Override
    public String getElementName() {
        return "group-by-opt";
    }
}
