/*
 * Base for commands that repair one named index of a library. It declares the library path and
 * index name as required arguments, reads the database name and optional output file, and leaves a
 * subclass to fill the repair option map through populateIndexOptions. The filled map then goes,
 * with the path and index name, to the user actions' indexOperation, whose last argument is true
 * for every subclass.
 */
package com.minetra.tools;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.HashMap;
import java.util.Map;

abstract class IndexRepairCommand extends SessionTool {

	public IndexRepairCommand(String description) {
		super(description, true, "Administrator");
	}

	@Override
	protected void addCommonOptions() {
		super.addCommonOptions();
		addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "full path to library containing index");
		addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "index name to be repaired");
	}

	@Override
	protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
		// Both maps start empty, and nothing here puts map into options, so whether the parameters
		// placed in map are used depends on how the subclass links them.
		Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options = Maps
				.newHashMap();

		HashMap<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map = Maps
				.newHashMap();

		String libPath = context.getArgument(ArgumentDeclaration.PATH_ARGUMENT);
		String indexName = context.getArgument(ArgumentDeclaration.TARGET_ARGUMENT);
		String databaseName = context.getRequiredOption(OptionDeclaration.DBNAME_OPTION);
		String output = context.getOptionValue(OptionDeclaration.OUTPUTFILE_OPTION);

		// Runs before indexOperation so the subclass can use the resolved library path when it
		// fills the options that the operation reads.
		populateIndexOptions(context, options, map, libPath);

		createUserActions(context).indexOperation(session, databaseName, libPath, indexName, options, output, true);
	}

	/**
	 * Lets implementations populate the options to use in this job.
	 */
	abstract void populateIndexOptions(
			CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options,
			Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath);

	@Override
	protected boolean isRepairMode() {
		return true;
	}
}
