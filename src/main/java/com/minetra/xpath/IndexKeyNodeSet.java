/*
 * Yields the nodes an index returns for a fixed key, finding the index by name on the nearest
 * library-child ancestor of the context node. getIndex climbs from the context node, moving from a
 * document to its owner library rather than to its parent, and stops at absoluteRoot. getFirst
 * opens the iterator that getNext drains, while getMin and getSize each query the index afresh.
 */
package com.minetra.xpath;

import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Node;

/**
 * A NodeSet obtained using an index
 */

public class IndexKeyNodeSet extends NodeSet {
	private String indexName;

	private String key;
	private transient MinetraNodeIteratorIf nodeIterator;

	public IndexKeyNodeSet(String indexName, String key){
		this.indexName = indexName;
		this.key = key;
		// Iteration follows the index iterator's order, not a sorted one, so the set is marked
		// unordered and getMin has to compare every node.
		ordered = false;
		nodeIterator = null;
	}

	private MinetraIndexIf getIndex(String name){
		Node node = (Node)contextNode;
		MinetraIndexIf index = null;
		while (node != null){
			if ((node instanceof DomLibraryChild)){
				final MinetraIndexList indexList = ((DomLibraryChild)node).getIndexListInternal();
				if (indexList != null){
					index = indexList.getIndex(name);
					if (index != null){
						return index;
					}
				}
				
				// The root check runs only on library-child nodes, after their own index list has
				// been tried, so no index above absoluteRoot is used.
				if ( node == absoluteRoot  ) {
					return null ;
				}	
			}
			// a document continues the search at its owner library
			if (node instanceof DomDocument){
				// A document has no parent to climb to here, so the search continues at its owner
				// library.
				node = (Node) ((DomDocument)node).getOwnerLibrary();
			}
			else {
				node = node.getParentNode();
			}
			
		}
		return null;
	}

	public DomLocation getMin() {	
		MinetraIndexIf index = getIndex(indexName);
		DomLocation minNode = null;
		DomLocation node = null;
		if (index != null){
			MinetraNodeIteratorIf nIterator = index.getNodesByKey(key);
			while (nIterator.hasNext()){
				node = (DomLocation) nIterator.next();
				// Keeps whichever node compareOrder places before the current minimum, starting
				// from null.
				if (DomNodeComparator.compareOrder(node, minNode) == -1){
					minNode = node;					
				} 	
			}	
		}
		return minNode;
	}
		

	public DomLocation getFirst(){	
		MinetraIndexIf index = getIndex(indexName);
		currentNode = null ;
		currentIndex = 0;
		if (index != null){
			nodeIterator = index.getNodesByKey(key);
			if (nodeIterator.hasNext()){
				currentNode = (DomLocation) nodeIterator.next();
				currentIndex++;
			}
		}
		return currentNode;
	}
	
	public DomLocation getNext(){
		// nodeIterator is null when getFirst has not run or found no index, and then the set reads
		// as empty.
		if ((nodeIterator != null) && nodeIterator.hasNext()){
			currentNode = (DomLocation)nodeIterator.next();
			currentIndex++;
		} else {
			currentNode = null;
		}
		return currentNode;
	}
	
	public int getSize() {
		if (size != -1) {
			return size;
		}
		size = 0;	
		MinetraIndexIf index = getIndex(indexName);
		if (index != null){
			MinetraNodeIteratorIf nIterator = index.getNodesByKey(key);
			// The count comes straight from the iterator's size and is cached, with -1 meaning not
			// yet computed.
			size = nIterator.size();
		} 
		return size;
	}
	/**
	 * Copies only the index name and key; the iterator is rebuilt by the next getFirst.
	 */
	public NodeSet copy(){
		return new IndexKeyNodeSet(indexName, key);
	}
}
