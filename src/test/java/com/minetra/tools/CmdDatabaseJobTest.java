package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
 * The command-line database job in a temporary federation: create-federation, create-database,
 * info, and the licence check that stands before every database user.
 */
class CmdDatabaseJobTest {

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
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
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
    void createDatabaseWritesItsConventionalDataFiles() throws Exception {
        assertTrue(text(out).contains("Created database with name db1"), text(out) + text(err));
        String bs = new String(Files.readAllBytes(new File(bootstrap).toPath()), StandardCharsets.UTF_8);
        assertTrue(bs.contains("<database name=\"db1\">"), bs);
        assertTrue(bs.contains("db1-default-0.MinetraDatabase.DB"), bs);
        assertTrue(Files.exists(dir.resolve("db1-default-0.MinetraDatabase.DB")));

        // Reopening the federation keeps the data files: their names follow the convention.
        MinetraDriverFactory.getDriver(bootstrap).close();
        Cmd.main(new String[] { "info", "-f", bootstrap, "-y" });
        assertTrue(text(out).contains("session info for node : primary"), text(out));
        assertTrue(Files.exists(dir.resolve("db1-default-0.MinetraDatabase.DB")));
        assertFalse(text(err).contains("violates the naming convention"), text(err));
    }

    @Test
    void databaseUserIsRefusedWithoutLicence() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> Cmd.main(new String[] { "mkdir", "-f",
                bootstrap, "-d", "db1", "-u", "Administrator", "-p", "adm", "-y", "/lib1" }));
        assertEquals("terminated with error 1", e.getMessage());
        assertTrue(text(err).contains("INVALID_LICENSE"), text(err));
    }

    @Test
    void storedLicenceKeyIsCheckedAtLogin() {
        Cmd.main(new String[] { "configure-federation", "-f", bootstrap, "-p", "secret", "--licensekey", "ABCD-1234", "-y" });
        assertThrows(RuntimeException.class, () -> Cmd.main(new String[] { "mkdir", "-f", bootstrap, "-d", "db1",
                "-u", "Administrator", "-p", "adm", "-y", "/lib1" }));
        assertTrue(text(err).contains("INVALID_LICENSE: The license key is not valid"), text(err));
    }

    @Test
    void backupRestoresIntoAConsistentFederation() throws Exception {
        String backup = dir.resolve("fed.bak").toString();
        Cmd.main(new String[] { "backup", "-f", bootstrap, "-p", "secret", "-o", backup, "-y" });
        Path restored = Files.createDirectory(dir.resolve("restored"));
        String restoredBootstrap = restored.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "restore", "-f", restoredBootstrap, "--file", backup, "--relative-mapper", "-y" });
        assertTrue(Files.exists(restored.resolve("db1-default-0.MinetraDatabase.DB")));
        try {
            Cmd.main(new String[] { "check-federation", "-f", restoredBootstrap, "-p", "secret", "-y" });
            assertTrue(text(out).contains("Federation " + restoredBootstrap + " is in consistent state"), text(out));
        } finally {
            MinetraDriverFactory.getDriver(restoredBootstrap).close();
        }
    }

    @Test
    void deleteDatabaseRemovesItFromTheBootstrap() {
        Cmd.main(new String[] { "delete-database", "-f", bootstrap, "-p", "secret", "db1", "-y" });
        assertTrue(text(out).contains("Deleted database db1"), text(out));
        assertFalse(new String(readBootstrap(), StandardCharsets.UTF_8).contains("<database name=\"db1\">"));
        assertFalse(Files.exists(dir.resolve("db1-default-0.MinetraDatabase.DB")));
    }

    @Test
    void superuserCannotConnectToDatabase() {
        assertThrows(RuntimeException.class, () -> Cmd.main(new String[] { "ls", "-f", bootstrap, "-d", "db1",
                "-u", "superuser", "-p", "secret", "-y", "/" }));
        assertTrue(text(err).contains("SUPERUSER_CANT_CONNECT_TO_DATABASE"), text(err));
    }

    @Test
    void createDatabaseRefusesWrongSuperuserPassword() {
        assertThrows(RuntimeException.class, () -> Cmd.main(new String[] { "create-database", "-f", bootstrap,
                "-p", "wrong", "--adminpwd", "adm", "db2", "-y" }));
        String bs = new String(readBootstrap(), StandardCharsets.UTF_8);
        assertFalse(bs.contains("<database name=\"db2\">"), bs);
    }

    private byte[] readBootstrap() {
        try {
            return Files.readAllBytes(new File(bootstrap).toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
