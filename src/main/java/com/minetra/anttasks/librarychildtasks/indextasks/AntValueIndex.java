/*
 * Adds a value index for the element or attribute given by the optional URI and local name
 * attributes, typed by the valuetype attribute. The type constant from determineType is ORed into
 * the flag options, so both entry points build the index with type and flags in one bitmask. Only
 * the index list path logs the result.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * ant task to add a value {@link com.minetra.index.interfaces.MinetraIndexIf}
 * to an {@link com.minetra.index.interfaces.MinetraIndexListIf} of an
 * {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 *
 * <p>For additional documentation, see {@link AddIndexTask}</p>
 */
public class AntValueIndex extends AddIndexTask {

    private String elementURI;
    private String elementName;
    private String attributeURI;
    private String attributeName;

    // string value type
    private int valueType = 0;

    public AntValueIndex() {
        super();
    }

    public String getElementURI() {
        return elementURI;
    }

    public void setElementURI(final String elementURI) {
        this.elementURI = elementURI;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(final String elementName) {
        this.elementName = elementName;
    }

    public String getAttributeURI() {
        return attributeURI;
    }

    public void setAttributeURI(final String attributeURI) {
        this.attributeURI = attributeURI;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(final String attributeName) {
        this.attributeName = attributeName;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * An unknown type name fails while Ant sets the attribute, before any index work starts.
     */
    public void setValueType(final String name) {
        this.valueType = determineType(name);
    }


    @Override
    protected int getOptions() {
        // For example, valuetype "int" with concurrent set gives CONCURRENT | TYPE_INT, and
        // getOptionsString reads the type back through TYPE_MASK for value indexes.
        final int options = super.getOptions();
        return options | getValueType();
    }

    @Override
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
           final MinetraIndexIf index = indexList.addValueIndex(getName(), getElementURI(), getElementName(), getAttributeURI(),
                                                   getAttributeName(), getOptions());
        logIndexAddition("value index", index);
    }

    @Override
    protected void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        require(getName(), "name");
        indexAdder.addValueIndex(getName(), getElementURI(), getElementName(), getAttributeURI(),
                                                   getAttributeName(), getOptions());
    }

}
