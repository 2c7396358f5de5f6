/*
 * Publishes replication progress through a statistics service: the last received LSN, the last
 * redo LSN and the master address. initialize() builds the three values through small factory
 * helpers and registers those whose flags are set, and each setter changes its value only while
 * that value's flag is on. applyValueSettings flips flags by name, and close() unregisters all
 * three if the service reports it is initialized. The value fields stay null until initialize()
 * runs, so the setters and applyValueSettings must not be called before it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.MutableStringStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;

@StatisticsRegistration(values = {StatisticsConstants.Info.REPLICATOR_LAST_RECIEVED_LSN,
        StatisticsConstants.Info.REPLICATOR_LAST_REDO_LSN, StatisticsConstants.Info.REPLICATOR_MASTER_ADDRESS})
public class ReplicatorStatistics extends AbstractStatisticsMonitor {
    private MutableLongStatisticValue lastReceivedLsn;
    private MutableLongStatisticValue lastRedoLsn;
    private MutableStringStatisticValue masterAddress;

    public ReplicatorStatistics(StatisticsService stats) {
            super(stats);
    }

    // Makes new objects on every call, so calling initialize() again replaces all three fields
    // rather than reusing the earlier values.
    private void initializeStatistics() {
        this.lastReceivedLsn = createLongStatistic(StatisticsConstants.Info.REPLICATOR_LAST_RECIEVED_LSN.getName());
        this.lastRedoLsn = createLongStatistic(StatisticsConstants.Info.REPLICATOR_LAST_REDO_LSN.getName());
        this.masterAddress = createStringStatistic(StatisticsConstants.Info.REPLICATOR_MASTER_ADDRESS.getName());
    }

    private MutableStringStatisticValue createStringStatistic(String name) {
        return new MutableStringStatisticValue(name, "System");
    }

    private MutableLongStatisticValue createLongStatistic(String name) {
        return new MutableLongStatisticValue(name, "System");
    }

    @Override
    public void initialize() {
        // The base class initializes before the flag lookups below. Each name needs an entry in
        // getEnabledFlags(), because a missing entry casts to null and get() then throws.
        super.initialize();
        initializeStatistics();
        if (getEnabledFlags().get(lastReceivedLsn.getName()).get()) {
            getService().register(lastReceivedLsn);
        }
        if (getEnabledFlags().get(lastRedoLsn.getName()).get()) {
            getService().register(lastRedoLsn);
        }
        if (getEnabledFlags().get(masterAddress.getName()).get()) {
            getService().register(masterAddress);
        }
    }

    @Override
    public void close() {
        super.close();
        // Unregisters all three whether or not initialize() registered them, so the flags at close
        // time play no part here.
        if (getService().isInitialized()) {
            getService().unregister(lastReceivedLsn);
            getService().unregister(lastRedoLsn);
            getService().unregister(masterAddress);
        }
    }

    // The flag is read per call; a call made while it is off has no effect on the value, and the
    // same holds for the other two setters.
    public void setLastReceivedLsn(long lsn) {
        if (this.getEnabledFlags().get(this.lastReceivedLsn.getName()).get()) {
            this.lastReceivedLsn.setValue(lsn);
        }
    }

    public void setLastRedoLsn(long lsn) {
        if (this.getEnabledFlags().get(this.lastRedoLsn.getName()).get()) {
            this.lastRedoLsn.setValue(lsn);
        }
    }

    public void setMasterAddress(String address) {
        if (this.getEnabledFlags().get(this.masterAddress.getName()).get()) {
            this.masterAddress.set(address);
        }
    }

    // Each name is checked on its own, so one update set can enable or disable any mix of the
    // three; names absent from the set are not touched here, and the check order has no effect on
    // the result.
    @Override
    protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enable,
                                      StatisticsConstants.Permission permission) {
        if (updatedValues.contains(lastRedoLsn.getName())) {
            setLongValueEnabled(lastRedoLsn, enable);
        }

        if (updatedValues.contains(lastReceivedLsn.getName())) {
            setLongValueEnabled(lastReceivedLsn, enable);
        }

        if (updatedValues.contains(masterAddress.getName())) {
            setStringValueEnabled(masterAddress, enable);
        }
    }
}
