/*
 * Checks a Lucene Directory whose files live inside a database. Setup creates a federation with
 * the command-line tool and opens a superuser transaction. It then creates a database and a file
 * table in that database's default segment, and wraps the table's page-and-slot in a sub-index
 * entry. Each test asks that entry for a Directory bound to the current session. One test writes
 * an index, commits, closes the driver and searches after reopening; the other writes and reads a
 * raw file and probes an absent one. Teardown rolls back and closes the driver so every test
 * starts from a fresh federation.
 */
package com.minetra.lucene.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.tools.Cmd;

/**
 * A Lucene index kept in the pages of a database: its files are blobs listed in a file table of
 * the default segment, opened through the sub-index entry as the external index opens it.
 */
class MinetraLuceneDirectoryTest {

    /**
     * JUnit supplies a new temporary directory for each test, so every test gets its own bootstrap
     * file and federation.
     */
    @TempDir
    Path dir;

    /**
     * The driver is looked up by this path both in setup and teardown and after the reopen.
     */
    private String bootstrap;
    /**
     * Replaced in the reopen test, so helpers must read the field rather than keep an earlier
     * session.
     */
    private TransactionSession session;
    /**
     * Holds only a name and the table's page-and-slot, so the same entry still finds the files
     * after the driver is closed and reopened.
     */
    private SegmentBasedLuceneIndexEntry entry;

    @BeforeEach
    void createFileTable() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        // The superuser password given here is the one superuserSession connects with.
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        // The session already has a transaction begun, which the database and file table are
        // created in.
        session = superuserSession();
        DatabaseImpl db = (DatabaseImpl) session.getFederation().createDatabase("db", "adm");
        FileTable table = FileTable.createForSegment(session.findSegmentRef(db, "default", true));
        entry = new SegmentBasedLuceneIndexEntry("entry1", table.getPageAndSlot());
    }

    @AfterEach
    void close() {
        // A test that never commits leaves its writes in the open transaction; rolling back
        // discards them before disconnecting.
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        // The reopen test closes the driver and superuserSession starts it again, so the driver's
        // state differs between tests and is checked first.
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /**
     * Reuses the driver for the bootstrap path, starting it if needed, then connects as superuser
     * and begins a transaction; the cast is there because the entry opens its Directory with a
     * TransactionSession.
     */
    private TransactionSession superuserSession() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            driver.init();
        }
        MinetraSessionIf s = driver.createSession("test");
        s.connect(MinetraSessionIf.SUPERUSER_NAME, "secret", null);
        s.begin();
        return (TransactionSession) s;
    }

    /**
     * Builds a new Directory on whatever session is current, so after a reopen it reads through
     * the new session.
     */
    private Directory directory() {
        return entry.openDirectory(session, null, Session.LoggingOptions.FULL_LOGGING, false);
    }

    @Test
    void anIndexWrittenIntoTheDatabaseIsSearchedAfterTheFederationIsReopened() throws Exception {
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new StandardAnalyzer(Version.LUCENE_45));
        // With compound files off, each Lucene index file is stored as its own file in the table.
        config.setUseCompoundFile(false);
        IndexWriter writer = new IndexWriter(directory(), config);
        for (String text : new String[] { "the quick brown fox", "a lazy dog", "quick thinking" }) {
            Document doc = new Document();
            doc.add(new TextField("body", text, Field.Store.YES));
            writer.addDocument(doc);
        }
        // Closing the writer first puts every index file into the transaction; committing the
        // session then keeps them in the database.
        writer.close();
        session.commit();
        session.disconnect();
        // With the driver closed, the search below has to read the index back from the stored
        // pages.
        MinetraDriverFactory.getDriver(bootstrap).close();

        session = superuserSession();
        DirectoryReader reader = DirectoryReader.open(directory());
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            // The standard analyzer lowercases and splits on words, so "quick" occurs in the first
            // and third documents only.
            TopDocs hits = searcher.search(new TermQuery(new Term("body", "quick")), 10);
            List<String> found = new ArrayList<String>();
            for (ScoreDoc hit : hits.scoreDocs) {
                found.add(searcher.doc(hit.doc).get("body"));
            }
            // Hits come in score order, which the test does not pin down, so the texts are sorted
            // before comparing.
            found.sort(null);
            assertEquals(List.of("quick thinking", "the quick brown fox"), found);
            // A term that occurs in no document yields zero total hits.
            assertEquals(0, searcher.search(new TermQuery(new Term("body", "cat")), 10).totalHits);
        } finally {
            reader.close();
        }
        // The entry's size is computed over the stored files, so a written index gives a positive
        // value.
        assertTrue(entry.computeSize(session) > 0);
    }

    @Test
    void aFileIsReadBackWithItsLengthAndAnAbsentOneIsNotFound() throws Exception {
        Directory directory = directory();
        IndexOutput out = directory.createOutput("notes", IOContext.DEFAULT);
        out.writeString("stored in pages");
        out.writeLong(4711L);
        // The file pointer after both writes is the byte count of the file, which fileLength must
        // report.
        long length = out.getFilePointer();
        out.close();

        assertEquals(length, directory.fileLength("notes"));
        // The table was created empty in setup, so the one file written is the only name listed.
        assertEquals(List.of("notes"), Arrays.asList(directory.listAll()));
        IndexInput in = directory.openInput("notes", IOContext.DEFAULT);
        assertEquals("stored in pages", in.readString());
        assertEquals(4711L, in.readLong());
        in.close();

        // An absent name is answered with false here, while opening it or asking its length throws
        // FileNotFoundException.
        assertFalse(directory.fileExists("absent"));
        assertThrows(FileNotFoundException.class, () -> directory.openInput("absent", IOContext.DEFAULT));
        assertThrows(FileNotFoundException.class, () -> directory.fileLength("absent"));
    }
}
