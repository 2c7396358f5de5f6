/*
 * Prints detailed statistics for a library's index and sub indexes. addCommonOptions declares one
 * flag per kind of statistic, and addRequestedOptions turns the flags that are set into a list of
 * DatabaseStatisticsOptions. execute passes that list to the user actions'
 * libraryStatisticsOperation, together with the library path, the recursion and entry-selection
 * settings and the output file.
 */
package com.minetra.tools;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.List;

public class LibraryStatisticsCommand extends SessionTool {

   public LibraryStatisticsCommand() {
      super("print library index and sub indexes detailed information", false, "Administrator");
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();

      // The argument is optional, so libPath in execute may be null and is passed on unchanged.
      addOptionalArgument(ArgumentDeclaration.PATH_ARGUMENT, "full path to a library on which we wish to get statistics");
      addFlagOption(OptionDeclaration.DETAILS_OPTION, "print information field details");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS, "print MultiPath index parameters: merge state," +
                    " final, last merged date, min lsn, max lsn");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO, "print MultiPath index size: subindex size, number of" +
                    " fields, number of documents, number of terms");
      addFlagOption(OptionDeclaration.STATISTICS_BLACKLIST, "print MultiPath index blacklists size");
      addFlagOption(OptionDeclaration.RECURSIVE_OPTION, "retrieve statistics recursively");
      addFlagOption(OptionDeclaration.ALL_OPTION, "retrieve all entries by default, otherwise only not merged entries");
      addFlagOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS, "print MultiPath index returnable fields");
      addFlagOption(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE, "print MultiPath index compression mapping size");
      addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write to standard output)");
   }

   /**
    * Appends one statistics option per set flag, always in this fixed order whatever the
    * command-line order. For example, the details and blacklist flags give
    * [STATISTICS_INDEX_BLACKLISTS, STATISTICS_INDEX_DETAILS], and with no flags the list stays
    * empty. The recursive, all and output options are read in execute, not here.
    */
   void addRequestedOptions(CommandContext context, List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options) {
      if (context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_PARAMS)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_PARAMS);
      }
      if (context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_SIZE_INFO)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_SIZE_INFO);
      }
      if (context.getBooleanOption(OptionDeclaration.STATISTICS_BLACKLIST)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_BLACKLISTS);
      }
      if (context.getBooleanOption(OptionDeclaration.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LUCENE_RETURNABLE_FIELDS);
      }
      if (context.getBooleanOption(OptionDeclaration.STATISTICS_COMPRESSION_MAPPING_SIZE)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_COMPRESSION_MAPPING_SIZE);
      }
      if (context.getBooleanOption(OptionDeclaration.DETAILS_OPTION)) {
         options.add(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_DETAILS);
      }
   }

   @Override
   String getCommandName() {
      return "statistics-ls";
   }

   @Override
   protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
      List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> options = Lists.newArrayList();

      String libPath = context.getArgument(ArgumentDeclaration.PATH_ARGUMENT);
      String databaseName = context.getRequiredOption(OptionDeclaration.DBNAME_OPTION);
      String output = context.getOptionValue(OptionDeclaration.OUTPUTFILE_OPTION);
      boolean recursive = context.getBooleanOption(OptionDeclaration.RECURSIVE_OPTION);
      // allEntries defaults to true and becomes false only when the option's value is the string
      // false in any case, such as FALSE. A null value or any other text keeps all entries.
      String allEntriesStr = context.getOptionValue(OptionDeclaration.ALL_OPTION);
      boolean allEntries = true;

      if(allEntriesStr != null && "false".equalsIgnoreCase(allEntriesStr)) {
         allEntries = false;
      }

      // options must be filled before the call, since libraryStatisticsOperation receives the list
      // as the set of statistics to print.
      addRequestedOptions(context, options);
      createUserActions(context).libraryStatisticsOperation(session, databaseName, libPath, recursive, allEntries, options, output);
   }
}
