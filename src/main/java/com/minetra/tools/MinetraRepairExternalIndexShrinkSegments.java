/*
 * Command that shrinks segments no longer referenced by an index. It registers the shrink-segments
 * option with an empty parameter map, so the index is identified only by the library path and
 * index name passed to indexOperation.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;

import java.util.Map;

public class MinetraRepairExternalIndexShrinkSegments extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexShrinkSegments() {
    super("shrinks any segments which are non longer reference by the MultiPath index");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_INDEX_SHRINK_SEGMENTS, map);
  }

  @Override
  String getCommandName() {
    return "repair-shrinksegments";
  }

}
