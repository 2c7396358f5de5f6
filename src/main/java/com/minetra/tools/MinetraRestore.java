/*
 * Command-line tool that restores a whole federation from a backup stream read from a named file
 * or from standard input. run gathers the bootstrap path, the overwrite flag and the mapper choice
 * from the parsed options. It builds a callback that gives every overwrite question the same
 * answer from that flag. It then passes the input channel to the federation factory's
 * restoreFederation.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MinetraRestore extends MinetraCommandLineTool {

  public MinetraRestore() {
    super("restore a complete federation from a backup");
  }

  @Override
  boolean isOperatingDirectlyOnFederationFile() {
    return true;
  }
  
  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption(OptionDeclaration.FEDERATION_OPTION, "new bootstrap file path");
    addBooleanOption(OptionDeclaration.OVERWRITE_OPTION, "overwrite data files if they exists");
    addValueOption(OptionDeclaration.INPUTFILE_OPTION, "input file (leave empty to read stdin)");
    addBooleanOption(OptionDeclaration.RELATIVE_MAPPER_OPTION,"maps restored paths in relations to the bootstrap file");
    addValueOption(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION,"maps restored paths in relations to paths in provided path");
  }

  @Override
  protected void run(final CommandContext context) throws Exception {
    MinetraFederationFactoryIf.PathMapper mapper = null;
    String filename = context.get(OptionDeclaration.INPUTFILE_OPTION);
    // With no input file option, the stream wraps the process's standard input descriptor, so a
    // backup can be piped in.
    FileInputStream input = filename == null 
                            ? new FileInputStream(FileDescriptor.in)
                            : new FileInputStream(filename);
    String bootstrap = context.get(OptionDeclaration.FEDERATION_OPTION);           
    final boolean overwrite = context.isEnabled(OptionDeclaration.OVERWRITE_OPTION);
    String configurableMapperPath = context.get(OptionDeclaration.CONFIGURABLE_MAPPER_OPTION);
    boolean relativeMapper = context.isEnabled(OptionDeclaration.RELATIVE_MAPPER_OPTION);
    MinetraRestoreCallbackIf restoreCallback = new MinetraRestoreCallbackIf() {

      // The file path is ignored, so every data file gets the same answer from the overwrite
      // option.
      public boolean overwrite(String fullFilePath) {
        return overwrite;
      }

    };
    
    MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
    
    // The two mappers exclude each other, but an empty configurable path counts as absent, so the
    // relative option combined with an empty configurable path still passes this check.
    if(relativeMapper && configurableMapperPath != null && !configurableMapperPath.isEmpty()){
      throw new MinetraToolException("Cannot restore federation using both a relative and configurable mapper");
    }
    
    if(relativeMapper){
      mapper = factory.getRelativePathMapper();
    }
    if(configurableMapperPath != null && !configurableMapperPath.isEmpty()){
      mapper = factory.getConfigurablePathMapper(configurableMapperPath);
    }
    
    // The mapper is null when neither mapper option is set, and the bootstrap may be null because
    // its option is not required here.
    factory.restoreFederation(input.getChannel(), bootstrap, mapper, restoreCallback);
  }

  @Override
  String getCommandName() {
    return "restore";
  }

}
