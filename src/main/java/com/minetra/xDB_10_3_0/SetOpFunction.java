/*
 * Exposes a set operation as a builtin function whose whole result sequence comes from
 * SetOperations.combine, with no buffering or type checks of its own.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SetOperations;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

/**
 * Takes exactly two arguments; both expressions go unevaluated to SetOperations.combine, together
 * with the caller's ordered flag.
 */
public class SetOpFunction extends BaseFunction {
    public SetOpFunction() {
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        // The order of the arguments is kept, so args[0] is passed as the first operand and
        // args[1] as the second.
        return SetOperations.combine(info, context, ordered, args[0], args[1]);
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        // ITEM_STAR declares zero or more items of any kind, which leaves the kind of the combined
        // result to SetOperations.
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
