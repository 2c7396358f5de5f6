/*
 * Implements the check-node command: it adds a required server node name option and passes that
 * name, the check set and the output file from AbstractCheckCommand to checkNode. Like the
 * federation check, it gives superuser as the user name.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.tools.CommandLineClient.CommandContext;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CheckNodeCommand extends AbstractCheckCommand {
    public CheckNodeCommand() {
        super("check node consistency", "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be checked");
    }

    @Override
    void runCheck(MinetraSessionIf session, CommandContext context, Set<DatabaseCheckOptions> options, String output, String deadObjectsFile) throws IOException, MinetraToolException {
        // The node name is the only input this command adds; the check set was already filled by
        // the base class, with every check when no flag was given.
        String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // The node check takes no dead-objects file, so that option has no effect here.
        createUserActions(context).checkNode(session, nodeName, options, output);
    }

    @Override
    String getCommandName() {
        return "check-node";
    }
}
