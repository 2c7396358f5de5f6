/*
 * Joins two sequences by handing both argument expressions to SequenceExpr.SequenceResult, so the
 * items of the first argument are produced before those of the second.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceExpr;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

public class Concatenate extends DeterministicFunction {
    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
        // ordered_required is forwarded so the combined result keeps the caller's ordering demand.
        XQueryResult res = new SequenceExpr.SequenceResult(info, context, args, ordered_required);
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
