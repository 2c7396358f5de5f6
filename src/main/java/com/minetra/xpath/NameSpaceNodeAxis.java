/*
 * Each getFirst rebuilds the list of in-scope namespace nodes by walking from the context node's
 * element up to the document node, and getNext advances the iterator that getFirst left, so
 * getNext needs a prior getFirst. getSize builds the same list separately and caches its length
 * until setContextNode resets size to -1. getMin returns getFirst, the first node in
 * nearest-element order.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNamespaceNode;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
* A namespace node axis returns only namespace nodes: the namespace nodes
* in scope for the context node, one per distinct name
*/
public class NameSpaceNodeAxis extends NodeSet
{
    private transient Vector<DomLocation> uniqueNamespaceNodes;
    private transient Iterator<DomLocation> iterator;


    /**
     * True when aList already holds a node with an equal node name, a null name matching only
     * another null name.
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
	// allNamespaceNodes gathers every namespace node on the way up; newList keeps the first node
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
		    // Appended, so nearer elements come first; of nodes with the same name, only the first in
		    // this order is kept.
		    allNamespaceNodes.add(i.next());
		}
	    }
	    // One level up per pass; the document node ends the loop and contributes no nodes.
	    node = node.oneUp();
	}
	    
	// Example: declarations of prefix p on the element and on its parent give two p nodes, and
	// only the element's reaches newList.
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
	// The list is rebuilt on every call, so a getFirst after a context change reflects the new
	// context node.
	currentIndex = 0;
	uniqueNamespaceNodes = generateUniqueNamespaceNodes();
	iterator = uniqueNamespaceNodes.iterator();
		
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
	

    public DomLocation getNext() 
    {
	// Every remaining node is returned with no test; when the list is exhausted this gives null
	// and leaves currentIndex unchanged.
	if(iterator.hasNext()) 
	{
	    currentNode = iterator.next();
	    currentIndex++;
	    return currentNode;
	} 
	else 
	{
	    currentNode =  null;
	    return currentNode;
	}
    }


    public int getSize() 
    {
	if (size != -1) 
	{
	    return size;
	}
	// Builds a separate list instead of reusing uniqueNamespaceNodes, so getSize also works before
	// getFirst.
	Vector<DomLocation> uList = generateUniqueNamespaceNodes();
	size = uList.size();
	return size;
    }


    public NodeSet copy() 
    {
        // Only a fresh instance is needed, since this set holds no configuration.
        return new NameSpaceNodeAxis();
    }
}
