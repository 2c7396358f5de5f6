/*
 * Declares getters and setters for a notation's system and public identifiers.
 */
package org.w3c.dom.as;

/**
 * Notation declaration with its system and public identifiers.
 */
public interface ASNotationDecl extends ASObject
{
    public String getSystemId();
    public void setSystemId(String systemId);

    public String getPublicId();
    public void setPublicId(String publicId);
}
