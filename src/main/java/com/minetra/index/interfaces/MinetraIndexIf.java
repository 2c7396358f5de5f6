package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Date;

/**
 * An Index of a particular type.
 * Different types of indices exist to support different types of queries.
 */
public interface MinetraIndexIf extends MinetraLockingContextIf, MinetraNamedItemIf {

    /**
     * The option constants below are combined with bitwise OR into one int.
     */
    public static final int NO_OPTIONS = 0x0;
    @Deprecated
    public static final int KEY_SORTED = 0x1;
    public static final int UNIQUE_KEYS = 0x4;
    public static final int NO_LOGGING = 0x8;
    public static final int CONCURRENT = 0x10;
    public static final int COMPRESSED = 0x20;
    public static final int VERSION_INFO = 0x80;
    /**
     * The TYPE_ values are not separate bits but a code held in bits 8 to 15; read it with
     * (options & TYPE_MASK). For example, UNIQUE_KEYS | TYPE_LONG is 0x204, and masking gives
     * 0x200. TYPE_STRING is 0, so an options value without type bits means string.
     */
    public static final int TYPE_MASK = 0xFF00;
    public static final int TYPE_STRING = 0x0;
    public static final int TYPE_INT = 0x100;
    public static final int TYPE_LONG = 0x200;
    public static final int TYPE_FLOAT = 0x300;
    public static final int TYPE_DOUBLE = 0x400;
    public static final int TYPE_DATE_TIME = 0x500;
    public static final int TYPE_DATE = 0x600;
    public static final int TYPE_TIME = 0x700;
    public static final int TYPE_YEAR_MONTH_DURATION = 0xD00;
    public static final int TYPE_DAY_TIME_DURATION = 0xE00;
    /**
     * The FTI_ flags start at bit 20, above TYPE_MASK, so they never overlap the type code or the
     * general options.
     */
    public static final int FTI_GET_ALL_TEXT = 0x100000;
    public static final int FTI_INCLUDE_ATTRIBUTES = 0x200000;
    public static final int FTI_SUPPORT_PHRASES = 0x400000;
    public static final int FTI_LEADING_WILDCARD_SEARCH = 0x1000000;
    public static final int FTI_SUPPORT_SCORING = 0x2000000;
    public static final int FTI_INCLUDE_START_END_TOKEN_FLAGS = 0x10000000;
    public static final int FTI_SA_ADJUST_TO_LOWERCASE = 0x20000000;
    public static final int FTI_SA_FILTER_ENGLISH_STOP_WORDS = 0x40000000;
    /**
     * These are index kind codes numbered 0 to 11, not bit flags, so they must not be combined
     * with OR.
     */
    public static final int NODE_FILTER_INDEX = 0;
    public static final int LIBRARY_ID_INDEX = 1;
    public static final int LIBRARY_NAME_INDEX = 2;
    public static final int ID_ATTRIBUTE_INDEX = 3;
    public static final int VALUE_INDEX = 4;
    public static final int ELEMENT_NAME_INDEX = 5;
    public static final int SELECTED_ELEMENT_NAMES_INDEX = 6;
    public static final int FULL_TEXT_INDEX = 7;
    public static final int METADATA_VALUE_INDEX = 8;
    public static final int METADATA_FULL_TEXT_INDEX = 9;
    public static final int PATH_VALUE_INDEX = 10;
    public static final int MULTI_PATH_INDEX = 11;

    public int getType();

    public MinetraIndexKeyIteratorIf getKeys();

    public MinetraIndexKeyIteratorIf getKeysFrom(Object lowerBound);

    public MinetraIndexKeyIteratorIf getKeysDescending();

    public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object upperBound);

    public MinetraNodeIteratorIf getNodesByKey(Object key);

    public MinetraNodeIteratorIf getNodesByKey(Object key, int flags);

    public MinetraNodeIf getNodeByKey(Object key);

    public MinetraNodeIf getNodeByKey(Object key, int flags);

    public int getOptions();

    /**
     * Is this index a key sorted index?
     *
     * @return key sorted index or not
     */
    @Deprecated
    public boolean isKeySorted();

    public String getElementURI();

    public String getElementName();

    public String getAttributeURI();

    public String getAttributeName();

    /**
     * return the selected element names of this index
     *
     * @return the list of element names
     */
    public String[] getSelectedElementIndexNames();

    /**
     * Return a metadata key name.
     */
    public String getMetadataKeyName();

    public String getAnalyzerClassName();

    /**
     * Returns the path for this index
     *
     * @return the index path
     */
    public String getPathIndexPath();

    /**
     * Returns the multi path index definition
     *
     * @return the multi path index definition
     */
    public MinetraMultiPathIndexConfigurationIf getMultiPathIndexConfiguration();

    /**
     * Rebuild this index.
     */
    public void rebuildIndex();

    /**
     * Update the statistics of this index.
     */
    public void updateStatistics();

    /**
     * get the number of storage pages of this index.
     *
     * @return the storage pages used by this index
     */
    public long getStoragePages();

    /**
     * is this index corrupt?
     *
     * @return corrupt or not.
     */
    public boolean isCorrupt();

    public void setDateRestriction(Date min, Date max);

    /**
     * has this index versioning information stored.
     *
     * @return true if this index has versioning information. false otherwise.
     */
    public boolean hasVersionInfo();
}
