/*
 * Turns the index keys that a subclass's getTermEnum yields into a single iterator over documents
 * containing any of them. createScorer merges each key's document cursor in a heap keyed by
 * document id and reports every document once, with the score of the first cursor found on it.
 * createIterator merges the cursors by document and position, so positions from all keys come out
 * together per document. Keys with no cursor or no values are dropped: no surviving key gives
 * null, and a single key's cursor is returned as is.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.SimilarityScorer;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.util.PriorityQueue;
import com.minetra.error.MinetraException;
import com.minetra.util.ComparableRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Implementation for queries that can match more than one term. Subclasses provide an
 * iterator-factory {@code getTermEnum} which enumerates the keys to match at runtime.
 */
public abstract class MultiTermQuery extends PositionalQuery {

    abstract TypedRangeIterator getTermEnum(IndexFactory index);

    /**
     * Unlike createIterator, this path sets this query's similarity on every key cursor before
     * wrapping it.
     */
    ScoredValueIterator createScorer(IndexFactory index) {
        TypedRangeIterator keyIterator = getTermEnum(index);
        List<Cursor> list = new ArrayList<Cursor>();
        while (keyIterator.hasNext()) {
            keyIterator.next();
            CountedIndex iterator = keyIterator.getFirstCursor();
            // Only cursors with at least one value are kept, which OrIterator relies on when its
            // constructor reads each cursor's first document.
            if (iterator != null && iterator.hasNextValue()) {
                iterator.setSimilarity(getSimilarity());
                list.add(new Cursor(iterator, isCalculateScore()));
            }
        }
        switch (list.size()) {
            case 0:
                return null;
            case 1:
                return list.get(0).source;
            default:
                return new OrIterator(list);
        }
    }

    @Override
    public final ScoredValueIterator indexEntryFor(IndexFactory index) {
        return createScorer(index);
    }

    @Override
    final IndexCursor createIterator(IndexFactory index) {
        TypedRangeIterator keyIterator = getTermEnum(index);
        List<PositionCursor> list = new ArrayList<PositionCursor>();
        while (keyIterator.hasNext()) {
            // fetch the next entry
            keyIterator.next();
            // retrieve the referenced indexscanner
            CountedIndex iterator = keyIterator.getFirstCursor();
            if (iterator != null && iterator.hasNextValue()) {
                list.add(new PositionCursor(iterator, isCalculateScore()));
            }
        }
        switch (list.size()) {
            case 0:
                return null;
            case 1:
                return list.get(0).source;
            default:
                return new PositionalOrIterator(list);
        }
    }

    @Override
    public final void collectTerms(IndexFactory index, Set<String> terms) {
        TypedRangeIterator keyIterator = getTermEnum(index);
        while (keyIterator.hasNext()) {
            // Every enumerated key is added, whether or not it has postings, and is cast to
            // String.
            terms.add((String) keyIterator.next());
        }
    }

    @Override
    public final boolean requiresSeveralTerms() {
        return false;
    }

    @Override
    protected int getTermCount() {
        return 1;
    }

    /**
     * Wraps one key's cursor for OrIterator and holds its current document id; score and idf are
     * read only when scoring is requested.
     */
    private static final class Cursor {

        private final CountedIndex source;

        private long docId;

        private double score;

        private float idf;

        private final boolean needScore;

        private Cursor(CountedIndex iterator, boolean needScore) {
            this.source = iterator;
            this.needScore = needScore;
        }

        private void loadDocId() {
            docId = source.nextValue();
        }

        private void loadScore() {
            if (!needScore) {
                return;
            }
            score = source.getScore();
            idf = source.sumOfSquaredWeights();
        }

        /**
         * At the end of the source this returns false and leaves docId at its last value, so the
         * caller must remove the queue entry.
         */
        private boolean next() {
            if (source.hasNextValue()) {
                docId = source.nextValue();
                return true;
            }
            return false;
        }

    }

    private static final class CursorQueue extends PriorityQueue<Cursor> {

        private CursorQueue(Collection<Cursor> list) {
            super(list);
        }

        @Override
        public boolean lessThan(Cursor a, Cursor b) {
            return a.docId < b.docId;
        }

    }

    /**
     * Document-level union of several key cursors. hasNextValue finds the next document and
     * captures its score, nextValue returns it without advancing, and the move past it happens on
     * the following hasNextValue. Example: keys with documents {3, 7} and {3, 9} yield 3, 7, 9.
     * After 3 is returned, both cursors still sitting on 3 are moved on before 7 is reported.
     */
    private static final class OrIterator implements SimilarityScorer {

