/*
 * Returns a single integer holding the number of items its one argument yields. The argument
 * expression is kept unevaluated at evaluate time and is only counted when the result is read.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.IntegerValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class Data extends LazyArgsFunction {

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
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER);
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

        // The count is taken lazily inside getSingleItem, using the iterator's own context, so
        // evaluate itself does no work. An argument yielding three items gives the integer 3.
        return new OnceIterator(info, qc) {

            @Override
            public XQueryValue getSingleItem() {
                return IntegerValue.create(arg.getCount(context));
            }
        };

    }
}
