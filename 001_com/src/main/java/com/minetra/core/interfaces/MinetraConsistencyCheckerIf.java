package com.minetra.core.interfaces;

import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that describes database consistency checker.
 * Allows to perform Database/Index structure consistency checks
 */
public interface MinetraConsistencyCheckerIf extends MinetraBasicConsistencyCheckerIf {
    /**
     * Makes basic database structure consistency checks
     *
     * @param contentResults Set with check options to perform
     * @return Result of performed check
     */
    ConsistencyCheckerResult checkDatabaseConsistency(Set<DatabaseCheckOptions> contentResults);

    /**
     * Makes basic database structure consistency all supported checks checks
     *
     * @return Result of performed check
     */
    ConsistencyCheckerResult checkDatabaseConsistency();

    /**
     * Makes basic database structure consistency checks
     *
     * @param name           Name of checking library
     * @param contentResults Set with check options to perform
     * @return Result of performed check
     */
    ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf name, Set<DatabaseCheckOptions> contentResults);

    /**
     * Makes basic database structure consistency all supported checks checks
     *
     * @param name Name of checking library
     * @return Result of performed check
     */
    ConsistencyCheckerResult checkLibraryChildConsistency(MinetraLibraryChildIf name);

    /**
     * Repair index
     *
     * @param parentObject
     * @param indexName
     * @param Options
     */
    void repairIndex(MinetraLibraryChildIf parentObject, String indexName, Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> Options);

    /**
     * Statistics counterpart of repairIndex. Each DatabaseStatisticsOptions key selects one
     * activity, and its inner map supplies that activity's DatabaseConsistencyCheckerParams. All
     * values are strings, for example the index name under STATISTICS_INDEX_NAME. Nothing is
     * returned. getLibraryIndexStatistics prints to the output stream only when one is set, so
     * call setPrintWriter first to see results.
     */
    void getIndexStatistics(MinetraLibraryChildIf parentObject, String indexName, Map<DatabaseStatisticsOptions, Map<DatabaseConsistencyCheckerParams, String>> Options);

    /**
     * Makes basic database structure consistency checks
     *
     * @param name Name of checking segment
     * @return Result of performed check
     */
    ConsistencyCheckerResult checkSegmentConsistency(MinetraSegmentIf name);

    /**
     * Return statistics information about index. Based on {@link com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions} state gathers and print statistics information to output stream (if initialized)
     *
     * @param node           Node that is parent of library where statistics must be gathered
     * @param isAllChildrens Flag. If set to true - statistics information will be gathered on all child library objects
     *                       recursively
     * @param Options        {@link com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions}
     */
    void getLibraryIndexStatistics(DomLibrary node, boolean isAllChildrens, List<DatabaseStatisticsOptions> Options);

}
