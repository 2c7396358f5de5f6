/*
 * Base for command-line tools that repair one external index inside a library. It declares the
 * library path and index name as required arguments. It reads them together with the database name
 * and the optional output file, and lets the subclass fill the repair-option map. It then hands
 * everything to userAction.indexOperation with the last flag set to true. Subclasses supply
 * initializeOptions and the command name, and every one of them runs in repair mode.
 */
package com.minetra.tools;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseRepairOptions;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Map;

abstract class MinetraRepairExternalIndex extends MinetraDBTool {
  public MinetraRepairExternalIndex(String description) {
    super(description, true, "Administrator");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addRequiredArgument(ArgumentDeclaration.PATH_ARGUMENT,
        "full path to library containing index");
    addRequiredArgument(ArgumentDeclaration.TARGET_ARGUMENT,
        "index name to be repaired");
  }

  @Override
  protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
    // Both maps start empty. initializeOptions decides which repair option points at the shared
    // parameter map, and what that map holds.
    Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options = Maps.newHashMap();
    Map<DatabaseConsistencyCheckerParams, String> map = Maps.newHashMap();

    String libPath = context.get(ArgumentDeclaration.PATH_ARGUMENT);
    String indexName = context.get(ArgumentDeclaration.TARGET_ARGUMENT);
    // The database name goes through getRequired. The output file may come back null and is passed
    // on unchanged.
    String databaseName = context.getRequired(OptionDeclaration.DBNAME_OPTION);
    String output = context.get(OptionDeclaration.OUTPUTFILE_OPTION);
    initializeOptions(context, options, map, libPath);
    userAction.indexOperation(session, databaseName, libPath, indexName, options, output, true);
  }

  /**
   * Runs after all arguments are read and before indexOperation. Implementations put their repair
   * option into options, keyed to map. They throw MinetraException to reject a missing or
   * conflicting value before any repair starts.
   */
  abstract void initializeOptions(CommandContext context,
      Map<DatabaseRepairOptions, Map<DatabaseConsistencyCheckerParams, String>> options,
      Map<DatabaseConsistencyCheckerParams, String> map,
      String libPath);

  @Override
  protected boolean isRepairMode() {
    return true;
  }
}
