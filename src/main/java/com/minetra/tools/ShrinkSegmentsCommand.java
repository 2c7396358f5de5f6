/*
 * Requests the shrink-segments repair for the index by filing the parameter map it is given,
 * unchanged and without a library path, under the shrink-segments option. It adds no options
 * beyond the base class.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

import java.util.Map;

public class ShrinkSegmentsCommand extends IndexRepairCommand {

  public ShrinkSegmentsCommand() {
    super("shrinks any segments which are non longer reference by the MultiPath index");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-shrinksegments";
  }
}
