/*
 * Callbacks that record a comparison of two index key lists under one of five criteria: ordering
 * steps, complete path match, accessed node count, selectivity or priority. The count and
 * selectivity callbacks take one flag for keys1, and emit completes the set.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

public interface IndexComparisonDebug {
    void addDebugForIndexComparisonOnOrderStepsSatisified(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnMatchesCompletePath(IndexKeyList keys1, IndexKeyList keys2);

    void addDebugForIndexComparisonOnNumberOfAccessedNodes(IndexKeyList keys1, IndexKeyList keys2, boolean betterForKeys1);

    void addDebugForIndexComparisonOnIndexSelectivity(IndexKeyList keys1, IndexKeyList keys2, boolean betterForKeys1);

    void addDebugForIndexComparisonOnPriority(IndexKeyList keys1, IndexKeyList keys2);

    void emit();
}
