/*
 * Defines a subscription that yields snapshots on demand and can be closed.
 */
package com.minetra.statistics.interfaces;

public interface MinetraStatisticsSubscriptionIf {
    MinetraStatisticsSnapshotIf getSnapshot();
    void close();
}
