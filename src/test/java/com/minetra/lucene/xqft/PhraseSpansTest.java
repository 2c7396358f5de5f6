/*
 * Builds a four-document in-memory index with whitespace tokens in field "f": 0 "a b c", 1 "b a
 * c", 2 "x y a b", 3 "c c c". The tests run ExactPhraseSpans and SloppyPhraseSpans over the
 * index's first leaf. Each span reports a document, a start position and an end one past the last
 * term. The int array gives each clause a position in the phrase, here 0 and 1; the null argument
 * passes no accepted-documents filter, and the map serves as the term-context cache.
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
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Phrase spans over a real Lucene index: exact phrases, skipTo, a clause without documents and
 * the slop of sloppy phrases.
 */
class PhraseSpansTest {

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
        // All four documents are written in one session and the tests read only the first leaf.
        context = reader.leaves().get(0);
    }

    @AfterEach
    void close() throws IOException {
        reader.close();
        directory.close();
    }

    /**
     * One SpanTermQuery per term, all on field "f", in the order the phrase needs them.
     */
    private static SpanQuery[] clauses(String... terms) {
        SpanQuery[] result = new SpanQuery[terms.length];
        for (int i = 0; i < terms.length; i++) {
            result[i] = new SpanTermQuery(new Term("f", terms[i]));
        }
        return result;
    }

    @Test
    void exactPhraseMatchesOnlyAdjacentTermsInOrder() throws IOException {
        Spans spans = new ExactPhraseSpans(clauses("a", "b"), new int[] {0, 1}, context, null,
                new HashMap<Term, TermContext>());
        assertTrue(spans.next());
        assertEquals(0, spans.doc());
        // Document 0 has a at 0 and b at 1, giving the span from 0 to 2.
        assertEquals(0, spans.start());
        assertEquals(2, spans.end());
        assertTrue(spans.next());
        // Document 1 holds "b a", out of order, so the next exact match is document 2, with a at 2
        // and b at 3.
        assertEquals(2, spans.doc());
        assertEquals(2, spans.start());
        assertEquals(4, spans.end());
        assertFalse(spans.next());
    }

    @Test
    void skipToPassesEarlierMatches() throws IOException {
        Spans spans = new ExactPhraseSpans(clauses("a", "b"), new int[] {0, 1}, context, null,
                new HashMap<Term, TermContext>());
        // skipTo(1) finds the first match in a document at or after 1; document 1 has none, so it
        // lands on document 2.
        assertTrue(spans.skipTo(1));
        assertEquals(2, spans.doc());
        assertFalse(spans.next());
    }

    @Test
    void clauseWithoutDocumentsNeverMatches() throws IOException {
        // "missing" is in no document, so the phrase can never match, whether advanced by next or
        // by skipTo.
        Spans spans = new ExactPhraseSpans(clauses("a", "missing"), new int[] {0, 1}, context, null,
                new HashMap<Term, TermContext>());
        assertFalse(spans.next());
        assertFalse(spans.skipTo(0));
    }

    @Test
    void sloppyPhraseAcceptsSwappedTermsWithinSlop() throws IOException {
        // In "b a c" the phrase "a b" is two positions away from its order.
        Spans tight = new SloppyPhraseSpans(clauses("a", "b"), new int[] {0, 1}, context, null,
                new HashMap<Term, TermContext>(), 1);
        // Slop 1 still accepts the in-order adjacent pairs of documents 0 and 2.
        assertTrue(tight.next());
        assertEquals(0, tight.doc());
        assertTrue(tight.next());
        assertEquals(2, tight.doc());
        assertFalse(tight.next());

        Spans loose = new SloppyPhraseSpans(clauses("a", "b"), new int[] {0, 1}, context, null,
                new HashMap<Term, TermContext>(), 2);
        // Slop 2 also admits document 1, and matches still come in document order.
        assertTrue(loose.next());
        assertEquals(0, loose.doc());
        assertTrue(loose.next());
        assertEquals(1, loose.doc());
        assertTrue(loose.next());
        assertEquals(2, loose.doc());
        assertFalse(loose.next());
    }
}
