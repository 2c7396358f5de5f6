/*
 * Declares a content model's list operator, occurrence bounds and nested sub-models. It also has
 * methods to remove a sub-model, insert one before a reference object, or append one.
 */
package org.w3c.dom.as;

/**
 * Content model of an element declaration. List operators: 0 sequence, 1 choice, 3 none.
 */
public interface ASContentModel extends ASObject
{
    public short getListOperator();
    public void setListOperator(short listOperator);

    public int getMinOccurs();
    public void setMinOccurs(int minOccurs);

    public int getMaxOccurs();
    public void setMaxOccurs(int maxOccurs);

    public ASObjectList getSubModels();
    public void setSubModels(ASObjectList subModels);

    public void removesubModel(ASObject oldNode);
    public ASObject insertBeforeSubModel(ASObject newObject, ASObject refObject);
    /**
     * Returns an int rather than the appended object.
     */
    public int appendsubModel(ASObject newObject);
}
