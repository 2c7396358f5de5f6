/*
 * Builds a PairExprSequence from its two argument expressions, handing over the unevaluated
 * expressions. The function has a fixed arity of two and is declared non-updating.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.PairExprSequences;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

public class PairExprFunction extends BaseFunction {
    public PairExprFunction() {
    }

    @Override
    public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
        // The expressions are handed over as they are; evaluating them is up to PairExprSequence.
        return new PairExprSequences.PairExprSequence(info, context, args[0], args[1]);
    }

    @Override
    public boolean acceptsArity(int argc) {
        return argc == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.create((short)305, (short)2);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }
}
