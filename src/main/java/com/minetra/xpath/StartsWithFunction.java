/*
 * Evaluates two argument expressions in the caller's context, converts both to strings and returns
 * a boolean telling whether the first string begins with the second.
 */
package com.minetra.xpath;

/**
 * starts-with function
 */
public class StartsWithFunction extends XPathExpressionBase {

    XPathExpressionBase firstArg;
    XPathExpressionBase secondArg;

    /** 
     * Constructor for StartsWithFunction.
     */
    public StartsWithFunction(XPathExpressionBase aFirstArg, XPathExpressionBase aSecondArg) {
        firstArg = aFirstArg;
        secondArg = aSecondArg;
    }

    @Override
    public XPathObject evaluate() {
        // Both arguments get the context before either is evaluated.
        firstArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        secondArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result1 = firstArg.evaluate();
        XPathObject result2 = secondArg.evaluate();
        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();
        // An empty second string always gives true, since every string starts with the empty
        // string.
        if (string1.startsWith(string2))
            return new BooleanResult(true);
        else
            return new BooleanResult(false);
    }

}
