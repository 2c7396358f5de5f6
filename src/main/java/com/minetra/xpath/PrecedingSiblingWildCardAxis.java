package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that returns the NodeSet of all preceding-sibling element nodes.
 * 
 * @minetra.internal
 */


public class PrecedingSiblingWildCardAxis extends NodeSet{

   /**
    * Construct PrecdingSiblingWildCardAxis.
    */
   public PrecedingSiblingWildCardAxis() {
   }

   /** @return the minimum document order location */
   @Override
   public DomLocation getMin() {
      return getFirst();
   }

   /**
    * @return First object in NodeSet, which is the first preceding sibling (if any) or null if the NodeSet in empty.
    */

   @Override
   public DomLocation getFirst(){
      currentIndex = 0;
      // attributes and these location types have no preceding siblings
      if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
         return (currentNode = null);
      }

      if(contextNode.equals(absoluteRoot)) {
         return (currentNode = null);
      }
      // Walk forward from the parent's first child up to the context node; only element nodes
      // match.
      currentNode = (DomLocation) contextNode.oneUp(absoluteRoot).getFirstChild();
      while(!contextNode.equals(currentNode)) {
         if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
            // Indexes count down from the size, so each element's index is the number of elements
            // from it up to the context node.
            currentIndex = getSize();
            return currentNode;
         }
         currentNode = (DomLocation)currentNode.getNextSibling();
      }

      return (currentNode = null);
   }

   /**
    * @return Next object in NodeSet, which is the next preceding sibling (if any) or null if the whole NodeSet is traversed and more objects are asked with this call.
    */

   @Override
   public DomLocation getNext(){
      // Only valid after a non-null result from getFirst or getNext; currentNode must be a sibling
      // before the context node.
      currentNode = (DomLocation)currentNode.getNextSibling();
      while (!contextNode.equals(currentNode)) {
         if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
            currentIndex--;
            return currentNode;
         }
         currentNode = (DomLocation)currentNode.getNextSibling();
      }
      return (currentNode = null);
   }

   /**
    * Get the amount of nodes of the total NodeSet
    * 
    * @return The amount of nodes of the total NodeSet
    */
   @Override
   public int getSize() {
      if(size!=-1) return size;

      size = 0;

      if(contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
         return size;
      }

      if(contextNode.equals(absoluteRoot)) {
         return size;
      }

      // Counting backwards must select the same elements the forward walk returns, or the indexes
      // no longer end at 1.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode!=null) {
         if (cNode.getNodeType() == Node.ELEMENT_NODE) {
            size++;
         }
         cNode = (DomLocation)cNode.getPreviousSibling();
      }
      return size;
   }

   @Override
   public NodeSet copy() {
      // No state is carried over; the copy starts with its own cursor.
      return new PrecedingSiblingWildCardAxis();
   }
}
