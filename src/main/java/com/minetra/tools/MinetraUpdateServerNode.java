/*
 * Implements update-node. It reads the node name, new host and new port, which are all required,
 * plus an optional log directory, and passes them with the session to userAction.updateNode.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Tool for updating a server node.
 */
public class MinetraUpdateServerNode extends MinetraDBTool {

	protected MinetraUpdateServerNode() { super("update a server node", true, "superuser"); }

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();

		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be updated");
		addRequiredValueOption(OptionDeclaration.SERVER_HOST_NAME_OPTION, "New host name of the server node to be updated");
		// Declared with Integer so that performAction can read it back through
		// getRequiredIntegerArgument.
		addRequiredValueOption(OptionDeclaration.PORT_OPTION, "New port number of the server node to be updated", Integer.class);
		addValueOption(OptionDeclaration.SERVER_LOG_PATH_OPTION, "New log directory for the server node to be updated. If not present, the log directory for the node will be created in default location. If not null, logDirectory must be accessible to both primary and the specified non-primary nodes", String.class);
	}

	@Override
	protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
		final String nodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		final String host = context.getRequired(OptionDeclaration.SERVER_HOST_NAME_OPTION);
		final int port = context.getRequiredIntegerArgument(OptionDeclaration.PORT_OPTION);
		// This is null-capable because the option is optional; the option's description says the
		// log directory then goes to a default location.
		final String logPath = context.get(OptionDeclaration.SERVER_LOG_PATH_OPTION);
		userAction.updateNode(session, nodeName, host, port, logPath);
	}


	@Override
	String getCommandName() { return "update-node"; }
}
