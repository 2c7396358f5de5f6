/*
 * Returns the nodes that a named index lists under a key, finding the index by climbing from the
 * context node toward rootNode. The set is marked unordered: restart and nextNode hand out nodes
 * in the index iterator's order through keyNodes, while firstNode scans all of them for the
 * earliest in document order. getSize takes the count from a fresh iterator and caches it.
 * firstNode, restart and getSize each look the index up again.
 */
package com.minetra.xpath;

import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomLibraryChild;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Node;

/**
 * Node set of the nodes that a named index holds for a key.
 */



public class IndexLookupAxis extends NodeSet {

    private String indexName;
    private String key;
    /**
     * Iterator from the last restart; while it is null, nextNode returns null.
     */
    private transient MinetraNodeIteratorIf keyNodes;

    public IndexLookupAxis(String indexName, String key) {
        this.indexName = indexName;
        this.key = key;
        // Flags the set as unordered, since nodes come back in the index's own order.
        ordered = false;
        keyNodes = null;
    }

    // searches the index upwards from the context node, stopping at the root node
    private MinetraIndexIf getIndex(String name) {
        // Each library child on the way is checked for an index of that name, so the nearest one
        // wins.
        Node node = (Node)contextNode;
        while (node != null) {
            if (node instanceof DomLibraryChild) {
               MinetraIndexList indexList = ((DomLibraryChild)node).getIndexList();
               if (indexList != null) {
                  MinetraIndexIf targetIndex = indexList.getIndex(name);
                  if (targetIndex != null) {
                    return targetIndex;
                  }
               }
               // The walk stops at rootNode only when rootNode is an DomLibraryChild; a root of any
               // other kind is climbed past.
               if (node == rootNode) {
                  return null;
               }
            }
            // A document has no tree parent, so the climb continues at the library that owns it.
            if (node instanceof DomDocument) {
               node = ((DomDocument) node).getOwnerLibrary();
            }
            else {
               node = node.getParentNode();
            }
        }
        return null;
    }

    @Override
    public DomLocation firstNode() {
        MinetraIndexIf targetIndex = getIndex(indexName);
        DomLocation minNode = null;
        if (targetIndex != null) {
            MinetraNodeIteratorIf nIterator = targetIndex.getNodesByKey(key);
            while (nIterator.hasNext()) {
                DomLocation node = (DomLocation) nIterator.next();
                // The first node is compared against null. The node kept is the one compareOrder
                // ranks first, which can differ from the node restart returns.
                if (DomNodeComparator.compareOrder(node, minNode) == -1) {
                    minNode = node;
                }
            }
        }
        return minNode;
    }

    @Override
    public DomLocation restart() {
        MinetraIndexIf targetIndex = getIndex(indexName);
        currentNode = null;
        index = 0;
        if (targetIndex != null) {
            keyNodes = targetIndex.getNodesByKey(key);
            // A key with no nodes leaves currentNode null and index at 0.
            if (keyNodes.hasNext()) {
            currentNode = (DomLocation) keyNodes.next();
            ++index;
            }
        }
        return currentNode;
    }

    @Override
    public DomLocation nextNode() {
        if (keyNodes != null && keyNodes.hasNext()) {
            currentNode = (DomLocation) keyNodes.next();
            ++index;
        } else {
            currentNode = null;
        }

        return currentNode;
    }

    @Override
    public int getSize() {
        if (size != -1) {
            return size;
        }
        size = 0;

        MinetraIndexIf targetIndex = getIndex(indexName);
        if (targetIndex != null) {
            MinetraNodeIteratorIf nIterator = targetIndex.getNodesByKey(key);
            // Only the count is read; the nodes themselves are not visited.
            size = nIterator.size();
        }
        return size;
    }

    @Override
    public NodeSet copy() {
        return new IndexLookupAxis(indexName, key);
    }
}
