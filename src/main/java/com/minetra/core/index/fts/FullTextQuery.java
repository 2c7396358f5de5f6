/*
 * A full-text query that yields a scored oid iterator from a lookup and describes its own shape.
 */
package com.minetra.core.index.fts;

import com.minetra.core.index.FullTextIndexLookup;
import com.minetra.core.index.OidWithScoreIterator;

public interface FullTextQuery {
	OidWithScoreIterator getOidIterator(FullTextIndexLookup fullTextIndexLookup);

	boolean hasScore();

	boolean containsConjunction();
}
