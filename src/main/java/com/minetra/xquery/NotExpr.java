/*
 * Evaluates XQuery not(): the boolean result negates the operand's boolean value.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

public class NotExpr extends UnaryExpr {

    public NotExpr(ExprInfo info, XQueryExpr e1) {
        super(info, e1);
    }

    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        return new NotResult(context);
    }

    public SequenceType getSequenceType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class NotResult extends BooleanIterator {

        private ResultSequence result;

        public NotResult(QueryContext2 context) {
            super(NotExpr.this.exprInfo, context);
        }

        public boolean getBooleanValue() {
            // The operand is evaluated anew on each call to getBooleanValue, unordered since only
            // its boolean value is used.
            result = expr.evaluate(context, false);

            return !result.getBooleanValue();
        }

    }

    public String getElementName() {
        return "not";
    }
}
