/*
 * Evaluates a single argument and returns its sequence wrapped in UniqueNodeExpr, with the result
 * declared as any number of nodes; the function reports itself as not updating.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class SequenceWrapperFunction extends BaseFunction {

    /**
     * Evaluates the argument with the caller's ordering flag and wraps the resulting sequence in
     * UniqueNodeExpr.
     */
    public ResultSequence evaluateExpressions(ExprInfo ei, XQueryContext xctx, boolean ordered, XQueryExpr[] args) {
        // The argument expression is evaluated here, with the same ordering flag, and its sequence
        // is the only input UniqueNodeExpr receives.
        ResultSequence result = args[0].evaluate(xctx, ordered);
        return new UniqueNodeExpr(ei, xctx, result);
    }

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.NODE_STAR;
    }

    public boolean isUpdating() {
        return false;
    }
}
