/*
 * Turns several clauses' spans into one stream of matches. Each clause gets a PositionCursor, the
 * cursors form a singly linked list sorted by doc and then position, and a subclass's
 * matchPositions decides which positions in a shared doc match. next and skipTo first align all
 * cursors on one doc by skipping the head to the tail's doc and rotating it to the end, then ask
 * matchPositions. The constructor already reads each cursor's first doc, so the first next call
 * uses it instead of advancing.
 */
package com.minetra.lucene.fulltext;

import com.minetra.core.util.HeapPriorityQueue;
import com.minetra.error.MinetraException;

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

/*
 * Base for spans that walk the sub-spans of several clauses over the same
 * documents, keeping them in a linked list ordered by doc and position.
 */
abstract class SpanQueueBase extends Spans{

    private final Spans[] subSpans;
    private final int[] offsets;
    private final PositionQueue queue;

    /**
     * Head and tail of the cursor list; the head holds the lowest doc and the tail the highest.
     */
    private PositionCursor first;
    private PositionCursor last;

    /**
     * more turns false once a cursor runs out of docs; started stays true until the preloaded
     * first docs have been used.
     */
    private boolean more = true;
    private boolean started = true;

    /**
     * doc, start and end describe the current match; start and end change only in updateStartEnd.
     */
    private int doc;
    private int start;
    private int end;
    private final int maxDoc;

    SpanQueueBase(SpanQuery[] clauses, int[] offsets, AtomicReaderContext context, Bits acceptDocs,
            Map<Term, TermContext> termContexts) throws IOException{
        subSpans = new Spans[clauses.length];
        for (int i = 0; i < clauses.length; i++)
            subSpans[i] = clauses[i].getSpans(context, acceptDocs, termContexts);
        this.offsets = offsets;
        // buildQueue returns null when some clause has no docs. Then first and last stay null, and
        // next and skipTo return false.
        queue = buildQueue();
        if (queue != null)
            rebuildList();
        this.maxDoc = context.reader().maxDoc();
    }

    protected PositionQueue getQueue(){
        return queue;
    }

    protected PositionCursor getFirst(){
        return first;
    }

    protected PositionCursor getLast(){
        return last;
    }

    public int doc(){
        return doc;
    }

    public int end(){
        return end;
    }

    /**
     * Joins the payloads of all cursors in list order.
     */
    public Collection<byte[]> getPayload() throws IOException{
        Collection<byte[]> payload = new LinkedList<byte[]>();
        for (PositionCursor cursor = first; cursor != null; cursor = cursor.next)
            payload.addAll(cursor.getPayload());
        return payload;
    }

    public boolean isPayloadAvailable(){
        for (PositionCursor cursor = first; cursor != null; cursor = cursor.next){
            if (!cursor.isPayloadAvailable())
                return false;
        }
        return true;
    }

    /**
     * After a match, it first tries another position in the same doc. Only when
     * matchPositions(false) finds none does it move to the next doc.
     */
    public boolean next() throws IOException{
        if (started) return advanceMatch();
        else if (matchPositions(false)) return true;
        else return advanceMatch();
    }

