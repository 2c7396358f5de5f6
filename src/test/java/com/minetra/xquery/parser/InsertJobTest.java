package com.minetra.xquery.parser;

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
import com.minetra.tools.BehindLicenceCommand;
import com.minetra.tools.Cmd;

/** The xquery command's insert expressions on a stored document, run behind the licence check. */
class InsertJobTest {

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

    private void run(String command, String... args) throws Exception {
        BehindLicenceCommand.run(bootstrap, "secret", "db1", command, args);
    }

    @Test
    void insertedNodesAreStoredWhereTheyWereAsked() throws Exception {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        run("put", "/lib1/d1.xml", "<u><p/></u>");
        run("xquery", "insert node <n/> into /u");
        run("xquery", "insert node <m/> after /u/p");
        run("xquery", "insert node <k/> before /u/p");
        run("xquery", "insert node attribute x {'1'} into /u/p");
        run("xquery", "insert node <f/> as first into /u");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        run("cat", "/lib1/d1.xml");
        assertEquals("<u><f/><k/><p x=\"1\"/><m/><n/></u>", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
    }

    @Test
    void insertFunctionsStoreTheirContent() throws Exception {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        run("put", "/lib1/d1.xml", "<u><p/></u>");
        run("xquery", "minetra:insert-into(/u, <n/>)");
        run("xquery", "minetra:insert-before(/u/p, (<k/>, 't'))");
        run("xquery", "minetra:insert-into-as-first(/u, <f/>)");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        run("cat", "/lib1/d1.xml");
        assertEquals("<u><f/><k/>t<p/><n/></u>", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
    }
}
