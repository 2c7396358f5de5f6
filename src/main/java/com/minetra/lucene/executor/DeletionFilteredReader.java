/*
 * Wraps one Lucene leaf reader so that callers can hide more documents on top of the segment's own
 * deletions. Documents passed to markDeleted go into a BitSet, and getLiveDocs returns a view that
 * counts a document as live only when the segment allows it and the BitSet has no mark for it.
 * numDocs subtracts the number of marks, and all marks use segment-local document numbers.
 */
package com.minetra.lucene.executor;

import java.util.BitSet;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.FilterAtomicReader;
import org.apache.lucene.util.Bits;

public class DeletionFilteredReader extends FilterAtomicReader {
    private final Bits liveDocs;
    private final BitSet deletedDocs;
    private final DeletedDocsBits liveDocsView;


    public DeletionFilteredReader(AtomicReader in) {
        super(in);
        liveDocs = in.getLiveDocs();
        deletedDocs = new BitSet();
        liveDocsView = new DeletedDocsBits(liveDocs != null ? liveDocs : new Bits.MatchAllBits(in.maxDoc()), deletedDocs);
    }

    /**
     * doc is local to this segment; applyDeletions subtracts the leaf's docBase before calling
     * this.
     */
    public void markDeleted(int doc) {
        deletedDocs.set(doc);
    }

    /**
     * Clears a mark, so the document follows the segment's own live bits again.
     */
    public void unmarkDeleted(int doc) {
        deletedDocs.set(doc, false);
    }


    @Override
    public boolean hasDeletions() {
        return super.hasDeletions() ? true : deletedDocs.size() > 0;
    }


    /**
     * The view reads deletedDocs live, so later marks show up without fetching it again.
     */
    public Bits getLiveDocs() {
        return liveDocsView;
    }


    @Override
    public int numDocs() {
        return super.numDocs() - deletedDocs.cardinality();
    }

    private static class DeletedDocsBits implements Bits {
        private final Bits liveDocs;
        private final BitSet deletedDocs;

        public DeletedDocsBits(Bits docs, BitSet deleted) {
            liveDocs = docs;
            deletedDocs = deleted;
        }

        /**
         * A document counts as live only if the segment marks it live (a segment without deletions
         * gets bits that mark every document live), and it is not marked here.
         */
        public boolean get(int index) {
            return liveDocs.get(index) && !deletedDocs.get(index);
        }

        /**
         * The length follows the segment bits, which is maxDoc when the segment has no deletions.
         */
        public int length() {
            return liveDocs.length();
        }
    }

}
