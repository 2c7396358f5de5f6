/*
 * Declares seven on/off flags for the statistics command and turns each one that is set into a key
 * of the options map that IndexStatisticsCommand hands to addStatisticsOptions. The flags
 * registered in addCommonOptions are the ones read back from the CommandContext there, so adding a
 * statistic means adding both a flag here and a matching check below. No parameter values are
 * read, and each selected statistic only carries the map it is given.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

/**
 * Each requested statistic is a separate key in the options map.
 */
public class IndexSummaryStatisticsCommand extends IndexStatisticsCommand {

   public IndexSummaryStatisticsCommand() {
      super("print statistics about MultiPath index");
   }

   @Override
   protected void addCommonOptions() {
      // The parent's options are declared first, and the seven flags here are added after them.
      super.addCommonOptions();
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER, "print total number of documents in index");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS, "print MultiPath index parameters");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_LIST, "print MultiPath index entries list");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, "print MultiPath index returnable fields");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO, "print MultiPath index size info");
      addFlagOption(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE, "print MultiPath compression mapping size info");
      addFlagOption(OptionDeclaration.STATISTICS_BLACKLIST, "print MultiPath index blacklists size");
   }

   /**
    * For example, with only the index size and blacklist flags set, options ends up holding
    * exactly two keys, STATISTICS_INDEX_SIZE_INFO and STATISTICS_INDEX_BLACKLISTS.
    */
   @Override
   void addStatisticsOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
      // Every selected option maps to the same, empty parameter map, so a change to it would reach
      // all of them. When no flag is set, the options map stays empty.
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_TOTAL_DOCUMENTS_NUMBER, map);
      }
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS, map);
      }
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_LIST)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_LIST, map);
      }
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, map);
      }
      // The command-line flag and the checker option differ in name here: the flag lacks INDEX,
      // while the enum key has it.
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE, map);
      }
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO, map);
      }
      // The flag STATISTICS_BLACKLIST maps to the plural STATISTICS_INDEX_BLACKLISTS key.
      if(context.getBooleanOption(OptionDeclaration.STATISTICS_BLACKLIST)) {
         options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS, map);
      }
   }

   @Override
   String getCommandName() {
      // Returns the name for this command; the subindex variant in LuceneIndexStatisticsCommand
      // returns statistics-li.
      return "statistics";
   }
}
