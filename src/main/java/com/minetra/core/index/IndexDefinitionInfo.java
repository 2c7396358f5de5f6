/*
 * Gathers the index's type, options, element and attribute names and analyzer class into the list
 * that equals compares, and writes the same values as attributes of an XML element. hashCode mixes
 * only type and options, and both sit in that list, so definitions that are equal always hash
 * alike. Sub-classes can lengthen the list through getCharacteristicVector and add the full-text
 * flags to the element with setFullTextXmlAttributes. Every value is read from the index given at
 * construction each time it is needed.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;

import java.util.List;

/**
 * The definition of an index as far as it decides whether two indexes are the same: the
 * characteristic vector (type, options, element and attribute names, analyzer; sub-classes add
 * their own parts) and the XML element that describes the index in an index-definitions document.
 */
abstract class IndexDefinitionInfo implements MinetraIndexDefinitionInfo {

    /**
     * Element names of the index types, indexed by type; the names CreateIndexFromXml reads back.
     */
    private static final String[] TAGS = { "nodefilterindex", "libraryidindex", "librarynameindex", "idattributeindex",
            "valueindex", "elementindex", "elementindex", "fulltextindex", "metadatavalueindex", "metadatafulltextindex",
            "pathvalueindex", "multipathindex" };

    /**
     * Read on every call to the vector, hash, XML and string methods; nothing is copied from it at
     * construction.
     */
    private final MinetraIndexBase index;

    protected IndexDefinitionInfo(MinetraIndexBase index) {
        this.index = index;
    }

    protected MinetraIndexBase getIndex() {
        return index;
    }

    /**
     * Type and options only, both part of the vector, so equal definitions hash equal.
     */
    @Override
    public int hashCode() {
        // Example: type 4 with options 0x10 gives 31 * 4 + 16 = 140.
        return 31 * index.getType() + index.getOptions();
    }

    @Override
    public boolean equals(Object o) {
        // Also handles null, because null is never an instance of any class.
        if (!(o instanceof IndexDefinitionInfo)) {
            return false;
        }
        // List equality compares element by element, so two definitions match only when every part
        // matches, including parts a sub-class appends; a null name equals only another null.
        return getCharacteristicVector().equals(((IndexDefinitionInfo) o).getCharacteristicVector());
    }

    /**
     * The seven parts are always in this order, and equals compares them by position.
     */
    protected List<Object> getCharacteristicVector() {
        List<Object> vector = Lists.newArrayList();
        vector.add(index.getType());
        vector.add(index.getOptions());
        vector.add(index.getElementURI());
        vector.add(index.getElementName());
        vector.add(index.getAttributeURI());
        vector.add(index.getAttributeName());
        vector.add(index.getAnalyzerClassName());
        return vector;
    }

    /**
     * An element named after the index type with the name, the flags and the names that are set.
     */
    @Override
    public MinetraElementIf getXmlDefinition(MinetraDocumentIf document) {
        // The element name is TAGS at the type; a type outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException, and types 5 and 6 both give elementindex.
        MinetraElementIf elem = document.createElement(TAGS[index.getType()]);
        int options = index.getOptions();
        elem.setAttribute("name", index.getName());
        // Each flag comes from one bit of the options; for example, options 0x14 write
        // concurrent="true", compressed="false" and unique="true".
        elem.setAttribute("concurrent", String.valueOf((options & 0x10) != 0));
        elem.setAttribute("compressed", String.valueOf((options & 0x20) != 0));
        elem.setAttribute("unique", String.valueOf((options & 4) != 0));
        // A name that is null gets no attribute at all; the analyzer is handled the same way.
        if (index.getElementURI() != null) {
            elem.setAttribute("elementURI", index.getElementURI());
        }
        if (index.getElementName() != null) {
            elem.setAttribute("elementName", index.getElementName());
        }
        if (index.getAttributeURI() != null) {
            elem.setAttribute("attributeURI", index.getAttributeURI());
        }
        if (index.getAttributeName() != null) {
            elem.setAttribute("attributeName", index.getAttributeName());
        }
        if (index.getAnalyzerClassName() != null) {
            elem.setAttribute("analyzer", index.getAnalyzerClassName());
        }
        return elem;
    }

    /**
     * The full-text flags of the options, each written as "true" or "false".
     */
    protected void setFullTextXmlAttributes(MinetraElementIf elem) {
        // Every flag is written, false ones included, unlike the names in getXmlDefinition, which
        // are skipped when null.
        int options = index.getOptions();
        elem.setAttribute("includestartendtokens", String.valueOf((options & 0x10000000) != 0));
        elem.setAttribute("alltext", String.valueOf((options & 0x100000) != 0));
        elem.setAttribute("supportphrases", String.valueOf((options & 0x400000) != 0));
        elem.setAttribute("supportscoring", String.valueOf((options & 0x2000000) != 0));
        elem.setAttribute("supportprefixwildcard", String.valueOf((options & 0x1000000) != 0));
        elem.setAttribute("stopwords", String.valueOf((options & 0x40000000) != 0));
        elem.setAttribute("lowercase", String.valueOf((options & 0x20000000) != 0));
        elem.setAttribute("includeattributes", String.valueOf((options & 0x200000) != 0));
    }

    @Override
    public String toString() {
        // The index's own string, then ": ", then its name.
        return index.toString() + ": " + index.getName();
    }
}
