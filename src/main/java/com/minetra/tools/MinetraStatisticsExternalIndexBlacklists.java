/*
 * Statistics command for index blacklists. It adds an optional LSN filter and files the parameter
 * map under STATISTICS_INDEX_BLACKLISTS for the shared base action.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class MinetraStatisticsExternalIndexBlacklists extends MinetraStatisticsExternalIndex {

    public MinetraStatisticsExternalIndexBlacklists( ) {
        super("print MultiPath index blacklists info");
    }

    @Override
    protected void initArgumentDeclarations( ) {
        super.initArgumentDeclarations();
        addValueOption(OptionDeclaration.STATISTICS_BL_LSN, "print all blacklists with the specified lsn");
    }

    @Override
    void initializeOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
        // The LSN is passed on as the raw option string, not parsed. When it is absent the map
        // stays empty but is still registered, so blacklist statistics are requested without an
        // LSN parameter.
        String lsn = context.get(OptionDeclaration.STATISTICS_BL_LSN);
        if (lsn != null) {
            map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_BLACKLISTS_LSN, lsn);
        }

        options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS, map);
    }

    @Override
    String getCommandName( ) {
        return "statistics-bl";
    }

}
