/*
 * Defines a two-argument function that multiplies its first operand by its second through the
 * operand's own multiply method. It declares a fixed parameter signature and a single-valued
 * result type with the same code as the first parameter.
 */
package com.minetra.xquery.functions.datetime.duration;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

public class MultiplyDayTimeDuration extends SimpleFunction {
    /**
     * Parameter types in argument order; the first shares its code with getResultType.
     */
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicSingleType((short) 346), SequenceType.atomicSingleType((short) 303)};

    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    /**
     * No length or null check on args; the product and any error come from args[0].multiply, with
     * info passed along.
     */
    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        return args[0].multiply(info, args[1]);
    }

    public SequenceType getResultType() {
        return SequenceType.atomicSingleType((short) 346);
    }

    /**
     * The same shared array is returned whatever argc is.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
