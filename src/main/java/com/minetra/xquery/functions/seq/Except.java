/*
 * Binds a two-argument function to the iterator that ExceptExpr uses. The two argument expressions
 * go to ExceptExpr.ExceptIterator, which computes the result; evalLastToo is not forwarded. The
 * other methods only describe the call shape, and the result is typed as any items even though
 * both arguments are node sequences.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExceptExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class Except extends LazyArgsFunction {
    /**
     * getSignatures returns this same array on every call, and its entries line up with args[0]
     * and args[1].
     */
    private final static SequenceType[] ARG_TYPES = {
        SequenceType.NODE_STAR, SequenceType.NODE_STAR};

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 2;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return ARG_TYPES;
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(
        ExprInfo info, QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {
        // Both arguments are passed as unevaluated expressions. ExceptIterator decides when to
        // evaluate them.
        return new ExceptExpr.ExceptIterator(
            info, qc, args[0], args[1]
        );

    }
}
