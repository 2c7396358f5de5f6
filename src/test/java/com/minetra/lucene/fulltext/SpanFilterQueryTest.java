/*
 * Indexes seven texts with Lucene's whitespace analyzer into a fresh in-memory directory per test,
 * then checks which documents the positional-filter, times and mild-not span queries match.
 * Documents are numbered 0 to 6 in TEXTS order, and docs() returns sorted document numbers so the
 * assertions ignore score order. One test builds a second index whose fields go through
 * PathDocumentBuilder's start/end flagging, and points the shared searcher at it for the marker
 * queries. The filter() and marker() helpers fix most of SpanPositionalFilterQuery's ten
 * constructor arguments, so each test varies only the window, the distances, the order and the
 * start, end and entire-content flags.
 */
package com.minetra.lucene.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minetra.lucene.subpath.PathDocumentBuilder;
import com.minetra.util.Pair;

import java.io.StringReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The span queries that the multi-path index's full-text conversion builds for the positional
 * filters (window, distance, ordered, at start, at end, entire content), for "occurs ... times"
 * and for "not in".
 */
class SpanFilterQueryTest {

    /**
     * Documents 0 to 6 follow this order. Positions count words from 0, so in "a x x x c" the "a"
     * is at 0 and the "c" at 4.
     */
    private static final String[] TEXTS = { "a b c", "b a c", "x y a b", "c c c", "a x x x c", "a b a b a", "r s t r t s" };

    /**
     * Passed where a window or maximum distance should not limit anything.
     */
    private static final int ANY = Integer.MAX_VALUE;

    private RAMDirectory directory;
    private DirectoryReader reader;
    private IndexSearcher searcher;

