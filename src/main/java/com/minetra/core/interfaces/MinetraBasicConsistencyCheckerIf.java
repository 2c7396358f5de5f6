package com.minetra.core.interfaces;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

/**
 * Interface that describes consistency checker.
 * Allows to perform Database/Index/Segment structure consistency checks
 */
public interface MinetraBasicConsistencyCheckerIf {
    /**
     * Set printing objects for checker
     *
     * @param contentResults Set with check options whose results are printed
     * @param ps Open PrintWriter for write messages
     */
    void setPrintWriter(Set<DatabaseCheckOptions> contentResults, PrintWriter ps);

    /**
     * Set printing objects for checker (for index listing)
     *
     * @param ps Open PrintWriter for write messages
     */
    void setPrintWriter(PrintWriter ps);

    /**
     * Describe allowed options for database consistency check
     */
    public enum DatabaseCheckOptions {
        /**
         * CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES - perform segments administration consistency check
         */
        CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES,

        /**
         * CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY - perform segment free space subsystem check
         */
        CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY,

        /**
         * CHECK_PAGES_OWNER - perform pages owner basic check
         */
        CHECK_PAGES_OWNER,

        /**
         * CHECK_BASIC_INDEXES_CONSISTENCY - perform basic checks that all index backlinks belong to database nodes
         */
        CHECK_BASIC_INDEXES_CONSISTENCY,

        /**
         * CHECK_INDEXES_CONSISTENCY - perform both nodes in index and dictionary and index base and node in document links check
         */
        CHECK_INDEXES_CONSISTENCY,

        /**
         * CHECK_DOM_NODES_CONSISTENCY - perform database nodes general consistency check (detect bad/not initialized fields of database nodes)
         */
        CHECK_DOM_NODES_CONSISTENCY
    }

    /**
     * Describe allowed options for database repair. Each option represents activity for repair class
     */
    public enum DatabaseRepairOptions {
        /**
         * REPAIR_MERGE_CLEAN_SUB_INDEXES - merge only sub-indexes
         */
        REPAIR_MERGE_CLEAN_SUB_INDEXES,

        /**
         * REPAIR_MERGE_FINAL_SUB_INDEXES - merge only sub-indexes
         */
        REPAIR_MERGE_FINAL_SUB_INDEXES,

        /**
         * REPAIR_LUCENE_INDEXES_SEGMENTS - repair corrupted lucene index segments. Result of fix can be incomplete index
         */
        REPAIR_LUCENE_INDEXES_SEGMENTS,

        /**
         * REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS - synchronize blacklists between master and mirror directories
         */
        REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS,

        /**
         * REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING - synchronize compression mapping file and index
         */
        REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING,

        /**
         * REPAIR_LUCENE_INDEX_FILE_FROM_DB_RECORD - repair index files from db record
         */
        REPAIR_LUCENE_INDEX_FILE_FROM_DB_RECORD,

        /**
         * REPAIR_LUCENE_DB_RECORD_FROM_INDEX_FILE - repair db record from index files. Values from existed lucene index files will be set to
         * index record. Values not represented at index segments will be lost
         */
        REPAIR_LUCENE_DB_RECORD_FROM_INDEX_FILE,

        /**
         * REPAIR_LUCENE_INDEX_SYNC_ENTRY - repair lucene index entry in index record
         */
        REPAIR_LUCENE_INDEX_SYNC_ENTRY,

        /**
         * REPAIR_LUCENE_REMOVE_ENTRY_FROM_INDEX_RECORD - remove LSN entry from lucene index in index record. After this operation dictionary checker
         * might work incorrect.
         */
        REPAIR_LUCENE_REMOVE_ENTRY_FROM_INDEX_RECORD,

        /**
         * REPAIR_LUCENE_ADD_BLACKNODE - add node(s) from index segments to index blacklist
         */
        REPAIR_LUCENE_ADD_BLACKNODE,

        /**
         * REPAIR_LUCENE_REMOVE_BLACKNODE - remove node(s) from index segments from index blacklist
         */
        REPAIR_LUCENE_REMOVE_BLACKNODE,

        /**
         * REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS - shrink unused index segments (currently only one segment will be shrinked)
         */
        REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS,

        /**
         * REPAIR_LUCENE_INDEX_SET_USABLE - set index as usable
         */
        REPAIR_LUCENE_INDEX_SET_USABLE
    }

    /**
     * Describe allowed options for database statistics gather. Each option represents activity for statistics gather class
     */
    public enum DatabaseStatisticsOptions {
        /**
         * STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER - return total number of indexed/uncommited documents in index
         */
        STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER,

        /**
         * STATISTICS_INDEX_LUCENE_PARAMS - returns info about lucene parameters
         */
        STATISTICS_INDEX_LUCENE_PARAMS,

        /**
         * STATISTICS_INDEX_LUCENE_LIST - returns list of lucene index files
         */
        STATISTICS_INDEX_LUCENE_LIST,

        /**
         * STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS - returns list of lucene index returnable fields
         */
        STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS,

        /**
         * STATISTICS_INDEX_SIZE_INFO - returns index storage size
         */
        STATISTICS_INDEX_SIZE_INFO,

