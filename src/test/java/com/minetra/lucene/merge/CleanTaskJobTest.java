/*
 * Builds a federation on disk in a temporary directory through the command-line tool, adds a
 * library with a multi-path index and some documents, and runs the index's merge and clean tasks
 * through runTask. The static helpers are public and take the bootstrap path, so other tests can
 * build the same library. Each addDocument call opens and commits its own transaction. One test
 * checks the clean task's statistics, the other closes the driver and measures a blob file on
 * disk. After each test, the driver found through the bootstrap path is closed if it is still
 * initialized.
 */
package com.minetra.lucene.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.ls.LSInput;

import com.google.common.collect.Iterables;
import com.minetra.MinetraDriverFactory;
import com.minetra.core.index.MinetraMultiPathIndex;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf.TaskType;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;

/**
 * The clean tasks of a multi-path index run on the index manager's pool threads: after a clean
 * merge, the clean-index task removes the merged sub-indexes, and shrinks a segment they left empty.
 */
public class CleanTaskJobTest {

    /**
     * JUnit creates and removes this directory per test; the federation's files are written into
     * it.
     */
    @TempDir
    Path dir;

    /**
     * Each test sets this before creating the federation, and close() uses it to find the driver
     * again.
     */
    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        // The segment test closes the driver itself before reading files, so it may already be
        // shut down here.
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /** A session on db1 with /lib1, a multi-path index mp1 on it and {@code docs} documents, one a commit. */
    public static MinetraSessionIf indexedLibrary(String bootstrap, int docs) {
        Cmd.exitOnError = false;
        // The federation must exist before database db1 is created in it, and both must exist
        // before the session opens.
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        // The library is named and then appended to the root, which lets getByPath("/lib1") find
        // it later.
        MinetraLibraryIf lib = session.getDatabase().getRoot().createLibrary();
        lib.setName("lib1");
        session.getDatabase().getRoot().appendChild(lib);
        // The index over path /doc is committed in the first transaction, before any document is
        // added.
        lib.getIndexList().addMultiPathIndex("mp1", "/doc",
                (MinetraMultiPathIndexConfigurationIf) lib.getIndexList().createExternalIndexConfiguration());
        session.commit();
        // Each document is added in a transaction of its own, after the index exists.
        for (int i = 0; i < docs; i++) {
            addDocument(session, "/lib1", "d" + i + ".xml");
        }
        return session;
    }

    /**
     * Parses a small XML document whose title is its name, appends it to the library at the given
     * path and commits. begin and commit happen inside, and the tests call it between
     * transactions.
     */
    public static void addDocument(MinetraSessionIf session, String library, String name) {
        session.begin();
        MinetraLibraryIf lib = (MinetraLibraryIf) session.getDatabase().getRoot().getByPath(library);
        LSInput input = lib.createLSInput();
        input.setCharacterStream(new StringReader("<doc><title>" + name + "</title></doc>"));
        MinetraDocumentIf doc = lib.createLSParser().parse(input);
        doc.setName(name);
        lib.appendChild(doc);
        session.commit();
    }

    /**
     * Looks the index up again on every call, through the session's database root and the path
     * /lib1.
     */
    public static MinetraMultiPathIndex mp1(MinetraSessionIf session) {
        return (MinetraMultiPathIndex) ((MinetraLibraryIf) session.getDatabase().getRoot().getByPath("/lib1"))
                .getIndexList().getIndex("mp1");
    }

    @Test
    void cleanIndexTaskRemovesMergedSubIndexes() {
        bootstrap = dir.resolve("fed.bootstrap").toString();
        MinetraSessionIf session = indexedLibrary(bootstrap, 4);
        session.begin();
        // Runs a clean merge over the sub-indexes left by the four document commits, then commits.
        mp1(session).runTask(TaskType.CLEAN_MERGE, true);
        session.commit();
        addDocument(session, "/lib1", "after-merge.xml");

        session.begin();
        mp1(session).runTask(TaskType.CLEAN_INDEX, true);
        // The regular task comes first, the manual run last.
        MinetraMultiPathIndexTaskStatsIf stats = Iterables.getLast(mp1(session).getTaskStats(TaskType.CLEAN_INDEX));
        // The stats are read before the commit that ends this transaction.
        session.commit();
        // Expects "4" deleted entries, matching the four documents committed before the merge;
        // stats.toString() becomes the failure message.
        assertEquals("4", stats.getStat(TaskStat.CLEAN_INDEX_DELETED_ENTRIES_NUMBER), stats.toString());
    }

    @Test
    void cleanIndexTaskShrinksTheSegmentNoSubIndexReferences() throws Exception {
        bootstrap = dir.resolve("fed.bootstrap").toString();
        // Enough documents that the emptied segment reaches the clean task's 100-page threshold.
        MinetraSessionIf session = indexedLibrary(bootstrap, 12);
        session.begin();
        // A final merge over the twelve documents' sub-indexes, committed before the clean runs.
        mp1(session).runTask(TaskType.FINAL_MERGE, true);
        session.commit();
        addDocument(session, "/", "after-merge.xml");
        // The first run removes the merged sub-indexes, the next finds their segment empty.
        for (int run = 0; run < 2; run++) {
            session.begin();
            mp1(session).runTask(TaskType.CLEAN_INDEX, true);
            session.commit();
        }
        // The driver is closed before the file's size is read.
        MinetraDriverFactory.getDriver(bootstrap).close();
        // The glob selects the Lucene blob file that the size assertion checks.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*-luceneblobs-1-0.*")) {
            // Trimmed to its super page and segment page.
            assertEquals(2 * 4096, Files.size(files.iterator().next()));
        }
    }
}
