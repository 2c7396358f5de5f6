/*
 * Wraps an int version id with equality, hashing and ordering, all by id. The highest int stands
 * for the current version, so it compares at or above every other id.
 */
package com.minetra.core;

public class VersionContext implements Comparable {

  /**
   * Any instance built with this id counts as current, not only CURRENT.
   */
  private static final int CURRENT_VERSION_ID  = 0x7fffffff;
  private static final VersionContext CURRENT = new VersionContext(CURRENT_VERSION_ID);
  private final int versionId;

  public VersionContext(int versionId) {
    this.versionId = versionId;
  }

  public int getVersionId() {
    return versionId;
  }

  public boolean isCurrent() {
    return this.versionId == CURRENT_VERSION_ID;
  }

  public static VersionContext getCurrent() {
    return CURRENT;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + versionId;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class check, so a subclass instance never equals a plain VersionContext with the same
    // id.
    if (getClass() != obj.getClass()) {
      return false;
    }
    VersionContext other = (VersionContext) obj;
    if (versionId != other.versionId) {
      return false;
    }
    return true;
  }

  /**
   * Compares without subtraction, so extreme ids cannot overflow the result.
   */
  public int compareVersion(VersionContext other) {
    return versionId < other.versionId ? -1 : (versionId == other.versionId ? 0 : 1);
  }

  @Override
  public String toString() {
    return "VersionContext [versionId=" + versionId + "]";
  }

  /**
   * Raw Comparable: an argument that is not a VersionContext throws ClassCastException.
   */
  @Override
  public int compareTo(Object other) {
    return compareVersion((VersionContext) other);
  }
  
}
