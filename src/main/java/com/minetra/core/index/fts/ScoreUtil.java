/*
 * Computes relevance scores from a Lucene TFIDFSimilarity by multiplying its term-frequency factor
 * by the length norm of a text with the given length. When normalize is set, the score is scaled
 * by the similarity's query norm and capped at 1 by capAtOne.
 */
package com.minetra.core.index.fts;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;

public final class ScoreUtil {
	private ScoreUtil() {
	}
	
	/**
	 * The FieldInvertState is built only so lengthNorm can see the text length, with boost 1 so
	 * the norm depends on length alone.
	 */
	public static double queryScore(final int textLength, final float freq, final TFIDFSimilarity similarity, final boolean normalize, final float sumOfSquaredWeights) {
		FieldInvertState state = new FieldInvertState(null);
		state.setLength(textLength);
		state.setBoost(1);
		
		// Take the field length into account, shorter node length means a more relevant result
		double score = similarity.tf(freq) * sumOfSquaredWeights * similarity.lengthNorm(state);
		if (normalize) {
			score *= similarity.queryNorm(sumOfSquaredWeights);
			score = capAtOne(score);
		}
		return score;
	}
	
	public static double lengthNormScore(final int length, final int freq0, final TFIDFSimilarity similarity, final boolean normalize, float idf) {
		FieldInvertState state = new FieldInvertState(null);
		// An empty text is treated as one term long, so lengthNorm never gets a zero length.
		state.setLength(length == 0 ? 1 : length);
		state.setBoost(1);
		
		float norm = similarity.lengthNorm(state);
		float tf = similarity.tf(freq0);
		double preScore = tf * norm;
		if (normalize) {
			// For DefaultSimilarity the normalized score leaves idf out: freq0 4 and length 16
			// give tf 2 times norm 0.25, which is 0.5.
			if (similarity instanceof DefaultSimilarity) {
				return capAtOne(tf * norm);
			}
			
			return capAtOne(preScore * idf * similarity.queryNorm(idf * idf));
		}
		return preScore * idf;
	}
	
	/**
	 * Only caps from above: 1.7 becomes 1, while 0.3 or a negative score is returned unchanged.
	 */
	public static double capAtOne(double score) {
		if (score > 1)
			return 1;
		return score;
	}
}
