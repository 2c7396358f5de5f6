/*
 * Requests the index segment repair by filing the parameter map it is handed, unchanged and
 * without a library path, under the segments repair option. It declares no options beyond the base
 * class.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class SegmentsRepairCommand extends IndexRepairCommand {

  public SegmentsRepairCommand() {
    super("repair MultiPath index segments");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEXES_SEGMENTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-segments";
  }
}
