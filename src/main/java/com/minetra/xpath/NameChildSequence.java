/*
 * Collects the elements IDGetter finds for the id under the absolute root, follows the child
 * sequence from each of them, and returns the nodes reached as a node set kept in document order.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNodeComparator;
import com.minetra.util.MinetraNodeSetSortFunction;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class NameChildSequence extends XPathEvaluator
{
	private SListIterator intListIterator;
	private String id;
	
	public NameChildSequence(String anID, SList aList)
	{
		id = anID;
		intListIterator = aList.begin();
	}

	private LinkedList<DomLocation> generateResults()
	{
		LinkedList<DomLocation> firstResults = new LinkedList<DomLocation>();
		IDGetter.getElementsById(absoluteRoot, id, firstResults);

		LinkedList<DomLocation> finalResults = new LinkedList<DomLocation>();
		Iterator<DomLocation> i = firstResults.iterator();

		while (i.hasNext())
		{
			DomLocation root = i.next();
			// The same list iterator is handed over for every root; a sequence that reaches no
			// node gives null, and that root adds nothing.
			DomLocation child = ChildSequence.resolveChildSequence((Node) root, intListIterator);
			// Each node is inserted at its place by the comparator, so finalResults stays sorted
			// and ListAdaptor receives an ordered list.
			if (child != null)
				MinetraNodeSetSortFunction.insertSorted(child, finalResults.listIterator(), DomNodeComparator.getInstance());
		}
		
		return finalResults;

	}
	public XPathResult go()
	{
		LinkedList<DomLocation> results = generateResults();
		return new XPathNodeSetResult(new ListAdaptor(results));
	}

}
