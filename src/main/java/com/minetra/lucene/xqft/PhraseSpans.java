package com.minetra.lucene.xqft;

import com.minetra.core.util.PriorityQueue;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/**
 * Abstract base class for phrase spans such as {@link ExactPhraseSpans}.
 */
abstract class PhraseSpans extends Spans {

    /** Spans of the query clauses */
    private final Spans[] subSpans;
    /** Array holding the phrase term offsets relative to the first term position */
    private final int[] offsets;
    /**
     * This is null when some clause has no document at all. In that case next and skipTo always
     * return false.
     */
    private final PhraseQueue pq;
    private PhrasePositions first;
    private PhrasePositions last;
    /**
     * This becomes false once any clause is exhausted, after which no later document can match.
     */
    private boolean maybeNextDoc = true;
    /**
     * The constructor already moved every clause to its first document, so the first nextDoc must
     * not advance again.
     */
    private boolean firstTimeDoc = true;
    /**
     * doc, start and end are only meaningful after next or skipTo returned true.
     */
    private int doc;
    private int start;
    private int end;
    /** Upper bound of the documents this can visit, for cost() */
    private final int maxDoc;

    /**
     * Constructor
     * @param clauses array of the phrase clauses
     * @param offsets array of the term offsets. This array should be of the same size
     * as the clauses array and each offset should hold the offset between the
     * corresponding clause term and phrase start.
     * @param context the index segment to get the appropriate {@link Spans} instances from
     * @param acceptDocs the documents that may match, or null for all
     * @param termContexts the term states the clauses share
     */
    PhraseSpans(final SpanQuery[] clauses, final int[] offsets, final AtomicReaderContext context, final Bits acceptDocs,
            final Map<Term, TermContext> termContexts) throws IOException {
        // clauses and offsets must have the same length, because offsets[i] is read for each
        // clause.
        this.subSpans = new Spans[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            subSpans[i] = clauses[i].getSpans(context, acceptDocs, termContexts);
        }
        this.offsets = offsets;
        pq = getPhraseQueue();
        if (pq != null) {
            // The list is linked in queue order, so first has the lowest doc.
            pqToList(); // Ensure the phrase positions are in proper order
        }
        this.maxDoc = context.reader().maxDoc();
    }

    /**
     * @return The priority queue
     */
    protected PhraseQueue getPq() {
        return pq;
    }

    /**
     * @return The First {@link PhrasePositions}
     */
    protected PhrasePositions getFirst() {
        return first;
    }

    /**
     * @return The Last {@link PhrasePositions}
     */
    protected PhrasePositions getLast() {
        return last;
    }

    @Override
    public int doc() {
        return doc;
    }

    @Override
    public long cost() {
        return maxDoc;
    }

    @Override
    public int end() {
        return end;
    }

    @Override
    public Collection<byte[]> getPayload() throws IOException {
        // Payloads are concatenated in list order, which is by position rather than clause order.
        Collection<byte[]> payload = new LinkedList<byte[]>();
        PhrasePositions pp = first;
        while (pp != null) {
            payload.addAll(pp.getPayload());
            pp = pp.next;
        }
        return payload;
    }

    @Override
    public boolean isPayloadAvailable() throws IOException {
        PhrasePositions pp = first;
        while (pp != null) {
            if (!pp.isPayloadAvailable()) {
                return false;
            }
            pp = pp.next;
        }
        return true;
    }

    @Override
    public boolean next() throws IOException {
        // On the first call the clauses are already on their first documents.
        if (firstTimeDoc) {
            return nextDoc();
        }
        // Remaining matches in the current document are tried before moving to another document.
        return nextPhraseMatchWithinDoc(false) ? true : nextDoc();
    }

    /**
     * Move to the next phrase match
     * @return Whether this phrase query has a next phrase match
     */
    private boolean nextDoc() throws IOException {
        if (pq != null) { // Must be at invariant before calling .nextDoc()
            while (maybeNextDoc) {
                if (firstTimeDoc) {
                    firstTimeDoc = false;
                } else {
                    // Only the clause with the highest doc is advanced. The loop below brings the
                    // others up to it.
                    maybeNextDoc = last.nextDoc();
                    if (!maybeNextDoc) {
                        return false;
                    }
                }
                // maybeNextDoc == true implies that first and last are not null
                while (first.doc < last.doc) { // exhausted a sub-iter
                    do { // find doc with all clauses in range
                        // An exhausted clause gets doc Integer.MAX_VALUE, which ends the inner
                        // loop, and maybeNextDoc is then false.
                        maybeNextDoc = first.skipTo(last.doc); // skip first upto last
                        if (first.doc < last.doc) {
                            // first too low to match all
                        } else {
                            break;
                        }
                    } while (first.doc < last.doc);

                    // first is now at or past last's document, so it moves to the end and the list
                    // stays in ascending doc order.
                    firstToLast();

                    if (!maybeNextDoc) {
                        return false;
                    }
                }
                // All clauses are in one document. If they do not form a phrase, the outer loop
                // advances last.
                if (nextPhraseMatchWithinDoc(true)) {
                    doc = first.doc;
                    return true;
                }
            }
        }
        return false; // No more docs
    }

