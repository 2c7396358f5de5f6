/*
 * restart reads queryContext.getHere() afresh each time, and nextNode always ends the set after
 * that one node.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
 * Node set holding at most one node: the "here" node of the query context.
 */


public class SelfAxis extends NodeSet {

    @Override
    public DomLocation firstNode() {
        return restart();
    }

    @Override
    public DomLocation restart() {
        index = 0;
        currentNode = (DomLocation) queryContext.getHere();
        if (currentNode != null) {
            ++index;
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        // A single node at most, so any step past it ends the set.
        currentNode = null;
        return currentNode;
    }

    @Override
    public int getSize() {
        // Recomputed on every call instead of cached, so the count follows the current here node.
        size = 0;
        if (queryContext.getHere() != null) {
            size = 1;
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new SelfAxis();
    }
}
