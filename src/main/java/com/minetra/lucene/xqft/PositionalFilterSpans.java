/*
 * Filters combinations of sub-span matches by word-position constraints. toSameDoc aligns every
 * clause's spans on one document and builds a left-nested chain of EnumerationSpans over one
 * SpansWithUnitsInfoWrapper per clause. advanceToMatch steps that chain through every combination
 * of one match per clause in the document and returns the first whose sorted match units pass
 * checkFilters. The chain lives for one document only and is dropped when exhausted, after which
 * alignment runs again. doc, start, end and the payload accessors delegate to the chain, so they
 * are meaningful only after next or skipTo returned true.
 */
package com.minetra.lucene.xqft;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

/** This is an implementation of positional filters on Spans.
 * Positional filter means one of the following constraints: ordered, window, distance, atstart, atend, entirecontent
 * Positional filters operate on word positions
 * 
 * All matches of the sub spans are combined within the same document
 *
 */
public final class PositionalFilterSpans extends Spans {

    /**
     * Clause spans in clause order; the array index of each is the clause index toSameDoc gives
     * its wrapper, which the ordered filter compares against sorted positions.
     */
    private final Spans[] subSpans;
    /**
     * Inclusive bounds on the gap between consecutive sorted units, applied only when
     * isOwnPosFilters is set.
     */
    private final int minDistance;
    private final int maxDistance;
    private final boolean ordered;
    /**
     * Upper bound on the extent of a combination, checked whether or not isOwnPosFilters is set.
     */
    private final int window;
    private final boolean atStart;
    private final boolean atEnd;
    private final boolean entireContent;
    
    /**
     * True until the first next or skipTo, which must position every sub-span before any document
     * alignment can compare their docs.
     */
    private boolean firstTime=true;
    /**
     * Cleared once any sub-span or the enumeration chain runs out; once false, advanceToMatch
     * returns false at once.
     */
    private boolean more;
    /**
     * Combination enumerator for the currently aligned document; null between documents.
     */
    private PositionalFilterSpansWithUnitInfo enumerationMatchSpans;
    /**
     * Gates the distance, at-start/at-end and entire-content checks; the ordered and window checks
     * ignore it.
     */
    private final boolean isOwnPosFilters;
    /**
     * Whether payloads carry start/end marker bits; at-start/at-end and entire-content checks
     * throw when it is false.
     */
    private final boolean includeStartEndFlags;
    /**
     * True while enumerationMatchSpans is still enumerating the current document, so
     * advanceToMatch skips realignment.
     */
    private boolean inSameDoc;
    /**
     * Holds the same span objects as subSpans in a separate array, so toSameDoc can sort by doc
     * without disturbing the clause order of subSpans.
     */
    private final Spans [] subSpansByDoc;
    
    /**
     * Orders spans by their current doc, ascending, for the sort in toSameDoc.
     */
    private final Comparator<Spans> spanDocComparator = new Comparator<Spans>() {
        public int compare(Spans s1, Spans s2) {
            return s1.doc() - s2.doc();
        }
    };
    
    /**
     * Obtains one Spans per clause for the segment; none is positioned until next or skipTo. An
     * empty clause array is rejected because toSameDoc and the window filter read the last element
     * of their arrays.
     */
    public PositionalFilterSpans (SpanQuery[] clauses,
                            AtomicReaderContext context, Bits acceptDocs, Map<Term, TermContext> termContexts, int minDistance, int maxDistance, int window, 
                            boolean ordered, boolean atStart, boolean atEnd, boolean entireContent, boolean isOwnPosFilters, boolean includeStartEndFlags) throws IOException {
      subSpans = new Spans[clauses.length];
      subSpansByDoc = new Spans[clauses.length];
      if (clauses.length == 0) {
          throw new MinetraException(MinetraException.INTERNAL_ERROR,
                  "The number of clauses in PositionalFilter should not be zero."); 
      }

      for (int i = 0; i < clauses.length; i++) {
          subSpans[i] = clauses[i].getSpans(context, acceptDocs, termContexts);
          subSpansByDoc[i] = subSpans[i];
      }    
      this.minDistance=minDistance;
      this.maxDistance=maxDistance;
      this.ordered=ordered;
      this.window=window;
      this.atStart=atStart;
      this.atEnd=atEnd;
      this.entireContent=entireContent;
      this.isOwnPosFilters=isOwnPosFilters;
      this.includeStartEndFlags=includeStartEndFlags;
    }

