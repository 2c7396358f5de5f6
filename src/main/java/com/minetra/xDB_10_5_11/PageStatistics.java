/*
 * Counts page activity per numeric page type, 0 to 15: accesses, bytes read, read time, bytes
 * written and write time. It also keeps two totals of bytes read and written across all types.
 * createStats builds one system-wide map holding all five values for every type, while
 * createContextStats and setTransactionEnabled build per-context maps holding only enabled values;
 * createContextStats limits these to access, bytes read and read time. Each record method first
 * updates the caller's context value if one exists, then the system value if its enabled flag is
 * set, and read and write sizes also go to the totals. The enable methods turn a value name into a
 * page type and an action key, then register or unregister the matching value with the statistics
 * service. initialize has to run before recordPageRead, recordPageWritten or setSystemEnabled,
 * because the two total counters are only created there.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.statistics.core.MutableLongStatisticValue;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsRegistration;
import com.minetra.statistics.core.StatisticsService;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.google.common.collect.Maps.newHashMap;
import static com.minetra.statistics.core.StatisticsConstants.Info.*;

/**
 * The type argument is the shape of every stats map here: the outer key is a page type number and
 * the inner key is one of the five action key strings below. The annotation lists SYSTEM_PAGE
 * names with all five actions for each type, plus the two byte totals. It lists TRANSACTION_PAGE
 * names with only access, read and read time, matching what createStats and createContextStats
 * build.
 */
