package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.error.MinetraException;

/**
 * Rename an xDB MineTra database.
 */
public class RenameDatabase extends MinetraTask {

  /**
   * @param newName
   *  the new name of the database
   */
  public void setDestination(
    final String newName
  ) {
    this.destination  = newName;
  }

  /**
   * @return the destination
   */
  public String getDestination() {
    return this.destination;
  }

  /**
   * New name of the database.
   */
  private String destination;

  /**
   * @see com.minetra.anttasks.MinetraTask#minetraExecute(com.minetra.anttasks.types.Database)
   */
  @Override
  public void minetraExecute(
    final Database database
  ) {
    this.require(this.getDestination(), "destination");

    try {
      final MinetraDatabaseIf databaseRef = this.getDatabase();
      databaseRef.renameDatabase(this.getDestination());
    }
    catch (final MinetraException e) {
      this.handleError(e.getMessage(), e);
    }
  }
}
