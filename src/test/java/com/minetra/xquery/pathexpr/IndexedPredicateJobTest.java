package com.minetra.xquery.pathexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.tools.BehindLicenceCommand;
import com.minetra.tools.Cmd;
import com.minetra.xquery.parser.Settings;

/**
 * The xquery command's predicates on stored documents give the same answers with a value index and
 * a full-text index on the library as without, run behind the licence check.
 */
class IndexedPredicateJobTest {

    private static final String[] QUERIES = { "count(collection('/ixv')/book[cat='tech'])",
            "count(collection('/ixv')/book[t contains text 'fox'])",
            "count(collection('/ixv')/book[cat='tech'][t contains text 'fox'])" };

    @TempDir
    Path dir;

    private String bootstrap;
    private final PrintStream savedOut = System.out;

    @AfterEach
    void close() {
        System.setOut(savedOut);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }


    private void createDatabase() {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
    }

    private String answers() throws Exception {
        return answers(QUERIES);
    }

    private String answers(String... queries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String query : queries) {
                BehindLicenceCommand.run(bootstrap, "secret", "db1", "xquery", query);
            }
        } finally {
            System.setOut(savedOut);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
    }

    @Test
    void indexedPredicatesGiveTheUnindexedAnswers() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixv/b1.xml",
                "<book><cat>tech</cat><t>the quick fox</t></book>");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixv/b2.xml",
                "<book><cat>tech</cat><t>a lazy dog</t></book>");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixv/b3.xml",
                "<book><cat>art</cat><t>red fox jumps</t></book>");
        assertEquals("2 2 1", answers());

        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        MinetraIndexListIf indexes = session.getDatabase().getRoot().getByPath("/ixv").getIndexList();
        indexes.addValueIndex("cat", null, "cat", null, null);
        indexes.addFullTextIndex("t", null, "t", null, null, null, 0);
        session.commit();
        assertEquals("2 2 1", answers());
    }

    @Test
    void positionAndLastPredicatesInsideAPredicatePath() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/pp/d.xml", "<r><x id='1'><a><b>y</b></a><a><b>z</b></a></x>"
                + "<x id='2'><a><b>z</b></a><a><b>y</b></a></x><x id='3'><a><c/></a></x></r>");
        assertEquals("2 1 2 <none>", answers("string-join(doc('/pp/d.xml')/r/x[a[last()]/b = 'y']/@id, ' ')",
                "string-join(doc('/pp/d.xml')/r/x[a/b[last()] = 'y']/@id, ' ')",
                "string-join((doc('/pp/d.xml')/r/x[a[2]/c or a/b = 'q']/@id, '<none>'), ' ')"));
    }

    @Test
    void lessThanAMixedNumericSequenceIsAnswered() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixv/n1.xml", "<book><n>1</n></book>");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixv/n5.xml", "<book><n>5</n></book>");
        // 2.5 widens the integers' type, so the value list exists when 3e0 arrives
        assertEquals("1", answers("count(collection('/ixv')/book[n < (1, 2.5, 3e0)])"));
    }

    @Test
    void equalityListWithAnOutOfRangeIntegerAfterARangeOnAPathValueIndex() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixp/b5.xml", "<book><n>5</n><s>5</s></book>");
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        session.getDatabase().getRoot().getByPath("/ixp").getIndexList().addPathValueIndex("pv", "/book[n<INT> + s<INT>]", 0);
        session.commit();
        assertEquals("1", answers("count(collection('/ixp')/book[n > 2][s = (5, -99999999999)])"));
    }

    @Test
    void anAttributeAddedToAnEmptyElementUnderAFullTextIndexIsStored() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixa/d.xml", "<r><a/></r>");
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        session.getDatabase().getRoot().getByPath("/ixa").getIndexList()
                .addFullTextIndex("a", null, "a", null, null, null, MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES);
        session.commit();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "xquery", "insert node attribute x {'1'} into /r/a");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "cat", "/ixa/d.xml");
        System.setOut(savedOut);
        assertEquals("<r><a x=\"1\"/></r>", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
    }

    @Test
    void aFullTextLookupWithTheIndexPathsOptionSetOnTheQuery() throws Exception {
        createDatabase();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ixo/b1.xml", "<book><t>the quick fox</t></book>");
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        session.getDatabase().getRoot().getByPath("/ixo").getIndexList().addFullTextIndex("t", null, "t", null, null, null, 0);
        MinetraXQueryQueryIf query = session.getDatabase().getRoot().createXQuery("count(collection('/ixo')/book[t contains text 'fox'])");
        // set on the query, the option is text, not yet a list of paths
        query.setOption(Settings.Type.INDEX_PATHS_VALUES.getQName(), "t");
        assertEquals("1", query.execute().next().toString());
        session.commit();
    }
}
