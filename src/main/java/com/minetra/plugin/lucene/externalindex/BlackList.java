/*
 * Holds the node ids collected for one transaction, together with a minimum LSN and a persistence
 * flag. The list is created empty or taken from the caller, and add and addAll append to it in
 * place. The class is serializable, but the persistence flag is transient, so it reads back as
 * false after deserialization.
 */
package com.minetra.plugin.lucene.externalindex;

import com.minetra.core.util.ArrayListLong;

import java.io.Serializable;
import java.util.List;

/**
 *   Class for List of nodeIds to be blacklisted from One Transaction
 *
 */
public class BlackList implements Serializable {

    private static final long serialVersionUID = 5246378009557765523L;

    private final long transactionId;
    private long minLSN;
    private List<Long> nodeIds;
    /**
     * Transient, so this flag is not serialized and comes back false whenever a BlackList is read
     * from a stream.
     */
    private transient boolean persistent;

    public BlackList(long transactionId) {
        this.transactionId = transactionId;
        nodeIds = new ArrayListLong();
    }
    
    /**
     * Keeps the caller's list reference itself, so later add calls change that list, and minLSN
     * stays 0 until setMinLSN is called.
     */
    public BlackList(long transactionId, List<Long> nodeIds) {
        this.transactionId = transactionId;
        this.nodeIds = nodeIds;
    }

    public BlackList(long transactionId, long minLSN, List<Long> nodeIds) {
        this.transactionId = transactionId;
        this.minLSN = minLSN;
        this.nodeIds = nodeIds;
    }

    public long getMinLSN() {
        return minLSN;
    }

    public void setMinLSN(long minLSN) {
        this.minLSN = minLSN;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public List<Long> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<Long> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int size() {
        return nodeIds.size();
    }
    
    /**
     * A null list counts as empty here, while size, add and addAll dereference nodeIds with no
     * null check.
     */
    public boolean isEmpty() {
        return nodeIds == null || nodeIds.isEmpty();
    }
    
    public boolean add(long o) {
        return nodeIds.add(o);
    }
    
    /**
     * Appends only the other blacklist's ids; its transaction id, minLSN and persistence flag are
     * left out.
     */
    public boolean addAll(BlackList bl) {
        return nodeIds.addAll(bl.getNodeIds());
    }

    @Override
    public String toString() {
        return "BlackList{" + "minLSN=" + minLSN + "transactionId=" + transactionId + ", nodeIds=" + nodeIds + ", isPersistent=" + persistent + '}';
    }

}
