/*
 * Provides the statistics command, a MinetraStatisticsExternalIndex variant with five extra
 * boolean flags. When initializeOptions runs, each enabled flag becomes a
 * DatabaseStatisticsOptions key in an options map. Every key added is paired with the same
 * parameter map supplied by the caller, so all selected statistics share one set of parameters.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class MinetraStatisticsExternalIndexWithoutParameters extends MinetraStatisticsExternalIndex {
	public MinetraStatisticsExternalIndexWithoutParameters() {
		super("print statistics about MultiPath index");
	}

	@Override
	protected void initArgumentDeclarations() {
		// Builds on the parent's declarations before adding the flags that initializeOptions reads
		// back.
		super.initArgumentDeclarations();

		//Statistics options

		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER, "print total number of documents in index");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS, "print MultiPath index parameters");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_LIST, "print MultiPath index entries list");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, "print MultiPath index returnable fields");
		addBooleanOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO, "print MultiPath index size info");

	}



	/**
	 * Puts one entry per enabled flag, storing the same map reference each time rather than a
	 * copy. A later change to map is therefore seen under every key. Keys already in options are
	 * overwritten, and with no flags enabled options is left untouched. For example, enabling the
	 * total-documents and size flags adds two keys, both pointing to map.
	 */
	@Override
	void initializeOptions(MinetraCommandLineTool.CommandContext context, final Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER)) {
			options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER, map);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS)) {
			options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS, map);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_LUCENE_LIST)) {
			options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST, map);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS)) {
			options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, map);
		}
		if (context.isEnabled(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO)) {
			options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO, map);
		}
	}


	@Override
	String getCommandName() {
		return "statistics";
	}
}
