/*
 * Shared base for commands that read statistics of a single named index in a library. execute
 * collects the library path, index name, database name and optional output file. It then lets the
 * subclass fill the statistics request through addStatisticsOptions and hands everything to the
 * user actions' indexOperation on the open session.
 */
package com.minetra.tools;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.HashMap;
import java.util.Map;

abstract class IndexStatisticsCommand extends SessionTool {

   public IndexStatisticsCommand(String description) {
      super(description, false, "Administrator");
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
      addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT, "full path to a library containing index");
      addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT, "name of the index whose statistics will be displayed");
      addValueOption(OptionDeclaration.OUTPUTFILE_OPTION, "output file (leave empty to write to standard output)");
   }

   @Override
   protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
      // Both maps start empty. The subclass receives them together and decides which parameters go
      // into map and under which statistics option map is stored in options.
      Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options = Maps.newHashMap();
      HashMap<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map = Maps.newHashMap();

      String libPath = context.getArgument(ArgumentDeclaration.PATH_ARGUMENT);
      String indexName = context.getArgument(ArgumentDeclaration.TARGET_ARGUMENT);
      String databaseName = context.getRequiredOption(OptionDeclaration.DBNAME_OPTION);
      String output = context.getOptionValue(OptionDeclaration.OUTPUTFILE_OPTION);

      addStatisticsOptions(context, options, map);
      createUserActions(context).indexOperation(session, databaseName, libPath, indexName, options, output, false);
   }

   /**
    * Implementations must put map into options themselves, because parameters left only in map are
    * not part of the request.
    */
   abstract void addStatisticsOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options,
         Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map);
}
