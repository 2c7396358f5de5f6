/*
 * Delegates a two-argument function to ExceptExpr.ExceptResult, handing it the two unevaluated
 * argument expressions. The function therefore evaluates exactly as that expression class does.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExceptExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

public class Except extends DeterministicFunction {
    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
        // ordered_required is not forwarded; ExceptResult receives only the context and the two
        // argument expressions.
        XQueryResult res = new ExceptExpr.ExceptResult(info, context, args[0], args[1]);
        return res;
    }

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }


    public boolean isUpdating() {
        return false;
    }
}
