package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;

/**
 * Task that does a backup on an xDB.
 */
public class Backup extends MinetraTask {

  private boolean incremental;
  private boolean keeplogfiles;
  private boolean standalone;
  private boolean overwrite;
  private String file;

  /**
   * @return zip file to backup to
   */
  public String getFile() {
    return this.file;
  }

  /**
   * @param file where to place the backup
   */
  public void setFile(
    final String file
  ) {
    this.file = file;
  }

  /**
   * @param overwrite if true, overwrite any existing backup file
   */
  public void setOverwrite(
    final boolean overwrite
  ) {
    this.overwrite = overwrite;
  }

  public boolean getOverwrite() {
    return this.overwrite;
  }

  public boolean isIncremental() {
    return this.incremental;
  }

  public void setIncremental(
    final boolean incremental
  ) {
    this.incremental = incremental;
  }

  public boolean isKeeplogfiles() {
    return this.keeplogfiles;
  }

  public void setKeeplogfiles(
    final boolean keeplogfiles
  ) {
    this.keeplogfiles = keeplogfiles;
  }

  public boolean isStandalone() {
    return this.standalone;
  }

  public void setStandalone(
    final boolean standalone
  ) {
    this.standalone = standalone;
  }

  @Override
  public void minetraExecute(
    final Database database
  ) {
    require(this.getFile(), "file");

    // option flags: 1 incremental, 2 keep log files, 4 standalone
    int options = 0;

    if (this.isIncremental()) {
      // Plain assignment is enough because options is still zero. Incremental plus standalone
      // gives 1 | 4 = 5; all three flags give 7.
      options = 1;
    }

    if (this.isKeeplogfiles()) {
      options |= 2;
    }

    if (this.isStandalone()) {
      options |= 4;
    }

    userAction.backup(this.getSession(), this.getFile(), options, this.getOverwrite(), null);
  }
}
