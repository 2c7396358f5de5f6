/*
 * Read-only LONG statistic over a fixed Long that asLong unboxes; a null value makes asLong and
 * toString throw NullPointerException.
 */
package com.minetra.statistics.core;

public class ImmutableLongStatisticValue extends ImmutableStatisticValue<Long> {

    public ImmutableLongStatisticValue(String name, String context, Long longValue) {
        super(name, context, longValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.LONG;
    }

    @Override
    public long asLong() {
        return getReadonlyValue();
    }

    @Override
    public String toString() {
        return getContext() + ":" + Long.toString(asLong());
    }

}
