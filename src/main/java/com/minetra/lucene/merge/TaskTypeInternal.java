/*
 * Internal task kinds; fromTaskType maps four public types by name and throws AssertionError for
 * others, so CROSS_MERGE and OPTIMIZE are never produced by it.
 */
package com.minetra.lucene.merge;

import com.minetra.index.interfaces.MinetraMultiPathIndexIf;

public enum TaskTypeInternal {
  CLEAN_INDEX,
  CLEAN_BLACK_LIST,
  CLEAN_MERGE,
  FINAL_MERGE,
  CROSS_MERGE,

  OPTIMIZE;

  public static TaskTypeInternal fromTaskType(MinetraMultiPathIndexIf.TaskType type) {
    switch (type) {
    case CLEAN_INDEX:
      return CLEAN_INDEX;
    case CLEAN_BLACK_LIST:
      return CLEAN_BLACK_LIST;
    case CLEAN_MERGE:
      return CLEAN_MERGE;
    case FINAL_MERGE:
      return FINAL_MERGE;
    default:
      throw new AssertionError("Unexpected TaskType: " + type);
    }
  }
}
