/*
 * Collects query statistics per session context and registers them with the statistics service.
 * recordQuery builds, once per session, a map of the kinds that are currently enabled.
 * recordTimeToFirstResult adds to that map, and flushSession unregisters it and drops it.
 * recordIndexUsed keeps one growing string per session. applyValueSettings registers or
 * unregisters the values already held when a kind is switched, and close unregisters everything.
 * Each of the two maps is guarded by synchronizing on itself, and the service is mostly called
 * after that lock is released.
 */
package com.minetra.xDB_10_5_11;

import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_INDEX;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_INDEX_USED;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_OPTIMIZER;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_PATH_EXPRESSION;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_PLAN;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_START;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_TEXT;
import static com.minetra.statistics.core.StatisticsConstants.Info.QUERY_TIME_TO_FIRST_RESULT;

import com.google.common.collect.Maps;
import com.minetra.statistics.core.ImmutableDateStatisticValue;
import com.minetra.statistics.core.ImmutableLongStatisticValue;
import com.minetra.statistics.core.ImmutableStringStatisticValue;
import com.minetra.statistics.core.MutableStringStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;
import com.minetra.statistics.core.WriterStatisticValue;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@StatisticsRegistration(values = {
        QUERY_INDEX,
        QUERY_INDEX_USED,
        QUERY_OPTIMIZER,
        QUERY_PATH_EXPRESSION,
        QUERY_PLAN,
        QUERY_START,
        QUERY_TEXT,
        QUERY_TIME_TO_FIRST_RESULT
})
public class QueryStatistics extends AbstractStatisticsMonitor {

    // Maps a session context to its statistic values keyed by statistic name; only kinds enabled
    // when recordQuery ran are present.
    private final Map<String, Map<String, MinetraStatisticValueIf>> queryStats = Maps.newHashMap();

    // Holds one value per session context; flushSession leaves these entries alone, and only close
    // clears them.
    private final Map<String, MutableStringStatisticValue> indexUsedStats = Maps.newHashMap();

    public QueryStatistics(StatisticsService service) {
        super(service);
    }

    // Each kind is added only if its flag is on, so the flag map must contain an entry for every
    // one of these names. QUERY_START takes the current time at build, and the writers are wrapped
    // as passed.
    private Map<String, MinetraStatisticValueIf> buildQueryStats(String sessionContext, String query, StringWriter queryPlan, StringWriter index, StringWriter pathExpression, StringWriter optimizer) {
        Map<String, MinetraStatisticValueIf> queryStats = Maps.newHashMap();

        // query text
        if (getEnabledFlags().get(QUERY_TEXT.getName()).get()) {
            queryStats.put(QUERY_TEXT.getName(), new ImmutableStringStatisticValue(QUERY_TEXT.getName(), sessionContext, query));
        }
        // query start
        if (getEnabledFlags().get(QUERY_START.getName()).get()) {
            queryStats.put(QUERY_START.getName(), new ImmutableDateStatisticValue(QUERY_START.getName(), sessionContext, new Date(System.currentTimeMillis())));
        }
        // query plan
        if (getEnabledFlags().get(QUERY_PLAN.getName()).get()) {
            queryStats.put(QUERY_PLAN.getName(), new WriterStatisticValue(QUERY_PLAN.getName(), sessionContext, queryPlan));
        }
        // query index
        if (getEnabledFlags().get(QUERY_INDEX.getName()).get()) {
            queryStats.put(QUERY_INDEX.getName(), new WriterStatisticValue(QUERY_INDEX.getName(), sessionContext, index));
        }
        // query path expression
        if (getEnabledFlags().get(QUERY_PATH_EXPRESSION.getName()).get()) {
            queryStats.put(QUERY_PATH_EXPRESSION.getName(), new WriterStatisticValue(QUERY_PATH_EXPRESSION.getName(), sessionContext, pathExpression));
        }
        // query optimizer
        if (getEnabledFlags().get(QUERY_OPTIMIZER.getName()).get()) {
            queryStats.put(QUERY_OPTIMIZER.getName(), new WriterStatisticValue(QUERY_OPTIMIZER.getName(), sessionContext, optimizer));
        }
        return queryStats;
    }

    // Records nothing unless recordQuery has already created the session's map. The value is put
    // into the map under the lock and registered after the lock is released.
    public void recordTimeToFirstResult(String sessionContext, long time) {
        if (getEnabledFlags().get(QUERY_TIME_TO_FIRST_RESULT.getName()).get()) {
            MinetraStatisticValueIf timeToFirstResult = null;
            synchronized (queryStats) {
                Map<String, MinetraStatisticValueIf> queryStats = this.queryStats.get(sessionContext);
                if (queryStats != null) {
                    timeToFirstResult = new ImmutableLongStatisticValue(QUERY_TIME_TO_FIRST_RESULT.getName(),
                            sessionContext, time);
                    queryStats.put(QUERY_TIME_TO_FIRST_RESULT.getName(), timeToFirstResult);
                }
            }
            if (timeToFirstResult != null) {
                getService().register(timeToFirstResult);
            }
        }
    }

