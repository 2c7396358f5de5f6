/*
 * Command that checks index blacklists and can optionally fix them. Two boolean options are read
 * as strings and default to "false" when absent. Fixing is only allowed together with the
 * duplicate check. Both flag strings and the library path go under the check-and-fix-blacklists
 * option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.error.MinetraException;

import java.util.Map;

public class MinetraRepairExternalIndexBlacklists extends MinetraRepairExternalIndex {
  public MinetraRepairExternalIndexBlacklists() {
    super("repair MultiPath index blacklists");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    this.addBooleanOption(OptionDeclaration.REPAIR_CHECK_DUPLICATE_NODES,
        "check duplicate blacklists (required for blacklists fixing)");
    this.addBooleanOption(OptionDeclaration.REPAIR_EXT_INDEX_STRUCTURE,
        "fix blacklists (xPlore specific option)");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map,
      String libPath) {
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);
    // context.get returns null for an absent option, so null becomes "false". The string, not the
    // parsed boolean, is what gets stored in the map later.
    String repair = context.get(OptionDeclaration.REPAIR_EXT_INDEX_STRUCTURE);
    if(repair == null)
      repair = "false";
    // Boolean.valueOf ignores case and yields false for anything other than "true", so a value
    // such as "yes" counts as off.
    boolean repairVal = Boolean.valueOf(repair);
    String checkDups = context.get(OptionDeclaration.REPAIR_CHECK_DUPLICATE_NODES);
    if(checkDups == null)
      checkDups = "false";
    boolean checkDupsVal = Boolean.valueOf(checkDups);
    // Fixing requires the duplicate check. With fix on and check off, this throws. With check on
    // alone, the command only checks. With both off, it passes through to indexOperation.
    if(repairVal && !checkDupsVal)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "we have to check duplicates before repairing blacklists");
    map.put(DatabaseConsistencyCheckerParams.REPAIR_PERFORM_FIX_ACTIVITIES, repair);
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY, checkDups);
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-blacklists";
  }
}
