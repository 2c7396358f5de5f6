/*
 * Runs the federation-wide check as "superuser". It takes no database, path or node argument and
 * forwards only the check options and the output file to userAction.checkFederation.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.util.Set;

public class MinetraCheckFederation extends MinetraBasicCheck {
	public MinetraCheckFederation() {
		super("check federation consistency", "superuser");
	}

	@Override
	void consistencyCheck(MinetraSessionIf session, CommandContext context,
			Set<DatabaseCheckOptions> options, String output,
			String deadObjectsFileName) throws IOException, MinetraToolException {
		userAction.checkFederation(session, options, output);
	}

	@Override
	String getCommandName() {
		return "check-federation";
	}

}
