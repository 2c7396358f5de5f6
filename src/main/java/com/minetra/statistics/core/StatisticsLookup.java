/*
 * Looks up a subscription for one context, or for several contexts at once.
 */
package com.minetra.statistics.core;

public interface StatisticsLookup {
    
    public StatisticsSubscription getStatistic(String context);

    public StatisticsSubscription getStatistics(String... context);
    
}
