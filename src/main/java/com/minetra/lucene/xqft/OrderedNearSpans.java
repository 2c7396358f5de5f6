/*
 * Near spans that require clauses in order: shiftToNextMatch finds the next place where the
 * cursors line up, resetting all cursors on a new document or advancing the last one otherwise.
 */
package com.minetra.lucene.xqft;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.util.Bits;

/*
 * Near spans whose clauses have to match in order.
 */
public class OrderedNearSpans extends NearSpans {

	public OrderedNearSpans(SpanQuery[] clauses, int[] offsets, AtomicReaderContext context, 
		Bits acceptDocs, Map<Term, TermContext> termContexts) throws IOException {
		super(clauses, offsets, context, acceptDocs, termContexts);
	}

	@Override
	protected boolean shiftToNextMatch(boolean newDoc) throws IOException {
		if (newDoc) {
			getCursorQueue().clear();
			for (SpanCursor rightDistantPnt = getFirst(); rightDistantPnt != null; rightDistantPnt = rightDistantPnt.getNext()) {
				rightDistantPnt.reset();
				getCursorQueue().add(rightDistantPnt);
			}
			resetMatch();
		}
		else {
			if (!getLast().advance()) {
				return false; // advance right hand end to next
			}
		}

		// Advances the cursor from getFirst until it is not before getLast, then calls
		// firstToLast, repeating until the first position reaches the last; any cursor running out
		// returns false.
		while (getFirst().getPosition() < getLast().getPosition()) { // scan to left end
			do {
				if (!getFirst().advance()) {
					return false;
				}
			} while (getFirst().getPosition() < getLast().getPosition());
			firstToLast();
		}
		recordMatch();
		return true; // indicate success
	}

}
