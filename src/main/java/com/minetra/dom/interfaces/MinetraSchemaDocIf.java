package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

/**
 * Minimal Minetra specific interface to manage schema objects
 * that can be stored in an MinetraCatalogIf
 *
 */
public interface MinetraSchemaDocIf extends MinetraObjectIf {

    public String getPublicId();

    public String getSystemId();

    public void setSystemId( final String systemId );

    public void setPublicId( final String publicId );

    /**
     * These are the three ID kinds (public, system, schema) that MinetraCatalogIf.getASModelById
     * accepts.
     */
    public void setSchemaId( final String schemaId );

    public String getSchemaId();

    public boolean representsXMLSchema();

    public String serializeToString();

    @Deprecated
    public String toDtdString();
}
