/*
 * Declares the fixed catalogue of statistics the database reports, as one enum whose constants
 * each bind a dotted string key, a value type from MinetraStatisticValueIf.ValueType, one of two
 * permission levels and an integer capacity. Callers read these four values through plain getters;
 * nothing here computes or checks anything. Entries fall into query, index, buffer pool,
 * transaction, log, page, system, replicator and test groups. Every system-scale and replicator
 * entry pairs SUPERUSE with capacity 1, while query, index and per-transaction entries use
 * capacity 50. All enum fields are final and set once by the constructor, so the catalogue cannot
 * change after class initialization.
 */
package com.minetra.statistics.core;

import com.minetra.statistics.interfaces.MinetraStatisticValueIf;

/**
 * Holder for static members only: the class is final and its single constructor is private, so it
 * can be neither subclassed nor instantiated, and every member is reached through the class name,
 * for example StatisticsConstants.Info.SYSTEM_COMMITS.
 */
public final class StatisticsConstants {

    /**
     * A String constant initialised from a literal is a compile-time constant, so its value is
     * copied into any class that refers to it when that class is built; a change here reaches
     * those classes only after they are rebuilt too.
     */
    public static final String SYSTEM_NAME = "System";

    /**
     * Exactly two levels exist, and every Info constant carries one of them through getPermission.
     * The enum itself encodes no ranking between USER and SUPERUSE beyond declaration order, so
     * any comparison between them has to be written by the caller.
     */
    public enum Permission {USER, SUPERUSE}

    /**
     * Used by query, index and the transaction statistics, the transaction-scale page counters
     * included.
     */
    private static final int DEFAULT_CAPACITY = 50;
    /**
     * Capacity given to every SYSTEM_* and REPLICATOR_* entry, so for example
     * SYSTEM_COMMITS.getCapacity() returns 1 while TRANSACTION_ID.getCapacity() returns 50. Both
     * capacity constants are private, so outside code can see these numbers only through
     * getCapacity.
     */
    private static final int SMALL_CAPACITY = 1;

