/*
 * Implements the "check-node" command as "superuser". It adds a required server node name option
 * and forwards that name, with the check options and the output file, to userAction.checkNode.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.util.Set;

public class MinetraCheckNode extends MinetraBasicCheck {

	public MinetraCheckNode() {
		super("check node consistency", "superuser");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addRequiredValueOption(OptionDeclaration.SERVER_NODE_NAME_OPTION,
				"Name of the server node to be checked");
	}

	@Override
	void consistencyCheck(MinetraSessionIf session,
			MinetraCommandLineTool.CommandContext context,
			Set<DatabaseCheckOptions> options, String output,
			String deadObjectsFileName) throws IOException, MinetraToolException {
		
		// Reads the same SERVER_NODE_NAME_OPTION that initArgumentDeclarations declares, so both
		// places must use the same declaration.
		String serverNodeName = context.getRequired(OptionDeclaration.SERVER_NODE_NAME_OPTION);
		userAction.checkNode(session, serverNodeName, options, output);
	}

	@Override
	String getCommandName() {
		return "check-node";
	}

}
