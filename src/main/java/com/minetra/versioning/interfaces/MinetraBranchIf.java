/*
 * Describes one branch of a version space. It reaches its versions by date or in order, carries
 * labels, and hands out checkouts of nodes and metadata fields. It turns the checked out changes
 * into one new version.
 */
package com.minetra.versioning.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A chain of versions headed by a library child. Nodes and metadata fields are checked out of the
 * branch and checked in together as its next version.
 */
public interface MinetraBranchIf {
    public MinetraLibraryChildIf getHeadLibraryChild();

    public String getId();

    public MinetraVersionIf getVersionByDate(Date d);

    public IterableIterator<? extends MinetraVersionIf> getVersions();
    public IterableIterator<? extends MinetraVersionIf> getVersions(boolean onlyThisBranch);

    public IterableIterator<String> getLabels();
    public void addLabel(String newLabel);

    public MinetraCheckoutIf checkOutNode(Node nodeToCheckOut, Object copyOwner);
    public MinetraCheckoutIf checkOutMetadataField(String key);
    public IterableIterator<? extends MinetraCheckoutIf> getCheckouts();

    /**
     * A metadata value that is the same object as MinetraCheckoutIf.DELETE_METADATA_FIELD removes
     * that key instead of storing it.
     */
    public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodes,
                                                    Map<String, String> metadata, int options);

    public void deleteSubBranches();
}
