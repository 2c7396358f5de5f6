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

    /**
     * Runs the command on the database with "-f bootstrap -d database -y" and then args, for
     * example "/lib1".
     */
    public static void run(String bootstrap, String superPassword, String database, String command, String... args)
            throws Exception {
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[] { "-f", bootstrap, "-d", database, "-y" }, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), superPassword,
                database);
        SessionTool tool = (SessionTool) Cmd.commands.get(command);
        CommandLineClient.CommandContext context = tool.createContext(new Cmd.ShellSession());
        context.parseCommandLine(all);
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
