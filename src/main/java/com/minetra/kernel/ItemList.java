package com.minetra.kernel;

/**
 * Doubly linked list of pages that can be kept in FIFO order.
 * Pages can only be added at the end and removed anywhere.
 */
final class ItemList
{
  private CachedPage head;
  private CachedPage tail;

  // Constructor.
  ItemList()
  {
  }

  /**
   * Append an item at the end of the list.
   */
  synchronized void append(CachedPage item)
  {
    // The queued flag is set on append and cleared by remove.
    item.setQueued(true);
    if (tail == null) {
      head = item;
    } else {
      item.setPrev(tail);
      tail.setNext(item);
    }
    tail = item;
  }

  synchronized CachedPage getHead()
  {
    return head;
  }

  /**
   * Remove an item from the list.
   * ASSERT the item is in the list, otherwise bad things can happen.
   */
  synchronized void remove(CachedPage item)
  {
    // Neighbours are read before the item's links are cleared; relinking uses these copies.
    CachedPage prev = item.getPrev();
    CachedPage next = item.getNext();
    item.setPrev(null);
    item.setNext(null);

    // A null prev means the item is the head, and a null next means it is the tail.
    if (prev == null) {
      assert(head == item);
      head = next;
    } else {
      prev.setNext(next);
    }

    if (next == null) {
      assert(tail == item);
      tail = prev;
    } else {
      next.setPrev(prev);
    }

    // With its links cleared, the item can be appended again.
    item.setQueued(false);
  }

  synchronized boolean isEmpty()
  {
    return head == null;
  }
}
