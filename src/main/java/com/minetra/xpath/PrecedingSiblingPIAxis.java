package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The NodeSet of all preceding sibling processing instruction nodes of which the target equals the 
 * rootobjectname of the XPath.
 * 
 * @minetra.internal
 */

public class PrecedingSiblingPIAxis extends NameAxis{

   /**
    * Constructs PrecedingSiblingPIAxis with target target.
    * 
    * @param target The target of the preceding sibling(s)
    */
   public PrecedingSiblingPIAxis(String target) {
      super(target);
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
         // The target is compared after XPathUtils.stripLiteral; the same comparison is repeated
         // in getNext and getSize and must stay identical.
         if (currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget())) {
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
         if (currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget())) {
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

      // Counting backwards must select the same nodes the forward walk returns, or the indexes no
      // longer end at 1.
      DomLocation cNode = (DomLocation)contextNode.getPreviousSibling(); 
      while (cNode != null) {
         if (cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) cNode).getTarget())) {
            size++;
         }
         cNode = (DomLocation)cNode.getPreviousSibling();
      }

      return size;
   }

   @Override
   public NodeSet copy() {
      // Only the target is passed on; the cursor state is not copied.
      return new PrecedingSiblingPIAxis(mString);
   }
}
