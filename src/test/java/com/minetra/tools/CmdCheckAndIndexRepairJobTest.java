package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.FederationDriver;
import com.minetra.core.index.external.MinetraSubPath;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.kernel.BehindLicenceSession;

/**
 * Consistency checks, repair-mappings and statistics of a multi-path index, each run as its
 * command on a database that begins behind the licence check.
 */
class CmdCheckAndIndexRepairJobTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private final PrintStream savedOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void createFederation() throws Exception {
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(out, true));
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        behind("mkdir", "/lib1");
        behind("put", "/lib1/d1.xml", "<doc><title>One</title></doc>");
        behind("put", "/lib1/d2.xml", "<doc><title>Two</title></doc>");
    }

    @AfterEach
    void close() {
        System.setOut(savedOut);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    private void behind(String command, String... args) throws Exception {
        BehindLicenceCommand.run(bootstrap, "secret", "db1", command, args);
    }

    private MinetraSessionIf session() {
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        return session;
    }

    private String text() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** mp1 on /lib1: the titles are returned compressed, so its compression mapping holds names. */
    private void addMultiPathIndex() {
        addMultiPathIndex("mp1", "/doc", "//title", EnumSet.of(SubPathOptions.VALUE_COMPARISON,
                SubPathOptions.RETURNING_CONTENTS, SubPathOptions.COMPRESS));
    }

    /** A multi-path index on /lib1 with one sub path. */
    private void addMultiPathIndex(String name, String root, String path, EnumSet<SubPathOptions> options) {
        MinetraSessionIf session = session();
        MinetraIndexListIf indexes = session.getDatabase().getRoot().getByPath("/lib1").getIndexList();
        MinetraMultiPathIndexConfigurationIf conf = (MinetraMultiPathIndexConfigurationIf) indexes
                .createExternalIndexConfiguration();
        MinetraSubPath subPath = new MinetraSubPath();
        subPath.getOptions().addAll(options);
        conf.addSubPath(path, subPath, false);
        indexes.addMultiPathIndex(name, root, conf);
        session.commit();
    }

    @Test
    void libraryChildChecksPassASoundDatabaseAndReportABrokenParentLink() throws Exception {
        behind("add-segment", "seg1");
        behind("mkdir", "--detachable", "--segment", "seg1", "/dt1");
        behind("check-librarychild", "/lib1");
        behind("check-database");
        assertTrue(text().contains("Library child /lib1 is in consistent state"), text());
        assertTrue(text().contains("Database db1 is in consistent state"), text());

        MinetraSessionIf session = session();
        DomBasicLibraryChild d1 = (DomBasicLibraryChild) session.getDatabase().getRoot().getByPath("/lib1/d1.xml");
        d1.setParentNode((DomBasicLibraryChild) session.getDatabase().getRoot().getByPath("/dt1"));
        session.commit();
        out.reset();
        behind("check-librarychild", "--check-domnodes", "/lib1");
        assertTrue(text().contains("Library child /lib1 is not in consistent state"), text());
        assertTrue(text().contains("parent link of library child node"), text());
    }

    @Test
    void repairMappingsReportsTheMappingsOfAMultiPathIndex() throws Exception {
        addMultiPathIndex();
        // The command's own session runs in repair mode (IndexRepairCommand.isRepairMode).
        ((FederationDriver) MinetraDriverFactory.getDriver(bootstrap)).setRepairMode(true);
        behind("repair-mappings", "/lib1", "mp1");
        assertTrue(text().contains("Path mapping"), text());
        assertTrue(text().contains("Total count: 2"), text());
        assertTrue(text().contains("compression mapping is consistent"), text());
    }

    @Test
    void statisticsListsTheBlackListsOfAMultiPathIndex() throws Exception {
        addMultiPathIndex();
        behind("xquery", "replace value of node doc('/lib1/d1.xml')/doc/title with 'Changed'");
        out.reset();
        behind("statistics", "--lucene-bl", "/lib1", "mp1");
        assertFalse(text().contains("Statistics options: {}"), text());
        assertTrue(text().matches("(?s).*The black lists are : \\s+\\d+.*"), text());
    }

    @Test
    void statisticsLsPrintsEachSubIndexOnItsOwnLine() throws Exception {
        addMultiPathIndex();
        behind("put", "/lib1/d3.xml", "<doc><title>Three</title></doc>");
        behind("put", "/lib1/d4.xml", "<doc><title>Four</title></doc>");
        out.reset();
        behind("statistics-ls", "/lib1");
        assertTrue(text().lines().filter(line -> line.contains("{mp1}")).count() > 1, text());
    }

    @Test
    void repairBlacklistsReportsADeadNode() throws Exception {
        addMultiPathIndex("mp2", "/obj", "/dmftinternal/r_object_id",
                EnumSet.of(SubPathOptions.VALUE_COMPARISON, SubPathOptions.RETURNING_CONTENTS));
        // Without a dmftdoc element the indexed object counts as dead.
        behind("put", "/lib1/o1.xml", "<obj><dmftinternal><r_object_id>o1</r_object_id></dmftinternal></obj>");
        ((FederationDriver) MinetraDriverFactory.getDriver(bootstrap)).setRepairMode(true);
        behind("repair-blacklists", "--check-dups", "/lib1", "mp2");
        // The reports go to the working directory; they are removed again.
        Matcher written = Pattern.compile("Created new file at location\\s+(\\S+)").matcher(text());
        while (written.find()) {
            Files.deleteIfExists(Paths.get(written.group(1)));
        }
        assertTrue(text().contains("Total dead objects in library /lib1:"), text());
    }

    @Test
    void anOrderByOnASortableSubPathIsAnsweredByTheIndex() throws Exception {
        addMultiPathIndex("mp1", "/doc", "/title", EnumSet.of(SubPathOptions.VALUE_COMPARISON, SubPathOptions.SORTABLE));
        out.reset();
        behind("xquery", "string-join(for $d in collection('/lib1')/doc[title > 'A'] order by $d/title descending"
                + " return $d/title, ' ')");
        assertEquals("Two One", text().trim());
    }
}
