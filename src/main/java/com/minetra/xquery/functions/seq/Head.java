/*
 * Returns the first item of a sequence. ArgumentCheckedFunction passes the argument in already
 * evaluated as a ResultSequence, and invoke asks it for the subsequence that starts at position 1
 * with length 1.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.ArgumentCheckedFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class Head extends ArgumentCheckedFunction {

    /**
     * getSignatures returns this array for every call; it has a single entry because
     * acceptsArgCount admits only one argument.
     */
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.ITEM_STAR
    };

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.nodeType(XQueryValueIf.ITEM, (short) 3);
    }


    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }

// ACTION

    @Override
    protected ResultSequence invoke(
        ExprInfo info, QueryContext2 qc, boolean evalLastToo, ResultSequence[] args) {
        // Positions are 1-based, so this is the first item. Empty input gives an empty result.
        return args[0].subsequence(1L, 1L);
    }
}
