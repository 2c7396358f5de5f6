/*
 * Implements "upgrade": it fetches the session's federation, then logs that the federation is up
 * to date.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class UpgradeCommand extends SessionTool {

    public UpgradeCommand() {
        super("upgrade a federation", false, "superuser");
    }

    @Override
    public void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        session.getFederation();
        context.log("Federation is up to date");
    }

    @Override
    String getCommandName() {
        return "upgrade";
    }
}
