/*
 * Implements the "check-librarychild" command as "Administrator". It adds a required path argument
 * naming one library child and forwards that path, with the options and both output file names, to
 * userAction.checkLibrary.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.util.Set;

public class MinetraCheckLibraryChild extends MinetraBasicCheck {
	public MinetraCheckLibraryChild() {
		super("check library child consistency", "Administrator");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT,
				"the full path of a library child to check");
	}

	@Override
	void consistencyCheck(MinetraSessionIf session, CommandContext context,
			Set<DatabaseCheckOptions> options, String output,
			String deadObjectsFileName) throws IOException, MinetraToolException {
		// The argument is declared required in initArgumentDeclarations, and it is passed on as a
		// plain path string, so resolving it to a library child happens inside checkLibrary.
		String library = context.get(ArgumentDeclaration.PATH_ARGUMENT);
		userAction.checkLibrary(session, library, options, output, deadObjectsFileName);
	}

	@Override
	String getCommandName() {
		return "check-librarychild";
	}

}
