/*
 * STRING statistic that reads the text of a caller-supplied StringWriter, so anything written to
 * that writer later shows up in asString and toString.
 */
package com.minetra.statistics.core;

import java.io.StringWriter;

public class WriterStatisticValue extends MutableStatisticValue<StringWriter> {

    public WriterStatisticValue(String name, String context, StringWriter readonlyValue) {
        super(name, context, readonlyValue);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.STRING;
    }

    @Override
    public String asString() {
        return getMutableValue().toString();
    }

    @Override
    public String toString() {
        return getContext() + ":" + getMutableValue().toString();
    }

}
