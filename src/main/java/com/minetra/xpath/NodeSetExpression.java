package com.minetra.xpath;

/**
 * An expression tree leaf node containing a nodeSet
 * 
 * 
 */
public class NodeSetExpression extends XPathExpressionBase{
	private NodeSet nodeSet;

	public NodeSetExpression(NodeSet set){
		nodeSet = set;
	}
    
    @Override
    public XPathObject evaluate(){
    	// The same NodeSet instance is reset and returned on each call, so earlier results share
    	// its state.
    	nodeSet.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode);
        return new NodeSetResult(nodeSet);//ordered is stolen from nodeSet
    }        
}
