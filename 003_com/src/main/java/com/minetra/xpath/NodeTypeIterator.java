package com.minetra.xpath;

import com.minetra.dom.DomNodeLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Yields the nodes of one node type on the chain from the context node upward through
 * getParentWithin(rootNode), outermost first.
 */
public class NodeTypeIterator extends TypedNodeSet {

   private transient Vector<DomNodeLocation> nodes;
   private transient Iterator<DomNodeLocation> iterator;

   public NodeTypeIterator(short type) {
      super(type);
   }

   @Override
   public DomNodeLocation firstNode() {
      return restart();
   }

   @Override
   public DomNodeLocation restart() {

      nodes = new Vector<DomNodeLocation>();
      
      if (nodeType == 302) {
	// nodes of this type never occur on this axis
      }
      else if (nodeType == 301) {
	// A 301 test matches only the context node itself or, for a 302 context, its owner location,
	// so there is at most one node.
	if (contextNode.getNodeType() == 301) {
	  nodes.add(contextNode);
	}
	else if (contextNode.getNodeType() == 302) {
	  nodes.add(contextNode.getOwnerLocation());	 
        }
      }
      else {
	DomNodeLocation cNode;
	if (contextNode.getNodeType() == 301) {
	  cNode = contextNode.getHostNode();
        }
	else if (contextNode.getNodeType() == 302) {
	  cNode = contextNode.getOwnerLocation().getHostNode();	 
        }
	else {
	  cNode = contextNode;
        }
	while (cNode != null) {
	  short cType = cNode.getNodeType();
	  // A text test also matches CDATA sections, as XPath's text() does.
	  if (nodeType == Node.TEXT_NODE) {
	    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
	      nodes.insertElementAt(cNode, 0);
	    }
	  }
	  else if (cType == nodeType) {
	    nodes.insertElementAt(cNode, 0);
	  }
	  cNode = cNode.getParentWithin(rootNode);
        }
      }
      iterator = nodes.iterator();
      
      index = 0;
      if (iterator.hasNext()) {
         currentNode = (DomNodeLocation) iterator.next();
      }
      if (currentNode != null) {
         index = nodes.size();
      }
      return currentNode;
   }

   @Override
   public DomNodeLocation nextNode() {

      if (iterator.hasNext()) {
         currentNode = (DomNodeLocation) iterator.next();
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
      
      // These branches mirror restart: a 301 test counts 1 only for a 301 or 302 context and 0
      // otherwise.
      if (nodeType == 302) {
	// nodes of this type never occur on this axis
      }
      else if (nodeType == 301) {
	if (contextNode.getNodeType() == 301) {
	  size = 1;
	}
	else if (contextNode.getNodeType() == 302) {
	  size = 1;	 
        }
      }
      else {
	DomNodeLocation cNode;
	if (contextNode.getNodeType() == 301) {
	  cNode = contextNode.getHostNode();
        }
	else if (contextNode.getNodeType() == 302) {
	  cNode = contextNode.getOwnerLocation().getHostNode();	 
        }
	else {
	  cNode = contextNode;
        }
	while (cNode != null) {
	  short cType = cNode.getNodeType();
	  if(nodeType == Node.TEXT_NODE) {
	    if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
	      size++;
	    }
	  }
	  else if (cType == nodeType) {
	    size++;
	  }
	  
	  cNode = cNode.getParentWithin(rootNode);
        }
      }

      return size;
   }

   @Override
   public NodeSet copy() {
      // The copy keeps only the type test.
      return new NodeTypeIterator(nodeType);
   }
}
