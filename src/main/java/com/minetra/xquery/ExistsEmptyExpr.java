/*
 * Implements both exists and empty over one operand; the flag chooses the test and the element
 * name. Evaluation is deferred: createResult only wraps the expression. getBooleanValue evaluates
 * the operand unordered and reads at most one item, so the rest of the sequence is never produced.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

/** This expression tests whether a sequence is empty or not.
 */
public class ExistsEmptyExpr extends UnaryExpr {
    private final boolean exists;

    public ExistsEmptyExpr(ExprInfo info, XQueryExpr e1, boolean isExists) {
        super(info, e1);
        exists=isExists;
    }

    @Override
    public XQueryResult createResult(XQueryContext context, boolean ordered) {
        return new ExistsEmptyResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN_ONE;
    }

    private class ExistsEmptyResult extends BooleanResult {
        private XQueryResult result;

        public ExistsEmptyResult(XQueryContext context) {
            super(ExistsEmptyExpr.this.info, context);
        }

        @Override
        public boolean getBooleanValue() {
            result = ExistsEmptyExpr.this.expr.createResult(context, false);
            XQueryValueIf value=result.getNext();
            // For exists, a first item gives false != true, which is true; for empty, no item
            // gives true != false, which is true. Either opposite case yields false.
            return value==null != ExistsEmptyExpr.this.exists;
        }
    }

	@Override public String getElementName()
	{
		return exists ? "exists" : "empty";
	}
}
