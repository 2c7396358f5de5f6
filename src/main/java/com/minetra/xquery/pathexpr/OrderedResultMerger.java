package com.minetra.xquery.pathexpr;

import com.minetra.core.util.HeapPriorityQueue;
import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * Result queue ordered by an explicit order criterion
 */
abstract class OrderedResultMerger extends ResultMerger {
  /**
   * order instruction used to compare the keys
   */
  private final OrderInfoHolder orderInstruction;
  
  /**
   * minimal key width to order this block, -1 if not set
   */
  private int minOrderWidth;

  public OrderedResultMerger(OrderInfoHolder orderInstruction) {
    // Queue order comes from the comparator subclass of HeapPriorityQueue.
    super(new OrderedResultComparator(orderInstruction));
    this.orderInstruction = orderInstruction;
    // -1 means no minimum width is set.
    this.minOrderWidth = -1;
  }

  int getMinOrderWidth() {
    return minOrderWidth;
  }

  void setMinOrderWidth(int minOrderWidth) {
    this.minOrderWidth = minOrderWidth;
  }

  @Override
  XQueryValue nextValue() {
    if (isOrdered()) {
      return nextOrdered();
    } else {
      return super.nextValue();
    }
  }

  private XQueryValue nextOrdered() {
    OrderedResultEntry orderedSR = (OrderedResultEntry) priorityResults.peek();
    if (null == orderedSR) {
      return null;
    }
    XQueryValue res = orderedSR.value;
    // Exhausted entries are removed for good. The queue being empty means the merger is done.
    while (res == null) { // skip exhausted results
      priorityResults.poll(); // get rid of it
      orderedSR = (OrderedResultEntry) priorityResults.peek(); // see if there is replacement
      if (orderedSR == null) {
        return null;
      }
      res = orderedSR.value;
    }
    // The key is published before next(), because advancing may change the entry's key.
    orderInstruction.updateKey(orderedSR.key);
    orderedSR.next(); // advance past the returned value
    // The top entry's key changed, so its position in the heap must be restored.
    priorityResults.fixTop(); // restore the queue order after the top entry advanced
    return res;
  }

  static final class OrderedResultComparator extends HeapPriorityQueue {

    private final OrderInfoHolder orderInstruction;

    public OrderedResultComparator(OrderInfoHolder orderInstruction) {
      this.orderInstruction = orderInstruction;
    }

    public boolean compare(QueuedResult v1, QueuedResult v2) {
      OrderedResultEntry lResult = (OrderedResultEntry) v1;
      OrderedResultEntry rResult = (OrderedResultEntry) v2;
      Object lKey = lResult.key;
      Object rKey = rResult.key;
      
      // lessThan is true when the left key sorts first in the order direction, so the first key is
      // always on top.
      int res = orderInstruction.compareKeys(lKey, rKey, orderInstruction.getOrderWidth());
      return res < 0;
    }

    @Override
    public boolean lessThan(Object a, Object b) {
      return compare((QueuedResult)a, (QueuedResult)b);
    }
  }

  /**
   * entry of the result queue, adds a key for the ordering of the result queue
   */
  abstract static class OrderedResultEntry extends QueuedResult {

    protected Object key;
    public OrderedResultEntry(Object key) {
      this.key = key;
    }
    
    /**
     * set key to a new value.
     * 
     * @param key the criteria for ordering
     */
    void setKey(Object key) {
      this.key = key;
    }

  }

}
