/*
 * Sets or removes one metadata entry on the library child found under a configured path, inside
 * the session the surrounding task supplies. Path and key must be set, and value is only read when
 * delete is false.
 */
package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;

/**
 * Add or remove a metadata item of a <code>MinetraLibraryChildIf</code>.
 *
 */
public class AntMetadata extends MinetraTask {
  private String path;
  private String key;
  private String value;
  private Boolean delete = Boolean.FALSE;

  public void setPath(
    final String path
  ) {
    this.path = path;
  }

  public void setKey(
    final String key
  ) {
    this.key = key;
  }

  public void setValue(
    final String value
  ) {
    this.value = value;
  }

  public void setDelete(
    final Boolean delete
  ) {
    this.delete = delete;
  }

  @Override
  public void minetraExecute(
    final Database database
  ) {
    this.require(this.path, "path");
    this.require(this.key, "key");
    // fails fast if delete was set to null
    this.delete.booleanValue();

    final MinetraSessionIf session = this.getSession();
    final MinetraDatabaseIf db = session.getDatabase();
    // Resolves the path from the database root; a null result means nothing exists there.
    final MinetraLibraryChildIf lc = db.getRoot().getByPath(this.path);

    if (lc == null) {
      // Reports error 20005 naming the path before the rollback below.
      this.handleError(20005, this.path);

      // fix dirty session:
      session.rollback();
    }
    else {
      final MinetraMetadataMapIf mt = lc.getMetadata();

      // Unboxes the Boolean: true removes the key, and false stores value under it.
      if (this.delete) {
        mt.remove(this.key);
      }
      else {
        mt.put(this.key, this.value);
      }

      session.commit();
    }
  }
}
