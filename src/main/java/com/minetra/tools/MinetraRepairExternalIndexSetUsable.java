/*
 * Command that marks an index usable, or unusable when the unusable option is enabled. The chosen
 * state is stored as the string "true" or "false" under the set-usable option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;

import java.util.Map;

public class MinetraRepairExternalIndexSetUsable extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexSetUsable() {
    super("set MultiPath index usable");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    this.addBooleanOption(OptionDeclaration.UNUSABLE_OPTION,
        "set MultiPath index to be unusable");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    // The flag is inverted. With the unusable option absent, setUsable is true; with it enabled,
    // it is false. One command thus covers both directions.
    boolean setUsable = !context.isEnabled(OptionDeclaration.UNUSABLE_OPTION);
    map.put(DatabaseConsistencyCheckerParams.REPAIR_PERFORM_SET_USABLE, Boolean.toString(setUsable));
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SET_USABLE, map);
  }

  @Override
  String getCommandName() {
    return "repair-set-usable";
  }
}
