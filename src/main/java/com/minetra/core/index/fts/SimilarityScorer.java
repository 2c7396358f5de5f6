/*
 * Computes full-text scores from a term frequency and a field length, scaled by either a weight or
 * an idf, optionally capped at 1. Each method builds a temporary FieldInvertState with boost 1,
 * gets an encoded norm from the Similarity, decodes it, and multiplies it with tf. Both methods
 * cast the Similarity to DefaultSimilarity, so callers must pass one.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Computes full-text scores
 */
public final class SimilarityScorer {
	private SimilarityScorer() {
	}
	
	public static double scoreWithNorm(int resultCount, float freq, Similarity aSimilarity, boolean aNormalizationMode, float weight) {
		final FieldInvertState state = new FieldInvertState("");
		state.setLength(resultCount);
		state.setBoost(1F);
		final long norm = aSimilarity.computeNorm(state);
		double ret = (((DefaultSimilarity)aSimilarity).tf(freq) * weight * ((DefaultSimilarity)aSimilarity).decodeNormValue(norm));

		if (aNormalizationMode == true) {
			ret *= aSimilarity.queryNorm(weight);
			ret = clampScore(ret);
		}
		
		return ret;
	}
	
	public static double scoreWithIdf(int aLength, int aFreq0, Similarity aSimilarity, boolean aNormalizationMode, float idf) {
		final FieldInvertState state = new FieldInvertState("");
		// A length of 0 is treated as 1, so the norm is computed for at least one term.
		state.setLength(aLength != 0 ? aLength : 1);
		state.setBoost(1F);
		final long norm = aSimilarity.computeNorm(state);
		double ret = (( (DefaultSimilarity)aSimilarity).tf(aFreq0) * ((DefaultSimilarity)aSimilarity).decodeNormValue(norm));
		if (aNormalizationMode == true) {
			if ( aSimilarity instanceof DefaultSimilarity) {					
				// With DefaultSimilarity in normalization mode, idf is never applied; the score is
				// only tf times norm, capped at 1.
				return clampScore(ret);
			}
			else {
				ret = clampScore(ret * idf
					* aSimilarity.queryNorm(idf *idf));
			}
		}
		else {
			// Without normalization the score is not capped, so it can exceed 1.
			ret *= idf;
		}
		
		return ret ; 
	}
	
	
	/* set score to 1 if it is > 1 */
	public static double clampScore(double score) {
		// Only values above 1 change; anything at or below 1 passes through unchanged.
		return score > 1.0 ? 1.0 : score;
	}
}
