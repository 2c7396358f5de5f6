package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface allows checking/repairing your database
 */
public interface MinetraConsistencyCheckerIf extends MinetraBasicConsistencyCheckerIf {
    /**
     * Checks the consistency of the database.
     * @param options The database wide check options
     * @return See ConsistencyCheckerResult
     */
    public ConsistencyCheckerResult checkDatabaseConsistency(Set<DatabaseCheckOptions> options);

    /**
     * Checks the consistency of the database.
     * @return See ConsistencyCheckerResult
     */
    public ConsistencyCheckerResult checkDatabaseConsistency();

    /**
     * Checks the consistency of a library child.
     * @param child The library child that you want to check
     * @param options The options that are passed in to the consistency checker
     * @return See ConsistencyCheckerResult
     */
    public ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf child, Set<DatabaseCheckOptions> options);

    /**
     * Checks the consistency of a library child.
     * @param child The library child that you want to check
     * @return See ConsistencyCheckerResult
     */
    public ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf child);

    /**
     * Attempts to repair an index in the database
     * @param child The library child where the index is located
     * @param indexName The name of the index
     * @param options The repair options, each with its parameters
     */
    public void repairIndex(MinetraLibraryChildIf child, String indexName, Map<DatabaseRepairOptions,Map<DatabaseConsistencyCheckerParams,String>> options);

    /**
     * Gets statistics about an index in the database
     * @param child The library child where the index is located
     * @param indexName The name of the index
     * @param options The statistics options, each with its parameters
     */
    public void getIndexStatistics(MinetraLibraryChildIf child, String indexName, Map<DatabaseStatisticsOptions,Map<DatabaseConsistencyCheckerParams,String>> options);

    /**
     * Checks the consistency of a segment.
     * @param segment The segment that you want to check
     * @return See ConsistencyCheckerResult
     */
    public ConsistencyCheckerResult checkSegmentConsistency(MinetraSegmentIf segment);

    /**
     * Retrieves index statistics about a library.
     * @param library The library child (or library) that you want to get statistics on
     * @param recursive Set to true to perform the operation on all library children, or
     * set to false if you only want to process the specified child
     * @param deep Set to true to perform a deep scan
     * @param deepScanParams A list of deep scan parameters
     */
    public void getLibraryIndexStatistics(MinetraLibraryChildIf library, boolean recursive, boolean deep, List<DatabaseStatisticsOptions> deepScanParams);
}
