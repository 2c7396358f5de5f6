/*
 * Restores one or more libraries of a database from a backup. It reads the input file, bootstrap
 * path, overwrite flag and optional library paths, then passes them to the user actions' library
 * restore.
 */
package com.minetra.tools;

import java.util.List;

public class RestoreLibraryCommand extends CommandLineClient {

  public RestoreLibraryCommand() {
    super("restore one library or multiple libraries within a database from a backup");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addRequiredValueOption(OptionDeclaration.FEDERATION_OPTION, "new bootstrap file path");
    addValueOption(OptionDeclaration.INPUTFILE_OPTION, "input file (leave empty to read stdin)");
    addFlagOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite data files if they exist");

    addOptionalVariableArgument(ArgumentDeclaration.PATH_ARGUMENT, "path of libraries to restore");
  }

  @Override
  protected void execute(CommandContext context) throws Exception {
    String filename = context.getOptionValue(OptionDeclaration.INPUTFILE_OPTION);
    // The bootstrap path is declared and fetched as required. A null input file name is passed on
    // unchanged.
    String bootstrap = context.getRequiredOption(OptionDeclaration.FEDERATION_OPTION);
    boolean overwrite = context.getBooleanOption(OptionDeclaration.OVERWRITE_OPTION);
    // The path argument is optional and variable, so this list may hold any number of library
    // paths.
    List<String> paths = context.getArgumentValues(ArgumentDeclaration.PATH_ARGUMENT);

    // The final argument of the restore call is always null here.
    createUserActions(context).restoreLibrary(filename, bootstrap, overwrite, paths, null);
  }

  @Override
  String getCommandName() {
    return "restore-library";
  }
}
