/*
 * Evaluates three string arguments and maps each character of the first that occurs in the second
 * to the character at the same position in the third. A character whose position has no partner in
 * the third string is dropped.
 */
package com.minetra.xpath;

/**
 * translate function
 */
public class TranslateFunction extends XPathExpressionBase {

    XPathExpressionBase firstArg;
    XPathExpressionBase secondArg;
    XPathExpressionBase replaceArg;

    /** 
     * Constructor for TranslateFunction.
     */
    public TranslateFunction(XPathExpressionBase aFirstArg, XPathExpressionBase aSecondArg, XPathExpressionBase aReplaceArg) {
        firstArg = aFirstArg;
        secondArg = aSecondArg;
        replaceArg = aReplaceArg;
    }

    @Override
    public XPathObject evaluate() {
        firstArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        secondArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        // All three arguments get the context before any of them is evaluated.
        replaceArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result1 = firstArg.evaluate();
        XPathObject result2 = secondArg.evaluate();
        XPathObject result3 = replaceArg.evaluate();
        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();
        String string3 = result3.getStringValue();
        return new StringValue(translateString(string1, string2, string3));
    }

    /**
     * The output is never longer than the input, so one char array of the input's length is
     * enough, and resultCounter tracks how much of it is filled.
     */
    private String translateString(String aString1, String aString2, String aString3) {

        int len1 = aString1.length();
        int len2 = aString2.length();
        int len3 = aString3.length();

        // each character of string1 found in string2 is replaced by the character at the same
        // position in string3 (or is removed if there is no corresponding character).
        char[] resultArray = new char[len1];
        char c;
        char cOriginal;


        int resultCounter = 0;
        // Example: "--aaa--" with "abc-" and "ABC" gives "AAA", because "-" sits at position 3,
        // which has no partner in "ABC", so it is removed.
        for (int i = 0; i < len1; i++) {

            c = aString1.charAt(i);
            boolean found = false;
            // Only the first occurrence in the second string counts, so a character listed twice
            // maps to its first partner: "a" with "aa" and "xy" gives "x".
            for (int j = 0; j < len2; j++) {
                cOriginal = aString2.charAt(j);
                if (c == cOriginal) {
                    found = true;
                    if (j < len3) { // false-> remove character (no replace)
                        resultArray[resultCounter] = aString3.charAt(j);
                        resultCounter++;
                    }
                    break;
                }
            }
            if (!found) { // append
                resultArray[resultCounter] = c;
                resultCounter++;
            }
        }

        // An empty result, including one from empty input, returns "" directly.
        if (resultCounter > 0)
            return new String(resultArray, 0, resultCounter);
        else
            return "";
    }

}
