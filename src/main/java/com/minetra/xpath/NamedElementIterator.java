/*
 * Lists the elements on the chain from the context node up through oneUp(rootNode) whose namespace
 * code matches the expanded name's namespace, top-down. restart() collects them into a list that
 * nextNode() walks, and getSize() repeats the walk to count matches, caching the total. Namespace
 * codes depend on the name base: the lookup is redone for the parent whenever the node just left
 * is a MinetraLibraryChildIf that does not lock with its parent.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Collects the elements whose namespace code matches, from the context node up through
 * oneUp(rootNode), outermost first.
 */
public class NamedElementIterator extends NamedNodeTest {

   private transient Vector<DomLocation> nodes;
   private transient Iterator<DomLocation> iterator;

   public NamedElementIterator(QName2  name) {
      super(name);
   }

   @Override
   public DomLocation firstNode() {
      return restart();
   }

   @Override
   public DomLocation restart() {

      nodes = new Vector<DomLocation>();
      DomLocation cNode, oldNode;
      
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
      if (cNode != null) {
         // Codes are resolved against the starting node's name base before any comparison; a null
         // start skips this and the loop.
         resolveCodes(cNode.getNameBase());
      }
      while (cNode != null) {
         // The cast to DomElement is only reached once the node is known to be an element, so
         // other node types are passed over without it.
         if (cNode.getNodeType() == Node.ELEMENT_NODE
	     && ((DomElement)cNode).getNameBaseNamespaceURICode() == uriCode
	     ) {
            nodes.insertElementAt(cNode, 0);
         }
         oldNode = cNode;
         cNode = cNode.oneUp(rootNode);
         // Leaving a library child that does not lock with its parent enters another name base, so
         // the namespace code is looked up again there; otherwise the code found so far stays in
         // use.
         if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            resolveCodes(cNode.getNameBase());
         }
      }
      iterator = nodes.iterator();
      index = 0;
      // Reset so that no match gives a null first node instead of one left from an earlier
      // restart.
      currentNode = null;
      if (iterator.hasNext()) {
         currentNode = iterator.next();
      }
      if (currentNode != null) {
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

      if (size != -1) {
         return size;
      }
      size = 0;
      DomLocation cNode, oldNode;
      
      if (contextNode.getNodeType() == 301) {
         cNode = contextNode.getContNode();
      }
      else if (contextNode.getNodeType() == 302) {
         cNode = contextNode.getStart().getContNode();	 
      }
      else {
         cNode = contextNode;
      }
      // Stays 0 when the start node is null, in which case the loop below does not run.
      int nnsCode = 0;
      if (cNode != null) {
         // Matches are counted against the code this name base gives for the expanded name's
         // namespace URI.
         nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());
      }
      while (cNode != null) {
         if (cNode.getNodeType() == Node.ELEMENT_NODE
	     && ((DomElement)cNode).getNameBaseNamespaceURICode() == nnsCode
	     ) {
            size++;
         }
         oldNode = cNode;
         cNode = cNode.oneUp(rootNode);
         if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            nnsCode = cNode.getNameBase().get(expandedName.getNamespaceUri());      
         }
      }
      
      return size;
   }

   
   @Override
   public NodeSet copy() {
      // The copy is built from the expanded name alone.
      return new NamedElementIterator(expandedName);
   }
}
