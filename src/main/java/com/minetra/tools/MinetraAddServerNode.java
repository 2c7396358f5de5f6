/*
 * Implements add-node. It reads the new node's name, host, port and optional log directory, then
 * hands them to the inherited user action, which registers the node through the open session. The
 * log settings are wrapped in a LogConfiguration keyed by the same node name.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.LogConfiguration;

public class MinetraAddServerNode extends MinetraDBTool {

    protected MinetraAddServerNode() {
        super("add a server node", true, "superuser");
    }

    @Override
    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be added");
        addRequiredValueOption(OptionDeclaration.SERVER_HOST_NAME_OPTION, "Host name of the server node to be added");
        addRequiredValueOption(OptionDeclaration.PORT_OPTION, "Port number of the server node to be added", Integer.class);
        addValueOption(OptionDeclaration.SERVER_LOG_PATH_OPTION, "Log directory for the server node to be added. If not present," +
                " the log directory for the node will be created in default location. If present, the log directory must be accessible to both" +
                " primary and the specified non-primary nodes");
    }

    @Override
    protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
        String nodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        String host = context.getRequired(OptionDeclaration.SERVER_HOST_NAME_OPTION);
        // The port option is declared with Integer as its type, so it is read back as an int.
        int port = context.getRequiredIntegerArgument(OptionDeclaration.PORT_OPTION);
        // May be null when the option is absent; it is passed on unchanged to LogConfiguration.
        String logPath = context.get(OptionDeclaration.SERVER_LOG_PATH_OPTION);
        userAction.addNode(session, nodeName, host, port, new LogConfiguration(nodeName, logPath));
        // Only reached if addNode returns without throwing.
        context.verbose("Add server node " + nodeName);
    }

    @Override
    String getCommandName() {
        return "add-node";
    }
}
