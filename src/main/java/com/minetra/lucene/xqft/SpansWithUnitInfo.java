/*
 * Base for spans that describe a match as an array of match units, each with its own start, end,
 * clause index, contiguity flag and payloads; positional filters sort and inspect these units.
 */
package com.minetra.lucene.xqft;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;

import org.apache.lucene.search.spans.Spans;

abstract class SpansWithUnitInfo extends Spans {
    
    /**
     * Orders units by start, then end, then clause index, so units at the same position still sort
     * in a fixed order.
     */
    static final Comparator<MatchUnitInfo> UNITS_COMPARATOR = new Comparator<MatchUnitInfo>() {
        public int compare(final MatchUnitInfo u1, final MatchUnitInfo u2) {
            if (u1.start==u2.start) {
                if (u1.end==u2.end) {
                    return u1.index-u2.index;
                } else {
                    return u1.end-u2.end;
                }
            } else {
                return u1.start-u2.start;
            }
        }
    };
    
    abstract MatchUnitInfo[] getMatchUnits() throws IOException;
    
    /**
     * Whether the match's units cover its whole extent without gaps.
     */
    abstract boolean isContiguous();

    /**
     * getPayload is meaningful only when payloadAvailable is true; wrappers store null payloads
     * for units that have none.
     */
    static class MatchUnitInfo
    {
        private final int start;
        private final int end;
        private final int index;
        private final boolean isContiguous;
        private final boolean payloadAvailable;
        private final Collection<byte[]> payload;
      
        MatchUnitInfo(final int start, final int end, final int index, final boolean isContiguous, final boolean isPayloadAvailable, final Collection<byte[]> payload) {
            this.start=start;
            this.end=end;
            this.index=index;
            this.isContiguous=isContiguous;
            this.payloadAvailable=isPayloadAvailable;
            this.payload=payload;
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
            return isContiguous;
        }

        protected boolean isPayloadAvailable() {
            return payloadAvailable;
        }
        
        protected Collection<byte[]> getPayload() {
            return payload;
        }
    }
}
