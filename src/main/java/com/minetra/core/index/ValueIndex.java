/*
 * Defines a value index that keys elements by their text or by one attribute's value, parsed into
 * the index's configured value type. Incoming text is checked by getElementText, turned into a
 * typed Object by parseValue, and wrapped as a posting that points at the element's page and slot.
 * Modifier factories build ValueIndexModifier subclasses that walk a DOM, match element and
 * attribute names by namebase codes, and hand each match to a change dispatcher. The dispatcher
 * then calls back into updateElementInRange or updateAttributeInRange, or into an IndexCreator for
 * bulk loading. Type names, key-type codes and query values are all chosen by switches on the same
 * value-type constants.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.PostingSimple;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DeletedVersion;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.FloatValue;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.dom.namebase.Namebase;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * A value index record stored in a page slot; the value type lives in the options bits and drives
 * parsing, key encoding and the descriptor output.
 */
public class ValueIndex extends AbstractIndexRecord2
{
    /**
     * Human-readable label for this kind of index.
     */
    public static final String DISPLAY_NAME = "Value index";

    /**
     * Binds to the index record already stored at the given page and slot, through the base class.
     */
    ValueIndex(final Page page, final int slot)
    {
        super(page, slot);
    }

    /**
     * Creates and initialises a new record with no external configuration. The base factory takes
     * the element and attribute names before their URIs, so the arguments are reordered here, and
     * a 0 is passed as its second argument.
     */
    static ValueIndex create(final DomLibraryChild context, final String name, final int options,
                             final String elementURI, final String elementName, final String attributeURI, final String attributeName)
    {
        final ValueIndex result = AbstractIndexRecord2.create(context, 0, name, options, elementName, attributeName, elementURI, attributeURI);
        result.initializeWithConfig(context, (MinetraExternalIndexConfigurationIf) null);
        return result;
    }

    /**
     * Returns an element's text for indexing: "" when it has no children, otherwise the value of
     * its single text or CDATA child. For example, <a>12</a> yields "12" and <a/> yields "".
     * However, <a>1<b/></a> throws a child-number error, and <a><!--x--></a> throws a child-type
     * error.
     */
    static String getElementText(final DomElement element, final NamedIndex source)
    {
        final Node child = element.getFirstChild();
        if (child == null)
        {
            return "";
        }

        checkTextChild(child, source);
        return child.getNodeValue();
    }

    /**
     * Validates that a node is the only child of its parent and is text or CDATA. The number error
     * names the index, but the type error does not. Sibling count is checked first, so an element
     * with several non-text children reports the number error.
     */
    static void checkTextChild(final Node child, final NamedIndex source)
    {
        if (child.getNextSibling() != null)
        {
            throw new MinetraException(MinetraException.ELEMENT_CHILD_NUMBER_ERROR, source.getName());
        }

        final int childType = child.getNodeType();
        if (childType != Node.TEXT_NODE && childType != Node.CDATA_SECTION_NODE)
        {
            throw new MinetraException(MinetraException.ELEMENT_CHILD_TYPE_ERROR);
        }
    }

    /**
     * Builds the key for an element index from its text content, so all element keys go through
     * the same text check and parsing.
     */
    Object getElementKey(final DomElement element)
    {
        final String key = getElementText(element, this);
        return toTypedValue(key);
    }

    /**
     * Builds the key for an attribute index from the attribute's raw value; attribute values skip
     * the single-child check that element text needs.
     */
    Object getAttributeKey(final DomAttr attribute)
    {
        final String key = attribute.getValue();
        return toTypedValue(key);
    }

    /**
     * Parses a raw string key using the type taken from this record's options.
     */
    Object toTypedValue(final String key)
    {
        final int type = getValueType();
        return parseValue(key, type, this);
    }

    /**
     * Converts a raw string into the object stored as key for the given type, reporting bad input
     * against the source index's name. For a string index a null key is returned as null, and
     * every caller in this class skips null keys. For any other type, an empty key is a format
     * error.
     */
    public static Object parseValue(final String key, final int type, final NamedIndex source)
    {
        if (key == null || key.length() == 0)
        {
            // only string indexes accept an empty key
            if (type == 0)
            {
                return key;
            }

            throw new MinetraException(MinetraException.INDEX_VALUE_FORMAT_ERROR, key, typeName(type), source.getName());
        }

        // Any NumberFormatException from the numeric parsers is turned into the same format error
        // as an empty key. For example, "12a" in an INT index reports key "12a", type "INT" and
        // the index name.
        try
        {
            return parseByType(key, type);
        }
        catch (final NumberFormatException e)
        {
            throw new MinetraException(MinetraException.INDEX_VALUE_FORMAT_ERROR, key, typeName(type), source.getName());
        }
    }

