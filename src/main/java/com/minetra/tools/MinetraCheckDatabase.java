/*
 * Runs the database-scope check as "Administrator" by reading the required database name and
 * forwarding it, together with the check options and both output file names, to
 * userAction.checkDatabase.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.util.Set;

public class MinetraCheckDatabase extends MinetraBasicCheck{
	public MinetraCheckDatabase() {
		super("check database consistency", "Administrator");
	}

	@Override
	void consistencyCheck(MinetraSessionIf session, CommandContext context,
			Set<DatabaseCheckOptions> options, String output,
			String deadObjectsFileName) throws IOException, MinetraToolException {
		String databaseName = context.getRequired(OptionDeclaration.DBNAME_OPTION);
		userAction.checkDatabase(session, databaseName, options, output, deadObjectsFileName);
	}

	@Override
	String getCommandName() {
		return "check-database";
	}

}
