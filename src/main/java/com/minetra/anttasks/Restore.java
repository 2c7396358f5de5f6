/*
 * An Ant task that restores a federation from a backup file. execute checks that file and
 * bootstrap are set, opens the backup as a stream and logs the bootstrap name. It then picks an
 * optional path mapper and passes the stream's channel, the bootstrap name and that mapper to the
 * federation factory's restoreFederation.
 */
package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.util.ExceptionHandler;
import com.minetra.core.RestorePathMapper;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.LogPathMapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * ANT task that restores a federation. See {@code com.minetra.core.interfaces.MinetraFederationFactoryIf#restoreFederation}
 */
public final class Restore extends MinetraBaseTask {
  private String file;
  private String bootstrap;
  private boolean relativepath;
  private String configurableMapPath;

  public void setRelativepath(boolean relativepath) {
    this.relativepath = relativepath;
  }

  public boolean getRelativepath() {
    return relativepath;
  }

  public String getConfigurableMapPath() { return configurableMapPath; }

  /**
   * The backup file to restore from.
   */
  public void setFile(
    final String file
  ) {
    this.file = file;
  }

  /**
   * The bootstrap file of the federation to restore to.
   */
  public void setBootstrap(
    final String bootstrap
  ) {
    this.bootstrap = bootstrap;
  }

  public void setConfigurableMapPath(String filePath) { this.configurableMapPath = filePath; }

  @Override
  public void execute()
    throws org.apache.tools.ant.BuildException {
    // Both checks run before the backup is opened, so a missing attribute stops the task before
    // any file access.
    this.require(this.file, "file");
    this.require(this.bootstrap, "bootstrap");

    FileInputStream input = null;

    try {
      input = new FileInputStream(this.file);
    }
    catch (final FileNotFoundException e) {
      // Passes the missing-file error to ExceptionHandler together with the file name.
      new ExceptionHandler().ant(e, this.file);
    }

    final MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();

    this.log(20501, this.bootstrap);

    MinetraFederationFactoryIf.PathMapper pathmapper = null;
    // relativepath takes precedence, so a configured map path is ignored when it is true. If
    // neither is set, or the map path is empty, the mapper passed on stays null.
    if (this.getRelativepath()) {
      pathmapper = new LogPathMapper();
    } else if (getConfigurableMapPath() != null && !getConfigurableMapPath().isEmpty()) {
        try {
          // If the mapper cannot be built, the message is logged and the restore is aborted.
          pathmapper = new RestorePathMapper(configurableMapPath);
        } catch (Exception e) {
          log(e.getMessage());
          throw new org.apache.tools.ant.BuildException(e.getMessage(), e);
        }
    }

    factory.restoreFederation(input.getChannel(), this.bootstrap, pathmapper);
  }
}
