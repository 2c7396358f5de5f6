/*
 * Marks the index usable or unusable, storing the choice as a "true" or "false" string in the
 * parameter map filed under the set-usable option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class SetUsableCommand extends IndexRepairCommand {

  public SetUsableCommand() {
    super("set MultiPath index usable");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addFlagOption(OptionDeclaration.UNUSABLE_OPTION, "set MultiPath index to be unusable");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    // The flag names the unusable state, so its value is inverted: no flag stores "true" and the
    // flag stores "false".
    boolean setUsable = !context.getBooleanOption(OptionDeclaration.UNUSABLE_OPTION);
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_SET_USABLE, Boolean.toString(setUsable));
    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SET_USABLE, map);
  }

  @Override
  String getCommandName() {
    return "repair-set-usable";
  }
}
