package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that returns the NodeSet of all preceding sibling nodes. The context node is excluded.
 * 
 * @minetra.internal
 */

public class PrecedingSiblingNodeAxis extends NodeSet{

   /**
    * Constructs PrecedingSiblingNodeAxis.
    */
   public PrecedingSiblingNodeAxis() {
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
      // Every sibling counts, so the first child is a match unless it is the context node itself.
      currentNode = (DomLocation) contextNode.oneUp(absoluteRoot).getFirstChild();
      
      if(!contextNode.equals(currentNode)) {
         // Indexes count down from the size: with 3 preceding siblings they are 3, 2, 1.
         currentIndex = getSize();
         return currentNode;
      }
      return (currentNode = null);
   }

   /**
    * @return Next object in NodeSet, which is the next preceding sibling (if any) or null if the whole NodeSet is traversed and more objects are asked with this call.
    */
   @Override
   public DomLocation getNext(){
      // Only valid after a non-null result; every sibling up to the context node is returned.
      currentNode = (DomLocation)currentNode.getNextSibling();
            
      if(!contextNode.equals(currentNode)) {
         currentIndex--;
         return currentNode;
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

      // Counts all previous siblings, which are the same nodes getFirst and getNext return walking
      // forwards.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode != null) {
         size++;
         cNode = (DomLocation)cNode.getPreviousSibling();
      }
      return size;
   }


   @Override
   public com.minetra.xpath.NodeSet copy() {
      // No state is carried over; the copy starts with its own cursor.
      return new PrecedingSiblingNodeAxis();
   }

}
