package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.BehindLicenceSession;

/**
 * Test helper: runs one Cmd command's own execute on a database administrator session that begins
 * behind the licence check (see BehindLicenceSession), in a transaction of its own.
 */
public final class BehindLicenceCommand {

    private BehindLicenceCommand() {
    }

    /** args: the command's own arguments, for example "-f", bootstrap, "-d", "db1", "-y", "/lib1". */
    public static void run(String bootstrap, String superPassword, String database, String command, String... args)
            throws Exception {
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), superPassword,
                database);
        SessionTool tool = (SessionTool) Cmd.commands.get(command);
        CommandLineClient.CommandContext context = tool.createContext(new Cmd.ShellSession());
        context.parseCommandLine(args);
        session.begin();
        try {
            tool.execute(context, session);
            if (session.isOpen()) {
                session.commit();
            }
        } finally {
            if (session.isOpen()) {
                session.rollback();
            }
        }
    }
}
