/*
 * Serves as the shared base for the consistency-check commands. It declares an output file, a
 * dead-objects output file and six boolean check flags. performAction reads these, turns the flags
 * into a set of DatabaseCheckOptions and hands everything to the abstract consistencyCheck, which
 * each subclass implements for its own scope. The description and username are passed unchanged to
 * the superclass.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

abstract class MinetraBasicCheck extends MinetraDBTool {
	protected MinetraBasicCheck(String description, String username) {
		super(description, false, username);
	}

	protected void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption(OptionDeclaration.OUTPUTFILE_OPTION,
				"output file (leave empty to write stdout)");
		addValueOption(OptionDeclaration.OUTPUTFILE_DEADOBJECTS,
				"output file for list of dead objects");
		addBooleanOption(OptionDeclaration.CHECKSEGMENTS_OPTION,
				"check segments administration structures");
		addBooleanOption(OptionDeclaration.CHECKADMINPAGES_OPTION,
				"check free and in use data pages consistency");
		addBooleanOption(OptionDeclaration.CHECKINDEXES_OPTION,
				"check indexes");
		addBooleanOption(OptionDeclaration.CHECKBASICINDEXES_OPTION,
				"basic check of indexes");
		addBooleanOption(OptionDeclaration.CHECKPAGESOWNER_OPTION,
				"check pages owner");
		addBooleanOption(OptionDeclaration.CHECKDOMNODES_OPTION,
				"check dom nodes");
	}

	/**
	 * Subclasses always receive a non-empty options set, and deadObjectsFileName is null when the
	 * dead-objects option is not enabled.
	 */
	abstract void consistencyCheck(MinetraSessionIf session, CommandContext context,
			Set<DatabaseCheckOptions> options, String output,
			String deadObjectsFileName) throws IOException, MinetraToolException;

	@Override
	protected void performAction(CommandContext context,
			MinetraSessionIf session) throws Exception {
		String output = context.get(OptionDeclaration.OUTPUTFILE_OPTION);
		// Stays null unless OUTPUTFILE_DEADOBJECTS is enabled, so subclasses can use null to mean
		// no dead-objects list was asked for.
		String deadObjectsFile = null;
		Set<DatabaseCheckOptions> options = extractContextOptions(context);
		if (context.isEnabled(OptionDeclaration.OUTPUTFILE_DEADOBJECTS))
			deadObjectsFile = context
					.get(OptionDeclaration.OUTPUTFILE_DEADOBJECTS);
		consistencyCheck(session, context, options, output, deadObjectsFile);
	}

	/**
	 * Maps each enabled flag to exactly one enum constant; for example, enabling only
	 * CHECKINDEXES_OPTION yields {CHECK_INDEXES_CONSISTENCY}, while enabling none falls through to
	 * allOf, which holds every constant of the enum.
	 */
	private Set<DatabaseCheckOptions> extractContextOptions(CommandContext context) {
		Set<DatabaseCheckOptions> options = EnumSet
				.noneOf(DatabaseCheckOptions.class);
		if (context.isEnabled(OptionDeclaration.CHECKSEGMENTS_OPTION))
			options.add(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES);
		if (context.isEnabled(OptionDeclaration.CHECKADMINPAGES_OPTION))
			options
					.add(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY);
		if (context.isEnabled(OptionDeclaration.CHECKINDEXES_OPTION))
			options.add(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY);
		if (context.isEnabled(OptionDeclaration.CHECKBASICINDEXES_OPTION))
			options.add(DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY);
		if (context.isEnabled(OptionDeclaration.CHECKPAGESOWNER_OPTION))
			options.add(DatabaseCheckOptions.CHECK_PAGES_OWNER);
		if (context.isEnabled(OptionDeclaration.CHECKDOMNODES_OPTION))
			options.add(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY);
		// if no options were specified, user wants us to perform all the tests.
		if (options.isEmpty())
			return EnumSet.allOf(DatabaseCheckOptions.class);
		else
			return options;
	}
}
