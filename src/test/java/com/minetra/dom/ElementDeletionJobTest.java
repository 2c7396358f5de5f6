/*
 * Each test creates a fresh federation and database with the Cmd tool in a temporary directory,
 * opens a session on it, and works inside transactions. The first test spans three committed
 * transactions, so its checks run against stored state. The others roll back because they need
 * only the live nodes. The @AfterEach method closes the driver for the bootstrap file that
 * openSession recorded.
 */
package com.minetra.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;

/**
 * A stored element with attributes removed from its document is deleted with them at commit; text
 * deleted with the largest count is cut to the end; a text node without a parent splits into both
 * parts; a library comes before the documents it holds.
 */
class ElementDeletionJobTest {

    @TempDir
    Path dir;

    /**
     * Set by openSession and read by close, so every test must call openSession before it ends.
     */
    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverFactory.getDriver(bootstrap).close();
    }

    @Test
    void removedElementIsDeletedWithItsAttributes() {
        MinetraSessionIf session = openSession();
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        // The document must be named and appended to the root before the commit, so that later
        // transactions can find it by the path "/d.xml".
        MinetraDocumentIf document = root.createDocument(null, "r", null);
        Element e = document.createElement("e");
        e.setAttribute("a", "1");
        e.setAttribute("b", "2");
        document.getDocumentElement().appendChild(e);
        document.setName("d.xml");
        root.appendChild(document);
        session.commit();

        session.begin();
        // The root and the document element are fetched again in each transaction instead of
        // reusing objects from the previous one.
        root = session.getDatabase().getRoot();
        Element r = ((MinetraDocumentIf) root.getByPath("/d.xml")).getDocumentElement();
        // The first child of r is e, the only child that was appended, together with both of its
        // attributes.
        r.removeChild(r.getFirstChild());
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        r = ((MinetraDocumentIf) root.getByPath("/d.xml")).getDocumentElement();
        // The element's child is gone, while the element itself is still there with its name.
        assertNull(r.getFirstChild());
        assertEquals("r", r.getNodeName());
        session.commit();
    }

    private MinetraSessionIf openSession() {
        // Set before any Cmd call, and bootstrap is recorded before the driver is opened.
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        // The federation must exist before the database db1 can be created in it, and the session
        // opens db1 afterwards.
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        return BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
    }

    @Test
    void deletingWithTheLargestCountKeepsOnlyThePrefix() {
        MinetraSessionIf session = openSession();
        session.begin();
        MinetraDocumentIf document = session.getDatabase().getRoot().createDocument(null, "r", null);
        Text text = document.createTextNode("abcdef");
        document.getDocumentElement().appendChild(text);
        // The count exceeds the 4 chars left after offset 2, and offset plus count would overflow
        // an int. The deletion still stops at the end, leaving "ab".
        text.deleteData(2, Integer.MAX_VALUE);
        assertEquals("ab", text.getData());
        session.rollback();
    }

    @Test
    void splittingATextNodeWithoutParentKeepsBothParts() {
        MinetraSessionIf session = openSession();
        session.begin();
        MinetraDocumentIf document = session.getDatabase().getRoot().createDocument(null, "r", null);
        Text text = document.createTextNode("abcdef");
        // The text node was never appended, so there is no parent to insert the right half into,
        // yet both halves keep their data.
        Text right = text.splitText(2);
        assertEquals("ab", text.getData());
        assertEquals("cdef", right.getData());
        session.rollback();
    }

    @Test
    void aLibraryComesBeforeTheDocumentsItHolds() {
        MinetraSessionIf session = openSession();
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraDocumentIf document = root.createDocument(null, "r", null);
        root.appendChild(document);
        // The comparison must be antisymmetric: negative for the library before the document, and
        // positive the other way round.
        assertTrue(OrderComparator.compare((DomNode) root, (DomNode) document) < 0);
        assertTrue(OrderComparator.compare((DomNode) document, (DomNode) root) > 0);
        session.rollback();
    }
}
