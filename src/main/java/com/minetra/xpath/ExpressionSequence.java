package com.minetra.xpath;

/**
 * a sequence of expressions separated by binary operators,
 * e.g. (value_expr1) op (value_expr2) op (value_expr3)
 */
public class ExpressionSequence extends XPathExpressionBase{
	private SList steps;
	private SListIterator stepEnum;

	/**
	 * 
	 * @param steps a list with expressions and operators. The expressions
	 * are alternated with operators, starting with an expression. There is
	 * one more expression than operators.
	 */
	public ExpressionSequence(SList steps) {
		this.steps = steps;
		// One cursor serves every evaluation; it is reset at the start of evaluate.
		stepEnum = this.steps.begin(); 
	}
    
    @Override
    public XPathObject evaluate(){
		stepEnum.reset();
		// An empty list yields null, not an empty result.
		if(steps.size() == 0){
			return null;
		}
		XPathExpressionBase next = (XPathExpressionBase)stepEnum.nextElement();
		next.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode);
		XPathObject nextResult = next.evaluate();
		// A single expression is returned unchanged, with no operator applied.
		if(!stepEnum.hasMoreElements()){
			return nextResult;
		}
		// Folds from the left: for [a, op1, b, op2, c] the result is op2(op1(a, b), c). Every
		// operand gets the same context.
		while(stepEnum.hasMoreElements()){
			BinaryOperator nextOp = (BinaryOperator)stepEnum.nextElement();
			XPathObject oldResult = nextResult;
			next = (XPathExpressionBase)stepEnum.nextElement();
			next.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
			nextResult = next.evaluate();
			nextResult = nextOp.evaluate(oldResult,nextResult);
		}//while elements left
		return nextResult;
    }

}
