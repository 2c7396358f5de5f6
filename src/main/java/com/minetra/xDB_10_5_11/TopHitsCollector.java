/*
 * Keeps the highest-scoring distinct docs in a fixed-size queue. Docs already collected by this
 * collector, or by any collector sharing its set, are skipped, and negative or NaN scores are
 * dropped.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.TransactionSession;

import java.io.IOException;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.PriorityQueue;

public class TopHitsCollector extends AbstractSessionCollector<ScoreDoc> {
    private ScoreDoc pendingDoc;

    
    public TopHitsCollector(int numHits, TransactionSession localSession) {
        super(new ScoreDocQueue(numHits), localSession);
    }

    @Override
    public AbstractSessionCollector<ScoreDoc> createCollector(int newSize) {
        return new TopHitsCollector(newSize, this);
    }

    /**
     * Used by createCollector to resize the queue while sharing the collected set and the maximum
     * score; pendingDoc starts as null.
     */
    private TopHitsCollector(int window, TopHitsCollector original) {
        super(new ScoreDocQueue(window), original);
    }


    @Override
    public void collect(final int doc) throws IOException {
        checkInterrupt();

        // Counts every call, including duplicates and skipped scores.
        ++totalHits;
        final int newDoc = toGlobalDoc(doc);
        if (this.isCollected(newDoc)) {
            return;
        }
        final float score = this.getScore();
        if (!(score >= 0.0f)) {
            return;
        }
        // Until the queue is full, insertWithOverflow returns null and a new ScoreDoc is made each
        // time. After that, the entry it pushed out is reused, and a score below that entry's
        // score cannot enter the queue, so it is dropped early.
        if (this.pendingDoc == null) {
            this.pendingDoc = new ScoreDoc(newDoc, score);
        } else if (score >= this.pendingDoc.score) {
            this.pendingDoc.doc = newDoc;
            this.pendingDoc.score = score;
        } else {
            return;
        }
        this.markCollected(this.pendingDoc.doc);
        this.pendingDoc = this.pq.insertWithOverflow(this.pendingDoc);
        if (this.pendingDoc != null) {
            // The pushed-out doc, which may be the one just offered, is unmarked so that it can be
            // collected again later.
            this.unmarkCollected(this.pendingDoc.doc);
        }
        this.updateMaxScore(score);
    }

    private static final class ScoreDocQueue extends PriorityQueue<ScoreDoc> {

        private ScoreDocQueue(int size) {
            super(size);
        }

        @Override
        protected boolean lessThan(final ScoreDoc hitA, final ScoreDoc hitB) {
            // On equal scores, the higher doc id counts as smaller and leaves first: doc 9 goes
            // before doc 5.
            if (hitA.score == hitB.score) {
                return hitA.doc > hitB.doc;
            }

            return hitA.score < hitB.score;
        }

    }
}
