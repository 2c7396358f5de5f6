/*
 * Lists the processing instructions on the chain from the context node up through oneUp(rootNode)
 * whose target equals the stored name with its first and last characters removed, top-down.
 * restart() collects them for nextNode() to walk, and getSize() repeats the walk to count, caching
 * the total. A context of type 301 or 302 is first replaced by its host node.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionIterator extends NamedNodeTest {

   private transient Vector<DomLocation> nodes;
   private transient Iterator<DomLocation> iterator;

   public ProcessingInstructionIterator(String name) {
      super(name);
   }

   @Override
   public DomLocation firstNode() {
      return restart();
   }

   @Override
   public DomLocation restart() {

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
         if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            // stripQuotes drops the first and last characters, so a stored name 'x' matches the
            // target x, and a name of two characters or fewer compares as the empty string.
            if (XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction)cNode).getTarget())) {
               nodes.insertElementAt(cNode, 0);
            }
         }
         // Non-matching nodes still move the walk up one step.
         cNode = cNode.oneUp(rootNode);
      }
      iterator = nodes.iterator();
      
      index = 0;
      if (iterator.hasNext()) {
         currentNode = iterator.next();
      }
      else {
         // Set to null on an empty list so no node from an earlier pass is returned.
         currentNode = null;
      }
      if (currentNode != null) {
         // index starts at the number of matches and nextNode() lowers it once per node.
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

      // A count other than -1 is a cached result from an earlier call.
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
         if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
            if (XPathUtil.stripQuotes(stringName).equals(((ProcessingInstruction)cNode).getTarget())) {
               size++;
            }
         }
         cNode = cNode.oneUp(rootNode);
      }
      return size;
   }

   @Override
   public NodeSet copy() {
      // Built from stringName alone, so the copy tests the same target.
      return new ProcessingInstructionIterator(stringName);
   }
}
