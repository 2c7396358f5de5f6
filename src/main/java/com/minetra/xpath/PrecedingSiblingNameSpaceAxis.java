package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * Axis that returns the NodeSet of all preceding namespace sibling element nodes of which the tag
 * or alias name's namespace equals the namespace of the XPath.
 * 
 * @minetra.internal
 */

public class PrecedingSiblingNameSpaceAxis extends NameAxis{

   /**
    * Constructs PrecedingSiblingNameSpaceAxis with nodename name.
    * 
    * @param name The name to compare
    */
   public PrecedingSiblingNameSpaceAxis(QName name) {
      super(name);
   }

   /** @return the minimum document order location */
   @Override
   public DomLocation getMin() {
      return getFirst();
   }

   /**
    * @return First object in NodeSet, which is the first preceding element sibling (if any) or null if the NodeSet in empty.
    */

   @Override
   public DomLocation getFirst(){
      // Sets the namespace code from the context node's name base. Only the namespace is compared,
      // so any local name matches.
      setCodes(contextNode.getNameBase());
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
         if (currentNode.getNodeType()==Node.ELEMENT_NODE && ((DomElement) currentNode).getNameBaseNamespaceURICode() == nameBaseNamespaceURICode ) {
            // Indexes count down from the size: with two matching siblings before the context node
            // they are 2, then 1.
            currentIndex = getSize();
            return currentNode;
         }
         currentNode = (DomLocation)currentNode.getNextSibling();
      }

      return (currentNode = null);
   }

   /**
    * @return Next object in NodeSet, which is the next preceding element sibling (if any) or null if the whole NodeSet is traversed and more objects are asked with this call.
    */
   @Override
   public DomLocation getNext(){
      // Only valid after a non-null result from getFirst or getNext; currentNode must be a sibling
      // before the context node.
      for (currentNode = (DomLocation)currentNode.getNextSibling(); !contextNode.equals(currentNode); currentNode = (DomLocation)currentNode.getNextSibling())
         if (currentNode.getNodeType()==Node.ELEMENT_NODE && ((DomElement) currentNode).getNameBaseNamespaceURICode()==nameBaseNamespaceURICode ) {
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

      // Looks the code up itself, so the count does not depend on getFirst having called setCodes.
      int nnsCode = (contextNode.getNameBase()).get(name.getNamespaceUri());

      // Counting backwards must select the same nodes the forward walk returns, or the indexes no
      // longer end at 1.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode!=null) {
         if (cNode.getNodeType() == Node.ELEMENT_NODE && ((DomElement) cNode).getNameBaseNamespaceURICode()==nnsCode ) {
            size++;
         }
         cNode = (DomLocation)cNode.getPreviousSibling();
      }
      return size;
   }

   @Override
   public com.minetra.xpath.NodeSet copy() {
      // Only the name is passed on; the cursor state is not copied.
      return new PrecedingSiblingNameSpaceAxis(name);
   }
}
