package com.minetra.xquery.fts.search;

import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * The similarity that full-text queries score with when no similarity class
 * is named (see FullTextSearchUtil.resolveSimilarity): Lucene's vector space
 * scoring (tf, idf, coord, queryNorm, sloppyFreq) as DefaultSimilarity
 * computes it. A named class replaces it; the scorers cast to
 * DefaultSimilarity for sloppyFreq, so a replacement should extend it too.
 */
public class MinetraDefaultSimilarity extends DefaultSimilarity {
}
