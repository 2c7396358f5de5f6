/*
 * STATISTICS_COLLECTION value that wraps a ValueContextContainer; its name comes from the
 * container and its context is always the empty string.
 */
package com.minetra.statistics.core;

import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatisticCollectionValue extends BaseStatisticValue {

    private final ValueContextContainer<MinetraStatisticValueIf> values;

    StatisticCollectionValue(ValueContextContainer<MinetraStatisticValueIf> values) {
        super(values.getName(), "");
        this.values = values;
    }

    @Override
    public MinetraStatisticValueIf.ValueType getValueType() {
        return ValueType.STATISTICS_COLLECTION;
    }

    @Override
    public List<MinetraStatisticValueIf> asValues() {
        // Each call returns a fresh unmodifiable copy, so later changes to the container do not
        // alter a list already handed out.
        return Collections.unmodifiableList(new ArrayList<MinetraStatisticValueIf>(this.values.getValues()));
    }

    @Override
    public String toString() {
        return this.asValues().toString();
    }

}
