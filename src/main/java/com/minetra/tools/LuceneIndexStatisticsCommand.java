/*
 * Builds the statistics-li command, which asks for overall information about one subindex.
 * addCommonOptions declares a required subindex name and four optional values.
 * addStatisticsOptions reads them back from the CommandContext, writes them into the parameter map
 * it is given and then registers that map under a single statistics option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class LuceneIndexStatisticsCommand extends IndexStatisticsCommand {

   public LuceneIndexStatisticsCommand() {
      super("print subindex specific information");
   }

   @Override
   protected void addCommonOptions() {
      super.addCommonOptions();
      // The subindex name is the only required value; the four below are optional and may come
      // back null.
      addRequiredValueOption(OptionDeclaration.STATISTICS_LI_SUBINDEX_NAME, "subindex internal name");
      // The help text pairs query with query field and node id with field name, yet each value is
      // read and stored on its own, with no check that its partner is set.
      addValueOption(OptionDeclaration.STATISTICS_LI_QUERY, "lucene syntax query, together with --queryfield");
      addValueOption(OptionDeclaration.STATISTICS_LI_QUERY_FIELD, "query field, lucene field name");
      addValueOption(OptionDeclaration.STATISTICS_LI_NODEID, "node id, together with --fieldname to get its stored value");
      addValueOption(OptionDeclaration.STATISTICS_LI_FIELDNAME, "field name, which is specified as returning_contents, e.g. /dmftsecurity/acl_name/");
   }

   /**
    * Writes into the caller's map rather than a new one, so entries already in it are kept unless
    * a key here overwrites them. With subindex name s and query q given, the map gains
    * STATISTICS_INDEX_NAME=s and STATISTICS_QUERY=q and nothing else.
    */
   @Override
   void addStatisticsOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map) {
      String query       = context.getOptionValue(OptionDeclaration.STATISTICS_LI_QUERY);
      String queryField  = context.getOptionValue(OptionDeclaration.STATISTICS_LI_QUERY_FIELD);
      String nodeid      = context.getOptionValue(OptionDeclaration.STATISTICS_LI_NODEID);
      String fieldName   = context.getOptionValue(OptionDeclaration.STATISTICS_LI_FIELDNAME);
      // The subindex name is put even when the option is absent, so this key is always present,
      // possibly with a null value.
      String subIndexName = context.getOptionValue(OptionDeclaration.STATISTICS_LI_SUBINDEX_NAME);

      map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_INDEX_NAME, subIndexName);

      // The other parameters are added only when given, so their keys are missing rather than
      // null.
      if(query != null) {
         map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERY, query);
      }
      if(queryField != null) {
         map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_QUERYFIELD, queryField);
      }
      if(nodeid != null) {
         map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_NODEID, nodeid);
      }
      if(fieldName != null) {
         map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.STATISTICS_FIELDNAME, fieldName);
      }
      // Only the overall-info option is requested, and every parameter above travels in its map.
      options.put(MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions.STATISTICS_INDEX_LIST_OVERALL_INFO, map);
   }

   @Override
   String getCommandName() {
      return "statistics-li";
   }
}
