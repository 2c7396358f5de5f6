/*
 * Builds the request that removes one black node from the index. It takes a required node id and
 * an optional lsn, stores them with the library path in the parameter map, and files the map under
 * the remove-black-node option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.error.MinetraException;

import java.util.Map;

public class RemoveBlackNodeCommand extends IndexRepairCommand {

  public RemoveBlackNodeCommand() {
    super("remove black node from MultiPath index");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();
    addRequiredValueOption(OptionDeclaration.REPAIR_REMOVE_BLACKNODE, "blacknode id value (must be long type)");
    addValueOption(OptionDeclaration.REPAIR_NODE_LSN, "lsn of the node to delete");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);
    String nodeVal = context.getOptionValue(OptionDeclaration.REPAIR_REMOVE_BLACKNODE);
    // A missing id raises an invalid-parameter error before anything is put into the options map,
    // though the library path has already been written to the parameter map.
    if (nodeVal == null) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "nodeid should be specified");
    }

    String lsnVal = context.getOptionValue(OptionDeclaration.REPAIR_NODE_LSN);

    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE, nodeVal);
    // When the lsn option is absent, its entry is left out of the map rather than stored as null.
    if (lsnVal != null) {
      map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_LSN, lsnVal);
    }

    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_BLACKNODE, map);
  }

  @Override
  String getCommandName() {
    return "repair-removeblacknode";
  }
}
