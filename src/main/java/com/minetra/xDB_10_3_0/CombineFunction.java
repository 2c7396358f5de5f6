/*
 * Exposes a two-argument function whose result, a sequence of any items, is built by
 * CombineExpr.CombinedSequence from the argument expressions without evaluating them first; the
 * function reports itself as not updating.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.CombineExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class CombineFunction extends BaseFunction {

    /**
     * Both argument expressions are handed unevaluated to CombineExpr.CombinedSequence, with the
     * caller's ordering flag passed through.
     */
    public ResultSequence evaluateExpressions(ExprInfo ei, XQueryContext xctx, boolean ordered, XQueryExpr[] args) {
        ResultSequence res = new CombineExpr.CombinedSequence(ei, xctx, args, ordered);
        return res;
    }

    /**
     * Exactly two arguments are accepted, and the whole argument array, both expressions, goes to
     * CombinedSequence.
     */
    public boolean acceptsArity(int nargs) {
        return nargs == 2;
    }

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }

}
