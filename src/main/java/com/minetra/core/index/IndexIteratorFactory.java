package com.minetra.core.index;

/**
 * Factory interface for obtaining index iterators.
 */
public interface IndexIteratorFactory {
    /**
     * Both methods take an index name; they differ only in the type returned.
     */
    PositionalIterator openIndex(String indexName);

    IndexScanner openPositionalIndex(String indexName);
}
