/*
 * Builds the blacklist check-and-repair request from two flags: one decides whether duplicate
 * nodes are checked and one whether blacklists are actually fixed. Both are stored as strings in
 * the parameter map, together with the library path, and the map is filed under the blacklist
 * repair option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.error.MinetraException;

import java.util.Map;

public class BlacklistRepairCommand extends IndexRepairCommand {

  public BlacklistRepairCommand() {
    super("repair MultiPath index blacklists");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addFlagOption(OptionDeclaration.REPAIR_CHECK_DUPLICATE_NODES, "check duplicate blacklists (required for blacklists fixing)");
    addFlagOption(OptionDeclaration.REPAIR_EXT_INDEX_STRUCTURE, "fix blacklists (xPlore specific option)");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);

    String repair = context.getOptionValue(OptionDeclaration.REPAIR_EXT_INDEX_STRUCTURE);
    // An absent flag counts as false. With neither flag given, both parameters are stored as
    // "false" and the request only checks.
    if (repair == null) {
      repair = "false";
    }
    boolean repairVal = Boolean.valueOf(repair);
    String checkDups = context.getOptionValue(OptionDeclaration.REPAIR_CHECK_DUPLICATE_NODES);
    if (checkDups == null) {
      checkDups = "false";
    }
    boolean checkDupsVal = Boolean.valueOf(checkDups);
    // Fixing needs the duplicate check: repair true with check false is rejected before the map is
    // filed, while check alone or both flags together pass.
    if ((repairVal) && (!checkDupsVal)) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "we have to check duplicates before repairing blacklists");
    }
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_PERFORM_FIX_ACTIVITIES, repair);
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_CHECK_DUPLICATE_NODES_CONSISTENCY, checkDups);

    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_BLACKLISTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-blacklists";
  }
}
