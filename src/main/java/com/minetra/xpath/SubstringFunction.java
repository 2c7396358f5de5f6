/*
 * Returns the part of the first argument's string value that starts at the 1-based position given
 * by the second argument and runs for the optional length given by the third. Both numbers are
 * rounded, and the parts outside the string are cut off.
 */
package com.minetra.xpath;

/**
 * substring function
 */
public class SubstringFunction extends XPathExpressionBase {

    XPathExpressionBase firstArg;
    XPathExpressionBase secondArg;
    XPathExpressionBase lengthArg;

    /**
     * Constructor for SubstringFunction.
     */
    public SubstringFunction(XPathExpressionBase aFirstArg, XPathExpressionBase aSecondArg, XPathExpressionBase aLengthArg) {
        firstArg = aFirstArg;
        secondArg = aSecondArg;
        lengthArg = aLengthArg;
    }

    @Override
    public XPathObject evaluate() {
        firstArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        secondArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathObject result1 = firstArg.evaluate();
        XPathObject result2 = secondArg.evaluate();
        String string1 = result1.getStringValue();
        // NaN or negative infinity as start gives an empty string before the length argument is
        // evaluated.
        double startValue = result2.getNumberValue();
        int start;
        int length = 0;
        double lengthValue;
        if (Double.isNaN(startValue))
            return new StringValue("");
        else if (startValue == Double.NEGATIVE_INFINITY)
            return new StringValue("");
        // Math.round rounds halves upward, so 1.5 gives 2 and -0.5 gives 0.
        start = (int) Math.round(startValue);
        // A start past the end yields "" without evaluating the length argument.
        if (start > string1.length())
            return new StringValue("");
        if (lengthArg != null) {
            lengthArg.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            XPathObject result3 = lengthArg.evaluate();
            lengthValue = result3.getNumberValue();
            length = (int) Math.round(lengthValue);
        } else
            lengthValue = Double.POSITIVE_INFINITY;
        if (Double.isNaN(lengthValue))
            return new StringValue("");
        else if (lengthValue == Double.POSITIVE_INFINITY) {
            if (start <= 1)
                return new StringValue(string1);
            else
                return new StringValue(string1.substring(start - 1));
        } else {
            if (length < 1)
                return new StringValue("");
            // A start at or below 0 moves to 1 and shortens the length by the positions skipped:
            // start 0 and length 3 on "12345" become length 2 and give "12".
            if (start <= 0) {
                length = length + start - 1;
                start = 1;
            }
            if (length < 1)
                return new StringValue("");
            // A length reaching past the end is cut to the rest of the string.
            if (length > string1.length() - start)
                return new StringValue(string1.substring(start - 1));
            // Start 2 and length 3 on "12345" give substring(1, 4), that is "234".
            return new StringValue(string1.substring(start - 1, start + length - 1));
        }
    }

}
