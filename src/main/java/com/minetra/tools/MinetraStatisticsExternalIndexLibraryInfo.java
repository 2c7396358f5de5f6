/*
 * Implements the statistics-ls command, which gathers statistics for a library path in a named
 * database. The tool first registers its argument and option declarations. At run time
 * performAction reads the path, the required database name, the optional output file and the
 * recursive flag. initializeOptions then turns each enabled boolean flag into a
 * DatabaseStatisticsOptions value appended to a list, and all of these are handed to
 * userAction.libraryStatisticsOperation.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.List;

public class MinetraStatisticsExternalIndexLibraryInfo extends MinetraDBTool {
	public MinetraStatisticsExternalIndexLibraryInfo() {
		super("print library index and sub indexes detailed information", false,
				"Administrator");
	}

	@Override
	protected void initArgumentDeclarations() {
		// Keeps the parent's declarations and adds this command's path argument and options on top
		// of them.
		super.initArgumentDeclarations();
		// We need path
		addOptionalArgument(ArgumentDeclaration.PATH_ARGUMENT,
				"full path to a library on which we wish to get statistics");
		// Each boolean flag declared here, except RECURSIVE_OPTION, becomes one statistics option
		// in initializeOptions. RECURSIVE_OPTION is read directly in performAction instead.
		addBooleanOption(OptionDeclaration.DETAILS_OPTION, "print information field details");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS,
				"print MultiPath index parameters: merge state, final, last merged date," +
				" min lsn, max lsn");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO,
				"print MultiPath index size: subindex size, number of fields, " +
				"number of documents, number of terms");
		addBooleanOption(OptionDeclaration.STATISTICS_BLACKLIST,
				"print MultiPath index blacklists size");
		addBooleanOption(OptionDeclaration.RECURSIVE_OPTION, "retrieve statistics recursively");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS,
				"print MultiPath index returnable fields");
		addBooleanOption(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE,
				"print MultiPath index compression mapping size");
		// When this is left unset, the value passed on in performAction is whatever context.get
		// returns for an absent option.
		addValueOption(OptionDeclaration.OUTPUTFILE_OPTION,
				"output file (leave empty to write stdout)");

	}


	/**
	 * Appends one option per enabled flag to the caller's list, in the fixed order of the checks
	 * below, and returns nothing. With no flags set the list stays empty. Two flags map to
	 * differently named values: the blacklist flag gives STATISTICS_INDEX_BLACKLISTS and the
	 * details flag gives STATISTICS_INDEX_DETAILS. For example, enabling the size and details
	 * flags yields [STATISTICS_INDEX_SIZE_INFO, STATISTICS_INDEX_DETAILS].
	 */
	void initializeOptions(final MinetraCommandLineTool.CommandContext context,
			final List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options) {
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_BLACKLIST)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE);
		}
		if (context.isEnabled(OptionDeclaration.DETAILS_OPTION)) {
			options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS);
		}
	}

	@Override
	String getCommandName() {
		return "statistics-ls";
	}

	@Override
	protected void performAction(final MinetraCommandLineTool.CommandContext context,
			final MinetraSessionIf session) throws Exception {
		// Starts empty and is filled in place by initializeOptions before the statistics call.
		final List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options = Lists.newArrayList();
		// The path is an optional argument, so this may be absent, unlike the database name below,
		// which getRequired demands.
		final String libPath = context.get(ArgumentDeclaration.PATH_ARGUMENT);
		final String databaseName = context.getRequired(OptionDeclaration.DBNAME_OPTION);
		final String output = context.get(OptionDeclaration.OUTPUTFILE_OPTION);
		final boolean recursive = context.isEnabled(OptionDeclaration.RECURSIVE_OPTION);

		initializeOptions(context, options);

		// The recursive flag and the option list are forwarded as read; nothing here checks that
		// libPath or output is present.
		userAction.libraryStatisticsOperation(session, databaseName, libPath,
				recursive, true, options, output);

	}


}
