/*
 * Serves one-off statistics snapshots from a driver: each snapshot call opens a subscription for
 * the given categories, reads one snapshot and closes the subscription before returning it.
 */
package com.minetra.jmx;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSnapshotIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;

public class MinetraStatisticsMonitoring implements MinetraStatisticsMonitoringMBean {

    private MinetraDriverIf driver;

    public MinetraStatisticsMonitoring(MinetraDriverIf driver) {
        this.driver = driver;
    }

    /**
     * After this, the driver reference is null, so a later snapshot call throws
     * NullPointerException.
     */
    public void dispose() {
        driver = null;
    }

    public MinetraStatisticsSnapshotIf snapshot(String... categories) {
        MinetraStatisticsSubscriptionIf subscription = driver.getStatisticsSubscription(categories);
        MinetraStatisticsSnapshotIf snapshot = subscription.getSnapshot();
        subscription.close();
        return snapshot;
    }

}
