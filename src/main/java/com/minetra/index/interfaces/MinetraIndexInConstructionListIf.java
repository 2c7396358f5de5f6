package com.minetra.index.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * provides an interface for managing the indices being created on the database.
 */
public interface MinetraIndexInConstructionListIf {


    /**
     * Looks up, by name, an index that is still being constructed. Every add method returns such
     * an entry. moveToIndexList hands a finished entry over to the database's index list, and
     * removeIndex drops one from this list.
     */
    MinetraIndexInConstructionIf getIndex(String indexName);

    /**
     * Get an iterator over all indexes currently being created on this database
     *
     * @return the indexes currently being created on this database
     */
    IterableIterator<? extends MinetraIndexInConstructionIf> iterator();

    /**
     * remove the index from the indices being created
     *
     * @param index the index to remove from the list
     */
    void removeIndex(MinetraIndexInConstructionIf index);

    /**
     * create a multi path index
     *
     * @param name           the name of the index
     * @param contextName    the context element for this index
     * @param mpiDefinition  the index definition
     * @return the created index
     */
    MinetraIndexInConstructionIf addMultiPathIndex(String name, String contextName, MinetraMultiPathIndexConfigurationIf mpiDefinition);

    /**
     * create a path value index
     *
     * @param name the name of the index
     * @param path the path for this index
     * @param type the option defining the type
     * @return the created index
     */
    MinetraIndexInConstructionIf addPathValueIndex(String name, String path, int type);

    /**
     * create a value index
     *
     * @param name             the name of the index
     * @param rootURI          the uri of the root element
     * @param rootElement      the name of the element on which the value is indexed
     * @param attributeURI     the uri of the attribute that is indexed
     * @param valueAttribute   the name of the attribute that is indexed
     * @return the created index
     */
    MinetraIndexInConstructionIf addValueIndex(String name, String rootURI, String rootElement, String attributeURI, String valueAttribute);

    /**
     * create a value index
     *
     * @param name             the name of the index
     * @param rootURI          the uri of the root element
     * @param rootElement      the name of the element on which the value is indexed
     * @param attributeURI     the uri of the attribute that is indexed
     * @param valueAttribute   the name of the attribute that is indexed
     * @param type             the type for this index
     * @return the created index
     */
    MinetraIndexInConstructionIf addValueIndex(String name, String rootURI, String rootElement, String attributeURI, String valueAttribute, int type);

    /**
     * create an index on the xml:id attribute
     *
     * @param name             the name of this index
     * @return the index
     */
    MinetraIndexInConstructionIf addIdAttributeIndex(String name);

    /**
     * create an index on the xml:id attribute
     *
     * @param name             the name of this index
     * @param flags            the flags
     * @return the index
     */
    MinetraIndexInConstructionIf addIdAttributeIndex(String name, int flags);

    /**
     * Create an index on the available element names in this database.
     *
     * @param name             the name of this index
     * @return the index
     */
    MinetraIndexInConstructionIf addElementNameIndex(String name);

    /**
     * Create an index on the available element names in this database.
     *
     * @param name             the name of this index
     * @param flags            the flags
     * @return the index
     */
    MinetraIndexInConstructionIf addElementNameIndex(String name, int flags);

    /**
     * Create an index on the given element names in this database.
     *
     * @param name             the name of this index
     * @param elementNames     the element names to index
     * @return the index
     */
    MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames);

    /**
     * Create an index on the given element names in this database.
     *
     * @param name             the name of this index
     * @param elementNames     the element names to index
     * @param flags            the flags
     * @return the index
     */
    MinetraIndexInConstructionIf addElementNameIndex(String name, String[] elementNames, int flags);

    /**
     * Create a full text search index on elements or attributes in this database
     *
     * @param name               the name of this index
     * @param rootUri            the uri of the element to index
     * @param rootName           the name of the element to index
     * @param valueAttributeUri  the uri of the attribute to index
     * @param valueAttributeName the name of the attribute to index
     * @param analyzer           the analyzer.
     * @param flags              the flags.
     * @return the index
     */
    MinetraIndexInConstructionIf addFullTextIndex(String name, String rootUri,
                                                String rootName,
                                                String valueAttributeUri,
                                                String valueAttributeName,
                                                String analyzer,
                                                int flags);

    /**
     * Create a index on a metadata attribute.
     *
     * @param name             the name of this index
     * @param key              the name of the metadata entry.
     * @param flags            the flags
     * @return the index
     */
    MinetraIndexInConstructionIf addMetadataValueIndex(String name, String key, int flags);

    /**
     * Create a full text index on a metadata attribute.
     *
     * @param name             the name of this index
     * @param key              the name of the metadata entry.
     * @param analyzer         the analyzer class.
     * @param flags            the flags
     * @return the index
     */
    MinetraIndexInConstructionIf addMetadataFullTextIndex(String name, String key, String analyzer, int flags);

    /**
     * move an index that has finished construction to the database's index list
     *
     * @param index the index to move
     * @return true if the index was moved
     */
    boolean moveToIndexList(MinetraIndexInConstructionIf index);

    /**
     * move an index that has finished construction to the database's index list
     *
     * @param index the index to move
     * @param mark  the mark option
     * @return true if the index was moved
     */
    boolean moveToIndexList(MinetraIndexInConstructionIf index, int mark);

}
