/*
 * Runs library commands of the command line against database db1, which is created fresh in a
 * temporary directory before each test. Each test checks what the commands print or what the
 * stored documents hold afterwards. Most commands go through run, which passes the superuser
 * password and database name to BehindLicenceCommand.run and captures standard output through
 * printed. A few tests instead open a session with BehindLicenceSession to use the document API
 * directly. Every document stored by put carries its own path in attribute n, so a later cat shows
 * where a moved, imported or reattached document came from.
 */
package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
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
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Library jobs of the command line, each command run behind the licence check on a new database:
 * rm, mv, import, concurrent libraries, read-only and detached libraries, bindings,
 * clean-database and repair-deserialized-versions.
 */
class CmdLibraryJobTest {

    @TempDir
    Path dir;

    /**
     * Set in createDatabase and read by run and close; the driver for it is closed after every
     * test.
     */
    private String bootstrap;

    @BeforeEach
    void createDatabase() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
    }

    @AfterEach
    void close() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    /** Runs a command behind the licence check and returns what it printed. */
    private String run(String command, String... args) throws Exception {
        // Output is captured per call, so each returned string holds only this command's printing.
        return printed(() -> BehindLicenceCommand.run(bootstrap, "secret", "db1", command, args));
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which lets printed wrap both
     * BehindLicenceCommand.run and Cmd.main.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** Runs a job and returns what it printed. */
    private static String printed(Job job) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            // Restored in finally, so a failing job still gives System.out back to the test
            // runner.
            System.setOut(saved);
        }
        // Carriage returns are dropped so that expected strings can use bare newlines on every
        // platform.
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
    }

    private void put(String... paths) throws Exception {
        for (String path : paths) {
            // For example, put("/a.xml") stores <d n='/a.xml'/>, which cat prints back as <d
            // n="/a.xml"/>.
            run("put", path, "<d n='" + path + "'/>");
        }
    }

    @Test
    void rmDeletesADocumentAndALibraryTree() throws Exception {
        // This mkdir also makes /lib1, which later appears on its own line in the listing.
        run("mkdir", "/lib1/sub");
        put("/lib1/a.xml", "/lib1/b.xml", "/lib1/sub/c.xml", "/lib1/sub/d.xml");
        run("rm", "/lib1/a.xml");
        run("rm", "-r", "/lib1/sub");
        // ls -r lists full paths below the given library, one per line, without the library
        // itself; after both removals only /lib1 and its b.xml are left.
        assertEquals("/lib1\n/lib1/b.xml\n", run("ls", "-r", "/"));
    }

    @Test
    void mvMovesDocumentsIntoAnotherLibrary() throws Exception {
        run("mkdir", "/lib1/nested");
        put("/a.xml", "/b.xml", "/lib1/c.xml");
        run("mv", "/a.xml", "/lib1/nested");
        run("mv", "/b.xml", "/lib1/nested");
        // The moved documents keep their content, as the cat of /lib1/nested/b.xml shows through
        // its original n value.
        assertEquals("/lib1\n/lib1/nested\n/lib1/nested/a.xml\n/lib1/nested/b.xml\n/lib1/c.xml\n", run("ls", "-r", "/"));
        assertEquals("<d n=\"/b.xml\"/>", run("cat", "/lib1/nested/b.xml").trim());
    }

    @Test
    void mvOfOneDocumentIntoALibraryReplacesTheSameName() throws Exception {
        run("mkdir", "/lib1");
        put("/a.xml", "/lib1/a.xml");
        run("mv", "/a.xml", "/lib1");
        assertEquals("/lib1\n/lib1/a.xml\n", run("ls", "-r", "/"));
        // The n value /a.xml shows that the moved root document replaced the one already in /lib1,
        // not the other way round.
        assertEquals("<d n=\"/a.xml\"/>", run("cat", "/lib1/a.xml").trim());
    }

    @Test
    void concurrentLibraryKeepsItsChildren() throws Exception {
        run("mkdir", "--concurrentlibrary", "/conc");
        put("/conc/a.xml", "/conc/b.xml", "/conc/c.xml");
        // Unlike ls -r /, listing from /conc shows only its children and not /conc itself.
        assertEquals("/conc/a.xml\n/conc/b.xml\n/conc/c.xml\n", run("ls", "-r", "/conc"));
        run("rm", "/conc/b.xml");
        assertEquals("/conc/a.xml\n/conc/c.xml\n", run("ls", "-r", "/conc"));
    }

    @Test
    void importStoresADirectoryUnderTheTargetAndOverwrites() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("in/dir1/sub"));
        Files.write(sub.getParent().resolve("a.xml"), "<a/>".getBytes(StandardCharsets.UTF_8));
        Files.write(sub.resolve("b.xml"), "<b/>".getBytes(StandardCharsets.UTF_8));
        run("mkdir", "/imp");
        String source = dir.resolve("in/dir1").toString();
        run("import", source, "/imp");
        // Changed between the two imports, so the cat that follows passes only if --overwrite
        // replaced the stored document.
        Files.write(sub.resolve("b.xml"), "<b2/>".getBytes(StandardCharsets.UTF_8));
        run("import", "--overwrite", source, "/imp");
        // The directory dir1 itself becomes /imp/dir1, with its subdirectory and files under it.
        assertEquals("/imp\n/imp/dir1\n/imp/dir1/sub\n/imp/dir1/sub/b.xml\n/imp/dir1/a.xml\n", run("ls", "-r", "/"));
        assertEquals("<b2/>", run("cat", "/imp/dir1/sub/b.xml").trim());
    }

    /** A detachable library /dl on its own segment seg1, with two documents, made read-only. */
    private void readOnlyLibrary() throws Exception {
        run("add-segment", "seg1");
        run("mkdir", "--detachable", "--segment", "seg1", "/dl");
        put("/dl/x.xml", "/dl/y.xml");
        // Made read-only only after both documents are stored.
        run("set-library-state", "--readonly", "true", "-r", "/dl");
    }

    @Test
    void readOnlyLibraryStaysReadable() throws Exception {
        readOnlyLibrary();
        assertEquals("x.xml\ny.xml\n", run("ls", "/dl"));
        assertEquals("<d n=\"/dl/y.xml\"/>", run("cat", "/dl/y.xml").trim());
        // (?s) lets .* cross line breaks, so the regex finds the dl row with its segment [seg1],
        // <n/a> and the read_only state anywhere in the detailed listing.
        assertTrue(run("ls", "--details", "/").matches("(?s).*dl\\s.*\\[seg1\\]\\s+<n/a>\\s+read_only\\s.*"));
    }

    @Test
    void bindingsOfAReadOnlyLibraryAreAddedAndRemoved() throws Exception {
        readOnlyLibrary();
        // Registers node2 in the federation through Cmd.main, as a federation command rather than
        // one run against db1.
        Cmd.main(new String[] { "add-node", "-f", bootstrap, "-p", "secret", "--host", "localhost", "--port", "1299",
                "--nodename", "node2", "-y" });
        run("add-binding", "--nodename", "node2", "/dl");
        assertTrue(run("ls", "--details", "/").contains("[primary, node2]"));
        run("remove-binding", "--nodename", "primary", "/dl");
        // After primary is removed, show-segment ends with /dl bound to node2 alone.
        assertTrue(run("show-segment", "seg1").matches("(?s).*/dl\\s+\\[node2\\]\\s*"));
    }

    @Test
    void cleanDatabaseGoesPastAReadOnlyLibrary() throws Exception {
        readOnlyLibrary();
        assertTrue(run("clean-database").startsWith("Cleaned database db1 successfully"));
    }

    @Test
    void cleanDatabaseGoesPastAUserSegmentNamedLikeALuceneSegment() throws Exception {
        run("add-segment", "myluceneblobs");
        // The list after the colon is empty, so the user segment whose name resembles a Lucene
        // segment is not deleted.
        assertEquals("Cleaned database db1 successfully, the deleted segments are:\n", run("clean-database"));
    }

    @Test
    void importedIndexDefinitionsKeepTheLibraryNameIndex() throws Exception {
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        LSInput input = root.createLSInput();
        input.setCharacterStream(new StringReader(
                "<indexes><librarynameindex name='Library Name Index' exists='overwrite'/></indexes>"));
        // Adds the library name index with exists='overwrite'; the index must still be found by
        // name in the next transaction.
        root.getIndexList().addFromXml(root.createLSParser().parse(input));
        session.commit();
        session.begin();
        // Looked up in a new transaction after the commit, so it is read from the stored index
        // list.
        Object kept = session.getDatabase().getRoot().getIndexList().getIndex("Library Name Index");
        session.commit();
        assertNotNull(kept);
    }

    /** Stores xml as /d.xml with its schema kept and returns the stored internal subset. */
    private String storedInternalSubset(String xml, boolean parameterEntities) {
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        LSParser parser = root.createLSParser();
        // Keeps the document's schema, so the stored document has a doctype with an internal
        // subset to read back.
        parser.getDomConfig().setParameter("minetra-store-schema", Boolean.TRUE);
        if (parameterEntities) {
            parser.getDomConfig().setParameter("minetra-parameter-entities", Boolean.TRUE);
        }
        LSInput input = root.createLSInput();
        input.setCharacterStream(new StringReader(xml));
        Document document = parser.parse(input);
        ((MinetraLibraryChildIf) document).setName("d.xml");
        root.appendChild(document);
        session.commit();
        session.begin();
        // Read in a fresh transaction after the commit, so the subset is the stored one and not
        // the parser's.
        String subset = ((Document) session.getDatabase().getRoot().getByPath("/d.xml")).getDoctype().getInternalSubset();
        session.commit();
        return subset;
    }

    @Test
    void declarationsAfterAParameterEntityStayInTheInternalSubset() throws Exception {
        // The declaration of r follows the parameter entity reference %p; and must still be in the
        // stored subset.
        String subset = storedInternalSubset(
                "<!DOCTYPE r [<!ENTITY % p '<!ELEMENT a EMPTY>'> %p; <!ELEMENT r (a)>]><r><a/></r>", true);
        assertTrue(subset.contains("<!ELEMENT r (a)>"), subset);
    }

    @Test
    void aRepeatedOptionalItemLeavesItsSequenceAsDeclared() throws Exception {
        // The content model (x,(a?)*) is expected back as ((x, a*)): the optional a inside the
        // repetition becomes a*, and x stays first in the sequence.
        String subset = storedInternalSubset(
                "<!DOCTYPE r [<!ELEMENT r (x,(a?)*)> <!ELEMENT x EMPTY> <!ELEMENT a EMPTY>]><r><x/></r>", false);
        assertTrue(subset.contains("<!ELEMENT r ((x, a*))>"), subset);
    }

    @Test
    void detachedLibraryIsAttachedElsewhere() throws Exception {
        readOnlyLibrary();
        run("mkdir", "/lib1");
        // Detaching reports the root segment id that attach-library needs later, and removes /dl
        // from the root listing.
        assertEquals("Detach library /dl successfully, the root segment id is seg1\n", run("detach-library", "/dl"));
        assertEquals("lib1\n", run("ls", "/"));
        // Attached by segment id under /lib1, the library keeps its name dl and its documents,
        // whose n values still show their old paths.
        run("attach-library", "seg1", "/lib1");
        assertEquals("/lib1\n/lib1/dl\n/lib1/dl/x.xml\n/lib1/dl/y.xml\n", run("ls", "-r", "/"));
        assertEquals("<d n=\"/dl/x.xml\"/>", run("cat", "/lib1/dl/x.xml").trim());
    }

    @Test
    void repairDeserializedVersionsReplacesVersionedDocuments() throws Exception {
        put("/lib1/a.xml", "/lib1/b.xml");
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        for (String path : new String[] { "/lib1/a.xml", "/lib1/b.xml" }) {
            // Each document is made versionable, checked out, given v="2" and checked in, so each
            // gets a second version.
            MinetraVersionIf version = ((MinetraLibraryChildIf) session.getDatabase().getRoot().getByPath(path))
                    .makeVersionable();
            Thread.sleep(5); // a later version needs a later date
            Document copy = version.checkOut();
            copy.getDocumentElement().setAttribute("v", "2");
            version.checkIn(copy);
        }
        session.commit();
        // The repair output must name /lib1/b.xml, directly followed by the replacing step.
        assertTrue(run("repair-deserialized-versions", "/lib1").contains("going to fix: /lib1/b.xml\nreplacing documents\n"));
        assertEquals("/lib1\n/lib1/a.xml\n/lib1/b.xml\n", run("ls", "-r", "/"));
        // The repaired document still shows the checked-in content with v="2".
        assertEquals("<d n=\"/lib1/b.xml\" v=\"2\"/>", run("cat", "/lib1/b.xml").trim());
        // Cmd.main prints to System.out, which this class does not otherwise redirect, so printed
        // captures it.
        String check = printed(() -> Cmd.main(new String[] { "check-federation", "-f", bootstrap, "-p", "secret", "-y" }));
        assertTrue(check.contains("is in consistent state"), check);
    }
}
