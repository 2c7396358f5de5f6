/*
 * Evaluates its operand with ordering switched off, whatever ordering the caller asked for, and
 * forwards count and type to the operand.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public class UnorderedExpr extends UnaryExpr {
	public UnorderedExpr(ExprInfo info,XQueryExpr e1) {
		super(info,e1);
	}
	
	public XQueryResult createResult(XQueryContext context,boolean ordered) {
		return expr.createResult(context,false);
	}
	
	public long getCount(XQueryContext context) {
		return expr.getCount(context);
	}
	
	public SequenceType getType() {
		return expr.getType();
	}
	@Override
	public String getElementName() {
		return "unordered";
	}
}
