/*
 * Exposes a two-argument function by handing both argument expressions, still unevaluated, to
 * ExceptExpr.ExceptIterator, so its result is whatever that iterator produces. Its evaluate takes
 * a QueryContext2 instead of the XQueryContext used by the other functions here.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExceptExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

public class TwoArgSequenceFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 context, boolean ordered, XQueryExpr[] args) {
        return new ExceptExpr.ExceptIterator(info, context, args[0], args[1]);
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }
    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }
    @Override
    public boolean isUpdating() {
        return false;
    }
}
