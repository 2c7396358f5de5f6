package com.minetra.lucene.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.core.index.fts.MinetraWhitespaceAnalyzer;
import com.minetra.core.index.fts.SimilarityScorer;
import com.minetra.lucene.xqft.SpanPrefixQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Full-text search through Lucene with the index's own analyzer and query classes: a word, a
 * phrase (exact and sloppy) and a wildcard are found and scored.
 */
class FullTextSearchTest {

    private static final String FIELD = "text";

    private static final String[] TEXTS = {
        "xml database stores xml documents",
        "a relational database",
        "full text search in xml",
        "datagram data",
    };

    private RAMDirectory directory;
    private DirectoryReader reader;
    private IndexSearcher searcher;

    @BeforeEach
    void index() throws Exception {
        directory = new RAMDirectory();
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new MinetraWhitespaceAnalyzer());
        try (IndexWriter writer = new IndexWriter(directory, config)) {
            for (int i = 0; i < TEXTS.length; i++) {
                Document doc = new Document();
                doc.add(new StringField("id", "d" + i, Field.Store.YES));
                doc.add(new TextField(FIELD, TEXTS[i], Field.Store.NO));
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

    private List<String> ids(Query query) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (ScoreDoc hit : searcher.search(query, 10).scoreDocs) {
            ids.add(searcher.doc(hit.doc).get("id"));
        }
        return ids;
    }

    private static SpanQuery word(String text) {
        return new SpanTermQuery(new Term(FIELD, text));
    }

    @Test
    void findsAWordAndRanksTheDocumentWithMoreOccurrencesFirst() throws Exception {
        TopDocs hits = searcher.search(word("xml"), 10);
        assertEquals(2, hits.totalHits);
        assertEquals("d0", searcher.doc(hits.scoreDocs[0].doc).get("id"));
        assertEquals("d2", searcher.doc(hits.scoreDocs[1].doc).get("id"));
        assertTrue(hits.scoreDocs[0].score > hits.scoreDocs[1].score);
        assertTrue(hits.scoreDocs[1].score > 0);
    }

    @Test
    void findsAPhraseOnlyWhereItsWordsStandInOrderNextToEachOther() throws Exception {
        SpanQuery[] clauses = { word("xml"), word("documents") };
        assertEquals(List.of("d0"), ids(new SpanPhraseQuery(clauses, new int[] { 0, 1 }, 0)));

        SpanQuery[] reversed = { word("database"), word("xml") };
        assertEquals(List.of(), ids(new SpanPhraseQuery(reversed, new int[] { 0, 1 }, 0)));
    }

    @Test
    void aSloppyPhraseAllowsWordsInBetweenUpToTheSlop() throws Exception {
        SpanQuery[] clauses = { word("full"), word("search") };
        assertEquals(List.of(), ids(new SpanPhraseQuery(clauses, new int[] { 0, 1 }, 0)));
        assertEquals(List.of("d2"), ids(new SpanPhraseQuery(clauses, new int[] { 0, 1 }, 1)));
    }

    @Test
    void aWildcardExpandsToTheTermsWithThePrefix() throws Exception {
        List<String> all = ids(new LucenePrefixQuery(new Term(FIELD, "data"), 10, 10, true));
        assertEquals(3, all.size());
        assertTrue(all.containsAll(List.of("d0", "d1", "d3")));
    }

    @Test
    void aWildcardIsCutOffAfterTheMaximumNumberOfTerms() throws Exception {
        // terms in order: data, database, datagram; only the first is taken
        assertEquals(List.of("d3"), ids(new LucenePrefixQuery(new Term(FIELD, "data"), 1, 10, true)));
    }

    @Test
    void aWildcardSkipsTermsFoundInTooManyDocuments() throws Exception {
        // "database" is in two documents, "data" and "datagram" in one
        assertEquals(List.of("d3"), ids(new LucenePrefixQuery(new Term(FIELD, "data"), 10, 1, true)));
    }

    @Test
    void aWildcardIsCutOffOverTheWholeIndexNotEachSegment() throws Exception {
        // two segments: "data" and "database" in the first, "database" and "datagram" in the second
        RAMDirectory segmented = new RAMDirectory();
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new MinetraWhitespaceAnalyzer());
        config.setMergePolicy(NoMergePolicy.NO_COMPOUND_FILES);
        String[] texts = { "data", "database", "database", "datagram" };
        try (IndexWriter writer = new IndexWriter(segmented, config)) {
            for (int i = 0; i < texts.length; i++) {
                Document doc = new Document();
                doc.add(new StringField("id", "s" + i, Field.Store.YES));
                doc.add(new TextField(FIELD, texts[i], Field.Store.NO));
                writer.addDocument(doc);
                if (i == 1) {
                    writer.commit();
                }
            }
        }
        try (DirectoryReader segments = DirectoryReader.open(segmented)) {
            assertEquals(2, segments.leaves().size());
            IndexSearcher segmentsSearcher = new IndexSearcher(segments);
            List<Query> queries = List.of(new LucenePrefixQuery(new Term(FIELD, "data"), 1, 10, true),
                    new SpanPrefixQuery(new Term(FIELD, "data"), 1, 10),
                    new LucenePrefixQuery(new Term(FIELD, "data"), 10, 1, true),
                    new SpanPrefixQuery(new Term(FIELD, "data"), 10, 1));
            List<List<String>> found = new ArrayList<List<String>>();
            for (Query query : queries) {
                List<String> ids = new ArrayList<String>();
                for (ScoreDoc hit : segmentsSearcher.search(query, 10).scoreDocs) {
                    ids.add(segmentsSearcher.doc(hit.doc).get("id"));
                }
                ids.sort(null);
                found.add(ids);
            }
            // only the index's first term "data" is taken; "database" is in two documents, one in each segment
            assertEquals(List.of(List.of("s0"), List.of("s0"), List.of("s0", "s3"), List.of("s0", "s3")), found);
        }
    }

    @Test
    void aPhraseMayEndInAWildcard() throws Exception {
        SpanQuery[] clauses = { word("xml"), new SpanPrefixQuery(new Term(FIELD, "data"), 10, 10) };
        TopDocs hits = searcher.search(new SpanPhraseQuery(clauses, new int[] { 0, 1 }, 0), 10);
        assertEquals(1, hits.totalHits);
        assertEquals("d0", searcher.doc(hits.scoreDocs[0].doc).get("id"));
        assertTrue(hits.scoreDocs[0].score > 0);
    }

    @Test
    void aNormalizedTermScoreIsCappedAtOne() {
        DefaultSimilarity similarity = new DefaultSimilarity();
        // four occurrences in a one-word field: tf = 2, norm = 1
        assertEquals(2.0 * 3.0, SimilarityScorer.scoreWithIdf(1, 4, similarity, false, 3f), 1e-6);
        assertEquals(1.0, SimilarityScorer.scoreWithIdf(1, 4, similarity, true, 3f), 1e-6);
        // a field of four words halves the norm: tf = 1, norm = 0.5
        assertEquals(0.5, SimilarityScorer.scoreWithIdf(4, 1, similarity, true, 3f), 1e-6);
    }
}
