/*
 * Returns the part of the first string that follows the first match of the second string. Matching
 * uses a collation chosen from an optional third argument or from the context. Null arguments are
 * read as empty strings, and the empty cases are answered before any collator is looked up. The
 * search itself is delegated to StringCollator.substringAfter.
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

/**
 * fn:substring-after($s as xs:string, $sub as xs:string) as xs:string
 */
public class SubstringAfter extends SimpleFunction {

    private static final SequenceType[]
        SIGNATURE = {
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicType((short) 318, (short) 3),
            SequenceType.atomicSingleType((short) 318)};

    public boolean checkNargs(int nargs) {
        return nargs == 2 || nargs == 3;
    }


    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        // A null argument stands for the empty sequence and is read as the empty string.
        String s2 = args[1] == null ? "" : args[1].asString();
        int len2 = s2.length();
        String s1 = args[0] == null ? "" : args[0].asString();
        if (len2 == 0 || s1.length() == 0) {
            // if either string is empty, the result is the string to be searched
            return new XQueryStringValue(s1);
        }
        // With two arguments, null is passed as the collation, which leaves the choice to
        // getCollator and the context.
        StringCollator collator = XQueryUtil.getCollator(info, args.length == 3 ? args[2] : null, context);
        String result = collator.substringAfter(s1, s2);
        return new XQueryStringValue(result);
    }

    /**
     * Returning false declares that an empty argument does not produce an empty sequence; call
     * maps it to the empty string.
     */
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }


    @Override
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
