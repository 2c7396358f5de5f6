/*
 * Tracks two replication statistics, a receiver count and a list of replica ids, as values
 * published through a statistics service. initialize() creates both values and registers each one
 * whose enabled flag is set; every update method then checks the same flag and leaves the value
 * untouched while it is off. applyValueSettings switches a value's flag when its name is in the
 * update set, and close() unregisters both values if the service reports it is initialized. The
 * value fields stay null until initialize() runs, so no other method may be called before it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.MutableStringStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;

@StatisticsRegistration(values = {StatisticsConstants.Info.SYSTEM_RECEIVERS,
        StatisticsConstants.Info.SYSTEM_REPLICAIDS})
public class ReplicaReceiverStatistics extends AbstractStatisticsMonitor {
    private MutableLongStatisticValue receivers;
    private MutableStringStatisticValue replicaIds;

    public ReplicaReceiverStatistics(StatisticsService stats) {
        super(stats);
    }

    @Override
    public void initialize() {
        // The base class initializes before the flag lookups. Each name needs an entry in
        // getEnabledFlags(), or the get() on the missing flag throws.
        super.initialize();
        initializeStatistics();
        if (this.getEnabledFlags().get(this.receivers.getName()).get()) {
            getService().register(this.receivers);
        }
        if (this.getEnabledFlags().get(this.replicaIds.getName()).get()) {
            getService().register(this.replicaIds);
        }
    }

    @Override
    public void close() {
        super.close();
        if (this.getService().isInitialized()) {
            this.getService().unregister(this.receivers);
            this.getService().unregister(this.replicaIds);
        }
    }

    // Builds new value objects on each call, so a second initialize() replaces both fields with
    // fresh objects.
    private void initializeStatistics() {
        this.receivers = new MutableLongStatisticValue(StatisticsConstants.Info.SYSTEM_RECEIVERS.getName(),
                "System");
        this.replicaIds = new MutableStringStatisticValue(StatisticsConstants.Info.SYSTEM_REPLICAIDS.getName(),
                "System");
    }

    // Replica ids are kept as a comma-terminated list.
    public void addReplicaId(String replicaId) {
        if (this.getEnabledFlags().get(this.replicaIds.getName()).get()) {
            this.replicaIds.append(replicaId + ",");
        }
    }

    // Passes the id with its trailing comma to replace, so the entry and its separator are matched
    // together; with the list r1,r2, removing r2 targets the text r2,.
    public void removeReplicaId(String replicaId) {
        if (this.getEnabledFlags().get(this.replicaIds.getName()).get()) {
            this.replicaIds.replace(replicaId + ",", "");
        }
    }

    public void incrementReceivers() {
        if (this.getEnabledFlags().get(this.receivers.getName()).get()) {
            this.receivers.increment();
        }
    }

    // The flag is read on each call, so an increment or decrement made while it is off is dropped
    // and never caught up later.
    public void decrementReceivers() {
        if (this.getEnabledFlags().get(this.receivers.getName()).get()) {
            this.receivers.decrement();
        }
    }

    @Override
    protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enable,
                                      StatisticsConstants.Permission permission) {
        if (updatedValues.contains(receivers.getName())) {
            setLongValueEnabled(receivers, enable);
        }

        if (updatedValues.contains(replicaIds.getName())) {
            setStringValueEnabled(replicaIds, enable);
        }
    }
}
