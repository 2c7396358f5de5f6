package com.minetra.dom.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;

/**
 * The entry set of a library child's metadata map, on a stored document that has no metadata yet.
 */
class MetadataEntrySetJobTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverFactory.getDriver(bootstrap).close();
    }

    @Test
    void addingTheFirstEntryThroughTheEntrySetStoresIt() {
        MinetraSessionIf session = openSession();
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraDocumentIf document = root.createDocument(null, "r", null);
        document.setName("d.xml");
        root.appendChild(document);
        session.commit();

        session.begin();
        document = (MinetraDocumentIf) session.getDatabase().getRoot().getByPath("/d.xml");
        assertTrue(document.getMetadata().entrySet().add(new AbstractMap.SimpleEntry<>("author", "ann")));
        session.commit();

        session.begin();
        document = (MinetraDocumentIf) session.getDatabase().getRoot().getByPath("/d.xml");
        Map<String, String> metadata = document.getMetadata();
        assertEquals(1, metadata.size());
        assertEquals("ann", metadata.get("author"));
        session.commit();
    }

    private MinetraSessionIf openSession() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        return BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
    }
}
