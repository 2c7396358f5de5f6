/*
 * Maintains a value index whose keys are the typed content of one named element, or of one
 * attribute on that element. Bits 0xff00 of the options pick the value type. convertValue turns
 * the text into an Integer, Long, Float or Double, or keeps it as a string for the string, date,
 * time and duration types. Element content must be a single text or CDATA child, otherwise a
 * MinetraException is thrown. A Modifier resolves the four configured names into codes in each
 * document's Namebase and sends matching elements and attributes either to the addOrRemove paths
 * (updates) or to an IndexCreator (initial build).
 */
package com.minetra.core.index;

import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import org.w3c.dom.Node;

public class MinetraValueIndex extends MinetraValueIndexStore {

    public final static String INDEX_DEFINITION_STRING = "Value index";

    MinetraValueIndex(Page anchor, int offset) {
        super(anchor, offset);
    }

    static MinetraValueIndex createMinetraValueIndex(DomLibraryChild owner, String name, int options, String elementURI, String elementName,
            String attributeURI, String attributeName) {
        // The store factory takes the names in a different order (element name, attribute name,
        // element URI, attribute URI) from this method's parameters. Index type 0 is passed.
        MinetraValueIndex result = createMinetraValueIndex(owner, 0, name, options, elementName, attributeName, elementURI, attributeURI);
        result.init(owner, null);
        return result;
    }

    static String getElementKeyString(DomElement node, IndexWithName index) {
        // An element with no children yields "". Otherwise its only child must pass
        // checkElementChild, and that child's node value is the key text.
        Node child = node.getFirstChild();
        String value;
        if (child == null) {
            value = "";
        } else {
            checkElementChild(child, index);
            value = child.getNodeValue();
        }
        return value;
    }

    static void checkElementChild(Node child, IndexWithName index) {
        // More than one child throws 1811 with the index name, for example text followed by a
        // comment. A single child that is neither text nor CDATA throws 1812.
        if (child.getNextSibling() != null) {
            throw new MinetraException(1811, index.getName());
        }
        int childType = child.getNodeType();
        if (childType != Node.TEXT_NODE && childType != Node.CDATA_SECTION_NODE) {
            throw new MinetraException(1812);
        }
    }

    Object getElementKeyValue(DomElement elem) {
        String value = getElementKeyString(elem, this);
        return convertValue(value);
    }

    Object getAttributeKeyValue(DomAttr attr) {
        String value = attr.getValue();
        return convertValue(value);
    }

    Object convertValue(String value) {
        int type = getValueType();
        return convertValue(value, type, this);
    }

    public static Object convertValue(String value, int type, IndexWithName index) {
        // A null or empty value is returned as-is only for the string type (0). For any other type
        // it throws 1815, naming the value, the type and the index.
        if (value == null || value.length() == 0) {
            if (type == 0) {
                return value;
            } else {
                throw new MinetraException(1815, value, getIndexTypeString(type), index.getName());
            }
        }
        try {
            // NumberFormatException is mapped to the same 1815 error. An unknown type still throws
            // 1813 from convertValue2, because that exception is not caught here.
            return convertValue2(value, type);
        } catch (NumberFormatException nfe) {
            throw new MinetraException(1815, value, getIndexTypeString(type), index.getName());
        }
    }

