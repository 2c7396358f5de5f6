/*
 * Lazily wraps its single argument expression in a one-item iterator. The item is the argument
 * evaluated as an integer and boxed through IntegerFactory, and the declared result is a single
 * atomic item of type code 305.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class AtomizeFunction extends BaseFunction {

    public ResultSequence evaluateExpressions(ExprInfo ei, final XQueryContext xctx, boolean ordered, XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new BaseIterator(ei, xctx) {
            // The argument is evaluated only when the item is requested, using the iterator's own
            // queryContext.
            public Item getSingleItem() {
                return IntegerFactory.valueOf(arg.evaluateInteger(queryContext));
            }
        };
    }

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 305);
    }

    public boolean isUpdating() {
        return false;
    }

}
