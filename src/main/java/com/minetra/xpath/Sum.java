/*
 * Evaluates the argument under this evaluator's context, takes its node-set value, and walks it
 * with getFirst and getNext, adding getNumberValue of each node to a double that starts at 0.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * The XPath function sum(): the sum of the number values of the nodes of its node-set argument.
 * An empty set gives 0; a node whose string value is no number makes the sum NaN.
 */
public class Sum extends XPathEvaluator {
    private XPathEvaluator expr;

    public Sum(XPathEvaluator arg) {
        expr = arg;
    }

    public XPathResult go() {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        NodeSet set = expr.go().getNodeSetValue();
        double sum = 0;
        for (DomLocation node = set.getFirst(); node != null; node = set.getNext()) {
            sum += getNumberValue(node);
        }
        return new XPathNumberResult(sum);
    }
}
