/*
 * Returns the part of the first argument's string value that comes before the first occurrence of
 * the second argument's string value, or an empty string when the second does not occur.
 */
package com.minetra.xpath;

/**
 * substring-before function
 */
public class SubstringBeforeFunction extends XPathExpressionBase {

    XPathExpressionBase firstArg;
    XPathExpressionBase secondArg;

    /**
     * Constructor for SubstringBeforeFunction.
     */
    public SubstringBeforeFunction(XPathExpressionBase aFirstArg, XPathExpressionBase aSecondArg) {
        firstArg = aFirstArg;
        secondArg = aSecondArg;
    }

    @Override
    public XPathObject evaluate() {
        firstArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        secondArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result1 = firstArg.evaluate();
        XPathObject result2 = secondArg.evaluate();
        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();
        // "1999/04/01" with "/" gives i = 4 and so "1999"; an empty second string is found at 0
        // and gives "".
        int i = string1.indexOf(string2);
        if (i == -1)
            return new StringValue("");
        else
            try {
                String string3 = string1.substring(0, i);
                return new StringValue(string3);
            } catch (StringIndexOutOfBoundsException e) {
                throw new XPathException(3, "ERROR IN FUNCTION SUBSTRING");
            }
    }

}
