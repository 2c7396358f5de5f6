/*
 * Takes a point-in-time copy of a map of statistic values. The constructor stamps the current
 * time, turns each entry into an immutable value through toImmutable, and wraps the result in an
 * unmodifiable map. Entries that convert to null are dropped, so the snapshot can hold fewer keys
 * than the input. toImmutable recurses into collection values and turns each member into a
 * read-only copy as well.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSnapshotIf;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MinetraStatisticsSnapshot implements MinetraStatisticsSnapshotIf {

    private final Date timestamp;
    private final Map<String, MinetraStatisticValueIf> statisticsData;

    /**
     * Each value is read once while the input map is iterated; later changes to the mutable values
     * do not reach the snapshot.
     */
    MinetraStatisticsSnapshot(HashMap<String, MinetraStatisticValueIf> statistics) {
        this.timestamp = new Date(System.currentTimeMillis());

        final Map<String, MinetraStatisticValueIf> snapshotStatistic = Maps.newHashMap();
        for (Map.Entry<String, MinetraStatisticValueIf> statisticsEntry : statistics.entrySet()) {
            MinetraStatisticValueIf snapshotCopy = toImmutable(statisticsEntry.getValue());
            // Skips keys for which toImmutable returns null: unknown types and collections with no
            // convertible members.
            if (snapshotCopy != null) {
                snapshotStatistic.put(statisticsEntry.getKey(), snapshotCopy);
            }
        }
        this.statisticsData = Collections.unmodifiableMap(snapshotStatistic);
    }

    @Override
    public Date getTimeStamp() {
        return timestamp;
    }

    @Override
    public Map<String, MinetraStatisticValueIf> getData() {
        return statisticsData;
    }

    private MinetraStatisticValueIf toImmutable(MinetraStatisticValueIf data) {
        // A value that is already immutable is reused as is rather than rebuilt.
        if (data instanceof ImmutableStatisticValue) {
            return data;
        }
        // For each other type, the current value is read through the accessor that matches its
        // getValueType.
        switch (data.getValueType()) {
            case TIME_STAMP:
                return new ImmutableDateStatisticValue(data.getName(), data.getContext(), data.asTimeStamp());
            case BOOLEAN:
                return new ImmutableBooleanStatisticValue(data.getName(), data.getContext(), data.asBoolean());
            case STRING:
                return new ImmutableStringStatisticValue(data.getName(), data.getContext(), data.asString());
            case LONG:
                return new ImmutableLongStatisticValue(data.getName(), data.getContext(), data.asLong());
            case DOUBLE:
                return new ImmutableDoubleStatisticValue(data.getName(), data.getContext(), data.asDouble());
            // Converts members recursively and drops their null results; if nothing remains, null
            // is returned, so an empty collection disappears from the snapshot.
            case STATISTICS_COLLECTION:
                List<MinetraStatisticValueIf> readonlyValues = Lists.newArrayList();
                for (MinetraStatisticValueIf value : data.asValues()) {
                    MinetraStatisticValueIf readonlyValue = toImmutable(value);
                    if (readonlyValue != null) {
                        readonlyValues.add(readonlyValue);
                    }
                }
                if (readonlyValues.isEmpty()) {
                    return null;
                }

                // The first member's type becomes the declared type, and ValueContextContainer
                // throws MinetraException if any member has another type or a name other than
                // data.getName(); members sharing a context overwrite one another.
                final ValueContextContainer<MinetraStatisticValueIf> readOnlyContainer = new ValueContextContainer<>(data.getName(), readonlyValues.get(0).getValueType(), readonlyValues);
                return new StatisticCollectionValue(readOnlyContainer);
            default:
                return null;
        }
    }

}