    public Collection<byte[]> getPayload() throws IOException {
        return enumerationMatchSpans.getPayload();
    }
    
    public boolean isPayloadAvailable() throws IOException {
        return enumerationMatchSpans.isPayloadAvailable();
    }

    public long cost() {
        return 0;
    }
    
    /**
     * Valid only after next or skipTo returned true; between documents enumerationMatchSpans is
     * null.
     */
    public int doc() {
        return enumerationMatchSpans.doc();
    }

    public int start() {
        return enumerationMatchSpans.start();
    }

    public int end() {
        return enumerationMatchSpans.end();
    }
    
    /**
     * The first call advances every sub-span once so each sits on its first match; if any has
     * none, no combination can exist and iteration ends. Later calls resume the current document's
     * enumeration.
     */
    public boolean next() throws IOException {
        if (firstTime) {
            firstTime = false;
            for (int i = 0; i < subSpans.length; i++) {
                if (!subSpans[i].next()) {
                    more = false;
                    return false;
                }
            }
            more = true;
        }
        return advanceToMatch();
    }

    /**
     * Tests combinations in the current document until one passes the filters. When the document
     * is exhausted it drops the chain and either stops, if the chain reports no more sub-span
     * matches, or realigns on the next common document. Returns false only with more cleared.
     */
    private boolean advanceToMatch() throws IOException {
        while (more && (inSameDoc || toSameDoc()) ) {
            while (enumerationMatchSpans.next()) {
                if ( checkFilters()) {
                    return true;
                }
            }
            // The sub-spans are left wherever the enumeration stopped them; toSameDoc realigns
            // from there unless the chain reports exhaustion.
            if (! enumerationMatchSpans.more()) {
                more = false;
            }
            inSameDoc = false;
            enumerationMatchSpans = null;
        }
        return false;
    }

    /**
     * The filters run in this order with short-circuiting; the at-start/at-end and entire-content
     * checks can throw, so a combination rejected earlier never reaches them.
     */
    private boolean checkFilters() throws IOException {
        final SpansWithUnitInfo.MatchUnitInfo[] units = enumerationMatchSpans.getMatchUnits();
        final boolean isContiguous=enumerationMatchSpans.isContiguous();
        return checkOrderedFilter(units) && checkDistanceFilter(units) 
            && checkWindowFilter(units) && checkAtStartAtEndFilters(units, atStart, atEnd) && checkEntireContentFilter(units,isContiguous);
    }
    
