/*
 * Lists the element nodes on the chain from the context node up through oneUp(absoluteRoot),
 * top-down, and skips every other node type. getFirst() builds the list and returns its first
 * entry, getMin() makes the same call, and getNext() steps on through the list. getSize() repeats
 * the walk only to count elements and caches the result. Unlike its sibling iterators it climbs
 * toward absoluteRoot and keeps its position in currentIndex.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Yields the element nodes on the chain from the context node upward through
 * oneUp(absoluteRoot), outermost first; other node types are skipped.
 */
public class ElementIterator extends NodeSet {

   private transient Vector<DomLocation> nodes;
   private transient Iterator<DomLocation> iterator;

   public ElementIterator() {
   }

   @Override
   public DomLocation getMin() {
      return getFirst();
   }

   @Override
   public DomLocation getFirst() {

      // A new list on each call, so getFirst() always starts again from the current context node.
      nodes = new Vector<DomLocation>();
      DomLocation cNode;
      
      // location node types 301 and 302 start from their host node
      if (contextNode.getNodeType() == 301) {
         cNode = contextNode.getContNode();
      }
	else if (contextNode.getNodeType() == 302) {
	    cNode = contextNode.getStart().getContNode();	 
        }
      else {
         cNode = contextNode;
      }
      while (cNode != null) {
         // Non-element nodes still move the walk upward; they are only left out of the list.
         if (cNode.getNodeType() == Node.ELEMENT_NODE) {
            nodes.insertElementAt(cNode, 0);
         }
         cNode = cNode.oneUp(absoluteRoot);
      }
      iterator = nodes.iterator();
      
      currentIndex = 0;
      // Cleared first so that an empty list yields null rather than a node from an earlier pass.
      currentNode = null;
      if (iterator.hasNext()) {
         currentNode = iterator.next();
      }
      if (currentNode != null) {
         // currentIndex starts at the list size and getNext() lowers it once per node returned, so
         // two elements give 2, then 1.
         currentIndex = nodes.size();
      }
      return currentNode;
   }

   @Override
   public DomLocation getNext() {

      if (iterator.hasNext()) {
         currentNode = iterator.next();
         currentIndex--;
      }
      else {
         currentNode = null;
      }
      return currentNode;
   }

   @Override
   public int getSize() {

      // A cached count other than -1 is reused without walking the chain again.
      if (size != -1) {
         return size;
      }
      size = 0;
      DomLocation cNode;
      
      if (contextNode.getNodeType() == 301) {
         cNode = contextNode.getContNode();
      }
	else if (contextNode.getNodeType() == 302) {
	    cNode = contextNode.getStart().getContNode();	 
        }
      else {
         cNode = contextNode;
      }
      while (cNode != null) {
         if (cNode.getNodeType() == Node.ELEMENT_NODE) {
            size++;
         }
         cNode = cNode.oneUp(absoluteRoot);
      }

      return size;
   }

   @Override
   public NodeSet copy() {
      return new ElementIterator();
   }
}
