/*
 * Backs a MetadataMap with a map stored on a DOM library child: createMetadata allocates a
 * PersistentHashMap for the child and attaches it, and getMetadata reads back whatever map the
 * child holds.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomLibraryChild;

public final class VersionableLibraryChild extends MetadataMap {
    private final DomLibraryChild libraryChild;

    public VersionableLibraryChild(DomLibraryChild libraryChild, boolean versionable) {
        super(libraryChild, versionable);
        this.libraryChild = libraryChild;
    }

    @Override
    protected PersistentHashMap createMetadata() {
        // The new map is attached to the child before returning, so a later getMetadata finds it.
        PersistentHashMap targetmd = PersistentHashMap.allocate(libraryChild);
        libraryChild.setMetadata(targetmd);
        return targetmd;
    }

    @Override
    protected PersistentHashMap getMetadata() {
        return libraryChild.getMetadata();
    }
}
