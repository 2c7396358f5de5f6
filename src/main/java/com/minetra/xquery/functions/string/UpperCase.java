package com.minetra.xquery.functions.string;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Locale;

/**
 * String handling: fn:upper-case.
 */
public class UpperCase extends SimpleFunction {

    private static final SequenceType[] SIGNATURE = new SequenceType[]{
        SequenceType.atomicType((short) 318, (short) 3)
    };
    
    public boolean checkNargs(final int nargs) {
        return (nargs == 1);
    }
    
    public XQueryValueIf call(final ExprInfo info, XQueryContext context, XQueryValueIf[] args) {
        if (args[0] == null) {
            return new XQueryStringValue("");
        }
        return new XQueryStringValue(args[0].asString().toUpperCase(Locale.ENGLISH));
    }
    
    public boolean returnsEmptySequenceOnEmptySequenceArgument() {
        return false;
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 318);
    }
    
    public SequenceType[] getTypes(int nargs) {
        return SIGNATURE;
    }
}
