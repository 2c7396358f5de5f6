package com.minetra.xpath;

/**
* Represents a $x$ relationalexpr $y$.
*/
public class RelationalExpr extends XPathEvaluator {
	/**
	 * Operands and operators alternate: operand, operator, operand and so on.
	 */
	private SList reList;
	private SListIterator reListIterator;

	/**
	* RelationalExpr constructor, expects SList as argument.
	* 
	* @param list The list
	*/
	public RelationalExpr(SList list) {
		reList = list;
		reListIterator = reList.begin();
	}

	/**
	* Evals this object.
	*
	* @return An XPathResult or null.
	*/
	@Override
	public XPathResult go() {
		// The iterator is created once in the constructor, so it must be reset on every
		// evaluation.
		reListIterator.reset();
		// An empty list yields null, and a single operand yields its own result unchanged.
		if (reList.size() == 0)
			return null;	
		XPathEvaluator next = (XPathEvaluator)reListIterator.nextElement();
		next.setContextNode(context,contextNode,contextPosition,contextNodeSet,absoluteRoot);
		XPathResult nextResult = next.go();
		if(!reListIterator.hasMoreElements()) return nextResult;
		// Evaluation runs left to right on the result so far, so a < b < c means (a < b) < c.
		while (reListIterator.hasMoreElements()) {
			XPathOperator nextOp = (XPathOperator)reListIterator.nextElement();
			XPathResult oldResult=nextResult;
			next = (XPathEvaluator)reListIterator.nextElement();
			next.setContextNode(context,contextNode,contextPosition,contextNodeSet,absoluteRoot);
			nextResult = next.go();
			nextResult=nextOp.go(oldResult,nextResult);
		}
		return nextResult;
	}
}
