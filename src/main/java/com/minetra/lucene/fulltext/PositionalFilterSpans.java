/*
 * Finds, document by document, matches that take one span from each clause and keeps only those
 * meeting the configured positional rules. next and skipTo move the clause spans, and
 * alignToSameDoc leapfrogs them until all sit in one document. It then builds a left-deep chain of
 * MergedSpans over SingleClauseSpans that enumerates every cross combination of the clauses' spans
 * there. advanceToMatch walks that chain, and checkCandidate filters each combination by clause
 * order, gaps, window, start/end markers and entire content. When the document is used up, the
 * chain is dropped and alignment runs again.
 */
package com.minetra.lucene.fulltext;

import com.minetra.error.MinetraException;
import com.minetra.lucene.fulltext.MatchUnitSpans.MatchUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;

public final class PositionalFilterSpans extends Spans {
        private final Spans[]                      clauseSpans;
        private final int                          minDistance;
        private final int                          maxDistance;
        private final boolean                      ordered;
        private final int                          window;
        private final boolean                      atStart;
        private final boolean                      atEnd;
        private final boolean                      entireContent;
        /**
         * firstTime makes the first next or skipTo position every clause. more turns false once a
         * clause runs out, since each match needs all clauses.
         */
        private boolean                            firstTime    = true;
        private boolean                            more;
        /**
         * The combination chain for the aligned document, set to null once it is used up; aligned
         * says whether it is still valid.
         */
        private RepeatableSpans                    currentSpans;
        private final boolean                      isOwnPosFilters;
        private final boolean                      includeStartEndFlags;
        private boolean                            aligned;
        /**
         * Holds the same Spans objects as clauseSpans but is re-sorted by document for alignment,
         * leaving clauseSpans in clause order for building the chain.
         */
        private final Spans[]                      sortedSpans;
        private final Comparator<Spans>            DOC_ORDER    = new Comparator<Spans>() {
                                                                    @Override
                                                                    public int compare(Spans s1,
                                                                                       Spans s2)
                                                                    {
                                                                        return s1.doc() - s2.doc();
                                                                    }
                                                                };