        private final CursorQueue cursors;

        private double score;

        private float idf;

        private long lastDocId;

        private boolean hasPending;

        private OrIterator(Collection<Cursor> list) {
            for (Cursor t : list) {
                // Each cursor must hold a document before the heap is built, because the heap
                // orders cursors by docId.
                t.loadDocId();
            }
            cursors = new CursorQueue(list);
        }

        @Override
        public boolean hasNextValue() {
            if (hasPending) {
                return true;
            }
            while (!cursors.isEmpty()) {
                Cursor head = cursors.peek();
                long result = head.docId;
                // The head still sits on the document already returned, or on a duplicate of it
                // from another key. It is advanced, or dropped when exhausted, and the heap is
                // reordered.
                if (result == lastDocId) {
                    if (head.next()) {
                        cursors.headChanged();
                    }
                    else {
                        cursors.remove();
                    }
                    continue;
                }
                // The score and idf of the first cursor found on a document stand for that
                // document; cursors from other keys on the same document are not added in.
                head.loadScore();
                score = head.score;
                idf = head.idf;
                hasPending = true;
                return true;
            }
            return false;
        }

        @Override
        public long nextValue() {
            if (!(hasPending || hasNextValue())) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no next value");
            }
            hasPending = false;
            Cursor head = cursors.peek();
            // The head is left in place; lastDocId tells the next hasNextValue to move it and any
            // duplicates on.
            lastDocId = head.docId;
            return lastDocId;
        }

        @Override
        public double getScore() {
            return score;
        }

        @Override
        public List<Collection<String>> getIndexPathsValues() {
            return null;
        }

        @Override
        public void setSimilarity(Similarity similarity) {
            Iterator<Cursor> iter = cursors.iterator();
            while (iter.hasNext()) {
                Cursor t = iter.next();
                if (t != null) {
                    t.source.setSimilarity(similarity);
                }
            }
        }

        @Override
        public float sumOfSquaredWeights() {
            // This and getScore return 0 when scoring is off, because Cursor.loadScore then leaves
            // its fields at their defaults.
            return idf;
        }

        @Override
        public void setNormalize(boolean normalize) {
            Iterator<Cursor> iter = cursors.iterator();
            while (iter.hasNext()) {
                Cursor t = iter.next();
                t.source.setNormalize(normalize);
            }
        }

