/*
 * Implements a one-argument function that returns the single item of its argument and raises error
 * FORG0005 when the argument yields no items or more than one. The result is an iterator whose
 * getSingleValue evaluates the argument expression only when it is asked for a value.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.BaseIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class ExactlyOneFunction extends BaseFunction {
    @Override
    public ResultSequence evaluate(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new BaseIterator(info, context) {
            @Override
            public XQueryValue getSingleValue() {
                // At most the first two items are pulled, because a second non-null item is
                // already enough to fail, so a long input is never drained.
                ResultSequence result = arg.iterate(queryContext, false);
                final XQueryValue value;
                if ((value = result.nextValue()) == null)
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing zero items");
                if (result.nextValue() != null)
                    throw new MinetraXQueryErrorException(getInfo(), "FORG0005", "fn:exactly-one called with a sequence containing more than one item");
                return value;
            }
        };
    }
    @Override
    public boolean acceptsArity(int argc) {
        return argc == 1;
    }
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short)350);
    }
    @Override
    public boolean isUpdating() {
        return false;
    }
}
