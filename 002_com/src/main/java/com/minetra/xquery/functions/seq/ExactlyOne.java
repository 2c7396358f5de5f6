/*
 * Returns the sole item of its argument and raises FORG0005 otherwise. The anonymous SimpleResult
 * evaluates the argument only when getValue is called, and it re-creates the argument's result on
 * each such call.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class ExactlyOne extends DeterministicFunction {
    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, boolean ordered_required, final XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new SimpleResult(info, context) {
            /**
             * Returns $arg if $arg is a sequence containing exactly one item. Otherwise, raises an error[err:FORG0005].
             */
            public XQueryValueIf getValue() {
                // Ordering is not requested: at most two items are pulled, and with exactly one
                // item order cannot matter.
                XQueryResult result = arg.createResult(this.context, false);
                XQueryValueIf value;
                // An empty argument fails on the very first pull, with the zero-items message.
                if ((value = result.getNext()) == null) {
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing zero items");
                }
                // One more pull is enough to detect a second item, and the rest of the sequence is
                // never evaluated; for (1, 2, 3) the error is raised right after reading 2.
                if (result.getNext() != null) {
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing more than one item");
                }
                return value;
            }
        };
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 350);
    }


    public boolean isUpdating() {
        return false;
    }
}
