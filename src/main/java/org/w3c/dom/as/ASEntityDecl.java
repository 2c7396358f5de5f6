/*
 * Declares an entity's type code, its value and its system and public identifiers as getter and
 * setter pairs.
 */
package org.w3c.dom.as;

/**
 * Entity declaration. Entity types: 1 internal (it has a value), 2 external.
 */
public interface ASEntityDecl extends ASObject
{
    public short getEntityType();
    public void setEntityType(short entityType);

    public String getEntityValue();
    public void setEntityValue(String entityValue);

    public String getSystemId();
    public void setSystemId(String systemId);

    public String getPublicId();
    public void setPublicId(String publicId);
}
