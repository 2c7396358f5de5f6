package com.minetra.xpath;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The NodeSet of all preceding processing instruction nodes of which the target equals the 
 * rootobjectname of the XPath.
 * 
 * @minetra.internal
 */
 
public class PrecedingPIAxis extends NameAxis {

   /**
    * Path from the topmost node down to the search start, topmost first; kept so getNext can
    * resume the walk where getFirst stopped.
    */
   private transient java.util.Vector<DomLocation> ancestors;
   private transient Iterator<DomLocation> ancestorsIterator;
   /**
    * Path node the current walk stops at; every node visited before reaching it precedes the
    * context node.
    */
   private transient DomLocation currentSentinel;
   
   /**
    * Constructor Constructs PrecedingPIAxis with target target.
    * 
    * @param target The target of the PrecedingPIAxis
    */
   public PrecedingPIAxis(String target) {
      super(target);
   }

   /** @return the minimum document order location */
   @Override
   public DomLocation getMin() {
      // Matches are produced in document order, so the first one is also the minimum.
      return getFirst();
   }

   /**
    * @return First object in NodeSet, which is the first preceding processing instruction (if any) or null if the NodeSet in empty.
    */

   @Override
   public DomLocation getFirst() {

      // The path from the root down to the context node is collected; for each step the
      // subtree before the next node on that path is walked in document order.
      if(contextNode.equals(absoluteRoot)) {
         return (currentNode = null);
      }
      // determine the node on the path from which the preceding nodes are searched
      DomLocation sentinel;
      // For these location types and for attributes, the search starts from a related node; an
      // attribute is measured from its owner element, which is itself on the path and never a
      // match.
      if(contextNode.getNodeType() == 301) {
         sentinel = contextNode.getContNode();
      }
      else if(contextNode.getNodeType() == 302) {
         sentinel = contextNode.getStart().getContNode();
      }
      else if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
         sentinel = ((DomAttr) contextNode).getOwnerElement();
      }
      else if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
         sentinel = (DomLocation) contextNode.getParentNode();
      }
      else sentinel = contextNode;
      
      // Nothing precedes the root, so the set is also empty when the start node resolves to it.
      if(sentinel.equals(absoluteRoot)) {
         return (currentNode = null);
      }
      currentNode = sentinel;
      // Built by following oneUp until it returns null and inserting at the front, so entry 0 is
      // the topmost node and the last entry is the sentinel.
      ancestors = new java.util.Vector<DomLocation>();
      while (currentNode != null) {
         ancestors.insertElementAt(currentNode, 0); // vector vooraan vullen
         currentNode = currentNode.oneUp(absoluteRoot);
      }
      currentIndex = 0;
      ancestorsIterator = ancestors.iterator();

      // The topmost entry only serves as the first parent to descend into; it is never tested
      // itself.
      if(ancestorsIterator.hasNext()) {
         currentNode = ancestorsIterator.next();
      }
      while (ancestorsIterator.hasNext()) {
         currentSentinel = ancestorsIterator.next();
         // Walk this parent's subtree in document order up to the next path node. Ancestors are
         // skipped because the walk jumps from one path node straight into its first child.
         currentNode = (DomLocation) currentNode.getFirstChild();
         while (!currentSentinel.equals(currentNode)) {
            if(currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()) ) {
               // getSize uses its own cursors, so this call does not disturb the walk. Indexes
               // count down from the size: with 3 matches they are 3, 2, 1.
               currentIndex = getSize();
               return currentNode;
            }
            currentNode = getNext(currentNode);
         }
         // Continue inside the path node, whose children before the next path node also precede
         // the context node.
         currentNode = currentSentinel;
      }
      return (currentNode = null);
   }

   /**
    * @return Next object in NodeSet, which is the next preceding processing instruction (if any) or null if the whole NodeSet is traversed and more objects are asked with this call.
    */

   @Override
   public DomLocation getNext() {

      // First finish the walk up to the current sentinel, then continue with the
      // remaining nodes on the path as in getFirst().
      currentNode = getNext(currentNode);
      // Only valid after getFirst or getNext returned a node; currentNode and currentSentinel must
      // still hold that walk's state.
      while (!currentSentinel.equals(currentNode)) {
         if(currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()) ) {
            currentIndex--;
            return currentNode;
         }
         currentNode = getNext(currentNode);
      }
      // Resetting to the sentinel lets the next segment descend into it, as in getFirst.
      currentNode = currentSentinel;
      while(ancestorsIterator.hasNext()) {
         currentSentinel = ancestorsIterator.next();
         currentNode = (DomLocation) currentNode.getFirstChild();
         while (!currentSentinel.equals(currentNode)) {
            if(currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()) ) {
               currentIndex--;
               return currentNode;
            }
            currentNode = getNext(currentNode);
         } 
         currentNode = currentSentinel;
      }
      return (currentNode = null);
   }

   /**
    * Returns the size of the total NodeSet.
    * 
    * @return The size of the total NodeSet.
    */
   @Override
   public int getSize() {

      // -1 means not yet counted; once counted, the result stays cached in size.
      if(size!=-1) return size;

      if(contextNode.equals(absoluteRoot)) {
         return (size=0);
      }
      size = 0;
      DomLocation sentinel;
      if(contextNode.getNodeType() == 301) {
         sentinel = contextNode.getContNode();
      }
      else if(contextNode.getNodeType() == 302) {
         sentinel = contextNode.getStart().getContNode();
      }
      else if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
         sentinel = ((DomAttr) contextNode).getOwnerElement();
      }
      else if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
         sentinel = (DomLocation) contextNode.getParentNode();
      }
      else sentinel = contextNode;
      if(sentinel.equals(absoluteRoot)) {
         return (size=0);
      }
      // Same walk as getFirst but with local cursors, so counting never moves currentNode or the
      // iterator.
      DomLocation cNode = sentinel;
      DomLocation cSentinel;
      java.util.Vector<DomLocation> path = new java.util.Vector<DomLocation>();
      while (cNode != null) {
         path.insertElementAt(cNode, 0); // vector vooraan vullen
         cNode = cNode.oneUp(absoluteRoot);
      }
      Iterator<DomLocation> pathIterator = path.iterator();
      if (pathIterator.hasNext()) {
         cNode = pathIterator.next();
      }
      while (pathIterator.hasNext()) {
         cSentinel = pathIterator.next();
         cNode = (DomLocation) cNode.getFirstChild();
         while (!cSentinel.equals(cNode)) {
            if(cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) cNode).getTarget()) ) {
               size++;
            }
            cNode = getNext(cNode);
         }
         cNode = cSentinel;
      }

      return size;
   }
   
   // support method, helps with navigating through a tree
   private DomLocation getNext(DomLocation node) {    

      // Document-order successor bounded by absoluteRoot: first child, else the next sibling of
      // the node or of its nearest ancestor that has one.
      if (node.hasChildNodes()) { return (DomLocation) node.getFirstChild(); } 
      
      while(!node.equals(absoluteRoot)) {
     
         if(node.getNextSibling()!=null) {
            return (DomLocation) node.getNextSibling();
         }
         // get parents until we have traversed the whole tree
         node = node.oneUp(absoluteRoot);
      }

      return null; // we have come to the end
   }

   @Override
   public NodeSet copy() {
      // Only the target is passed on; the cursor fields of this instance are not copied.
      return new PrecedingPIAxis(mString);
   }
}
