/*
 * Expression that turns a FunctionDefinition into a function item value. Evaluation returns a
 * single-item result whose item is a new FunctionItem tied to the evaluation context and the
 * definition. For plan output it reports the name and arity, and it descends into the body only
 * for user functions.
 */
package com.minetra.xquery.functions;

import com.minetra.xDB_10_5_11.FunctionItem;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.OnceIterator;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

/**
 * Wrapper to make a function item from a function definition type.
 * 
 */
public class FunctionItemExpr extends XQueryExpr {
	private final FunctionDefinition functionDefinition;

	public FunctionItemExpr(ExprInfo info, FunctionDefinition functionDefintion) {
		super(info);
		this.functionDefinition = functionDefintion;
	}

	@Override
	public String getElementName() {
		return "FunctionItemExpr";
	}

	@Override
	public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
		return new FunctionItemResult(context);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.ANY_FUNCTION;
	}

	private final class FunctionItemResult extends OnceIterator {
		public FunctionItemResult(QueryContext2 context) {
			super(FunctionItemExpr.this.exprInfo, context);
		}

		@Override
		public XQueryValue getSingleItem() {
			// Each call builds a fresh FunctionItem, so repeated reads give distinct instances
			// over the same definition.
			return new FunctionItem(this.context, FunctionItemExpr.this.functionDefinition,false);
		}

	}

	@Override
	public void visitAttributes(final PlanVisitor.AttributeSink sink) {
		super.visitAttributes(sink);
		sink.setAttribute("functionName",this.functionDefinition.getQName());
		sink.setAttribute("numArgs",this.functionDefinition.getArgCount());
		sink.setAttribute("info",this.exprInfo);
	}
	
	@Override
	public void visitChildren(final PlanVisitor visitor) {
		// Builtin definitions have no XQuery body, so they add no children to the plan.
		if (this.functionDefinition.getUserFunction() != null) {
			XQueryExpr funExpr = this.functionDefinition.getUserFunction().getBody();
			visitor.visit(funExpr);
		} 
	}
}
