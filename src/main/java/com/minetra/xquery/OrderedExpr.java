/*
 * Implements an ordered expression by evaluating its operand with ordering forced on, whatever the
 * caller requested. Count and type come straight from the operand.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public class OrderedExpr extends UnaryExpr {

    public OrderedExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return expr.createResult(context, true);
    }

    @Override
    public long getCount(XQueryContext context) {
        return expr.getCount(context);
    }

    public SequenceType getType() {
        return expr.getType();
    }

    public String getElementName() {
        return "ordered";
    }
}