    /**
     * All statistics information exposed by the database. Each statistic has a
     * name, value type, retrieval permission and a capacity.
     */
    public enum Info {
        // Query statistic names.
        QUERY_OPTIMIZER("xdb.xquery.transaction.debug.optimizer", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        /**
         * All eight query entries use USER permission and capacity 50; six are STRING, QUERY_START
         * is a TIME_STAMP and QUERY_TIME_TO_FIRST_RESULT is a LONG. Their keys share the prefix
         * xdb.xquery.transaction, and five of them add a further debug segment.
         */
        QUERY_PLAN("xdb.xquery.transaction.debug.queryplan", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        QUERY_INDEX("xdb.xquery.transaction.debug.index", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        QUERY_PATH_EXPRESSION("xdb.xquery.transaction.debug.pathexpression", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        /**
         * The key for QUERY_TEXT ends in debug.query, not in text, so a key cannot be derived from
         * a constant identifier; always read it through getName.
         */
        QUERY_TEXT("xdb.xquery.transaction.debug.query", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        QUERY_INDEX_USED("xdb.xquery.transaction.indexesused", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        /**
         * This key and the one on TRANSACTION_START differ only by the xquery segment,
         * xdb.xquery.transaction.start against xdb.transaction.start; both are TIME_STAMP, so a
         * lookup by key must match the whole string and not a suffix.
         */
        QUERY_START("xdb.xquery.transaction.start", MinetraStatisticValueIf.ValueType.TIME_STAMP, Permission.USER, DEFAULT_CAPACITY),
        QUERY_TIME_TO_FIRST_RESULT("xdb.xquery.transaction.timetofirstresult", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),

        // Index statistic names.
        INDEX_NAME("xdb.index.name", MinetraStatisticValueIf.ValueType.STRING, Permission.SUPERUSE, DEFAULT_CAPACITY),
        /**
         * All five index entries use SUPERUSE with capacity 50, unlike the other capacity-50
         * groups above, which use USER. Name and owner are STRING; pagesread, pageswritten and
         * scans are LONG.
         */
        INDEX_OWNER("xdb.index.owner", MinetraStatisticValueIf.ValueType.STRING, Permission.SUPERUSE, DEFAULT_CAPACITY),
        INDEX_PAGES_READ("xdb.index.pagesread", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        INDEX_PAGES_WRITTEN("xdb.index.pageswritten", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        INDEX_SCANS("xdb.index.scans", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        // Buffer pool counters on per transaction scale.
        TRANSACTION_HIT_COUNT("xdb.bufferpool.transaction.hits", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),
        /**
         * The per-transaction hit and miss counters are LONG with USER permission and capacity 50;
         * their system-scale counterparts further down carry the bufferpool.system keys, SUPERUSE
         * and capacity 1, so the two scales are separate entries and neither is derived from the
         * other.
         */
        TRANSACTION_MISS_COUNT("xdb.bufferpool.transaction.misses", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),

        // Transaction statistic names.
        TRANSACTION_USER("xdb.transaction.user", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        /**
         * Descriptive transaction attributes. These five are STRING entries with USER permission
         * and capacity 50, like all transaction entries until the page counters.
         */
        TRANSACTION_DATABASE("xdb.transaction.database", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_ADDRESS("xdb.transaction.address", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_NODE("xdb.transaction.node", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_STATE("xdb.transaction.state", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),

        /**
         * The only BOOLEAN entries outside the test group are TRANSACTION_READONLY,
         * TRANSACTION_SYSTEM and TEST_STAT_1 and TEST_STAT_3.
         */
        TRANSACTION_READONLY("xdb.transaction.readonly", MinetraStatisticValueIf.ValueType.BOOLEAN, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_SYSTEM("xdb.transaction.system", MinetraStatisticValueIf.ValueType.BOOLEAN, Permission.USER, DEFAULT_CAPACITY),

        /**
         * Start and end are TIME_STAMP values while TRANSACTION_ID is a LONG and
         * TRANSACTION_JOINED_THREAD is a STRING, so code that reads these entries has to branch on
         * getType rather than assume one value kind per group.
         */
        TRANSACTION_START("xdb.transaction.start", MinetraStatisticValueIf.ValueType.TIME_STAMP, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_JOINED_THREAD("xdb.transaction.joinedthread", MinetraStatisticValueIf.ValueType.STRING, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_ID("xdb.transaction.id", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_END("xdb.transaction.end", MinetraStatisticValueIf.ValueType.TIME_STAMP, Permission.USER, DEFAULT_CAPACITY),

        /**
         * Transaction-scale log byte counters use keys of the form xdb.log.transaction.*,
         * mirroring xdb.log.system.* on SYSTEM_LOG_BYTES_WRITTEN and SYSTEM_LOG_BYTES_READ; both
         * pairs are LONG, but these use USER and capacity 50, the system pair SUPERUSE and
         * capacity 1.
         */
        TRANSACTION_LOG_BYTES_WRITTEN("xdb.log.transaction.bytewrite", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),
        TRANSACTION_LOG_BYTES_READ("xdb.log.transaction.byteread", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),

        // Rollback and commit timings on transaction scale.
        TRANSACTION_ROLLBACK_TIME("xdb.transaction.rollbacktime", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),
        /**
         * Rollback and commit times are LONG entries with USER permission and capacity 50, the
         * last USER entries before the test group.
         */
        TRANSACTION_COMMIT_TIME("xdb.transaction.committime", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, DEFAULT_CAPACITY),

        // Page counters on system scale.
        SYSTEM_PAGE_SUPERBLOCK_ACCESS("xdb.page.system.superblock.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * System page counters come in blocks of five per page kind, namely access, read, written,
         * readtime and writetime, with keys xdb.page.system.<kind>.<measure>. With sixteen kinds
         * that makes eighty entries, every one LONG, SUPERUSE and capacity 1. A new page kind
         * needs all five entries here and three in the transaction block below.
         */
        SYSTEM_PAGE_SUPERBLOCK_READ("xdb.page.system.superblock.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_SUPERBLOCK_WRITTEN("xdb.page.system.superblock.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_SUPERBLOCK_READ_TIME("xdb.page.system.superblock.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_SUPERBLOCK_WRITE_TIME("xdb.page.system.superblock.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_OTHER_ACCESS("xdb.page.system.other.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OTHER_READ("xdb.page.system.other.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OTHER_WRITTEN("xdb.page.system.other.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OTHER_READ_TIME("xdb.page.system.other.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OTHER_WRITE_TIME("xdb.page.system.other.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_TEMPORARY_ACCESS("xdb.page.system.temporary.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_TEMPORARY_READ("xdb.page.system.temporary.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_TEMPORARY_WRITTEN("xdb.page.system.temporary.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_TEMPORARY_READ_TIME("xdb.page.system.temporary.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_TEMPORARY_WRITE_TIME("xdb.page.system.temporary.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_OBJECTOWNER_ACCESS("xdb.page.system.objectowner.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTOWNER_READ("xdb.page.system.objectowner.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTOWNER_WRITTEN("xdb.page.system.objectowner.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTOWNER_READ_TIME("xdb.page.system.objectowner.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTOWNER_WRITE_TIME("xdb.page.system.objectowner.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_OBJECTS_ACCESS("xdb.page.system.objects.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTS_READ("xdb.page.system.objects.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTS_WRITTEN("xdb.page.system.objects.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTS_READ_TIME("xdb.page.system.objects.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_OBJECTS_WRITE_TIME("xdb.page.system.objects.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_INDEXLEAF_ACCESS("xdb.page.system.indexleaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXLEAF_READ("xdb.page.system.indexleaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXLEAF_WRITTEN("xdb.page.system.indexleaf.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXLEAF_READ_TIME("xdb.page.system.indexleaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXLEAF_WRITE_TIME("xdb.page.system.indexleaf.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_INDEXINTERNAL_ACCESS("xdb.page.system.indexinternal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXINTERNAL_READ("xdb.page.system.indexinternal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXINTERNAL_WRITTEN("xdb.page.system.indexinternal.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXINTERNAL_READ_TIME("xdb.page.system.indexinternal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_INDEXINTERNAL_WRITE_TIME("xdb.page.system.indexinternal.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_BIGSTRING_ACCESS("xdb.page.system.bigstring.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BIGSTRING_READ("xdb.page.system.bigstring.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BIGSTRING_WRITTEN("xdb.page.system.bigstring.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BIGSTRING_READ_TIME("xdb.page.system.bigstring.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BIGSTRING_WRITE_TIME("xdb.page.system.bigstring.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_BLOBLEAF_ACCESS("xdb.page.system.blobleaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBLEAF_READ("xdb.page.system.blobleaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBLEAF_WRITTEN("xdb.page.system.blobleaf.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBLEAF_READ_TIME("xdb.page.system.blobleaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBLEAF_WRITE_TIME("xdb.page.system.blobleaf.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_BLOBINTERNAL_ACCESS("xdb.page.system.blobinternal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBINTERNAL_READ("xdb.page.system.blobinternal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBINTERNAL_WRITTEN("xdb.page.system.blobinternal.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBINTERNAL_READ_TIME("xdb.page.system.blobinternal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_BLOBINTERNAL_WRITE_TIME("xdb.page.system.blobinternal.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        /**
         * The concurrent and namebase kinds use a two-part kind, root, internal or leaf, so their
         * keys have one more dot-separated segment, for example
         * xdb.page.system.concurrent.root.access has six segments against five for
         * xdb.page.system.superblock.access; code that splits keys on dots cannot assume a fixed
         * segment count.
         */
        SYSTEM_PAGE_CONCURRENT_ROOT_ACCESS("xdb.page.system.concurrent.root.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_ROOT_READ("xdb.page.system.concurrent.root.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_ROOT_WRITTEN("xdb.page.system.concurrent.root.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_ROOT_READ_TIME("xdb.page.system.concurrent.root.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_ROOT_WRITE_TIME("xdb.page.system.concurrent.root.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_CONCURRENT_INTERNAL_ACCESS("xdb.page.system.concurrent.internal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_INTERNAL_READ("xdb.page.system.concurrent.internal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITTEN("xdb.page.system.concurrent.internal.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_INTERNAL_READ_TIME("xdb.page.system.concurrent.internal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_INTERNAL_WRITE_TIME("xdb.page.system.concurrent.internal.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_CONCURRENT_LEAF_ACCESS("xdb.page.system.concurrent.leaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_LEAF_READ("xdb.page.system.concurrent.leaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_LEAF_WRITTEN("xdb.page.system.concurrent.leaf.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_LEAF_READ_TIME("xdb.page.system.concurrent.leaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_CONCURRENT_LEAF_WRITE_TIME("xdb.page.system.concurrent.leaf.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        /**
         * Namebase blocks follow the same three-part root, internal and leaf layout as the
         * concurrent blocks above, five entries each.
         */
        SYSTEM_PAGE_NAMEBASE_ROOT_ACCESS("xdb.page.system.namebase.root.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_ROOT_READ("xdb.page.system.namebase.root.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_ROOT_WRITTEN("xdb.page.system.namebase.root.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_ROOT_READ_TIME("xdb.page.system.namebase.root.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_ROOT_WRITE_TIME("xdb.page.system.namebase.root.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_NAMEBASE_INTERNAL_ACCESS("xdb.page.system.namebase.internal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_INTERNAL_READ("xdb.page.system.namebase.internal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITTEN("xdb.page.system.namebase.internal.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_INTERNAL_READ_TIME("xdb.page.system.namebase.internal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_INTERNAL_WRITE_TIME("xdb.page.system.namebase.internal.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        SYSTEM_PAGE_NAMEBASE_LEAF_ACCESS("xdb.page.system.namebase.leaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_LEAF_READ("xdb.page.system.namebase.leaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_LEAF_WRITTEN("xdb.page.system.namebase.leaf.written", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_LEAF_READ_TIME("xdb.page.system.namebase.leaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_PAGE_NAMEBASE_LEAF_WRITE_TIME("xdb.page.system.namebase.leaf.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        // Page counters on transaction scale.
        TRANSACTION_PAGE_SUPERBLOCK_ACCESS("xdb.page.transaction.superblock.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        /**
         * Transaction page counters have only three entries per kind, namely access, read and
         * readtime, with no written or writetime variant. Over sixteen kinds that is forty-eight
         * entries, all LONG with capacity 50 but SUPERUSE permission, unlike the other
         * per-transaction entries, which are USER.
         */
        TRANSACTION_PAGE_SUPERBLOCK_READ("xdb.page.transaction.superblock.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_SUPERBLOCK_READ_TIME("xdb.page.transaction.superblock.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_OTHER_ACCESS("xdb.page.transaction.other.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OTHER_READ("xdb.page.transaction.other.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OTHER_READ_TIME("xdb.page.transaction.other.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_TEMPORARY_ACCESS("xdb.page.transaction.temporary.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_TEMPORARY_READ("xdb.page.transaction.temporary.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_TEMPORARY_READ_TIME("xdb.page.transaction.temporary.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_OBJECTOWNER_ACCESS("xdb.page.transaction.objectowner.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OBJECTOWNER_READ("xdb.page.transaction.objectowner.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OBJECTOWNER_READ_TIME("xdb.page.transaction.objectowner.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_OBJECTS_ACCESS("xdb.page.transaction.objects.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OBJECTS_READ("xdb.page.transaction.objects.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_OBJECTS_READ_TIME("xdb.page.transaction.objects.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_INDEXLEAF_ACCESS("xdb.page.transaction.indexleaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_INDEXLEAF_READ("xdb.page.transaction.indexleaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_INDEXLEAF_READ_TIME("xdb.page.transaction.indexleaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_INDEXINTERNAL_ACCESS("xdb.page.transaction.indexinternal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_INDEXINTERNAL_READ("xdb.page.transaction.indexinternal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_INDEXINTERNAL_READ_TIME("xdb.page.transaction.indexinternal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_BIGSTRING_ACCESS("xdb.page.transaction.bigstring.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BIGSTRING_READ("xdb.page.transaction.bigstring.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BIGSTRING_READ_TIME("xdb.page.transaction.bigstring.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_BLOBLEAF_ACCESS("xdb.page.transaction.blobleaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BLOBLEAF_READ("xdb.page.transaction.blobleaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BLOBLEAF_READ_TIME("xdb.page.transaction.blobleaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_BLOBINTERNAL_ACCESS("xdb.page.transaction.blobinternal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BLOBINTERNAL_READ("xdb.page.transaction.blobinternal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_BLOBINTERNAL_READ_TIME("xdb.page.transaction.blobinternal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        /**
         * Concurrent kinds here also carry the two-part root, internal or leaf segment, giving
         * keys such as xdb.page.transaction.concurrent.root.access.
         */
        TRANSACTION_PAGE_CONCURRENT_ROOT_ACCESS("xdb.page.transaction.concurrent.root.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_ROOT_READ("xdb.page.transaction.concurrent.root.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_ROOT_READ_TIME("xdb.page.transaction.concurrent.root.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_CONCURRENT_INTERNAL_ACCESS("xdb.page.transaction.concurrent.internal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ("xdb.page.transaction.concurrent.internal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_INTERNAL_READ_TIME("xdb.page.transaction.concurrent.internal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_CONCURRENT_LEAF_ACCESS("xdb.page.transaction.concurrent.leaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_LEAF_READ("xdb.page.transaction.concurrent.leaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_CONCURRENT_LEAF_READ_TIME("xdb.page.transaction.concurrent.leaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_NAMEBASE_ROOT_ACCESS("xdb.page.transaction.namebase.root.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_ROOT_READ("xdb.page.transaction.namebase.root.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_ROOT_READ_TIME("xdb.page.transaction.namebase.root.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_NAMEBASE_INTERNAL_ACCESS("xdb.page.transaction.namebase.internal.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ("xdb.page.transaction.namebase.internal.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_INTERNAL_READ_TIME("xdb.page.transaction.namebase.internal.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        TRANSACTION_PAGE_NAMEBASE_LEAF_ACCESS("xdb.page.transaction.namebase.leaf.access", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_LEAF_READ("xdb.page.transaction.namebase.leaf.read", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),
        TRANSACTION_PAGE_NAMEBASE_LEAF_READ_TIME("xdb.page.transaction.namebase.leaf.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, DEFAULT_CAPACITY),

        // Log counters on system scale.
        SYSTEM_LOG_BYTES_WRITTEN("xdb.log.system.bytewrite", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * System-scale log byte counters, LONG with SUPERUSE and capacity 1; the key puts log
         * before system, as in xdb.log.system.byteread.
         */
        SYSTEM_LOG_BYTES_READ("xdb.log.system.byteread", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        // Page file counters on system scale.
        SYSTEM_PAGE_BYTES_WRITTEN("xdb.page.system.bytewrite", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * These page file byte counters share the prefix xdb.page.system with the eighty per-kind
         * page counters but have no kind segment, so a prefix match on xdb.page.system selects
         * both sets.
         */
        SYSTEM_PAGE_BYTES_READ("xdb.page.system.byteread", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        // System counters.
        SYSTEM_CHECKPOINTS("xdb.system.checkpoints", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * System-wide counters, each LONG with SUPERUSE and capacity 1, with keys of the form
         * xdb.system.<counter>.
         */
        SYSTEM_ROLLBACKS("xdb.system.rollbacks", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_COMMITS("xdb.system.commits", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_RECEIVERS("xdb.system.receivers", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_SESSIONS("xdb.system.sessions", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_TRANSACTIONS("xdb.system.transactions", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_BLOCKED_TRANSACTION("xdb.system.blockedtransaction", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_DEADLOCKS("xdb.system.deadlocks", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * Replicator keys start with xdb.replicator.system, not xdb.system, so a match on the
         * xdb.system prefix misses them. Two are LONG and the master address is STRING, all
         * SUPERUSE with capacity 1.
         */
        REPLICATOR_LAST_RECIEVED_LSN("xdb.replicator.system.lastreceivedlsn", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        REPLICATOR_LAST_REDO_LSN("xdb.replicator.system.lastredonelsn", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        REPLICATOR_MASTER_ADDRESS("xdb.replicator.system.masteraddress", MinetraStatisticValueIf.ValueType.STRING, Permission.SUPERUSE, SMALL_CAPACITY),

        /**
         * STRING entry under the xdb.system prefix, among the system counters, which are otherwise
         * LONG.
         */
        SYSTEM_REPLICAIDS("xdb.system.replicaids", MinetraStatisticValueIf.ValueType.STRING, Permission.SUPERUSE, SMALL_CAPACITY),

        // Buffer pool counters on system scale.
        SYSTEM_HIT_COUNT("xdb.bufferpool.system.hits", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * Hits, misses and size of the buffer pool at system scale, all LONG with SUPERUSE and
         * capacity 1.
         */
        SYSTEM_MISS_COUNT("xdb.bufferpool.system.misses", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        SYSTEM_CACHE_SIZE("xdb.bufferpool.system.size", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        // Log timings on system scale.
        SYSTEM_LOG_WRITE_TIME("xdb.system.log.writetime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),
        /**
         * Log timing keys use the order xdb.system.log.*, whereas the log byte counters use
         * xdb.log.system.*, so the two groups cannot be selected by one shared prefix.
         */
        SYSTEM_LOG_READ_TIME("xdb.system.log.readtime", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, SMALL_CAPACITY),

        // CPU usage on system scale.
        SYSTEM_CPU_USAGE("xdb.system.thread.cpu_usage", MinetraStatisticValueIf.ValueType.DOUBLE, Permission.SUPERUSE, SMALL_CAPACITY),

        // Test statistics.
        TEST_STAT_1("xdb.test.stat.1", MinetraStatisticValueIf.ValueType.BOOLEAN, Permission.USER, 5),
        /**
         * Test entries take literal capacities, 5 for TEST_STAT_1 and 10000 for the other three,
         * and are the only entries whose capacity is neither 1 nor 50. They mix BOOLEAN and LONG
         * types with both permission levels. SYSTEM_CPU_USAGE, just above, is the only DOUBLE
         * entry.
         */
        TEST_STAT_2("xdb.test.stat.2", MinetraStatisticValueIf.ValueType.LONG, Permission.SUPERUSE, 10000),
        TEST_STAT_3("xdb.test.stat.3", MinetraStatisticValueIf.ValueType.BOOLEAN, Permission.SUPERUSE, 10000),
        /**
         * The semicolon closes the constant list, so a new entry goes before it, separated by
         * commas. values() and ordinal() follow declaration order, so inserting an entry in the
         * middle shifts the ordinal of every later constant.
         */
        TEST_STAT_4("xdb.test.stat.4", MinetraStatisticValueIf.ValueType.LONG, Permission.USER, 10000);

        /**
         * Dotted key returned by getName. It is separate from the enum's own name(), which still
         * returns the constant identifier such as QUERY_TEXT, so the two methods give different
         * strings for the same constant.
         */
        private final String name;
        /**
         * Declared value kind; across the entries shown it is STRING, LONG, BOOLEAN, TIME_STAMP or
         * DOUBLE.
         */
        private final MinetraStatisticValueIf.ValueType type;
        /**
         * Access level recorded for the entry, always one of the two Permission values.
         */
        private final Permission permission;
        /**
         * Stored as given, without any range check; the values used here are 1, 5, 50 and 10000.
         */
        private final int capacity;

        /**
         * Enum constructors are implicitly private, so this runs only once for each constant,
         * while the enum class is initialised. It copies its arguments without validation, so a
         * null type or permission, or a zero or negative capacity, would be stored unchanged.
         */
        Info(String name, MinetraStatisticValueIf.ValueType type, Permission permission, int capacity) {
            this.name = name;
            this.type = type;
            this.permission = permission;
            this.capacity = capacity;
        }

        /**
         * Returns the dotted key, for example xdb.system.commits for SYSTEM_COMMITS, and not the
         * identifier that Enum.name() gives.
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the value kind recorded for the entry, for example TIME_STAMP for
         * TRANSACTION_START and DOUBLE for SYSTEM_CPU_USAGE.
         */
        public MinetraStatisticValueIf.ValueType getType() {
            return type;
        }

        /**
         * Returns the recorded level; for instance INDEX_SCANS gives SUPERUSE while TRANSACTION_ID
         * gives USER.
         */
        public Permission getPermission() {
            return permission;
        }

        /**
         * Returns the stored number unchanged: 1 for system-scale and replicator entries, 50 for
         * query, index and per-transaction entries, 5 or 10000 for the test entries.
         */
        public int getCapacity() {
            return capacity;
        }
    }

    /**
     * Private, so the class cannot be instantiated from outside; it also leaves no accessible
     * constructor for a subclass, which the final modifier forbids anyway.
     */
    private StatisticsConstants() {
        // Can not be instantiated.
    }
}
