/*
 * Lists the context node and each node above it, found by repeated oneUp(rootNode) calls, in
 * top-down order. restart() builds that list afresh and nextNode() walks it, while getSize()
 * counts the same chain without storing it and caches the count. A context of type 301 or 302 is
 * replaced by its host node first, so the chain begins at that host rather than at the location.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Yields the context node and every node above it reached through oneUp(rootNode),
 * outermost first, with no filter.
 */
public class AnyNodeIterator extends NodeSet {

   private transient Vector<DomLocation> nodes;
   private transient Iterator<DomLocation> iterator;

   public AnyNodeIterator() {
   }

   @Override
   public DomLocation firstNode() {
      return restart();
   }

   @Override
   public DomLocation restart() {

      // Rebuilt on each call, so a restart picks up the current context node.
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
         // Inserting at the front reverses the upward walk: for context C under P under root R the
         // list ends up as [R, P, C].
         nodes.insertElementAt(cNode, 0);
         cNode = cNode.oneUp(rootNode);
      }
      iterator = nodes.iterator();
      
      index = 0;
      if (iterator.hasNext()) {
         currentNode = iterator.next();
      }
      if (currentNode != null) {
         // The index counts down from the list size: with [R, P, C] it is 3 after restart and
         // falls by one for each node nextNode() returns.
         index = nodes.size();
      }

      return currentNode;
   }

   @Override
   public DomLocation nextNode() {

      if (iterator.hasNext()) {
         currentNode = iterator.next();
         index--;
      }
      else {
         currentNode = null;
      }
      return currentNode;
   }

   @Override
   public int getSize() {

      // -1 marks a size not yet counted; any other value is returned as cached.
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
         size++;
         cNode = cNode.oneUp(rootNode);
      }
      return size;
   }

   @Override
   public NodeSet copy() {
      return new AnyNodeIterator();
   }
}
