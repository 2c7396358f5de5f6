/*
 * Creates a federation and a database through Cmd, opens a session, and runs an XQueryTask whose
 * query names a file holding 1 + 1 while also carrying whitespace body text. The output property
 * must read 2, so the whitespace text does not replace the file's query.
 */
package com.minetra.anttasks.librarychildtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;

class XQueryTaskTest {

    @TempDir
    Path dir;

    @Test
    void aQueryFileBesideWhitespaceBodyTextIsRun() throws Exception {
        Cmd.exitOnError = false;
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        try {
            MinetraSessionIf session = BehindLicenceSession.open(driver, "secret", "db1");
            session.begin();
            XQueryTask task = new XQueryTask();
            task.setProject(new Project());
            task.setOutputProperty("result");
            XQueryTask.Query query = new XQueryTask.Query();
            // Files.writeString returns the path it wrote, so the file is in place before the
            // query is given it.
            query.setFile(Files.writeString(dir.resolve("q.xq"), "1 + 1").toFile());
            query.addText("\n    ");
            task.addQuery(query);
            // The task runs against the database's root library inside the open transaction, which
            // is committed only afterwards.
            task.libraryChildExecute(session.getDatabase().getRoot());
            session.commit();
            assertEquals("2", task.getProject().getProperty("result"));
        } finally {
            // The driver is closed in finally, so it is closed even when the assertion fails.
            driver.close();
        }
    }
}
