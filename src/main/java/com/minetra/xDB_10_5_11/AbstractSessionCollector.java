/*
 * Gathers the best-scoring hits of a Lucene search into a priority queue, and checks the
 * transaction session for interruption at each Lucene callback and whenever the count of collected
 * docs is read. setNextReader records each segment's docBase so that toGlobalDoc can turn
 * segment-relative ids into index-wide ids. Subclasses use isCollected, markCollected and
 * unmarkCollected on those ids to skip docs already taken. Collectors built by the copying
 * constructor share the same set object, so a doc marked in one is skipped by the other.
 * getNormalizedTopDocs must run before getScoreDocs, because only it fills the result array.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Sets;
import com.minetra.kernel.TransactionSession;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.util.PriorityQueue;

public abstract class AbstractSessionCollector<T extends ScoreDoc> extends TopDocsCollector<T> {

    private Scorer scorer;
    private float score;
    private int docBase;
    private float maxScore;
    private T[] resultDocs;
    private final TransactionSession session;
    private final Set<Integer> collectedDocs;

    protected AbstractSessionCollector(PriorityQueue<T> pq, TransactionSession session) {
        super(pq);
        this.session = session;
        collectedDocs = Sets.newHashSet();
        maxScore = Float.NaN;
    }

    /**
     * Starts from the original's current maximum score rather than from NaN, and uses the new
     * queue passed in.
     */
    protected AbstractSessionCollector(PriorityQueue<T> pq, AbstractSessionCollector<T> original) {
        super(pq);
        this.session = original.session;
        this.collectedDocs = original.collectedDocs;
        this.maxScore = original.maxScore;
    }

    public abstract AbstractSessionCollector<T> createCollector(int size);

    public int getCollectedDocCount() {
        checkInterrupt();
        return collectedDocs.size();
    }

    public ScoreDoc[] getScoreDocs() {
        assert resultDocs != null;

        return resultDocs;
    }

    /**
     * Scores are divided by maxScore only when it is above 1: with maxScore 4, a hit scoring 2
     * becomes 0.5. A NaN maxScore fails that test and leaves the scores unchanged. The returned
     * TopDocs carries the unscaled maxScore.
     */
    public TopDocs getNormalizedTopDocs() {
        TopDocs rawTopDocs = fetchTopDocs();
        int scoreSize = rawTopDocs.scoreDocs.length;
        float normFactor = 1;
        if (scoreSize > 0 && maxScore > 1.0f) {
            normFactor = 1 / maxScore;
        }
        ScoreDoc[] normScoreDocs = new ScoreDoc[scoreSize];
        for (int i = 0; i < scoreSize; i++) {
            normScoreDocs[i] = normalizeScoreDoc(resultDocs[i], normFactor);
        }
        return new TopDocs(rawTopDocs.totalHits, normScoreDocs, maxScore);
    }

    public void setScore(float score) {
        this.score = score;
    }

    protected ScoreDoc normalizeScoreDoc(T scoreDoc, float normFactor) {
        return new ScoreDoc(scoreDoc.doc, scoreDoc.score * normFactor);
    }

    private TopDocs fetchTopDocs() {
        // topDocs() pops the entries out of the queue, so the queue is empty afterwards and a
        // second call returns no hits.
        TopDocs topDocs = topDocs();
        resultDocs = (T[]) topDocs.scoreDocs;
        return new TopDocs(topDocs.totalHits, resultDocs, maxScore);
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        checkInterrupt();
        setDocBase(context.docBase);
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        checkInterrupt();
        return true;
    }

    @Override
    public void setScorer(final Scorer scorer) throws IOException {
        checkInterrupt();
        this.scorer = scorer;
    }

    protected void checkInterrupt() {
        session.checkInterrupt();
    }

    /**
     * Falls back to the value given to setScore while no scorer has been supplied.
     */
    protected float getScore() throws IOException {
        return scorer == null ? score : scorer.score();
    }

    protected int toGlobalDoc(int doc) {
        return doc + docBase;
    }

    protected void setDocBase(int docBase) {
        this.docBase = docBase;
    }

    protected void updateMaxScore(final float s) {
        // Any comparison with NaN is false, so the first score has to be copied in explicitly; the
        // second test alone would never replace the initial NaN.
        if (Float.isNaN(maxScore)) {
            maxScore = s;
        }
        if (maxScore < s)
            maxScore = s;
    }

    protected float getMaxScore() {
        return maxScore;
    }

    protected boolean isCollected(final int doc) {
        return collectedDocs.contains(doc);
    }

    protected void markCollected(final int doc) {
        collectedDocs.add(doc);
    }

    protected void unmarkCollected(final int doc) {
        collectedDocs.remove(doc);
    }

}
