/*
 * Read-only TIME_STAMP statistic that returns its stored Date unchanged and prints it in a fixed
 * dash-separated pattern.
 */
package com.minetra.statistics.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImmutableDateStatisticValue extends ImmutableStatisticValue<Date> {

    public ImmutableDateStatisticValue(String name, String context, Date readonlyValue) {
        super(name, context, readonlyValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.TIME_STAMP;
    }

    @Override
    public Date asTimeStamp() {
        return getReadonlyValue();
    }

    @Override
    public String toString() {
        // A fresh formatter on each call keeps SimpleDateFormat, which is not thread-safe,
        // unshared; the output is context, a colon, then year-month-day-hour-minute-second.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return getContext() + ":" + dateFormat.format(getReadonlyValue());
    }

}
