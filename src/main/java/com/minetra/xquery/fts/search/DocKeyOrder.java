package com.minetra.xquery.fts.search;

import com.minetra.core.util.HeapPriorityQueue;

/**
 * Orders clause cursors by their document key, smallest key first.
 */
final class DocKeyOrder extends HeapPriorityQueue {
  
  /**
   * Only a strictly smaller key sorts first; equal keys leave in heap order.
   */
  public boolean lessByKey(ClauseCursor ss1, ClauseCursor ss2) {
      return ss1.currentKey < ss2.currentKey;
  }
  
  public boolean lessThan(Object a, Object b){
      return lessByKey((ClauseCursor) a, (ClauseCursor) b);
  }
  
}
