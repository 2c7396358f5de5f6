/*
 * Declares paired getters and setters for an attribute declaration's properties. The owner
 * elements are held as an ASObjectList that is read by index.
 */
package org.w3c.dom.as;

/**
 * Attribute declaration: its data type, default value, enumeration and the elements that own it.
 */
public interface ASAttributeDecl extends ASObject
{
    public ASDataType getDataType();
    public void setDataType(ASDataType dataType);

    public String getDataValue();
    public void setDataValue(String dataValue);

    public String getEnumAttr();
    public void setEnumAttr(String enumAttr);

    public ASObjectList getOwnerElements();
    public void setOwnerElements(ASObjectList ownerElements);

    /**
     * The default type is a short code, and no constants for it are declared here.
     */
    public short getDefaultType();
    public void setDefaultType(short defaultType);
}
