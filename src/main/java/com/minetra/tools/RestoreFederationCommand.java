/*
 * Restores a whole federation from a backup stream read from a file or from standard input,
 * writing a new bootstrap file. Options are read first, then a path mapper is chosen from the
 * factory. The stream's channel, bootstrap path, mapper and overwrite callback are then handed to
 * the factory's restore in a single call.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class RestoreFederationCommand extends CommandLineClient {

  public RestoreFederationCommand() {
    super("restore a complete federation from a backup");
  }

  @Override
  boolean usesFederation() {
    return true;
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addValueOption(OptionDeclaration.FEDERATION_OPTION, "new bootstrap file path");
    addFlagOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite data files if they exists");

    addValueOption(OptionDeclaration.INPUTFILE_OPTION, "input file (leave empty to read stdin)");
    addFlagOption(OptionDeclaration.RELATIVE_MAPPER_OPTION, "Ignore original paths. Use basenames only");
    addValueOption(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION, "Use paths from mapper file. For unmapped paths, use basenames only");
  }

  @Override
  protected void execute(CommandContext context) throws Exception {
    MinetraFederationFactoryIf.PathMapper mapper = null;

    String filename = context.getOptionValue(OptionDeclaration.INPUTFILE_OPTION);
    // With no input file name, the backup is read from the process's standard input through its
    // file descriptor.
    FileInputStream input = filename == null ? new FileInputStream(FileDescriptor.in) : new FileInputStream(filename);

    String bootstrap = context.getOptionValue(OptionDeclaration.FEDERATION_OPTION);
    boolean overwrite = context.getBooleanOption(OptionDeclaration.OVERWRITE_OPTION);
    String configurableMapperPath = context.getOptionValue(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION);
    boolean relativeMapper = context.getBooleanOption(OptionDeclaration.RELATIVE_MAPPER_OPTION);

    // The callback gives the same answer for every file path: the overwrite flag read once from
    // the command line.
    MinetraRestoreCallbackIf restoreCallback = new MinetraRestoreCallbackIf() {
        @Override
        public boolean overwrite(String fullFilePath) {
          return overwrite;
        }
    };
    
    MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
    
    // An empty mapper path counts as absent, so only a non-empty path given together with the
    // relative flag is rejected.
    if (relativeMapper && configurableMapperPath != null && !configurableMapperPath.isEmpty()) {
        throw new MinetraToolException("Cannot restore federation using both a relative and configurable mapper");
    }
    
    if (relativeMapper) {
        mapper = factory.getRelativePathMapper();
    }
    
    // If neither mapper is requested, mapper stays null when it is passed to the restore.
    if (configurableMapperPath != null && !configurableMapperPath.isEmpty()) {
        mapper = factory.getConfigurablePathMapper(configurableMapperPath);
    }
    
    factory.restoreFederation(input.getChannel(), bootstrap, mapper, restoreCallback);
  }

  @Override
  String getCommandName() {
    return "restore";
  }
}
