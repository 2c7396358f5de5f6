/*
 * Implements "update-node". It reads the node name, the new host, the port and an optional log
 * path from the options. It then passes them, with the session, to updateNode on the actions that
 * createUserActions returns for the context.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class UpdateNodeCommand extends SessionTool {

    protected UpdateNodeCommand() {
        super("update a server node", true, "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be updated");
        addRequiredValueOption(OptionDeclaration.SERVER_HOST_NAME_OPTION, "New host name of the server node to be updated");
        addTypedOption(OptionDeclaration.PORT_OPTION, "New port number of the server node to be updated", Integer.class);
        addTypedOptionWithClass(OptionDeclaration.SERVER_LOG_PATH_OPTION,
                "New log directory for the server node to be updated. " + "If not present, the log directory for the node will be created in default location. "
                        + "If not null, logDirectory must be accessible to both primary and the specified non-primary nodes", String.class);
    }

    @Override
    protected void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        String host = context.getRequiredOption(OptionDeclaration.SERVER_HOST_NAME_OPTION);
        int port = context.getRequiredIntOption(OptionDeclaration.PORT_OPTION);
        // A null log path is passed on unchanged; the option's help text says the node's log
        // directory is then created in the default location.
        String logPath = context.getOptionValue(OptionDeclaration.SERVER_LOG_PATH_OPTION);
        this.createUserActions(context).updateNode(session, nodeName, host, port, logPath);
    }

    @Override
    String getCommandName() {
        return "update-node";
    }
}
