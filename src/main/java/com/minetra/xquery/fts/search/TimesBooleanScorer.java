/*
 * TimesFilterScorer children added here are switched to non-top-level mode, so they let every node
 * through and only report hit counts. After the base class builds its queue, initQueue reads each
 * child's count, keeping the sum and the maximum. matches then tests the maximum when required is
 * set, and the sum otherwise, against the inclusive minOccur..maxOccur range.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SimilarityScorer;

import java.util.Iterator;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Like BooleanScorer, but matches only when the hit count collected from its
 * TimesFilterScorer children lies within the times range.
 */

public class TimesBooleanScorer extends BooleanClauseScorer {
    private final int minOccur;
    private final int maxOccur;

    /**
     * Sum and maximum of the children's hit counts; a child that is not a TimesFilterScorer counts
     * as 0.
     */
    private int totalHits;
    private int maxHits;

    private final boolean required;

    public TimesBooleanScorer(boolean needScore, Similarity similarity, int minOccur, int maxOccur, boolean required) {
        super(needScore, similarity);
        this.minOccur = minOccur;
        this.maxOccur = maxOccur;
        this.required = required;
    }

    void addClause(SimilarityScorer scorer, boolean req, boolean prohibited) {
        if (scorer instanceof TimesFilterScorer) {
            ((TimesFilterScorer) scorer).setTopLevelScorer(false);
        }
        super.addClause(scorer, req, prohibited);
    }

    protected void initQueue() {
        super.initQueue();
        DocKeyOrder queue = getQueue();
        Iterator it = queue.iterator();
        int numHits;
        ClauseCursor subScorer;
        while (it.hasNext()) {
            subScorer = ((ClauseCursor) it.next());
            if (subScorer != null) {
                if (subScorer.scorer instanceof TimesFilterScorer) {
                    numHits = ((TimesFilterScorer) subScorer.scorer).getNumHits();
                } else {
                    numHits = 0;
                }
                totalHits += numHits;
                if (maxHits < numHits) {
                    maxHits = numHits;
                }
            }
        }

    }

    protected boolean matches() {

        // Example: child counts 2 and 3 with range 3..4 match when required (maximum 3) but not
        // otherwise (sum 5).
        int count = required ? maxHits : totalHits;

        return (count >= minOccur && count <= maxOccur);

    }

}
