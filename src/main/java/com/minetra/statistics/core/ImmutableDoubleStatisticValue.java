/*
 * Read-only DOUBLE statistic over a fixed Double that asDouble unboxes; a null value makes
 * asDouble and toString throw NullPointerException.
 */
package com.minetra.statistics.core;

public class ImmutableDoubleStatisticValue extends ImmutableStatisticValue<Double> {

    public ImmutableDoubleStatisticValue(String name, String context, Double doubleVal) {
        super(name, context, doubleVal);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.DOUBLE;
    }

    @Override
    public double asDouble() {
        return getReadonlyValue();
    }

    @Override
    public String toString() {
        // Prints context:value, for example db:0.5.
        return getContext() + ":" + Double.toString(asDouble());
    }

}
