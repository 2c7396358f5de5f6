/*
 * Adds a full text index for the element or attribute given by the optional URI and local name
 * attributes. It uses the analyzer from BaseFullTextIndexAntTask and the flag options from
 * AddIndexTask. Both entry points pass the same seven values. The index list path logs the created
 * index, while the adder path first checks that the name is present and logs nothing.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * ant task to add a full text index to
 * an {@link com.minetra.index.interfaces.MinetraIndexListIf} of an
 * {@link com.minetra.dom.interfaces.MinetraLibraryChildIf}
 */
public class AntFullTextIndex extends BaseFullTextIndexAntTask {

    /**
     * Passed unchanged to addFullTextIndex; any attribute left unset is passed as null.
     */
    private String elementURI;
    private String elementName;
    private String attributeURI;
    private String attributeName;

    public AntFullTextIndex() {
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

    @Override
    protected void addIndexMinetraExecute(final MinetraIndexListIf indexList) {
        // When reached through indexMinetraExecute, an index with the same name has already been
        // failed on, skipped or removed according to the exists policy.
        final MinetraIndexIf index = indexList.addFullTextIndex(getName(),
                                                              getElementURI(),
                                                              getElementName(),
                                                              getAttributeURI(),
                                                              getAttributeName(),
                                                              getAnalyzer(),
                                                              getOptions());
        logIndexAddition("fulltext index", index);
    }

    @Override
    protected void addIndexToIndexAdder(final MinetraIndexAdderIf indexAdder) {
        require(getName(), "name");
        indexAdder.addFullTextIndex(getName(),
                                    getElementURI(),
                                    getElementName(),
                                    getAttributeURI(),
                                    getAttributeName(),
                                    getAnalyzer(),
                                    getOptions());
    }

}
