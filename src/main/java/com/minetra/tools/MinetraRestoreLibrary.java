/*
 * Command-line tool that restores selected libraries of a database from a backup. run reads the
 * required bootstrap path, the optional input file, the overwrite flag and the optional list of
 * library paths. It hands them all to userAction.restoreLibrary.
 */
package com.minetra.tools;

import java.util.List;

public class MinetraRestoreLibrary extends MinetraCommandLineTool {
  public MinetraRestoreLibrary() {
    super("restore one library or multiple libraries within a database from a backup");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addRequiredValueOption(OptionDeclaration.FEDERATION_OPTION, "new bootstrap file path");
    addValueOption(OptionDeclaration.INPUTFILE_OPTION, "input file (leave empty to read stdin)");
    addBooleanOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite data files if they exist");
    addOptionalListArgument(ArgumentDeclaration.PATH_ARGUMENT, "path of libraries to restore");
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void run(CommandContext context) throws Exception {
    String filename = context.get(OptionDeclaration.INPUTFILE_OPTION);
    String bootstrap = context.getRequired(OptionDeclaration.FEDERATION_OPTION);
    boolean overwrite = context.isEnabled(OptionDeclaration.OVERWRITE_OPTION);
    List<String> paths = context.getOptionalStringListArgument(ArgumentDeclaration.PATH_ARGUMENT);

    // The input file name is passed on even when it is null, and the last argument is always null.
    userAction.restoreLibrary(filename, bootstrap, overwrite, paths, null);
  }

  @Override
  String getCommandName() {
    return "restore-library";
  }
}
