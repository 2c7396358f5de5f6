/*
 * Exposes a two-argument set operation as a function by handing both argument expressions, still
 * unevaluated, to SetOperationExpr.SetOperationIterator. The result is typed as any number of
 * items.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SetOperationExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class SetOperationFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        ResultSequence res = new SetOperationExpr.SetOperationIterator(info, context, args[0], args[1]);
        return res;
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
