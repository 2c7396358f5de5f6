package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryValueIf;

/**
 * Defines a one-argument function that turns a date's time-zone offset into a duration value, or
 * returns null when the date has no zone. The offset is split into a quotient and a remainder by
 * 60 to form the duration.
 */
public class TimeZoneFromDate extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 339, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asDate narrows the argument; args[0] is not null-checked before this call.
        XQueryDateValue date = args[0].asDate();
        if (date.getTimeZoneSpecified()) {
            // The quotient and remainder by 60 become the second and third constructor arguments:
            // an offset of 330 gives 5 and 30, and -330 gives -5 and -30, because Java's integer
            // division and % truncate toward zero.
            return new XQueryDayTimeDurationValue(0, date.getTimeZoneOffset() / 60, date.getTimeZoneOffset() % 60, 0, 0);
        } else {
            // A date without a zone gives null rather than a zero duration, so the caller can tell
            // the two cases apart.
            return null;
        }
    }

    public SequenceType getResultType() {
        // This result type code matches the duration object built above.
        return SequenceType.atomicType((short) 346, (short) 3);
    }

    /**
     * Same one-entry array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
