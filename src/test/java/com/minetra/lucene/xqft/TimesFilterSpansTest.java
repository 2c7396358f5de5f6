/*
 * Builds the four-document index and wraps term spans in TimesFilterSpans, which keeps a document
 * only when the term's occurrence count lies between the minimum and the maximum. In the index "c"
 * occurs once in documents 0 and 1 and three times in document 3. The tests show that the counted
 * occurrences come out as one merged span, that skipTo honours its target, and that spans without
 * payloads are counted too.
 */
package com.minetra.lucene.xqft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The occurrence count filter ("occurs n times") over a real Lucene index.
 */
class TimesFilterSpansTest {

    private RAMDirectory directory;
    private DirectoryReader reader;
    private AtomicReaderContext context;

    @BeforeEach
    void index() throws IOException {
        directory = new RAMDirectory();
        IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45)));
        for (String text : new String[] {"a b c", "b a c", "x y a b", "c c c"}) {
            Document doc = new Document();
            doc.add(new TextField("f", text, Field.Store.NO));
            writer.addDocument(doc);
        }
        writer.close();
        reader = DirectoryReader.open(directory);
        context = reader.leaves().get(0);
    }

    @AfterEach
    void close() throws IOException {
        reader.close();
        directory.close();
    }

    /**
     * The term's spans come straight from a SpanTermQuery on the first leaf, with no
     * accepted-documents filter.
     */
    private Spans times(String term, int minOccur, int maxOccur) throws IOException {
        Spans spans = new SpanTermQuery(new Term("f", term)).getSpans(context, null, new HashMap<Term, TermContext>());
        return new TimesFilterSpans(spans, minOccur, maxOccur);
    }

    @Test
    void documentWithTooManyOccurrencesIsSkipped() throws IOException {
        // With at most one occurrence, document 3 (three c's) is skipped and only documents 0 and
        // 1 match.
        Spans once = times("c", 1, 1);
        assertTrue(once.next());
        assertEquals(0, once.doc());
        assertTrue(once.next());
        assertEquals(1, once.doc());
        assertFalse(once.next());
    }

    @Test
    void occurrencesMergeIntoOneMatch() throws IOException {
        // Only document 3 reaches three occurrences, and its c's at 0, 1 and 2 merge into one span
        // from 0 to 3.
        Spans thrice = times("c", 3, 3);
        assertTrue(thrice.next());
        assertEquals(3, thrice.doc());
        assertEquals(0, thrice.start());
        assertEquals(3, thrice.end());
        assertFalse(thrice.next());
    }

    @Test
    void skipToStartsAtTheTarget() throws IOException {
        Spans once = times("c", 1, 1);
        // skipTo(1) stops at document 1 itself, as it holds a match, rather than moving past it.
        assertTrue(once.skipTo(1));
        assertEquals(1, once.doc());
    }

    @Test
    void skipToPastTheLastDocumentLeavesItsRemainingCombinations() throws IOException {
        Spans upToThrice = times("c", 1, 3);
        // With one to three occurrences allowed document 3 qualifies, and skipTo(3) stops on it.
        assertTrue(upToThrice.skipTo(3));
        assertEquals(3, upToThrice.doc());
        // Document 3 is the last one, so skipping to 4 returns false even though it could still
        // form further matches.
        assertFalse(upToThrice.skipTo(4));
    }

    @Test
    void matchesWithoutPayloadsAreCounted() throws IOException {
        // A mild-not match carries no payload at all.
        Spans cNotInB = new SpanMildNotQuery(new SpanTermQuery(new Term("f", "c")), new SpanTermQuery(new Term("f", "b")))
                .getSpans(context, null, new HashMap<Term, TermContext>());
        // In document 3 none of the three c's overlaps a b, so the mild-not spans still count
        // three there.
        Spans thrice = new TimesFilterSpans(cNotInB, 3, 3);
        assertTrue(thrice.next());
        assertEquals(3, thrice.doc());
        assertFalse(thrice.next());
    }
}
