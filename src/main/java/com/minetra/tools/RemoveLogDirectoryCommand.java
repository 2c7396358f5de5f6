package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Remove a log directory from the named or default MinetraServerNode. Deleting
 * the only log directory of the primary MinetraServerNode is not possible.
 * <p/>
 * Only superuser can remove a log directory.
 */
public class RemoveLogDirectoryCommand extends SessionTool {
	RemoveLogDirectoryCommand() {
		super("remove a transaction log files directory from a node.", true, "superuser");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION,
				"The name of the node from which the log directory will be removed. Optional. Primary node by default.");
		addRequiredValueOption(OptionDeclaration.SERVER_LOG_PATH_OPTION,
				"Log directory to remove from the server node (relative or absolute path).  The primary log directory cannot be removed.");
	}

	@Override
	protected final void execute(CommandContext context, MinetraSessionIf session) throws MinetraToolException {
		String path = context.getRequiredOption(OptionDeclaration.SERVER_LOG_PATH_OPTION);
		String nodeName = context.getOptionValue(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		// With no node given, the log directory is removed from the node named "primary".
		if (nodeName == null) {
			nodeName = "primary";
		}
		createUserActions(context).removeNodeLogDirectory(session, nodeName, path);
		context.verbose("Removed log directory from node " + nodeName);
	}

	@Override
	String getCommandName() {
		return "remove-log-directory";
	}
}
