/*
 * Tests whether the first string begins with the second, under a collation taken from an optional
 * third argument or from the context. Null arguments count as empty strings. The empty cases are
 * decided directly, and only two non-empty strings reach the collator's startsWith.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryUtil;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * fn:starts-with($srcval as xs:string?, $target as xs:string?, [$collation as xs:string]) as xs:boolean
 */
public class StartsWith extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.atomicSingleType((short) 318)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 2 || nargs == 3;
    }


    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        String s1 = args[0] == null ? "" : args[0].asString();
        String s2 = args[1] == null ? "" : args[1].asString();
        // The empty-target check comes first, so two empty strings give true.
        if (s2.length() == 0) {
            // empty string is always contained
            return XQueryBooleanValue.getBooleanValue(true);
        } else if (s1.length() == 0) {
            // nothing is contained in the empty string
            return XQueryBooleanValue.getBooleanValue(false);
        } else {
            // The prefix test goes through the collator, so it follows the collation's rules
            // rather than plain char equality. With two arguments, null is passed and getCollator
            // picks the collation from the context.
            StringCollator collator = XQueryUtil.getCollator(info, args.length == 3 ? args[2] : null, context);
            return XQueryBooleanValue.getBooleanValue(collator.startsWith(s1, s2));
        }
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 301);
    }

    /**
     * Returning false declares that an empty argument does not produce an empty sequence; call
     * maps it to the empty string instead.
     */
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }


    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
