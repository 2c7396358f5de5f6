/*
 * Registers a command that adds a transaction-log directory to a server node. The required log
 * path and the optional node name are declared in addCommonOptions. execute resolves them,
 * defaulting the node, and passes both to the user-actions helper.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Implements the add-log-directory command.
 */
public class AddLogDirectoryCommand extends SessionTool {

    AddLogDirectoryCommand() {
        super("add a transaction log files directory to a node.", true, "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "The name of the node to which the log directory will be added. Optional. Primary node by default.");
        addRequiredValueOption(OptionDeclaration.SERVER_LOG_PATH_OPTION, "Log directory to be added (relative or absolute path). It must be accessible to both primary and the (possibly) specified non-primary node.");
    }

    @Override
    protected final void execute(CommandContext context, MinetraSessionIf session) throws MinetraToolException {
        // The path is declared required, so getRequiredOption is used rather than getOptionValue.
        String path = context.getRequiredOption(OptionDeclaration.SERVER_LOG_PATH_OPTION);

        String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        // Without --node-name the literal node name "primary" is sent, matching the option help's
        // "Primary node by default".
        if (nodeName == null) {
            nodeName = "primary";
        }
        createUserActions(context).addNodeLogDirectory(session, nodeName, path);
        // Logged only after addNodeLogDirectory returns normally.
        context.verbose("Added new log directory to node " + nodeName);
    }

    @Override
    String getCommandName() {
        return "add-log-directory";
    }
}
