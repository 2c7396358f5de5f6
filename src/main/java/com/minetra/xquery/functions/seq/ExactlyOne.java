/*
 * Implements fn:exactly-one by returning a OnceIterator that evaluates the argument when its
 * single item is requested, reading at most two items. An empty sequence, or one with a second
 * item, raises FORG0005; otherwise the lone item is returned unchanged.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class ExactlyOne extends LazyArgsFunction {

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
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.ANY_TYPE);
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(
        ExprInfo info, QueryContext2 qc, boolean evalLastToo, final XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new OnceIterator(info, qc) {

            @Override
            public XQueryValue getSingleItem() {
                // Evaluation is deferred to this call, so the cardinality error appears only when
                // the result is consumed; evalLastToo is passed as false.
                ResultSequence val = arg.evaluate(context, false);

                // TODO: This implementation can probably be more efficient
                XQueryValue v;
                if ((v = val.nextItem()) == null) {

                    throw new MinetraXQueryErrorException(getExprInfo(), "FORG0005", "fn:exactly-one called with a sequence containing zero items");
                }
                // Reading one more item is enough to detect excess: for (a, b, c) the check stops
                // after b without touching c.
                if (val.nextItem() != null) {
                    /*
                     * fn:exactly-one called with a sequence containing more than
                     * one item." [err:FORG0005]
                     */

                    throw new MinetraXQueryErrorException(getExprInfo(), "FORG0005", "fn:exactly-one called with a sequence containing more than one item");
                }

                return v;
            }
        };

    }
}
