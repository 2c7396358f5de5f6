/*
 * Returns as a NumberValue the length of its argument's string value, or of the context node's
 * string value when there is no argument.
 */
package com.minetra.xpath;

/**
 * string-length function
 */
public class StringLengthFunction extends XPathExpressionBase {

    private XPathExpressionBase argument;

    /**
     * Constructor for StringLengthFunction.
     */
    public StringLengthFunction(XPathExpressionBase anArgument) {
        super();
        argument = anArgument;
    }

    @Override
    public XPathObject evaluate() {
        String string;
        if (argument == null)
            string = contextNode.getStringValue();
        else {
            argument.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject result = argument.evaluate();
            string = result.getStringValue();
        }
        // A null string counts as length 0; otherwise String.length counts UTF-16 units, so a
        // character outside the Basic Multilingual Plane counts 2.
        if (string == null)
            return new NumberValue((double) 0);
        else
            return new NumberValue(string.length());
    }

}