    private boolean advanceMatch() throws IOException{
        if (queue != null){
            while (more){
                if (started)
                    started = false;
                else{
                    // Advancing the tail, which holds the highest doc, past the current doc keeps
                    // the list sorted.
                    more = last.nextDoc();
                    if (!more) return false;
                }
                // Each head skips to at least the tail's doc and then becomes the tail. With docs
                // 2, 5, 9: 2 skips to 9 or beyond, 5 then catches up, and so on until every cursor
                // shares one doc.
                while (first.doc < last.doc) {
                    do {
                        more = first.skipTo(last.doc);
                    } while (first.doc < last.doc);
                    rotate();
                    if (!more)
                        return false;
                }

                // Integer.MAX_VALUE marks a cursor with no more docs, so cursors equal at that
                // value are not a match.
                if (first.doc == Integer.MAX_VALUE || last.doc == Integer.MAX_VALUE) return false;

                int matchDoc = first.doc;
                if (matchPositions(true)){
                    doc = matchDoc;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean skipTo(int target) throws IOException{
        int skipTarget = target;
        if (queue != null){        
            while (more){
                // Only the tail is skipped directly; the other cursors catch up through the
                // alignment loop below.
                more = last.skipTo(skipTarget);
                if (!more) return false;
                while (first.doc < last.doc){
                    do{
                        more = first.skipTo(last.doc);
                    }while (first.doc < last.doc);
                    rotate();
                    if (!more) return false;
                }                
                int activeDoc = first.doc;                
                if (matchPositions(true)){
                    doc = activeDoc;
                    started = false;
                    return true;
                }
                // No position match in this doc, so the next round skips to the doc after it.
                skipTarget = activeDoc+1;
            }
        }
        return false;
    }

    /**
     * Called with true right after the cursors share a new doc, and with false to look for a
     * further match in the same doc. start and end change only via updateStartEnd, so a subclass
     * calls it before returning true.
     */
    protected abstract boolean matchPositions(boolean newDoc) throws IOException;

    protected void updateStartEnd(){
        // The match spans the smallest start and largest end over all cursors. Starts 4 and 6 with
        // ends 5 and 8 give 4 to 8.
        PositionCursor cursor = first;
        start = Integer.MAX_VALUE;
        end = Integer.MIN_VALUE;
        for (; cursor != null; cursor = cursor.next){
            start = Math.min(start, cursor.start);
            end = Math.max(end, cursor.end);
        }
        return;
    }

    public int start(){
        return start;
    }

    private PositionQueue buildQueue() throws IOException{
        PositionQueue phraseQueue = new PositionQueue();
        for (int i = 0; i < subSpans.length; i++){
            PositionCursor cursor = new PositionCursor(subSpans[i], offsets[i]);
            // Each cursor is moved to its first doc before being queued, so the queue can order
            // the cursors by doc.
            if (!cursor.nextDoc()){
                return null;
            }
            phraseQueue.add(cursor);
        }
        return phraseQueue;
    }

    protected void rebuildList(){
        // Drains the queue into the linked list in poll order, which precedes governs. The queue
        // is left empty and has to be refilled before this runs again.
        first = null;
        last = null;
        PositionCursor cursor;
        while ((cursor = (PositionCursor) queue.poll()) != null)
        {
            if (last != null)
                last.next = cursor;
            else
                first = cursor;
            last = cursor;
            cursor.next = null;
        }

    }

    protected void rotate(){
        // Moves the head to the tail in constant time and needs a non-empty list. With one cursor,
        // first and last remain that cursor.
        last.next = first;
        last = first;
        first = first.next;
        last.next = null;
    }

    static final class PositionQueue extends HeapPriorityQueue{

        public boolean precedes(PositionCursor left, PositionCursor right){
            // Orders by doc, then by position within the same doc; equal pairs count as not less.
            if (left.doc == right.doc)
                return left.position < right.position;
            else
                return left.doc < right.doc;
        }

        public boolean lessThan(Object first, Object second)
        {
            return precedes((PositionCursor) first, (PositionCursor) second);
        }

    }

    /**
     * Wraps one clause's spans and keeps its current doc and span. It also keeps a span already
     * read from the next doc, so that finding the end of a doc doesn't lose that span.
     */
    static final class PositionCursor{
        private final Spans spans;

        private int doc;
        private int position;
        private int start;
        private int end;
        private final int offset;

        /**
         * Before the first doc is read, nextDoc doesn't skip spans matching the doc field.
         */
        private boolean firstDoc = true;

        /**
         * Set when nextDoc or skipTo has loaded a span not yet handed out, so the next
         * nextPosition returns it without reading.
         */
        private boolean pendingPosition = true;

        /**
         * Set when nextPosition already read a span of a later doc; nextDoc and skipTo use it
         * before reading more.
         */
        private boolean pendingDoc;

        private PositionCursor next;

        private boolean payloadChecked;

        private boolean payloadAvailable;

        private boolean payloadFetched;

        private Collection<byte[]> payloadCache;

        PositionCursor(Spans subSpan, int offset){
            this.spans = subSpan;
            this.offset = offset;
        }

        protected PositionCursor getNext(){
            return next;
        }

        protected int getPosition(){
            return position;
        }

        boolean nextDoc() throws IOException{
            // Uses the read-ahead span as this doc's first position.
            if (pendingDoc){
                loadPosition();
                doc = spans.doc();
                pendingDoc = false;
                pendingPosition = true;
                return true;
            }
            else if (spans.next()){
                int newDoc = spans.doc();
                // Without a read-ahead, spans left in the current doc are skipped, so the new doc
                // always differs from the old one.
                if (!firstDoc)
                    while (newDoc == doc){
                        if (!spans.next()){
                            doc = Integer.MAX_VALUE;
                            return false;
                        }
                        newDoc = spans.doc();
                    }
                doc = newDoc;
                loadPosition();
                pendingPosition = true;
                firstDoc = false;
                return true;
            }
            else{
                doc = Integer.MAX_VALUE;
                return false;
            }
        }

        boolean skipTo(int target) throws IOException{
            // A read-ahead span is used when it already reaches the target; otherwise spans.skipTo
            // moves on past it.
            if (pendingDoc){
                doc = spans.doc();
                pendingDoc = false;
                if (doc >= target){
                    loadPosition();
                    pendingPosition = true;
                    return true;
                }
            }
            if (spans.skipTo(target)){
                doc = spans.doc();
                loadPosition();
                pendingPosition = true;
                firstDoc = false;
                return true;
            }
            else{
                doc = Integer.MAX_VALUE;
                return false;
            }
        }

        boolean nextPosition() throws IOException{
            // The cached payload belongs to the old span, so it is cleared before moving.
            resetPayloadCache();
            if (pendingPosition){
                pendingPosition = false;
                return true;
            }
            else if (spans.next()){
                int newDoc = spans.doc();
                if (newDoc == doc){
                    loadPosition();
                    return true;
                }
                else{
                    // A span from another doc is kept as read-ahead, and this doc reports no more
                    // positions.
                    pendingDoc = true;
                    return false;
                }
            }
            else{
                // The spans are exhausted: doc becomes Integer.MAX_VALUE and no read-ahead
                // remains.
                doc = Integer.MAX_VALUE;
                pendingDoc = false;
                return false;
            }
        }

        private void loadPosition(){
            start = spans.start();
            end = spans.end();
            // The offset makes clauses comparable: start 7 with offset 2 gives position 5, the
            // same as start 5 with offset 0.
            position = start - offset;
        }

        void firstPosition() throws IOException{
            // Valid only right after nextDoc or skipTo, where pendingPosition makes nextPosition
            // return true without reading.
            boolean result = nextPosition();
            assert result : "there always should be a first position in the doc match"; //$NON-NLS-1$
        }

        boolean isPayloadAvailable(){
            // Caches the answer per span. An IOException is rethrown as a MinetraException because
            // this method declares no checked exception.
            try{
                if (!payloadChecked){
                    payloadAvailable = spans.isPayloadAvailable();
                    payloadChecked = true;
                }
            }
            catch (IOException e){
                throw new MinetraException(MinetraException.IO_ERROR,"io error when getting payload"); //$NON-NLS-1$
            }

            return payloadAvailable;
        }

        Collection<byte[]> getPayload() throws IOException{
            // Fetches once per span; later calls return the same collection until nextPosition
            // resets the cache.
            if (!payloadFetched){
                payloadCache = spans.getPayload();
                payloadFetched = true;
            }
            return payloadCache;
        }

        private void resetPayloadCache(){
            payloadFetched = false;
            payloadChecked = false;
        }
    }

    /**
     * Reports the reader's maxDoc as the cost, not a count of matching docs.
     */
    public long cost(){
        return maxDoc;
    }
}
