/*
 * Counts database-wide events (checkpoints, commits, rollbacks, sessions, transactions, blocked
 * transactions and deadlocks) as seven long values in a statistics service, plus one plain atomic
 * counter of cluster conflicts kept outside it. initialize() must run first: it creates the seven
 * values and registers each one whose enabled flag is set, and until then every flag-checked
 * method would dereference a null field. Each increment or decrement checks that value's flag and
 * does nothing while it is off. applyValueSettings toggles flags by name, and close() unregisters
 * the seven values if the service reports it is initialized.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

@StatisticsRegistration(values = {StatisticsConstants.Info.SYSTEM_CHECKPOINTS,
        StatisticsConstants.Info.SYSTEM_COMMITS, StatisticsConstants.Info.SYSTEM_ROLLBACKS,
        StatisticsConstants.Info.SYSTEM_SESSIONS, StatisticsConstants.Info.SYSTEM_TRANSACTIONS,
        StatisticsConstants.Info.SYSTEM_BLOCKED_TRANSACTION, StatisticsConstants.Info.SYSTEM_DEADLOCKS})
public class SystemCounterStatistics extends AbstractStatisticsMonitor {
    private MutableLongStatisticValue checkpoints;
    private MutableLongStatisticValue commits;
    private MutableLongStatisticValue rollbacks;
    private MutableLongStatisticValue sessions;
    private MutableLongStatisticValue transactions;
    private MutableLongStatisticValue blockedTransactions;
    private MutableLongStatisticValue deadlocks;
    // Conflicting cluster bindings found by the segment lock tracker; no Info entry names them.
    private final AtomicLong clusterConflicts = new AtomicLong();

    public SystemCounterStatistics(StatisticsService stats) {
        super(stats);
    }

    // Keep this list in step with the annotation, initialize(), close() and applyValueSettings: a
    // value added here but left out of one of them is created but never registered, never
    // unregistered, or cannot be switched through this class.
    private void initializeStatistics() {
        checkpoints = createLongStatistic(StatisticsConstants.Info.SYSTEM_CHECKPOINTS.getName());
        commits = createLongStatistic(StatisticsConstants.Info.SYSTEM_COMMITS.getName());
        rollbacks = createLongStatistic(StatisticsConstants.Info.SYSTEM_ROLLBACKS.getName());
        sessions = createLongStatistic(StatisticsConstants.Info.SYSTEM_SESSIONS.getName());
        transactions = createLongStatistic(StatisticsConstants.Info.SYSTEM_TRANSACTIONS.getName());
        blockedTransactions = createLongStatistic(StatisticsConstants.Info.SYSTEM_BLOCKED_TRANSACTION.getName());
        deadlocks = createLongStatistic(StatisticsConstants.Info.SYSTEM_DEADLOCKS.getName());
    }

    private MutableLongStatisticValue createLongStatistic(String name) {
        return new MutableLongStatisticValue(name, "System");
    }

    @Override
    public void initialize() {
        super.initialize();
        initializeStatistics();
        // Each check is independent, so the order here only decides the sequence of register calls
        // and differs harmlessly from the field order.
        if (getEnabledFlags().get(blockedTransactions.getName()).get()) {
            getService().register(blockedTransactions);
        }
        if (getEnabledFlags().get(checkpoints.getName()).get()) {
            getService().register(checkpoints);
        }
        if (getEnabledFlags().get(commits.getName()).get()) {
            getService().register(commits);
        }
        if (getEnabledFlags().get(rollbacks.getName()).get()) {
            getService().register(rollbacks);
        }
        if (getEnabledFlags().get(sessions.getName()).get()) {
            getService().register(sessions);
        }
        if (getEnabledFlags().get(transactions.getName()).get()) {
            getService().register(transactions);
        }
        if (getEnabledFlags().get(deadlocks.getName()).get()) {
            getService().register(deadlocks);
        }
    }

    @Override
    public void close() {
        super.close();
        // Unregisters all seven without consulting the flags, so a value whose flag was off at
        // initialize() is still passed to unregister.
        if (getService().isInitialized()) {
            getService().unregister(checkpoints);
            getService().unregister(commits);
            getService().unregister(rollbacks);
            getService().unregister(sessions);
            getService().unregister(transactions);
            getService().unregister(blockedTransactions);
            getService().unregister(deadlocks);
        }
    }

    public void incrementCheckpoints() {
        if (getEnabledFlags().get(checkpoints.getName()).get()) {
            checkpoints.increment();
        }
    }

    public void incrementCommits() {
        if (getEnabledFlags().get(commits.getName()).get()) {
            commits.increment();
        }
    }

    public void incrementRollbacks() {
        if (getEnabledFlags().get(rollbacks.getName()).get()) {
            rollbacks.increment();
        }
    }

    // Paired with decrementSessions, so this value can go down as well as up, as can transactions
    // and blocked transactions; checkpoints, commits, rollbacks and deadlocks only have increments
    // here.
    public void incrementSessions() {
        if (getEnabledFlags().get(sessions.getName()).get()) {
            sessions.increment();
        }
    }

    // If the flag is switched off between an increment and its matching decrement, the decrement
    // is dropped, and the value stays offset by that amount once counting resumes.
    public void decrementSessions() {
        if (getEnabledFlags().get(sessions.getName()).get()) {
            sessions.decrement();
        }
    }

    public void incrementTransactions() {
        if (getEnabledFlags().get(transactions.getName()).get()) {
            transactions.increment();
        }
    }

    public void decrementTransactions() {
        if (getEnabledFlags().get(transactions.getName()).get()) {
            transactions.decrement();
        }
    }

    public void incrementBlockedTransactions() {
        if (getEnabledFlags().get(blockedTransactions.getName()).get()) {
            blockedTransactions.increment();
        }
    }

    public void decrementBlockedTransactions() {
        if (getEnabledFlags().get(blockedTransactions.getName()).get()) {
            blockedTransactions.decrement();
        }
    }

    public void incrementDeadlocks() {
        if (getEnabledFlags().get(deadlocks.getName()).get()) {
            deadlocks.increment();
        }
    }

    // Skips the flag check and touches only a final field, so it can be called before initialize()
    // and after close(); incrementAndGet keeps concurrent calls from losing counts.
    public void registerClusterConflict() {
        clusterConflicts.incrementAndGet();
    }

    // Only names present in updatedValues are acted on, so an update naming none of these seven
    // changes nothing here; each match passes the same enable value to setLongValueEnabled.
    @Override
    protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enable,
                                      StatisticsConstants.Permission permission) {
        if (updatedValues.contains(deadlocks.getName())) {
            setLongValueEnabled(deadlocks, enable);
        }
        if (updatedValues.contains(blockedTransactions.getName())) {
            setLongValueEnabled(blockedTransactions, enable);
        }
        if (updatedValues.contains(transactions.getName())) {
            setLongValueEnabled(transactions, enable);
        }
        if (updatedValues.contains(sessions.getName())) {
            setLongValueEnabled(sessions, enable);
        }
        if (updatedValues.contains(rollbacks.getName())) {
            setLongValueEnabled(rollbacks, enable);
        }
        if (updatedValues.contains(commits.getName())) {
            setLongValueEnabled(commits, enable);
        }
        if (updatedValues.contains(checkpoints.getName())) {
            setLongValueEnabled(checkpoints, enable);
        }
    }
}
