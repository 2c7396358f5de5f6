package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * Map holding the metadata of a library child.
 * Some metadata keys can be versionable.
 *
 */
public interface MinetraMetadataMapIf extends Iterable<MinetraMetadataEntryIf>, Map<String, String> {

    /** Returns the owner of this metadata set
     */
    MinetraLibraryChildIf getOwnerLibraryChild();

    /** Returns whether this map can contain versionable metadata
     */
    boolean isVersionable();

    /** Returns whether the specified key is one that will be handled by the versioning system
     */
    boolean isVersionableKey( String key );

    /** Get the whole entry corresponding to a key.
     * @param key the key in the Map to get an entry of
     * @return the entry corresponding to <code>key</code>
     */
    public MinetraMetadataEntryIf getEntry( String key );

    /**
     * Copies all versionable mappings from a metadata map
     * @param other a versionable metadata mapping
     */
    public void putAllVersionable( MinetraMetadataMapIf other );

}
