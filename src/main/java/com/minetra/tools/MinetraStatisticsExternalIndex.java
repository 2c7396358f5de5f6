/*
 * Base for index statistics commands. performAction reads the library path, index name, database
 * name and optional output file, and creates empty outer and inner option maps. It lets the
 * subclass fill them through initializeOptions, then passes everything to
 * userAction.indexOperation. Subclasses add their own options and choose which statistics key the
 * inner map is stored under.
 */
package com.minetra.tools;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.HashMap;
import java.util.Map;

abstract class MinetraStatisticsExternalIndex extends MinetraDBTool {

    public MinetraStatisticsExternalIndex(String description) {
        super(description, false, "Administrator");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();
        addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "full path to a library containing index"); // argument 1
        addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "name of the index whose statistics will be displayed"); // argument 2
        addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write stdout)");
    }

    @Override
    protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
        // The outer map is keyed by statistics kind, and the inner map holds that kind's
        // parameters. Both start empty and are filled only by initializeOptions.
        Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options = Maps.newHashMap();
        HashMap<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map = Maps.newHashMap();

        String libPath = context.get(ArgumentDeclaration.PATH_ARGUMENT);
        String indexName = context.get(ArgumentDeclaration.TARGET_ARGUMENT);
        // The database name is read with getRequired, unlike the optional output file, which may
        // come back null.
        String databaseName = context.getRequired(OptionDeclaration.DBNAME_OPTION);
        String output = context.get(OptionDeclaration.OUTPUTFILE_OPTION);

        initializeOptions(context, options, map);

        userAction.indexOperation(session, databaseName, libPath, indexName, options, output, false);
    }

    /**
     * Implementations must put the inner map into options themselves; performAction never inserts
     * it.
     */
    abstract void initializeOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map);

}
