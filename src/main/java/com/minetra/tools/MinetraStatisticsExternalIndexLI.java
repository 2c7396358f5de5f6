/*
 * Statistics command for one subindex. It declares a required subindex name plus four optional
 * values: query, query field, node id and field name. It copies whichever are given into the
 * parameter map and files that map under STATISTICS_INDEX_LIST_OVERALL_INFO for the base class to
 * pass on.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class MinetraStatisticsExternalIndexLI extends MinetraStatisticsExternalIndex {

    public MinetraStatisticsExternalIndexLI( ) {
        super("print subindex specific information");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();
        // Declared as a required value option, so the name read in initializeOptions is put into
        // the map without a null check.
        addRequiredValueOption(OptionDeclaration.STATISTICS_LI_SUBINDEX_NAME, "subindex internal name");
        addValueOption(OptionDeclaration.STATISTICS_LI_QUERY, "overall information query");
        addValueOption(OptionDeclaration.STATISTICS_LI_QUERY_FIELD, "query field");
        addValueOption(OptionDeclaration.STATISTICS_LI_NODEID, "node id");
        addValueOption(OptionDeclaration.STATISTICS_LI_FIELDNAME, "field name");
    }

    @Override
    void initializeOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
        String query = context.get(OptionDeclaration.STATISTICS_LI_QUERY);
        String queryField = context.get(OptionDeclaration.STATISTICS_LI_QUERY_FIELD);
        String nodeid = context.get(OptionDeclaration.STATISTICS_LI_NODEID);
        String fieldName = context.get(OptionDeclaration.STATISTICS_LI_FIELDNAME);
        String subIndexName = context.get(OptionDeclaration.STATISTICS_LI_SUBINDEX_NAME);

        // The subindex name is stored unconditionally; the four optional values below are added
        // only when present. Example: with only a query given, the map holds STATISTICS_INDEX_NAME
        // and STATISTICS_QUERY and nothing else.
        map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_INDEX_NAME, subIndexName);

        if (query != null) {
            map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY, query);
        }

        if (queryField != null) {
            map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERYFIELD, queryField);
        }

        if (nodeid != null) {
            map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_NODEID, nodeid);
        }

        if (fieldName != null) {
            map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_FIELDNAME, fieldName);
        }

        // Registered after all parameters are in place; the base performAction hands the options
        // map on once this method returns.
        options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LIST_OVERALL_INFO, map);
    }

    @Override
    String getCommandName( ) {
        return "statistics-li";
    }

}
