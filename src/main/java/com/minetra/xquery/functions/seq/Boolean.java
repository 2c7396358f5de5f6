/*
 * Computes the effective boolean value of one argument. The returned BooleanResult re-evaluates
 * the argument on each getBooleanValue call and relies on the argument result's own
 * getBooleanValue.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.BooleanResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.DeterministicFunction;

public class Boolean extends DeterministicFunction {
	public XQueryResult createResult(final ExprInfo info, XQueryContext context, boolean ordered_required, XQueryExpr[] args) {
		final XQueryExpr arg = args[0];
		// The anonymous subclass reads arg later, at evaluation time, which is why it is captured
		// in a final local.
		return new BooleanResult(info, context) {
			public boolean getBooleanValue() {
				XQueryResult result = arg.createResult(this.context, false);
				return result.getBooleanValue();
			}
		};
	}
	
	public boolean checkNargs(int argc) { return argc==1; }
	public SequenceType getResultType() { return SequenceType.BOOLEAN_ONE; }


    public boolean isUpdating() {
        return false;
    }
}
