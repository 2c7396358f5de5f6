/*
 * Evaluates the wrapped expression under the same context, takes its number value and rounds it up
 * with Math.ceil, so 2.1 gives 3.0 and -2.1 gives -2.0.
 */
package com.minetra.xpath;

public class Ceiling extends XPathEvaluator {
    private XPathEvaluator expr;

    public Ceiling(XPathEvaluator arg) {
        expr = arg;
    }

    public XPathResult go() {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = expr.go();

        return new XPathNumberResult(Math.ceil(result.getNumberValue()));
    }
}
