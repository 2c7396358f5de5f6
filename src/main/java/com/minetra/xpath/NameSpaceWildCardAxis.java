/*
 * Wildcard step on the namespace axis: every namespace node in scope for the context node is
 * returned, one per node name. The nodes are gathered by walking from the context node's element
 * up to the document node, nearer elements first. getFirst rebuilds that list and its iterator on
 * each call and getNext advances them, so getNext needs a prior getFirst. getSize builds the list
 * again and keeps its length until setContextNode sets size back to -1.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNamespaceNode;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class NameSpaceWildCardAxis extends NodeSet 
{
    private transient Vector<DomLocation> uniqueNamespaceNodes;
    private transient Iterator<DomLocation> iterator;


    /**
     * Scans aList for a node with the same node name; a null name matches only another null name.
     */
    private boolean elementOf(DomNamespaceNode aCompNode, Vector<DomLocation> aList) 
    {
	Iterator<DomLocation> i = aList.iterator();
	DomNamespaceNode cNode;
	
	while(i.hasNext()) 
		{
	    cNode = (DomNamespaceNode)i.next();
	    if (cNode.getNodeName() != null) 
	    {
		if (cNode.getNodeName().equals(aCompNode.getNodeName())) 
				{
		    return true;
		}
	    }
	    else 
	    { 
		if (aCompNode.getNodeName() == null ) 
				{
		    return true;
		}
	    }
	}
	return false;
    }
	

    private Vector<DomLocation> generateUniqueNamespaceNodes() 
	{
	// allNamespaceNodes holds every node found on the walk, and newList the deduplicated result.
	Vector<DomLocation> newList = new Vector<DomLocation>();
	Vector<DomLocation> allNamespaceNodes = new Vector<DomLocation>();
	DomLocation node = null;

	// 301: attribute location, 302: namespace location
	if (contextNode.getNodeType() == 301) 
		node = contextNode.getContNode();
	else if (contextNode.getNodeType() == 302) 
		node = contextNode.getStart().getContNode();
	else 
		node = contextNode;
	      
	// The document node ends the walk; elements add their namespace nodes, and other node types
	// are passed over.
	while (node.getNodeType() != Node.DOCUMENT_NODE) 
	{
	    if (node.getNodeType() == Node.ELEMENT_NODE) 
	    	{
		Iterator<? extends DomLocation> i = ((DomElement) node).getNamespaceNodesIterator();
		
		while(i.hasNext()) 
		{
		    // Appended, so nodes of nearer elements come first; the first node of each name
		    // in that order survives.
		    allNamespaceNodes.add(i.next());
		}
		
	    }
	    // Moves one level up toward the document node.
	    node = node.oneUp();
	}
    
	// Example: when an element and its parent both declare prefix p, the element's node is kept
	// and the parent's is dropped.
	Iterator<DomLocation> allIterator = allNamespaceNodes.iterator();
	while(allIterator.hasNext()) 
	{
	    node = allIterator.next();
	    if (!elementOf((DomNamespaceNode)node, newList)) 
			{
		newList.add(node);
	    }
	}
	return newList;
    }
      
  
    /** return the smallest value in the set
    */
    public DomLocation getMin() 
    {
        // The list is built nearest element first, not in document order, and getFirst returns its
        // head.
        return getFirst();
    }
    
    /** gets the first value in this set
    */
    public DomLocation getFirst() 
    {
        // Resets the position and rebuilds from the current context node, so repeated calls
        // restart the walk.
        currentIndex = 0;
        uniqueNamespaceNodes = generateUniqueNamespaceNodes();
        iterator = uniqueNamespaceNodes.iterator();
        
        // With no namespace node in scope the set is empty, and null is returned.
        if(iterator.hasNext()) 
	    {
            currentNode = iterator.next();
            currentIndex++;
            return currentNode;
        }
        else 
		{
            currentNode = null;
            return currentNode;
        }
    }
    
    /** gets the next value in this set - this should be used in conjunction with 
    *   getIndex() and getFirst()
    */
    public DomLocation getNext() 
    {
        // Returns the nodes in list order with no test; at the end it gives null and currentIndex
        // stops growing.
        if(iterator.hasNext()) 
	    {
            currentNode = iterator.next();
            currentIndex++;
            return currentNode;
        } 
        else 
	    {
            currentNode = null;
            return currentNode;
        }
    }


    /** gets the size of the nodeset 
    */
    public int getSize() 
    {
        // -1 marks a size not yet counted for this context.
        if (size != -1) 
	    {
            return size;
        }
        // A separate list, so the size can be read without disturbing the iteration getFirst set
        // up.
        Vector<DomLocation>  uList = generateUniqueNamespaceNodes();
        size = uList.size();
        return size;
    }

    /** copy syntactic sugar
    */
    public NodeSet copy() 
    {
        // The set holds no configuration, so a new empty instance is a full copy.
        return new NameSpaceWildCardAxis();
    }
}
