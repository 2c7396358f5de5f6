/*
 * Requests a merge of sub-indexes, choosing between a clean and a final merge from two flags. The
 * parameter map is filed untouched under the chosen repair option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.error.MinetraException;

import java.util.Map;

public class MergeRepairCommand extends IndexRepairCommand {

  public MergeRepairCommand() {
    super("merge MultiPath index ");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addFlagOption(OptionDeclaration.REPAIR_CLEAN_MERGE, "perform clean merge of subindexes");
    addFlagOption(OptionDeclaration.REPAIR_FINAL_MERGE, "perform final merge of subindexes");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    String cleanMerge = context.getOptionValue(OptionDeclaration.REPAIR_CLEAN_MERGE);
    String finalMerge = context.getOptionValue(OptionDeclaration.REPAIR_FINAL_MERGE);

    // At least one flag must be given; an absent flag reads as a null value here.
    if ((cleanMerge == null) && (finalMerge == null)) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "clean or final merge should be specified");
    }

    // When both flags are given the clean merge wins and the final one is ignored, so only one
    // option entry is added.
    MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions option = cleanMerge != null ? MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_CLEAN_SUB_INDEXES : MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_MERGE_FINAL_SUB_INDEXES;

    options.put(option, map);
  }

  @Override
  String getCommandName() {
    return "repair-merge";
  }
}
