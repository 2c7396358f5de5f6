/*
 * For every library child the given path resolves to, removes the node named by the required
 * server node option from that library's binding nodes.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

class RemoveBindingCommand extends PathCommand {
	RemoveBindingCommand() {
		super("remove specified server node as one of the binding nodes of a library", true, true, "Administrator");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION,
				"The name of the node Which will be removed as one of the binding nodes of the library.");
	}

	@Override
	String getCommandName() {
		return "remove-binding";
	}

	@Override
	protected void processTargets(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets)
			throws MinetraToolException {
		// Read once before the loop, so every target drops the same node.
		String nodeName = context.getRequiredOption(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		for (MinetraLibraryChildIf target : targets) {
			// Targets are handled in order, so a non-library target stops the command after
			// earlier libraries have already lost the binding.
			if (!(target instanceof MinetraLibraryIf)) {
				throw new MinetraToolException(String.format("the path %s doesn't denote a library", target.getFullPath()));
			}

			((MinetraLibraryIf) target).removeBinding(nodeName);
		}
	}
}
