/*
 * Implements fn:zero-or-one by evaluating its argument immediately and reading at most two items.
 * A second item raises FORG0003. Otherwise the first item, or null when the input is empty, is
 * wrapped by ConstantResult.create.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ConstantResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class ZeroOrOne extends LazyArgsFunction {
    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return new SequenceType[]{SequenceType.ITEM_STAR};
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.create(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 3);
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(ExprInfo info, QueryContext2 qc, boolean evalLastToo, XQueryExpr[] args) {
        ResultSequence val = args[0].evaluate(qc, false);

        // TODO: This implementation can probably be more efficient
        XQueryValue v;
        // Because && short-circuits, the second read happens only when a first item exists, so an
        // empty input is read once and leaves v null. For (a, b) the second read returns b and the
        // error is thrown.
        if ((v = val.nextItem()) != null && val.nextItem() != null) {
            /*
             * fn:zero-or-one called with a sequence containing more than one
             * item." [err:FORG0003]
             */

            throw new MinetraXQueryErrorException(info, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
        }

        return ConstantResult.create(info, qc, v);
    }
}
