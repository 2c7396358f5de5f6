/*
 * Records one round of index choice: the usable key lists with a needsSBS flag, each pairwise
 * comparison, the criterion each comparison was recorded under, and list-based eliminations by
 * phase iteration number.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.List;

public interface IndexComparisonsDebug {
    void addUsableIndexes(List<IndexKeyList> usableIndexes, boolean needsSBS);

    void addIndexComparison(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnOrderStepsSatisified(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnIndexAlreadyOrdered(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnMatchesCompletePath(IndexKeyList keys1, IndexKeyList keys2);

    /**
     * The node-count and selectivity callbacks take one flag per side, so both sides, either side
     * or neither can be marked better.
     */
    void addDebugForIndexComparisonOnNumberOfAccessedNodes(IndexKeyList keys1, IndexKeyList keys2, boolean betterForKeys1, boolean betterForKeys2);

    void addDebugForIndexComparisonOnIndexSelectivity(IndexKeyList keys1, IndexKeyList keys2, boolean betterForKeys1, boolean betterForKeys2);

    void addDebugForIndexComparisonOnPriority(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnMoreConditions(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnEqualWithSingleSurvivor(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForPreferImplicitIndex(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForListBasedElimination(int phaseIterationNumber, IndexKeyList indexToRemove);
}
