/*
 * Evaluates a list laid out as expression, operator, expression, and so on, folding from the left,
 * so a, op1, b, op2, c gives op2(op1(a, b), c). Each expression is evaluated in this expression's
 * context, a single expression returns its own result, and an empty list returns null.
 */
package com.minetra.xpath;

/**
 * A sequence of expressions joined by binary operators, evaluated from left
 * to right.
 */
public class StepSequence extends XPathExpressionBase {
	
	private SList steps;
	
	private SListIterator stepEnumeration;
	
	public StepSequence(SList steps) {
		this.steps = steps;
		this.stepEnumeration = this.steps.begin();
	}

	@Override
	public XPathObject evaluate() {
		// The iterator is made once in the constructor, so each evaluation must reset it to start
		// from the first step.
		stepEnumeration.reset();
		if( steps.size()==0){
			return null;
		}
		XPathExpressionBase next = (XPathExpressionBase)stepEnumeration.nextElement();
		next.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathObject nextResult = next.evaluate();
		if( !stepEnumeration.hasMoreElements()){
			return nextResult;
		}
		while( stepEnumeration.hasMoreElements()){
			BinaryOperator nextOp = (BinaryOperator)stepEnumeration.nextElement();
			XPathObject oldResult = nextResult;
			next = (XPathExpressionBase)stepEnumeration.nextElement();
			next.setContext( context, contextNode, contextPosition, contextNodeSet, rootNode);
			nextResult = next.evaluate();
			nextResult = nextOp.evaluate( oldResult, nextResult);
		}
		return nextResult;
	}
}
