/*
 * Changeable DOUBLE statistic backed by Guava's AtomicDouble, starting at 0.0; setValue and
 * asDouble act atomically, so readers on other threads see whole values.
 */
package com.minetra.statistics.core;

import com.google.common.util.concurrent.AtomicDouble;

public class MutableDoubleStatisticValue extends MutableStatisticValue<AtomicDouble> {

    public MutableDoubleStatisticValue(String name, String context) {
        super(name, context, new AtomicDouble());
    }

    public void setValue(double newValue) {
        getMutableValue().set(newValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.DOUBLE;
    }

    @Override
    public double asDouble() {
        return getMutableValue().get();
    }

    @Override
    public String toString() {
        return getContext() + ":" + Double.toString(asDouble());
    }

}
