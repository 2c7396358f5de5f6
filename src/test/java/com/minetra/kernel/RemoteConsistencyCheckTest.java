package com.minetra.kernel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.tools.Cmd;
import com.minetra.tools.CmdServerJobTest;
import com.minetra.util.ReportPrinter;

/**
 * A database consistency check that a server runs for a remote session and answers over the line
 * protocol.
 */
class RemoteConsistencyCheckTest {

    @TempDir
    Path dir;

    @Test
    void aCheckOfOneOptionAnswersWithItsReport() throws Exception {
        Cmd.exitOnError = false;
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        Thread[] server = new Thread[1];
        String url = CmdServerJobTest.startServer(bootstrap, server);
        try {
            RemoteSession session = (RemoteSession) BehindLicenceSession.open(MinetraDriverFactory.getDriver(url), "secret", "db1");
            session.begin();
            StringWriter report = new StringWriter();
            HashMap<DatabaseCheckOptions, ReportPrinter> printers = new HashMap<>();
            printers.put(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES, new ReportPrinter(report));
            session.checkDatabaseConsistency(session.getDatabase(),
                    EnumSet.of(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES), printers);
            assertTrue(report.toString().contains("consistent"), report.toString());
            session.rollback();
        } finally {
            Cmd.main(new String[] { "stop-server", "-f", url, "-p", "secret", "-y" });
            server[0].join(30000);
            MinetraDriverFactory.getDriver(url).close();
        }
    }
}
