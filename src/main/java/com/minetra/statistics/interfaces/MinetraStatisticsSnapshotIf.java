/*
 * Defines a serializable snapshot: a time stamp and the values keyed by name.
 */
package com.minetra.statistics.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface MinetraStatisticsSnapshotIf extends Serializable {
    Date getTimeStamp();
    Map<String, MinetraStatisticValueIf> getData();
}
