/*
 * Evaluates its argument as a node set and returns, in a NumberValue, the sum of each location's
 * number as nodeToNumber converts it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * sum function
 */
public class SumFunction extends XPathExpressionBase {

    private XPathExpressionBase argument;

    /**
     * Constructor for SumFunction.
     */
    public SumFunction(XPathExpressionBase anArgument) {
        super();
        argument = anArgument;
    }

    @Override
    public XPathObject evaluate() {
        // An empty node set gives 0.
        double sum = 0;
        argument.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result = argument.evaluate();
        NodeSet nodeSet = result.toNodeSet();
        DomLocation node = nodeSet.restart();
        while (node != null) {
            // Under double arithmetic, one NaN from a location makes the whole sum NaN.
            sum += nodeToNumber(node);
            node = nodeSet.nextNode();
        }
        return new NumberValue(sum);
    }

}
