package com.minetra.core.index;

/** Index statistics */
public class IndexStatistics {

    private long numberOfKeys;
    private long numberOfNodes;
    private double nodesPerKeyRatio;
    private boolean hasStatistics = false;

    /** @return <code>true</code> if this index has any statistics */
    public boolean hasStatistics() {
        return hasStatistics;
    }

    /** Number of keys in the index. If there are no statistics available yet 0 is returned. */
    public long getNumberOfKeys() {
        return numberOfKeys;
    }

    /** Number of nodes in the index. If there are no statistics available yet 0 is returned. */
    public long getNumberOfNodes() {
        return numberOfNodes;
    }

    /** Average number of nodes with a certain key. If there are no statistics available yet 0 is returned. */
    public double getNodesPerKeyRatio() {
        return nodesPerKeyRatio;
    }

    public void setNumberOfKeys(long numberOfKeys) {
        this.numberOfKeys = numberOfKeys;
        hasStatistics = true;
    }

    public void setNumberOfNodes(long numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
        hasStatistics = true;
    }

    public void setNodesPerKeyRatio(double indexNodesPerKeyRatio) {
        this.nodesPerKeyRatio = indexNodesPerKeyRatio;
        hasStatistics = true;
    }
}
