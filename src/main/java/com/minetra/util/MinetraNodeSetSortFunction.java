/*
 * Merges nodes into a list kept in document order, through a ListIterator whose position carries
 * over from one insert to the next. Each node is compared with the node last placed. From there,
 * the iterator walks backwards or forwards until it finds the gap, then adds the node there. A
 * node equal to one already in the list is not added.
 */
package com.minetra.util;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.xpath.NodeSet;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * <p>Helpers that insert nodes into an already sorted list, skipping nodes
 * that are already present.</p>
 */
public final class MinetraNodeSetSortFunction {
  
  private MinetraNodeSetSortFunction() {
  }
  
  public static void insertSorted(DomLocation newNode, ListIterator<DomLocation> target, Comparator<DomLocation> comparator) {
    continueForwards( newNode, target, comparator, true);
  }
  
  public static void sortSet(NodeSet source, ListIterator<DomLocation> target) {

    DomNodeComparator comparator = DomNodeComparator.getInstance();

    DomLocation sourcePointer = source.getFirst();
    DomLocation targetPointer = null;
    
    while ( sourcePointer != null ) {
      // The source node is compared with the last node placed or found. It searches backwards when
      // it is smaller and forwards when it is larger. An equal result means it is the same node,
      // which is skipped.
      int compareResult = comparator.compare(sourcePointer, targetPointer);
      switch ( compareResult ) {
        case (-1):
          targetPointer = continueBackwards(sourcePointer, target, comparator, true);
          break;
        case (1):
          targetPointer = continueForwards(sourcePointer, target, comparator, true);
          break;
        default:
          // ignore
      }
      sourcePointer = source.getNext();
    }
  }
  
  
  /**
   * Steps back until an element smaller than node is found, then steps forward once so add places
   * node just after it. Reaching the start inserts node first.
   */
  private static DomLocation continueBackwards(DomLocation node, ListIterator<DomLocation> target, Comparator<DomLocation> comparator, boolean add) {
    boolean ready = false;
    DomLocation targetNode = null;
    while ( target.hasPrevious() && !ready) {
      targetNode = target.previous();
      int compareResult = comparator.compare(node, targetNode);
      switch ( compareResult ) {
        case (0):
          // node already existed
          return targetNode;
        case (1):
          // ready, correct position found
          target.next();
          ready = true;
          break;
        default:
          // too bad, next iteration it is
      }
    }
    if ( add ) {
      target.add(node);
    }
    return node;
  }

  /**
   * Steps forward until an element larger than node is found, then steps back once so add places
   * node just before it. Reaching the end appends node.
   */
  private static DomLocation continueForwards(DomLocation node, ListIterator<DomLocation> target, Comparator<DomLocation> comparator, boolean add) {
    boolean ready = false;
    DomLocation targetNode = null;
    while ( target.hasNext() && !ready ) {
      targetNode = target.next();
      int compareResult = comparator.compare(node, targetNode);
      switch ( compareResult ) {
        case (-1):
          // ready, correct position found
          target.previous();
          ready = true;
          break;
        case (0):
          // node already existed
          return targetNode;
        default:
          // too bad, next iteration it is
      }
    }
    if ( add ) {
      target.add(node);
    }
    return node;
  }
}
