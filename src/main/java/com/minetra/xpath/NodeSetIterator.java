/*
 * Adapts a NodeSet to a forward-only location iterator: the first next() call restarts the set and
 * each later call advances it, while hasNext() compares the set's index with its size. Backward
 * movement is not offered, and any XPathException is turned into false, null or 0.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.BaseIterator;

public class NodeSetIterator extends BaseIterator<MinetraLocationIf> implements MinetraLocationIteratorIf {

    NodeSet nodeSet;
    /**
     * True until the first next() call, which must restart the set before any nextNode() call is
     * made.
     */
    boolean first;

    public NodeSetIterator(NodeSet nodeSet) {
	this.nodeSet = nodeSet;
	first = true;
    }

    @Override
    public boolean hasPrevious() {
	return false;
    }

    @Override
    public boolean hasNext() {
	try {
	    return nodeSet.getIndex() < nodeSet.getSize();
	} catch (XPathException ex) {
	    return false;
	}
    }

    @Override
    public MinetraLocationIf previous() {
	return null;
    }

    @Override
    public MinetraLocationIf next() {
	try {
	    if (first) {
		first = false;
		return nodeSet.restart();
	    } else {
		return nodeSet.nextNode();
	    }
	} catch (XPathException ex) {
	    return null;
	}
    }

    @Override
    public int size() {
	try {
	    return nodeSet.getSize();
	} catch (XPathException ex) {
	    return 0;
	}
    }

}