        @Override
        public int getQueryResultSizeEstimation() {
            return -1;
        }

    }

    /**
     * Wraps one key's cursor for PositionalOrIterator and holds its current document, position,
     * text length and offsets; startDocBase is the source's getCount value, read once at
     * construction.
     */
    private static final class PositionCursor {

        private final CountedIndex source;

        private final long startDocBase;

        private long docId;

        private int textLength;

        private int position;

        private final boolean needScore;

        private boolean hasCurrent;

        private int startOffset;

        private int endOffset;

        private PositionCursor(CountedIndex iterator, boolean needScore) {
            this.source = iterator;
            this.needScore = needScore;
            this.startDocBase = iterator.getCount();
        }

        /**
         * Reads the first document and its first position unconditionally, so the source must not
         * be empty.
         */
        private void loadFirst() {
            docId = source.nextValue();
            textLength = source.getTextLength();
            position = source.nextPosition();
            startOffset = source.getStartOffset();
            endOffset = source.getEndOffset();
            hasCurrent = true;
        }

        private boolean next() {
            // Moves to the next position in the current document, or else to the next document and
            // its first position. Once takeWeight has cleared hasCurrent, the remaining positions
            // of the current document are skipped and the cursor goes straight to the next
            // document.
            if (hasCurrent && source.hasNextPosition()) {
                position = source.nextPosition();
                return true;
            }
            if (source.hasNextValue()) {
                docId = source.nextValue();
                hasCurrent = true;
                textLength = source.getTextLength();
                position = source.nextPosition();
                startOffset = source.getStartOffset();
                endOffset = source.getEndOffset();
                return true;
            }
            hasCurrent = false;
            return false;
        }

        private float takeWeight() {
            hasCurrent = false;
            return source.sumOfSquaredWeights();
        }

        public int getSize() {
            // When scoring is off every cursor reports size 1 instead of the source's size.
            return (needScore ? source.getSize() : 1);
        }

    }

    private static final class PositionCursorQueue extends PriorityQueue<PositionCursor> {

        private PositionCursorQueue(Collection<PositionCursor> list) {
            super(list);
        }

        @Override
        public boolean lessThan(PositionCursor a, PositionCursor b) {
            if (a.docId == b.docId) {
                return a.position < b.position;
            }
            return (a.docId < b.docId);
        }

    }

    /**
     * Positional union of several key cursors, with lazy advancing: nextPosition only reads the
     * head, and hasNextPosition moves the head past the position last returned. Example: keys with
     * positions {2, 8} and {4} in document 5 give, after nextValue returns 5, the positions 2, 4,
     * 8. Each hasNextPosition call advances the cursor whose position was just returned.
     */
    private static final class PositionalOrIterator implements IndexCursor {

        private final PositionCursorQueue cursors;

        private long currentDoc;

        private int textLength;

        private long startDocBase;

        private PositionCursor headCursor;

        private int lastPosition = -1;

        private int startOffset;

        private int endOffset;

        private PositionalOrIterator(Collection<PositionCursor> list) {
            for (PositionCursor t : list) {
                t.loadFirst();
            }
            cursors = new PositionCursorQueue(list);
        }

        @Override
        public boolean hasNextValue() {
            // Heads still on the current document are advanced, across documents if need be, until
            // the head is on a different document; an empty heap means the union is exhausted.
            while (true) {
                PositionCursor head = cursors.peek();
                if (head == null) {
                    return false;
                }
                if (head.docId != currentDoc) {
                    return true;
                }
                advanceHead(head);
            }
        }

        @Override
        public long nextValue() {
            while (true) {
                PositionCursor head = cursors.peek();
                long value = head.docId;
                // Text length, count and head cursor come from the first cursor to reach the new
                // document; later per-document calls read them from there.
                if (value != currentDoc) {
                    currentDoc = value;
                    textLength = head.textLength;
                    startDocBase = head.startDocBase;
                    headCursor = head;
                    return value;
                }
                advanceHead(head);
            }
        }

        @Override
        public int getTextLength() {
            return textLength;
        }

        @Override
        public ComparableRange<Date> getLastModified() {
            // headCursor is set by nextValue, so this must follow at least one nextValue call.
            return headCursor.source.getLastModified();
        }

        @Override
        public boolean hasNextPosition() {
            PositionCursor head = cursors.peek();
            if (head == null || head.docId != currentDoc) {
                return false;
            }
            // A head on a position not yet returned is pending. Otherwise that cursor is moved on
            // once, and the new head is checked against the current document.
            if (head.position != lastPosition) {
                return true;
            }
            advanceHead(head);
            head = cursors.peek();
            if (head != null && head.docId == currentDoc) {
                return true;
            }
            return false;
        }

        @Override
        public int nextPosition() {
            PositionCursor head = cursors.peek();
            int result = head.position;
            startOffset = head.startOffset;
            endOffset = head.endOffset;
            lastPosition = result;
            return result;
        }

        private void advanceHead(PositionCursor head) {
            if (head.next()) {
                cursors.headChanged();
            }
            else {
                cursors.remove();
            }
        }

        @Override
        public int getSize() {
            PositionCursor head = cursors.peek();
            return head.getSize();
        }

        @Override
        public long getCount() {
            return startDocBase;
        }

        @Override
        public void setNormalize(boolean normalize) {
        }

        @Override
        public void setSimilarity(Similarity similarity) {
            Iterator<PositionCursor> iter = cursors.iterator();
            while (iter.hasNext()) {
                PositionCursor foo = iter.next();
                if (foo != null) {
                    foo.source.setSimilarity(similarity);
                }
            }
        }

        @Override
        public float sumOfSquaredWeights() {
            // Taking the weight clears the head cursor's current flag, so its remaining positions
            // in this document are skipped when it is next advanced.
            return headCursor.takeWeight();
        }

        @Override
        public double getScore() {
            return 1d;
        }

        @Override
        public List<Collection<String>> getIndexPathsValues() {
            return null;
        }

        @Override
        public void addPositions(List<Integer> matchPositions) {
            // Each match is a single position, the one last returned by nextPosition, with the
            // length 1 that collectMatchLengths and getMatchLength report.
            matchPositions.clear();
            matchPositions.add(lastPosition);
        }

        @Override
        public void collectMatchLengths(List<Integer> lens) {
            lens.clear();
            lens.add(1);
        }

        @Override
        public int getMatchLength() {
            return 1;
        }

        @Override
        public int getQueryResultSizeEstimation() {
            return -1;
        }

        @Override
        public int getStartOffset() {
            return startOffset;
        }

        @Override
        public int getEndOffset() {
            return endOffset;
        }
        
    }

}