    @Override
    public boolean skipTo(final int target) throws IOException {
        // This is a copy because it is raised past each document that had no phrase match.
        int skipTarget = target;
        if (pq != null) { // Must be at invariant before calling .skipTo()
            while (maybeNextDoc) {
                // skipTo may be called before next. It clears firstTimeDoc only when a match is
                // found.
                maybeNextDoc = last.skipTo(skipTarget);
                if (!maybeNextDoc) {
                    return false;
                }

                // This next loop is essentially the same as the one at the start of nextDoc()
                while (first.doc < last.doc) { // exhausted a sub-iter
                    do { // find doc with all clauses in range
                        maybeNextDoc = first.skipTo(last.doc); // skip first upto last
                        if (first.doc < last.doc) {
                            // first too low to match all
                        } else {
                            break;
                        }
                    } while (first.doc < last.doc);

                    firstToLast();

                    if (!maybeNextDoc) {
                        return false;
                    }
                }
                // The doc is saved before the within-document search moves clauses, possibly into
                // later documents.
                int activeDoc = first.doc;
                if (nextPhraseMatchWithinDoc(true)) {
                    doc = first.doc;
                    firstTimeDoc = false;
                    return true;
                }
                // If doc 42 had no phrase, the next attempt targets 43.
                skipTarget = activeDoc + 1;
            }
        }
        return false; // No more docs
    }

    /**
     * Match the next phrase within the active document
     * @param newDoc Whether this is the first match in the active document
     * @return Whether this phrase query has a next phrase match
     */
    protected abstract boolean nextPhraseMatchWithinDoc(boolean newDoc) throws IOException;

    /**
     * The seeds Integer.MAX_VALUE and Integer.MIN_VALUE are replaced by the first clause. start is
     * the minimum start and end is the maximum end over all clauses.
     */
    protected void setMatchVars() {
        PhrasePositions pp = first;
        start = Integer.MAX_VALUE;
        end = Integer.MIN_VALUE;
        while (pp != null) {
            start = Math.min(start, pp.start);
            end = Math.max(end, pp.end);
            pp = pp.next;
        }
    }

    @Override
    public int start() {
        return start;
    }

    /**
     * Builds a {@link PhraseQueue}.
     * @return The {@link PhraseQueue}, or {@code null} if one of the PhrasePositions instances
     * does not have any document.
     * @exception IOException If there is a low-level I/O error.
     */
    private PhraseQueue getPhraseQueue() throws IOException {
        PhraseQueue phraseQueue = new PhraseQueue();
        for (int i = 0; i < subSpans.length; i++) {
            PhrasePositions pp = new PhrasePositions(subSpans[i], offsets[i]);
            // One empty clause means the phrase can never match.
            if (!pp.nextDoc()) { // Should not be at end of subSpans[i]!
                return null;
            }
            phraseQueue.add(pp);
        }
        return phraseQueue;
    }

    /**
     * This drains the queue, leaving pq empty. ExactPhraseSpans refills it for each document.
     */
    protected void pqToList() {
        last = first = null;
        PhrasePositions pp;
        while ((pp = pq.poll()) != null) {
            if (last != null) {
                last.next = pp;
            } else {
                first = pp;
            }
            last = pp;
            // This clears the link left over from the previous list.
            last.next = null;
        }
    }

    /**
     * This rotates the head to the tail. With a single element the list is unchanged.
     */
    protected void firstToLast() {
        last.next = first;
        last = first;
        first = first.next;
        last.next = null;
    }

    static final class PhraseQueue extends PriorityQueue<PhrasePositions> {

        @Override
        public boolean lessThan(final PhrasePositions pp1, final PhrasePositions pp2) {
            // Entries are ordered by document first, then by position within the document.
            if (pp1.doc == pp2.doc) {
                return pp1.position < pp2.position;
            } else {
                return pp1.doc < pp2.doc;
            }
        }
    }

    /**
     * Holds the position of a Spans clause, and supports iterating over Spans matches.
     */
    static final class PhrasePositions {

        private final Spans subSpan; // Positions (perform skipping / stepping)
        /* current document */
        private int doc;
        /* start position - offset within phrase */
        private int position;
        /* start position of the current sub span match */
        private int start;
        /* end position of the current sub span match */
        private int end;
        /* offset within phrase */
        private final int offset;
        /**
         * This stays true until the first document is reached, so nextDoc does not skip the
         * remaining matches of a document on the first call.
         */
        private boolean firstTimeDoc = true;
        /**
         * subSpan already sits on the document's first match, so the first nextPosition consumes
         * it without advancing.
         */
        private boolean firstTimePos = true;
        /**
         * This is set when nextPosition stepped subSpan into a later document. The next nextDoc or
         * skipTo uses that document instead of advancing again.
         */
        private boolean docUpdated;
        /* next PhrasePositions within PhraseQueue */
        private PhrasePositions next;
        private boolean initedPayloadAvailable;
        /** Cached result of subSpan.isPayloadAvailable() */
        private boolean payloadAvailable;
        private boolean initedPayload;
        /** Cached result of subSpan.getPayload() */
        private Collection<byte[]> payload;

