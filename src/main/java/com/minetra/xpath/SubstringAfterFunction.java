/*
 * Returns the part of the first argument's string value that follows the first occurrence of the
 * second argument's string value, or an empty string when the second does not occur.
 */
package com.minetra.xpath;

/**
 * substring-after function
 */
public class SubstringAfterFunction extends XPathExpressionBase {

    XPathExpressionBase firstArg;
    XPathExpressionBase secondArg;

    /** 
     * Constructor for SubstringAfterFunction.
     */
    public SubstringAfterFunction(XPathExpressionBase aFirstArg, XPathExpressionBase aSecondArg) {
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
        // Only the first occurrence counts: "a/b/c" with "/" gives i = 1 and "b/c"; an empty
        // second string is found at 0, so the whole first string is returned.
        int i = string1.indexOf(string2);
        if (i == -1)
            return new StringValue("");
        else
            try {
                String string3 = string1.substring(i + string2.length());
                return new StringValue(string3);
            } catch (StringIndexOutOfBoundsException e) {
                return new StringValue("");
            }
    }

}
