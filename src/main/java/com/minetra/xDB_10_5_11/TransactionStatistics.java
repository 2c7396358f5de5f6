/*
 * Records statistic values for each transaction, keyed by its session context, and registers them
 * with the statistics service. recordTransactionStart creates one value per registered statistic
 * for a context, keeps the enabled ones and registers them. Later calls such as markBlocked,
 * markFinished, setCommitTime or setJoinedThread look up the mutable value for that context and
 * overwrite it, but only while its statistic is enabled. The eight immutable values sit in
 * infoContainers, keyed by statistic name, and the five mutable kinds each have their own typed
 * container. applyValueSettings flips enabled flags and registers or unregisters values already
 * stored, and close unregisters and empties everything.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.kernel.Session;
import com.minetra.statistics.core.ImmutableBooleanStatisticValue;
import com.minetra.statistics.core.ImmutableDateStatisticValue;
import com.minetra.statistics.core.ImmutableLongStatisticValue;
import com.minetra.statistics.core.ImmutableStringStatisticValue;
import com.minetra.statistics.core.MutableDateStatisticValue;
import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.MutableStringStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;
import com.minetra.statistics.core.ValueContextContainer;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import static com.minetra.statistics.core.StatisticsConstants.Info.*;

/**
 * Service that is responsible for recording all statistics for transactions under the selected context
 */
@StatisticsRegistration(values = {
        TRANSACTION_USER,
        TRANSACTION_DATABASE,
        TRANSACTION_ADDRESS,
        TRANSACTION_NODE,
        TRANSACTION_STATE,
        TRANSACTION_READONLY,
        TRANSACTION_SYSTEM,
        TRANSACTION_START,
        TRANSACTION_END,
        TRANSACTION_ID,
        TRANSACTION_JOINED_THREAD,
        TRANSACTION_ROLLBACK_TIME,
        TRANSACTION_COMMIT_TIME
}
)
public class TransactionStatistics extends AbstractStatisticsMonitor {

    // These are the only strings written into TRANSACTION_STATE: Running at start and by
    // markRunning, Blocked by markBlocked, Finished by markFinished.
    private static final String FINISHED = "Finished";
    private static final String BLOCKED = "Blocked";
    private static final String RUNNING = "Running";

    // Holds one container for each of the eight immutable statistics, keyed by statistic name. The
    // map is also the lock for the start path and for recordedContexts.
    private final Map<String, ValueContextContainer<MinetraStatisticValueIf>> infoContainers = Maps.newHashMap();

    // Session contexts recorded by recordTransactionStart and not yet finished, guarded by
    // infoContainers.
    private final Set<String> recordedContexts = Sets.newHashSet();

    // Each mutable statistic has its own typed container, so the update methods get a value of the
    // exact type for a context without casts. Together with infoContainers these cover all
    // thirteen names in the registration annotation.
    private final ValueContextContainer<MutableStringStatisticValue> stateStats = new ValueContextContainer<MutableStringStatisticValue>(TRANSACTION_STATE);
    private final ValueContextContainer<MutableStringStatisticValue> joinedThreadStats = new ValueContextContainer<MutableStringStatisticValue>(TRANSACTION_JOINED_THREAD);
    private final ValueContextContainer<MutableLongStatisticValue> commitTimeStats = new ValueContextContainer<MutableLongStatisticValue>(TRANSACTION_COMMIT_TIME);
    private final ValueContextContainer<MutableLongStatisticValue> rollbackTimeStats = new ValueContextContainer<MutableLongStatisticValue>(TRANSACTION_ROLLBACK_TIME);
    private final ValueContextContainer<MutableDateStatisticValue> endTimeStats = new ValueContextContainer<MutableDateStatisticValue>(TRANSACTION_END);


