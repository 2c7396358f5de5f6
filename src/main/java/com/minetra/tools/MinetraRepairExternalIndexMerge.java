/*
 * Command that merges the sub-indexes of an index in one of two modes. The mode is chosen by which
 * boolean option is present. No library path is put in the parameter map, which stays empty.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.error.MinetraException;

import java.util.Map;

public class MinetraRepairExternalIndexMerge extends MinetraRepairExternalIndex {
  public MinetraRepairExternalIndexMerge() {
    super("merge MultiPath index ");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    this.addBooleanOption(OptionDeclaration.REPAIR_CLEAN_MERGE,
        "perform clean merge of subindexes");
    this.addBooleanOption(OptionDeclaration.REPAIR_FINAL_MERGE,
        "perform final merge of subindexes");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    String cleanMerge = context.get(OptionDeclaration.REPAIR_CLEAN_MERGE);
    String finalMerge = context.get(OptionDeclaration.REPAIR_FINAL_MERGE);
    // At least one mode must be given. With neither option present, the command fails before
    // indexOperation runs.
    if(cleanMerge == null && finalMerge == null)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "clean or final merge should be specified");
    DatabaseRepairOptions option;
    // Only presence is tested, not the value. When both options are given, the clean merge is
    // chosen and the final option is ignored.
    if(cleanMerge != null)
      option = DatabaseRepairOptions.REPAIR_MERGE_CLEAN_SUB_INDEXES;
    else
      option = DatabaseRepairOptions.REPAIR_MERGE_FINAL_SUB_INDEXES;
    options.put(option, map);
  }

  @Override
  String getCommandName() {
    return "repair-merge";
  }
}
