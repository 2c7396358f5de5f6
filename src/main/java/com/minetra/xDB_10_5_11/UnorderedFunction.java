/*
 * Evaluates its single argument expression lazily and returns that result atomized. It declares an
 * item* parameter and an atomic result, and marks itself as non-updating.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class UnorderedFunction extends LazyArgsFunction {

    /**
     * args[0] always exists here, because acceptsArgCount admits exactly one argument.
     */
    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        // The argument is only atomized; the ordered flag is passed through unchanged, so items
        // keep the order the argument produces.
        return args[0].evaluate(context, ordered).atomize();
    }
    
    @Override
    public boolean acceptsArgCount(final int argc){
        return argc == 1;
    }
    
    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, (short) 1);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        return new SequenceType[]{ SequenceType.ITEM_STAR };
    }

    @Override
    public boolean isUpdating() {
        // Returning false marks this call as non-updating, which matches evaluate, since it only
        // evaluates and atomizes its argument.
        return false;
    }
}
