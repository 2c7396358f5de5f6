/*
 * Turns the spans of one wrapped Spans into combination matches. For each document it buffers
 * every span the source reports there and, if their count lies between minOccur and maxOccur,
 * enumerates subsets of them and reports each subset as one span. A subset is a head unit plus
 * groupSize further buffered units chosen by a bitmask, with sizes running from minOccur up to
 * maxOccur units, after which the next buffered unit becomes head. next and skipTo drive
 * advanceToMatch, which alternates collectGroup (load a document) and nextCombination (walk its
 * subsets). start, end and payload come from the combined unit held in current.
 */
package com.minetra.lucene.fulltext;

import com.minetra.xquery.fts.search.TimesFilterScorer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.search.spans.Spans;

public class CombinationSpans extends MatchUnitSpans {
        private final Spans                spans;
        private final int                  minOccur;
        private final int                  maxOccur;
        /**
         * firstTime makes the first next or skipTo position the source. more turns false once the
         * source has no spans left. matched stays true while the buffered document still has
         * combinations to walk.
         */
        private boolean                    firstTime = true;
        private boolean                    more      = true;
        private boolean                    matched;
        /**
         * Holds the current document's spans in source order, minus those already used as head.
         */
        private final List<MatchUnit>  buffer    = new ArrayList<MatchUnit>();
        private MatchUnit                  head;
        private int                        groupSize;
        /**
         * Bit k selects buffer entry k. A BigInteger lets a document buffer more than 64 spans.
         * bufferSize is the buffer length when the current round started.
         */
        private BigInteger                 bitmask   = BigInteger.valueOf(0);
        private int                        bufferSize;
        private MatchUnit                  current;
        private int                        currentDoc;
        /**
         * Slot 0 holds head and the following slots hold the selected members; this is the array
         * getMatchUnits returns.
         */
        private MatchUnit[]                combinationUnits;

        CombinationSpans(Spans spans, int minOccur, int maxOccur) {
            this.spans = spans;
            this.minOccur = minOccur;
            this.maxOccur = maxOccur;
        }

        @Override
        public int doc() {
            return currentDoc;
        }

        @Override
        public int start() {
            return current.getStart();
        }

        @Override
        public int end() {
            return current.getEnd();
        }

        @Override
        public Collection<byte[]> getPayload() throws IOException {
            return current.getPayload();
        }

        @Override
        public boolean isPayloadAvailable() {
            return current.isPayloadAvailable();
        }

        @Override
        boolean isContiguous() {
            return current.isContiguous();
        }

        @Override
        public boolean next() throws IOException {
            // The source is unpositioned until the first call, and collectGroup relies on it
            // already sitting on a span.
            if (firstTime) {
                firstTime = false;
                if (!spans.next()) {
                    more = false;
                    return false;
                }
            }
            return advanceToMatch();
        }

        @Override
        public boolean skipTo(int target) throws IOException {
            if (firstTime) {
                firstTime = false;
                if (!spans.skipTo(target)) {
                    more = false;
                    return false;
                }
            } else if (more && spans.doc() < target) {
                if (!spans.skipTo(target)) {
                    more = false;
                    return false;
                }
            }
            // The buffered document lies before target, so its remaining combinations are dropped
            // and the next document is loaded.
            if (currentDoc < target) {
                matched = false;
                buffer.clear();
            }
            return advanceToMatch();
        }

        private boolean advanceToMatch() throws IOException {
            // matched means the buffered document still has combinations. Otherwise collectGroup
            // loads the next document whose span count fits. A null combination ends that
            // document.
            while (matched || collectGroup()) {
                current = nextCombination();
                if (current != null) {
                    return true;
                }
                buffer.clear();
                matched = false;
            }
            buffer.clear();
            return false;
        }

        /**
         * Reads every span of the source's current document into buffer, which leaves the source
         * on the first span of the next document. It repeats on following documents until one has
         * between minOccur and maxOccur spans. Example: with minOccur 2, maxOccur 3 and documents
         * holding 1 and then 3 spans, the first document is read and dropped and the second is
         * kept.
         */
        private boolean collectGroup() throws IOException {
            while (more) {
                int count = 0;
                int oldDoc = spans.doc();
                int newDoc = oldDoc;
                currentDoc = oldDoc;
                boolean exists = true;

                while (exists && newDoc == oldDoc) {
                    count++;
                    boolean isContiguous = true;
                    if (spans instanceof MatchUnitSpans) {
                        isContiguous = ((MatchUnitSpans) spans).isContiguous();
                    }
                    // Buffered units carry index -1, so no clause order is recorded for them.
                    buffer.add(new MatchUnit(
                                             spans.start(),
                                             spans.end(),
                                             -1,
                                             isContiguous,
                                             spans.isPayloadAvailable(),
                                             spans.getPayload()));
                    exists = spans.next();
                    newDoc = exists ? spans.doc() : -1;
                    more = exists;
                }

                matched = count >= minOccur && count <= maxOccur;
                if (matched) {
                    startGroup();
                    return true;
                }

                if (newDoc != oldDoc) {
                    buffer.clear();
                }
            }
            return false;
        }

