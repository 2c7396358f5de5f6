/*
 * Read-only BOOLEAN statistic over a fixed Boolean; asBoolean unboxes it, so a null value makes
 * asBoolean and toString throw NullPointerException.
 */
package com.minetra.statistics.core;

public class ImmutableBooleanStatisticValue extends ImmutableStatisticValue<Boolean> {

    public ImmutableBooleanStatisticValue(String name, String context, Boolean booleanVal) {
        super(name, context, booleanVal);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.BOOLEAN;
    }

    @Override
    public boolean asBoolean() {
        return getReadonlyValue();
    }

    @Override
    public String toString() {
        // Prints context:true or context:false, leaving out the name.
        return getContext() + ":" + Boolean.toString(asBoolean());
    }

}
