/*
 * Tests two single nodes for identity by comparing their DOM nodes with equals.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Tests whether two nodes are the same node.
 *
 */
public class NodeIsSameFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
            SequenceType.NODE_ONE, SequenceType.NODE_ONE};
    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DomNode value1 = args[0].getDomNode();
        DomNode value2 = args[1].getDomNode();

        // The answer rests entirely on DomNode.equals, the same test DistinctNodesFunction uses to
        // drop duplicates, so the two functions agree on what counts as one node.
        return BooleanValue.valueOf(value1.equals(value2));
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
