/*
 * Returns the number of Unicode code points in its single argument and treats an empty argument as
 * length 0.
 */
package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * fn:string-length(str as xs:string?) as xs:integer
 */
public class StringLength extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 318, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }


    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        // A null argument stands for the empty sequence and yields 0 rather than an empty result.
        if (args[0] == null) {
            return XQueryIntegerValue.create(0L);
        } else {
            String value = args[0].asString();
            // Counts code points, not UTF-16 chars, so a surrogate pair counts as 1: "a" followed
            // by U+1F600 gives 2, although length() is 3.
            int result = value.codePointCount(0, value.length());
            return XQueryIntegerValue.create(result);
        }
    }

    /**
     * Returning false declares that an empty argument does not produce an empty sequence; call
     * handles that case itself.
     */
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 305);
    }

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
