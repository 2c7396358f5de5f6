package com.minetra.statistics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.minetra.error.MinetraException;
import com.minetra.statistics.core.StatisticsConstants.Info;
import com.minetra.statistics.interfaces.MinetraStatisticValueIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;

class StatisticsRegistryTest {

    private static StatisticsRegistry indexAndQueryStatistics() {
        StatisticsRegistry registry = new StatisticsRegistry();
        registry.initialize(Arrays.asList(Info.INDEX_PAGES_READ, Info.INDEX_PAGES_WRITTEN, Info.INDEX_SCANS,
                Info.QUERY_TIME_TO_FIRST_RESULT));
        return registry;
    }

    private static void assertFails(Executable call) {
        MinetraException e = assertThrows(MinetraException.class, call);
        assertEquals(9901, e.getErrorCode());
    }

    @Test
    void aSubscriptionToACategorySeesTheCountersOfEveryContext() {
        StatisticsRegistry registry = indexAndQueryStatistics();
        MutableLongStatisticValue readsA = new MutableLongStatisticValue(Info.INDEX_PAGES_READ.getName(), "indexA");
        MutableLongStatisticValue readsB = new MutableLongStatisticValue(Info.INDEX_PAGES_READ.getName(), "indexB");
        MutableLongStatisticValue scansA = new MutableLongStatisticValue(Info.INDEX_SCANS.getName(), "indexA");
        registry.addValue(Info.INDEX_PAGES_READ.getName(), readsA);
        registry.addValue(Info.INDEX_PAGES_READ.getName(), readsB);
        registry.addValue(Info.INDEX_SCANS.getName(), scansA);

        MinetraStatisticsSubscriptionIf subscription = registry.getStatistic("xdb.index");
        readsA.add(5);
        readsB.increment();
        scansA.increment();

        Map<String, MinetraStatisticValueIf> data = subscription.getSnapshot().getData();
        // Nothing was registered as pages written, so that empty collection is left out.
        assertEquals(2, data.size());
        List<MinetraStatisticValueIf> reads = data.get(Info.INDEX_PAGES_READ.getName()).asValues();
        long total = 0;
        for (MinetraStatisticValueIf v : reads) {
            total += v.asLong();
        }
        assertEquals(2, reads.size());
        assertEquals(6, total);
        assertEquals(1, data.get(Info.INDEX_SCANS.getName()).asValues().get(0).asLong());

        // A snapshot is a copy; the live counter moves on without it.
        long before = reads.get(0).asLong();
        readsA.increment();
        readsB.increment();
        assertEquals(before, reads.get(0).asLong());
        subscription.close();
        assertTrue(subscription.getSnapshot().getData().isEmpty());
    }

    @Test
    void leavesAreCollectedUnderAPrefixAndSeveralQueriesMerge() {
        StatisticsRegistry registry = indexAndQueryStatistics();
        assertEquals(3, registry.getLeaves("xdb.index").size());
        assertEquals(1, registry.getLeaves("xdb.index.scans").size());
        assertEquals(4, registry.getLeaves("xdb").size());

        registry.addValue(Info.QUERY_TIME_TO_FIRST_RESULT.getName(),
                new MutableLongStatisticValue(Info.QUERY_TIME_TO_FIRST_RESULT.getName(), "session1"));
        registry.addValue(Info.INDEX_SCANS.getName(), new MutableLongStatisticValue(Info.INDEX_SCANS.getName(), "idx"));
        Map<String, MinetraStatisticValueIf> data = registry.getStatistics("xdb.index.scans", "xdb.xquery")
                .getSnapshot().getData();
        assertEquals(2, data.size());
        assertTrue(data.containsKey(Info.QUERY_TIME_TO_FIRST_RESULT.getName()));
    }

    @Test
    void aContextIsRegisteredOnceAndCanBeRemoved() {
        StatisticsRegistry registry = indexAndQueryStatistics();
        String name = Info.INDEX_SCANS.getName();
        MutableLongStatisticValue first = new MutableLongStatisticValue(name, "idx");
        MutableLongStatisticValue second = new MutableLongStatisticValue(name, "idx");
        first.setValue(3);
        second.setValue(7);
        registry.addValue(name, first);
        registry.addValue(name, second);
        List<MinetraStatisticValueIf> values = registry.getStatistic(name).getSnapshot().getData().get(name).asValues();
        assertEquals(1, values.size());
        assertEquals(3, values.get(0).asLong(), "the first value of a context stays");

        registry.removeValue(name, second);
        assertFalse(registry.getStatistic(name).getSnapshot().getData().containsKey(name));
    }

    @Test
    void undeclaredNamesAndMismatchedTypesAreRefused() {
        StatisticsRegistry registry = indexAndQueryStatistics();
        assertFails(() -> registry.addValue("xdb.index.unknown", new MutableLongStatisticValue("xdb.index.unknown", "c")));
        assertFails(() -> registry.removeValue("xdb.nothing", new MutableLongStatisticValue("xdb.nothing", "c")));
        assertFails(() -> registry.getStatistic("xdb.index."));
        assertFails(() -> registry.getStatistic("xdb.nothing"));
        // The value's name must match the name it is registered under.
        assertFails(() -> registry.addValue(Info.INDEX_SCANS.getName(),
                new MutableLongStatisticValue(Info.INDEX_PAGES_READ.getName(), "c")));
    }

    @Test
    void theRegistryMustBeInitializedOnceBeforeUse() {
        StatisticsRegistry registry = new StatisticsRegistry();
        assertFails(() -> registry.getStatistic("xdb"));
        assertFails(() -> registry.addValue(Info.INDEX_SCANS.getName(),
                new MutableLongStatisticValue(Info.INDEX_SCANS.getName(), "c")));

        registry.initialize(Arrays.asList(Info.INDEX_SCANS));
        assertFails(() -> registry.initialize(Arrays.asList(Info.INDEX_SCANS)));

        registry.clear();
        assertFails(() -> registry.getStatistic("xdb"));
        registry.initialize(Arrays.asList(Info.INDEX_SCANS));
        assertEquals(1, registry.getLeaves("xdb").size());
    }
}
