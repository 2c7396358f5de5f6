/*
 * Computes scores for full-text matches from a Lucene TFIDFSimilarity's tf, length norm and query
 * norm. A throwaway FieldInvertState with boost 1 carries the field length into the norm.
 * Proximity scores are capped at 1.0, while plain term and phrase scores are not.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;

public final class Weight {

	private Weight() {
		// Non-public constructor.
	}

	public static double phraseScore(final int length, final float freq, final TFIDFSimilarity similarity, final boolean isProximity, final float weight) {
		final FieldInvertState invertState = new FieldInvertState(null);
		invertState.setLength(length);
		invertState.setBoost(1.0f);

		double score = similarity.tf(freq) * weight * similarity.lengthNorm(invertState);

		if (isProximity) {
			score *= similarity.queryNorm(weight);
			score = precisionErrorCorrection(score);
		}

		return score;
	}

	public static double termScore(final int length, final int freq0, final TFIDFSimilarity similarity, final boolean isProximity, final float idf) {
		final FieldInvertState invertState = new FieldInvertState(null);
		// A length of 0 is treated as 1 before the norm is computed.
		invertState.setLength(length == 0 ? 1 : length);
		invertState.setBoost(1.0f);

		final float norm = similarity.lengthNorm(invertState);
		final float tf = similarity.tf(freq0);
		final double preScore = tf * norm;

		if (isProximity) {
			if (similarity instanceof DefaultSimilarity) {
				// normalized score for DefaultSimilarity leaves idf out
				return precisionErrorCorrection(tf * norm);
			}
			return precisionErrorCorrection(preScore * idf * similarity.queryNorm(idf * idf));
		}
		return preScore * idf;
	}

	/**
	 * Clamps anything above 1.0 to 1.0, so 1.0000002 becomes 1.0; values at or below 1.0 pass
	 * through unchanged.
	 */
	public static double precisionErrorCorrection(final double score) {
		return score > 1.0 ? 1.0 : score;
	}
}
