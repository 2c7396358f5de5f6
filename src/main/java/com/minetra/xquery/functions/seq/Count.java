/*
 * Counts the items of its single argument. The returned SimpleResult asks the argument expression
 * for its count through getCount on each getValue call, and wraps that number as an integer value.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SimpleResult;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class Count extends DeterministicFunction {
    public XQueryResult createResult(final ExprInfo info, XQueryContext context, boolean ordered_required, XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new SimpleResult(info, context) {
            /**
             * Returns the number of items in the sequence of items identified by $arg.
             */
            public XQueryValueIf getValue() {
                // Counting goes through the expression with this result's own context, not through
                // a created result whose items are iterated here.
                return XQueryIntegerValue.create(arg.getCount(this.context));
            }
        };
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 305);
    }


    public boolean isUpdating() {
        return false;
    }

}
