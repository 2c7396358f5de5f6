/*
 * Gives ConsistencyChecker2 the metadata map stored as a version root's child, creating it on that
 * root when first needed, and tags writes with the root's version number.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DeletedVersion;
import com.minetra.dom.PagedNode;

/**
 * Metadata map stored at a version root.
 */
public final class RootMetadataMap extends ConsistencyChecker2
{
    private final DeletedVersion root;
    private final boolean allowModify;

    public RootMetadataMap(DeletedVersion root, boolean versionable, boolean allowModification) {
        super(root.getOwnerDocument(), versionable);
        this.root = root;
        this.allowModify = allowModification;
    }

    @Override
    protected PersistentHashMap getMetadata() {
        // The modification flag is set again on every fetch, so each map returned carries this
        // view's allowModify.
        PersistentHashMap md = root.getChild();
        if (md != null)
            md.setAllowModification(allowModify);
        return md;
    }

    @Override
    protected PersistentHashMap createMetadata() {
        PersistentHashMap targetmd = PersistentHashMap.allocate(root.getOwnerDocument());
        ((PagedNode)root).setChild(targetmd);
        // Fetching through getMetadata applies the allowModify flag to the newly created map as
        // well.
        return getMetadata();
    }

    @Override
    protected int getVersionId() {
        return root.getVersionNumber();
    }
}