        public PositionalFilterSpans(SpanQuery[] clauses, AtomicReaderContext context,
                                     Bits acceptDocs, Map<Term, TermContext> termContexts,
                                     int minDistance, int maxDistance, int window,
                                     boolean ordered, boolean atStart, boolean atEnd,
                                     boolean entireContent, boolean isOwnPosFilters,
                                     boolean includeStartEndFlags) throws IOException
        {
            // At least one clause is required: alignment and the chain both index the first
            // element.
            clauseSpans = new Spans[clauses.length];
            sortedSpans = new Spans[clauses.length];
            if (clauses.length == 0) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                         "The number of clauses in PositionalFilter should not be zero.");
            }
            for (int i = 0; i < clauses.length; i++) {
                clauseSpans[i] = clauses[i].getSpans(context, acceptDocs, termContexts);
                sortedSpans[i] = clauseSpans[i];
            }
            this.minDistance = minDistance;
            this.maxDistance = maxDistance;
            this.ordered = ordered;
            this.window = window;
            this.atStart = atStart;
            this.atEnd = atEnd;
            this.entireContent = entireContent;
            this.isOwnPosFilters = isOwnPosFilters;
            this.includeStartEndFlags = includeStartEndFlags;
        }

        /**
         * The getters delegate to the current chain, so they are only valid after next or skipTo
         * returned true.
         */
        @Override
        public Collection<byte[]> getPayload() throws IOException {
            return currentSpans.getPayload();
        }

        /**
         * The IOException that the Spans signature allows is rewrapped as the unchecked
         * MinetraException.
         */
        @Override
        public boolean isPayloadAvailable() {
            try {
                return currentSpans.isPayloadAvailable();
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR,
                                         "io error when getting payload");
            }
        }

        @Override
        public int doc() {
            return currentSpans.doc();
        }

        @Override
        public int start() {
            return currentSpans.start();
        }

        @Override
        public int end() {
            return currentSpans.end();
        }

        @Override
        public boolean next() throws IOException {
            // On the first call, every clause is moved to its first span. If any clause has none,
            // no document can hold all clauses and iteration ends.
            if (firstTime) {
                firstTime = false;
                for (int i = 0; i < clauseSpans.length; i++) {
                    if (!clauseSpans[i].next()) {
                        more = false;
                        return false;
                    }
                }
                more = true;
            }
            return advanceToMatch();
        }

        private boolean advanceToMatch() throws IOException {
            // Each pass either continues the current document or first aligns all clauses to a
            // common one. The first combination that passes checkCandidate is returned, and the
            // chain is left in place so the following call resumes after it.
            while (more && (aligned || alignToSameDoc())) {
                while (currentSpans.next()) {
                    if (checkCandidate()) {
                        return true;
                    }
                }
                // A false next means either that the document is finished or that a clause has no
                // spans left; only the latter ends the whole iteration. In both cases the chain is
                // dropped and the loop aligns again.
                if (!currentSpans.more()) {
                    more = false;
                }
                aligned = false;
                currentSpans = null;
            }
            return false;
        }

        /**
         * The tests short-circuit in this order, so the checks that can throw for missing markers
         * only run for combinations that already passed order, distance and window.
         */
        private boolean checkCandidate() throws IOException {
            MatchUnit[] units = currentSpans.getMatchUnits();
            boolean isContiguous = currentSpans.isContiguous();
            return checkOrdered(units) && checkDistances(units) && checkWindow(units)
                   && checkStartEnd(units, atStart, atEnd)
                   && checkEntireContent(units, isContiguous);
        }

        /**
         * For each neighbouring pair in start order, the gap from one unit's end to the next
         * unit's start must lie within minDistance..maxDistance. Units 2-3 and 5-6 give 5 - 3 = 2,
         * and touching units 2-3 and 3-4 give 0.
         */
        private boolean checkDistances(MatchUnit[] units) {
            if (!isOwnPosFilters) {
                return true;
            }
            for (int i = 0; i < units.length - 1; i++) {
                int startPosM2 = units[i + 1].getStart();
                int endPosM1 = units[i].getEnd();
                int d1 = startPosM2 - endPosM1;
                if (d1 < minDistance || d1 > maxDistance) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Applied regardless of isOwnPosFilters: the distance from the first unit's start to the
         * end of the unit sorted last must not exceed window. For example, units 2-3 and 7-9 give
         * 9 - 2 = 7, which passes a window of 7.
         */
        private boolean checkWindow(MatchUnit[] units) {
            return units[units.length - 1].getEnd() - units[0].getStart() <= window;
        }

        /**
         * With ordered set, the unit at sorted position i must come from clause i. A run of units
         * sharing one start only needs its clause indices to fall within the positions the run
         * occupies. Example: indices 0, 2, 1 at starts 1, 4, 4 give a run at positions 1-2 holding
         * indices 1 and 2, which passes. With starts 1, 4, 5, the run at position 1 holds index 2
         * and fails.
         */
        private boolean checkOrdered(MatchUnit[] units) {
            if (!ordered) {
                return true;
            }

            int groupSize;
            for (int i = 0; i < units.length; i += groupSize) {
                groupSize = 1;
                if (units[i].getIndex() != i) {
                    int maxIndexInGroup = units[i].getIndex();
                    int minIndexInGroup = units[i].getIndex();
                    for (int j = i + 1; j < units.length; j++) {
                        if (units[j].getStart() != units[i].getStart()) {
                            break;
                        }
                        maxIndexInGroup = Math.max(units[j].getIndex(), maxIndexInGroup);
                        minIndexInGroup = Math.min(units[j].getIndex(), minIndexInGroup);
                        groupSize++;
                    }
                    if (minIndexInGroup < i || maxIndexInGroup >= i + groupSize) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Passes when neither end must be covered. Otherwise requireStartEndMarkers is demanded
         * before isOwnPosFilters is consulted, and the payload flags are inspected only with own
         * filters.
         */
        private boolean checkStartEnd(MatchUnit[] units,
                                      boolean shouldCoverStart,
                                      boolean shouldCoverEnd)
        {
            if (!shouldCoverStart && !shouldCoverEnd) {
                return true;
            }

            requireStartEndMarkers();
            if (!isOwnPosFilters) {
                return true;
            }

            return checkPayloadCover(units, shouldCoverStart, shouldCoverEnd);
        }

        private void requireStartEndMarkers() {
            if (!includeStartEndFlags) {
                throw new UnsupportedOperationException(
                                                        "At start/at end/entire content filters for full text indexes without SubPathOptions.START_END_MARKERS option not supported");
            }
        }

        /**
         * A match covers the start or the end when any payload of any unit carries that flag; the
         * scan stops once both flags have been seen. Flags are read from a payload's first byte,
         * so every payload must hold at least one byte. Units without payloads add nothing.
         */
        private boolean checkPayloadCover(MatchUnit[] units,
                                          boolean shouldCoverStart,
                                          boolean shouldCoverEnd)
        {
            boolean coversStart = false;
            boolean coversEnd = false;

            for (int i = 0; i < units.length; i++) {
                if (units[i].isPayloadAvailable()) {
                    Collection<byte[]> payloads = units[i].getPayload();
                    for (Iterator<?> it = payloads.iterator(); it.hasNext();) {
                        byte[] bytepayload = (byte[]) it.next();
                        if (hasStartFlag(bytepayload)) {
                            coversStart = true;
                        }
                        if (hasEndFlag(bytepayload)) {
                            coversEnd = true;
                        }
                    }
                    if (coversStart && coversEnd) {
                        break;
                    }
                }
            }
            return (!shouldCoverStart || coversStart) && (!shouldCoverEnd || coversEnd);
        }

        /**
         * Applies only with both entireContent and isOwnPosFilters. It then needs start/end
         * markers in the index, plus a gap-free match whose payloads carry both the start and the
         * end flag.
         */
        private boolean checkEntireContent(MatchUnit[] units, boolean isContiguous) {
            if (!entireContent) {
                return true;
            }

            if (!isOwnPosFilters) {
                return true;
            }

            requireStartEndMarkers();
            return checkContiguousCover(units, isContiguous);
        }

        private boolean checkContiguousCover(MatchUnit[] units, boolean isContiguous) {
            return isContiguous && checkStartEnd(units, true, true);
        }

        /**
         * Bit 0 of the first payload byte marks the start; hasEndFlag reads bit 1 for the end.
         */
        private boolean hasStartFlag(byte[] payload) {
            return (payload[0] & (1 << 0)) != 0;
        }

        private boolean hasEndFlag(byte[] payload) {
            return (payload[0] & (1 << 1)) != 0;
        }

        /**
         * Leapfrogs the clauses onto one document. The index cycles through the sorted array,
         * skipping each lagging spans to the largest document seen so far, which may overshoot and
         * raise that target. It stops on a spans already at the target. Example with documents 3,
         * 5, 9: 3 reaches 9, 5 overshoots to 12, both spans at 9 skip to 12, and the loop stops on
         * the one at 12. A failed skipTo means no common document remains.
         */
        private boolean alignToSameDoc() throws IOException {
            Arrays.sort(sortedSpans, DOC_ORDER);
            int firstIndex = 0;
            int maxDoc = sortedSpans[sortedSpans.length - 1].doc();
            while (sortedSpans[firstIndex].doc() != maxDoc) {
                if (!sortedSpans[firstIndex].skipTo(maxDoc)) {
                    more = false;
                    aligned = false;
                    currentSpans = null;
                    return false;
                } else {
                    maxDoc = sortedSpans[firstIndex].doc();
                    firstIndex++;
                    if (firstIndex == sortedSpans.length) {
                        firstIndex = 0;
                    }
                }
            }
            for (int i = 0; i < sortedSpans.length; i++) {
                assert sortedSpans[i].doc() == maxDoc : " DistanceOrdered.toSameDoc() spans "
                                                        + sortedSpans[0] + "\n at doc "
                                                        + sortedSpans[i].doc()
                                                        + ", but should be at " + maxDoc;
            }
            aligned = true;
            // Builds the chain left-deep: clause 0 alone, then each further clause merged with the
            // chain so far. Each MergedSpans reads both sides' current units when created, which
            // is why every clause must already sit on a span in this document.
            for (int i = 0; i < clauseSpans.length; i++) {
                if (i == 0) {
                    currentSpans = new SingleClauseSpans(clauseSpans[0], i);
                } else {
                    currentSpans = new MergedSpans(currentSpans, new SingleClauseSpans(
                                                                                       clauseSpans[i],
                                                                                       i));
                }
            }
            return true;
        }

        @Override
        public boolean skipTo(int target) throws IOException {
            // Treated as a request past every document; iteration ends without moving any clause.
            if (target == Integer.MAX_VALUE) {
                more = false;
                return false;
            }
            if (firstTime) {
                firstTime = false;
                for (int i = 0; i < clauseSpans.length; i++) {
                    if (!clauseSpans[i].skipTo(target)) {
                        more = false;
                        return false;
                    }
                }
                more = true;
            } else if (more && currentSpans.doc() < target) {
                if (clauseSpans[0].doc() < target && !clauseSpans[0].skipTo(target)) {
                    more = false;
                    return false;
                } else {
                    aligned = false;
                }
            }
            // If the current document is already at or past target, nothing above moved and this
            // returns the next accepted combination of that document.
            return advanceToMatch();
        }

        /**
         * Spans usable inside the chain. more tells whether the source still has spans beyond the
         * current document. markStarted tells it that its current position was already consumed,
         * so its next next call must advance rather than report that position again.
         */
        private static abstract class RepeatableSpans extends MatchUnitSpans {
            abstract boolean more();

            abstract void markStarted();
        }

        /**
         * Chain leaf for one clause. Its first next reports the span the clause already sits on,
         * since alignment placed it there and MergedSpans read it. Later calls advance the clause
         * and return true only while it stays in the same document. On a document change it
         * returns false but leaves the clause on the new document for realignment.
         */
        private static class SingleClauseSpans extends RepeatableSpans {
            private final Spans                spans;
            private final int                  index;
            private boolean                    more;
            private boolean                    firstTime;
            private Collection<byte[]>     cachedPayload;
            private boolean                    cachedPayloadAvailable;
            private boolean                    payloadLoaded;
            private boolean                    payloadAvailableLoaded;

            SingleClauseSpans(Spans spans, int index) {
                this.spans = spans;
                this.index = index;
                firstTime = true;
                more = true;
            }

            /**
             * Units from a wrapped MatchUnitSpans pass through with their own index. A plain span
             * becomes one unit tagged with this clause's index, with a null payload when none is
             * available.
             */
            public MatchUnit[] getMatchUnits() throws IOException {
                if (spans instanceof MatchUnitSpans) {
                    return ((MatchUnitSpans) spans).getMatchUnits();
                }

                MatchUnit[] result = new MatchUnit[1];
                if (isPayloadAvailable()) {
                    result[0] = new MatchUnit(
                                              spans.start(),
                                              spans.end(),
                                              index,
                                              isContiguous(),
                                              true,
                                              getPayload());
                } else {
                    result[0] = new MatchUnit(
                                              spans.start(),
                                              spans.end(),
                                              index,
                                              isContiguous(),
                                              false,
                                              null);
                }
                return result;
            }

            /**
             * Cached per position, so the repeated reads made while merging and checking all see
             * one value; next clears the cache.
             */
            @Override
            public Collection<byte[]> getPayload() throws IOException {
                if (!payloadLoaded) {
                    cachedPayload = spans.getPayload();
                    payloadLoaded = true;
                }
                return cachedPayload;
            }

            @Override
            public boolean isPayloadAvailable() {
                try {
                    if (!payloadAvailableLoaded) {
                        cachedPayloadAvailable = spans.isPayloadAvailable();
                        payloadAvailableLoaded = true;
                    }
                    return cachedPayloadAvailable;
                } catch (IOException e) {
                    throw new MinetraException(MinetraException.IO_ERROR,
                                             "io error when getting payload");
                }
            }

            @Override
            public int doc() {
                return spans.doc();
            }

            @Override
            public int end() {
                return spans.end();
            }

            @Override
            public boolean next() throws IOException {
                payloadLoaded = false;
                payloadAvailableLoaded = false;
                if (firstTime) {
                    more = true;
                    firstTime = false;
                    if (spans instanceof RepeatableSpans) {
                        ((RepeatableSpans) spans).markStarted();
                    }
                    return true;
                } else {
                    // more is refreshed on every advance so that MatchBuffer can tell a document
                    // change, where more stays true, from the clause running out.
                    int prevDoc = spans.doc();
                    boolean exists = spans.next();
                    int newDoc = exists ? spans.doc() : -1;
                    updateMore(exists);
                    return exists && prevDoc == newDoc;
                }
            }

            private void updateMore(boolean exists) {
                if (spans instanceof RepeatableSpans) {
                    more = ((RepeatableSpans) spans).more();
                } else {
                    more = exists;
                }
            }

            @Override
            public boolean skipTo(int target) throws IOException {
                payloadLoaded = false;
                return spans.skipTo(target);
            }

            @Override
            public int start() {
                return spans.start();
            }

            @Override
            public boolean more() {
                return more;
            }

            @Override
            public void markStarted() {
                firstTime = false;
            }

            @Override
            boolean isContiguous() {
                if (spans instanceof MatchUnitSpans) {
                    return ((MatchUnitSpans) spans).isContiguous();
                }
                return true;
            }

            @Override
            public long cost() {
                return 0;
            }
        }

        /**
         * Pairs every combination of its left side with every combination of its right side within
         * one document. Both sides sit in MatchBuffer, so the inner side can be replayed for each
         * step of the outer side while the sources only move forward. Each pair's units are merged
         * in UNIT_ORDER and their payloads concatenated.
         */
        private static class MergedSpans extends RepeatableSpans {
            private final MatchBuffer          leftBuffer;
            private final MatchBuffer          rightBuffer;
            private MatchUnit[]                mergedUnits;
            private final int                  doc;
            private boolean                    firstTime;
            private final List<byte[]>        mergedPayloads = new LinkedList<byte[]>();

            /**
             * The first pair is built from both sides' current units. doc is fixed because all
             * pairs come from the document the sides sit on now.
             */
            MergedSpans(RepeatableSpans spans1, RepeatableSpans spans2) throws IOException {
                mergeUnits(spans1.getMatchUnits(), spans2.getMatchUnits());
                doc = spans1.doc();
                leftBuffer = new MatchBuffer(spans1);
                rightBuffer = new MatchBuffer(spans2);
                firstTime = true;
            }

            @Override
            public Collection<byte[]> getPayload() throws IOException {
                return mergedPayloads;
            }

            @Override
            public boolean isPayloadAvailable() {
                return !mergedPayloads.isEmpty();
            }

            @Override
            public int doc() {
                return doc;
            }

            @Override
            public int end() {
                return mergedUnits[mergedUnits.length - 1].getEnd();
            }

            @Override
            public int start() {
                return mergedUnits[0].getStart();
            }

            /**
             * The first call returns the pair the constructor built, and later calls step
             * advanceSides. markStarted keeps the sources from re-reporting their initial
             * positions, which the buffers already hold as entry 0.
             */
            @Override
            public boolean next() throws IOException {
                boolean result = true;
                mergedPayloads.clear();
                if (!firstTime) {
                    result = advanceSides();
                }
                firstTime = false;
                leftBuffer.markStarted();
                rightBuffer.markStarted();
                if (result) {
                    MatchUnit[] subMatchInfo1 = leftBuffer.current();
                    MatchUnit[] subMatchInfo2 = rightBuffer.current();
                    mergeUnits(subMatchInfo1, subMatchInfo2);
                    return true;
                }
                return false;
            }

            private void mergeUnits(MatchUnit[] subMatchInfo1,
                                    MatchUnit[] subMatchInfo2)
            {
                // A new array for each combination: an enclosing MatchBuffer keeps the returned
                // array to replay it, so reusing one array would overwrite the buffered matches.
                mergedUnits = new MatchUnit[subMatchInfo1.length + subMatchInfo2.length];
                System.arraycopy(subMatchInfo1,
                                 0,
                                 mergedUnits,
                                 0,
                                 subMatchInfo1.length);
                System.arraycopy(subMatchInfo2,
                                 0,
                                 mergedUnits,
                                 subMatchInfo1.length,
                                 subMatchInfo2.length);
                Arrays.sort(mergedUnits, UNIT_ORDER);
                for (int i = 0; i < mergedUnits.length; i++) {
                    if (mergedUnits[i].isPayloadAvailable()) {
                        mergedPayloads.addAll(mergedUnits[i].getPayload());
                    }
                }
            }

            /**
             * Odometer step: the buffer whose current first unit starts later, or right on a tie,
             * advances first. When it is used up, the other buffer advances, forgets its consumed
             * entries, and the first rewinds. Example with left L1, L2 before right R1, R2: the
             * pairs are L1R1, L1R2, L2R1, L2R2, and then false is returned.
             */
            private boolean advanceSides() throws IOException {
                MatchBuffer left = lowerBuffer();
                MatchBuffer right = higherBuffer();
                if (!right.advance()) {
                    if (!left.advance()) {
                        return false;
                    }
                    left.discardConsumed();
                    right.rewind();
                }
                return true;
            }

            private MatchBuffer lowerBuffer() {
                if (leftBuffer.current()[0].getStart() <= rightBuffer.current()[0].getStart()) {
                    return leftBuffer;
                }
                return rightBuffer;
            }

            private MatchBuffer higherBuffer() {
                if (leftBuffer.current()[0].getStart() > rightBuffer.current()[0].getStart()) {
                    return leftBuffer;
                }
                return rightBuffer;
            }

            /**
             * The chain lives inside one document, and moves between documents happen on the
             * clause spans in the outer class, so skipping here is an internal error.
             */
            @Override
            public boolean skipTo(int target) throws IOException {
                throw new MinetraException(
                                         MinetraException.INTERNAL_ERROR,
                                         "skipTo method should not be called for EnumerationSpans object");
            }

            @Override
            public MatchUnit[] getMatchUnits() {
                return mergedUnits;
            }

            /**
             * Further spans exist only if both sides have more.
             */
            @Override
            public boolean more() {
                return leftBuffer.more() && rightBuffer.more();
            }

            @Override
            public void markStarted() {
                firstTime = false;
                leftBuffer.markStarted();
                rightBuffer.markStarted();
            }

            /**
             * Sweeps units in start order, extending the covered range with each gap-free unit
             * that starts inside it; the pair is gap-free if coverage reaches end(). From start 2,
             * units 2-4 and 4-7 reach 7 = end, giving true, while 2-4 and 6-7 stop at 4, giving
             * false.
             */
            @Override
            boolean isContiguous() {
                int start = start();
                int end = end();
                int allBeforePosCovered = start;
                for (int i = 0; i < mergedUnits.length; i++) {
                    if (mergedUnits[i].isContiguous()) {
                        if (mergedUnits[i].getStart() <= allBeforePosCovered) {
                            allBeforePosCovered = Math.max(allBeforePosCovered,
                                                           mergedUnits[i].getEnd());
                        }
                    }
                }
                return allBeforePosCovered >= end;
            }

            @Override
            public long cost() {
                return 0;
            }

        }

        /**
         * Records the unit arrays a source produced in the current document so they can be
         * replayed, with pos marking the current entry. Entry 0 is the source's position when the
         * buffer is made. Once the source reports no further span here, sourceOpen stays false and
         * only recorded entries are walked.
         */
        private static class MatchBuffer {
            private int                        pos;
            private final List<MatchUnit[]> matchList;
            private final RepeatableSpans      source;
            private boolean                    more   = true;
            private final int                  startDoc;
            private boolean                    sourceOpen;

            MatchBuffer(RepeatableSpans spans) throws IOException {
                source = spans;
                startDoc = spans.doc();
                matchList = new ArrayList<MatchUnit[]>();
                matchList.add(spans.getMatchUnits());
                pos = 0;
                sourceOpen = true;
            }

            /**
             * Moves to the next recorded entry, or else fetches a new one from the source. false
             * means this side has nothing more in this document.
             */
            boolean advance() throws IOException {
                if (pos >= 0 && pos < matchList.size() - 1) {
                    pos++;
                    return true;
                }
                if (sourceOpen) {
                    MatchUnit[] matchUnits = fetchNext();
                    if (matchUnits != null) {
                        matchList.add(matchUnits);
                        pos++;
                        assert pos == matchList.size() - 1;
                        return true;
                    }
                    sourceOpen = false;
                    return false;
                }
                return false;
            }

            /**
             * Drops the entries before pos; the outer side never goes back, so they are not needed
             * again.
             */
            void discardConsumed() {
                for (int i = 0; i < pos; i++) {
                    matchList.remove(0);
                }
                pos = 0;
            }

            void rewind() {
                pos = 0;
            }

            MatchUnit[] current() {
                assert pos >= 0 && pos < matchList.size();
                return matchList.get(pos);
            }

            boolean more() {
                return more;
            }

            /**
             * more takes the source's more only when its next fails. A document change just ends
             * this side's entries.
             */
            MatchUnit[] fetchNext() throws IOException {
                if (!source.next()) {
                    more = source.more();
                    return null;
                }
                if (source.doc() != startDoc) {
                    return null;
                }
                return source.getMatchUnits();
            }

            /**
             * Forwarded so the source's first next advances instead of repeating entry 0.
             */
            void markStarted() {
                source.markStarted();
            }

        }

        @Override
        public long cost() {
            return 0;
        }

    }
