/*
 * Gathers statistic declarations from the runtime annotations on a fixed list of monitor classes,
 * rejects any name declared twice, and builds the registry from them in one step. Afterwards it
 * passes value registration and removal to the registry by each value's name and turns category
 * queries into subscriptions. Enabling or disabling a subtree is not applied here. Instead it
 * checks permission leaf by leaf and then notifies Observable observers with a descriptor of the
 * affected names. close clears the registry and the name index so initialize can run again.
 */
package com.minetra.statistics.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.core.StatisticsConstants.Permission;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;
import com.minetra.xDB_10_5_11.CacheStatisticsMonitor;
import com.minetra.xDB_10_5_11.LogStatisticsMonitor;
import com.minetra.xDB_10_5_11.PageStatistics;
import com.minetra.xDB_10_5_11.ReplicaReceiverStatistics;
import com.minetra.xDB_10_5_11.ReplicatorStatistics;
import com.minetra.xDB_10_5_11.QueryStatistics;
import com.minetra.xDB_10_5_11.SystemCounterStatistics;
import com.minetra.xDB_10_5_11.TransactionStatistics;

import java.util.Collection;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatisticsService extends Observable {
    private final StatisticsRegistry registry = new StatisticsRegistry();
    private final AtomicBoolean      initialized = new AtomicBoolean(false);
    /**
     * Filled by initialize; checkPermission reads a value's declared permission from it.
     */
    private final Map<String, Info>  valuesByName = Maps.newHashMap();

    /**
     * Scanned in this order by initialize, and each class must carry a StatisticsRegistration
     * annotation; subclasses can supply another list through getMonitoredClasses.
     */
    private final Class<?>[] monitoredClasses = new Class<?>[] { LogStatisticsMonitor.class,
    															 CacheStatisticsMonitor.class, 
    															 PageStatistics.class,
    															 SystemCounterStatistics.class,
    															 ReplicatorStatistics.class,
    															 QueryStatistics.class,
    															 ReplicaReceiverStatistics.class,
    															 TransactionStatistics.class 
    															};

    public boolean isInitialized() { return initialized.get(); }

    public synchronized void initialize() {
        // compareAndSet makes a repeat call return quietly, whereas the registry's own initialize
        // would throw.
        if(!initialized.compareAndSet(false, true)) return;

        for(Class<?> statisticsClass : this.getMonitoredClasses()) {
            StatisticsRegistration statistcsValuesDeclaration = statisticsClass.getAnnotation(StatisticsRegistration.class);

            if(statistcsValuesDeclaration == null)
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics monitoring class doesn't declare values");

            Info[] monitoredValuesInfo = statistcsValuesDeclaration.values();

            for(Info monitoredValueInfo : monitoredValuesInfo) {
                // Names must be unique across all monitor classes, and a name declared by two
                // classes throws before the registry is built.
                if(valuesByName.containsKey(monitoredValueInfo.getName()))
                    throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to publish the same value twice: " + monitoredValueInfo.getName());

                valuesByName.put(monitoredValueInfo.getName(), monitoredValueInfo);
            }
        }

        // The registry receives the map's values, so insertion follows HashMap iteration order
        // rather than declaration order.
        registry.initialize(valuesByName.values());
    }

    /**
     * Resets all three pieces of state, so a later initialize starts from an empty index and
     * rebuilds the tree.
     */
    public void close() {
        registry.clear();
        valuesByName.clear();
        initialized.set(false);
    }

    public void register(MinetraStatisticValueIf value) {
        if(initialized.get())
            registry.addValue(value.getName(), value);
        else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    /**
     * Values are added one at a time, so an undeclared name partway through throws and leaves the
     * earlier values registered.
     */
    public void registerAll(Collection<MinetraStatisticValueIf> values) {
        if(initialized.get()) {
            for(MinetraStatisticValueIf value : values)
                registry.addValue(value.getName(), value);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    public void unregister(MinetraStatisticValueIf value) {
        if(initialized.get())
            registry.removeValue(value.getName(), value);
        else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    /**
     * As with registerAll, a failure partway leaves the earlier values already removed.
     */
    public void unregisterAll(Collection<MinetraStatisticValueIf> values) {
        if(initialized.get()) {
            for(MinetraStatisticValueIf value : values)
                registry.removeValue(value.getName(), value);
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    /**
     * A null array is rejected, but an empty one yields an empty subscription; each category is a
     * dotted subtree root such as "cache".
     */
    public MinetraStatisticsSubscriptionIf subscribe(String ... categories) {
        if(categories == null)
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Provided no catagories for subscription");

        if(initialized.get())
            return registry.getStatistics(categories);
        else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    /**
     * One forbidden leaf throws before any notification is sent, so observers only ever see a
     * subtree that passed every check.
     */
    public void setEnabledForTree(Permission permission, String sessionContext, String subTreeRoot, boolean enabled) {
        if(initialized.get()) {
            Collection<String> changeValueNames = Lists.newArrayList();

            Collection<ValueContextContainer<MinetraStatisticValueIf>> subTreeLeaves = registry.getLeaves(subTreeRoot);

            for(ValueContextContainer<MinetraStatisticValueIf> subTreeLeaf : subTreeLeaves) {
                checkPermission(permission, subTreeLeaf.getName());

                changeValueNames.add(subTreeLeaf.getName());
            }

            // Observable.notifyObservers does nothing unless the changed flag is set, and
            // notifying clears it again.
            setChanged();
            notifyObservers(new StatisticDescriptor(changeValueNames, enabled, sessionContext, permission));
        } else
            throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Statistics service not initialized");
    }

    /**
     * A SUPERUSE caller passes every check; any other caller fails only on values declared
     * SUPERUSE.
     */
    private void checkPermission(Permission sessionPermission, String valueName) {
        if(sessionPermission != Permission.SUPERUSE) {
            Info info = valuesByName.get(valueName);

            if(info.getPermission() == Permission.SUPERUSE)
                throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Trying to enable statistic value " + valueName + " with insufficent permission");
        }
    }

    protected Class<?>[] getMonitoredClasses() { return monitoredClasses; }
}
