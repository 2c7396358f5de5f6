/*
 * Describes one open checkout taken from a branch: who took it, when, and whether it covers a node
 * or a metadata key. abort ends the checkout without producing a version.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * A node or a metadata field checked out of a branch, until it is checked in or aborted.
 */
public interface MinetraCheckoutIf {
    /**
     * Metadata value that, checked in for a key, deletes that field. It is matched by reference,
     * so it is a string object of its own.
     */
    public static final String DELETE_METADATA_FIELD = new String("DELETE_METADATA_FIELD");

    public MinetraBranchIf getBranch();
    public int getType();
    public Node getCheckedOutNode();
    public String getCheckedOutMetadataKey();
    public MinetraUserIf getCheckedOutBy();
    public Date getCheckoutDate();
    public long getId();
    public Node getNodeCopy();
    public void abort();
}
