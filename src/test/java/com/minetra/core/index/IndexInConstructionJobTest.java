package com.minetra.core.index;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.BehindLicenceCommand;
import com.minetra.tools.Cmd;

/**
 * Indexes added to a stored library's list of indexes under construction, run behind the licence
 * check.
 */
class IndexInConstructionJobTest {

    @TempDir
    Path dir;

    private String bootstrap;

    @AfterEach
    void close() {
        MinetraDriverFactory.getDriver(bootstrap).close();
    }

    @Test
    void aRejectedNameLeavesTheTransactionCommittable() throws Exception {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/ic/a.xml", "<a><b>t</b></a>");

        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        MinetraIndexInConstructionListIf list = ((MinetraLibraryIf) session.getDatabase().getRoot().getByPath("/ic"))
                .getIndexInConstructionList();
        list.addValueIndex("v", null, "b", null, null);
        assertThrows(MinetraException.class, () -> list.addValueIndex("v", null, "b", null, null));
        // the rejected add changed nothing, so the first one still commits
        session.commit();
    }
}
