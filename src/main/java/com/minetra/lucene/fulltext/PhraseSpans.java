/*
 * Reports phrase matches in one document. Each clause cursor's position is its span start minus
 * its offset, and a match needs every cursor at the same position. Doc alignment, the cursor list
 * and the queue come from SpanQueueBase.
 */
package com.minetra.lucene.fulltext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.util.Bits;

public class PhraseSpans extends SpanQueueBase{

    public PhraseSpans(SpanQuery[] clauses, int[] offsets, AtomicReaderContext context, Bits acceptDocs,
            Map<Term, TermContext> termContexts) throws IOException{
        super(clauses, offsets, context, acceptDocs,termContexts);
    }

    @Override
    protected boolean matchPositions(boolean newDoc) throws IOException{
        if (newDoc){
            getQueue().clear();
            for (PositionCursor cursor = getFirst(); cursor != null; cursor = cursor
                    .getNext()){
                cursor.firstPosition();
                getQueue().add(cursor);
            }
            rebuildList();
        }
        else{
            // On a repeat call, the tail moves to its next position, so the match already reported
            // is not found again.
            if (!getLast().nextPosition())
                return false;
        }
        // The head is advanced to at least the tail and then moved to the tail, so the list stays
        // sorted and the loop ends only when all positions are equal. For example, offsets 0 and 1
        // with starts 5 and 6 both give position 5.
        while (getFirst().getPosition() < getLast().getPosition()){
            do{
                if (!getFirst().nextPosition())
                    return false;
            }while (getFirst().getPosition() < getLast().getPosition());
            rotate();
        }
        updateStartEnd();
        return true;
    }

}
