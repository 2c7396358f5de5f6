/*
 * Returns the first item of its first argument, or the whole second argument unchanged when the
 * first argument is empty.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;

public class IfEmptyFunction extends AbstractSimpleFunction {
    private static final SequenceType[] ARG_TYPES = {SequenceType.nodeType((short) 502, (short) 3), SequenceType.atomicSingleType((short) 348)};

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR; 
    }

    @Override
    protected ResultSequence evaluateWithSequences(ExprInfo info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        // Only the first item is kept, so several nodes yield just one: (n1, n2) with default d
        // gives n1, and () gives the sequence d as it is.
        Item value = args[0].getFirstItem();
        if (value == null) {
            return args[1];
        }
        return ConstantResult.ofValue(info, context, value).asSequence();
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARG_TYPES;
    }
}