    // The keys put here must match the names applyValueSettings takes from the annotation. Any
    // name that is neither here nor one of the five mutable statistics would make
    // infoContainers.get return null in its generic branch.
    public TransactionStatistics(StatisticsService statistics) {
        super(statistics);
        infoContainers.put(TRANSACTION_USER.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_USER));
        infoContainers.put(TRANSACTION_DATABASE.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_DATABASE));
        infoContainers.put(TRANSACTION_ADDRESS.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_ADDRESS));
        infoContainers.put(TRANSACTION_NODE.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_NODE));
        infoContainers.put(TRANSACTION_READONLY.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_READONLY));
        infoContainers.put(TRANSACTION_SYSTEM.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_SYSTEM));
        infoContainers.put(TRANSACTION_START.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_START));
        infoContainers.put(TRANSACTION_ID.getName(), new ValueContextContainer<MinetraStatisticValueIf>(TRANSACTION_ID));
    }

    /**
     * record the start of a transaction: creates the statistic values for the session context,
     * adds the enabled ones to their containers and registers them with the statistics service
     */
    public void recordTransactionStart(Session session, String currentUserName, String currentDB) {
        //only collect statistics when any of them is enabled
        if (isAnyEnabled()) {
            // The context is the key for every value created below and for all later update calls
            // on this transaction.
            String sessionContext = session.getContext();
            // stats collected here are registered with the service outside the synchronized block
            Collection<MinetraStatisticValueIf> transactionStats = Lists.newArrayList();
            // Checking and claiming the context and filling the containers happen under one lock,
            // so two concurrent starts for the same context cannot both create values. The values
            // are only collected here and registered after the lock is released.
            synchronized (infoContainers) {
                // Set.add returns false when the context is already recorded. A second start for
                // "s1" before markFinished("s1") therefore leaves transactionStats empty and
                // registers nothing.
                if (recordedContexts.add(sessionContext)) {
                    // Every value is built even when its statistic is disabled. The enabled checks
                    // below decide which ones are kept, and the rest are dropped when the method
                    // returns.
                    ImmutableLongStatisticValue id = new ImmutableLongStatisticValue(TRANSACTION_ID.getName(), sessionContext, session.getTransactionId());
                    ImmutableStringStatisticValue user = new ImmutableStringStatisticValue(TRANSACTION_USER.getName(), sessionContext, currentUserName);
                    ImmutableStringStatisticValue database = new ImmutableStringStatisticValue(TRANSACTION_DATABASE.getName(), sessionContext, currentDB);
                    ImmutableStringStatisticValue node = new ImmutableStringStatisticValue(TRANSACTION_NODE.getName(), sessionContext, session.getDriver().getNodeName());
                    ImmutableStringStatisticValue address = new ImmutableStringStatisticValue(TRANSACTION_ADDRESS.getName(), sessionContext, session.getDriver().getFederationBootFileName());
                    ImmutableBooleanStatisticValue system = new ImmutableBooleanStatisticValue(TRANSACTION_SYSTEM.getName(), sessionContext, session.isSystemSession());
                    ImmutableBooleanStatisticValue readonly = new ImmutableBooleanStatisticValue(TRANSACTION_READONLY.getName(), sessionContext, session.getReadOnlyMode());
                    // The start time is the wall-clock time of this call, not a time taken from
                    // the session.
                    ImmutableDateStatisticValue start = new ImmutableDateStatisticValue(TRANSACTION_START.getName(), sessionContext, new Date(System.currentTimeMillis()));
                    MutableStringStatisticValue joinedThread = new MutableStringStatisticValue(TRANSACTION_JOINED_THREAD.getName(), sessionContext);
                    // An empty string stands for a session with no joined thread, which matches
                    // the value clearJoinedThread writes.
                    joinedThread.set(session.getJoinedThread() == null ? "" : session.getJoinedThread().getName());
                    MutableStringStatisticValue transactionState = new MutableStringStatisticValue(TRANSACTION_STATE.getName(), sessionContext);
                    transactionState.set(RUNNING);
                    // Commit time, rollback time and end time start unset here. setCommitTime,
                    // setRollbackTime and markFinished fill them in later.
                    MutableLongStatisticValue transactionCommitTime = new MutableLongStatisticValue(TRANSACTION_COMMIT_TIME.getName(), sessionContext);
                    MutableLongStatisticValue rollbackTime = new MutableLongStatisticValue(TRANSACTION_ROLLBACK_TIME.getName(), sessionContext);
                    MutableDateStatisticValue transactionEnd = new MutableDateStatisticValue(TRANSACTION_END.getName(), sessionContext);
                    // A statistic that is disabled at this moment is neither stored nor registered
                    // for this context. Enabling it later through applyValueSettings only
                    // registers values already in a container, so this transaction never gets one.
                    if (getEnabledFlags().get(user.getName()).get()) {
                        infoContainers.get(TRANSACTION_USER.getName()).addValue(user);
                        transactionStats.add(user);
                    }
                    if (getEnabledFlags().get(database.getName()).get()) {
                        infoContainers.get(TRANSACTION_DATABASE.getName()).addValue(database);
                        transactionStats.add(database);
                    }
                    if (getEnabledFlags().get(address.getName()).get()) {
                        infoContainers.get(TRANSACTION_ADDRESS.getName()).addValue(address);
                        transactionStats.add(address);
                    }
                    if (getEnabledFlags().get(node.getName()).get()) {
                        infoContainers.get(TRANSACTION_NODE.getName()).addValue(node);
                        transactionStats.add(node);
                    }
                    if (getEnabledFlags().get(readonly.getName()).get()) {
                        infoContainers.get(TRANSACTION_READONLY.getName()).addValue(readonly);
                        transactionStats.add(readonly);
                    }
                    if (getEnabledFlags().get(system.getName()).get()) {
                        infoContainers.get(TRANSACTION_SYSTEM.getName()).addValue(system);
                        transactionStats.add(system);
                    }
                    if (getEnabledFlags().get(start.getName()).get()) {
                        infoContainers.get(TRANSACTION_START.getName()).addValue(start);
                        transactionStats.add(start);
                    }
                    if (getEnabledFlags().get(id.getName()).get()) {
                        infoContainers.get(TRANSACTION_ID.getName()).addValue(id);
                        transactionStats.add(id);
                    }
                    // Mutable values go into their dedicated containers, because the update
                    // methods look them up there by context.
                    if (getEnabledFlags().get(rollbackTime.getName()).get()) {
                        rollbackTimeStats.addValue(rollbackTime);
                        transactionStats.add(rollbackTime);
                    }
                    if (getEnabledFlags().get(transactionEnd.getName()).get()) {
                        endTimeStats.addValue(transactionEnd);
                        transactionStats.add(transactionEnd);
                    }
                    if (getEnabledFlags().get(transactionCommitTime.getName()).get()) {
                        commitTimeStats.addValue(transactionCommitTime);
                        transactionStats.add(transactionCommitTime);
                    }
                    if (getEnabledFlags().get(transactionState.getName()).get()) {
                        stateStats.addValue(transactionState);
                        transactionStats.add(transactionState);
                    }
                    if (getEnabledFlags().get(joinedThread.getName()).get()) {
                        joinedThreadStats.addValue(joinedThread);
                        transactionStats.add(joinedThread);
                    }
                }
            }
            //add stat to statistics
            for (MinetraStatisticValueIf transactionStat : transactionStats) {
                // Only values created and kept by this call are registered, and the service is
                // called outside the infoContainers lock.
                getService().register(transactionStat);
            }
        }
    }

    /**
     * record the end of a transaction: end time and finished state
     */
    public void markFinished(String sessionContext) {
        // Removing the context lets a later recordTransactionStart for the same context record
        // again. The values already stored stay in their containers, and stay registered, until
        // close or a disable through applyValueSettings.
        synchronized (infoContainers) {
            recordedContexts.remove(sessionContext);
        }
        //end time
        if (getEnabledFlags().get(TRANSACTION_END.getName()).get()) {
            // A null result means no end value was stored for this context, for example because
            // TRANSACTION_END was disabled at start. In that case nothing is updated.
            MutableDateStatisticValue value = endTimeStats.getValueForContext(sessionContext);
            if (value != null) {
                value.set(System.currentTimeMillis());
            }
        }
        //state statistics
        if (getEnabledFlags().get(TRANSACTION_STATE.getName()).get()) {
            MutableStringStatisticValue value = stateStats.getValueForContext(sessionContext);
            if (value != null) {
                // Finished is written even if the state was Blocked. The Running and Blocked state
                // methods can still overwrite it afterwards.
                value.set(FINISHED);
            }
        }
    }

    /**
     * post joined thread to session statistics
     */
    public void setJoinedThread(String sessionContext, String threadName) {
        // This update happens only when the statistic is enabled and a value exists for the
        // context, so calls for unknown contexts are silently ignored.
        if (getEnabledFlags().get(TRANSACTION_JOINED_THREAD.getName()).get()) {
            MutableStringStatisticValue value = joinedThreadStats.getValueForContext(sessionContext);
            if (value != null) {
                value.set(threadName);
            }
        }
    }

    /**
     * post commit time to session statistics
     */
    public void setCommitTime(String sessionContext, long time) {
        // The time is stored exactly as given. Its unit is whatever the caller passes.
        if (getEnabledFlags().get(TRANSACTION_COMMIT_TIME.getName()).get()) {
            MutableLongStatisticValue value = commitTimeStats.getValueForContext(sessionContext);
            if (value != null) {
                value.setValue(time);
            }
        }
    }

    /**
     * post rollback time to session statistics
     */
    public void setRollbackTime(String sessionContext, long time) {
        // Like setCommitTime, this writes nothing unless a rollback-time value was kept for the
        // context at start.
        if (getEnabledFlags().get(TRANSACTION_ROLLBACK_TIME.getName()).get()) {
            MutableLongStatisticValue value = rollbackTimeStats.getValueForContext(sessionContext);
            if (value != null) {
                value.setValue(time);
            }
        }
    }

    /**
     * clear joined thread to session statistics
     */
    public void clearJoinedThread(String sessionContext) {
        if (getEnabledFlags().get(TRANSACTION_JOINED_THREAD.getName()).get()) {
            MutableStringStatisticValue value = joinedThreadStats.getValueForContext(sessionContext);
            if (value != null) {
                // Clearing writes the same empty string used at start for a session without a
                // joined thread.
                value.set("");
            }
        }
    }

    /**
     * mark transaction as blocked
     */
    public void markBlocked(String sessionContext) {
        //state statistics
        if (getEnabledFlags().get(TRANSACTION_STATE.getName()).get()) {
            MutableStringStatisticValue value = stateStats.getValueForContext(sessionContext);
            if (value != null) {
                // markRunning writes Running back over this value.
                value.set(BLOCKED);
            }
        }
    }

    /**
     * mark transaction as running
     */
    public void markRunning(String sessionContext) {
        //state statistics
        if (getEnabledFlags().get(TRANSACTION_STATE.getName()).get()) {
            MutableStringStatisticValue value = stateStats.getValueForContext(sessionContext);
            if (value != null) {
                value.set(RUNNING);
            }
        }
    }

    @Override
    public void close() {
        // The parent close runs first. Values are unregistered only when the service reports it is
        // initialized; otherwise every container and recordedContexts keep their contents.
        super.close();
        if (this.getService().isInitialized()) {
            synchronized (this.infoContainers) {
                // The immutable values of each container are unregistered in one unregisterAll
                // call, and then the container is emptied.
                for (ValueContextContainer<MinetraStatisticValueIf> transactionStats : this.infoContainers.values()) {
                    this.getService().unregisterAll(transactionStats.getValues());
                    transactionStats.clear();
                }
                // Clearing recordedContexts lets the same contexts be recorded again after close.
                this.recordedContexts.clear();
            }
            // Each mutable container is locked on itself while its values are unregistered and it
            // is cleared, so it is emptied only after all of its values have gone to the service.
            synchronized (this.stateStats) {
                for (MutableStringStatisticValue transactionState : this.stateStats.getValues()) {
                    this.getService().unregister(transactionState);
                }
                this.stateStats.clear();
            }
            synchronized (this.joinedThreadStats) {
                for (MutableStringStatisticValue transactionJoinedThread : this.joinedThreadStats.getValues()) {
                    this.getService().unregister(transactionJoinedThread);
                }
                this.joinedThreadStats.clear();
            }
            synchronized (this.commitTimeStats) {
                for (MutableLongStatisticValue transactionCommitTime : this.commitTimeStats.getValues()) {
                    this.getService().unregister(transactionCommitTime);
                }
                this.commitTimeStats.clear();
            }
            synchronized (this.rollbackTimeStats) {
                for (MutableLongStatisticValue transactionRollbackTime : this.rollbackTimeStats.getValues()) {
                    this.getService().unregister(transactionRollbackTime);
                }
                this.rollbackTimeStats.clear();
            }
            synchronized (this.endTimeStats) {
                for (MutableDateStatisticValue transactionEnd : this.endTimeStats.getValues()) {
                    this.getService().unregister(transactionEnd);
                }
                this.endTimeStats.clear();
            }
        }
    }

    /**
     * Enables or disables the updated statistics: mutable values are reset and unregistered when disabled,
     * other values are unregistered from or registered with the statistics service
     */
    @Override
    protected void applyValueSettings(Collection<String> updatedValues, String context, boolean enable, StatisticsConstants.Permission permission) {
        // Only names in the class's StatisticsRegistration annotation are looked at, so names in
        // updatedValues outside that list are ignored.
        Info[] statInfos = this.getClass().getAnnotation(StatisticsRegistration.class).values();
        for (Info statInfo : statInfos) {
            if (updatedValues.contains(statInfo.getName())) {
                // The five mutable statistics go through updateEnabled, which also resets the
                // value when it is disabled.
                if (statInfo.getName().equals(Info.TRANSACTION_STATE.getName())) {
                    for (MutableStringStatisticValue transactionState : this.stateStats.getValues()) {
                        updateEnabled(transactionState, enable);
                    }
                    // The flag is set only after the loop, because updateEnabled compares against
                    // the old flag. Setting it first would make every value look unchanged, and
                    // nothing would be registered or unregistered.
                    this.getEnabledFlags().get(Info.TRANSACTION_STATE.getName()).set(enable);
                } else if (statInfo.getName().equals(Info.TRANSACTION_JOINED_THREAD.getName())) {
                    for (MutableStringStatisticValue transactionJoinedThread : this.joinedThreadStats.getValues()) {
                        updateEnabled(transactionJoinedThread, enable);
                    }
                    this.getEnabledFlags().get(Info.TRANSACTION_JOINED_THREAD.getName()).set(enable);
                } else if (statInfo.getName().equals(Info.TRANSACTION_COMMIT_TIME.getName())) {
                    for (MutableLongStatisticValue transactionCommitTime : this.commitTimeStats.getValues()) {
                        updateEnabled(transactionCommitTime, enable);
                    }
                    this.getEnabledFlags().get(Info.TRANSACTION_COMMIT_TIME.getName()).set(enable);
                } else if (statInfo.getName().equals(Info.TRANSACTION_ROLLBACK_TIME.getName())) {
                    for (MutableLongStatisticValue transactionRollbackTime : this.rollbackTimeStats.getValues()) {
                        updateEnabled(transactionRollbackTime, enable);
                    }
                    this.getEnabledFlags().get(Info.TRANSACTION_ROLLBACK_TIME.getName()).set(enable);
                } else if (statInfo.getName().equals(Info.TRANSACTION_END.getName())) {
                    for (MutableDateStatisticValue transactionEnd : this.endTimeStats.getValues()) {
                        updateEnabled(transactionEnd, enable);
                    }
                    this.getEnabledFlags().get(Info.TRANSACTION_END.getName()).set(enable);
                } else {
                    // The old flag is read before it is changed below. Immutable values are never
                    // reset; they are only unregistered on a change from true to false, or
                    // registered on a change from false to true.
                    boolean valueEnabled = this.getEnabledFlags().get(statInfo.getName()).get();
                    Collection<MinetraStatisticValueIf> transactionsStat = this.infoContainers.get(statInfo.getName()).getValues();
                    if (valueEnabled && !enable) {
                        for (MinetraStatisticValueIf transactionStat : transactionsStat) {
                            this.getService().unregister(transactionStat);
                        }
                    } else if (!valueEnabled && enable) {
                        for (MinetraStatisticValueIf transactionStat : transactionsStat) {
                            this.getService().register(transactionStat);
                        }
                    }
                }
                // For the immutable statistics this is where the flag changes, after the
                // comparison made from the old value.
                this.getEnabledFlags().get(statInfo.getName()).set(enable);
            }
        }

    }

    /**
     * Resets and unregisters the statistic when it gets disabled, registers it when it gets enabled
     */
    protected final void updateEnabled(MutableLongStatisticValue stat, boolean enable) {
        // Example: the flag is true and enable is false, so the value is set to 0 and
        // unregistered. With the flag false and enable true it is registered and stays 0 until the
        // next setCommitTime or setRollbackTime. When the flag already equals enable, nothing
        // happens.
        boolean valueEnabled = this.getEnabledFlags().get(stat.getName()).get();
        if (valueEnabled && !enable) {
            stat.setValue(0L);
            this.getService().unregister(stat);
        } else if (!valueEnabled && enable) {
            this.getService().register(stat);
        }
    }

    /**
     * Resets and unregisters the statistic when it gets disabled, registers it when it gets enabled
     */
    protected final void updateEnabled(MutableDateStatisticValue stat, boolean enable) {
        boolean valueEnabled = this.getEnabledFlags().get(stat.getName()).get();
        if (valueEnabled && !enable) {
            // A disabled date value is reset to 0 milliseconds before it is unregistered, and it
            // keeps that value if it is enabled again before markFinished runs.
            stat.set(0L);
            this.getService().unregister(stat);
        } else if (!valueEnabled && enable) {
            this.getService().register(stat);
        }
    }

    /**
     * Resets and unregisters the statistic when it gets disabled, registers it when it gets enabled
     */
    protected final void updateEnabled(MutableStringStatisticValue stat, boolean enable) {
        boolean valueEnabled = this.getEnabledFlags().get(stat.getName()).get();
        if (valueEnabled && !enable) {
            // A disabled string value is reset to the empty string, the same value used for a
            // session without a joined thread.
            stat.set("");
            this.getService().unregister(stat);
        } else if (!valueEnabled && enable) {
            this.getService().register(stat);
        }
    }
}
