/*
 * Namespace axis step with a node-type test: the in-scope namespace nodes are collected from the
 * context node's element up to the document node, one per node name, and returned only when the
 * test type is the namespace node type. mType does not change inside a loop, so getFirst and
 * getNext return either every node or none; getNext relies on the iterator that getFirst left, and
 * getSize caches its count until setContextNode resets it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class NameSpaceTypeAxis extends TypeAxis 
{
    private transient Vector<DomLocation> uniqueNamespaceNodes;
    private transient Iterator<DomLocation> iterator;

    public NameSpaceTypeAxis(short aShort) 
    {
        super(aShort);
    }


    /**
     * True when aList already holds a node with an equal node name, two null names counting as
     * equal.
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

	
    private Vector<DomLocation>  generateUniqueNamespaceNodes() 
    {
	// allNamespaceNodes takes all namespace nodes, nearer elements first; newList keeps the first
	// of each name.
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
		
	while (node.getNodeType() != Node.DOCUMENT_NODE) 
	{
	    if (node.getNodeType() == Node.ELEMENT_NODE) 
	    {
				
		Iterator<? extends DomLocation> i = ((DomElement) node).getNamespaceNodesIterator();
				
		while(i.hasNext()) 
		{
		    allNamespaceNodes.add(i.next());
		}
			
	    }
	    // Climbs one level per pass; the document node stops the walk and adds nothing.
	    node = node.oneUp();
	}
	    
	// Example: prefix p declared on both the element and its parent keeps only the element's node.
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
    
    
    public DomLocation getMin() 
    {
	return getFirst();
    }
	

    public DomLocation getFirst() 
    {
	// The list and iterator are rebuilt per call, so getFirst reflects the current context node.
	currentIndex = 0;
        uniqueNamespaceNodes = generateUniqueNamespaceNodes();
        iterator = uniqueNamespaceNodes.iterator();
        
	while(iterator.hasNext()) 
	{
	    currentNode = iterator.next();
	    // The test checks the step's type, not the node, so for another type the loop runs through
	    // every node and returns null.
	    if (mType == MinetraNodeIf.NAMESPACE_NODE) 
	    {
		currentIndex++;
		return currentNode;
	    }
	}
	currentNode = null;
	return currentNode;
    }
	

    /**
     * Continues the iterator from getFirst; before any getFirst, iterator is null.
     */
    public DomLocation getNext() 
    {
	while(iterator.hasNext()) 
	{
	    currentNode = iterator.next();
	    if (mType == MinetraNodeIf.NAMESPACE_NODE) 
	    {
		currentIndex++;
		return currentNode;
	    }
	}
	currentNode = null;
	return currentNode;
    }
	
    public int getSize() 
    {
	if (size != -1) 
	{
            return size;
        }
	// For a type other than the namespace node type no list is built, and the size is 0.
	if (mType != MinetraNodeIf.NAMESPACE_NODE) 
	{
	    size = 0;
	}
	else 
	{
	    Vector<DomLocation> uList = generateUniqueNamespaceNodes();
	    size = uList.size();
	}
	return size;
    }
	

    public NodeSet copy() 
    {
	// The copy keeps only the type; context and iteration state start fresh.
	return new NameSpaceTypeAxis(mType);
    }
}
