/*
 * Combines two argument expressions into one result by handing both, unevaluated, to
 * SequenceExpr.SequenceIterator, which takes over evaluation together with the caller's
 * evalLastToo flag. The function takes exactly two arguments of any items, declares an any-item
 * result type and is non-updating.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class Combine extends LazyArgsFunction {

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 2;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return new SequenceType[]{SequenceType.ITEM_STAR, SequenceType.ITEM_STAR};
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
    public ResultSequence evaluate(ExprInfo info, QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {
        return new SequenceExpr.SequenceIterator(info, qc, args, evalLastToo);
    }
}
