/*
 * Reduces a condition to its boolean value and then either evaluates the guarded expression or
 * yields an empty sequence. getCount repeats the same test, so the condition is evaluated again on
 * each call of either method.
 */
package com.minetra.xquery.flwor;

import com.minetra.xquery.BinaryExpr;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;

public class WhereExpr extends BinaryExpr {


    public WhereExpr(ExprInfo info, XQueryExpr condition, XQueryExpr expression) {
        super(info, condition, expression);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        XQueryResult conditionRes = expr1.createResult(context, false);
        // The condition is tested before expr2 is touched, so a false condition never evaluates
        // expr2 at all.
        boolean condition = conditionRes.getBooleanValue();
        if ( condition ){
        	return expr2.createResult(context, true);
        } else {
        	return new EmptyResult(info, context);
        }
    }

    public long getCount( XQueryContext context ){
        XQueryResult conditionRes = expr1.createResult(context, false);
        boolean condition = conditionRes.getBooleanValue();
        if ( condition ){
        	return expr2.getCount(context);
        } else {
        	return 0L;
        }
    }

    public SequenceType getType() {
        SequenceType type = expr2.getType();
        // The result is empty whenever the condition is false, so the type keeps expr2's item type
        // but allows zero occurrences.
        type = type.setZeroPossible(true);
        return type;
    }

    public String getElementName() {
        return "where";
    }

}
