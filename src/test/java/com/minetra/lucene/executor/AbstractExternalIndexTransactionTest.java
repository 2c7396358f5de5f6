/*
 * Builds a small in-memory Lucene index whose documents carry node ids 7, 8 and 9 twice, as a
 * stored string field and as numeric doc values. NodeIdIterator is then drained over it for each
 * version string. Both versions must yield the same ids in document order.
 */
package com.minetra.lucene.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

/**
 * Listing the node ids of all documents of an index, stored as a field or, in version 4.0, as doc
 * values.
 */
class AbstractExternalIndexTransactionTest {

    private static List<String> allNodeIds(String version) throws Exception {
        RAMDirectory directory = new RAMDirectory();
        IndexWriter writer = new IndexWriter(directory,
                new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45)));
        // Each document carries both forms, so one index serves the field-based and the doc-values
        // version alike.
        for (int node = 7; node <= 9; node++) {
            Document doc = new Document();
            doc.add(new StringField("_minetra_node_id_name_", String.valueOf(node), Field.Store.YES));
            doc.add(new NumericDocValuesField("_minetra_node_id_doc_value", node));
            writer.addDocument(doc);
        }
        // Closing the writer commits; without a commit DirectoryReader.open finds no index to
        // open.
        writer.close();
        IndexReader reader = DirectoryReader.open(directory);
        List<String> ids = new ArrayList<String>();
        // The iterator is drained with hasNext and next only, and the reader stays open until it
        // is done.
        for (Iterator<String> it = new AbstractExternalIndexTransaction.NodeIdIterator(reader, version); it.hasNext();) {
            ids.add(it.next());
        }
        reader.close();
        return ids;
    }

    @Test
    void everyDocumentGivesItsOwnNodeId() throws Exception {
        // Ids come back as strings in insertion order for both versions.
        assertEquals(List.of("7", "8", "9"), allNodeIds("3.0"));
        assertEquals(List.of("7", "8", "9"), allNodeIds("4.0"));
    }
}
