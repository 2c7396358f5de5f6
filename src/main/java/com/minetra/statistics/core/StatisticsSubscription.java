/*
 * Holds its own copy of a map from name to value and builds snapshots over it until close empties
 * it.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Maps;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSnapshotIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;

import java.util.HashMap;
import java.util.Map;

public class StatisticsSubscription implements MinetraStatisticsSubscriptionIf {
    private final HashMap<String, MinetraStatisticValueIf> values = Maps.newHashMap();

    @SuppressWarnings("unused")
	private StatisticsSubscription() {}

    /**
     * Copying means later changes to the caller's map do not alter this subscription, though the
     * value objects are shared.
     */
    public StatisticsSubscription(Map<String, MinetraStatisticValueIf> statistics) {
        this();

        for(Map.Entry<String, MinetraStatisticValueIf> entry : statistics.entrySet())
            values.put(entry.getKey(), entry.getValue());
    }

    @Override
    public MinetraStatisticsSnapshotIf getSnapshot() {
        return new MinetraStatisticsSnapshot(values);
    }

    @Override
    public void close() {
        // Snapshots taken after this are built from an empty map.
        values.clear();
    }
}