    /**
     * Maps a value type to its parsed key: numbers become boxed Integer, Long, Float or Double,
     * while string, date, time and duration keys stay as the original string for createKey to
     * convert later.
     */
    private static Object parseByType(final String key, final int type)
    {
        switch (type)
        {
            case MinetraIndexIf.TYPE_STRING:
                return key;

            case MinetraIndexIf.TYPE_INT:
                // Integer and Long parsing reject surrounding whitespace, so they trim first;
                // Float.valueOf and Double.valueOf already ignore leading and trailing whitespace.
                return Integer.valueOf(key.trim());

            case MinetraIndexIf.TYPE_LONG:
                return Long.valueOf(key.trim());

            case MinetraIndexIf.TYPE_FLOAT:
                return Float.valueOf(key);

            case MinetraIndexIf.TYPE_DOUBLE:
                return Double.valueOf(key);

            case MinetraIndexIf.TYPE_DATE_TIME:
            case MinetraIndexIf.TYPE_DATE:
            case MinetraIndexIf.TYPE_TIME:
            case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
            case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
                return key;

            // An options value outside the ten known types is a definition error, not a value
            // error.
            default:
                throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + type);
        }
    }

    /**
     * Describes the indexed path through the given factory. For an element-only index, the element
     * node carries the value type and the full-text spec. For an attribute index, a separate
     * attribute node carries the value type and spec, and the element node above it gets type 0,
     * kind 0 and no spec.
     */
    @Override
    public <T extends PathNode<T>> T resolveFactory(final PathNodeFactory<T> factory)
    {
        final T attributeNode;
        final String attributeName;
        final int type;
        final int attributeType;
        final FTSpecBase ftSpec;

        // The assignment inside the condition both fetches the attribute name and picks the
        // branch; a null name means the index is keyed on element text.
        if ((attributeName = getAttributeName()) == null)
        {
            attributeNode = null;
            type = getValueType();
            attributeType = 3;
            ftSpec = getFullTextSpec();
        }
        else
        {
            attributeNode = factory.create(false, false, true, false, null, null, null, null, getValueType(), getAttributeURI(), attributeName,
                    1, getFullTextSpec());
            type = 0;
            attributeType = 0;
            ftSpec = null;
        }

        return factory.create(true, false, false, false, attributeNode, null, null, null, type, getElementURI(), getElementName(), attributeType, ftSpec);
    }

    /**
     * No full-text spec is attached here, so resolveFactory passes null to the factory in both
     * branches.
     */
    FTSpecBase getFullTextSpec()
    {
        return null;
    }

    int getValueType()
    {
        // the value type is kept in bits 8 to 15 of the options
        return getOptions() & MinetraIndexIf.TYPE_MASK;
    }

    /**
     * Builds the "TYPE_" label used by describeName, for example "TYPE_DOUBLE".
     */
    private String typeLabel()
    {
        final int type = getValueType();
        return "TYPE_" + typeName(type);
    }

    /**
     * Returns the upper-case name of a value type, used in error messages, labels and the
     * "valuetype" attribute of the descriptor; unknown types throw.
     */
    public static String typeName(final int indexType)
    {
        switch (indexType)
        {
            case MinetraIndexIf.TYPE_STRING:
                return "STRING";

            case MinetraIndexIf.TYPE_INT:
                return "INT";

            case MinetraIndexIf.TYPE_LONG:
                return "LONG";

            case MinetraIndexIf.TYPE_FLOAT:
                return "FLOAT";

            case MinetraIndexIf.TYPE_DOUBLE:
                return "DOUBLE";

            case MinetraIndexIf.TYPE_DATE_TIME:
                return "DATE_TIME";

            case MinetraIndexIf.TYPE_DATE:
                return "DATE";

            case MinetraIndexIf.TYPE_TIME:
                return "TIME";

            case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
                return "YEAR_MONTH_DURATION";

            case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
                return "DAY_TIME_DURATION";

            default:
                throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + indexType);
        }
    }

    /**
     * Wraps a key produced by parseValue as a query value of the matching kind. The key's runtime
     * class must match the type, so passing a String for an INT index fails with a
     * ClassCastException. Date, time and duration types build their value objects from the kept
     * string.
     */
    public static com.minetra.xDB_10_5_11.XQueryValue createKey(final Object key, final int indexType)
    {
        switch (indexType)
        {
            case MinetraIndexIf.TYPE_STRING:
                return new com.minetra.xDB_10_5_11.StringValue((String) key);

            case MinetraIndexIf.TYPE_INT:
                return com.minetra.xDB_10_5_11.IntegerValue.create(((Integer) key).intValue());

            case MinetraIndexIf.TYPE_LONG:
                return com.minetra.xDB_10_5_11.IntegerValue.create((Long) key);

            case MinetraIndexIf.TYPE_FLOAT:
                return new FloatValue(((Float) key).floatValue());

            case MinetraIndexIf.TYPE_DOUBLE:
                return new com.minetra.xDB_10_5_11.DoubleValue(((Double) key).doubleValue());

            case MinetraIndexIf.TYPE_DATE_TIME:
                return new com.minetra.xDB_10_5_11.DateTime((String) key);

            case MinetraIndexIf.TYPE_DATE:
                return new com.minetra.xDB_10_5_11.DateValue((String) key);

            case MinetraIndexIf.TYPE_TIME:
                return new com.minetra.xDB_10_5_11.TimeValue((String) key);

            case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
                return new com.minetra.xDB_10_5_11.YearMonthDurationValue((String) key);

            case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
                return new com.minetra.xDB_10_5_11.DayTimeDuration((String) key);

            default:
                throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + indexType);
        }
    }

    /**
     * Text used at the start of toString, for example "Value index (TYPE_INT)".
     */
    String describeName()
    {
        return "Value index (" + typeLabel() + ")";
    }

    /**
     * Renders the kind and value type followed by element URI, element name, attribute URI and
     * attribute name in that order. Each of the four is written through appendQuoted.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(describeName());
        sb.append(" [");
        appendQuoted(sb, getElementURI());
        sb.append(", ");
        appendQuoted(sb, getElementName());
        sb.append(", ");
        appendQuoted(sb, getAttributeURI());
        sb.append(", ");
        appendQuoted(sb, getAttributeName());
        sb.append(']');
        return new String(sb);
    }

    /**
     * Kind code of this index record as reported to callers of getType.
     */
    @Override
    public int getType()
    {
        return 4;
    }

    /**
     * Key encoding used for stored postings, derived from the value type through keyTypeCode.
     */
    @Override
    int getKeyType()
    {
        final int type = getValueType();
        return keyTypeCode(type);
    }

    /**
     * Maps each of the ten value types to the key-type code returned by getKeyType. For example,
     * TYPE_DOUBLE maps to 4 and TYPE_YEAR_MONTH_DURATION to 11; any other type throws a definition
     * error.
     */
    static int keyTypeCode(final int indexType)
    {
        switch (indexType)
        {
            case MinetraIndexIf.TYPE_STRING:
                return 0;

            case MinetraIndexIf.TYPE_INT:
                return 1;

            case MinetraIndexIf.TYPE_LONG:
                return 2;

            case MinetraIndexIf.TYPE_FLOAT:
                return 3;

            case MinetraIndexIf.TYPE_DOUBLE:
                return 4;

            case MinetraIndexIf.TYPE_DATE_TIME:
                return 7;

            case MinetraIndexIf.TYPE_DATE:
                return 8;

            case MinetraIndexIf.TYPE_TIME:
                return 9;

            case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
                return 11;

            case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
                return 10;

            default:
                throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + indexType);
        }
    }

    /**
     * 1 for an index keyed on element text (no attribute name), 0 for an attribute index;
     * modifiers cache this as their element code.
     */
    int getElementKind()
    {
        return getAttributeName() == null ? 1 : 0;
    }

    /**
     * Attribute code reported by modifiers; 0 whatever the index configuration.
     */
    int getAttributeKind()
    {
        return 0;
    }

    /**
     * Applies one change for an element's key without a date range; the posting points at the
     * element's own page and slot.
     */
    void updateElement(final DomElement element, final MinetraIndex.ChangeType change)
    {
        final Object key = getElementKey(element);
        if (key != null)
        {
            applyPosting(PostingSimple.fromKey(key), pageAndSlotOf((DomNode) element), change);
        }
    }

    /**
     * Same as updateElement, but with the version date range that the change dispatchers pass to
     * their listeners.
     */
    void updateElementInRange(final DomElement element, final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
    {
        final Object key = getElementKey(element);
        if (key != null)
        {
            applyPostingInRange(PostingSimple.fromKey(key), pageAndSlotOf((DomNode) element), 0, range, change);
        }
    }

    /**
     * Attribute keys are posted against the owning element's page and slot, not the attribute
     * node, so lookups on an attribute index return elements.
     */
    protected void updateAttributeInRange(final DomElement element, final DomAttr attribute, final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
    {
        final Object key = getAttributeKey(attribute);
        if (key != null)
        {
            applyPostingInRange(PostingSimple.fromKey(key), pageAndSlotOf((DomNode) element), 0, range, change);
        }
    }

    /**
     * getElementText is called only for its checks; its result is dropped, and a bad child throws
     * before any index change is made.
     */
    void checkChildOnAdd(final DomElement element, final DomNode topNode, final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
    {
        // an added element must hold no child or a single text child
        if (change == MinetraIndex.ChangeType.ADD)
        {
            getElementText(element, this);
        }
    }

    /**
     * Bulk-load entry point for element keys with no version range.
     */
    void addElementKey(final IndexCreator creator, final DomElement element)
    {
        addElementKeyInRange(creator, element, (ComparableRange) null);
    }

    /**
     * Inserts an element's key into the creator with length 0 and the given range; null keys are
     * skipped.
     */
    void addElementKeyInRange(final IndexCreator creator, final DomElement element, final ComparableRange<Date> range)
    {
        final Object key = getElementKey(element);
        if (key != null)
        {
            creator.insertKeyWithLengthAndDate(PostingSimple.fromKey(key), pageAndSlotOf((DomNode) element), 0, range);
        }
    }

    /**
     * Bulk-load entry point for attribute keys with no version range.
     */
    void addAttributeKey(final IndexCreator creator, final DomElement element, final DomAttr attribute)
    {
        addAttributeKeyInRange(creator, element, attribute, null);
    }

    /**
     * Inserts an attribute's key, posted at its owning element, into the creator with length 0 and
     * the given range.
     */
    protected void addAttributeKeyInRange(final IndexCreator creator, final DomElement element, final DomAttr attribute, final ComparableRange<Date> range)
    {
        final Object key = getAttributeKey(attribute);
        if (key != null)
        {
            creator.insertKeyWithLengthAndDate(PostingSimple.fromKey(key), pageAndSlotOf((DomNode) element), 0, range);
        }
    }

    /**
     * Builds a modifier for a plain update, with no index under construction.
     */
    @Override
    ElementIndexModifier createModifier(final DomNode topNode, final MinetraIndex.ChangeType add)
    {
        return createModifierInConstruction(topNode, add, null, null);
    }

    /**
     * Builds the modifier for adds and updates, optionally feeding an index that is still being
     * built. The strategy is chosen once per modifier from the change type, and each listener
     * callback gets the real change and range from that strategy.
     */
    @Override
    ElementIndexModifier createModifierInConstruction(final DomNode topNode, final MinetraIndex.ChangeType add, final MetadataEntry indexInConstructionKey,
                                                      final MinetraIndexInConstruction indexInConstruction)
    {
        final IndexChangeDispatcher updateStrategy = chooseUpdateStrategy(add);
        return new ValueIndexModifier(topNode, add, updateStrategy, indexInConstruction)
        {
            // Element and attribute codes are computed once, when the modifier is created, so
            // later option changes do not affect it.
            private final int elementKind = getElementKind();

            private final int attributeKind = getAttributeKind();

            @Override
            int getAttributeCode(final boolean isAttribute)
            {
                return isAttribute ? attributeKind : elementKind;
            }

            @Override
            void applyToElement(final DomElement element)
            {
                updateStrategy.dispatchChange(element, add, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        // While the index is under construction, changes are recorded on the
                        // construction object for later replay. Only removals are also applied to
                        // the index at once.
                        if (isInConstruction())
                        {
                            getIndexInConstruction().recordChange(element, change);

                            if (change == MinetraIndex.ChangeType.REMOVE)
                            {
                                updateElementInRange(element, change, range);
                            }
                        }
                        else
                        {
                            updateElementInRange(element, change, range);
                        }
                    }
                });
            }

            @Override
            void applyToAttribute(final DomElement element, final DomAttr attribute)
            {
                updateStrategy.dispatchChange(element, add, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        if (isInConstruction())
                        {
                            getIndexInConstruction().recordChange(attribute, change);

                            if (change == MinetraIndex.ChangeType.REMOVE)
                            {
                                updateAttributeInRange(element, attribute, change, range);
                            }
                        }
                        else
                        {
                            updateAttributeInRange(element, attribute, change, range);
                        }
                    }
                });
            }

            // Merging another index is refused while under construction; otherwise the other
            // index's entries are merged into this one.
            @Override
            public void addIndex(final BaseIndex2 index)
            {
                if (isInConstruction())
                {
                    throw new UnsupportedOperationException("can't merge with IndexInConstruction modifier");
                }

                mergeIndex(ValueIndex.this, index);
            }
        };
    }

    /**
     * Versioned adds use AddChangeHandler; every other case, including unversioned adds, uses
     * ElementChangeHandler. Both are told whether this index keeps version info.
     */
    private IndexChangeDispatcher chooseUpdateStrategy(final MinetraIndex.ChangeType add)
    {
        final IndexChangeDispatcher updateStrategy;
        if (hasVersionInfo() && add == MinetraIndex.ChangeType.ADD)
        {
            updateStrategy = new DateRangeMatcher.AddChangeHandler(hasVersionInfo());
        }
        else
        {
            updateStrategy = new DateRangeMatcher.ElementChangeHandler(hasVersionInfo());
        }
        return updateStrategy;
    }

    /**
     * Builds a bulk-load modifier that writes through the cache's IndexCreator. Every match is
     * inserted as a new key whatever change the dispatcher reports. It has no top node and
     * overrides no attribute code.
     */
    @Override
    ElementIndexModifier createCachedModifier(final IndexCache indexCache)
    {
        final IndexCreator creator = getCreator(indexCache);
        final IndexChangeDispatcher updateStrategy = versionedAddStrategy();
        return new ValueIndexModifier(null, MinetraIndex.ChangeType.ADD)
        {

            @Override
            void applyToElement(final DomElement element)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        addElementKeyInRange(creator, element, range);
                    }

                });
            }

            @Override
            void applyToAttribute(final DomElement element, final DomAttr attribute)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        addAttributeKeyInRange(creator, element, attribute, range);
                    }
                });
            }

            // Merged indexes go straight to the creator instead of through mergeIndex.
            @Override
            public void addIndex(final BaseIndex2 index)
            {
                creator.addIndex(index);
            }
        };
    }

    /**
     * Add strategy for bulk loading, used whether or not the index is versioned; the flag is
     * passed on to the handler.
     */
    private IndexChangeDispatcher versionedAddStrategy()
    {
        return new DateRangeMatcher.AddChangeHandler(hasVersionInfo());
    }

    /**
     * Builds a modifier that removes keys, with range handling done by UpdateRangeHandler. It has
     * no top node and refuses merges.
     */
    @Override
    ElementIndexModifier createRemoveModifier(final DomNode topNode, final MinetraIndex.ChangeType remove)
    {
        final IndexChangeDispatcher updateStrategy = new DateRangeMatcher.UpdateRangeHandler(hasVersionInfo());
        return new ValueIndexModifier(null, remove)
        {
            @Override
            void applyToElement(final DomElement element)
            {
                updateStrategy.dispatchChange(element, remove, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateElementInRange(element, change, range);
                    }
                });
            }

            @Override
            void applyToAttribute(final DomElement element, final DomAttr attribute)
            {
                updateStrategy.dispatchChange(element, remove, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateAttributeInRange(element, attribute, change, range);
                    }
                });
            }

            @Override
            public void addIndex(final BaseIndex2 index)
            {
                throw new UnsupportedOperationException("can't merge with this index modifier");
            }
        };
    }

    /**
     * Builds a modifier that walks a previous version's DOM when a version is deleted. It hands
     * ADD to DeleteVersionHandler, and the handler decides which change and range reach
     * updateElementInRange or updateAttributeInRange.
     */
    @Override
    ElementIndexModifier createPreviousVersionModifier(final DomBasicLibraryChild previousVersionDoc, final DeletedVersion deletedVersion)
    {
        final IndexChangeDispatcher updateStrategy = new DateRangeMatcher.DeleteVersionHandler(hasVersionInfo(), deletedVersion);
        return new ValueIndexModifier(previousVersionDoc, MinetraIndex.ChangeType.ADD)
        {

            private final int elementKind = getElementKind();

            private final int attributeKind = getAttributeKind();

            @Override
            int getAttributeCode(final boolean isAttribute)
            {
                return isAttribute ? attributeKind : elementKind;
            }

            @Override
            void applyToElement(final DomElement element)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateElementInRange(element, change, range);
                    }
                });
            }

            @Override
            void applyToAttribute(final DomElement element, final DomAttr attribute)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateAttributeInRange(element, attribute, change, range);
                    }
                });
            }

            @Override
            public void addIndex(final BaseIndex2 index)
            {
                throw new UnsupportedOperationException("can't merge with this index modifier");
            }
        };
    }

    /**
     * Same walk for the current version's DOM, but through SingleVersionRemover, which decides the
     * change and range applied for the deleted version.
     */
    @Override
    ElementIndexModifier createCurrentVersionModifier(final DomBasicLibraryChild currentVersionDom, final DeletedVersion deletedVersion)
    {
        final IndexChangeDispatcher updateStrategy = new DateRangeMatcher.SingleVersionRemover(hasVersionInfo(), deletedVersion);
        return new ValueIndexModifier(currentVersionDom, MinetraIndex.ChangeType.ADD)
        {

            private final int elementKind = getElementKind();

            private final int attributeKind = getAttributeKind();

            @Override
            int getAttributeCode(final boolean isAttribute)
            {
                return isAttribute ? attributeKind : elementKind;
            }

            @Override
            void applyToElement(final DomElement element)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {
                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateElementInRange(element, change, range);
                    }
                });
            }

            @Override
            void applyToAttribute(final DomElement element, final DomAttr attribute)
            {
                updateStrategy.dispatchChange(element, MinetraIndex.ChangeType.ADD, new IndexChangeListener()
                {

                    @Override
                    public void onChange(final MinetraIndex.ChangeType change, final ComparableRange<Date> range)
                    {
                        updateAttributeInRange(element, attribute, change, range);
                    }
                });
            }

            @Override
            public void addIndex(final BaseIndex2 index)
            {
                throw new UnsupportedOperationException("can't merge with this index modifier");
            }
        };
    }

    /**
     * Type name that identifies this kind of index record.
     */
    @Override
    String getTypeName()
    {
        return "valueindex";
    }

    /**
     * Returns a new descriptor each call; it writes this index as an element with its value type.
     */
    public MinetraIndex.IndexDescriptor createDescriber()
    {
        return new ValueIndexDescriber(this);
    }

    /**
     * The element resolver for this index is its descriptor.
     */
    @Override
    public ElementResolver getElementResolver()
    {
        return createDescriber();
    }

    /**
     * Descriptor that adds the lower-case value type, for example valuetype="double", to the
     * element built by the base descriptor.
     */
    private static final class ValueIndexDescriber extends MinetraIndex.IndexDescriptor
    {

        private ValueIndexDescriber(final ValueIndex index)
        {
            super(index);
        }

        @Override
        public MinetraElementIf toElement(final MinetraDocumentIf document)
        {
            final MinetraElementIf element = super.toElement(document);
            element.setAttribute("valuetype", ValueIndex.typeName(((ValueIndex) getIndex()).getValueType()).toLowerCase());
            return element;
        }
    }

    /**
     * Walks a DOM for one value index and picks out the elements and attributes it covers. Names
     * are compared as namebase codes, and the matches go to the abstract apply methods.
     * startDocument must run before any visit, because the int codes default to 0 until then.
     */
    private abstract class ValueIndexModifier extends ElementIndexModifier
    {

        /**
         * Top node passed to checkChildOnAdd; null for the cached, remove and version modifiers
         * that use the two-argument constructor.
         */
        private final DomNode topNode;
        private final String elementUri = getElementURI();
        private final String elementName = getElementName();
        private final String attributeUri = getAttributeURI();
        private final String attributeName = getAttributeName();
        /**
         * Namebase whose codes are cached below; a document with an equal namebase reuses them
         * without lookups.
         */
        private Namebase cachedNameBase;
        private int elementUriCode;
        private int elementNameCode;
        private int attributeUriCode;
        private int attributeNameCode;
        /**
         * Whether the last non-side-branch element visited matched; read by isBranchUpdatable.
         */
        private boolean matched;

        ValueIndexModifier(final DomNode topNode, final MinetraIndex.ChangeType add)
        {
            this(topNode, add, null, null);
        }

        ValueIndexModifier(final DomNode topNode, final MinetraIndex.ChangeType add, final IndexChangeDispatcher versioningUpdateStrategy)
        {
            this(topNode, add, versioningUpdateStrategy, null);
        }

        ValueIndexModifier(final DomNode topNode, final MinetraIndex.ChangeType add, final IndexChangeDispatcher versioningUpdateStrategy,
                           final MinetraIndexInConstruction indexInConstruction)
        {
            super(add, versioningUpdateStrategy, indexInConstruction);
            this.topNode = topNode;
        }

        /**
         * Resolves the four names to codes for this document's namebase, looking them up again
         * only when the namebase differs from the cached one.
         */
        @Override
        void startDocument(final DomDocument doc)
        {
            final Namebase namebase = doc.getNameBase();
            if (cachedNameBase == null || !cachedNameBase.equals(namebase))
            {
                elementUriCode = namebase.get(elementUri);
                elementNameCode = namebase.get(elementName);
                attributeUriCode = namebase.get(attributeUri);
                attributeNameCode = namebase.get(attributeName);
                cachedNameBase = namebase;
            }
        }

        /**
         * An element name code of -1 makes every element match; otherwise both the name and URI
         * codes must be equal.
         */
        private boolean matchesElement(final int uri, final int name)
        {
            return elementNameCode == -1 || name == elementNameCode && uri == elementUriCode;
        }

        /**
         * True when the attribute name code is -1, which this class treats as an element-only
         * index.
         */
        private boolean hasNoAttributeName()
        {
            return attributeNameCode == -1;
        }

        /**
         * Runs only for element-only indexes: validates the matched element's text child on ADD
         * before any key is built.
         */
        @Override
        void visitElement(final DomElement dv, final int uri, final int local, final boolean isParent)
        {
            // if we are not updating attributes
            if (hasNoAttributeName() && matchesElement(uri, local))
            {
                checkChildOnAdd(dv, topNode, changeType, null);
            }
        }

        abstract void applyToElement(final DomElement element);

        /**
         * Side-branch visits are ignored and leave matched as it was. Other visits update matched
         * even for attribute indexes, but only element-only indexes apply the element.
         */
        @Override
        void visitDirectedElement(final DomElement dv, final int uri, final int local, final DirectionOfModification directionOfModification, final boolean isLibraryChildUpdate)
        {
            if (directionOfModification != DirectionOfModification.SIDEBRANCH)
            {
                matched = matchesElement(uri, local);
                if (matched && hasNoAttributeName())
                {
                    applyToElement(dv);
                }
            }
        }

        /**
         * Only a different index can be merged, and never while under construction.
         */
        @Override
        public boolean canMerge(final BaseIndex2 index)
        {
            return (!ValueIndex.this.isSameIndex(index) && !isInConstruction());
        }

        /**
         * True when the last matched element could carry the indexed attribute: the attribute name
         * code must be non-negative and the URI code must not be -2.
         */
        @Override
        final boolean isBranchUpdatable()
        {
            return matched && attributeNameCode >= 0 && attributeUriCode != -2;
        }

        /**
         * Unlike element matching, attribute matching has no wildcard; both codes must be equal.
         */
        private boolean matchesAttribute(final int uri, final int name)
        {
            return name == attributeNameCode && uri == attributeUriCode;
        }

        abstract void applyToAttribute(DomElement element, DomAttr attribute);

        /**
         * Applies an attribute only when the change is not on a side branch, the attribute's codes
         * match, and its owning element matches the element name and URI.
         */
        @Override
        void visitAttribute(final DomElement element, final int elementUriCode, final int elementNameCode, final DomAttr attribute, final int uri, final int name,
                            final DirectionOfModification directionOfModification)
        {
            final boolean isSideBranchChange = directionOfModification == DirectionOfModification.SIDEBRANCH;
            if (!isSideBranchChange && matchesAttribute(uri, name) && matchesElement(elementUriCode, elementNameCode))
            {
                applyToAttribute(element, attribute);
            }
        }

        /**
         * A modifier can be merged only while its index is enabled.
         */
        @Override
        public boolean isMergeable()
        {
            return ValueIndex.this.isEnabled();
        }

        /**
         * Returns a new descriptor of the owning index each call.
         */
        @Override
        public ElementResolver getInfo()
        {
            return ValueIndex.this.createDescriber();
        }
    }
}