    private static Object convertValue2(String value, int type) {
        switch (type) {
            // Integer and Long parse trimmed text, so " 42 " becomes 42 for type 256.
            // Float.valueOf and Double.valueOf already ignore surrounding whitespace.
            case 256:
                return Integer.valueOf(value.trim());
            case 512:
                return Long.valueOf(value.trim());
            case 768:
                return Float.valueOf(value);
            case 1024:
                return Double.valueOf(value);
            // Date, time, duration and string types stay as the original string.
            case 1280:
            case 1536:
            case 1792:
            case 3328:
            case 3584:
            case 0:
                return value;
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    @Override
    public <T extends PISpecBase<T>> T getPathIndexSpecWithFactory(PISpecFactory<T> factory) {
        String attributeName = getAttributeName();
        T attributeSpec;
        int elementType;
        int elementCardinality;
        FTSpecBase ftSpec;
        // Element-value index: one element spec carries the value type, cardinality 3 and the
        // full-text spec.
        if (attributeName == null) {
            attributeSpec = null;
            elementType = getValueType();
            elementCardinality = 3;
            ftSpec = getFTSpecForLegacyIndex();
        } else {
            // Attribute index: the attribute spec carries the value type, cardinality 1 and the
            // full-text spec. It is nested in an element spec with type 0, cardinality 0 and no
            // full-text spec.
            attributeSpec = factory.createPISpec(false, false, true, false, null, null, null, null,
                    getValueType(), getAttributeURI(), attributeName, 1,
                    getFTSpecForLegacyIndex());
            elementType = 0;
            elementCardinality = 0;
            ftSpec = null;
        }
        return factory.createPISpec(true, false, false, false, attributeSpec, null, null, null, elementType,
                getElementURI(), getElementName(), elementCardinality, ftSpec);
    }

    /**
     * Full-text spec of a legacy index.
     * @return FTSpecBase, by default <code>null</code>.
     */
    FTSpecBase getFTSpecForLegacyIndex() {
        return null;
    }

    int getValueType() {
        // Bits 8 to 15 of the options select the type. For example, options 0x0201 give 0x0200,
        // which is 512, LONG.
        return getOptions() & 0xff00;
    }

    private String getIndexTypeString() {
        int type = getValueType();
        return "TYPE_" + getIndexTypeString(type);
    }

    public static String getIndexTypeString(int type) {
        // Unknown type codes throw 1813. The returned names appear in error messages, in toString
        // and, lower-cased, in the XML definition.
        switch (type) {
            case 256:
                return "INT";
            case 512:
                return "LONG";
            case 768:
                return "FLOAT";
            case 1024:
                return "DOUBLE";
            case 1280:
                return "DATE_TIME";
            case 1536:
                return "DATE";
            case 1792:
                return "TIME";
            case 3328:
                return "YEAR_MONTH_DURATION";
            case 3584:
                return "DAY_TIME_DURATION";
            case 0:
                return "STRING";
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    String getIndexDefinitionString() {
        // For example, "Value index (TYPE_INT)".
        return INDEX_DEFINITION_STRING + " (" + getIndexTypeString() + ")";
    }

    @Override
    public String toString() {
        String separator = ", ";
        StringBuilder sb = new StringBuilder();
        // Produces the definition string followed by the quoted element URI, element name,
        // attribute URI and attribute name in brackets.
        sb.append(getIndexDefinitionString());
        sb.append(" [");
        addQuoted(sb, getElementURI());
        sb.append(separator);
        addQuoted(sb, getElementName());
        sb.append(separator);
        addQuoted(sb, getAttributeURI());
        sb.append(separator);
        addQuoted(sb, getAttributeName());
        sb.append(']');
        return sb.toString();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    int getKeyType() {
        int type = getValueType();
        return getKeyType(type);
    }

    static int getKeyType(int type) {
        // Maps a value type to a key type code. An unknown type throws 1813.
        switch (type) {
            case 0:
                return 0;
            case 256:
                return 1;
            case 512:
                return 2;
            case 768:
                return 3;
            case 1024:
                return 4;
            case 1280:
                return 7;
            case 1536:
                return 8;
            case 1792:
                return 9;
            case 3328:
                return 11;
            case 3584:
                return 10;
        }
        throw new MinetraException(1813, "Illegal index type " + type);
    }

    int checkAncestorsOfElement() {
        // Returns 1 for an element-value index and 0 for an attribute index. The update modifier
        // hands this value out through checkAncestors.
        return getAttributeName() == null ? 1 : 0;
    }

    int checkAncestorsOfAttribute() {
        return 0;
    }

    void updateElementValue(DomElement elem, ChangeType add) {
        // Conversion throws on bad content or unparsable text, so a failure aborts the update
        // instead of skipping the element. A null key is skipped.
        Object key = getElementKeyValue(elem);
        if (key != null) {
            addOrRemove(PostingSimple.newWrappedPosting(key), getIndexValue(elem), add);
        }
    }

    void updateAttributeValue(DomElement elem, DomAttr attr, ChangeType add) {
        Object key = getAttributeKeyValue(attr);
        if (key != null) {
            addOrRemove(PostingSimple.newWrappedPosting(key), getIndexValue(elem), add);
        }
    }

    void updateDescendant(DomElement elem, DomNode desc, ChangeType add) {
        // Called when a change lies below a matching element. On ADD it only re-validates the
        // element's content and discards the string, so the change fails if it left several
        // children or a non-text child. Removals are not checked.
        if (add == MinetraIndex.ChangeType.ADD) {
            getElementKeyString(elem, this);
        }
    }

    void addInitialElementValue(IndexCreator creator, DomElement elem) {
        Object key = getElementKeyValue(elem);
        if (key != null) {
            creator.add(PostingSimple.newWrappedPosting(key), getIndexValue(elem));
        }
    }

    void addInitialAttributeValue(IndexCreator creator, DomElement elem, DomAttr attr) {
        Object key = getAttributeKeyValue(attr);
        if (key != null) {
            creator.add(PostingSimple.newWrappedPosting(key), getIndexValue(elem));
        }
    }

    /**
     * Reads the four configured names once, when the modifier is built. Their codes are refreshed
     * for each new Namebase.
     */
    private abstract class Modifier extends ElementIndexModifier {

        private final DomNode top;
        private final String elementURI = getElementURI();
        private final String elementName = getElementName();
        private final String attributeURI = getAttributeURI();
        private final String attributeName = getAttributeName();

        private Namebase currentNamebase;
        //the current namecodes
        private int elementURIcode, elementNamecode, attributeURIcode, attributeNamecode;

        /**
         * Set by the last non-side-branch updateElement call and read by checkAttributes, so an
         * element's updateElement must run before its attributes are checked.
         */
        private boolean elementMatches;

        Modifier(DomNode top, ChangeType add) {
            super(add);
            this.top = top;
        }

        @Override
        void initDocument(DomDocument document) {
            Namebase namebase = document.getNameBase();
            // Name codes are recomputed only when the document's Namebase differs from the
            // previous one.
            if (currentNamebase == null || !currentNamebase.equals(namebase)) {
                elementURIcode = namebase.get(elementURI);
                elementNamecode = namebase.get(elementName);
                attributeURIcode = namebase.get(attributeURI);
                attributeNamecode = namebase.get(attributeName);
                currentNamebase = namebase;
            }
        }

        private boolean elementCodesMatch(int uricode, int localcode) {
            // An element name code of -1 lets every element match. Otherwise both the local and
            // URI codes must be equal.
            return elementNamecode == -1 || localcode == elementNamecode && uricode == elementURIcode;
        }

        //true iff the index matches ordinary element values
        private boolean isElementValueIndex() {
            return attributeNamecode == -1;
        }

        @Override
        void updateAncestor(DomElement elem, int uricode, int localcode, boolean isParent) {
            // Only element-value indexes react to changes below a matching element.
            if (isElementValueIndex() && elementCodesMatch(uricode, localcode)) {
                MinetraValueIndex.this.updateDescendant(elem, top, add);
            }
        }

        abstract void updateElement(DomElement elem);

        @Override
        void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification dir, boolean isLibraryChildUpdate) {
            if (dir != DirectionOfModification.SIDEBRANCH) {
                // elementMatches is recorded even for attribute indexes, because checkAttributes
                // depends on it. The value is only posted when no attribute is configured.
                elementMatches = elementCodesMatch(uricode, localcode);
                if (elementMatches && isElementValueIndex()) {
                    updateElement(elem);
                }
            }
        }

        @Override
        public boolean canAdd(MinetraIndexBase index) {
            return !MinetraValueIndex.this.isSelfIndex(index);
        }

        @Override
        final boolean checkAttributes() {
            // Attributes are scanned only if the element just matched, an attribute name code (0
            // or higher) exists and the attribute URI code is not -2.
            return elementMatches && attributeNamecode >= 0 && attributeURIcode != -2;
        }

        private boolean attributeCodesMatch(int uricode, int localcode) {
            return localcode == attributeNamecode && uricode == attributeURIcode;
        }

        abstract void updateAttribute(DomElement elem, DomAttr attr);

        @Override
        void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode, int attrlocalcode, DirectionOfModification dir) {
            boolean sidebranch = dir == DirectionOfModification.SIDEBRANCH;
            // Both the attribute codes and the element codes are checked again here, instead of
            // relying on elementMatches.
            if (!sidebranch && attributeCodesMatch(attruricode, attrlocalcode) && elementCodesMatch(elemuricode, elemlocalcode)) {
                updateAttribute(elem, attr);
            }
        }

        @Override
        public boolean isMergeable() {
            return MinetraValueIndex.this.isMergeable();
        }

        @Override
        public MinetraIndexDefinitionInfo getIndexDefinitionInfo() {
            return MinetraValueIndex.this.getIndexDefinitionInfo();
        }

    }

    @Override
    ElementIndexModifier getUpdateModifier(final DomNode top, ChangeType add) {
        return new Modifier(top, add) {
            // The two ancestor-check values are computed once per modifier, not once per node.
            private final int checkAncestorsOfElement = MinetraValueIndex.this.checkAncestorsOfElement();
            private final int checkAncestorsOfAttribute = MinetraValueIndex.this.checkAncestorsOfAttribute();
            @Override
            int checkAncestors(boolean attribute) {
                return attribute ? checkAncestorsOfAttribute : checkAncestorsOfElement;
            }
            @Override
            void updateElement(DomElement elem) {
                updateElementValue(elem, add);
            }
            @Override
            void updateAttribute(DomElement elem, DomAttr attr) {
                updateAttributeValue(elem, attr, add);
            }
            @Override
            public void addIndex(MinetraIndexBase index) {
                addIndex(MinetraValueIndex.this, index);
            }
        };
    }

    @Override
    ElementIndexModifier getCreationModifier(IndexCreatorCache cache) {
        // Initial build: there is no changed node, the change type is always ADD, and values go to
        // the cached creator.
        return new Modifier(null, ChangeType.ADD) {
            private final IndexCreator creator = MinetraValueIndex.this.getCreator(cache);
            @Override
            void updateElement(DomElement elem) {
                addInitialElementValue(creator, elem);
            }
            @Override
            void updateAttribute(DomElement elem, DomAttr attr) {
                addInitialAttributeValue(creator, elem, attr);
            }
            @Override
            public void addIndex(MinetraIndexBase index) {
                creator.addIndex(index);
            }
        };
    }

    @Override
    String getTypeName() {
        return "valueindex";
    }

    @Override
    public IndexDefinitionInfo getIndexDefinitionInfo() {
        return new MinetraValueIndexDefinitionInfo(this);
    }

    private final static class MinetraValueIndexDefinitionInfo extends IndexDefinitionInfo {

        private MinetraValueIndexDefinitionInfo(MinetraValueIndex index) {
            super(index);
        }

        @Override
        public MinetraElementIf getXmlDefinition(MinetraDocumentIf doc) {
            MinetraElementIf elem = super.getXmlDefinition(doc);
            // Writes the value type lower-cased, for example "int" or "date_time".
            elem.setAttribute("valuetype",
                    MinetraValueIndex.getIndexTypeString(((MinetraValueIndex) getIndex()).getValueType()).toLowerCase());
            return elem;
        }

    }

}
