package com.minetra.xpath;

/** wraps a NodeSet as an evaluator that yields it as a node set result
*/
public class NodeSetAdaptor extends XPathEvaluator
{
    private NodeSet nodeSet;

    
    public NodeSetAdaptor(NodeSet aNodeSet) 
    {
        nodeSet = aNodeSet;
    }


    public XPathResult go()
    {
        // Rebinds the wrapped set to this context on every call, which clears its caches; the same
        // instance is passed to the result.
        nodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        return new XPathNodeSetResult(nodeSet);
    }
}
