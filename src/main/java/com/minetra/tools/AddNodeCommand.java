/*
 * Defines the add-node command, which adds a server node with a required name and host name, a
 * port and optional log directories. It declares these options in addCommonOptions and reads them
 * in execute. execute builds a LogConfiguration from the node name and the log-path list, then
 * passes everything to addNode on a user-actions object created from the context.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.kernel.LogConfiguration;
import com.minetra.util.Strings;

import java.util.List;

/**
 * Implements the add-node command.
 */
public class AddNodeCommand extends SessionTool {

    protected AddNodeCommand() {
        super("add a server node", true, "superuser");
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();

        addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be added");
        addRequiredValueOption(OptionDeclaration.SERVER_HOST_NAME_OPTION, "Host name of the server node to be added");
        addTypedOption(OptionDeclaration.PORT_OPTION, "Port number of the server node to be added", Integer.class);
        addValueOption(OptionDeclaration.SERVER_LOG_PATH_OPTION, "Comma separated list of transaction log files directories for the server node to be added.  "
                + "The first one in the list represents the primary log directory. "
                + "If not specified, a single log directory for the node will be created in default location. If present, the log directories "
                + "must be accessible to both primary and the specified non-primary node.");
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
        String host = context.getRequiredOption(OptionDeclaration.SERVER_HOST_NAME_OPTION);
        // The port is declared as a typed Integer option but is read here as a required int value.
        int port = context.getRequiredIntOption(OptionDeclaration.PORT_OPTION);
        String logPathsList = context.getOptionValue(OptionDeclaration.SERVER_LOG_PATH_OPTION);
        // A comma-separated list. The option text says the first entry is the primary log
        // directory.
        String[] logPathsArray = logPathsList == null ? null : Strings.splitTrim(logPathsList);
        // A missing option gives an empty list rather than null. The option text says a single
        // default log directory is then created.
        List<String> logPaths = logPathsArray == null ? Lists.<String>newArrayList() : Lists.newArrayList(logPathsArray);
        // The node name is passed twice: once to the log configuration and once to addNode below.
        LogConfiguration logConfig = new LogConfiguration(nodeName, logPaths);
        createUserActions(context).addNode(session, nodeName, host, port, logConfig);
        // This message is written only after addNode returns, so a failing addNode leaves no
        // verbose output.
        context.verbose("Add server node " + nodeName);
    }

    @Override
    String getCommandName() {
        return "add-node";
    }
}
