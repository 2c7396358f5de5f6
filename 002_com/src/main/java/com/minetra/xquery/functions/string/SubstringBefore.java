/*
 * Returns the part of the first string that comes before the first match of the second string.
 * Matching uses a collator chosen from an optional third argument or from the context. An empty or
 * missing search string is answered with the empty string before any collator lookup; otherwise
 * the work goes to StringCollator.substringBefore.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

public class SubstringBefore extends SimpleFunction {

    private static final SequenceType[]
        SIGNATURE = {
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicSingleType((short) 318)
        };

    public boolean checkNargs(int nargs) {
        return nargs == 2 || nargs == 3;
    }


    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        String s2 = args[1] == null ? "" : args[1].asString();
        if (s2.length() == 0) {
            // if the substring is empty, the result is empty!
            return new XQueryStringValue("");
        }
        // The first argument is read only after the empty check, so an empty search string gives
        // the empty result whatever the first argument is. A null first argument becomes the empty
        // string.
        String s1 = args[0] == null ? "" : args[0].asString();
        // With two arguments, null is passed as the collation, which leaves the choice to
        // getCollator and the context.
        StringCollator collator = XQueryUtil.getCollator(info, args.length == 3 ? args[2] : null, context);
        String result = collator.substringBefore(s1, s2);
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
