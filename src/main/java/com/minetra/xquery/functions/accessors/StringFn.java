/*
 * Converts its single argument to a string value through asString, and rejects function items with
 * FOTY0014.
 */
package com.minetra.xquery.functions.accessors;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * The fn:string
 */
public class StringFn extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = new SequenceType[]{SequenceType.nodeType((short) 507, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            // An empty argument yields a zero-length string, not an empty sequence.
            return new XQueryStringValue("");
        }
        if (args[0].isFunction()) {
            throw new MinetraXQueryErrorException(info, "FOTY0014", "Function item argument not allowed");
        }
        return new XQueryStringValue(args[0].asString());
    }

    @Override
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
