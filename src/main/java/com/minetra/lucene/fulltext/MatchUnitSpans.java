/*
 * Base class for spans that can report, besides one span, the parts it was built from.
 * getMatchUnits returns those parts as MatchUnit records, and isContiguous says whether they leave
 * no gap. UNIT_ORDER is the shared order such arrays are sorted into before positional checks.
 */
package com.minetra.lucene.fulltext;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;

import org.apache.lucene.search.spans.Spans;

abstract class MatchUnitSpans extends Spans {
        /**
         * Orders by start, then end, then index. For example, (3,5, index 1) precedes (3,6, index
         * 0), and (3,5, index 0) precedes (3,5, index 1).
         */
        static final Comparator<MatchUnit> UNIT_ORDER = new Comparator<MatchUnit>() {
                                                          @Override
                                                          public int compare(MatchUnit u1,
                                                                             MatchUnit u2)
                                                          {
                                                              if (u1.start == u2.start) {
                                                                  if (u1.end == u2.end) {
                                                                      return u1.index - u2.index;
                                                                  } else {
                                                                      return u1.end - u2.end;
                                                                  }
                                                              }
                                                              return u1.start - u2.start;
                                                          }
                                                      };

        /**
         * Immutable record of one matched part: its position range, the clause index it came from
         * (-1 as set by CombinationSpans), whether it is gap-free, and its payloads. payload may
         * be null when payloadAvailable is false.
         */
        static class MatchUnit {
            private final int                  start;
            private final int                  end;
            private final int                  index;
            private final boolean              contiguous;
            private final boolean              payloadAvailable;
            private final Collection<byte[]> payload;

            MatchUnit(int start,
                      int end,
                      int index,
                      boolean isContiguous,
                      boolean isPayloadAvailable,
                      Collection<byte[]> payload)
            {
                this.start = start;
                this.end = end;
                this.index = index;
                this.contiguous = isContiguous;
                this.payloadAvailable = isPayloadAvailable;
                this.payload = payload;
            }

            protected int getStart() {
                return start;
            }

            protected int getEnd() {
                return end;
            }

            protected int getIndex() {
                return index;
            }

            protected boolean isContiguous() {
                return contiguous;
            }

            protected boolean isPayloadAvailable() {
                return payloadAvailable;
            }

            protected Collection<byte[]> getPayload() {
                return payload;
            }
        }

        abstract MatchUnit[] getMatchUnits() throws IOException;

        abstract boolean isContiguous();
    }
