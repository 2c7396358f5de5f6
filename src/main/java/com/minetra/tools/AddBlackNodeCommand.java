/*
 * Builds the repair request that adds one black node to the index under a library. It declares a
 * required node id option and, when the base class asks, puts the library path and that id into
 * the shared parameter map. It then files the map under the add-black-node repair option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.error.MinetraException;

import java.util.Map;

public class AddBlackNodeCommand extends IndexRepairCommand {

  public AddBlackNodeCommand() {
    super("add black node to MultiPath index");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addRequiredValueOption(OptionDeclaration.REPAIR_ADD_BLACKNODE, "blacknode id value (must be long type)");
  }

  @Override
  void populateIndexOptions(CommandContext context, Map<MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String>> options, Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> map, String libPath) {
    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);
    String nodeVal = context.getOptionValue(OptionDeclaration.REPAIR_ADD_BLACKNODE);
    // The option is declared required, but the value is checked again here. A missing id therefore
    // fails with an invalid-parameter error before any repair entry is added to the options map.
    if (nodeVal == null) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "nodeid should be specified");
    }

    map.put(MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE, nodeVal);

    options.put(MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions.REPAIR_LUCENE_ADD_BLACKNODE, map);
  }

  @Override
  String getCommandName() {
    return "repair-addblacknode";
  }
}
