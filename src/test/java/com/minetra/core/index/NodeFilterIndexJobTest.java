package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.BehindLicenceCommand;
import com.minetra.tools.Cmd;

/**
 * A node filter index on a stored library indexes a document under the keys its filter gives,
 * run behind the licence check.
 */
class NodeFilterIndexJobTest {

    /** Indexes each b element under its text. */
    public static final class BFilter implements MinetraIndexNodeFilterIf {

        @Override
        public short acceptNode(Node n) {
            return "b".equals(n.getNodeName()) ? FILTER_ACCEPT : FILTER_SKIP;
        }

        @Override
        public List<String> getKeys(Node node) {
            return Collections.singletonList(node.getTextContent());
        }
    }

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverFactory.getDriver(bootstrap).close();
    }

    @Test
    void aDocumentIsIndexedAfterTheFilterClassWasNotFoundOnce() throws Exception {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/nf/a.xml", "<a><b>t</b></a>");

        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        MinetraCCIndexIf index = (MinetraCCIndexIf) session.getDatabase().getRoot().getByPath("/nf").getIndexList()
                .addNodeFilterIndex(BFilter.class.getName(), "nf");
        Document document = (Document) session.getDatabase().getRoot().getByPath("/nf/a.xml");
        // a class loader that does not see the filter class
        assertThrows(MinetraException.class, () -> index.indexDocument(document, new ClassLoader(null) {
        }));
        assertTrue(index.indexDocument(document, BFilter.class.getClassLoader()));
        assertEquals("b", index.getNodeByKey("t").getNodeName());
        session.commit();
    }
}
