/*
 * Lazily computes and caches an index's key count, node count and their ratio, querying the index
 * for each value only on its first request. Because writeAttributes writes the cached fields as
 * they stand, a value never requested is written as "null"; calling getKeysPerNodeRatio first
 * fills all three.
 */
package com.minetra.core.index;

import org.w3c.dom.Element;

public final class IndexStatistics {
    
    IndexStatistics(MinetraIndex index) {
        this.index = index;
    }
    
    private long getNumberOfKeys() {
        if (keyCount == null) {
            keyCount = index.getNumberOfKeys();
        }
        return keyCount;
    }

    public long getNumberOfNodes() {
        if (nodeCount == null) {
            nodeCount = index.getNumberOfIndexedNodes();
            // A result of -1 from getNumberOfIndexedNodes makes it fall back to getNumberOfNodes.
            if (nodeCount == -1) {
                nodeCount = index.getNumberOfNodes();
            }
        }
        return nodeCount;
    }

    public double getKeysPerNodeRatio() {
        if (keysPerNodeRatio == null) {
            keysPerNodeRatio = MinetraIndex.nodesPerKey(getNumberOfKeys(), getNumberOfNodes());
        }
        return keysPerNodeRatio;
    }
    
    /**
     * Write statistics in XML attributes to the element.
     *
     * @param element the element that receives the attributes
     */
    public void writeAttributes(Element element) {
        element.setAttribute("numberofkeys", String.valueOf(keyCount));
        element.setAttribute("numberofnodes", String.valueOf(nodeCount));
        element.setAttribute("indexnodesperkeyratio", String.valueOf(keysPerNodeRatio));
    }

    /**
     * A null value means the statistic has not been computed yet.
     */
    private Long keyCount;
    private Long nodeCount;
    private Double keysPerNodeRatio;
    private final MinetraIndex index;
}
