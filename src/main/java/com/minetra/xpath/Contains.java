package com.minetra.xpath;

/**
 * provides an xpath operation which is part containment.
 * 
 */
public class Contains extends XPathEvaluator {

    XPathEvaluator expr1;
    XPathEvaluator expr2;

    /**
     * Constructs a contains evaluator from the string to search in and the string to search for.
     * 
     * @param ce1
     *            string to search in
     * @param ce2
     *            string to search for
     */
    public Contains(XPathEvaluator ce1, XPathEvaluator ce2) {
        expr1 = ce1;
        expr2 = ce2;
    }

    /**
     * Performs the xpath operation that this evaluator represents.
     * 
     * @return an <code>XPathBooleanResult</code> indicating whether or not the second string is
     *         contained in the first.
     */
    @Override
    public XPathResult go() {
        // Both operands get the same context, so they see the same context node and position.
        expr1.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        expr2.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);

        XPathResult res1 = expr1.go();
        XPathResult res2 = expr2.go();

        String st1 = res1.getStringValue();
        String st2 = res2.getStringValue();

        // String.indexOf finds an empty search string at index 0, so an empty second argument
        // always gives true. For example, "abc" contains "bc" gives true and "abc" contains "bd"
        // gives false.
        int i1 = st1.indexOf(st2);
        if (i1 != -1) {
            return new XPathBooleanResult(true);
        }
        return new XPathBooleanResult(false);
    }
}
