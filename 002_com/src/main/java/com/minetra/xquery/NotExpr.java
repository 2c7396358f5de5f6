package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public class NotExpr extends UnaryExpr {

    public NotExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new NotResult(context);
    }

    public SequenceType getType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class NotResult extends BooleanResult {

        private XQueryResult result;

        public NotResult(XQueryContext context) {
            super(NotExpr.this.info, context);
        }

        /**
         * Creates a new operand result on every call, so repeated calls evaluate the operand
         * again. It is unordered because only its boolean value is used.
         */
        public boolean getBooleanValue() {
            result = expr.createResult(context, false);

            return !result.getBooleanValue();
        }

    }

    public String getElementName() {
        return "not";
    }
}
