/*
 * Evaluates expr in the current context and returns a FilteredNodeSet that applies locationPath to
 * each node of the resulting set; no path step runs until that set is iterated.
 */
package com.minetra.xpath;

/** Filter */
public class Filter extends XPathEvaluator
{
    private XPathEvaluator expr;
    private NodeSet locationPath;


    /**
     * Constructor
     *
     * @param expression    Expression
     * @param path    Path
     */
    public Filter(XPathEvaluator expression, NodeSet path)
    {
        super();
        expr = expression;
        locationPath = path;
    }


    /**
     * Evaluate expression
     */
    public XPathResult go()
    {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        NodeSet nodeSet = expr.go().getNodeSetValue();
        FilteredNodeSet filteredNodeSet = new FilteredNodeSet(nodeSet, locationPath);
        // The filtered set needs the outer context because its iteration rebinds nodeSet to it.
        filteredNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        return new XPathNodeSetResult(filteredNodeSet);
    }

}
