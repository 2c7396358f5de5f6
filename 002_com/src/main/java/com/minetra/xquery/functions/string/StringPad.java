/*
 * Builds a string by repeating the first argument as many times as the second argument's integer
 * value, and rejects a negative count with an error.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class StringPad extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[] {
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.atomicSingleType((short) 450)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        String padString = args[0].asString();
        // asInt turns the count argument into a Java int before the sign check.
        int padCount = args[1].asInt();
        // A negative count raises an error without an error code (null is passed). A count of 0
        // passes the check and gives the empty string.
        if (padCount < 0) {
            throw new MinetraXQueryErrorException(info, null, "Negative count (" + padCount + ") in call to string-pad");
        } else {
            StringBuilder result = new StringBuilder();
            // Appends the pad string padCount times, so ("ab", 3) gives "ababab". The result grows
            // linearly with the count.
            for (int i = 0; i < padCount; i++) {
                result.append(padString);
            }
            return new XQueryStringValue(result.toString());
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }


    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
