package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * The NodeSet of all preceding-sibling nodes whose type matches the given type.
 * 
 * @minetra.internal
 */

public class PrecedingSiblingTypeAxis extends TypeAxis {

   /**
    * Constructs PrecedingSiblingTypeAxis with type type.
    * 
    * @param type The node type to select
    */
   public PrecedingSiblingTypeAxis(short type) {
      super(type);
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
      // Walk forward from the parent's first child up to the context node, so matches come out in
      // document order.
      currentNode = (DomLocation) contextNode.oneUp(absoluteRoot).getFirstChild();
      while(!contextNode.equals(currentNode)) {
         short cType = currentNode.getNodeType();
         // A text type also matches CDATA sections; getNext and getSize apply the same rule, and
         // all three must agree.
         if (mType==Node.TEXT_NODE) {
            if ( cType==Node.TEXT_NODE || cType==Node.CDATA_SECTION_NODE ) {
               // Indexes count down from the size: with a text and a CDATA sibling before the
               // context node they are 2, then 1.
               currentIndex = getSize();
               return currentNode;
            }
         }
         else if (cType==mType) {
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
      for (currentNode = (DomLocation)currentNode.getNextSibling(); !contextNode.equals(currentNode); currentNode = (DomLocation)currentNode.getNextSibling())
      {
         short cType = currentNode.getNodeType();
         if (mType==Node.TEXT_NODE) {
            if ( cType==Node.TEXT_NODE || cType==Node.CDATA_SECTION_NODE ) {
               currentIndex--;
               return currentNode;
            }
         }
         else if (cType==mType) {
            currentIndex--;
            return currentNode;
         }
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

      // Counting backwards must select the same nodes the forward walk returns, or the indexes no
      // longer end at 1.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode!=null) {
         short cType = cNode.getNodeType();
         if (mType==Node.TEXT_NODE) {
            if ( cType==Node.TEXT_NODE || cType==Node.CDATA_SECTION_NODE ) {
               size++;
            }
         }
         else if (cType==mType) {
            size++;
         }
         cNode = (DomLocation)cNode.getPreviousSibling();
      }

      return size;
   }

   @Override
   public NodeSet copy() {
      // Only the type is passed on; the cursor state is not copied.
      return new PrecedingSiblingTypeAxis(mType);
   }
}
