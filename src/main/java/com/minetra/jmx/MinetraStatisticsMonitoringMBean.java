package com.minetra.jmx;

import com.minetra.statistics.interfaces.MinetraStatisticsSnapshotIf;

/**
 * Standard MBean by naming pattern: MinetraStatisticsMonitoring implements it, and snapshot is its
 * only operation.
 */
public interface MinetraStatisticsMonitoringMBean {
    public MinetraStatisticsSnapshotIf snapshot(String... category);
}
