package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

/**
 * Base class for container of statistics stats with functionality for controlling operational flow in context by stat type settings
 */
public abstract class ContextStatistics<T> extends AbstractStatisticsMonitor {

    /**
     * Concurrent map because per-context stats are added and removed by different sessions.
     */
    private final ConcurrentMap<String, T> statsByContext = Maps.newConcurrentMap();
    //shared stats instance created at construction
    private final T sharedStats;

    public ContextStatistics(StatisticsService statistics) {
        super(statistics);
        // This runs inside the base constructor chain. createStats must not rely on subclass
        // fields, which are not yet initialized at that point.
        this.sharedStats = this.createStats();
    }

    /**
     * Creates stat collections depending on type T
     */
    protected abstract T createStats();

    /**
     * Creates stats for particular context depending on type T
     */
    protected abstract T createContextStats(String sessionContext);

    /**
     * Cleans up stats collection after it's no longer being used
     */
    protected abstract void releaseStats(T stats);

    /**
     * Activates newly created stats
     */
    protected abstract void activateStats(T stats);

    /**
     * Sets enable flag on updated stats of system stat type
     */
    protected abstract void setSystemEnabled(Collection<String> updatedValues, boolean enable);

    /**
     * Sets enabled flag on updated stats of choice to specified context
     */
    protected abstract void setTransactionEnabled(Collection<String> updatedValues, String context, boolean enabled);

    /**
     * Returns stats for specific context from internal container
     */
    protected final T getStats(String sessionContext) {
        return this.statsByContext.get(sessionContext);
    }

    /**
     * Puts stats collection into the internal container
     */
    protected final void putStats(String sessionContext, T stats) {
        this.statsByContext.put(sessionContext, stats);
    }

    /**
     * Returns the shared stats created at construction
     */
    protected final T getSharedStats() {
        return sharedStats;
    }

    /**
     * Cleans up all stats and sets collection to be empty
     */
    protected final void releaseAllStats() {
        for (String transaction : this.statsByContext.keySet()) {
            this.releaseStats(this.statsByContext.get(transaction));
        }
        this.statsByContext.clear();
    }

    /**
     * Splits the updated values into system and transaction statistics and applies the setting to each
     */
    @Override
    protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enabled, StatisticsConstants.Permission permission) {
        Collection<String> sysUpdatedValues = Lists.newArrayList();
        Collection<String> transactionUpdatedValues = Lists.newArrayList();
        for (String updatedValue : updatedValues) {
            if (this.isSystemStat(updatedValue)) {
                sysUpdatedValues.add(updatedValue);
            } else {
                transactionUpdatedValues.add(updatedValue);
            }
        }
        this.setSystemEnabled(sysUpdatedValues, enabled);
        // SUPERUSE applies to every context and ignores the given context.
        if (permission == StatisticsConstants.Permission.SUPERUSE) {
            this.setSuperuseEnabled(transactionUpdatedValues, enabled);
        } else {
            this.setTransactionEnabled(transactionUpdatedValues, context, enabled);
        }
    }

    private void setSuperuseEnabled(Collection<String> updatedValues, boolean enable) {
        for (String updatedValue : updatedValues) {
            this.getEnabledFlags().get(updatedValue).set(enable);
            // Disabling any transaction statistic under SUPERUSE releases the stats of all
            // contexts. Enabling recreates none; they come back per context through ensureStats.
            if (!enable) {
                this.releaseAllStats();
            }
        }
    }

    private boolean isSystemStat(String statName) {
        // A statistic counts as system when its name contains ".system.". All other names are
        // treated as transaction statistics.
        return statName.contains(".system.");
    }

    /**
     * Ensures there exist instances of statistics in memory and activates them if necessary
     */
    public final void ensureStats(String sessionContext) {
        T transStats = null;
        if (this.isAnyEnabled()) {
            if (!this.statsByContext.containsKey(sessionContext)) {
                // createContextStats may return null. Then nothing is stored or activated, and a
                // later call tries again.
                transStats = this.createContextStats(sessionContext);
                if (transStats != null) {
                    this.statsByContext.put(sessionContext, transStats);
                }
            }
            // Only newly created stats are activated. Existing ones are left alone.
            if (transStats != null) {
                activateStats(transStats);
            }
        }
    }

    /**
     * Ends session by removing transaction stats from map
     */
    public void endSession(String sessionContext) {
        // remove returns the stats only once, so releaseStats runs at most once per context.
        T transactionStats = this.statsByContext.remove(sessionContext);
        if (transactionStats != null) {
            this.releaseStats(transactionStats);
        }
    }

    public final boolean hasStats(String sessionContext) {
        // The "System" context needs no per-context stats; it only needs some statistic to be
        // enabled.
        if (sessionContext.equals("System")) {
            return this.isAnyEnabled();
        } else {
            return this.isAnyEnabled() && (this.getStats(sessionContext) != null);
        }
    }
}
