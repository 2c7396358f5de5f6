/*
 * Declares a one-argument function over node sequences. evaluate evaluates its single argument
 * expression, passing evalLastToo on, and wraps the result in a DistinctNodeSequence, which
 * produces the output. The other methods only describe the call shape: the argument and result
 * typed as node sequences, and no updates.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

/**
 * Custom fn:distinct-nodes() function.
 */
public class DistinctNodes extends LazyArgsFunction {

    /**
     * Only a single argument is accepted, which matches evaluate reading args[0] alone.
     */
    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return new SequenceType[]{SequenceType.NODE_STAR};
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {

        // Nodes are deduplicated lazily as the result is read, and the input's order is kept.
        final ResultSequence result = args[0].evaluate(qc, evalLastToo);
        return new DistinctNodeSequence(info, qc, result);
    }
}
