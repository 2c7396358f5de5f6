package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

/**
 * An interface describing an index for a library or database.
 * With an index you can search for document(s) or node(s) that are related to an indexed key or keyword.
 * Each index has a unique name within its index list.
 */
public interface MinetraIndexIf extends MinetraLockingContextIf, MinetraNamedItemIf {

    // Options
    int NO_OPTIONS = 0;

    /**
     * <p>Use this option to indicate that the keys in the index are sorted.
     *
     * @deprecated
     */
    @Deprecated
    int KEY_SORTED = 1;
    /**
     * The general options are single-bit flags (1, 4, 8, 16, 32) that combine with |. Test one
     * with (getOptions() & UNIQUE_KEYS) != 0.
     */
    int UNIQUE_KEYS = 4;

    /**
     * <p>Using this option disables logging for an index.
     */
    int NO_LOGGING = 8;

    /**
     * <p>Using this option will enable concurrent updates of an index.
     */
    int CONCURRENT = 16;

    /**
     * <p>Index data with compression.
     *
     * @see #updateStatistics
     */
    int COMPRESSED = 32;

    //The TYPE_* options are used for value indexes

    /**
     * Mask selecting the TYPE_* bits of the options.
     */
    int TYPE_MASK = 0xff00;

    /**
     * <p>Index values will be of <b>type string</b>.
     */
    int TYPE_STRING = 0;

    /**
     * <p>Index values will be of <b>type int</b>.
     */
    int TYPE_INT = 0x100;

    /**
     * <p>Index values will be of <b>type long</b>.
     */
    int TYPE_LONG = 0x200;

    /**
     * <p>Index values will be of <b>type float</b>.
     */
    int TYPE_FLOAT = 0x300;
    /**
     * The TYPE_* values are codes in bits 8 to 15, not flags. Read the type with (options &
     * TYPE_MASK) and compare it with ==. A bit test misleads here, because TYPE_FLOAT 0x300 &
     * TYPE_LONG 0x200 is non-zero. TYPE_STRING is 0, so options with no type bits set mean string.
     */
    int TYPE_DOUBLE = 0x400; //64 bit
    int TYPE_DATE_TIME = 0x500;
    int TYPE_DATE = 0x600;
    int TYPE_TIME = 0x700;
    /**
     * The type codes are not consecutive. Any new code must fit inside TYPE_MASK 0xff00 and must
     * differ from every existing code.
     */
    int TYPE_YEAR_MONTH_DURATION = 0xd00;
    int TYPE_DAY_TIME_DURATION = 0xe00;

    //Full Text Index options
    /**
     * <p>Full Text Indexes will index all text in a node.</p>
     *
     * @see com.minetra.index.interfaces.MinetraIndexIf#FTI_INCLUDE_ATTRIBUTES
     */
    int FTI_GET_ALL_TEXT = 0x100000;
    /**
     * <p>Full Text Indexes will also include the values of the attributes.</p>
     *
     * @see #FTI_GET_ALL_TEXT
     */
    int FTI_INCLUDE_ATTRIBUTES = 0x200000;
    /**
     * <p>Parameter to allow searching Full Text in combination with phrases.</p>
     */
    int FTI_SUPPORT_PHRASES = 0x400000;
    /**
     * <p>This option ensures that searching with a leading wild card works */
    int FTI_LEADING_WILDCARD_SEARCH = 0x1000000;
    /**
     * <p>This option enables scoring support.</p>
     */
    int FTI_SUPPORT_SCORING = 0x2000000;
    /**
     * The full text flags start at 0x100000, clear of TYPE_MASK and of the low option bits, so all
     * three groups can share one options int.
     */
    int FTI_INCLUDE_START_END_TOKEN_FLAGS = 0x10000000;
    int FTI_SA_ADJUST_TO_LOWERCASE = 0x20000000; // adjust the Standard Analyser to lowercase
    /**
     * 0x40000000 is bit 30, the highest positive int bit. One more flag above it would be
     * 0x80000000, which is a negative int.
     */
    int FTI_SA_FILTER_ENGLISH_STOP_WORDS = 0x40000000;
    //this option to filter stop words


