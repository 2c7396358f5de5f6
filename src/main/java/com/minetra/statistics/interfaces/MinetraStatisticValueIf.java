/*
 * Defines a serializable statistic value with a name, a context and a type tag, plus accessors
 * that read it as a boolean, a number, a string, a time stamp or a list of nested values.
 */
package com.minetra.statistics.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface MinetraStatisticValueIf extends Serializable {
    public static enum ValueType {
        BOOLEAN,
        LONG,
        DOUBLE,
        STRING,
        TIME_STAMP,
        STATISTICS_COLLECTION
    }

    ValueType getValueType();
    String getName();
    String getContext();

    boolean asBoolean();
    double asDouble();
    long asLong();
    List<MinetraStatisticValueIf> asValues();
    String asString();
    Date asTimeStamp();
}
