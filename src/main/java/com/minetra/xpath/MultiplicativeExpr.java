/*
 * Evaluates operands and operators stored alternately in one list, folding left to right: each
 * operator combines the running result with the next operand's result, and every operand gets this
 * evaluator's context before it runs.
 */
package com.minetra.xpath;

public class MultiplicativeExpr extends XPathEvaluator
{
	private SList multList;
	private SListIterator multListIterator;
	
	public MultiplicativeExpr(SList aMultList)
	{
		multList = aMultList;
		multListIterator = multList.begin();
	}
	
	
	public XPathResult go()
	{
		// The iterator is kept across calls, so it is rewound before each evaluation.
		multListIterator.reset();
		
		if(multList.size() == 0)
			return null;
		
		XPathEvaluator firstOperand = (XPathEvaluator) multListIterator.nextElement();
		firstOperand.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		XPathResult result = firstOperand.go();
		
		if (!multListIterator.hasMoreElements())
			return result;
		else
		{
			while(multListIterator.hasMoreElements())
			{
				// For the list [a, Mult, b, Minus, c] this loop yields (a*b)-c.
				XPathOperator operator = (XPathOperator) multListIterator.nextElement();
				XPathResult intermediateResult = result;
				XPathEvaluator otherOperand = (XPathEvaluator) multListIterator.nextElement();
				otherOperand.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
				XPathResult otherResult = otherOperand.go();
				result = operator.go(intermediateResult, otherResult);
			}
			return result;
		}
	}	
}
