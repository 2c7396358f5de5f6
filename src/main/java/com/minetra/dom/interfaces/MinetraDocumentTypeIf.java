package com.minetra.dom.interfaces;

import org.w3c.dom.DocumentType;

/**
 * Provides access to entities and notations.
 *
 * This class supports Minetra-specific operations on DocumentTypes.
 *
 */

public interface MinetraDocumentTypeIf extends com.minetra.dom.interfaces.MinetraNodeIf, DocumentType {

    // see the org.w3c.dom.DocumentType for documentation

    public void setPublicId( String publicId );

    /**
     * org.w3c.dom.DocumentType only exposes publicId and systemId for reading. This setter and
     * setPublicId are Minetra additions that make both writable.
     */
    public void setSystemId( String systemId );

    /**
     * Gets a NamedNodeMap containing the general entities,
     * both external and internal, declared in the DTD.
     */
    public MinetraNamedNodeMapIf getEntities();

    /**
     * Gets a NamedNodeMap containing the notations declared in the DTD.
     */
    public MinetraNamedNodeMapIf getNotations();

}
