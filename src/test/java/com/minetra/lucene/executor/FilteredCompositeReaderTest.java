/*
 * Builds six documents in two segments and feeds computeBlackListBits a scripted cursor of LSN and
 * node id pairs. It returns sets over global document numbers: every black-listed document to
 * hide, plus the safe LSN and the safe subset changed before the oldest undo LSN.
 * wrapWithDeletions turns the hidden set into deletions that a plain IndexSearcher honours.
 * subtractBitSets and unionBitSets split that set and join it again.
 */
package com.minetra.lucene.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.Pair;

/**
 * Search through the black list: the documents of nodes changed after a sub-index was written are
 * hidden, and those changed before the oldest undo LSN make up the safe part that a merge may drop.
 */
class FilteredCompositeReaderTest {

    private static final String NODE_FIELD = "_minetra_node_id_name_";

    /** Six nodes in two segments: nodes 1 to 3, then 4 to 6. */
    private static IndexReader sixNodes() throws Exception {
        RAMDirectory directory = new RAMDirectory();
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45));
        // Without merging, the commit after node 3 stays its own segment, so documents 0 to 2 and
        // 3 to 5 lie in separate leaves and the bit sets must cross a segment base.
        config.setMergePolicy(NoMergePolicy.NO_COMPOUND_FILES);
        IndexWriter writer = new IndexWriter(directory, config);
        for (int node = 1; node <= 6; node++) {
            Document doc = new Document();
            doc.add(new StringField(NODE_FIELD, String.valueOf(node), Field.Store.YES));
            doc.add(new StringField("kind", "book", Field.Store.NO));
            writer.addDocument(doc);
            if (node == 3) {
                writer.commit();
            }
        }
        writer.close();
        return DirectoryReader.open(directory);
    }

    /** Black list entries as LSN and node id pairs, in LSN order. */
    private static LsnIndex.NodeCursor blackList(final long... lsnAndNode) {
        // Replays the pairs in order: next gives the node and remembers its LSN for getLsn, and
        // getMaxLsn is the last pair's LSN since pairs come in LSN order.
        return new LsnIndex.NodeCursor() {
            private int next;
            private long lsn;

            public long next() {
                if (next >= lsnAndNode.length) {
                    // Once the pairs run out, 0 is returned; no pair in these tests uses node 0.
                    return 0L;
                }
                lsn = lsnAndNode[next];
                long node = lsnAndNode[next + 1];
                next += 2;
                return node;
            }

            public long getMaxLsn() {
                // For pairs 5,2 8,5 9,77 12,6 this is element 6, LSN 12.
                return lsnAndNode.length == 0 ? 0L : lsnAndNode[lsnAndNode.length - 2];
            }

            public long getLsn() {
                return lsn;
            }
        };
    }

    private static List<String> nodes(IndexReader reader, BitSet docs) throws Exception {
        List<String> nodes = new ArrayList<String>();
        // Walks set bits as global document numbers; nodes were added in order, so document n
        // holds node n + 1.
        for (int doc = docs.nextSetBit(0); doc >= 0; doc = docs.nextSetBit(doc + 1)) {
            nodes.add(reader.document(doc).get(NODE_FIELD));
        }
        return nodes;
    }

    @Test
    void blackListedNodesAreHiddenFromTheSearch() throws Exception {
        IndexReader reader = sixNodes();
        assertEquals(2, reader.leaves().size());
        // Pairs LSN 5 node 2, LSN 8 node 5, LSN 9 node 77 and LSN 12 node 6 with undo LSN 10: node
        // 77 has no document, so documents 1, 4 and 5 are hidden, across both segments.
        Pair<BitSet, Pair<Long, BitSet>> bits = FilteredCompositeReader.computeBlackListBits(reader,
                blackList(5, 2, 8, 5, 9, 77, 12, 6), 10, 0, "idx");
        assertEquals(List.of("2", "5", "6"), nodes(reader, bits.first));

        // The wrapper reports the hidden documents as deleted, so numDocs drops from 6 to 3.
        IndexReader filtered = FilteredCompositeReader.wrapWithDeletions(reader, bits.first, "idx");
        assertEquals(3, filtered.numDocs());
        IndexSearcher searcher = new IndexSearcher(filtered);
        List<String> found = new ArrayList<String>();
        for (ScoreDoc hit : searcher.search(new TermQuery(new Term("kind", "book")), 10).scoreDocs) {
            found.add(searcher.doc(hit.doc).get(NODE_FIELD));
        }
        // Hits come in score order, not node order, so they are sorted before comparing.
        found.sort(null);
        assertEquals(List.of("1", "3", "4"), found);
        // assertSame shows the wrapper keeps the very set it was given.
        assertSame(bits.first, ((FilteredCompositeReader<?>) filtered).getDeletedDocs());
        reader.close();
    }

    @Test
    void onlyNodesChangedBeforeTheOldestUndoLsnAreSafe() throws Exception {
        IndexReader reader = sixNodes();
        Pair<BitSet, Pair<Long, BitSet>> bits = FilteredCompositeReader.computeBlackListBits(reader,
                blackList(5, 2, 8, 5, 9, 77, 12, 6), 10, 0, "idx");
        // Only pairs with LSN below 10 are safe: LSN 5 node 2 and LSN 8 node 5; LSN 12 node 6 is
        // not.
        assertEquals(List.of("2", "5"), nodes(reader, bits.second.second));
        // The safe LSN is the highest below 10, whether or not its node has a document.
        assertEquals(9L, bits.second.first.longValue());

        // A session maximum at or above the undo LSN starts the safe LSN just below it.
        assertEquals(9L, FilteredCompositeReader.computeBlackListBits(reader, blackList(), 10, 40, "idx")
                .second.first.longValue());
        // A session maximum below the undo LSN, here 3, is taken as the safe LSN unchanged.
        assertEquals(3L, FilteredCompositeReader.computeBlackListBits(reader, blackList(), 10, 3, "idx")
                .second.first.longValue());

        // Hidden minus safe leaves only node 6, changed at LSN 12, after the undo LSN.
        BitSet unsafe = FilteredCompositeReader.subtractBitSets(reader, bits.first, bits.second.second);
        assertEquals(List.of("6"), nodes(reader, unsafe));
        // Joining the unsafe and safe parts restores exactly the hidden set, so the two parts
        // cover it without loss.
        assertEquals(bits.first, FilteredCompositeReader.unionBitSets(unsafe, bits.second.second));
        reader.close();
    }

    @Test
    void anEmptyBlackListLeavesEveryDocumentVisible() throws Exception {
        IndexReader reader = sixNodes();
        // A null cursor is accepted and acts as an empty black list.
        BitSet none = FilteredCompositeReader.computeBlackListBits(reader, null, 10, 0, "idx").first;
        assertEquals(0, none.cardinality());
        // An empty set deletes nothing, so all six documents stay countable.
        assertEquals(6, FilteredCompositeReader.wrapWithDeletions(reader, none, "idx").numDocs());
        reader.close();
    }

    @Test
    void theLiveDocsOfASegmentWithoutDeletionsCoverItsDocuments() throws Exception {
        IndexReader reader = sixNodes();
        BitSet hidden = new BitSet();
        // Bit 4 is document 4, node 5, in the second segment, so the first segment has no
        // deletion.
        hidden.set(4);
        IndexReader filtered = FilteredCompositeReader.wrapWithDeletions(reader, hidden, "idx");
        // Even without deletions, the first leaf gets live docs sized to its own three documents,
        // not the whole index's six.
        assertEquals(3, filtered.leaves().get(0).reader().getLiveDocs().length());
        reader.close();
    }
}
