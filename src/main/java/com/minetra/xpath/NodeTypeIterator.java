/*
 * Lists the nodes of one node type on the chain from the context node up through oneUp(rootNode),
 * top-down. restart() builds the list for nextNode() to walk, and getSize() repeats the same case
 * analysis to count and caches the total. A text test also accepts CDATA sections. The two
 * location types are handled apart: type 302 never matches, and type 301 matches only a 301
 * context itself or, for a 302 context, its start.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Yields the nodes of one node type on the chain from the context node upward through
 * oneUp(rootNode), outermost first.
 */
public class NodeTypeIterator extends TypedNodeSet {

   private transient Vector<DomLocation> nodes;
   private transient Iterator<DomLocation> iterator;

   public NodeTypeIterator(short type) {
      super(type);
   }

   @Override
   public DomLocation firstNode() {
      return restart();
   }

   @Override
   public DomLocation restart() {

      nodes = new Vector<DomLocation>();
      
      if (nodeType == 302) {
	// nodes of this type never occur on this axis
      }
      else if (nodeType == 301) {
	if (contextNode.getNodeType() == 301) {
	  // A 301 context is itself the only match; no walk upward is made.
	  nodes.add(contextNode);
	}
	else if (contextNode.getNodeType() == 302) {
	  // For a 302 context its start is listed, giving at most one node.
	  nodes.add(contextNode.getStart());	 
        }
      }
      else {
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
	  short cType = cNode.getNodeType();
	  if (nodeType == Node.TEXT_NODE) {
	    // A test for text nodes also takes CDATA sections, so on a chain holding one both kinds
	    // are listed.
	    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
	      nodes.insertElementAt(cNode, 0);
	    }
	  }
	  else if (cType == nodeType) {
	    // Insertion at the front keeps the result top-down.
	    nodes.insertElementAt(cNode, 0);
	  }
	  cNode = cNode.oneUp(rootNode);
        }
      }
      iterator = nodes.iterator();
      
      index = 0;
      currentNode = null;
      if (iterator.hasNext()) {
         currentNode = iterator.next();
      }
      if (currentNode != null) {
         // index begins at the list size and nextNode() lowers it once per node.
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
      
      if (nodeType == 302) {
	// nodes of this type never occur on this axis
      }
      else if (nodeType == 301) {
	if (contextNode.getNodeType() == 301) {
	  // Mirrors restart(): either location context gives exactly one node and any other context
	  // gives none.
	  size = 1;
	}
	else if (contextNode.getNodeType() == 302) {
	  size = 1;	 
        }
      }
      else {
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
	  short cType = cNode.getNodeType();
	  if(nodeType == Node.TEXT_NODE) {
	    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
	      // Counted by the same rule as restart(), so the size and the list length agree.
	      size++;
	    }
	  }
	  else if (cType == nodeType) {
	    size++;
	  }
	  
	  cNode = cNode.oneUp(rootNode);
        }
      }

      return size;
   }

   @Override
   public NodeSet copy() {
      return new NodeTypeIterator(nodeType);
   }
}