@StatisticsRegistration(values = {
        SYSTEM_PAGE_BYTES_READ,
        SYSTEM_PAGE_BYTES_WRITTEN,
        SYSTEM_PAGE_BIGSTRING_ACCESS,
        SYSTEM_PAGE_BIGSTRING_READ,
        SYSTEM_PAGE_BIGSTRING_READ_TIME,
        SYSTEM_PAGE_BIGSTRING_WRITE_TIME,
        SYSTEM_PAGE_BIGSTRING_WRITTEN,
        SYSTEM_PAGE_BLOBINTERNAL_ACCESS,
        SYSTEM_PAGE_BLOBINTERNAL_READ,
        SYSTEM_PAGE_BLOBINTERNAL_READ_TIME,
        SYSTEM_PAGE_BLOBINTERNAL_WRITE_TIME,
        SYSTEM_PAGE_BLOBINTERNAL_WRITTEN,
        SYSTEM_PAGE_BLOBLEAF_ACCESS,
        SYSTEM_PAGE_BLOBLEAF_READ,
        SYSTEM_PAGE_BLOBLEAF_READ_TIME,
        SYSTEM_PAGE_BLOBLEAF_WRITE_TIME,
        SYSTEM_PAGE_BLOBLEAF_WRITTEN,
        SYSTEM_PAGE_CONCURRENT_INTERNAL_ACCESS,
        SYSTEM_PAGE_CONCURRENT_INTERNAL_READ,
        SYSTEM_PAGE_CONCURRENT_INTERNAL_READ_TIME,
        SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITE_TIME,
        SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITTEN,
        SYSTEM_PAGE_CONCURRENT_LEAF_ACCESS,
        SYSTEM_PAGE_CONCURRENT_LEAF_READ,
        SYSTEM_PAGE_CONCURRENT_LEAF_READ_TIME,
        SYSTEM_PAGE_CONCURRENT_LEAF_WRITE_TIME,
        SYSTEM_PAGE_CONCURRENT_LEAF_WRITTEN,
        SYSTEM_PAGE_CONCURRENT_ROOT_ACCESS,
        SYSTEM_PAGE_CONCURRENT_ROOT_READ,
        SYSTEM_PAGE_CONCURRENT_ROOT_READ_TIME,
        SYSTEM_PAGE_CONCURRENT_ROOT_WRITE_TIME,
        SYSTEM_PAGE_CONCURRENT_ROOT_WRITTEN,
        SYSTEM_PAGE_INDEXINTERNAL_ACCESS,
        SYSTEM_PAGE_INDEXINTERNAL_READ,
        SYSTEM_PAGE_INDEXINTERNAL_READ_TIME,
        SYSTEM_PAGE_INDEXINTERNAL_WRITE_TIME,
        SYSTEM_PAGE_INDEXINTERNAL_WRITTEN,
        SYSTEM_PAGE_INDEXLEAF_ACCESS,
        SYSTEM_PAGE_INDEXLEAF_READ,
        SYSTEM_PAGE_INDEXLEAF_READ_TIME,
        SYSTEM_PAGE_INDEXLEAF_WRITE_TIME,
        SYSTEM_PAGE_INDEXLEAF_WRITTEN,
        SYSTEM_PAGE_NAMEBASE_INTERNAL_ACCESS,
        SYSTEM_PAGE_NAMEBASE_INTERNAL_READ,
        SYSTEM_PAGE_NAMEBASE_INTERNAL_READ_TIME,
        SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITE_TIME,
        SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITTEN,
        SYSTEM_PAGE_NAMEBASE_LEAF_ACCESS,
        SYSTEM_PAGE_NAMEBASE_LEAF_READ,
        SYSTEM_PAGE_NAMEBASE_LEAF_READ_TIME,
        SYSTEM_PAGE_NAMEBASE_LEAF_WRITE_TIME,
        SYSTEM_PAGE_NAMEBASE_LEAF_WRITTEN,
        SYSTEM_PAGE_NAMEBASE_ROOT_ACCESS,
        SYSTEM_PAGE_NAMEBASE_ROOT_READ,
        SYSTEM_PAGE_NAMEBASE_ROOT_READ_TIME,
        SYSTEM_PAGE_NAMEBASE_ROOT_WRITE_TIME,
        SYSTEM_PAGE_NAMEBASE_ROOT_WRITTEN,
        SYSTEM_PAGE_OBJECTOWNER_ACCESS,
        SYSTEM_PAGE_OBJECTOWNER_READ,
        SYSTEM_PAGE_OBJECTOWNER_READ_TIME,
        SYSTEM_PAGE_OBJECTOWNER_WRITE_TIME,
        SYSTEM_PAGE_OBJECTOWNER_WRITTEN,
        SYSTEM_PAGE_OBJECTS_ACCESS,
        SYSTEM_PAGE_OBJECTS_READ,
        SYSTEM_PAGE_OBJECTS_READ_TIME,
        SYSTEM_PAGE_OBJECTS_WRITE_TIME,
        SYSTEM_PAGE_OBJECTS_WRITTEN,
        SYSTEM_PAGE_OTHER_ACCESS,
        SYSTEM_PAGE_OTHER_READ,
        SYSTEM_PAGE_OTHER_WRITTEN,
        SYSTEM_PAGE_OTHER_READ_TIME,
        SYSTEM_PAGE_OTHER_WRITE_TIME,
        SYSTEM_PAGE_TEMPORARY_ACCESS,
        SYSTEM_PAGE_TEMPORARY_READ,
        SYSTEM_PAGE_TEMPORARY_READ_TIME,
        SYSTEM_PAGE_TEMPORARY_WRITE_TIME,
        SYSTEM_PAGE_TEMPORARY_WRITTEN,
        SYSTEM_PAGE_SUPERBLOCK_ACCESS,
        SYSTEM_PAGE_SUPERBLOCK_READ,
        SYSTEM_PAGE_SUPERBLOCK_READ_TIME,
        SYSTEM_PAGE_SUPERBLOCK_WRITE_TIME,
        SYSTEM_PAGE_SUPERBLOCK_WRITTEN,
        TRANSACTION_PAGE_BIGSTRING_ACCESS,
        TRANSACTION_PAGE_BIGSTRING_READ,
        TRANSACTION_PAGE_BIGSTRING_READ_TIME,
        TRANSACTION_PAGE_BLOBINTERNAL_ACCESS,
        TRANSACTION_PAGE_BLOBINTERNAL_READ,
        TRANSACTION_PAGE_BLOBINTERNAL_READ_TIME,
        TRANSACTION_PAGE_BLOBLEAF_ACCESS,
        TRANSACTION_PAGE_BLOBLEAF_READ,
        TRANSACTION_PAGE_BLOBLEAF_READ_TIME,
        TRANSACTION_PAGE_CONCURRENT_INTERNAL_ACCESS,
        TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ,
        TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ_TIME,
        TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS,
        TRANSACTION_PAGE_CONCURRENT_LEAF_READ,
        TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME,
        TRANSACTION_PAGE_CONCURRENT_ROOT_ACCESS,
        TRANSACTION_PAGE_CONCURRENT_ROOT_READ,
        TRANSACTION_PAGE_CONCURRENT_ROOT_READ_TIME,
        TRANSACTION_PAGE_INDEXINTERNAL_ACCESS,
        TRANSACTION_PAGE_INDEXINTERNAL_READ,
        TRANSACTION_PAGE_INDEXINTERNAL_READ_TIME,
        TRANSACTION_PAGE_INDEXLEAF_ACCESS,
        TRANSACTION_PAGE_INDEXLEAF_READ,
        TRANSACTION_PAGE_INDEXLEAF_READ_TIME,
        TRANSACTION_PAGE_NAMEBASE_INTERNAL_ACCESS,
        TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ,
        TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ_TIME,
        TRANSACTION_PAGE_NAMEBASE_LEAF_ACCESS,
        TRANSACTION_PAGE_NAMEBASE_LEAF_READ,
        TRANSACTION_PAGE_NAMEBASE_LEAF_READ_TIME,
        TRANSACTION_PAGE_NAMEBASE_ROOT_ACCESS,
        TRANSACTION_PAGE_NAMEBASE_ROOT_READ,
        TRANSACTION_PAGE_NAMEBASE_ROOT_READ_TIME,
        TRANSACTION_PAGE_OBJECTOWNER_ACCESS,
        TRANSACTION_PAGE_OBJECTOWNER_READ,
        TRANSACTION_PAGE_OBJECTOWNER_READ_TIME,
        TRANSACTION_PAGE_OBJECTS_ACCESS,
        TRANSACTION_PAGE_OBJECTS_READ,
        TRANSACTION_PAGE_OBJECTS_READ_TIME,
        TRANSACTION_PAGE_OTHER_ACCESS,
        TRANSACTION_PAGE_OTHER_READ,
        TRANSACTION_PAGE_OTHER_READ_TIME,
        TRANSACTION_PAGE_TEMPORARY_ACCESS,
        TRANSACTION_PAGE_TEMPORARY_READ,
        TRANSACTION_PAGE_TEMPORARY_READ_TIME,
        TRANSACTION_PAGE_SUPERBLOCK_ACCESS,
        TRANSACTION_PAGE_SUPERBLOCK_READ,
        TRANSACTION_PAGE_SUPERBLOCK_READ_TIME
})
public class PageStatistics extends ContextStatistics<Map<Integer, Map<String, MutableLongStatisticValue>>> {
    // Inner-map keys naming the action a value counts. They are separate from the statistic names:
    // pageActionOf maps a statistic name to one of them, and each record method picks its value by
    // one of them. Per-context maps built by createContextStats use only the first three.
    private static final String ACCESS_KEY = "ACCESS";
    private static final String READ_KEY = "READ";
    private static final String READ_TIME_KEY = "READ_TIME";
    private static final String WRITTEN_KEY = "WRITTEN";
    private static final String WRITE_TIME_KEY = "WRITE_TIME";

