/*
 * Orders terms by current value, then by offset-adjusted position, both ascending, so the heap
 * head is the lowest.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.util.HeapPriorityQueue;

final class TermPositionQueue
    extends HeapPriorityQueue
{
  public boolean comparePositions(TermPosition pp1, TermPosition pp2) {
    if (pp1.docId == pp2.docId) {
      return pp1.position < pp2.position;
    }
    return pp1.docId < pp2.docId;
  }

  @Override
  public boolean lessThan(Object o1, Object o2) {
    return comparePositions((TermPosition) o1, (TermPosition) o2);
  }
}
