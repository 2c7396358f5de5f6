/*
 * Adds and removes a second log directory on the primary node of a federation built in a temporary
 * directory. It also restores a backup of a federation with two log directories into new paths,
 * and deletes closed federations with and without their log directory. Commands run through
 * Cmd.main, and their output gathers in two byte streams installed before each test and kept for
 * its whole run, so each contains check searches everything printed so far. The federation at
 * bootstrap is created before every test and its driver closed after it; any other federation a
 * test makes is closed by the test itself.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

/**
 * The superuser's log directory job: a directory added to the primary node gets a copy of the
 * whole transaction log (log files, checkpoint and id file), so the federation opens again with it,
 * and removing it takes it out of the bootstrap and off the disk; a restore fills each log directory
 * of a node, and deleting a federation removes every file of its log.
 */
class CmdLogDirectoryJobTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private final PrintStream savedOut = System.out;
    private final PrintStream savedErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void createFederation() {
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
    }

    @AfterEach
    void close() {
        System.setOut(savedOut);
        System.setErr(savedErr);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    private String text(ByteArrayOutputStream stream) {
        return new String(stream.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void anAddedLogDirectoryHoldsTheWholeLogAndCanBeRemovedAgain() throws Exception {
        Path second = dir.resolve("log2");
        Cmd.main(new String[] { "add-log-directory", "-f", bootstrap, "-p", "secret", "--logpath", second.toString(), "-y" });
        assertTrue(text(out).contains("Added log directory " + second + " to server node primary"), text(out) + text(err));
        // The .wal files in the temporary directory belong to the federation's own log, and each
        // must also be found in the new directory.
        for (String name : new File(dir.toString()).list()) {
            if (name.endsWith(".wal")) {
                assertTrue(Files.exists(second.resolve(name)), name + " not copied");
            }
        }

        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        // Closing the driver makes check-federation open the federation again, now with both log
        // directories in the bootstrap.
        MinetraDriverFactory.getDriver(bootstrap).close();
        Cmd.main(new String[] { "check-federation", "-f", bootstrap, "-p", "secret", "-y" });
        assertTrue(text(out).contains("is in consistent state"), text(out) + text(err));

        Cmd.main(new String[] { "remove-log-directory", "-f", bootstrap, "-p", "secret", "--logpath", second.toString(), "-y" });
        assertTrue(text(out).contains("Removed log directory " + second), text(out) + text(err));
        // Removal deletes the directory from disk as well as its bootstrap entry, which is checked
        // below.
        assertFalse(Files.exists(second));
        String bs = new String(Files.readAllBytes(new File(bootstrap).toPath()), StandardCharsets.UTF_8);
        assertFalse(bs.contains("log2"), bs);
    }

    @Test
    void aRestoredSecondLogDirectoryGetsTheCheckpointToo() throws Exception {
        Path source = Files.createDirectory(dir.resolve("source"));
        String sourceBootstrap = source.resolve("fed.bootstrap").toString();
        // --log takes a comma-separated list, giving this federation the two log directories la
        // and lb.
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", sourceBootstrap, "-y", "--log",
                source.resolve("la") + "," + source.resolve("lb") });
        String backup = dir.resolve("fed.bak").toString();
        try {
            Cmd.main(new String[] { "backup", "-f", sourceBootstrap, "-p", "secret", "-o", backup, "-y" });
        } finally {
            // Closed in finally, so the source federation is not left open even when the backup
            // fails.
            MinetraDriverFactory.getDriver(sourceBootstrap).close();
        }
        Path target = Files.createDirectory(dir.resolve("target"));
        Path mapper = dir.resolve("restore.xml");
        // Each restore-path maps an old log directory to a new one under target, so both la and lb
        // are restored to new places.
        Files.write(mapper, ("<restore-paths>"
                + "<restore-path><old-path>" + source.resolve("la") + "</old-path><new-path>" + target.resolve("la") + "</new-path></restore-path>"
                + "<restore-path><old-path>" + source.resolve("lb") + "</old-path><new-path>" + target.resolve("lb") + "</new-path></restore-path>"
                + "</restore-paths>").getBytes(StandardCharsets.UTF_8));
        String targetBootstrap = target.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "restore", "-f", targetBootstrap, "--file", backup, "--configurable-mapper", mapper.toString(), "-y" });
        // The checkpoint must reach lb, the second log directory, and not only la.
        assertTrue(Files.exists(target.resolve("lb").resolve("minetra_checkpoint.wal")));
        try {
            Cmd.main(new String[] { "check-federation", "-f", targetBootstrap, "-p", "secret", "-y" });
            assertTrue(text(out).contains("Federation " + targetBootstrap + " is in consistent state"), text(out) + text(err));
        } finally {
            MinetraDriverFactory.getDriver(targetBootstrap).close();
        }
    }

    @Test
    void deletingAFederationRemovesItsLogFilesAndDirectory() throws Exception {
        Path fed = Files.createDirectory(dir.resolve("gone"));
        Path logs = fed.resolve("logs");
        String goneBootstrap = closedFederationWithLogs(fed, logs);
        // More than two files show that the log directory holds the full log before the delete.
        assertTrue(new File(logs.toString()).list().length > 2);

        MinetraDriverFactory.getFederationFactory().deleteFederation(goneBootstrap);
        assertFalse(Files.exists(logs));
        assertFalse(Files.exists(fed.resolve("db1-default-0.MinetraDatabase.DB")));
        assertFalse(Files.exists(fed.resolve("fed.bootstrap")));
    }

    @Test
    void deletingAFederationWhoseLogDirectoryIsGoneRemovesTheRest() throws Exception {
        Path fed = Files.createDirectory(dir.resolve("gone"));
        Path logs = fed.resolve("logs");
        String goneBootstrap = closedFederationWithLogs(fed, logs);
        // The log files and their directory are removed by hand before deleteFederation, which
        // must still remove the database file and the bootstrap.
        for (File file : new File(logs.toString()).listFiles()) {
            Files.delete(file.toPath());
        }
        Files.delete(logs);

        MinetraDriverFactory.getFederationFactory().deleteFederation(goneBootstrap);
        assertFalse(Files.exists(fed.resolve("db1-default-0.MinetraDatabase.DB")));
        assertFalse(Files.exists(fed.resolve("fed.bootstrap")));
    }

    /**
     * Creates a federation with its log in logs, gives it database db1 and closes its driver, so
     * deleteFederation runs on a federation that no session holds open.
     */
    private static String closedFederationWithLogs(Path fed, Path logs) {
        String goneBootstrap = fed.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", goneBootstrap, "-y", "--log", logs.toString() });
        Cmd.main(new String[] { "create-database", "-f", goneBootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        MinetraDriverFactory.getDriver(goneBootstrap).close();
        return goneBootstrap;
    }
}
