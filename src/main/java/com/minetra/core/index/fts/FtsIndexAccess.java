/*
 * Full-text lookup contract: yields scored values from a factory and reports term-count and
 * case-sensitivity needs.
 */
package com.minetra.core.index.fts;

import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.IndexFactory;

public interface FtsIndexAccess {
    public ScoredValueIterator indexEntryFor(IndexFactory factory);

    public boolean requiresSeveralTerms();

    public boolean isCaseSensitive();
}