        /**
         * STATISTICS_INDEX_LIST_OVERALL_INFO - based on all the indexes on this filliate collects and returns next statistics:
         * <p/>
         * id - index ID<br/>
         * state - index state<br/>
         * technology - indexing technology (lucene or mg)<br/>
         * lastLsn - latest LSN of transaction modifying this index<br/>
         * library - index library name<br/>
         * documents - approximate number of indexed documents<br/>
         * index - index size<br/>
         * dates - array with index creation date (if available) and modification date (if available)<br/>
         */
        STATISTICS_INDEX_LIST_OVERALL_INFO,

        /**
         * STATISTICS_INDEX_BLACKLISTS - Return index blacklists
         */
        STATISTICS_INDEX_BLACKLISTS,

        /**
         * STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE - Return index compression mapping file size
         */
        STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE,

        /**
         * STATISTICS_INDEX_DETAILS - return xml document with index details statistics
         */
        STATISTICS_INDEX_DETAILS
    }

    /**
     * Describe allowed parameters options for all database objects check (e.g. repair getChecker, statistics getChecker). Each method of all consistency
     * checkers contains array of these. Each parameter must have own reaction on it
     */
    public enum DatabaseConsistencyCheckerParams {
        /**
         * STATISTICS_INDEX_NAME - index name for processing
         */
        STATISTICS_INDEX_NAME,

        /**
         * STATISTICS_NODEID - index node id for gather fields values
         */
        STATISTICS_NODEID,

        /**
         * STATISTICS_FIELDNAME - Field name for gather distinct values
         */
        STATISTICS_FIELDNAME,

        /**
         * STATISTICS_QUERYFIELD - Query field for square query density
         */
        STATISTICS_QUERYFIELD,

        /**
         * STATISTICS_QUERY - Query for all queries based checks
         */
        STATISTICS_QUERY,

        /**
         * STATISTICS_QUERY_ADDITIONAL_PARAMS - Query parameters for all queries based checks
         */
        STATISTICS_QUERY_ADDITIONAL_PARAMS,

        /**
         * STATISTICS_BLACKLISTS_LSN - Specify optional to compare blacklist LSNs for actual
         */
        STATISTICS_BLACKLISTS_LSN,

        /**
         * REPAIR_INDEX_LIBRARY - Specify database library to work with index (databasw object type check)
         */
        REPAIR_INDEX_LIBRARY,

        /**
         * REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY - set parameter to repair duplicated nodes: true - shared, false - free
         */
        REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY,

        /**
         * REPAIR_PERFORM_FIX_ACTIVITIES - check activities and dependencies. If param contains value that it will be perform check and fix. If value is null
         * or empty string, than only check will perform
         */
        REPAIR_PERFORM_FIX_ACTIVITIES,

        /**
         * REPAIR_R_OBJECT_ID_PATH - specify replacement for float files
         * @deprecated
         */
        @Deprecated REPAIR_R_OBJECT_ID_PATH,

        /**
         * REPAIR_INDEX_INFO_MASTER - specify MinetraIndexInfo master fields for field checking/repairing
         */
        REPAIR_INDEX_INFO_MASTER,

        /**
         * REPAIR_INDEX_ENTRY_OPERATION - specify index entry create/replace operation: 0 - create/replace (default). 1 - revert. Revert can be performed
         * if reference count of entry not exceed maximum number of commits
         */
        REPAIR_INDEX_ENTRY_OPERATION,

        /**
         * REPAIR_INDEX_ENTRY_MIX_LSN - Minimum LSN for removing entry.
         */
        REPAIR_INDEX_ENTRY_MIX_LSN,

        /**
         * REPAIR_INDEX_ENTRY_MAX_LSN - Maximum LSN for removing entry.
         */
        REPAIR_INDEX_ENTRY_MAX_LSN,

        /**
         * REPAIR_INDEX_ENTRY_IS_FINAL - Set parameter into IndexRecord.Entry
         */
        REPAIR_INDEX_ENTRY_IS_FINAL,

        /**
         * REPAIR_INDEX_BLACKNODE_VALUE - Value of blacklisted Node id for index. Used to add of remove value from blacklist
         */
        REPAIR_INDEX_BLACKNODE_VALUE,

        /**
         * REPAIR_INDEX_BLACKNODE_LSN - LSN of blacklisted Node id for index. Used to add of remove value from blacklist
         */
        REPAIR_INDEX_BLACKNODE_LSN,

        /**
         * REPAIR_PERFORM_SET_USABLE - checks all indices and if their consistency conditions satisfied sets index to usable
         */
        REPAIR_PERFORM_SET_USABLE,
    }

    /**
     * Outcome of one check run. The database, library child, segment, federation and node checks
     * all return this type, so isConsistent() covers exactly what that call covered.
     * isConsistent(option) answers for one DatabaseCheckOptions entry. isCheckApplicable(option)
     * and areChecksApplicable() answer a separate question: whether a check could be performed at
     * all. Read them alongside the consistency answers, because the two are reported
     * independently. A nested interface is implicitly public and static, so implementations need
     * no reference to an enclosing checker.
     */
    interface ConsistencyCheckerResult {
        /**
         * @return true is DB is consistent
         */
        boolean isConsistent();

        /**
         * @param option
         * @return true if provided option consistency test passed
         */
        boolean isConsistent(DatabaseCheckOptions option);

        /**
         * @return list of dead objects if found
         */
        List<Long> getDeadObjects();

        /**
         * param option
         * return true if provided option check is applicable (can be performed)
         */
        boolean isCheckApplicable(DatabaseCheckOptions option);

        /**
         * return true if checks are applicable
         */
        boolean areChecksApplicable();

    }

}
