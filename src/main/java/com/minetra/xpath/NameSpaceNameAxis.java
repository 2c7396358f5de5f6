/*
 * Namespace axis step with a name test: it gathers the namespace nodes in scope for the context
 * node, keeps one per node name, and returns those whose postfix code equals the code of the
 * test's local part. getFirst rebuilds the list and iterator, and getNext goes on from them, so
 * getFirst must run first; getSize counts the matches on its own and caches the count until
 * setContextNode resets it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNamespaceNode;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class NameSpaceNameAxis extends NameAxis 
{
    private transient Vector<DomLocation> uniqueNamespaceNodes;
    private transient Iterator<DomLocation> iterator;

    public NameSpaceNameAxis(QName name) 
    {
	super(name);
    }


    /**
     * True when aList already holds a node with an equal node name; two null names count as equal,
     * so at most one unnamed node survives.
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
	// newList receives the result; allNamespaceNodes collects every namespace node met between the
	// start element and the document node.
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
	      
	// walk up to the document node, collecting the namespace nodes of every element
	while (node.getNodeType() != Node.DOCUMENT_NODE) 
	{
	    if (node.getNodeType() == Node.ELEMENT_NODE) 
	    	{
		Iterator<? extends DomLocation> i = ((DomElement) node).getNamespaceNodesIterator();
		while(i.hasNext()) 
		{
		    // Appending keeps nearer elements first; the dedup keeps whichever duplicate comes
		    // first in this list.
		    allNamespaceNodes.add(i.next());
		}
	    }
	    node = node.oneUp();
	}
	    
	// Example: an element and its parent both declaring prefix p give two nodes named p; the
	// element's comes first, so the parent's is dropped.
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
       	// The codes come from the context node's Namebase on every call, because the context can
       	// change between evaluations.
       	setCodes(contextNode.getNameBase());
        currentIndex = 0;
        uniqueNamespaceNodes = generateUniqueNamespaceNodes();
        iterator = uniqueNamespaceNodes.iterator();
        		
	// Nodes with another postfix code are skipped; currentIndex counts matches only, so the first
	// match leaves it at 1.
	while(iterator.hasNext()) 
	{
	    currentNode = iterator.next();
	    if (((DomNamespaceNode) currentNode).getNameBasePostfixCode() == nameBasePostfixCode) 
	    {
		currentIndex++;
		return currentNode;
	    }
	}
	currentNode = null;
	return currentNode;
    }

	
    /**
     * Continues the iterator that getFirst built; before any getFirst, iterator is null.
     */
    public DomLocation getNext() 
    {
	while(iterator.hasNext()) 
	{
	    currentNode = iterator.next();
	    if (((DomNamespaceNode)currentNode).getNameBasePostfixCode() == nameBasePostfixCode) 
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
	int npfCode;
		
        if (size != -1) {return size;}	
	// The code is looked up here directly, so the count does not depend on getFirst having run.
	npfCode = contextNode.getNameBase().get(name.getLocalPart());
	Vector<DomLocation> uList = generateUniqueNamespaceNodes();
	Iterator<DomLocation> i = uList.iterator();
	size = 0;
	DomLocation cNode;
	    
	while (i.hasNext()) 
	{
	    cNode = i.next();
	    if (((DomNamespaceNode)cNode).getNameBasePostfixCode() == npfCode) 
	    {
		size++;
	    }
	}
	return size;
    }


    public NodeSet copy() 
    {
        // The copy carries only the name; context and iteration state start fresh.
        return new NameSpaceNameAxis(name);
    }
}
