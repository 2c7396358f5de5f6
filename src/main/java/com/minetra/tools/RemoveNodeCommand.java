/*
 * Removes one server node, named by a required option, by handing the open session and that name
 * to the user actions created for the command context. The base tool receives the superuser role.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

public class RemoveNodeCommand extends SessionTool {

	protected RemoveNodeCommand() {
		super("remove a server node", true, "superuser");
	}

	@Override
	protected void addCommonOptions() {
		// The base tool's common options are registered first, then the node name option is added
		// to them.
		super.addCommonOptions();
		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION, "Name of the server node to be deleted");
	}

	@Override
	protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
		// The node option is declared as optional, but removal needs an explicit node name.
		String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		// The failure of a removal propagates out of execute unchanged.
		createUserActions(context).removeNode(session, nodeName);
	}

	@Override
	String getCommandName() {
		return "remove-node";
	}

}
