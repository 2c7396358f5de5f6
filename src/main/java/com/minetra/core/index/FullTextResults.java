package com.minetra.core.index;

/**
 * The scored results of a full-text search or an external index query: oids, each with its score
 * and index path values (the same iteration as {@link OidWithScoreIterator}).
 */
public interface FullTextResults extends OidWithScoreIterator {
}
