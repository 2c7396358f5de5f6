package com.minetra.util;

import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;
import com.minetra.xpath.NodeSet;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * A utility class for manipulating dynamic NodeSets.
 */
public final class NodeMerger {

    private NodeMerger() {
    }

    /**
     * Inserts a node into the specified list-iterator of sorted nodes,
     * searching forward from its current position. Assumes that the nodes are
     * already sorted using the specified comparator.
     * 
     * @param newNode
     *            the node to insert
     * @param target
     *            the position to insert into
     * @param comparator
     *            the comparator
     */
    public static void insertSorted(DomLocation newNode,
            ListIterator<DomLocation> target,
            Comparator<DomLocation> comparator) {
        // The search only moves forward, so the iterator must already be at or before the node's
        // place in the order. A node equal to one met on the way is not added again.
        searchForward(newNode, target, comparator, true);
    }

    /**
     * Merges the nodes from the source NodeSet, assumed to be sorted in
     * document order, into the specified target, also assumed to be in
     * document order. After calling this method the target will contain the
     * nodes from both in document order, without duplicates.
     * 
     * @param source
     *            the nodes to be inserted into the target.
     * @param target
     *            the nodes to insert into
     */
    public static void mergeSorted(NodeSet source,
            ListIterator<DomLocation> target) {
        DomNodeComparator comparator = DomNodeComparator
                .getInstance();
        DomLocation sourcePointer = source.restart();
        // Holds the last node placed or matched in the target. Each source node is compared with
        // it to decide whether to search backward or forward from the iterator's current position.
        DomLocation targetPointer = null;

        while (sourcePointer != null) {
            int compareResult = comparator.compare(sourcePointer,
                    targetPointer);
            // A result of 0 means the source node equals the last one placed or matched, so it is
            // neither searched for nor added again.
            switch (compareResult) {
            case -1: // source < target
                targetPointer = searchBackward(sourcePointer, target,
                        comparator, true);
                break;
            case +1: // source > target
                targetPointer = searchForward(sourcePointer, target,
                        comparator, true);
                break;
            }
            sourcePointer = source.nextNode();
        }
    }

    /**
     * Walks back until a smaller node is found, then adds the node just after it. If no smaller
     * node exists, the node goes at the front. If an equal node is met, that node is returned and
     * nothing is added, leaving the iterator just before it.
     */
    private static DomLocation searchBackward(DomLocation node,
            ListIterator<DomLocation> target,
            Comparator<DomLocation> comparator, boolean add) {
        boolean ready = false;
        while (target.hasPrevious() && !ready) {
            DomLocation targetNode = target.previous();

            int compareResult = comparator.compare(node, targetNode);
            switch (compareResult) {
            case 1:
                // overshot the location where the node should be,
                // add the node between the previous and next nodes
                target.next();
                ready = true;
                break;
            case 0:
                // node already contained in result
                return targetNode;
            }
        }
        if (add) {
            target.add(node);
        }
        return node;
    }

    /**
     * Mirrors searchBackward, walking forward to the first larger node and adding the node just
     * before it. If the end is reached, the node is appended.
     */
    private static DomLocation searchForward(DomLocation node,
            ListIterator<DomLocation> target,
            Comparator<DomLocation> comparator, boolean add) {
        boolean ready = false;
        while (target.hasNext() && !ready) {
            DomLocation targetNode = target.next();

            int compareResult = comparator.compare(node, targetNode);
            switch (compareResult) {
            case -1:
                // overshot the location where the node should be,
                // add the node between the previous and next nodes
                target.previous();
                ready = true;
                break;
            case 0:
                // node already contained in result
                return targetNode;
            }
        }
        if (add) {
            target.add(node);
        }
        return node;
    }
}
