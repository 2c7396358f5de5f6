/*
 * Statistics command that requests the MultiPath index blacklist statistic through the shared
 * IndexStatisticsCommand flow, optionally narrowed to one LSN.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class BlacklistStatisticsCommand extends IndexStatisticsCommand {

   public BlacklistStatisticsCommand() {
      super("print MultiPath index blacklists info");
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
      addValueOption(OptionDeclaration.STATISTICS_BL_LSN, "print all blacklists with the specified lsn");
   }

   /**
    * The LSN parameter is added only when the option is given. The map is still always registered
    * under STATISTICS_INDEX_BLACKLISTS, so the statistic is requested either way, with an empty
    * map when there is no LSN.
    */
   @Override
   void addStatisticsOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
      String lsn = context.getOptionValue(OptionDeclaration.STATISTICS_BL_LSN);
      if(lsn != null) {
         map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_BLACKLISTS_LSN, lsn);
      }
      options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS, map);
   }

   @Override
   String getCommandName() {
      return  "statistics-bl";
   }
}
