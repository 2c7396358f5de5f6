/*
 * Implements the "backup-library" command, which declares an output file, an overwrite flag and a
 * required list of paths. It resolves each path to a library, switches each one to read-only after
 * recording its current state, and then passes the collected libraries to
 * userAction.backupLibrary. A finally block puts back each library's recorded state, whether the
 * backup succeeds or throws.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;

public class MinetraBackupLibrary extends MinetraDBTool {

	public MinetraBackupLibrary() {
		super("backup a library or multiple libraries within a database", false,
				"Administrator");
	}

	@Override
	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption(OptionDeclaration.OUTPUTFILE_OPTION,
				"output file");
		addBooleanOption(OptionDeclaration.OVERWRITE_OPTION,
				"overwrite output file if it exists");
		addRequiredListArgument(ArgumentDeclaration.PATH_ARGUMENT,
				"paths to perform the operation on");
	}

	@Override
	protected void performAction(CommandContext context,
			MinetraSessionIf session) throws MinetraToolException {
		String filename = context.get(OptionDeclaration.OUTPUTFILE_OPTION);
		List<String> paths = context
				.getOptionalStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);

		IterableIterator<MinetraLibraryChildIf> targets = LibraryChildTool
				.createLibraryChildIterator(context, session, paths);
		List<MinetraLibraryIf> libraries = Lists
				.newArrayListWithCapacity(paths.size());
		List<MinetraLibraryIf.LibraryState> formerLibraryStates = Lists
				.newArrayListWithCapacity(paths.size());
		try {
			// The loop runs once per given path and pulls one target per pass instead of testing
			// hasNext, so it relies on the iterator yielding one child for each path.
			for (int i = 0; i < paths.size(); i++) {
				MinetraLibraryChildIf target = targets.next();
				if (target instanceof MinetraLibraryIf) {
					MinetraLibraryIf library = (MinetraLibraryIf) target;
					
					// keep the library read-only during the backup; the former
					// state is restored afterwards
					formerLibraryStates.add(library.getState());
					library.setState(MinetraLibraryIf.LibraryState.READ_ONLY, true);

					libraries.add(library);
				} else {
					// A single non-library path aborts the command before any backup starts, and
					// the finally block below resets the libraries already switched.
					throw new MinetraToolException(String.format(
							"the path %s doesn't denote a library",
							target.getFullPath()));
				}
			}

			// The backup runs only after every path has resolved to a library and been made
			// read-only.
			userAction.backupLibrary(session, libraries, filename, context
					.isEnabled(OptionDeclaration.OVERWRITE_OPTION));

		} finally {
			// Only libraries that reached the list are restored; libraries and formerLibraryStates
			// are filled in the same order, so index i pairs each library with the state it had
			// before.
			for (int i = 0; i < libraries.size(); i++) {
				MinetraLibraryIf library = libraries.get(i);
				library.setState(formerLibraryStates.get(i), true);
			}
		}
	}

	@Override
	String getCommandName() {
		return "backup-library";
	}
}
