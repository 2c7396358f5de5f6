/*
 * Describes one metadata key/value entry; the entry also knows its owning library child and
 * whether its changes are versioned.
 */
package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * One key/value pair of the metadata of a library child.
 */
public interface MinetraMetadataEntryIf extends Map.Entry<String, String> {

    MinetraLibraryChildIf getOwnerLibraryChild();

    /**
     * Whether changes to this entry are kept in the versions of its library child.
     */
    boolean isVersionable();
}
