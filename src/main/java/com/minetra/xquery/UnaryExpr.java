/*
 * Base class for expressions with a single operand held in expr; visitChildren skips a null
 * operand.
 */
package com.minetra.xquery;

abstract public class UnaryExpr extends XQueryExpr {
	protected XQueryExpr expr;
	
	protected UnaryExpr(ExprInfo info,XQueryExpr e1) {
		super(info);
		expr=e1;
	}
	
	@Override
	public void visitChildren(PlanVisitor visitor) {
		if(expr!=null)
			visitor.visit(expr);
	}
}
