/*
 * Declares an element's content settings, its data type, its content model and its attribute
 * declarations. The attribute declarations are kept in a named map and can be added or removed one
 * at a time.
 */
package org.w3c.dom.as;

/**
 * Element declaration. Content types: 1 empty, 2 any, 3 mixed, 4 element-only.
 */
public interface ASElementDecl extends ASObject
{
    public boolean getStrictMixedContent();
    public void setStrictMixedContent(boolean strictMixedContent);

    public ASDataType getElementType();
    public void setElementType(ASDataType elementType);

    public boolean getIsPCDataOnly();
    public void setIsPCDataOnly(boolean isPCDataOnly);

    public short getContentType();
    public void setContentType(short contentType);

    public ASContentModel getASContentModel();
    public void setASContentModel(ASContentModel asContentModel);

    public ASNamedObjectMap getASAttributeDecls();
    public void setASAttributeDecls(ASNamedObjectMap asAttributeDecls);

    public void addASAttributeDecl(ASAttributeDecl attributeDecl);
    /**
     * Returns an ASAttributeDecl for the declaration being removed.
     */
    public ASAttributeDecl removeASAttributeDecl(ASAttributeDecl attributeDecl);
}
