/*
 * Builds the same four-document index and runs PositionalFilterSpans over two term clauses in
 * field "f". The tests vary the minimum and maximum distance, the window, whether order matters
 * and whether a match must sit at the start; the four trailing flags stay fixed in the helper. A
 * match spans from the first term's start to the second's end. One test uses a second index to
 * check that skipTo leaves a document that still has pairs.
 */
package com.minetra.lucene.xqft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The positional filters (ordered, window, distance, at start) over a real Lucene index.
 */
class PositionalFilterSpansTest {

    private RAMDirectory directory;
    private DirectoryReader reader;
    private AtomicReaderContext context;

    @BeforeEach
    void index() throws IOException {
        directory = buildIndex("a b c", "b a c", "x y a b", "c c c");
        reader = DirectoryReader.open(directory);
        context = reader.leaves().get(0);
    }

    @AfterEach
    void close() throws IOException {
        reader.close();
        directory.close();
    }

    /** A new index holding one document per text, each in field "f". */
    private static RAMDirectory buildIndex(String... texts) throws IOException {
        RAMDirectory directory = new RAMDirectory();
        IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45)));
        for (String text : texts) {
            Document doc = new Document();
            doc.add(new TextField("f", text, Field.Store.NO));
            writer.addDocument(doc);
        }
        writer.close();
        return directory;
    }

    /**
     * Runs the filter on the shared four-document leaf.
     */
    private Spans filter(String first, String second, int minDistance, int maxDistance, int window,
            boolean ordered, boolean atStart) throws IOException {
        return filter(context, first, second, minDistance, maxDistance, window, ordered, atStart);
    }

    /**
     * Arguments go to the constructor in this order: distances, window, ordered, atStart, then
     * four fixed flags.
     */
    private static Spans filter(AtomicReaderContext leaf, String first, String second, int minDistance,
            int maxDistance, int window, boolean ordered, boolean atStart) throws IOException {
        SpanQuery[] clauses = {new SpanTermQuery(new Term("f", first)), new SpanTermQuery(new Term("f", second))};
        return new PositionalFilterSpans(clauses, leaf, null, new HashMap<Term, TermContext>(),
                minDistance, maxDistance, window, ordered, atStart, false, false, true, false);
    }

    @Test
    void windowKeepsOnlyMatchesThatFitIn() throws IOException {
        // Window 3: in document 0 a is at 0 and c at 2, a span of three positions, which fits;
        // document 1 has a at 1 and c at 2.
        Spans wide = filter("a", "c", 0, Integer.MAX_VALUE, 3, true, false);
        assertTrue(wide.next());
        assertEquals(0, wide.doc());
        assertEquals(0, wide.start());
        assertEquals(3, wide.end());
        assertTrue(wide.next());
        assertEquals(1, wide.doc());
        assertFalse(wide.next());

        // Window 2 drops document 0's three-position span and keeps document 1's span from 1 to 3.
        Spans narrow = filter("a", "c", 0, Integer.MAX_VALUE, 2, true, false);
        assertTrue(narrow.next());
        assertEquals(1, narrow.doc());
        assertFalse(narrow.next());
    }

    @Test
    void orderedRejectsClausesInReverseOrder() throws IOException {
        // Every document has c after a, so an ordered "c then a" finds nothing, while an unordered
        // filter accepts document 0 first.
        assertFalse(filter("c", "a", 0, Integer.MAX_VALUE, 10, true, false).next());
        Spans unordered = filter("c", "a", 0, Integer.MAX_VALUE, 10, false, false);
        assertTrue(unordered.next());
        assertEquals(0, unordered.doc());
    }

    @Test
    void distanceCountsTheWordsBetweenUnits() throws IOException {
        // Distance counts the words between the two terms: document 0 has one word (b) and passes,
        // document 1 has none and fails the minimum of 1.
        Spans spans = filter("a", "c", 1, 1, 10, true, false);
        assertTrue(spans.next());
        assertEquals(0, spans.doc());
        assertFalse(spans.next());
    }

    @Test
    void skipToLeavesTheDocumentBeingEnumerated() throws IOException {
        // In document 0 "c a c c" a can pair with several c's; document 1 "a c" has a single pair.
        RAMDirectory other = buildIndex("c a c c", "a c");
        try (DirectoryReader otherReader = DirectoryReader.open(other)) {
            Spans spans = filter(otherReader.leaves().get(0), "a", "c", 0, Integer.MAX_VALUE, 10, false, false);
            assertTrue(spans.next());
            // Two calls to next both stay in document 0, so pairs of that document are still
            // pending when skipTo is called.
            assertTrue(spans.next());
            assertEquals(0, spans.doc());
            // "a" has already moved on to document 1 while document 0 still has a pair left.
            assertTrue(spans.skipTo(1));
            // Skipping to document 1 drops the rest of document 0's pairs and reports document 1.
            assertEquals(1, spans.doc());
        }
        // Closed after the reader, which the try-with-resources block has already closed.
        other.close();
    }

    @Test
    void atStartNeedsStartEndMarkers() throws IOException {
        Spans spans = filter("a", "c", 0, Integer.MAX_VALUE, 10, true, true);
        // The plain index has no start or end markers, so the first next call throws instead of
        // returning false.
        assertThrows(UnsupportedOperationException.class, spans::next);
    }
}
