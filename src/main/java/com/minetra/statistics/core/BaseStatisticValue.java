/*
 * Base for every statistic value. It keeps the name and context, and it makes each typed accessor
 * throw a MinetraException with MINETRA_STATISTICS_OPERATION_ERROR that names the value type. A
 * subclass overrides only the accessor that matches what getValueType reports. Calling a
 * mismatched one, such as asLong on a BOOLEAN value, fails at run time instead of converting.
 */
package com.minetra.statistics.core;

import com.minetra.error.MinetraException;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.util.Date;
import java.util.List;

public abstract class BaseStatisticValue implements MinetraStatisticValueIf {

    private final String name;
    private final String context;

    /**
     * Package-private, so subclasses must live in this package; name and context stay fixed for
     * the value's life.
     */
    BaseStatisticValue(String name, String context) {
        this.name = name;
        this.context = context;
    }

    @Override
    abstract public ValueType getValueType();

    @Override
    public boolean asBoolean() {
        // The message is built from getValueType, so a subclass must not return null there or
        // name() throws NullPointerException.
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public double asDouble() {
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public long asLong() {
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public String asString() {
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public List<MinetraStatisticValueIf> asValues() {
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public Date asTimeStamp() {
        throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Operation not supported for statistic type " + getValueType().name());
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Abstract so that each concrete subclass supplies its own text form.
     */
    @Override
    abstract public String toString();

}
