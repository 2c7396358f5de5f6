/*
 * Defines a one-argument function returning the minute of a time value as an integer, with its
 * result type inherited from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class MinutesFromTime extends DatetimeExtractionFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 338, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asTime narrows the argument; args[0] is not null-checked before this call.
        XQueryTimeValue time = args[0].asTime();
        // The stored minute is wrapped without any time-zone adjustment.
        return XQueryIntegerValue.create(time.getMinute());
    }

    /**
     * One shared array regardless of argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
