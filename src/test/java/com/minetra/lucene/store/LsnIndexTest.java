/*
 * Creates a federation and database in a temporary directory, makes an LSN index root page in the
 * default segment and fills it with four nodes: 1001 and 1002 at LSN 10, 2001 at LSN 20 and 3001
 * at LSN 30. Tests open the index again on the root page id, either in the same transaction or
 * through reopened(), which commits and restarts the driver first. They check range reads, the
 * per-LSN cursor, the maximum LSN and removal, both up to an LSN and of single nodes.
 */
package com.minetra.lucene.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.TransactionSession;
import com.minetra.tools.Cmd;

/**
 * The black list of an external index: the nodes changed at each LSN, kept in a B-tree of the
 * database's default segment, which searches filter out and merges clean up to an LSN.
 */
class LsnIndexTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private TransactionSession session;
    /**
     * The root page id from createRootPage; every LsnIndex here is opened on it.
     */
    private long root;

    @BeforeEach
    void createBlackList() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        session = superuserSession();
        DatabaseImpl db = (DatabaseImpl) session.getFederation().createDatabase("db", "adm");
        root = LsnIndex.createRootPage(session.findSegmentRef(db, "default", true));
        LsnIndex blackList = new LsnIndex(session, root);
        blackList.addNode(10, 1001);
        blackList.addNode(10, 1002);
        blackList.addNode(20, 2001);
        blackList.addNode(30, 3001);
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
     * Commits the fixture's nodes and restarts the driver, so the returned index reads from
     * storage through a new session.
     */
    private LsnIndex reopened() {
        session.commit();
        session.disconnect();
        MinetraDriverFactory.getDriver(bootstrap).close();
        session = superuserSession();
        return new LsnIndex(session, root);
    }

    @Test
    void blackListedNodesAreReadBackByLsnAfterTheFederationIsReopened() {
        LsnIndex blackList = reopened();
        // Both bounds are inclusive and results come in LSN order: 10 to 20 returns the nodes at
        // 10 and 20, while 11 to 100 starts after LSN 10.
        assertEquals(List.of(1001L, 1002L, 2001L), blackList.nodeIdsBetween(10, 20));
        assertEquals(List.of(2001L, 3001L), blackList.nodeIdsBetween(11, 100));
        assertEquals(30L, blackList.findMaxLsn());
        // A cursor over the nodes of a single LSN.
        LsnIndex.IndexNodeCursor at10 = blackList.nodesAt(10);
        assertEquals(1001L, at10.next());
        assertEquals(1002L, at10.next());
        // 0 signals that the LSN's nodes are used up.
        assertEquals(0L, at10.next());
    }

    @Test
    void cleaningBeforeAnLsnRemovesTheEarlierNodesAndKeepsTheOthers() {
        LsnIndex blackList = new LsnIndex(session, root);
        // The bound is exclusive: the nodes at LSN 10 (1001, 1002) go, and 2001 at LSN 20 stays.
        blackList.removeNodesUpTo(20);
        assertEquals(2, blackList.getDeleteCount());
        assertEquals(List.of(2001L, 3001L), blackList.nodeIdsBetween(0, 100));
        assertEquals(30L, blackList.findMaxLsn());
    }

    @Test
    void cleaningRemovesMoreNodesThanOneBatchHolds() {
        LsnIndex blackList = new LsnIndex(session, root);
        for (long node = 1; node <= 250; node++) {
            blackList.addNode(5, 500000 + node);
        }
        // Batches of 100: the first ends halfway through LSN 5, the next passes start there again.
        blackList.removeNodesUpTo(20);
        // 250 nodes at LSN 5 plus the two at LSN 10 give 252 deletions; 2001 at LSN 20 is kept.
        assertEquals(252, blackList.getDeleteCount());
        assertEquals(List.of(2001L, 3001L), blackList.nodeIdsBetween(0, 100));
    }

    @Test
    void theMaxLsnSkipsAnLsnWhoseNodesAreAllRemoved() {
        LsnIndex blackList = new LsnIndex(session, root);
        // Removing 3001 with its LSN given as a string empties LSN 30, so the maximum falls to 20.
        assertTrue(blackList.removeNode(3001, "30"));
        assertEquals(20L, blackList.findMaxLsn());
        // With a null LSN, the node 2001 is still found and removed.
        assertTrue(blackList.removeNode(2001, null));
        // An unknown node id removes nothing and returns false.
        assertFalse(blackList.removeNode(4711, null));
        // 1001 sits at LSN 10, so asking for it at LSN 20 finds nothing and returns false.
        assertFalse(blackList.removeNode(1001, "20"));
        // With LSNs 20 and 30 both emptied, the maximum falls back to 10.
        assertEquals(10L, blackList.findMaxLsn());
        assertEquals(List.of(1001L, 1002L), blackList.nodeIdsBetween(0, 100));
    }
}
