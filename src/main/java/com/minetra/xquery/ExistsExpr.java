/*
 * Backs both fn:exists and fn:empty, selected by the exists flag, which also picks the plan
 * element name. Evaluation returns a boolean iterator that pulls at most one item from the operand
 * when its value is requested.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

public class ExistsExpr extends SingleOperandExpr
{
    private final boolean exists;

    public ExistsExpr(ExprInfo info, XQueryExpr operand, boolean isExists)
    {
        super(info, operand);
        this.exists = isExists;
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean preserveOrder)
    {
        return new ExistsEvaluator(context);
    }

    @Override
    public SequenceType getSequenceType()
    {
        return SequenceType.BOOLEAN_ONE;
    }

    private class ExistsEvaluator extends BooleanIterator
    {
        private ResultSequence iterator;

        public ExistsEvaluator(QueryContext2 context) {
            super(ExistsExpr.this.exprInfo, context);
        }

        @Override
        public boolean getBooleanValue()
        {
            iterator = operand.evaluate(context, false);
            XQueryValue value = iterator.nextItem();

            // With exists=true and an item present, (false) != true gives true. With exists=false
            // and no item, true != false also gives true.
            return (value == null) != exists;
        }
    }

    @Override
    public String getElementName()
    {
        return exists ? "exists" : "empty";
    }
}
