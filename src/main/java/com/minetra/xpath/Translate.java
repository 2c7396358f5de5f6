package com.minetra.xpath;

/**
 * function Translate
 * Usage translate(string1,string2,string3)
 * translates all the occurences of each character in
 * string2 by the correspondig character in string3
 * in string1.
 *
 */
public class Translate extends XPathEvaluator {
    XPathEvaluator expr1;
    XPathEvaluator expr2;
    XPathEvaluator expr3;

    /**
     * constructor for Translate.
     * @param anExpr1 the XPathExpression which evaluates into a String representing string1
     * @param anExpr2 the XPathExpression which evaluates into a String representing string2
     * @param anExpr3 the XPathExpression which evaluates into a String representing string3
     */
    public Translate(XPathEvaluator anExpr1, XPathEvaluator anExpr2, XPathEvaluator anExpr3) {
        expr1 = anExpr1;
        expr2 = anExpr2;
        expr3 = anExpr3;
    }

    public XPathResult go() {
        expr1.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        expr2.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        expr3.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult res1 = expr1.go();
        XPathResult res2 = expr2.go();
        XPathResult res3 = expr3.go();
        String string1 = res1.getStringValue();
        String string2 = res2.getStringValue();
        String string3 = res3.getStringValue();
        return new XPathStringResult(translate(string1, string2, string3));
    }

    /**
     * The output is never longer than string1, so the buffer is sized len1. Example:
     * translate("bar", "abc", "ABC") gives "BAr".
     */
    private String translate(String aString1, String aString2, String aString3) {
        int len1 = aString1.length();
        int len2 = aString2.length();
        int len3 = aString3.length();
        char[] resultArray = new char[len1];
        int resultCounter = 0;
        for (int i = 0; i < len1; i++) {
            char c = aString1.charAt(i);
            boolean found = false;
            // If a character appears more than once in string2, only its first occurrence counts.
            for (int j = 0; j < len2; j++) {
                if (c == aString2.charAt(j)) {
                    found = true;
                    // Characters whose position in string2 has no counterpart in string3 are
                    // dropped. Example: translate("-a-", "a-", "A") gives "A".
                    if (j < len3) {
                        resultArray[resultCounter] = aString3.charAt(j);
                        resultCounter++;
                    }
                    break;
                }
            }
            if (!found) {
                resultArray[resultCounter] = c;
                resultCounter++;
            }
        }
        if (resultCounter > 0) {
            return (new String(resultArray, 0, resultCounter));
        }
        return "";
    }
}
