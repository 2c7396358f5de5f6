/*
 * Implements the check-federation command: it takes the check set and output file prepared by
 * AbstractCheckCommand and passes them to checkFederation.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.CommandLineClient.CommandContext;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CheckFederationCommand extends AbstractCheckCommand {
    public CheckFederationCommand() {
        // Unlike the database and library checks, this command gives superuser as the user name to
        // the base class.
        super("check federation consistency", "superuser");
    }

    @Override
    void runCheck(MinetraSessionIf session, CommandContext context, Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException, MinetraToolException {
        // The federation check takes no dead-objects file, so that option has no effect here.
        createUserActions(context).checkFederation(session, options, output);
    }

    @Override
    String getCommandName() {
        return "check-federation";
    }
}