    //Type of an Index
    int NODE_FILTER_INDEX = 0x0; //deprecated
    /**
     * Index types are sequential codes returned by getType and are kept apart from the options.
     * They are not bits: ID_ATTRIBUTE_INDEX 0x3 equals LIBRARY_ID_INDEX | LIBRARY_NAME_INDEX, so
     * compare them with ==.
     */
    int LIBRARY_ID_INDEX = 0x1;
    int LIBRARY_NAME_INDEX = 0x2;
    int ID_ATTRIBUTE_INDEX = 0x3;
    int VALUE_INDEX = 0x4;
    int ELEMENT_NAME_INDEX = 0x5;
    int SELECTED_ELEMENT_NAMES_INDEX = 0x6;
    int FULL_TEXT_INDEX = 0x7;
    int METADATA_VALUE_INDEX = 0x8;
    int METADATA_FULL_TEXT_INDEX = 0x9;
    int PATH_VALUE_INDEX = 0xA;
    int MULTI_PATH_INDEX = 0xB;

    /**
     * Returns the type of this index.
     *
     * @return the type of this index.
     * @see #VALUE_INDEX
     * @see #ELEMENT_NAME_INDEX
     * @see #ID_ATTRIBUTE_INDEX
     * @see #SELECTED_ELEMENT_NAMES_INDEX
     * @see #FULL_TEXT_INDEX
     */
    int getType();

    /**
     * Create an Iterator over all keys in this index.
     *
     * @return an Iterator over all keys in this index
     * @see #getNodesByKey
     */
    MinetraIndexKeyIteratorIf getKeys();

    /**
     * Create an Iterator over all keys in this index, starting at the key specified.
     *
     * @param start a key object or a string
     * @return an Iterator over all keys in this index, starting at the specified key
     * @see #getNodesByKey
     */
    MinetraIndexKeyIteratorIf getKeysFrom(Object start);

    /**
     * Create an Iterator over all keys in this index, in descending order.
     *
     * @return an Iterator over all keys in this index
     * @see #getNodesByKey
     */
    MinetraIndexKeyIteratorIf getKeysDescending();

    /**
     * Create an Iterator over all keys in this index in descending order, starting at the key specified.
     *
     * @param start a key object or a string
     * @return an Iterator over all keys in this index, starting at the specified key
     * @see #getNodesByKey
     */
    MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object start);


    /**
     * <p>Get the nodes that are keyed by this key (if it exists).
     *
     * @param key The Object that corresponds to a key.
     * @return The MinetraNodeIteratorIf that corresponds with the key.
     * @see #getKeysFrom
     * @see MinetraIndexKeyIteratorIf
     */
    MinetraNodeIteratorIf getNodesByKey(Object key);

    /**
     * <p>Get a node corresponding to this key (if it exists).
     *
     * @param key The Object that corresponds to a key.
     * @return The MinetraNodeIf that corresponds with the key.
     * @see #getNodesByKey
     */
    MinetraNodeIf getNodeByKey(Object key);

    /**
     * Returns every option bit in one int. For example, CONCURRENT | TYPE_INT is 0x110: masking it
     * with TYPE_MASK gives 0x100 (TYPE_INT), and & CONCURRENT is non-zero.
     */
    int getOptions();

    /**
     * <p>Returns whether the keys are sorted.
     *
     * @return whether the keys are sorted
     * @deprecated
     */
    @Deprecated
    boolean isKeySorted();

    /**
     * <p>Return the namespace URI of the element in a VALUE or FULL_TEXT index.
     * @return Namespace URI
     */
    String getElementURI();

    /**
     * <p>Return the element name in a VALUE or FULL_TEXT index.
     * @return Element name
     */
    String getElementName();

    /**
     * <p>Return the namespace URI of the attribute in a VALUE or FULL_TEXT index.
     * @return Namespace URI
     */
    String getAttributeURI();

    /**
     * <p>Return the attribute name in a VALUE or FULL_TEXT index.
     * @return Attribute name
     */
    String getAttributeName();

    /**
     * <p>Return an Array containing all the indexed element names in a SELECTED_ELEMENT_NAMES_INDEX.
     * @return Element names
     */
    String[] getSelectedElementIndexNames();


    /**
     * <p>Return the key name of an MDI index</p>
     *
     * @return Metadata key name
     */
    String getMetadataKeyName();

    /**
     * <p>Return the analyzer class name of an FTI index</p>
     *
     * @return Analyzer class name
     */
    String getAnalyzerClassName();

    /**
     * <p>Return the path pattern of a PVI index
     *
     * @return Path pattern
     */
    String getPathIndexPath();

    /**
     * <p>Return the configuration of a PI index
     *
     * @return Path index config
     */
    MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration();

    /**
     * Rebuilds the index completely.
     */
    void rebuildIndex();

    /**
     * Updates the statistics for this index.
     */
    void updateStatistics();

    /**
     * @return number of index pages
     */
    long getStoragePages();

    /**
     * Test whether this index is corrupt.
     */
    boolean isCorrupt();
}
