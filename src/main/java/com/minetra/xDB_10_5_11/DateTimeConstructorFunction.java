/*
 * Builds an xs:dateTime from an xs:date and an xs:time, taking year, month and day from the date
 * and hour through nanoseconds from the time. The timezone is merged first: two explicit timezones
 * must be equal, a single explicit one is used for the result, and with none the result has no
 * timezone.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * fn:dateTime: combines a date and a time into a dateTime. The timezones of
 * both arguments must match if both are specified.
 */
public class DateTimeConstructorFunction extends EagerArgsFunction {

    private static final SequenceType[] dateAndTimeArgTypes = {
            SequenceType.atomicType(MinetraXQueryValueIf.DATE, (short) 3),
            SequenceType.atomicType(MinetraXQueryValueIf.TIME, (short) 3)
    };

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return dateAndTimeArgTypes;
    }

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        // Each argument is converted to its concrete value type, so the date and time fields and
        // their timezone state can be read directly.
        DateValue date = args[0].toDateValue();
        TimeValue time = args[1].toTimeValue();

        // Starts by assuming the result has a timezone of offset 0; only the branch where neither
        // argument has a timezone clears timeZoneSpecified.
        int timezone = 0;
        boolean timeZoneSpecified = true;
        boolean tzZero = false;
        int tzDate = date.getTimeZoneOffset();
        int tzTime = time.getTimeZoneOffset();
        // For example, if the date has an explicit offset and the time has none, the third branch
        // is skipped and the result takes the date's offset.
        if (date.isTimeZoneSpecified() && time.isTimeZoneSpecified()) // both values have a time zone
        {
            // Unequal explicit offsets raise FORG0008, with both offsets shown in the message.
            if (tzDate != tzTime) {
                throw new MinetraXQueryTypeException(exprInfo, "FORG0008",
                        "The timezones of the arguments to fn:dateTime() do not match: "
                                + tzDate
                                + " vs. "
                                + tzTime);
            }

            timezone = tzDate;
        } else if (date.isTimeZoneSpecified()) // only the date value has a
        // timezone
        {
            timezone = tzDate;
        } else if (time.isTimeZoneSpecified()) // only the time value has a
        // timezone
        {
            timezone = tzTime;
        } else // neither have a timezone
        {
            timeZoneSpecified = false;
        }

        // Because timezone also stays 0 when none is specified, tzZero marks only an explicitly
        // given zero offset, keeping it separate from a missing timezone.
        if (timezone == 0 && timeZoneSpecified) {
            tzZero = true;
        }

        // The DateTime is assembled field by field: the calendar parts come from the date, the
        // clock parts from the time, followed by the merged timezone state.
        return new DateTime(date.getYear(), date.getMonth(), date.getDay(), time
                .getHour(), time.getMinute(), time.getSecond(), time
                .getNanoSecond(), timezone, timeZoneSpecified, tzZero);
    }
}
