/*
 * Command that adds a black node to an index. The required node id value and the library path are
 * placed in the parameter map under the add-black-node repair option.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.error.MinetraException;

import java.util.Map;

public class MinetraRepairExternalIndexAddBlackNode extends MinetraRepairExternalIndex {

  public MinetraRepairExternalIndexAddBlackNode() {
    super("add black node to MultiPath index");
  }

  @Override
  protected void initArgumentDeclarations() {
   super.initArgumentDeclarations();
   // The option is declared required, yet initializeOptions still checks for null. A missing value
   // therefore fails with INVALID_PARAMETER before indexOperation is reached.
   this.addRequiredValueOption(OptionDeclaration.REPAIR_ADD_BLACKNODE,
       "blacknode id value (must be long type)");
  }

  @Override
  void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map, String libPath) {
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_LIBRARY, libPath);
    String nodeVal = context.get(OptionDeclaration.REPAIR_ADD_BLACKNODE);
    if(nodeVal == null)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "nodeid should be specified");
    // The id is stored as the raw option string. Nothing here checks that it is a long, despite
    // what the option text says.
    map.put(DatabaseConsistencyCheckerParams.REPAIR_INDEX_BLACKNODE_VALUE, nodeVal);
    options.put(DatabaseRepairOptions.REPAIR_LUCENE_ADD_BLACKNODE, map);
  }

  @Override
  String getCommandName() {
    return "repair-addblacknode";
  }

}