        PhrasePositions(final Spans subSpan, final int offset) {
            this.subSpan = subSpan;
            this.offset = offset;
        }

        /**
         * @return next {@link PhrasePositions} within {@link PhraseQueue}
         */
        protected PhrasePositions getNext() {
            return next;
        }

        /**
         * @return position (0 based)
         */
        protected int getPosition() {
            return position;
        }

        /**
         * Increments current document
         * @return Whether the increment succeeded
         * @exception IOException If there is a low-level I/O error
         */
        boolean nextDoc() throws IOException {
            // subSpan is already on the new document from nextPosition.
            if (docUpdated) {
                initPositionVars();
                doc = subSpan.doc();
                docUpdated = false;
                firstTimePos = true;
                return true;
            }
            if (subSpan.next()) { // move to first entry
                int newDoc = subSpan.doc();
                // Matches still in the current document are skipped to reach the next document.
                if (!firstTimeDoc) {
                    while (newDoc == doc) {
                        if (!subSpan.next()) {
                            // Integer.MAX_VALUE sorts after every real document, which ends the
                            // callers' doc loops.
                            doc = Integer.MAX_VALUE;
                            return false;
                        }
                        newDoc = subSpan.doc();
                    }
                }
                doc = newDoc;
                initPositionVars();
                firstTimePos = true;
                firstTimeDoc = false;
                return true;
            }
            doc = Integer.MAX_VALUE;
            return false;
        }

        /**
         * @param target The document to skip to
         * @return Whether the skip succeeded
         * @exception IOException If there is a low-level I/O error
         */
        boolean skipTo(final int target) throws IOException {
            if (docUpdated) {
                doc = subSpan.doc();
                docUpdated = false;
                // A pending document already at or past the target is used without calling
                // subSpan.skipTo.
                if (doc >= target) {
                    initPositionVars();
                    firstTimePos = true;
                    return true;
                }
            }
            if (subSpan.skipTo(target)) {
                doc = subSpan.doc();
                initPositionVars();
                firstTimePos = true;
                firstTimeDoc = false;
                return true;
            }

            doc = Integer.MAX_VALUE;
            return false;
        }

        /**
         * @return Whether there is another position
         * @exception IOException If there is a low-level I/O error
         */
        boolean nextPosition() throws IOException {
            // The cached payload values belong to the previous match.
            resetPayloadVars();
            if (firstTimePos) {
                firstTimePos = false;
                return true;
            }
            if (subSpan.next()) { // subSpan.next() == true
                int newDoc = subSpan.doc();
                // A match in another document ends positions for this one and is remembered
                // through docUpdated.
                if (newDoc == doc) {
                    initPositionVars();
                    return true;
                } else {
                    docUpdated = true;
                    return false;
                }
            }
            docUpdated = false;
            return false;
        }

        private void initPositionVars() {
            start = subSpan.start();
            end = subSpan.end();
            // This is the phrase start implied by this clause. Start 12 with offset 2 gives
            // position 10.
            position = start - offset;
        }

        /**
         * Jumps to the first position.
         * This assumes that there will be at least one position per doc.
         * @exception IOException If there is a low-level I/O error
         */
        void firstPosition() throws IOException {
            boolean result = nextPosition();
            // This is checked only with assertions enabled. Otherwise the result is ignored.
            assert result : "there always should be a first position in the doc match";
        }

        /**
         * Checks subSpan for availability of payloads.
         * @return {@code true} if payloads are available, {@code false} otherwise.
         * @see Spans#isPayloadAvailable()
         */
        boolean isPayloadAvailable() throws IOException {
            if (!initedPayloadAvailable) {
                payloadAvailable = subSpan.isPayloadAvailable();
                initedPayloadAvailable = true;
            }
            return payloadAvailable;
        }

        /**
         * Gets payloads from subSpan.  Assumes payload availability is checked first using {@link #isPayloadAvailable()}.
         * @return The retrieved payloads
         * @exception IOException If there is a low-level I/O error
         */
        Collection<byte[]> getPayload() throws IOException {
            // The value stays cached until the next nextPosition call.
            if (!initedPayload) {
                payload = subSpan.getPayload();
                initedPayload = true;
            }
            return payload;
        }

        /**
         * Resets the payload related variables
         */
        private void resetPayloadVars() {
            initedPayload = false;
            initedPayloadAvailable = false;
        }

    }

}
