package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * The NodeSet of all preceding-sibling element nodes of which the tag or alias name equals the
 * nodename of the XPath.
 * 
 * @minetra.internal
 */

public class PrecedingSiblingNameAxis extends NameAxis{

   /**
    * Constructs PrecedingSiblingNameAxis with nodename name.
    * 
    * @param name The name of the preceding sibling(s)
    */
   public PrecedingSiblingNameAxis(QName name) {
      super(name);
   }

   /** @return the minimum document order location */
   @Override
   public DomLocation getMin() {
      return getFirst();
   }

   /**
    * @return First object in NodeSet, which is the first preceding sibling(if any) or null if the NodeSet in empty.
    */

   @Override
   public DomLocation getFirst(){
      // Sets the codes compared below from the context node's name base; getNext relies on this
      // having run.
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
      // Siblings are walked forward from the parent's first child up to the context node, so
      // matches come out in document order.
      currentNode = (DomLocation) contextNode.oneUp(absoluteRoot).getFirstChild();
      while(!contextNode.equals(currentNode)) {
         if (currentNode.getNodeType()==Node.ELEMENT_NODE && ((DomElement)currentNode).getNameBasePostfixCode()==nameBasePostfixCode && ((DomElement) currentNode).getNameBaseNamespaceURICode()==nameBaseNamespaceURICode) {
            // Indexes count down from the size, so each match's index is the number of matches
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
         if (currentNode.getNodeType()==Node.ELEMENT_NODE && ((DomElement)currentNode).getNameBasePostfixCode()==nameBasePostfixCode && ((DomElement) currentNode).getNameBaseNamespaceURICode()==nameBaseNamespaceURICode) {
            currentIndex--;
            return currentNode;
         }
         currentNode = (DomLocation) currentNode.getNextSibling();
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

      // Looks the codes up itself, so the count does not depend on getFirst having called
      // setCodes.
      int npfCode = (contextNode.getNameBase()).get(name.getLocalPart());
      int nnsCode = (contextNode.getNameBase()).get(name.getNamespaceUri());
      // Counts backwards from the context node. This must select exactly the nodes getFirst and
      // getNext visit forwards, or the indexes no longer end at 1.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode!=null) {
         if (cNode.getNodeType()==Node.ELEMENT_NODE && ((DomElement)cNode).getNameBasePostfixCode()==npfCode && ((DomElement) cNode).getNameBaseNamespaceURICode()==nnsCode) {
            size++;
         }
         cNode = (DomLocation)cNode.getPreviousSibling();
      }
      return size;
   }

   @Override
   public NodeSet copy() {
      // Only the name is passed on; the cursor state is not copied.
      return new PrecedingSiblingNameAxis(name);
   }
}
