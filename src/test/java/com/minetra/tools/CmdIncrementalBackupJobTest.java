/*
 * Builds a federation with database old, takes a full backup, then through the command line adds
 * database added on an extra segment, deletes old, changes the superuser password, sets a licence
 * key and takes an incremental backup. Both backups are restored in order into a fresh directory.
 * After a consistency check, the restored bootstrap is read to confirm that each change arrived
 * through the incremental log. All commands go through Cmd.main, and their output gathers in two
 * byte streams kept for the whole test, so every assertion searches everything printed so far.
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
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * An incremental backup holds only the log since the last backup; restored over the full backup,
 * its log replays the federation changes made in between (databases created with extra segments or
 * deleted, a new superuser password, a licence key).
 */
class CmdIncrementalBackupJobTest {

    @TempDir
    Path dir;

    /**
     * The real console streams, kept so that restore can put them back after each test, since
     * every test in the class replaces them.
     */
    private final PrintStream savedOut = System.out;
    private final PrintStream savedErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void redirect() {
        // A static flag on Cmd that nothing here resets, so it also stays false for later tests in
        // the same JVM.
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    private String text(ByteArrayOutputStream stream) {
        return new String(stream.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Closes the driver for a bootstrap only if it was initialised, so it can run in a finally
     * block whether or not the commands before it opened the federation.
     */
    private static void close(String bootstrap) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    @Test
    void anIncrementalBackupRestoredOverTheFullOneReplaysTheChangesInBetween() throws Exception {
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "old", "-y" });
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (!driver.isInitialized()) {
            driver.init();
        }
        MinetraSessionIf session = driver.createSession("test");
        session.connect(MinetraSessionIf.SUPERUSER_NAME, "secret", null);
        session.begin();
        // Committed before the full backup, so the setting is in force for every change the
        // incremental backup has to carry.
        session.getFederation().setKeepLogFiles(true);
        session.commit();
        session.disconnect();
        String full = dir.resolve("full.bak").toString();
        String incremental = dir.resolve("inc.bak").toString();
        Path config = dir.resolve("clustering.xml");
        // Declares two persistent segments, default and extra; database added is created with this
        // file, and its extra segment must come back as the file added-extra-0.MinetraDatabase.DB
        // after the restore.
        Files.write(config, ("<minetra-clustering><segment id='default' temporary='false' max-size='0'/>"
                + "<segment id='extra' temporary='false' max-size='0'/></minetra-clustering>").getBytes(StandardCharsets.UTF_8));
        try {
            Cmd.main(new String[] { "backup", "-f", bootstrap, "-p", "secret", "-o", full, "-y" });
            Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "--config",
                    config.toString(), "added", "-y" });
            Cmd.main(new String[] { "delete-database", "-f", bootstrap, "-p", "secret", "old", "-y" });
            // From here on the superuser password is new, so the next command, the incremental
            // backup and the check of the restored federation all pass -p new, which proves the
            // password change was replayed.
            Cmd.main(new String[] { "configure-federation", "-f", bootstrap, "-p", "secret", "--supasswd", "new", "-y" });
            Cmd.main(new String[] { "configure-federation", "-f", bootstrap, "-p", "new", "--licensekey", "KEY-1", "-y" });
            Cmd.main(new String[] { "backup", "-f", bootstrap, "-p", "new", "-o", incremental, "--incremental", "-y" });
        } finally {
            close(bootstrap);
        }
        Cmd.main(new String[] { "show-backup-metadata", "-f", bootstrap, incremental, "-y" });
        // The message includes err, so a failure shows what the command complained about.
        assertTrue(text(out).contains("incremental"), text(out) + text(err));

        Path target = Files.createDirectory(dir.resolve("target"));
        String restored = target.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "restore", "-f", restored, "--file", full, "--relative-mapper", "-y" });
        // After the full backup alone, old is still in the bootstrap, so the later finding that it
        // is gone can only come from the incremental log.
        assertTrue(read(restored).contains("<database name=\"old\">"));
        Cmd.main(new String[] { "restore", "-f", restored, "--file", incremental, "--relative-mapper", "-y" });
        // Opening the restored federation replays the log, and the bootstrap follows it.
        try {
            Cmd.main(new String[] { "check-federation", "-f", restored, "-p", "new", "-y" });
            // The message names the restored bootstrap path, so output printed by the source
            // federation earlier in the test cannot satisfy it.
            assertTrue(text(out).contains("Federation " + restored + " is in consistent state"), text(out) + text(err));
        } finally {
            close(restored);
        }
        // Read only after the restored driver is closed, when the bootstrap reflects the replayed
        // changes.
        String bs = read(restored);
        assertFalse(bs.contains("<database name=\"old\">"), bs);
        assertTrue(bs.contains("<database name=\"added\">"), bs);
        assertTrue(bs.contains("<segment id=\"extra\""), bs);
        assertTrue(bs.contains("license=\"KEY-1\""), bs);
        assertTrue(Files.exists(target.resolve("added-extra-0.MinetraDatabase.DB")));
    }
}
