package com.minetra.lucene.xqft;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.util.Bits;

/**
 * Phrase spans that match the clauses at their exact offsets.
 * This class is used for 'ordered' spans.
 */
public class ExactPhraseSpans extends PhraseSpans {

    public ExactPhraseSpans(final SpanQuery[] clauses, final int[] offsets, final AtomicReaderContext context, final Bits acceptDocs,
            final Map<Term, TermContext> termContexts) throws IOException {
        super(clauses, offsets, context, acceptDocs, termContexts);
    }

    @Override
    protected boolean nextPhraseMatchWithinDoc(final boolean newDoc) throws IOException {
        // For a new document, each clause takes its first position. The queue sorts them by (doc,
        // position), and the list is rebuilt in that order, so first holds the lowest position.
        if (newDoc) {
            // init within search target doc
            getPq().clear();
            PhrasePositions pp = getFirst();
            while (pp != null) {
                pp.firstPosition();
                getPq().add(pp);
                pp = pp.getNext();
            }
            pqToList(); // shuffle positions 
        } else {
            // Later matches start by stepping the highest clause past the previous match.
            if (!getLast().nextPosition()) {
                return false;
            }
        }
        // advance the first positions until all positions line up
        while (getFirst().getPosition() < getLast().getPosition()) {
            do {
                if (!getFirst().nextPosition()) {
                    return false;
                }
            } while (getFirst().getPosition() < getLast().getPosition());

            // The advanced clause now has the highest position and goes to the end, which keeps
            // the list ascending.
            firstToLast();
        }

        setMatchVars();
        return true;
    }

}
