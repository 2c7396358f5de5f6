/*
 * Compares two single nodes by document order and reports whether the first one comes later.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.OrderComparator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * Tests whether the first node comes after the second in document order.
 *
 */
public class NodeFollowsFunction extends EagerArgsFunction {
    private static final SequenceType[] ARGUMENT_TYPES = {
        SequenceType.NODE_ONE,
        SequenceType.NODE_ONE};

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // Only a positive comparison counts. Passing the same node twice therefore gives false, as
        // long as OrderComparator returns zero for it. NodePrecedesFunction tests the opposite
        // sign.
        return BooleanValue.valueOf(OrderComparator.compare(args[0].getDomNode(), args[1].getDomNode()) > 0);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getSignatures(int argc) { return ARGUMENT_TYPES; }
}
