package com.minetra.lucene.fulltext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.util.Bits;

/**
 * Accepts a doc when one position from each clause fits within slop, measured from the smallest
 * chosen position to the largest.
 */
public class SloppySpans extends SpanQueueBase {
        private final int slop;

        public SloppySpans(SpanQuery[] clauses, int[] offsets, AtomicReaderContext context,
                           Bits acceptDocs, Map<Term, TermContext> termContexts, int slop)
                throws IOException
        {
            super(clauses, offsets, context, acceptDocs, termContexts);
            this.slop = slop;
        }

        @Override
        protected boolean matchPositions(boolean newDoc) throws IOException {
            // Positions are non-negative, so 0 is a valid starting maximum.
            int endPos = 0;
            getQueue().clear();

            // initialize spanWindow
            for (PositionCursor cursor = getFirst(); cursor != null; cursor = cursor.getNext()) {
                if (!cursor.nextPosition()) {
                    // A clause with no further position in this doc leaves no match.
                    return false;
                }
                if (cursor.getPosition() > endPos) {
                    endPos = cursor.getPosition();
                }
                getQueue().add(cursor); // Add i'th spans to spanWindow queue
            }

            boolean done = false;
            do {
                PositionCursor cursor = (PositionCursor) getQueue().remove(); // Get the smallest span from the worklist...
                int start = cursor.getPosition(); // Smallest start position in the window
                int next = ((PositionCursor) getQueue().peek()).getPosition(); // Second smallest start position

                // Advances the smallest cursor while it stays at or below the second smallest,
                // keeping its last such position as start.
                for (int pos = start; pos <= next; pos = cursor.getPosition()) {
                    start = pos; // Can that position act as smallest?

                    if (!cursor.nextPosition()) { // Go to next position, just to see...
                        done = true; // Nothing found in this doc...
                        break;
                    }
                }

                int matchLength = endPos - start; // End of largest position can be determined
                                                  // only after inner for-loop has advanced until
                                                  // the largest endPos
                if (matchLength <= slop) { // All MatchPositions within acceptable range
                    updateStartEnd(); // update start,end...
                    getQueue().add(cursor); // Match, add it to the queue again...
                    return true; // Return match
                }

                if (cursor.getPosition() > endPos) {
                    endPos = cursor.getPosition(); // Update largest position (endPos)
                }
                getQueue().add(cursor); // See next position
            } while (!done);
            return false;
        }
    }