    // Totals of bytes read and written across all page types, kept apart from the per-type maps
    // and tagged with the System context. They stay null until initialize runs, so addBytesRead,
    // addBytesWritten and updateStatEnabled throw NullPointerException if called earlier.
    private MutableLongStatisticValue bytesReadStat;
    private MutableLongStatisticValue bytesWrittenStat;



    // Hands the statistics service to the superclass. Values are created later, by the create
    // methods, initialize and setTransactionEnabled.
    public PageStatistics(StatisticsService statistics) {
        super(statistics);
    }

    // Only enabled statistics get a value; returns null when none is enabled.
    @Override
    protected Map<Integer, Map<String, MutableLongStatisticValue>> createContextStats(String context) {

        // Each block below checks the three transaction flags of one page type, in the order
        // access, read, read time, and stores a value under the matching key only when that flag
        // is set. Every name used must have an entry in the enabled-flag map, or get returns null
        // and the chained get() throws NullPointerException. No write-side keys are added here, so
        // recordPageWritten and recordPageWriteTime have no per-context path.
        Map<Integer, Map<String, MutableLongStatisticValue>> pageTypesStats = Maps.newHashMap();
        Map<String, AtomicBoolean> enableMap = getEnabledFlags();
        Map<String, MutableLongStatisticValue> map;

        // map is reassigned to a fresh HashMap before each block, so a map already stored under
        // one page type is never touched by a later block.
        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_SUPERBLOCK_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_SUPERBLOCK_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_SUPERBLOCK_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_SUPERBLOCK_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_SUPERBLOCK_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_SUPERBLOCK_READ_TIME.getName(), context));
        // Worked case: with only the superblock read-time flag set, map holds just READ_TIME_KEY
        // and type 0 is stored. recordPageAccess for type 0 then finds the inner map, gets null
        // for ACCESS_KEY and counts only the system value. With none of the three flags set, key 0
        // is left out entirely.
        if (!map.isEmpty())
            pageTypesStats.put(0, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_BIGSTRING_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_BIGSTRING_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BIGSTRING_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_BIGSTRING_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BIGSTRING_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_BIGSTRING_READ_TIME.getName(), context));
        // The numbers here must agree with what pageTypeOf returns for the same names, and with
        // createStats; for example, bigstring is 7 in all three. If one mapping changes without
        // the others, enable calls and record calls address different inner maps.
        if (!map.isEmpty())
            pageTypesStats.put(7, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_BLOBINTERNAL_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_BLOBINTERNAL_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BLOBINTERNAL_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_BLOBINTERNAL_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BLOBINTERNAL_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_BLOBINTERNAL_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(9, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_BLOBLEAF_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_BLOBLEAF_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BLOBLEAF_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_BLOBLEAF_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_BLOBLEAF_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_BLOBLEAF_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(8, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_INDEXINTERNAL_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_INDEXINTERNAL_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_INDEXINTERNAL_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_INDEXINTERNAL_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_INDEXINTERNAL_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_INDEXINTERNAL_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(6, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_INDEXLEAF_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_INDEXLEAF_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_INDEXLEAF_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_INDEXLEAF_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_INDEXLEAF_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_INDEXLEAF_READ_TIME.getName(), context));

        if (!map.isEmpty())
            pageTypesStats.put(5, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_OBJECTOWNER_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_OBJECTOWNER_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OBJECTOWNER_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_OBJECTOWNER_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OBJECTOWNER_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_OBJECTOWNER_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(3, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_OBJECTS_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_OBJECTS_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OBJECTS_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_OBJECTS_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OBJECTS_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_OBJECTS_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(4, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_OTHER_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_OTHER_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OTHER_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_OTHER_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_OTHER_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_OTHER_READ_TIME.getName(), context));

        if (!map.isEmpty())
            pageTypesStats.put(2, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_TEMPORARY_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_TEMPORARY_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_TEMPORARY_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_TEMPORARY_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_TEMPORARY_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_TEMPORARY_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(1, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_INTERNAL_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_INTERNAL_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(11, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(12, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(12, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_ROOT_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_ROOT_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_ROOT_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_ROOT_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_CONCURRENT_ROOT_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_CONCURRENT_ROOT_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(10, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_ROOT_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_ROOT_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_ROOT_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_ROOT_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_ROOT_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_ROOT_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(13, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_INTERNAL_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_INTERNAL_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(14, map);

        map = newHashMap();
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_LEAF_ACCESS.getName()).get())
            map.put(ACCESS_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_LEAF_ACCESS.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_LEAF_READ.getName()).get())
            map.put(READ_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_LEAF_READ.getName(), context));
        if (enableMap.get(TRANSACTION_PAGE_NAMEBASE_LEAF_READ_TIME.getName()).get())
            map.put(READ_TIME_KEY, createStat(TRANSACTION_PAGE_NAMEBASE_LEAF_READ_TIME.getName(), context));
        if (!map.isEmpty())
            pageTypesStats.put(15, map);

        return pageTypesStats.isEmpty() ? null : pageTypesStats;
    }

    @Override
    protected Map<Integer, Map<String, MutableLongStatisticValue>> createStats() {
        // All system-wide values carry the context string System, the same one initialize gives
        // the two byte totals. They are created whatever the enabled flags say; the flags only
        // decide registration and whether record methods add to them.
        String context = "System";
        Map<Integer, Map<String, MutableLongStatisticValue>> pageTypesStats = Maps.newHashMap();
        Map<String, MutableLongStatisticValue> map;

        // Each of the sixteen blocks stores all five action keys, so for any page type 0 to 15 the
        // record methods can chain get(pageType).get(key) without a null check. A page type
        // outside that range has no entry, and the chain throws NullPointerException.
        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_SUPERBLOCK_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_SUPERBLOCK_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_SUPERBLOCK_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_SUPERBLOCK_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_SUPERBLOCK_WRITTEN.getName(), context));
        pageTypesStats.put(0, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_BIGSTRING_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_BIGSTRING_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_BIGSTRING_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_BIGSTRING_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_BIGSTRING_WRITTEN.getName(), context));
        pageTypesStats.put(7, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_BLOBINTERNAL_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_BLOBINTERNAL_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_BLOBINTERNAL_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_BLOBINTERNAL_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_BLOBINTERNAL_WRITTEN.getName(), context));
        pageTypesStats.put(9, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_BLOBLEAF_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_BLOBLEAF_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_BLOBLEAF_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_BLOBLEAF_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_BLOBLEAF_WRITTEN.getName(), context));
        pageTypesStats.put(8, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_INDEXINTERNAL_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_INDEXINTERNAL_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_INDEXINTERNAL_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_INDEXINTERNAL_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_INDEXINTERNAL_WRITTEN.getName(), context));
        pageTypesStats.put(6, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_INDEXLEAF_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_INDEXLEAF_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_INDEXLEAF_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_INDEXLEAF_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_INDEXLEAF_WRITTEN.getName(), context));
        pageTypesStats.put(5, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_OBJECTOWNER_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_OBJECTOWNER_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_OBJECTOWNER_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_OBJECTOWNER_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_OBJECTOWNER_WRITTEN.getName(), context));
        pageTypesStats.put(3, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_OBJECTS_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_OBJECTS_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_OBJECTS_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_OBJECTS_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_OBJECTS_WRITTEN.getName(), context));
        pageTypesStats.put(4, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_OTHER_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_OTHER_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_OTHER_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_OTHER_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_OTHER_WRITTEN.getName(), context));
        pageTypesStats.put(2, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_TEMPORARY_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_TEMPORARY_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_TEMPORARY_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_TEMPORARY_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_TEMPORARY_WRITTEN.getName(), context));
        pageTypesStats.put(1, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_CONCURRENT_INTERNAL_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_CONCURRENT_INTERNAL_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_INTERNAL_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITTEN.getName(), context));
        pageTypesStats.put(11, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_CONCURRENT_LEAF_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_CONCURRENT_LEAF_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_LEAF_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_LEAF_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_CONCURRENT_LEAF_WRITTEN.getName(), context));
        pageTypesStats.put(12, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_CONCURRENT_ROOT_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_CONCURRENT_ROOT_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_ROOT_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_CONCURRENT_ROOT_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_CONCURRENT_ROOT_WRITTEN.getName(), context));
        pageTypesStats.put(10, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_NAMEBASE_ROOT_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_NAMEBASE_ROOT_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_ROOT_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_ROOT_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_NAMEBASE_ROOT_WRITTEN.getName(), context));
        pageTypesStats.put(13, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_NAMEBASE_INTERNAL_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_NAMEBASE_INTERNAL_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_INTERNAL_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITTEN.getName(), context));
        pageTypesStats.put(14, map);

        map = newHashMap();
        map.put(ACCESS_KEY, createStat(SYSTEM_PAGE_NAMEBASE_LEAF_ACCESS.getName(), context));
        map.put(READ_KEY, createStat(SYSTEM_PAGE_NAMEBASE_LEAF_READ.getName(), context));
        map.put(READ_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_LEAF_READ_TIME.getName(), context));
        map.put(WRITE_TIME_KEY, createStat(SYSTEM_PAGE_NAMEBASE_LEAF_WRITE_TIME.getName(), context));
        map.put(WRITTEN_KEY, createStat(SYSTEM_PAGE_NAMEBASE_LEAF_WRITTEN.getName(), context));
        pageTypesStats.put(15, map);

        // The returned map has exactly sixteen entries, keys 0 through 15, each holding five
        // values.
        return pageTypesStats;
    }

    // Calls the superclass first, then creates the byte totals. It registers with the service only
    // those byte totals and system page values whose flags are set. Disabled values are still
    // created and kept, and updateStatEnabled registers them later if they are switched on.
    @Override
    public void initialize() {
        super.initialize();
        // Both totals are created unconditionally, so the later getName() calls on them in
        // addBytesRead, addBytesWritten and updateStatEnabled have an object to work on even when
        // disabled.
        bytesReadStat = createStat(SYSTEM_PAGE_BYTES_READ.getName(), "System");
        bytesWrittenStat = createStat(SYSTEM_PAGE_BYTES_WRITTEN.getName(),
                "System");
        // The flag lookup uses getName of the freshly created value. The enabled-flag map must
        // hold an entry under that name, or get returns null and the call throws
        // NullPointerException.
        if (getEnabledFlags().get(bytesReadStat.getName()).get()) {
            getService().register(bytesReadStat);
        }
        if (getEnabledFlags().get(bytesWrittenStat.getName()).get()) {
            getService().register(bytesWrittenStat);
        }

        // getSharedStats is read only after super.initialize has returned. Each inner map is
        // walked by value, and the flag check uses each value's own name.
        for (Map<String, MutableLongStatisticValue> pageTypeStats : getSharedStats().values()) {
            for (MutableLongStatisticValue pageTypeStat : pageTypeStats.values()) {
                if (getEnabledFlags().get(pageTypeStat.getName()).get())
                    getService().register(pageTypeStat);
            }
        }
    }

    // The superclass close runs first. The unregistering and releaseAllStats that follow happen
    // only while the service reports itself initialized; otherwise this method does nothing more.
    @Override
    public void close() {
        super.close();
        if (getService().isInitialized()) {
            getService().unregister(bytesReadStat);
            getService().unregister(bytesWrittenStat);

            // Every system page value is unregistered without consulting the enabled flags, so
            // disabled values go through unregister as well.
            for (Map<String, MutableLongStatisticValue> pageTypeStats : getSharedStats().values()) {
                for (MutableLongStatisticValue pageTypeStat : pageTypeStats.values()) {
                    getService().unregister(pageTypeStat);
                }
            }

            releaseAllStats();
        }
    }

    // Adds one to the access count of a page type. The context path is taken only when the
    // context, the page type and the access key all have entries, so contexts without stats fall
    // through silently. The system counter is then incremented with no flag check, unlike the read
    // and write paths below. If pageType is not 0 to 15, that increment throws
    // NullPointerException.
    public void recordPageAccess(String sessionContext, int pageType) {
        Map<Integer, Map<String, MutableLongStatisticValue>> transactionPagesStats = getStats(sessionContext);
        if (transactionPagesStats != null) {
            Map<String, MutableLongStatisticValue> transactionPageStats = transactionPagesStats.get(pageType);
            if (transactionPageStats != null) {
                MutableLongStatisticValue transactionPageStat = transactionPageStats.get(ACCESS_KEY);
                if (transactionPageStat != null) {
                    transactionPageStat.increment();
                }
            }
        }

        getSharedStats().get(pageType).get(ACCESS_KEY).increment();
    }

    // Adds a page's byte count to the read values. The context value needs no flag check because
    // context maps hold only values that were enabled when created. The system map holds every
    // value, so its flag is checked before adding. Example: a read of 8192 bytes on type 5 with
    // all flags set adds 8192 to the context READ value, the system type-5 READ value and the byte
    // total.
    public void recordPageRead(String sessionContext, int pageType, long bytesRead) {
        Map<Integer, Map<String, MutableLongStatisticValue>> transactionPagesStats = getStats(sessionContext);
        if (transactionPagesStats != null) {
            Map<String, MutableLongStatisticValue> transactionPageStats = transactionPagesStats.get(pageType);
            if (transactionPageStats != null) {
                MutableLongStatisticValue transactionPageStat = transactionPageStats.get(READ_KEY);
                if (transactionPageStat != null) {
                    transactionPageStat.add(bytesRead);
                }
            }
        }

        if (getEnabledFlags().get(getSharedStats().get(pageType).get(READ_KEY).getName()).get())
            getSharedStats().get(pageType).get(READ_KEY).add(bytesRead);
        // The total is updated whatever the per-type flag says; addBytesRead applies the total's
        // own flag.
        addBytesRead(bytesRead);
    }

    // Writes carry no session context, so only the system written value for the type and the
    // written-bytes total are updated, each under its own flag.
    public void recordPageWritten(int pageType, long bytesWritten) {
        if (getEnabledFlags().get(getSharedStats().get(pageType).get(WRITTEN_KEY).getName()).get())
            getSharedStats().get(pageType).get(WRITTEN_KEY).add(bytesWritten);
        addBytesWritten(bytesWritten);

    }

    // Follows the same pattern as recordPageRead, but adds duration to READ_TIME_KEY values
    // instead of bytes, and nothing goes to the byte totals. The duration is added unchanged, in
    // whatever unit the caller passes.
    public void recordPageReadTime(String sessionContext, int pageType, long duration) {
        Map<Integer, Map<String, MutableLongStatisticValue>> transactionPagesStats = getStats(sessionContext);
        if (transactionPagesStats != null) {
            Map<String, MutableLongStatisticValue> transactionPageStats = transactionPagesStats.get(pageType);
            if (transactionPageStats != null) {
                MutableLongStatisticValue transactionPageStat = transactionPageStats.get(READ_TIME_KEY);
                if (transactionPageStat != null) {
                    transactionPageStat.add(duration);
                }
            }
        }

        if (getEnabledFlags().get(getSharedStats().get(pageType).get(READ_TIME_KEY).getName()).get())
            getSharedStats().get(pageType).get(READ_TIME_KEY).add(duration);
    }

    // System-only counterpart of recordPageReadTime. Like recordPageWritten, it has no context
    // path.
    public void recordPageWriteTime(int pageType, long duration) {
        if (getEnabledFlags().get(getSharedStats().get(pageType).get(WRITE_TIME_KEY).getName()).get())
            getSharedStats().get(pageType).get(WRITE_TIME_KEY).add(duration);
    }

    // Checks the total's flag on every call, so toggling that flag through setSystemEnabled takes
    // effect on the next read without recreating the counter.
    private void addBytesRead(long bytesRead) {
        if (getEnabledFlags().get(bytesReadStat.getName()).get())
            bytesReadStat.add(bytesRead);
    }

    // Mirrors addBytesRead for the written total, with its own independent flag.
    private void addBytesWritten(long bytesWritten) {
        if (getEnabledFlags().get(bytesWrittenStat.getName()).get())
            bytesWrittenStat.add(bytesWritten);
    }

    // Unregisters every value of one context map, with no flag check. Context maps contain only
    // values created while enabled, and setTransactionEnabled removes a value from its map when
    // disabling it.
    @Override
    protected void releaseStats(Map<Integer, Map<String, MutableLongStatisticValue>> transactionStats) {
        for (Map<String, MutableLongStatisticValue> pageTypeStats : transactionStats.values()) {
            for (MutableLongStatisticValue pageTypeStat : pageTypeStats.values()) {
                getService().unregister(pageTypeStat);
            }
        }
    }

    // Registers every value in one context map without checking flags. The map's contents alone
    // decide what is registered: createContextStats never adds disabled values, and
    // setTransactionEnabled removes them.
    @Override
    protected void activateStats(Map<Integer, Map<String, MutableLongStatisticValue>> transactionStats) {
        for (Map<String, MutableLongStatisticValue> pageTypeStats : transactionStats.values()) {
            for (MutableLongStatisticValue pageTypeStat : pageTypeStats.values()) {
                getService().register(pageTypeStat);
            }
        }
    }

    // Switches system-wide values on or off by name. The raw Collection is cast to
    // Collection<String>, so an element that is not a String throws ClassCastException when the
    // loop reaches it. Names earlier in the collection have already been applied by then.
    @Override
    protected void setSystemEnabled(Collection updatedValues, boolean enable) {
        for (String updatedValue : (Collection<String>) updatedValues) {
            // updateStatEnabled must run before the flag is set. It compares the old flag with the
            // requested state and registers or unregisters a page value only on a change; setting
            // the flag first would make both comparisons fail, so nothing would be registered.
            updateStatEnabled(enable, updatedValue,
                    getSharedStats());
            // The stored flag is what the record methods and the addBytes methods read on every
            // call, so the new state applies from their next call on.
            getEnabledFlags().get(updatedValue).set(enable);
        }
    }

    // Turns named values on or off for one context only. For each name it finds the page type and
    // action key, creates missing maps on the way, and then either creates and registers or
    // removes and unregisters the one value under that key. Enabled flags are neither read nor
    // written here, so a context value can be on while its system flag is off, and the reverse.
    @Override
    protected void setTransactionEnabled(Collection updatedValues, String context, boolean enable) {
        for (String updatedValue : (Collection<String>) updatedValues) {
            // pageTypeOf runs before any map is touched. A name matching none of its substrings
            // throws MinetraException with nothing changed for that name, but names earlier in the
            // collection keep their changes.
            int pageType = pageTypeOf(updatedValue);
            Map<Integer, Map<String, MutableLongStatisticValue>> transPagesStats = getStats(context);


            // With no stats yet for the context, disabling is a no-op. Enabling stores a fresh map
            // with putStats; the value is then created and registered as below.
            if (transPagesStats == null && enable){
                transPagesStats = newHashMap();
                putStats(context, transPagesStats);
            }
            if (transPagesStats != null){
                // pageActionOf falls back to WRITTEN_KEY for an unrecognised suffix, so any name
                // that passes pageTypeOf produces some key.
                String pageAction = pageActionOf(updatedValue);
                Map<String, MutableLongStatisticValue> transPageStats = transPagesStats.get(pageType);
                // This also runs when disabling, so disabling a value for a page type with no
                // inner map leaves an empty map under that type. Record methods then find the map,
                // get null for the key and skip it.
                if (transPageStats == null) {
                    transPageStats = newHashMap();
                    transPagesStats.put(pageType, transPageStats);
                }
                MutableLongStatisticValue pageStat = transPageStats.get(pageAction);
                // There are four cases. Missing and enabling creates, stores and registers a new
                // value. Present and disabling removes and unregisters it. Present and enabling,
                // or missing and disabling, does nothing, so repeating a call has no further
                // effect.
                if(pageStat == null && enable){
                    pageStat = createStat(updatedValue, context);
                    transPageStats.put(pageAction, pageStat);
                    getService().register(pageStat);
                }
                else if (pageStat != null && !enable) {
                    // The value leaves the map before it is unregistered, so a later activateStats
                    // or releaseStats on this map no longer sees it.
                    transPageStats.remove(pageAction);
                    getService().unregister(pageStat);
                }
            }
        }
    }

    // Maps a statistic name to the action key used in the per-page-type maps.
    private String pageActionOf(String statName) {
        // The match ignores case and is by suffix. endsWith("READ") is false for names ending in
        // READTIME, so the order of those two tests does not matter. There is no error branch
        // here; anything unmatched maps to WRITTEN_KEY.
        statName = statName.toUpperCase(Locale.ROOT);
        // Worked cases: a name ending in access upper-cases to end with ACCESS and returns
        // ACCESS_KEY. One ending in writetime fails the first three tests and returns
        // WRITE_TIME_KEY. One ending in written, or in anything else, returns WRITTEN_KEY.
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        if(statName.endsWith("ACCESS"))
            return ACCESS_KEY;
        else if(statName.endsWith("READ"))
            return READ_KEY;
        else if(statName.endsWith("READTIME"))
            return READ_TIME_KEY;
        else if(statName.endsWith("WRITETIME"))
            return WRITE_TIME_KEY;
        else
            return WRITTEN_KEY;
    }

    // Registers or unregisters one system value with the service when its enabled state changes.
    // The two byte totals are matched by name first and passed to setLongValueEnabled, returning
    // before pageTypeOf, so their names never reach the page-type lookup.
    private void updateStatEnabled(boolean enable, String updatedValue, Map<Integer, Map<String, MutableLongStatisticValue>> map) {
        if (bytesReadStat.getName().equals(updatedValue)) {
            setLongValueEnabled(bytesReadStat, enable);
            return;
        }
        if (bytesWrittenStat.getName().equals(updatedValue)) {
            setLongValueEnabled(bytesWrittenStat, enable);
            return;
        }
        // Worked case: enabling a value whose flag is false looks up its page type, scans that
        // type's five system values for the one with the same name, registers it and stops.
        // Enabling it again finds the flag already true and does nothing. If no value in that
        // type's map carries the name, neither branch registers or unregisters anything.
        int pageType = pageTypeOf(updatedValue);
        if (!getEnabledFlags().get(updatedValue).get() && enable) {
            for (MutableLongStatisticValue pageStat : map.get(pageType).values()) {
                if (pageStat.getName().equals(updatedValue)) {
                    getService().register(pageStat);
                    return;
                }
            }
        } else if (getEnabledFlags().get(updatedValue).get() && !enable) {
            // The disable branch mirrors the enable branch. It runs only while the flag is still
            // true, so a switched-off value is unregistered once rather than on every repeated
            // disable.
            for (MutableLongStatisticValue pageStat : map.get(pageType).values()) {
                if (pageStat.getName().equals(updatedValue)) {
                    getService().unregister(pageStat);
                    return;
                }
            }
        }
    }

    // Maps a statistic name to its numeric page type.
    private int pageTypeOf(String statName) {
        // The first matching substring wins, and the match is case-sensitive. A name matching none
        // of these throws MinetraException 9901 instead of returning a default type.
        if (statName.contains("blobleaf")) return 8;
        else if (statName.contains("indexinternal")) return 6;
        else if (statName.contains("indexleaf")) return 5;
        else if (statName.contains("objects")) return 4;
        else if (statName.contains("temporary")) return 1;
        else if (statName.contains("concurrent.internal")) return 11;
        else if (statName.contains("concurrent.root")) return 10;
        else if (statName.contains("concurrent.leaf")) return 12;
        else if (statName.contains("bigstring")) return 7;
        else if (statName.contains("blobinternal")) return 9;
        else if (statName.contains("namebase.leaf")) return 15;
        else if (statName.contains("namebase.internal")) return 14;
        else if (statName.contains("namebase.root")) return 13;
        else if (statName.contains("other")) return 2;
        else if (statName.contains("objectowner")) return 3;
        else if (statName.contains("superblock")) return 0;

        else throw new MinetraException(MinetraException.MINETRA_STATISTICS_OPERATION_ERROR, "Tried to map none existing page statistic value name: " + statName);
    }

    // Each call builds a new value object, so the system map, each context map and the byte totals
    // hold separate counters even when they share a name and context.
    private MutableLongStatisticValue createStat(String valueName, String context) {
        return new MutableLongStatisticValue(valueName, context);
    }

}
