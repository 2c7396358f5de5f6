/*
 * Changeable TIME_STAMP statistic that stores milliseconds in an AtomicLong; asTimeStamp builds a
 * new Date from the current count on each call, so callers never share the stored state.
 */
package com.minetra.statistics.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a timestamp in milliseconds. Until set has been called, the timestamp is the epoch.
 *
 */
public class MutableDateStatisticValue extends MutableStatisticValue<AtomicLong> {

    public MutableDateStatisticValue(String name, String context) {
        super(name, context, new AtomicLong(0));
    }

    @Override
    public ValueType getValueType() {
        return ValueType.TIME_STAMP;
    }

    @Override
    public Date asTimeStamp() {
        return new Date(getMutableValue().get());
    }

    @Override
    public String toString() {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; the date prints in
        // the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return getContext() + ":" + dateFormat.format(asTimeStamp());
    }

    public void set(long newTime) {
        getMutableValue().set(newTime);
    }
}
