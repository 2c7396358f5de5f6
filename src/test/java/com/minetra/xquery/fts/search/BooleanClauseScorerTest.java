/*
 * Checks how BooleanClauseScorer combines clauses of ascending node ids. Ids serves a fixed id
 * list, scored 0.5 each, and hits drains a scorer into a list. Each test adds all its clauses with
 * their required and prohibited flags before the first hasNextValue. The expected lists follow
 * from set algebra over the id arrays. One test traces the coordinated score, and one shows the
 * limit on required and prohibited clauses.
 */
package com.minetra.xquery.fts.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.SimilarityScorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;
import org.junit.jupiter.api.Test;

/**
 * The boolean combination of full-text clauses: each clause yields ascending node ids, and a node
 * is a hit when it matches every required clause and no prohibited one.
 */
class BooleanClauseScorerTest {

    /** A clause over fixed node ids, each scored 0.5, with norm 1. */
    private static final class Ids implements SimilarityScorer {
        /**
         * Must be ascending, since the scorer merges clauses in node order.
         */
        private final long[] ids;
        /**
         * Index of the next id to return; it is never reset, so each clause can be read only once.
         */
        private int next;

        Ids(long... ids) {
            this.ids = ids;
        }

        public boolean hasNextValue() {
            return next < ids.length;
        }

        public long nextValue() {
            return ids[next++];
        }

        public double getScore() {
            return 0.5;
        }

        public List<Collection<String>> getIndexPathsValues() {
            return null;
        }

        /**
         * The estimate is the exact number of ids.
         */
        public int getQueryResultSizeEstimation() {
            return ids.length;
        }

        public void setNormalize(boolean normalize) {
        }

        public float sumOfSquaredWeights() {
            return 1f;
        }

        public void setSimilarity(Similarity similarity) {
        }
    }

    /**
     * Consumes the scorer: afterwards hasNextValue is false.
     */
    private static List<Long> hits(BooleanClauseScorer scorer) {
        List<Long> result = new ArrayList<Long>();
        while (scorer.hasNextValue()) {
            result.add(scorer.nextValue());
        }
        return result;
    }

    /**
     * Asserts before reading, so a missing hit fails here rather than reading past the end.
     */
    private static long next(BooleanClauseScorer scorer) {
        assertTrue(scorer.hasNextValue());
        return scorer.nextValue();
    }

    @Test
    void requiredAndProhibitedClauses() {
        BooleanClauseScorer scorer = new BooleanClauseScorer(false, new DefaultSimilarity());
        // Required {1,3,5,7} and {3,4,5,7} meet in {3,5,7}, and the prohibited 5 leaves {3,7}.
        scorer.addClause(new Ids(1, 3, 5, 7), true, false);
        scorer.addClause(new Ids(3, 4, 5, 7), true, false);
        scorer.addClause(new Ids(5), false, true);
        assertEquals(Arrays.asList(3L, 7L), hits(scorer));
        assertFalse(scorer.hasNextValue());
    }

    @Test
    void optionalClausesGiveTheUnionInNodeOrder() {
        BooleanClauseScorer scorer = new BooleanClauseScorer(false, new DefaultSimilarity());
        scorer.addClause(new Ids(2, 9), false, false);
        scorer.addClause(new Ids(1, 2, 4), false, false);
        // Node 2 appears in both clauses but is returned once.
        assertEquals(Arrays.asList(1L, 2L, 4L, 9L), hits(scorer));
    }

    @Test
    void aRequiredClauseNarrowsTheOptionalOnes() {
        BooleanClauseScorer scorer = new BooleanClauseScorer(false, new DefaultSimilarity());
        scorer.addClause(new Ids(1, 2, 3), false, false);
        scorer.addClause(new Ids(2, 8), true, false);
        // Node 8 is not in the optional clause yet still passes, and 1 and 3 drop out because they
        // miss the required clause.
        assertEquals(Arrays.asList(2L, 8L), hits(scorer));
    }

    @Test
    void scoresAreSummedAndScaledByTheMatchedShareOfClauses() {
        // Without normalisation the score is the sum of the clause scores times coord(matched,
        // clauses), which the default similarity gives as matched / clauses.
        BooleanClauseScorer scorer = new BooleanClauseScorer(true, new DefaultSimilarity());
        // Turned off after construction and before any clause is added, so the expected values are
        // raw sums.
        scorer.setNormalize(false);
        scorer.addClause(new Ids(1, 2), false, false);
        scorer.addClause(new Ids(2), false, false);
        assertEquals(1L, next(scorer));
        // Node 1 matches one of two clauses: 0.5 times coord 1/2 gives 0.25.
        assertEquals(0.5 * 0.5, scorer.getScore(), 1e-9);
        assertEquals(2L, next(scorer));
        // Node 2 matches both: (0.5 + 0.5) times 2/2 gives 1.0.
        assertEquals(1.0 * 1.0, scorer.getScore(), 1e-9);
    }

    @Test
    void moreThanThirtyTwoRequiredOrProhibitedClausesAreRefused() {
        BooleanClauseScorer scorer = new BooleanClauseScorer(false, new DefaultSimilarity());
        for (int i = 0; i < 32; i++) {
            scorer.addClause(new Ids(1), true, false);
        }
        // The 32 required clauses leave no room for one prohibited clause, so both kinds count
        // against one shared limit.
        assertThrows(IndexOutOfBoundsException.class, () -> scorer.addClause(new Ids(1), false, true));
    }
}
