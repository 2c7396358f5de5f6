/*
 * Takes two arguments and returns one of two results, chosen in evaluateWithSequences: either the
 * first item of argument 0 as a one-item sequence, or argument 1's sequence as it is. Items of
 * argument 0 after the first are never returned.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class IfEmptyNodeFunction extends AbstractSimpleFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.nodeType((short) 502, (short) 3), SequenceType.atomicSingleType((short) 348)};

    @Override
    public boolean acceptsArity(int argc) {
        // Calls with one or three arguments fail this arity check.
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    protected ResultSequence evaluateWithSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        Item value = args[0].getFirstItem();
        // Also falls back when the first item's node has a null content node, so a present node
        // can still select the second argument.
        if ((value == null) || (value.asNode().getContentNode() == null)) {
            return args[1];
        }
        // Only this one item is wrapped, so a first argument of three nodes yields a single node.
        return ConstantResult.ofValue(info, context, value).asSequence();
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }
}
