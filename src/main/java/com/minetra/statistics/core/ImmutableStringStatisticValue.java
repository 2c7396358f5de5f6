/*
 * Read-only STRING statistic whose asString returns the stored String unchanged; toString prints
 * context, a colon and the value, and a null value prints as null.
 */
package com.minetra.statistics.core;

public class ImmutableStringStatisticValue extends ImmutableStatisticValue<String> {

    public ImmutableStringStatisticValue(String name, String context, String readonlyValue) {
        super(name, context, readonlyValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.STRING;
    }

    @Override
    public String asString() {
        return getReadonlyValue();
    }

    @Override
    public String toString() {
        return getContext() + ":" + getReadonlyValue();
    }

}
