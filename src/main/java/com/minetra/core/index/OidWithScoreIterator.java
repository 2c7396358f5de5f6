/*
 * After each nextValue, getScore and getIndexPathsValues describe that oid;
 * getQueryResultSizeEstimation is not tied to the current oid.
 */
package com.minetra.core.index;

import java.util.Collection;
import java.util.List;

/**
 * An oid iterator over query results: each oid comes with its score and the values found on the
 * index paths; getScore and getIndexPathsValues refer to the oid last returned by nextValue.
 */
public interface OidWithScoreIterator extends OidIterator {

    public double getScore();

    public List<Collection<String>> getIndexPathsValues();

    public int getQueryResultSizeEstimation();
}
