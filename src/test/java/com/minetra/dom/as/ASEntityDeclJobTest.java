/*
 * Creates a federation and a database with the Cmd tool in a temporary directory, and opens a
 * session on it. In one transaction it creates a DTD model in the root library, then sets and
 * clears the system id of an entity declaration in that model. The transaction is rolled back, so
 * nothing is stored, and the @AfterEach method closes the driver for the bootstrap file.
 */
package com.minetra.dom.as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.as.ASEntityDecl;
import org.w3c.dom.as.ASModel;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomLibrary;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;

/**
 * An entity declaration of a DTD model loses its system id when that is set to null.
 */
class ASEntityDeclJobTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        // bootstrap is set in the test before the driver is opened, so close finds the same
        // driver.
        MinetraDriverFactory.getDriver(bootstrap).close();
    }

    @Test
    void settingTheSystemIdToNullRemovesIt() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        // createAS is reached through the DomLibrary cast on the root, and "DTD" names the kind of
        // model.
        ASModel model = ((DomLibrary) session.getDatabase().getRoot()).createAS(false, "DTD");
        ASEntityDecl entity = model.createASEntityDecl("e");
        entity.setSystemId("e.txt");
        assertEquals("e.txt", entity.getSystemId());
        // Setting null clears the value, so the getter returns null rather than the previous id.
        entity.setSystemId(null);
        assertNull(entity.getSystemId());
        // The model is not kept, so rolling back leaves the database as it was created.
        session.rollback();
    }
}
