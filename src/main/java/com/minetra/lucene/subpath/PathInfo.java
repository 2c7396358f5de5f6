/*
 * Wraps a sub-path string and parses it into path steps once, when they are first asked for, then
 * caches them. Comparison and hashing use only the string, so two infos with the same path match
 * in sets and maps whether or not either has been parsed.
 */
package com.minetra.lucene.subpath;

import com.minetra.index.interfaces.PathStep;

/**
 * A configured sub-path: the path string and its parsed path steps. The steps are parsed on the
 * first request; equality and hash code use the path string alone.
 */
public final class PathInfo {

  private final String path;

  /**
   * Null until getPathSteps runs.
   */
  private Iterable<PathStep> steps;

  public PathInfo(String path) {
    this.path = path;
  }

  public String getPath() {
    return this.path;
  }

  /**
   * The steps of {@link #getPath()}, parsed with {@link SubPathUtils#parseSteps(String)} on the
   * first call.
   */
  public Iterable<PathStep> getPathSteps() {
    if (this.steps == null) {
      this.steps = SubPathUtils.parseSteps(this.path);
    }
    return this.steps;
  }

  /**
   * Returns the same cached steps as getPathSteps.
   */
  public Iterable<PathStep> getParsedPath() {
    return getPathSteps();
  }

  @Override
  public boolean equals(Object o) {
    // The class is final, so only PathInfo objects can compare equal.
    if (!(o instanceof PathInfo)) {
      return false;
    }
    return this.path.equals(((PathInfo) o).path);
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }

  @Override
  public String toString() {
    return this.path;
  }
}
