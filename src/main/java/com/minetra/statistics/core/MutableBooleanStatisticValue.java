/*
 * Changeable BOOLEAN statistic backed by an AtomicBoolean that starts false, so setValue and
 * asBoolean can run on different threads and readers see the latest write.
 */
package com.minetra.statistics.core;

import java.util.concurrent.atomic.AtomicBoolean;

public class MutableBooleanStatisticValue extends MutableStatisticValue<AtomicBoolean> {

    public MutableBooleanStatisticValue(String name, String context) {
        super(name, context, new AtomicBoolean());
    }

    public void setValue(boolean newValue) {
        getMutableValue().set(newValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.BOOLEAN;
    }

    @Override
    public boolean asBoolean() {
        return getMutableValue().get();
    }

    @Override
    public String toString() {
        return getContext() + ":" + Boolean.toString(asBoolean());
    }

}
