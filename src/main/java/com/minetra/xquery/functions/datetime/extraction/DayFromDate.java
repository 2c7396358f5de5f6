package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Defines a one-argument function returning the day of a date as an integer value. It extends
 * SimpleFunction directly rather than DatetimeExtractionFunction, so it declares its own
 * getResultType, which uses the same two codes as that base class.
 */
public class DayFromDate extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 339, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asDate converts or narrows the single argument; a null args[0] is not checked for here.
        XQueryDateValue date = args[0].asDate();
        // getDay is wrapped unchanged, so the integer is whatever day number the date value
        // stores.
        return XQueryIntegerValue.create(date.getDay());
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 305, (short) 3);
    }

    /**
     * Same one-entry array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
