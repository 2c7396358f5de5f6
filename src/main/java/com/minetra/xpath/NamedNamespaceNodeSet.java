package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamespaceNode;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This nodeSet produces the namespace axis nodes for an element
 * whose name matches the name of the test.
 * 
 * These nodes will be unique by prefix, if any namespace is doubly
 * defined the one declared nearest to the element will be chosen.
 * 
 */
public class NamedNamespaceNodeSet extends NamedNodeTest {

	private transient Iterator<DomLocation> nodeIterator;
	private transient Vector<DomLocation> namespaceNodes;//DomNamespaceNode
	
	public NamedNamespaceNodeSet(QName2 name2) {
		super(name2);
	}

	
	/**
	 * Null names count as equal to each other; otherwise names compare with equals. Each call is
	 * linear, so collecting is quadratic in the node count.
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
		Vector<DomLocation> newList = new Vector<DomLocation>();//DomNamespaceNode
		Vector<DomLocation> allNamespaceNodes = new Vector<DomLocation>();//DomNamespaceNode
		DomLocation node;
		// Node types 301 and 302 first move to an owning element. The walk below assumes the
		// parent chain reaches a DOCUMENT_NODE.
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
			// Keeping the first node per name means the nearest declaration wins: if root and
			// child both declare p, child's is kept.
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
	public DomLocation restart() {
		// Codes are resolved against the context node's NameBase, and the node list is rebuilt, on
		// every restart.
		resolveCodes(contextNode.getNameBase());
		index = 0;
		namespaceNodes = collectNamespaceNodes();
		nodeIterator = namespaceNodes.iterator();
		while ( nodeIterator.hasNext() ){
			currentNode = nodeIterator.next();
			// Only nodes whose ordinal equals the resolved local name code are returned; index
			// counts nodes returned so far, from 1.
			if(((DomNamespaceNode)currentNode).getNameBasePostfixCode() == localNameCode){
						index++;
						return currentNode;
			}
		}
		currentNode = null;
		return currentNode;
	}

	@Override
	public DomLocation nextNode() {
		while ( nodeIterator.hasNext() ){
			currentNode = nodeIterator.next();
			if(((DomNamespaceNode)currentNode).getNameBasePostfixCode() == localNameCode){
				index++;
				return currentNode;
			}
		}
		currentNode = null;
		return currentNode;
	}

	@Override
	public int getSize() {
		// A size of -1 means not yet computed; setContext resets it.
		if(size != -1){
			return size;
		}
		// Looks the code up directly, so getSize works without a prior restart.
		int npfCode = contextNode.getNameBase().get(expandedName.getLocalPart());
		Vector<DomLocation> uList = collectNamespaceNodes();
		Iterator<DomLocation> iterator = uList.iterator();
		size = 0;
		while ( iterator.hasNext() ){
			DomLocation cNode = iterator.next();
			if(((DomNamespaceNode)cNode).getNameBasePostfixCode() == npfCode){
				size++;
			}
		}
		return size;
	}

	@Override
	public NodeSet copy() {
		// The copy carries only the name; setContext must be called before use.
		return new NamedNamespaceNodeSet(this.expandedName);
	}

}