    /**
     * The gap is the next unit's start minus the previous unit's end, over units sorted by start.
     * E.g. a unit ending at 4 followed by one starting at 6 gives d = 2, accepted when minDistance
     * ≤ 2 ≤ maxDistance. A single unit has no gaps and passes.
     */
    private boolean checkDistanceFilter(final SpansWithUnitInfo.MatchUnitInfo[] units) {
        
        if (!isOwnPosFilters) {
            return true;
        }
        
        for (int i=0; i<units.length-1; i++) {
            final int d= units[i+1].getStart()- units[i].getEnd();
            
            if (d<minDistance || d>maxDistance) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * The extent is the last sorted unit's end minus the first unit's start; e.g. a first start of
     * 3 and a last end of 9 give 6, accepted when window is at least 6.
     */
    private boolean checkWindowFilter(final SpansWithUnitInfo.MatchUnitInfo[] units) {
        return ((units[units.length-1].getEnd() - units[0].getStart()) <= window);
    }

    /**
     * Units are sorted by start, so in order means the unit at sorted position i came from clause
     * i. A unit out of place passes only if the units sharing its start all carry indexes within
     * [i, i+groupSize). E.g. indexes [0,2,1] where the last two share a start: at i=1 the group
     * {2,1} lies in [1,3) and passes; indexes [1,0] with different starts fail at i=0 because 1 ≥
     * 0+1.
     */
    private boolean checkOrderedFilter(final SpansWithUnitInfo.MatchUnitInfo[] units) {
        if (!ordered) {
            return true;
        }

        int i=0;
        int groupSize;
        while (i<units.length) {
            groupSize=1;
            if (units[i].getIndex()!=i) {
                int maxIndexInGroup=units[i].getIndex();
                int minIndexInGroup=units[i].getIndex();
                int j=i+1;
                while (j<units.length && units[j].getStart() == units[i].getStart()) {
                    maxIndexInGroup=Math.max(units[j].getIndex(), maxIndexInGroup);
                    minIndexInGroup=Math.min(units[j].getIndex(), minIndexInGroup);
                    groupSize++;
                    j++;
                }
                if (minIndexInGroup<i || maxIndexInGroup>=i+groupSize) {
                    return false;
                }
            }
            i+=groupSize;
        }
        return true;
    }

    

    /**
     * The support check runs before the isOwnPosFilters test, so requesting at-start or at-end
     * without marker payloads throws even when the position test itself would be skipped.
     */
    private boolean checkAtStartAtEndFilters(final SpansWithUnitInfo.MatchUnitInfo[] units, boolean shouldCoverStart, boolean shouldCoverEnd) {
        if (!shouldCoverStart && !shouldCoverEnd) {
            return true;
        }
        
        checkSupportsStartEndFlags();
        
        if (!isOwnPosFilters) {
            return true;
        }
            
        return isSatisfyAtStartAtEndFilters(units, shouldCoverStart, shouldCoverEnd);
    }

    private void checkSupportsStartEndFlags() {
        if (!includeStartEndFlags)
        {
            throw new UnsupportedOperationException("At start/at end/entire content filters for full text indexes without SubPathOptions.START_END_MARKERS option not supported");
        }
    }

    /**
     * Coverage may come from different units: one unit's payload can mark the start and another's
     * the end. Scanning stops after a unit's payloads once both are found. Each payload must hold
     * at least one byte, since only its first byte is read.
     */
    private boolean isSatisfyAtStartAtEndFilters(final SpansWithUnitInfo.MatchUnitInfo[] units,
            boolean shouldCoverStart, boolean shouldCoverEnd) {
        boolean coversStart=false;
        boolean coversEnd=false;
        for (int i=0; i<units.length; i++) {
            if (units[i].isPayloadAvailable()) {
                final Collection<byte[]> payloads=units[i].getPayload();
                for (final Object payload : payloads) {
                    final byte[] bytepayload=(byte[])payload;
                    if (coversStartPosition(bytepayload)) {
                        coversStart=true;
                    }
                    if (coversEndPosition(bytepayload)) {
                        coversEnd=true;
                    }
                }
                if (coversStart && coversEnd) {
                    break;
                }
            }
        }
        return (!shouldCoverStart || coversStart) &&
            (!shouldCoverEnd || coversEnd);
    }
    

    /**
     * Unlike checkAtStartAtEndFilters, isOwnPosFilters is tested before the support check, so
     * without own filters this passes without throwing.
     */
    private boolean checkEntireContentFilter(final SpansWithUnitInfo.MatchUnitInfo[] units, boolean isContiguous) {
        if (!entireContent) {
            return true;
        }
        if (!isOwnPosFilters) {
            return true;
        }
        checkSupportsStartEndFlags();
        
        return isSatasfyEntireContentFilters(units, isContiguous);
    }

    /**
     * Requires the units to cover their extent without gaps and to carry both the start and the
     * end marker bits between them.
     */
    private boolean isSatasfyEntireContentFilters(final SpansWithUnitInfo.MatchUnitInfo[] units, boolean isContiguous) {
        return isContiguous && checkAtStartAtEndFilters(units, true, true);
    }

    /**
     * Bit value 1 of the first payload byte marks the start position and 2 marks the end, so a
     * byte of 3 marks both.
     */
    private boolean coversStartPosition(final byte[] payload) {
        return (payload[0] & 1) != 0;
    }

    private boolean coversEndPosition(final byte[] payload) {
        return ((payload[0] & 2) != 0);
    }

    /**
     * Leapfrog alignment: after sorting by doc, the lowest span skips to the highest doc, the doc
     * it lands on becomes the new target, and the walk moves round the array until the span under
     * the cursor already sits on the target. E.g. docs 3, 5, 9 with these landings: 3→9, 5→12
     * (target 12), 9→12, 9→12, then 12 matches and all sit on 12. Any failed skipTo ends all
     * iteration.
     */
    private boolean toSameDoc() throws IOException {
        Arrays.sort(subSpansByDoc, spanDocComparator);
        
        int firstIndex=0;
        int maxDoc=subSpansByDoc[subSpansByDoc.length-1].doc();
        
        while (subSpansByDoc[firstIndex].doc() != maxDoc) {
          if (!subSpansByDoc[firstIndex].skipTo(maxDoc)) {
            more = false;
            inSameDoc = false;
            enumerationMatchSpans = null;
            return false;
          }
          maxDoc = subSpansByDoc[firstIndex].doc();
          //advance the first
          firstIndex++;
          if (firstIndex == subSpansByDoc.length) {
              firstIndex = 0;
          }
        }
        for (int i = 0; i < subSpansByDoc.length; i++) {
          assert (subSpansByDoc[i].doc() == maxDoc)
                 : " DistanceOrdered.toSameDoc() spans " + subSpansByDoc[0]
                                              + "\n at doc " + subSpansByDoc[i].doc()
                                              + ", but should be at " + maxDoc;
        }
        
        inSameDoc = true;
        
        // Builds a left-nested chain ((w0,w1),w2)…; each EnumerationSpans constructor reads its
        // children's current match units, so the sub-spans must already sit on their first match
        // in this document.
        for (int i=0; i<subSpans.length; i++) {
            if (i==0) {
                enumerationMatchSpans=new SpansWithUnitsInfoWrapper(subSpans[0],i);
            } else {
                enumerationMatchSpans=new EnumerationSpans(enumerationMatchSpans, new SpansWithUnitsInfoWrapper(subSpans[i],i));
            }
        }
        return true;

    }

    /**
     * On the first call each sub-span skips straight to target. Later, when the current match lies
     * before target, only subSpans[0] is moved and inSameDoc is cleared so toSameDoc drags the
     * others forward to a common doc. With more set, the last advanceToMatch found a match, so
     * enumerationMatchSpans is non-null here. If the current doc is already at or past target, the
     * search continues from the current position.
     */
    public boolean skipTo(int target) throws IOException {
        if (firstTime) {
            firstTime = false;
            for (int i = 0; i < subSpans.length; i++) {
                if (!subSpans[i].skipTo(target)) {
                    more = false;
                    return false;
                }
            }
            more=true;
        } else if (more && (enumerationMatchSpans.doc() < target)) {
            if (subSpans[0].doc() >= target || subSpans[0].skipTo(target)) {
                inSameDoc = false;
            } else {
                more = false;
                return false;
            }
        }
        return advanceToMatch();
    }
    
    /**
     * more reports whether the underlying spans still have matches, and resetFirstTime makes the
     * next call to next advance instead of replaying a match that was already recorded.
     */
    private static abstract class PositionalFilterSpansWithUnitInfo extends SpansWithUnitInfo {
        abstract boolean more();
        abstract void resetFirstTime();
    }
    
   /**
    * Adapts one clause's Spans for the chain, tagging its matches with the clause index. Its first
    * next reports the match the spans already sits on without moving; later calls advance the
    * spans and return true only while it stays in the same document, so false means either
    * exhaustion or a document change, which more tells apart.
    */
   private static class SpansWithUnitsInfoWrapper extends PositionalFilterSpansWithUnitInfo {
        
        private final Spans spans;
        private final int index;
        private boolean more;
        private boolean firstTime;
        /**
         * Payload and its availability are cached per position; next clears both flags so each new
         * position reads fresh values.
         */
        private Collection<byte[]> payload;
        private boolean payloadAvailable;
        private boolean payloadInited;
        private boolean payloadAvailabaleInited;
        
        SpansWithUnitsInfoWrapper (final Spans spans, final int index) {
            super();
            this.spans=spans;
            this.index=index;
            this.firstTime=true;
            this.more=true;
        }

        /**
         * Spans that already expose match units pass them through with their own indexes; any
         * other spans yields a single unit for its current start and end carrying this wrapper's
         * clause index.
         */
        public MatchUnitInfo[] getMatchUnits() throws IOException {
            if (spans instanceof SpansWithUnitInfo) {
                return ((SpansWithUnitInfo)spans).getMatchUnits();
            }
            final MatchUnitInfo[] result=new MatchUnitInfo[1];
            if (isPayloadAvailable()) {
                result[0]=new MatchUnitInfo(spans.start(), spans.end(), index, isContiguous(), true, getPayload());
            } else {
                result[0]=new MatchUnitInfo(spans.start(), spans.end(), index, isContiguous(), false, null);
            }
            return result;
        }
        public Collection<byte[]> getPayload() throws IOException {
            if (!payloadInited) {
                payload=spans.getPayload();
                payloadInited=true;
            }
            return payload;
        }
        public boolean isPayloadAvailable() throws IOException {
            if (!payloadAvailabaleInited) {
                payloadAvailable=spans.isPayloadAvailable();
                payloadAvailabaleInited=true;
            }
            return payloadAvailable;
        }
        public int doc() {    
            return spans.doc();
        }
        public long cost() {
            return spans.cost();
        }
        public int end() {
            return spans.end();
        }

        public boolean next() throws IOException {
            payloadInited=false;
            payloadAvailabaleInited=false;
            if (firstTime) {
                more=true;
                firstTime=false;
                // A nested enumerator is told to skip its own replay of the first match as well.
                if (spans instanceof PositionalFilterSpansWithUnitInfo) {
                    ((PositionalFilterSpansWithUnitInfo)spans).resetFirstTime();
                }
                return true;
            } else {
                // The doc is read before advancing so that a move into another document can be
                // reported as the end of this document's matches.
                final int prevDoc=spans.doc();
                final boolean exists=spans.next();
                final int newDoc=exists ? spans.doc() : -1;
                setMore(exists);
                return exists && prevDoc==newDoc;
            }
        }

        private void setMore(final boolean exists) {
            if (spans instanceof PositionalFilterSpansWithUnitInfo) {
                more=((PositionalFilterSpansWithUnitInfo)spans).more();
            } else {
                more=exists;
            }
        }

        public boolean skipTo(int target) throws IOException {
            payloadInited=false;
            return spans.skipTo(target);
        }
        
        public int start() {
            return spans.start();
        }

        public boolean more() {
            return more;
        }

        public void resetFirstTime() {
            firstTime=false;
        }

        @Override
        boolean isContiguous() {
            // Plain spans are treated as a single unit with no gaps.
            if (spans instanceof SpansWithUnitInfo) {
                return ((SpansWithUnitInfo)spans).isContiguous();
            } else {
                return true;
            }
        }
    }

    /**
     * Enumerates every pairing of a match from spans1 with one from spans2 in one document, like a
     * nested loop: ListWithCursor buffers each side's matches so one side can be replayed for each
     * match of the other. The current pairing is merged into one unit array sorted by
     * UNITS_COMPARATOR, and its payloads are the units' payloads in that order. The first pairing
     * is the two children's positions at construction.
     */
    private static class EnumerationSpans extends PositionalFilterSpansWithUnitInfo {
        private final ListWithCursor lst1;
        private final ListWithCursor lst2;
        private MatchUnitInfo [] matchUnitsInfo;
        /**
         * Fixed at construction; a child moving to another document is read as the end of
         * enumeration, not as a new doc.
         */
        private final int doc;
        private boolean firstTime;
        private final List<byte[]> matchPayload = new LinkedList<byte[]>();
        
        EnumerationSpans (PositionalFilterSpansWithUnitInfo spans1, PositionalFilterSpansWithUnitInfo spans2) throws IOException {
            super();
            initMatchUnitsAndPayloads(spans1.getMatchUnits(), spans2.getMatchUnits());
            doc=spans1.doc();
            lst1=new ListWithCursor(spans1);
            lst2=new ListWithCursor(spans2);
            firstTime=true;
        }
        
        public Collection<byte[]> getPayload() throws IOException {
            return matchPayload;
        }
        
        public boolean isPayloadAvailable() {
            return !matchPayload.isEmpty();
        }

        public long cost() {
            return 0;
        }
        
        public int doc() {    
            return doc;
        }
        
        public int end() {
            return matchUnitsInfo[matchUnitsInfo.length-1].getEnd();
        }

        public int start() {
            return matchUnitsInfo[0].getStart();
        }

        /**
         * The first call returns the pairing prepared by the constructor. Calling resetFirstTime
         * on both lists after every call keeps the children's own first next from replaying a
         * match that ListWithCursor already holds.
         */
        public boolean next() throws IOException {
            boolean result=true;
            matchPayload.clear();
            if (!firstTime) {
                result=nextFromRightThenLeft();
            }
            firstTime=false;
            lst1.resetFirstTime();
            lst2.resetFirstTime();
            if (result) {
                final MatchUnitInfo[] subMatchInfo1=lst1.getAtCursorPosition();
                final MatchUnitInfo[] subMatchInfo2=lst2.getAtCursorPosition();
                initMatchUnitsAndPayloads(subMatchInfo1, subMatchInfo2);
                return true;
            } else {
                return false;
            }
        }

        private void initMatchUnitsAndPayloads(final MatchUnitInfo[] subMatchInfo1, final MatchUnitInfo[] subMatchInfo2)
        {
            // A new array for each combination: an enclosing ListWithCursor keeps the returned
            // array to revisit it, so reusing one array would overwrite the buffered matches.
            matchUnitsInfo=new MatchUnitInfo[subMatchInfo1.length+subMatchInfo2.length];
            
            System.arraycopy(subMatchInfo1, 0, matchUnitsInfo, 0, subMatchInfo1.length);
            System.arraycopy(subMatchInfo2, 0, matchUnitsInfo, subMatchInfo1.length, subMatchInfo2.length);
            Arrays.sort(matchUnitsInfo, UNITS_COMPARATOR);
            for (int i=0; i<matchUnitsInfo.length; i++) {
                if (matchUnitsInfo[i].isPayloadAvailable()) {
                    matchPayload.addAll(matchUnitsInfo[i].getPayload());
                }
            }
        }

        /**
         * Advances the list whose current match starts later (lst2 on ties) first. When it has no
         * further matches, the other list advances, drops entries before its new cursor, and the
         * later list restarts from its buffered head. E.g. matches at 1 and 2 on one side and at 5
         * and 6 on the other, each side leaving the document after two, give (1,5), (1,6), (2,5),
         * (2,6), then false. Roles are recomputed from the cursors on every call, so they can
         * swap.
         */
        private boolean nextFromRightThenLeft() throws IOException {
            final ListWithCursor left=getLeftList();
            final ListWithCursor right=getRightList();
            if (!right.advance()) {
                if (!left.advance()) {
                    return false;
                }
                left.removeUntilCursor();
                right.setCursorAtHead();
            }
            return true;
        }

        private ListWithCursor getLeftList() {
            final ListWithCursor left;
            if (lst1.getAtCursorPosition()[0].getStart() <= lst2.getAtCursorPosition()[0].getStart()) {
                left=lst1;
            } else {
                left=lst2;
            }
            return left;
        }

        private ListWithCursor getRightList() {
            final ListWithCursor right;
            if (lst1.getAtCursorPosition()[0].getStart() > lst2.getAtCursorPosition()[0].getStart()) {
                right=lst1;
            } else {
                right=lst2;
            }
            return right;
        }

        public boolean skipTo(final int target) throws IOException {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"skipTo method should not be called for EnumerationSpans object");
        }

        public MatchUnitInfo[] getMatchUnits() {
            return matchUnitsInfo;
        }
        
        /**
         * Both sides must still have matches for the outer search to continue past this document.
         */
        public boolean more() {
            return lst1.more() && lst2.more();
        }

        public void resetFirstTime() {
            firstTime=false;
            lst1.resetFirstTime();
            lst2.resetFirstTime();
        }
        
        /**
         * Sweeps units in sorted order, pushing the covered frontier forward with each contiguous
         * unit that starts at or before it; the combination is contiguous when the frontier
         * reaches end(). E.g. start 2, units 2–4 and 4–6, end 6: the frontier goes 2→4→6, true;
         * units 2–3 and 5–6 leave it at 3, false.
         */
        @Override
        boolean isContiguous() {
            int allBeforePosCovered = start();
            final int end = end();
            for (int i=0; i<matchUnitsInfo.length; i++) {
                if (matchUnitsInfo[i].isContiguous() && matchUnitsInfo[i].getStart()<=allBeforePosCovered) {
                    allBeforePosCovered=Math.max(allBeforePosCovered, matchUnitsInfo[i].getEnd());
                }
            }
            return allBeforePosCovered >= end;
        }
    }
    

   /**
    * Buffers the match-unit arrays one side has produced in the current document, with a cursor,
    * so that side can be replayed from its head. New matches are pulled from spans only when the
    * cursor is at the end of the buffer, and pulling stops for good once spans leaves the document
    * or runs out.
    */
   private static class ListWithCursor {
        private int pos;
        private final List<SpansWithUnitInfo.MatchUnitInfo[]> lst; 
        private final PositionalFilterSpansWithUnitInfo spans; 
        private boolean more=true; 
        /**
         * The document at creation; a later match in any other document ends this buffer.
         */
        private final int prevDoc; 
        /**
         * Cleared once spans has left the document or run out, so spans is not advanced again.
         */
        private boolean canCallNext; 
        
        ListWithCursor(final PositionalFilterSpansWithUnitInfo spans) throws IOException {
            this.spans=spans;
            this.prevDoc=spans.doc();
            lst=new ArrayList<SpansWithUnitInfo.MatchUnitInfo[]>();
            lst.add(spans.getMatchUnits());
            pos=0;
            canCallNext=true;
        }
        
        boolean advance() throws IOException {
            if (pos>=0 && pos<lst.size()-1) {
                pos++;
                return true;
            } else if (canCallNext) {
                final SpansWithUnitInfo.MatchUnitInfo[] matchUnits=nextMatchWithinDoc();
                if (matchUnits!=null) {
                    lst.add(matchUnits);
                    pos++;
                    assert (pos==(lst.size()-1));
                    return true;
                } else {
                    canCallNext=false;
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Drops the entries before the cursor so the current match becomes the head.
         */
        void removeUntilCursor() {
            for (int i=0; i<pos; i++) {
                lst.remove(0);
            }
            pos=0;
        }

        void setCursorAtHead() {
            pos=0;
        }

        SpansWithUnitInfo.MatchUnitInfo[] getAtCursorPosition() {
            assert (pos>=0 && pos<lst.size());
            return lst.get(pos);
        }
        
        boolean more() {
            return more;
        }
        
        /**
         * Returns null when spans.next() fails, where more copies spans.more(), which stays true
         * if the failure was a move to another document, or when spans now reports another
         * document.
         */
        SpansWithUnitInfo.MatchUnitInfo[] nextMatchWithinDoc() throws IOException {
            if (!spans.next()) {
                more = spans.more();
                return null;
            }
            if (spans.doc() != prevDoc) {
                return null;
            }
            return spans.getMatchUnits();
        }

        void resetFirstTime() {
            spans.resetFirstTime();
        }
    }
}