    // Only the first call for a session context builds and registers values; later calls with the
    // same context are ignored until flushSession removes it.
    public void recordQuery(String sessionContext, String query, StringWriter queryPlan, StringWriter index, StringWriter pathExpression, StringWriter optimizer) {
        Map<String, MinetraStatisticValueIf> queryStats = null;
        synchronized (this.queryStats) {
            if (!this.queryStats.containsKey(sessionContext)) {
                queryStats = buildQueryStats(sessionContext, query, queryPlan, index, pathExpression, optimizer);
                this.queryStats.put(sessionContext, queryStats);
            }
        }
        if (queryStats != null) {
            for (MinetraStatisticValueIf queryStat : queryStats.values()) {
                getService().register(queryStat);
            }
        }
    }

    // Creates and registers the session's value on first use, then appends "name;" unless that
    // text is already present. For example, indexes a, b and a again give "a;b;".
    public void recordIndexUsed(String sessionContext, String indexName) {
        if (getEnabledFlags().get(QUERY_INDEX_USED.getName()).get()) {
            synchronized (indexUsedStats) {
                if (!indexUsedStats.containsKey(sessionContext)) {
                    indexUsedStats.put(sessionContext, new MutableStringStatisticValue(QUERY_INDEX_USED.getName(), sessionContext));
                    if (getEnabledFlags().get(QUERY_INDEX_USED.getName()).get()) {
                        getService().register(indexUsedStats.get(sessionContext));
                    }
                }
                String appendValue = indexName + ";";
                if (!indexUsedStats.get(sessionContext).asString().contains(appendValue)) {
                    indexUsedStats.get(sessionContext).append(appendValue);
                }
            }
        }
    }

    // Does nothing when the session has no map; otherwise the map is removed under the lock and
    // its values are unregistered after it.
    public void flushSession(String sessionContext) {
        Map<String, MinetraStatisticValueIf> queryStats;
        synchronized (this.queryStats) {
            queryStats = this.queryStats.remove(sessionContext);
        }
        if (queryStats != null) {
            getService().unregisterAll(queryStats.values());
        }
    }

    @Override
    public void close() {
        super.close();
        // When the service is not initialized, nothing is unregistered and both maps keep their
        // entries.
        if (getService().isInitialized()) {
            synchronized (queryStats) {
                for (Map<String, MinetraStatisticValueIf> queryStats : this.queryStats.values()) {
                    getService().unregisterAll(queryStats.values());
                }
                this.queryStats.clear();
            }
            synchronized (indexUsedStats) {
                for (MinetraStatisticValueIf indexUsedStat : this.indexUsedStats.values()) {
                    getService().unregister(indexUsedStat);
                }
                indexUsedStats.clear();
            }
        }
    }

    // Acts only on the kinds declared in the class's StatisticsRegistration annotation that appear
    // in values. Each kind's current flag is compared with the requested state: turning a kind on
    // registers the values already held, turning it off unregisters them, and an unchanged state
    // does nothing. Values stay in the maps while disabled, so enabling the kind again can
    // register them again.
    @Override
    protected void applyValueSettings(Collection<String> values, String context, boolean enabled, StatisticsConstants.Permission permission) {
        StatisticsConstants.Info[] statInfos = this.getClass().getAnnotation(StatisticsRegistration.class).values();
        for (StatisticsConstants.Info statInfo : statInfos) {
            if (values.contains(statInfo.getName())) {
                // QUERY_INDEX_USED lives in its own map with one value per session, so it is
                // handled apart from the per-session query maps.
                if (statInfo.getName().equals(StatisticsConstants.Info.QUERY_INDEX_USED.getName())) {
                    if (getEnabledFlags().get(QUERY_INDEX_USED.getName()).get() && !enabled) {
                        synchronized (indexUsedStats) {
                            for (MutableStringStatisticValue indexUsedStat : indexUsedStats.values()) {
                                getService().unregister(indexUsedStat);
                            }
                        }
                    } else if (!getEnabledFlags().get(QUERY_INDEX_USED.getName()).get() && enabled) {
                        synchronized (indexUsedStats) {
                            for (MutableStringStatisticValue indexUsedStat : indexUsedStats.values()) {
                                getService().register(indexUsedStat);
                            }
                        }
                    }
                } else if (getEnabledFlags().get(statInfo.getName()).get() && !enabled) {
                    synchronized (this.queryStats) {
                        for (Map<String, MinetraStatisticValueIf> querieStats : this.queryStats.values()) {
                            if (querieStats.containsKey(statInfo.getName())) {
                                getService().unregister(querieStats.get(statInfo.getName()));
                            }
                        }
                    }
                } else if (!getEnabledFlags().get(statInfo.getName()).get() && enabled) {
                    synchronized (this.queryStats) {
                        for (Map<String, MinetraStatisticValueIf> querieStats : this.queryStats.values()) {
                            if (querieStats.containsKey(statInfo.getName())) {
                                getService().register(querieStats.get(statInfo.getName()));
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isAnyStatisticEnabled() {
        // Returns true as soon as one flag is on, and false when the flag map is empty.
        for (AtomicBoolean enabledStat : getEnabledFlags().values()) {
            if (enabledStat.get()) {
                return true;
            }
        }
        return false;
    }
}