    @BeforeEach
    void index() throws Exception {
        directory = new RAMDirectory();
        // Lucene's plain WhitespaceAnalyzer indexes every token as written, including single
        // letters.
        try (IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45)))) {
            for (String text : TEXTS) {
                Document doc = new Document();
                doc.add(new TextField("f", text, Field.Store.NO));
                writer.addDocument(doc);
            }
        }
        reader = DirectoryReader.open(directory);
        searcher = new IndexSearcher(reader);
    }

    @AfterEach
    void close() throws Exception {
        reader.close();
        directory.close();
    }

    /**
     * Document numbers equal the TEXTS indexes because one writer adds them in order to an empty
     * index. At most 10 hits are taken, more than either index holds.
     */
    private List<Integer> docs(Query query) throws Exception {
        List<Integer> docs = new ArrayList<Integer>();
        for (ScoreDoc hit : searcher.search(query, 10).scoreDocs) {
            docs.add(hit.doc);
        }
        // A null comparator sorts by natural Integer order.
        docs.sort(null);
        return docs;
    }

    private static SpanQuery word(String text) {
        return new SpanTermQuery(new Term("f", text));
    }

    /**
     * The arguments after the clauses are window, minimum and maximum distance, ordered, at start,
     * at end and entire content. The start, end and content flags are always false here, and the
     * last two booleans are true, false here but true, true in marker().
     */
    private static SpanQuery filter(int window, int minDistance, int maxDistance, boolean ordered, String first,
            String second) {
        return new SpanPositionalFilterQuery(new SpanQuery[] { word(first), word(second) }, window, minDistance,
                maxDistance, ordered, false, false, false, true, false);
    }

    @Test
    void windowDistanceAndOrderFilterTheMatches() throws Exception {
        // The window counts the words a match covers, from first to last inclusive: "a b c" covers
        // 3, "b a c" covers 2 (a at 1, c at 2) and "a x x x c" covers 5. So window 3 keeps docs 0
        // and 1, and window 2 keeps only doc 1.
        assertEquals(List.of(0, 1), docs(filter(3, 0, ANY, true, "a", "c")));
        assertEquals(List.of(1), docs(filter(2, 0, ANY, true, "a", "c")));
        // Ordered follows the clause order. No text has a "c" before an "a", while unordered
        // accepts docs 0, 1 and 4; doc 3 has "c" but no "a".
        assertEquals(List.of(), docs(filter(100, 0, ANY, true, "c", "a")));
        assertEquals(List.of(0, 1, 4), docs(filter(100, 0, ANY, false, "c", "a")));
        // distance counts the words between: none in "b a c", one in "a b c", three in "a x x x c"
        assertEquals(List.of(1), docs(filter(100, 0, 0, true, "a", "c")));
        // A distance of exactly 1 keeps only doc 0; a minimum of 2 with no maximum leaves only doc
        // 4, which has three words between.
        assertEquals(List.of(0), docs(filter(100, 1, 1, true, "a", "c")));
        assertEquals(List.of(4), docs(filter(100, 2, ANY, true, "a", "c")));
    }

    @Test
    void threeWordsAreFoundInOrderWhereAnEarlierCombinationFails() throws Exception {
        // "s t r" at positions 1-3: the combinations tried before it (with the "r" at 0, the
        // second "t", the last "s") must not hide it
        SpanQuery[] clauses = { word("s"), word("t"), word("r") };
        // Window 3 must hold all three words in order, so only the run s(1) t(2) r(3) of "r s t r
        // t s" can satisfy it.
        assertEquals(List.of(6), docs(new SpanPositionalFilterQuery(clauses, 3, 0, ANY, true, false, false, false,
                true, false)));
    }

    @Test
    void timesCountsTheOccurrencesInADocument() throws Exception {
        // The pair (3, 3) asks for exactly three occurrences, which only "c c c" has.
        assertEquals(List.of(3), docs(new SpanTimesFilterQuery(word("c"), new Pair<Integer, Integer>(3, 3))));
        // The range 1 to 2 takes docs 0, 1 and 4, each with one "c"; doc 3's three are too many.
        assertEquals(List.of(0, 1, 4), docs(new SpanTimesFilterQuery(word("c"), new Pair<Integer, Integer>(1, 2))));
    }

    @Test
    void atStartAtEndAndEntireContentReadTheMarkersTheDocumentBuilderStores() throws Exception {
        // A separate index is needed, because the marker queries read fields built through
        // withStartEndFlags rather than plain text fields.
        String[] texts = { "a b c", "b a c", "c a", "a", "b c a b" };
        try (RAMDirectory marked = new RAMDirectory()) {
            try (IndexWriter writer = new IndexWriter(marked,
                    new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45)))) {
                for (String text : texts) {
                    Document doc = new Document();
                    // The field is built from the flagged token stream rather than a string, so
                    // the flags are indexed along with the words.
                    doc.add(new TextField("f", PathDocumentBuilder.withStartEndFlags(
                            new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(text)), true)));
                    writer.addDocument(doc);
                }
            }
            try (DirectoryReader markedReader = DirectoryReader.open(marked)) {
                // Reassigning the shared searcher points docs() at the marked index. The try
                // closes markedReader, and close() still closes only the fixture's reader and
                // directory.
                searcher = new IndexSearcher(markedReader);
                // At start: "a" is first in doc 0 ("a b c") and doc 3 ("a"). At end: "a" is last
                // in doc 2 ("c a") and doc 3.
                assertEquals(List.of(0, 3), docs(marker(true, false, false, "a")));
                assertEquals(List.of(2, 3), docs(marker(false, true, false, "a")));
                // Entire content with one word requires it to be the only word, as in doc 3.
                assertEquals(List.of(3), docs(marker(false, false, true, "a")));
                // Only "c a" begins with "c".
                assertEquals(List.of(2), docs(marker(true, false, false, "c")));
                // With "a" and "c" unordered, "c a" matches as a whole, but "a b c" does not
                // because of its extra word.
                assertEquals(List.of(2), docs(marker(false, false, true, "a", "c")));
                // Unordered, so "b a c" matches along with "a b c"; "b c a b" has a fourth word.
                assertEquals(List.of(0, 1), docs(marker(false, false, true, "a", "b", "c")));
            }
        }
    }

    /**
     * Builds an unordered filter over any number of words with no window or distance limit, so
     * only the start, end and entire-content flags decide the match.
     */
    private static SpanQuery marker(boolean atStart, boolean atEnd, boolean entireContent, String... words) {
        SpanQuery[] clauses = new SpanQuery[words.length];
        for (int i = 0; i < words.length; i++) {
            clauses[i] = word(words[i]);
        }
        return new SpanPositionalFilterQuery(clauses, ANY, 0, ANY, false, atStart, atEnd, entireContent, true, true);
    }

    /**
     * Docs 0 and 2 drop out because their only "a" starts an "a b". Docs 3 and 6 never match,
     * since they have no "a".
     */
    @Test
    void notInDropsOnlyTheOccurrencesInsideTheExcludedPhrase() throws Exception {
        // Adjacent, ordered "a b" is the phrase whose occurrences are excluded.
        SpanQuery ab = new SpanNearQuery(new SpanQuery[] { word("a"), word("b") }, 0, true);
        // "a b a b a" keeps its last "a"; "b a c" and "a x x x c" have no "a b" at all
        assertEquals(List.of(1, 4, 5), docs(new SpanMildNotQuery(word("a"), ab)));
    }
}
