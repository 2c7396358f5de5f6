package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import java.util.Iterator;
import java.util.Vector;

/**
 * Yields the context node and every node above it reached through getParentWithin(rootNode),
 * outermost first, with no filter.
 */
public class AnyNodeIterator extends NodeSet {

   private transient Vector<DomNodeLocation> nodes;
   private transient Iterator<DomNodeLocation> iterator;

   public AnyNodeIterator() {
   }

   @Override
   public DomNodeLocation firstNode() {
      return restart();
   }

   @Override
   public DomNodeLocation restart() {

      nodes = new Vector<DomNodeLocation>();
      DomNodeLocation cNode;
      
      // location node types 301 and 302 start from their host node
      if (contextNode.getNodeType() == 301) {
         cNode = contextNode.getHostNode();
      }
      else if (contextNode.getNodeType() == 302) {
         cNode = contextNode.getOwnerLocation().getHostNode();	 
      }
      else {
         cNode = contextNode;
      }
      while (cNode != null) {
         // Front insertion reverses the upward walk: for a text node inside b inside a, the list
         // is a, b, text.
         nodes.insertElementAt(cNode, 0);
         cNode = cNode.getParentWithin(rootNode);
      }
      iterator = nodes.iterator();
      
      index = 0;
      if (iterator.hasNext()) {
         currentNode = (DomNodeLocation) iterator.next();
      }
      if (currentNode != null) {
         index = nodes.size();
      }

      return currentNode;
   }

   @Override
   public DomNodeLocation nextNode() {

      if (iterator.hasNext()) {
         currentNode = (DomNodeLocation) iterator.next();
         index--;
      }
      else {
         currentNode = null;
      }
      return currentNode;
   }

   @Override
   public int getSize() {

      // -1 means not yet counted; after the first count the cached value is returned.
      if (size != -1) {
         return size;
      }
      size = 0;
      DomNodeLocation cNode;
      
      if (contextNode.getNodeType() == 301) {
         cNode = contextNode.getHostNode();
      }
      else if (contextNode.getNodeType() == 302) {
         cNode = contextNode.getOwnerLocation().getHostNode();	 
      }
      else {
         cNode = contextNode;
      }
      
      // Counts the same chain that restart builds, so size equals the number of nodes it yields.
      while (cNode != null) {
         size++;
         cNode = cNode.getParentWithin(rootNode);
      }
      return size;
   }

   @Override
   public NodeSet copy() {
      return new AnyNodeIterator();
   }
}
