/*
 * Yields the namespace nodes of the context element, filtered by the node type given at
 * construction: for the namespace node type it returns each collected node, otherwise none.
 * restart gathers the namespace nodes of the context element and its element ancestors up to the
 * document node, keeping one per prefix, and nextNode walks that list while counting index.
 * getSize collects the list again and caches the count until setContext resets it.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamespaceNode;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AttributeAxisNodeSet extends TypedNodeSet{

	private transient Iterator<DomLocation> nodeIterator;
	private transient Vector<DomLocation> namespaceNodes;//DomNamespaceNode
	
	public AttributeAxisNodeSet(short type) {
		super(type);
	}
	
	/**
	 * Matches by node name, treating two null names as equal; a linear scan, so deduplicating n
	 * nodes takes up to n squared comparisons.
	 */
	private boolean containsName( DomNamespaceNode newNode, Vector<DomLocation> namespaceNodes ){
		Iterator<DomLocation> i = namespaceNodes.iterator();
		while ( i.hasNext() )
		{
			DomNamespaceNode n = (DomNamespaceNode)i.next();
			if ( n.getNodeName() != null )
			{
				if ( n.getNodeName().equals(newNode.getNodeName()) )
				{
					return true;
				}
			}
			else
			{
				if (newNode.getNodeName() == null){
					return true;
				}
			}				
		}
		return false;
	}

	private Vector<DomLocation> collectNamespaceNodes(){
		Vector<DomLocation> newList = new Vector<DomLocation>();
		Vector<DomLocation> allNamespaceNodes = new Vector<DomLocation>();
		DomLocation node;
		// Node types 301 and 302 are not DOM types; for them the walk starts from getContNode, of
		// the start node in the 302 case.
		if(contextNode.getNodeType() == 301){
			node = contextNode.getContNode();
		}else
		if(contextNode.getNodeType() == 302){
			node = contextNode.getStart().getContNode();
		}else{
			node = contextNode;
		}
		// walk up to the document, collecting the namespace nodes of every element
		while(node.getNodeType() != Node.DOCUMENT_NODE){
			if(node.getNodeType() == Node.ELEMENT_NODE ){
				Iterator<? extends DomLocation> i = ((DomElement)node).getNamespaceNodesIterator();
				while(i.hasNext()){
					// Appended, so the nodes of nearer elements come first.
					allNamespaceNodes.add(i.next());
				}
			}
			node = node.oneUp();
		}
		Iterator<DomLocation> allIterator = allNamespaceNodes.iterator();
		while ( allIterator.hasNext() )
		{
			node = allIterator.next();
			// Keeping the first node per name means the nearest declaration of a prefix wins.
			if ( !containsName((DomNamespaceNode)node , newList ) ) 
			{
				newList.add(node);
			}
		}
		return newList;
	}
	
	@Override
	public DomLocation firstNode() {
		return restart();
	}

	@Override
	public DomLocation restart(){
		index = 0;
		namespaceNodes = collectNamespaceNodes();
		nodeIterator = namespaceNodes.iterator();
		while ( nodeIterator.hasNext() ){
			currentNode = nodeIterator.next();
			// nodeType does not change inside the loop, so either the first node is returned or
			// the iterator is drained and null results.
			if(nodeType == MinetraNodeIf.NAMESPACE_NODE){
				index++;
				return currentNode;
			}
		}
		currentNode = null;
		return currentNode;
	}

	@Override
	public DomLocation nextNode(){
		while ( nodeIterator.hasNext() ){
			currentNode = nodeIterator.next();
			if(nodeType == MinetraNodeIf.NAMESPACE_NODE){
				index++;
				return currentNode;
			}
		}
		currentNode = null;
		return currentNode;
	}

	@Override
	public int getSize() {
		if(size != -1){
			return size;
		}
		if(nodeType != MinetraNodeIf.NAMESPACE_NODE){
			size = 0;
		}else{
			Vector<DomLocation> uList = collectNamespaceNodes();
			size = uList.size();
		}
		return size;
	}

	@Override
	public NodeSet copy() {
		// Only the node type is carried over; the copy needs its own setContext before use.
		return new AttributeAxisNodeSet(this.nodeType);
	}

}
