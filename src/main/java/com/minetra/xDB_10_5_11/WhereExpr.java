package com.minetra.xDB_10_5_11;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**Handles the where expression.*/
public class WhereExpr extends BinaryExpr {

    /**Constructor.
     * @param e ExprInfo
     * @param condition XQueryExpr
     * @param expression XQueryExpr
     */
    public WhereExpr(ExprInfo e, XQueryExpr condition, XQueryExpr expression) {
        super(e, condition, expression);
    }

    /**evaluate
     * @param context QueryContext2
     * @param ordered boolean
     * @return ResultSequence
     */
    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // Only the effective boolean value is needed, so the condition is evaluated unordered.
        ResultSequence conditionRes=firstOperand.evaluate(context, false);
        boolean condition=conditionRes.getBooleanValue();
        if (condition) {
            // The body is always evaluated ordered, whatever ordered the caller passed.
            return secondOperand.evaluate(context, true);
        } else {
            return new EmptyResult(exprInfo, context);
        }
    }

    @Override
    public long getCount(QueryContext2 context) {
        // Counts through the body's getCount when the condition holds, without building its
        // result.
        ResultSequence conditionRes=firstOperand.evaluate(context, false);
        boolean condition=conditionRes.getBooleanValue();
        if (condition) {
            return secondOperand.getCount(context);
        } else {
            return 0;
        }
    }

    @Override
    public SequenceType getSequenceType() {
        SequenceType type=secondOperand.getSequenceType();
        // A false condition yields the empty sequence, so empty is always allowed.
        return type.withEmptyAllowed(true);
    }

    @Override
    public String getElementName() {
        return "where";
    }

}
