/*
 * Command that removes a black node from an index. The node is identified by a required id and an
 * optional lsn, which go with the library path under the remove-black-node option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.error.MinetraException;

import java.util.Map;

public class MinetraRepairExternalIndexRemoveBlackNode extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexRemoveBlackNode() {
    super("remove black node from MultiPath index");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    this.addRequiredValueOption(OptionDeclaration.REPAIR_REMOVE_BLACKNODE,
        "blacknode id value (must be long type)");
    this.addValueOption(OptionDeclaration.REPAIR_NODE_LSN,
        "lsn of the node to delete");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);
    String nodeVal = context.get(OptionDeclaration.REPAIR_REMOVE_BLACKNODE);
    // The null check backs up the required declaration, so a missing id fails with
    // INVALID_PARAMETER.
    if(nodeVal == null)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "nodeid should be specified");
    String lsnVal = context.get(OptionDeclaration.REPAIR_NODE_LSN);
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE, nodeVal);
    // The lsn entry is added only when given. The map therefore holds either two entries (path and
    // id) or three (path, id and lsn).
    if(lsnVal != null)
      map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_LSN, lsnVal);
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_REMOVE_BLACKNODE, map);
  }

  @Override
  String getCommandName() {
    return "repair-removeblacknode";
  }
}