        /**
         * Starts a round with the first remaining buffered unit as head and the smallest allowed
         * subset: minOccur - 1 further units, or none when minOccur is 0 or 1. Removing the head
         * means later rounds only combine units that came after it, so no subset is produced
         * twice.
         */
        private void startGroup() {
            head = buffer.remove(0);
            groupSize = minOccur <= 1 ? 0 : minOccur - 1;
            bitmask = BigInteger.valueOf(0);
            bufferSize = buffer.size();
            combinationUnits = new MatchUnit[groupSize + 1];
        }

        /**
         * Example with minOccur 2, maxOccur 3 and buffered A, B, C: head A gives {A,B}, {A,C},
         * then {A,B,C}. Head B gives {B,C}. Head C finds no partner, the buffer is then empty, and
         * null is returned.
         */
        private MatchUnit nextCombination() {
            MatchUnit result;
            while ((result = nextGroupSize()) == null && buffer.size() > 0) {
                startGroup();
            }
            return result;
        }

        /**
         * When the masks of the current size are used up, grows the subset by one unit. It stops
         * after groupSize maxOccur - 1 (maxOccur units counting head) or when more units are asked
         * for than the round holds.
         */
        private MatchUnit nextGroupSize() {
            MatchUnit result = null;
            while ((result = tryBitmask()) == null) {
                groupSize++;
                if (groupSize >= maxOccur || groupSize > bufferSize) {
                    return null;
                }
                bitmask = BigInteger.valueOf(0);
                combinationUnits = new MatchUnit[groupSize + 1];
            }
            return result;
        }

        /**
         * Returns the combination for the next mask with groupSize bits, or null once a mask needs
         * a bit at or above bufferSize. Masks are tried in increasing numeric order, so with
         * buffer B, C and groupSize 1, masks 1 and 2 give B and then C.
         */
        private MatchUnit tryBitmask() {
            if (!bitmask.shiftRight(bufferSize).equals(BigInteger.ZERO)) {
                return null;
            }
            // skip masks that do not select groupSize buffered units
            while (!TimesFilterScorer.containsNumberOfBits(bitmask, groupSize)) {
                bitmask = bitmask.add(BigInteger.valueOf(1));
                if (!bitmask.shiftRight(bufferSize).equals(BigInteger.ZERO)) {
                    return null;
                }
            }
            // The mask is bumped after building, so the next call starts past this subset.
            MatchUnit unit = buildUnit();
            bitmask = bitmask.add(BigInteger.valueOf(1));
            return unit;
        }

        /**
         * Combines head with the units whose mask bits are set, walking bits from low to high so
         * members come in buffer order. The result runs from head's start to the largest end. It
         * is contiguous only if head is, and each member starts at or before the end reached so
         * far: head 2-4 with 4-6 stays contiguous, while adding 8-9 does not. Payloads are
         * gathered until a member lacks one.
         */
        private MatchUnit buildUnit() {
            int start = head.getStart();
            int end = head.getEnd();
            boolean isContiguous = head.isContiguous();
            boolean isPayloadAvailable = head.isPayloadAvailable();
            List<byte[]> payload = new LinkedList<byte[]>();
            if (head.getPayload() != null) {
                payload.addAll(head.getPayload());
            }

            combinationUnits[0] = head;

            BigInteger test = BigInteger.valueOf(1);
            int index = 0;
            for (int i = 0; i < groupSize; i++) {
                // Skips unset bits to reach the buffer index of the next selected unit.
                while (bitmask.and(test).equals(BigInteger.ZERO)) {
                    test = test.shiftLeft(1);
                    index++;
                }
                MatchUnit member = buffer.get(index);
                isContiguous = isContiguous && member.getStart() <= end;
                end = Math.max(end, member.getEnd());
                isPayloadAvailable = isPayloadAvailable && member.isPayloadAvailable();
                if (isPayloadAvailable && member.getPayload() != null) {
                    payload.addAll(member.getPayload());
                }

                combinationUnits[i + 1] = member;
                test = test.shiftLeft(1);
                index++;
            }

            return new MatchUnit(
                                 start,
                                 end,
                                 -1,
                                 isContiguous,
                                 isPayloadAvailable,
                                 payload);
        }

        @Override
        MatchUnit[] getMatchUnits() throws IOException {
            // Sorted in place by start, end and index for the positional checks; buildUnit refills
            // every slot for the next combination.
            Arrays.sort(combinationUnits, UNIT_ORDER);
            return combinationUnits;
        }

        @Override
        public long cost() {
            return 0;
        }
    }
