package com.minetra.dom.metadata;

import com.minetra.core.VersionContext;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.VersionedNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * An instance of this class is a metadata entry, that is a named information record, containing a value as simple
 * string and suitable for postive and negative compares.
 */
public final class MetadataEntry extends MetadataEntryStore implements MinetraMetadataEntryIf, VersionedNode {

  MetadataEntry(Page page, int slot) {
    super(page, slot);
  }

  @Override
  public MinetraLibraryChildIf getOwnerLibraryChild() {
    return getOwnerObject();
  }

  @Override
  public boolean isVersionable() {
    return getVersionable();
  }

  // A VersionedNode of this DOM: an entry belongs to its library child alone (versions keep their
  // own copies, VersionMetadata), so it is shared by no versions and has no version roots.

  public boolean isVisible() {
    return false;
  }

  public DeletedVersion getFirstRoot() {
    return null;
  }

  public DeletedVersion getLastRoot() {
    return null;
  }

  public VersionContext getVersionContext() {
    return null;
  }

  public boolean isPrivate() {
    return true;
  }

  /**
   * The version this entry was made in; 0 (the current one), no entry of this DOM carries one.
   */
  public int getVersionId() {
    return 0;
  }

  @Override
  public String getKey() {
    return getKeyString();
  }

  @Override
  public String getValue() {
    return getValueString();
  }

  /**
   * Unchecked set value, used in put method. Does not check versionability or if the entry has been checked out.
   *
   * @param lc the library child
   * @param value the new value
   *
   * @return the old value
   */
  String setValueUnchecked(DomBasicLibraryChild lc, String value) {
    // The index entry for the old value is removed before the change and added back after it, so
    // the index never keeps the old value.
    lc.updateMetadataIndexes(this, false);
    String oldValue = getValue();
    setValueString(value);
    if(!getVersionable()) {
      lc.updateVersionMetadataCache(getKey(), value, true);
    }
    lc.updateMetadataIndexes(this, true);
    return oldValue;
  }

  @Override
  public String setValue(String value) {
    DomBasicLibraryChild lc = getOwnerObject();
    if(getVersionable()) {
      lc.checkModificationAllowed();
    }
    lc.checkMetadataKeyIsNotCheckedOut(getKey());
    return setValueUnchecked(lc, value);
  }

  /**
   * Checks if two metadata entries are equal. That is, if both key and value are equal
   *
   * @param o the other metadata entry to check
   *
   * @return true if these two metadata entries are equal
   */
  @Override
  public boolean equals(Object o) {
    // Accepts any Map.Entry, as the Map.Entry contract requires; a null value equals only a null
    // value.
    if(o instanceof Map.Entry) {
      Map.Entry<?, ?> e = (Map.Entry)o;
      if(getKey().equals(e.getKey())) {
        Object value1 = getValue();
        Object value2 = e.getValue();
        if(value1 == null) {
          return value2 == null;
        } else {
          return value1.equals(value2);
        }
      }
    }
    return false;
  }

  /**
   * Returns the hash code of this metadata entry
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {
    Object value = getValue();
    // Matches the Map.Entry contract: key hash XOR value hash, with 0 for a null value.
    return getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
  }
}
