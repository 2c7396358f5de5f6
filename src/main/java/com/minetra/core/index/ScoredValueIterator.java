/*
 * Extends value iteration with a score, values per index path and a result size estimate.
 */
package com.minetra.core.index;

import java.util.Collection;
import java.util.List;

public interface ScoredValueIterator extends ValueIterator {
    double getScore();

    List<Collection<String>> getIndexPathsValues();

    int getQueryResultSizeEstimation();
}
