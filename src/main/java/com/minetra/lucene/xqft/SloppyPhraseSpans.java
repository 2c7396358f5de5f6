/*
 * Finds a sloppy phrase match within the current document. Every phrase position first advances
 * once. Then the entry taken from getPq() is repeatedly moved to its last position not past the
 * next queued entry. A match is reported when the distance from that position to the furthest
 * position seen is within slop.
 */
package com.minetra.lucene.xqft;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.util.Bits;

public class SloppyPhraseSpans extends PhraseSpans {
  private final int slop;

  public SloppyPhraseSpans(final SpanQuery[] clauses,
                     final int[] offsets,
                     final AtomicReaderContext context,
                     final Bits acceptDocs,
                     final Map<Term, TermContext> termContexts,
                     final int slop) throws IOException {
      super(clauses, offsets, context, acceptDocs, termContexts);
      this.slop = slop;
  }

  /**
   * E.g. a clause at positions 2, 4 and 7 with the next queued entry at 5 and end 8: start becomes
   * 4, the clause stops on 7, and matchLength 8−4 = 4 matches when slop ≥ 4. A clause with no
   * position left ends the search with false.
   */
  protected boolean nextPhraseMatchWithinDoc(final boolean newDoc) throws IOException {
      int end=0;
      getPq().clear();
      for (PhrasePositions pp=getFirst(); pp != null; pp = pp.getNext()) {
        if (!pp.nextPosition()) {
            return false;
        }
        if (pp.getPosition() > end) {
            end=pp.getPosition();
        }
        getPq().add(pp);               // build pq from list
      }
      boolean done = false;
      do {
        final PhrasePositions pp = getPq().remove();
        
        // find slop of current span
        int start = pp.getPosition();
        final int next=getPq().peek().getPosition();
        for (int pos=start; pos<=next;) {
            start=pos;
            if (!pp.nextPosition()) {
                done = true;
                break;        // unfinished phrases
            }
            pos=pp.getPosition();
        }

        
        final int matchLength = end - start;
        if (matchLength <= slop) {
          setMatchVars();
          
          // The entry goes back in at its advanced position, so the next call continues from
          // there.
          getPq().add(pp);
          return true;
        } 

        if (pp.getPosition() > end) {
            end=pp.getPosition();
        }
        getPq().add(pp);               // restore pq
      } while (!done);

      return false;                   // ran off a doc end 
  }
}
