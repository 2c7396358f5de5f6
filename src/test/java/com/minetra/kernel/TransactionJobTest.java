package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.Cmd;

/**
 * Transactions of the superuser, who needs no licence: a database created and committed is there
 * once the federation is reopened, and its data file keeps to the size limit it may be given.
 */
class TransactionJobTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @BeforeEach
    void createFederation() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
    }

    @AfterEach
    void close() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    private MinetraSessionIf superuserSession() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            driver.init();
        }
        MinetraSessionIf session = driver.createSession("test");
        session.connect(MinetraSessionIf.SUPERUSER_NAME, "secret", null);
        session.begin();
        return session;
    }

    @Test
    void aCommittedDatabaseIsThereAfterTheFederationIsReopened() {
        MinetraSessionIf session = superuserSession();
        session.getFederation().createDatabase("kept", "adm");
        session.commit();
        assertFalse(session.isOpen());
        session.disconnect();

        MinetraDriverFactory.getDriver(bootstrap).close();
        session = superuserSession();
        assertTrue(session.getFederation().hasDatabase("kept"));
        assertFalse(session.getFederation().hasDatabase("other"));
        session.rollback();
        session.disconnect();
    }

    @Test
    void onlyAnOpenTransactionCommitsAndNoneIsBegunTwice() {
        MinetraSessionIf session = superuserSession();
        assertThrows(MinetraException.class, session::begin);
        session.rollback();
        assertFalse(session.isOpen());
        assertThrows(MinetraException.class, session::commit);
        // A rollback without a transaction does nothing.
        session.rollback();
        session.disconnect();
    }

    @Test
    void aDataFileIsAtLeastTenPagesLarge() {
        MinetraSessionIf session = superuserSession();
        int pageSize = MinetraDriverFactory.getDriver(bootstrap).getPageSize();
        session.getFederation().createDatabase("sized", "adm", dir.toString(), 1L << 30);
        MinetraException e = assertThrows(MinetraException.class,
                () -> session.getFederation().createDatabase("tiny", "adm", dir.toString(), 10L * pageSize - 1));
        assertTrue(e.getMessage().contains("at least " + 10 * pageSize), e.getMessage());
        assertFalse(session.getFederation().hasDatabase("tiny"));
        session.commit();
        session.disconnect();
        assertTrue(Files.exists(dir.resolve("sized-default-0.MinetraDatabase.DB")));
    }

    @Test
    void aDatabaseNeedsAnAdministratorPassword() {
        MinetraSessionIf session = superuserSession();
        MinetraException e = assertThrows(MinetraException.class,
                () -> session.getFederation().createDatabase("nopassword", null));
        assertTrue(e.getMessage().contains("dbaPassword"), e.getMessage());
        assertFalse(session.getFederation().hasDatabase("nopassword"));
        session.rollback();
        session.disconnect();
    }

    @Test
    void aTransactionIdListHoldsTheIdsOfItsTransactions() {
        TransactionSession session = (TransactionSession) superuserSession();
        session.getFederation().createDatabase("logged", "adm");
        TransactionIdList list = new TransactionIdList(1, 0L);
        list.addTransaction(session);
        assertEquals(List.of(session.getTransactionId()), List.of(list.iterator().next()));
        assertTrue(list.contains(session.getTransactionId()));
        session.rollback();
        session.disconnect();
    }

    @Test
    void aReaderBesideAnotherListsOnlyItsOwnWriteLocks() {
        TransactionSession first = (TransactionSession) superuserSession();
        TransactionSession second = (TransactionSession) superuserSession();
        LockManager locks = first.getLockManager();
        locks.acquireById(first, 300L, 1, 0);
        locks.acquireById(first, 100L, 0, 0);
        // second shares the read lock on 100 in a slot below first's
        locks.acquireById(second, 100L, 0, 0);
        locks.acquireById(second, 200L, 1, 0);
        assertEquals(List.of(locks.createLongId(200L)), locks.listWriteLocks(second));
        first.rollback();
        second.rollback();
        first.disconnect();
        second.disconnect();
    }
}
