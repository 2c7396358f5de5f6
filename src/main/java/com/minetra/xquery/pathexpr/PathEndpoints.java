/*
 * Immutable pair holding the first conditional step of a path and, optionally, its last inode step
 * condition. The one-argument constructor leaves the last condition null.
 */
package com.minetra.xquery.pathexpr;

/** holds the first step and the last condition of a path */
public final class PathEndpoints {
  private final ConditionalPathStep firstStep;
  private final InodePathStepCondition lastLook;

  PathEndpoints(ConditionalPathStep firstStep) {
    this(firstStep, null);
  }

  PathEndpoints(ConditionalPathStep firstStep, InodePathStepCondition lastLook) {
    this.firstStep = firstStep;
    this.lastLook = lastLook;
  }

  ConditionalPathStep getFirst() {
    return firstStep;
  }

  InodePathStepCondition getLast() {
    return lastLook;
  }

  @Override public String toString() {
    // Prints each endpoint on its own line, and a missing last condition appears as null.
    StringBuilder sb = new StringBuilder();
    sb.append("first: ").append(firstStep).append("\n").append("last: ").append(lastLook).append("\n");
    return sb.toString();
  }
}
