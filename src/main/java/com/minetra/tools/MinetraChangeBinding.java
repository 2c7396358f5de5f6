/*
 * Implements the "change-binding" command, which takes a required server node name and rebinds
 * each resolved library child to that node, failing on the first path that is not a library.
 */
package com.minetra.tools;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

class MinetraChangeBinding extends LibraryChildTool {

	MinetraChangeBinding() {
		super("bind a library to specified xDB server node.", true, true,
				"Administrator");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION,
				"The name of the node to which to bind the library.");
	}

	@Override
	String getCommandName() {
		return "change-binding";
	}

	@Override
	protected void performLibChild(CommandContext context,
			IterableIterator<MinetraLibraryChildIf> targets) throws MinetraToolException {
		String nodeName = context
				.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		// Targets are handled in iteration order, and libraries rebound before a non-library path
		// throws keep their new binding.
		while (targets.hasNext()) {
			MinetraLibraryChildIf target = targets.next();
			if (target instanceof MinetraLibraryIf) {
				((MinetraLibraryIf) target).changeBinding(nodeName);
			} else {
				throw new MinetraToolException(String.format(
						"the path %s doesn't denote a library",
						target.getFullPath()));
			}
		}
	}

}
