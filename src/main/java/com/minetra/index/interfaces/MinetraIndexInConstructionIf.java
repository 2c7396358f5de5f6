package com.minetra.index.interfaces;

/**
 * <p>
 * Interface for indexes that are under construction.
 */
public interface MinetraIndexInConstructionIf {

    /**
     * Get the name of this index.
     * This name identifies the index within an index list.
     *
     * @return String containing name
     */
    String getName();

    /**
     * Return this index.<br>
     *
     * @return MinetraIndexIf
     */
    MinetraIndexIf getIndexObject();

    /**
     * Updates the statistics for this index.
     */
    void updateStatistics();

    /**
     * Returns the number of documents that still have to be indexed.
     *
     * @return the number of documents to be indexed.
     * @see #indexNext
     */
    long getNumberOfDocumentsToIndex();

    /**
     * Index the next n documents.
     *
     * @param n the number of documents to be indexed.
     * @see #getNumberOfDocumentsToIndex
     */
    void indexNext(int n);


}
