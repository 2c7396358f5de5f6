/*
 * Command that repairs the segments of an index. It registers the segments repair option with an
 * empty parameter map, so only the base path and index name reach indexOperation.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;

import java.util.Map;

public class MinetraRepairExternalIndexSegments extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexSegments() {
    super("repair MultiPath index segments");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_INDEXES_SEGMENTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-segments";
  }
}
