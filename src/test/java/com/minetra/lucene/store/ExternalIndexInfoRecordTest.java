/*
 * Creates a federation and database in a temporary directory, creates an index-record B-tree in
 * the default segment and adds three entries: e1 with LSNs 1 to 10, e2 with 11 to 20 and e3 with
 * 21 to 30, where only e2 is final. Tests open the record again from its root page id, either in
 * the same transaction or, in the first test, after a commit and a driver restart. They check
 * listing order, the LSN cut-off for merging, merge-state changes and the removal of entries.
 */
package com.minetra.lucene.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry.MergeState;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.tools.Cmd;

/**
 * The record of an external index's sub-indexes: each entry's LSN range, final flag, directory
 * and merge state, kept as keys of a B-tree that the merge tasks list and rewrite.
 */
class ExternalIndexInfoRecordTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private TransactionSession session;
    /**
     * The root page id from createIndex; every ExternalIndexInfoRecord in these tests is opened on
     * it.
     */
    private long root;

    @BeforeEach
    void recordThreeSubIndexes() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        session = superuserSession();
        DatabaseImpl db = (DatabaseImpl) session.getFederation().createDatabase("db", "adm");
        root = ExternalIndexInfoRecord.createIndex(session.findSegmentRef(db, "default", true));
        // The entries stay uncommitted; only the reopen test commits them, and the other tests
        // roll them back in close().
        ExternalIndexInfoRecord record = new ExternalIndexInfoRecord(session, root);
        record.addEntry(entry("e1", 1, 10, false));
        record.addEntry(entry("e2", 11, 20, true));
        record.addEntry(entry("e3", 21, 30, false));
    }

    @AfterEach
    void close() {
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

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
     * The directory node id is 0x10000 plus the minimum LSN, so each entry gets a distinct id;
     * e2's is 0x10000 + 11.
     */
    private static LuceneIndexEntry entry(String name, long minLsn, long maxLsn, boolean finalIndex) {
        LuceneIndexEntry entry = new SegmentBasedLuceneIndexEntry(name, 0x10000 + minLsn);
        entry.setMinLSN(minLsn);
        entry.setMaxLSN(maxLsn);
        entry.setFinalIndex(finalIndex);
        return entry;
    }

    /**
     * Keeps the order in which the record lists the entries.
     */
    private static List<String> names(List<LuceneIndexEntry> entries) {
        List<String> names = new ArrayList<String>();
        for (LuceneIndexEntry entry : entries) {
            names.add(entry.getEntryName());
        }
        return names;
    }

    @Test
    void subIndexEntriesAreReadBackAfterTheFederationIsReopened() {
        // Commits the fixture's entries and restarts the driver, so listAll reads them from
        // storage.
        session.commit();
        session.disconnect();
        MinetraDriverFactory.getDriver(bootstrap).close();
        session = superuserSession();

        List<LuceneIndexEntry> all = new ExternalIndexInfoRecord(session, root).listAll();
        // The entries come back in the order they were added.
        assertEquals(List.of("e1", "e2", "e3"), names(all));
        LuceneIndexEntry e2 = all.get(1);
        assertEquals(11L, e2.getMinLSN());
        assertEquals(20L, e2.getMaxLSN());
        assertTrue(e2.isFinalIndex());
        // toDirObjNodeid returns the directory id given when e2 was built.
        assertEquals(0x10000 + 11L, SegmentBasedLuceneIndexEntry.toDirObjNodeid(e2));
        // Entries that have only been added are in merge state NONE.
        assertEquals(MergeState.NONE, e2.getMergeState());
    }

    @Test
    void onlyEntriesEndingBeforeTheOldestUndoLsnAreListedForMerging() {
        ExternalIndexInfoRecord record = new ExternalIndexInfoRecord(session, root);
        // An entry is listed only if its maximum LSN is below the argument. With 20, e2's maximum
        // of 20 is left out and only e1 (10) remains; 21 admits e2 as well, while e3 (30) is out
        // both times.
        assertEquals(List.of("e1"), names(record.listNotMergedBefore(20)));
        assertEquals(List.of("e1", "e2"), names(record.listNotMergedBefore(21)));
    }

    @Test
    void mergedEntriesLeaveTheNotMergedListButStayRecorded() {
        ExternalIndexInfoRecord record = new ExternalIndexInfoRecord(session, root);
        // A newly built entry with e1's name and values is enough to mark the stored e1 as merged.
        record.markMerged(List.of(entry("e1", 1, 10, false)));
        assertEquals(List.of("e2", "e3"), names(record.listNotMerged()));
        // e1 stays first in listAll, now in state MERGED.
        assertEquals(MergeState.MERGED, record.listAll().get(0).getMergeState());

        // Removal deletes the entry from the record entirely, unlike marking it merged.
        record.removeEntry("e2");
        assertEquals(List.of("e1", "e3"), names(record.listAll()));
        // Marks every entry not yet merged (here only e3), which empties listNotMerged while
        // listAll keeps both entries.
        record.markNotMergedAsMerged();
        assertEquals(List.of(), names(record.listNotMerged()));
        assertEquals(List.of("e1", "e3"), names(record.listAll()));
    }

    @Test
    void anUnknownEntryCannotChangeItsMergeState() {
        ExternalIndexInfoRecord record = new ExternalIndexInfoRecord(session, root);
        // updateMergeState on a name that is not recorded throws, and the message names the
        // missing entry.
        MinetraException e = assertThrows(MinetraException.class,
                () -> record.updateMergeState("e9", MergeState.MERGED));
        assertTrue(e.getMessage().contains("there is no entry with name: e9"), e.getMessage());
        // Removing an unknown entry is ignored.
        record.removeEntry("e9");
        // All three entries are still there after the ignored removal.
        assertEquals(3, record.listAll().size());
    }
}
