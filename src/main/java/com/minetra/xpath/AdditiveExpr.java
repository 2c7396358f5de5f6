package com.minetra.xpath;

/**
 * Evaluates a list of operands separated by additive operators.
 * 
 */
public class AdditiveExpr extends XPathEvaluator 
{
	/**
	 * The list alternates evaluators and operators: operand, operator, operand and so on.
	 */
	private SList addList;
	private SListIterator addListIterator;

	/**
	 * Constructor for a AdditiveExpr.
	 * 
	 * @param arg an SList with children
	 */
	public AdditiveExpr(SList arg) 
	{
		addList = arg;
		addListIterator = addList.begin();
	}

	/**
	 * calls the children
	 * 
	 * @return a result or null
	 * 
	 * @see SList
	 * @see XPathEvaluator
	 */
	@Override
	public XPathResult go() 
	{
		XPathEvaluator nextEvaluator;
		XPathOperator nextOp;
		XPathResult oldResult, nextResult;

		// Reset first, so every call starts again from the first operand.
		addListIterator.reset();
		if (addList.size() == 0) {
			return null;
		}
		nextEvaluator = (XPathEvaluator) addListIterator.nextElement();
		nextEvaluator.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
		nextResult = nextEvaluator.go();
		if (!addListIterator.hasMoreElements()) {
			return nextResult;
		}
		while (addListIterator.hasMoreElements()) {
			nextOp = (XPathOperator) addListIterator.nextElement();
			oldResult = nextResult;
			nextEvaluator = (XPathEvaluator) addListIterator.nextElement();
			nextEvaluator.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
			nextResult = nextEvaluator.go();
			// The operators combine left to right. For example, 5 - 2 - 1 is (5 - 2) - 1 = 2.
			nextResult = nextOp.go(oldResult, nextResult);
		}
		return nextResult;
	}
}
