/*
 * Indexes elements, or attributes of matching elements, by their text converted to a value type
 * held in the option bits masked by 0xff00. Element text must come from a single text or CDATA
 * child, attribute text from the attribute value, and parseValue turns either into a typed key or
 * throws MinetraException. Document walks go through ValueIndexModifier: startDocument resolves
 * the configured names to namebase codes, and updateElement and updateAttribute then match on
 * those codes and pass hits to indexElement or indexAttribute. One subclass applies live posting
 * changes with a change type; the other feeds an IndexBuilder backed by a memory cache.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Namebase;

import org.w3c.dom.Node;

public class ValueIndex extends IndexDefinitionBase
{
    ValueIndex(Page page, int delta)
    {
        super(page, delta);
    }

    /**
     * createDefinition takes the names before the URIs, so the arguments are reordered here; the
     * definition is then attached to the context with no external configuration.
     */
    static ValueIndex create(SegmentBackedNode context, String name, int options,
                             String elementURI, String elementName, String attributeURI, String attributeName)
    {
        ValueIndex index = createDefinition(context, 0, name, options,
                                            elementName, attributeName, elementURI, attributeURI);
        index.attach(context, (MinetraExternalIndexConfigurationIf) null);
        return index;
    }

    /**
     * An element with no children yields the empty string, which parseValue accepts only for the
     * string type.
     */
    static String getNodeText(DomElement node, NamedIndex index)
    {
        Node child = node.getFirstChildNode();
        String value;
        if (child == null) {
            value = "";
        }
        else {
            checkTextNode(child, index);
            value = child.getNodeValue();
        }
        return value;
    }

    /**
     * Throws if the child has a following sibling or is neither text nor CDATA, so only elements
     * whose entire content is one text node can be indexed.
     */
    static void checkTextNode(Node child, NamedIndex index)
    {
        if (child.getNextSibling() != null)
            throw new MinetraException(1811, index.getName());
        int type = child.getNodeType();
        if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE)
            throw new MinetraException(1812);
    }

    Object getElementValue(DomElement elem)
    {
        String value = getNodeText(elem, this);
        return toTypedValue(value);
    }

    Object getAttributeValue(DomAttr attr)
    {
        String value = attr.getValue();
        return toTypedValue(value);
    }

    Object toTypedValue(String value)
    {
        int type = getValueType();
        return parseValue(value, type, this);
    }

    /**
     * A null or empty value is returned unchanged for type 0 and rejected for any other type; a
     * null attribute value thus becomes a null key, which the update and posting methods skip.
     */
    public static Object parseValue(String value, int type, NamedIndex index)
    {
        if (value == null || value.length() == 0) {
            // only string indexes accept an empty value
            if (type == 0)
                return value;
            else
                throw new MinetraException(1815, value, typeToString(type), index.getName());
        }
        // Number parse failures are rethrown under the same error code as an empty value, with the
        // text, the type label and the index name.
        try {
            return parseTyped(value, type);
        }
        catch (NumberFormatException nfe) {
            throw new MinetraException(1815, value, typeToString(type), index.getName());
        }
    }

    private static Object parseTyped(String value, int type)
    {
        switch (type) {
        case 0:
            return value;
        // Integer and long text is trimmed first, so for type 256 the text " 42 " gives Integer
        // 42.
        case 256:
            return Integer.valueOf(value.trim());
        case 512:
            return Long.valueOf(value.trim());
        case 768:
            return Float.valueOf(value);
        case 1024:
            return Double.valueOf(value);
        // date, time and duration values are kept as strings
        case 1280:
            return value;
        case 1536:
            return value;
        case 1792:
        case 3328:
            return value;
        case 3584:
            return value;
        default:
            // Unknown type codes fail here before any key is built.
            throw new MinetraException(1813, "Illegal index type " + type);
        }
    }

    /**
     * Builds the spec that describes this index to the given factory.
     */
    @Override
    public <T extends Spec<T>> T createSpec(SpecFactory<T> factory)
    {
        String attributeName = getAttributeName();
        T attributeSpec;
        int valueType;
        int attributePredicate;
        FTSpecBase ftSpec;
        // Without an attribute the element spec itself carries the value type, the full-text spec
        // and predicate 3.
        if (attributeName == null) {
            attributeSpec = null;
            valueType = getValueType();
            attributePredicate = 3;
            ftSpec = getFTSpec();
        }
        else {
            attributeSpec = factory.make(false, false, true, false,
                                         null, null, null, null,
                                         getValueType(), getAttributeURI(), attributeName,
                                         1, getFTSpec());
            valueType = 0;
            attributePredicate = 0;
            ftSpec = null;
        }
        return factory.make(
            true, false, false, false,

            attributeSpec, null, null, null,
            valueType, getElementURI(), getElementName(),
            attributePredicate, ftSpec);
    }

    /**
     * Returns null here, so createSpec passes no full-text spec.
     */
    FTSpecBase getFTSpec()
    {
        return null;
    }

    /**
     * Keeps only the second byte of the options; for example options 0x0203 give 0x0200, which is
     * 512, labelled LONG.
     */
    int getValueType()
    {
        return getOptions() & 0xff00;
    }

    private String getValueTypeLabel()
    {
        int type = getValueType();
        return "TYPE_" + typeToString(type);
    }

    /**
     * Covers the same codes as parseTyped, so a type that parses also has a label.
     */
    public static String typeToString(int type)
    {
        switch (type) {
        case 0:  return "STRING";
        case 256:  return "INT";
        case 512: return "LONG";
        case 768: return "FLOAT";
        case 1024: return "DOUBLE";
        case 1280: return "DATE_TIME";
        case 1536: return "DATE";
        case 1792: return "TIME";
        case 3328: return "YEAR_MONTH_DURATION";
        case 3584: return "DAY_TIME_DURATION";
        default:
            throw new MinetraException(1813, "Illegal index type " + type);
        }
    }

    String describe()
    {
        return "Value index (" + getValueTypeLabel() + ")";
    }

    /**
     * Produces the description followed by element URI, element name, attribute URI and attribute
     * name in brackets, such as "Value index (TYPE_INT) [...]".
     */
    @Override
    public String toString()
    {
        String separator = ", ";
        StringBuilder sb = new StringBuilder();
        sb.append(describe());
        sb.append(" [");
        appendField(sb, getElementURI());
        sb.append(separator);
        appendField(sb, getElementName());
        sb.append(separator);
        appendField(sb, getAttributeURI());
        sb.append(separator);
        appendField(sb, getAttributeName());
        sb.append(']');
        return new String(sb);
    }

    @Override
    public int getType()
    {
        return 4;
    }

    @Override
    int getKeyType()
    {
        int type = getValueType();
        return typeToKeyType(type);
    }

    /**
     * Maps a value type to a key type code; note that 3584 maps to 10 and 3328 to 11.
     */
    static int typeToKeyType(int type)
    {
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
        case 3584:
            return 10;
        case 3328:
            return 11;
        default:
            throw new MinetraException(1813, "Illegal index type " + type);
        }
    }

    /**
     * Returns 1 for an element-value index and 0 when an attribute is configured; used by the live
     * modifier's getAttributeCode.
     */
    int getAttributeFlag()
    {
        return getAttributeName() == null? 1 : 0;
    }

    int getDefaultFlag()
    {
        return 0;
    }

    /**
     * Parses the element text and adds or removes its posting at the element's position according
     * to the change type.
     */
    void updateElement(DomElement elem, MinetraIndex.ChangeType add)
    {
        Object key = getElementValue(elem);
        if (key != null)
            updatePosting(PostingSimple.ofKey(key), positionOf(elem), add);
    }

    void updateAttribute(DomElement elem, DomAttr attr, MinetraIndex.ChangeType add)
    {
        Object key = getAttributeValue(attr);
        if (key != null)
            updatePosting(PostingSimple.ofKey(key), positionOf(elem), add);
    }

    /**
     * On ADD the text is read only to run its checks and the result is dropped, so a change that
     * gives the element a second child or a non-text child throws.
     */
    void updateDescendant(DomElement elem, DomNode desc, MinetraIndex.ChangeType add)
    {
        if (add == MinetraIndex.ChangeType.ADD) {
            getNodeText(elem, this);
        }
    }

    /**
     * Builder counterpart of updateElement, used when an index is built from a cache instead of
     * changed in place.
     */
    void addElementPosting(IndexBuilder creator, DomElement elem)
    {
        Object key = getElementValue(elem);
        if(key!=null) {
            creator.processValue(PostingSimple.ofKey(key), positionOf(elem));
        }
    }

    void addAttributePosting(IndexBuilder creator, DomElement elem, DomAttr attr)
    {
        Object key = getAttributeValue(attr);
        if (key!=null) {
            creator.processValue(PostingSimple.ofKey(key), positionOf(elem));
        }
    }

    /**
     * Shared matching logic for both modifier kinds; codes are valid only after startDocument has
     * run for the current document.
     */
    private abstract class ValueIndexModifier extends ElementIndexModifier
    {
        private final DomNode top;
        private final String elementURI = getElementURI();
        private final String elementName = getElementName();
        private final String attributeURI = getAttributeURI();
        private final String attributeName = getAttributeName();
        /**
         * The namebase the codes were resolved against; a later document with an equal namebase
         * reuses the codes without new lookups.
         */
        private Namebase cachedNames;
        private int elementURICode;
        private int elementNameCode;
        private int attributeURICode;
        private int attributeNameCode;
        private boolean matched;

        ValueIndexModifier(DomNode top, MinetraIndex.ChangeType add)
        {
            super(add);
            this.top = top;
        }

        @Override
        void startDocument(DomDocument document)
        {
            Namebase namebase = document.getNamebase();
            if (cachedNames == null || !cachedNames.equals(namebase)) {
                elementURICode = namebase.get(elementURI);
                elementNameCode = namebase.get(elementName);
                attributeURICode = namebase.get(attributeURI);
                attributeNameCode = namebase.get(attributeName);
                cachedNames = namebase;
            }
        }

        /**
         * An element name code of -1 matches every element; otherwise both local name and URI
         * codes must match.
         */
        private boolean matchesElement(int uricode, int localcode)
        {
            return elementNameCode == -1 ||
                   localcode == elementNameCode && uricode == elementURICode;
        }

        private boolean isAttributeNameAbsent()
        {
            return attributeNameCode == -1;
        }

        /**
         * For an element-value index, entering a matching element runs updateDescendant so its
         * text is checked as content is added below it.
         */
        @Override
        void enterElement(DomElement elem, int uricode, int localcode, boolean isParent)
        {
            if (isAttributeNameAbsent() && matchesElement(uricode, localcode))
                updateDescendant(elem, top, changeType);
        }

        abstract void indexElement(DomElement elem);

        @Override
        void updateElement(DomElement elem, int uricode, int localcode, DirectionOfModification direction, boolean isLibraryChildUpdate)
        {
            // Sidebranch changes are ignored, and matched is recorded for updatesSiblings.
            if (direction != DirectionOfModification.SIDEBRANCH) {
                matched = matchesElement(uricode, localcode);
                if (matched && isAttributeNameAbsent())
                    indexElement(elem);
            }
        }

        /**
         * Reports a match for any index other than this one, as judged by sameIndex.
         */
        @Override
        public boolean matches(AbstractIndex index0)
        {
            return !sameIndex((AbstractIndex) ValueIndex.this, index0);
        }

        /**
         * True only when the last updated element matched, an attribute name code was resolved to
         * a non-negative value and the attribute URI code is not -2.
         */
        @Override
        final boolean updatesSiblings()
        {
            return matched && attributeNameCode >= 0 && attributeURICode != -2;
        }

        /**
         * Unlike matchesElement, this has no -1 wildcard: both codes must be equal.
         */
        private boolean matchesAttribute(int uricode, int localcode)
        {
            return localcode == attributeNameCode && uricode == attributeURICode;
        }

        abstract void indexAttribute(DomElement elem, DomAttr attr);

        @Override
        void updateAttribute(DomElement elem, int elemuricode, int elemlocalcode, DomAttr attr, int attruricode, int attrlocalcode, DirectionOfModification direction)
        {
            boolean sidebranch = direction == DirectionOfModification.SIDEBRANCH;
            // An attribute is indexed only when both its own names and its owner element's names
            // match.
            if (!sidebranch) {
                if (matchesAttribute(attruricode, attrlocalcode)) {
                    if (matchesElement(elemuricode, elemlocalcode))
                        indexAttribute(elem, attr);
                }
            }
        }

        /**
         * Mergeability follows the uniqueness of the index.
         */
        @Override
        public boolean isMergeable()
        {
            return ValueIndex.this.isUnique();
        }

        @Override
        public ElementProvider getCompatibilityInfo()
        {
            return ValueIndex.this.getDescriptor();
        }
    }

    @Override
    ElementIndexModifier createModifier(DomNode top, MinetraIndex.ChangeType add)
    {
        // Live modifier that adds or removes postings according to the change type it was created
        // with.
        return new ValueIndexModifier(top, add)
        {
            private final int attributeFlag = getAttributeFlag();
            private final int defaultFlag = getDefaultFlag();

            @Override
            int getAttributeCode(boolean attribute)
            {
                // An attribute request gets the default flag 0; an element request gets 1 for an
                // element-value index and 0 for an attribute index.
                return attribute? defaultFlag : attributeFlag;
            }

            @Override
            void indexElement(DomElement elem)
            {
                ValueIndex.this.updateElement(elem, changeType);
            }

            @Override
            void indexAttribute(DomElement elem, DomAttr attr)
            {
                ValueIndex.this.updateAttribute(elem, attr, changeType);
            }

            @Override
            public void addIndex(AbstractIndex index0)
            {
                registerIndex(ValueIndex.this, index0);
            }
        };
    }

    @Override
    ElementIndexModifier createCacheModifier(MemoryBudgetCache cache)
    {
        // Cache modifier always adds and has no top node, so enterElement passes null to
        // updateDescendant.
        return new ValueIndexModifier(null, MinetraIndex.ChangeType.ADD)
        {
            // One builder per modifier, created from the cache when the modifier is built,
            // receives every posting from the walk.
            private final IndexBuilder builder = createBuilder(cache);

            @Override
            void indexElement(DomElement elem)
            {
                addElementPosting(builder, elem);
            }

            @Override
            void indexAttribute(DomElement elem, DomAttr attr)
            {
                addAttributePosting(builder, elem, attr);
            }

            @Override
            public void addIndex(AbstractIndex index0)
            {
                builder.addIndex(index0);
            }
        };
    }

    @Override
    String getTypeName()
    {
        return "valueindex";
    }

    @Override
    public MinetraIndex.IndexDescriptor getDescriptor()
    {
        return new ValueIndexDescription(this);
    }

    /**
     * Descriptor that adds a lowercase valuetype attribute to the element it produces, for example
     * "double" for type 1024.
     */
    private static final class ValueIndexDescription extends MinetraIndex.IndexDescriptor
    {
        private ValueIndexDescription(ValueIndex index)
        {
            super(index);
        }

        @Override
        public MinetraElementIf elementFor(MinetraDocumentIf doc)
        {
            MinetraElementIf elem = super.elementFor(doc);
            elem.setAttribute("valuetype", typeToString(((ValueIndex)getIndex()).getValueType()).toLowerCase());
            return elem;
        }
    }
}
