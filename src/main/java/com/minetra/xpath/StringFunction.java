/*
 * Returns the string value of its argument as a StringValue, or the context node's string value
 * when built without an argument.
 */
package com.minetra.xpath;

/**
 * string function
 */
public class StringFunction extends XPathExpressionBase {

    private XPathExpressionBase argument;

    /**
     * Constructor for StringFunction.
     */
    public StringFunction(XPathExpressionBase anArgument) {
        super();
        argument = anArgument;
    }

    @Override
    public XPathObject evaluate() {
        // With no argument, the context node is converted instead of evaluating anything.
        if (argument == null)
            return new StringValue(contextNode.getStringValue());
        argument.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result = argument.evaluate();
        return new StringValue(result.getStringValue());
    }

}
