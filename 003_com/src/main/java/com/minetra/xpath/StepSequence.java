package com.minetra.xpath;

/**
 * A sequence of expressions joined by binary operators, evaluated from left
 * to right.
 */
public class StepSequence extends Expression {
	
	/**
	 * Holds operands and operators alternately: expression, operator, expression, and so on.
	 */
	private SList steps;
	
	private ListCursor stepEnumeration;
	
	public StepSequence(SList steps) {
		this.steps = steps;
		this.stepEnumeration = this.steps.cursor();
	}

	@Override
	public ExpressionResult evaluate() {
		// The cursor is kept between calls, so it is rewound before each evaluation.
		stepEnumeration.reset();
		if( steps.size()==0){
			// An empty sequence yields null, not a result.
			return null;
		}
		Expression next = (Expression)stepEnumeration.nextElement();
		next.setContext( evalContext, contextNode, contextPosition, contextNodeSet, contextRoot);
		ExpressionResult nextResult = next.evaluate();
		if( !stepEnumeration.hasMoreElements()){
			return nextResult;
		}
		while( stepEnumeration.hasMoreElements()){
			BinaryOperator nextOp = (BinaryOperator)stepEnumeration.nextElement();
			ExpressionResult oldResult = nextResult;
			next = (Expression)stepEnumeration.nextElement();
			next.setContext( evalContext, contextNode, contextPosition, contextNodeSet, contextRoot);
			nextResult = next.evaluate();
			// Folds left: a op1 b op2 c is computed as (a op1 b) op2 c.
			nextResult = nextOp.evaluate( oldResult, nextResult);
		}
		return nextResult;
	}
}
