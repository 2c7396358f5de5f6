/*
 * Command that repairs an index's file mappings. It registers the check-and-fix-file-mapping
 * option with an empty parameter map, so not even the library path goes into the map.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;

import java.util.Map;

public class MinetraRepairExternalIndexFileMappings extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexFileMappings() {
    super("repair MultiPath index file mappings");
  }

  @Override
  protected void initArgumentDeclarations() {
    // Only the base path and index-name arguments are declared; nothing is added here.
    super.initArgumentDeclarations();
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_CHECK_AND_FIX_FILE_MAPPING, map);
  }

  @Override
  String getCommandName() {
    return "repair-mappings";
  }
}
