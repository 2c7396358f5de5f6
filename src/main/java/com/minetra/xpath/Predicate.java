package com.minetra.xpath;

/**
* Represents a predicate.
*/
public class Predicate extends XPathEvaluator {
	private XPathEvaluator predicate;
	private XPathEvaluator nodeSetExpr;
	private short predicateType;
	private boolean predicateConstant;

	/**
	* Predicate constructor.
	*
	* @param predicate The predicate expression.
	* @param nodeSetExpr The expression that yields the nodeset to filter.
	* @param predicateType The type of the predicate.
	* @param predicateConstant Whether the predicate is independent of the context.
	*/
	public Predicate(XPathEvaluator predicate, XPathEvaluator nodeSetExpr, short predicateType, boolean predicateConstant) {
		this.predicate = predicate;
		this.nodeSetExpr = nodeSetExpr;
		this.predicateType=predicateType;
		this.predicateConstant=predicateConstant;
	}

	/**
	* Evaluates this predicate.
	* Gets the nodeset from the expression that precedes the predicate and filters it with
	* the predicate. Evaluation is different depending on the type of the predicate and
	* whether it is constant.
	*
	*@return XPathNodeSetResult
	*/
	@Override
	public XPathResult go() {
		//get the nodeset from the expression that precedes this predicate
		this.nodeSetExpr.setContextNode(context, contextNode, contextPosition, contextNodeSet,absoluteRoot);
		XPathResult nodeSetResult =  nodeSetExpr.go();		
		NodeSet nodeSet=nodeSetResult.getNodeSetValue();
		
		//get a filtered nodeset
		NodeSet resultNodeSet;
		// Order matters: type 5 is reached only when not constant, because constant non-4
		// predicates are taken first.
		if (predicateType==4 && predicateConstant)
			resultNodeSet=new ConstantNumberPredicateNodeSet(predicate, nodeSet);
		else if (predicateType==4&&!predicateConstant)
			resultNodeSet=new DependentNumberPredicateNodeSet(predicate, nodeSet);
		else if (predicateType!=4 && predicateConstant ) 
			resultNodeSet=new ConstantOtherPredicateNodeSet(predicate, nodeSet, predicateConstant);
		else if (predicateType==5)
			resultNodeSet=new UnknownPredicateNodeSet(predicate, nodeSet);
		else 
			resultNodeSet=new DependentOtherPredicateNodeSet(predicate, nodeSet, predicateConstant);

		// The filtering set gets the same context as this predicate so that it can evaluate the
		// predicate later.
		resultNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet,absoluteRoot);
		return new XPathNodeSetResult(resultNodeSet);
	}
}
