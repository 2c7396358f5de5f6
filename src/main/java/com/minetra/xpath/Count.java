package com.minetra.xpath;

/**
 * provides an xpath operation to count a nodeset.
 * 
 */
public class Count extends XPathEvaluator {
    private XPathEvaluator expr;

    /**
     * Constructs a Count evaluator from the argument.
     * 
     * @param e
     *            argument
     */
    public Count(XPathEvaluator e) {
        expr = e;
    }

    /**
     * Performs the xpath operation that this evaluator represents.
     * 
     * @return an <code>XPathNumberResult</code> containing the count of the nodeset
     */
    @Override
    public XPathResult go() {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult res = expr.go();

        // The argument is read as a node set, and the count is its size, so an empty set gives 0.
        NodeSet set = res.getNodeSetValue();
        return new XPathNumberResult(set.getSize());
    }
}
