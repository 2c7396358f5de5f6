/*
 * Evaluates its operand with ordering switched off, whatever the caller asked for, and passes
 * count and sequence type straight through to the operand.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

public class UnorderedExpr extends SingleOperandExpr {

    public UnorderedExpr(ExprInfo exprInfo, XQueryExpr operand) {
        super(exprInfo, operand);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return operand.evaluate(ctx, false);
    }

    @Override
    public long getCount(QueryContext2 ctx) {
        return operand.getCount(ctx);
    }

    @Override
    public SequenceType getSequenceType() {
        return operand.getSequenceType();
    }

    @Override
    public String getElementName() {
        return "unordered";
    }
}
