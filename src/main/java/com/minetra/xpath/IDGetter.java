package com.minetra.xpath;

import com.minetra.core.index.MinetraIdIndexWalker;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeComparator;
import com.minetra.query.MinetraXPathContextInternalIf;
import com.minetra.util.MinetraNodeSetSortFunction;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The NodeSet containing the elements with the specified id. This 
 * object is used when the XPath id(ValueList) function is called.
 * The valuelist results in a stringvalue which must be tokenized.
 * For each token, an element with this id value is searched for
 * in this document.
 *
 */
public class IDGetter extends NodeSet {
	private XPathEvaluator expr;
	private XPathResult mResult;
	private transient Iterator<DomLocation> currentResults;
	
	/**
	 * Create a new nodeset containing the nodes with the ids
	 * given by the result of the expression
	 * according to the XPath id() function.
	 * @param expression the expression giving the ids
	 */
	public IDGetter(XPathEvaluator expression) {
		expr = expression;
	}

	/**
	 * The id expression is evaluated once here for each context node. getMin, getFirst and getSize
	 * each rebuild the node list from that result.
	 */
	public void setContextNode(
		MinetraXPathContextInternalIf context,
		DomLocation node,
		int index,
		NodeSet nodeSet, 
		DomLocation root) {
	
		super.setContextNode(context, node, index, nodeSet, root);
		
		expr.setContextNode(context,this.contextNode,this.contextPosition,this.contextNodeSet, absoluteRoot);
		mResult = expr.go();
	}

	private String getMatchString() {
		// a node set result contributes the string values of all its nodes
		if (mResult.getType() == 1) {
			NodeSet nodeSet = mResult.getNodeSetValue();
			DomLocation node = nodeSet.getFirst();
			StringBuilder buf = new StringBuilder();
			while (node != null) {
				buf.append(node.getStringValue()).append(' ');
				node = nodeSet.getNext();
			}
			return buf.toString();
		}
		return mResult.getStringValue();
	}
	
	/**
	 * The id index walk starts at absoluteRoot when it is a library child, and otherwise at its
	 * owner document.
	 */
	private static DomLibraryChild getStartNode(DomLocation absoluteRoot) {
		if (absoluteRoot instanceof DomLibraryChild) {
			return (DomLibraryChild) absoluteRoot;
		} else {
			return (DomLibraryChild) absoluteRoot.getOwnerDocument();
		}
	}

	/**
	 * Find the elements with the given id below absoluteRoot, using
	 * the id index, and add them to result in document order.
	 */
	static final void getElementsById(DomLocation absoluteRoot, String id, LinkedList<DomLocation> result) {

		final DomLibraryChild context = getStartNode(absoluteRoot);
		final MinetraIdIndexWalker walker = new MinetraIdIndexWalker(context, id, 3);

		DomNode node = null;
		while ((node = walker.nextNode()) != null) {
			// When the walk started above absoluteRoot, only nodes inside absoluteRoot's subtree
			// are kept.
			if (context == absoluteRoot || XPathUtils.isAncestorOf((DomNode) absoluteRoot, node)) {
				final Comparator<DomLocation> comparator = DomNodeComparator.getInstance();
				// Keeps result in document order. A node is appended only when it compares after
				// the current last node; otherwise it is inserted into place. For example, with
				// result [B, D] a found C goes between them, while E is appended.
				if (result.size() != 0 && comparator.compare(node, result.getLast()) != 1) {
					MinetraNodeSetSortFunction.insertSorted(node, result.listIterator(), DomNodeComparator.getInstance());
				} else {
					result.add(node);
				}
			}
		}
	}

	private List<DomLocation> generateResults() {
		// generate the resulting list
		
		LinkedList<DomLocation> results = new LinkedList<DomLocation>();
		// Tokens are split on whitespace, so the value "a b" makes two id lookups whose nodes
		// share one sorted list.
		StringTokenizer tokenizer = new StringTokenizer(getMatchString());
		while (tokenizer.hasMoreTokens()) {
			getElementsById(absoluteRoot, tokenizer.nextToken(), results);
		}
		return results;
	}
	
	public DomLocation getMin(){
		List<DomLocation> results = generateResults();
		return results.size() > 0 ? results.get(0) : null;
	}

	/**
	 * currentIndex is the 1-based position of the node just returned.
	 */
	protected DomLocation getNextInternal(){
		if (currentResults.hasNext()) {
			currentIndex++;
			return currentResults.next();
		}
		return null;		
	}
	
	public DomLocation getFirst(){
		currentIndex = 0;
		currentResults = generateResults().iterator();
	
		return getNextInternal();
	}
	
	public DomLocation getNext(){
		return getNextInternal();
	}
	
	public int getSize(){
		if (size == -1){
			size = generateResults().size();
		}
		return size;
	}

	public NodeSet copy() {
		return new IDGetter (expr);
	}
}
