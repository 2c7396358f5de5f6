/*
 * Extracts a range of code points from a string; the start is counted from 1 and the optional
 * length is taken as a number. NaN or an empty base gives the empty string. Code-point positions
 * are turned into UTF-16 offsets with offsetByCodePoints, so a surrogate pair is never split.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryNumberValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * fn:substring($base as xs:string?, $start as xs:double, [$length as xs:double]) as xs:string
 */
public class Substring extends SimpleFunction {

    private static final SequenceType[]
        SIGNATURE = {
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicSingleType((short) 303),
            SequenceType.atomicSingleType((short) 303)};

    public boolean checkNargs(int nargs) {
        return nargs == 2 || nargs == 3;
    }


    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            return new XQueryStringValue("");
        }
        String string = args[0].asString();
        int length32 = string.codePointCount(0, string.length());
        XQueryNumberValue arg1 = args[1].asNumber();
        // NaN in either the start or the length yields the empty string before any index
        // arithmetic.
        if (arg1.isNaN() || args.length == 3 && args[2].asNumber().isNaN()) {
            return new XQueryStringValue("");
        }
        if (arg1.isNegativeInfinity() && args.length == 3 && args[2].asNumber().isPositiveInfinity()) {
            // this would result in +Inf + -Inf => NaN => empty string
            return new XQueryStringValue("");
        }
        // start32 is the zero-based code-point index. A start of negative infinity is pinned to 0
        // instead of being converted, and a start below 1 can leave start32 negative.
        int start32 = arg1.isNegativeInfinity() ? 0 : arg1.asIntRoundUp() - 1;
        String result;
        if (start32 >= length32) {
            result = "";
        } else {
            // A negative start32 is clamped to UTF-16 offset 0, while end32 below still uses the
            // unclamped value, so the length is counted from the requested start.
            int start16 = start32 <= 0 ? 0 : string.offsetByCodePoints(0, start32);
            if (args.length == 3) {
                // The sum is taken as a long so a very large length cannot overflow int. Example:
                // if the start converts to 2 and the length to 3, start32 is 1 and end32 is 4, so
                // "abcde" gives "bcd".
                long end32 = (long) start32 + args[2].asNumber().asIntRoundUp();
                // A length that is zero or negative, or an end at or before position 0, gives the
                // empty string.
                if (end32 <= 0 || end32 <= start32) {
                    result = "";
                } else if (end32 >= length32) {
                    result = string.substring(start16);
                } else {
                    int end16 = string.offsetByCodePoints(0, (int) end32);
                    result = string.substring(start16, end16);
                }
            } else {
                result = string.substring(start16);
            }
        }
        return new XQueryStringValue(result);
    }

    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }


    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
