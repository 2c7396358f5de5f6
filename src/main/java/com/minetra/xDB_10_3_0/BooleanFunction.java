/*
 * Computes the effective boolean value of its one argument lazily. The returned BooleanResult
 * evaluates the argument expression on demand and asks the resulting sequence for its boolean
 * value.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.BooleanResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class BooleanFunction extends BaseFunction {


    public ResultSequence evaluateExpressions(final ExprInfo ei, final XQueryContext xctx, boolean ordered, final XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new BooleanResult(ei, xctx) {
            public boolean getBooleanValue() {
                // Nothing is cached, so each call to getBooleanValue evaluates the argument
                // expression again.
                ResultSequence result = arg.evaluate(this.queryContext, false);
                return result.getBooleanValue();
            }
        };
    }

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    public boolean isUpdating() {
        return false;
    }

}
