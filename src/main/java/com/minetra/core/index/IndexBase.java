/*
 * Turns index keys into byte arrays that sort correctly when compared byte by byte as unsigned
 * values, and back again, for the index implementations built on this base. Single keys are packed
 * by type code. Composite keys follow a chain of KeyNode type entries built from a PathSpec tree.
 * createSearchKey adds the node id and optional position, text length and date bounds after the
 * packed key. newIndexBase chooses the subclass from the stored type byte. Merging, external
 * execution and segment references throw here, and the external sub-path hooks do nothing.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.StoredObject;
import com.minetra.core.index.CharacteristicIndex.DocumentKey;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.DateValue;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.TimeValue;
import com.minetra.xDB_10_5_11.YearMonthDurationValue;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Common base type of all implementations of xDB value indexes.
 *
 * Most functionality in this class is related to storing (and representation of) index keys.
 */
public abstract class IndexBase extends StoredObject implements IndexEntryUpdater, MinetraAuthorityIf {
    /**
     * Key type codes choose the byte layout used by packKeyOfObject, packedKeyLengthOfObject and
     * unpackKeyOfObject. KEYTYPE_LIST marks a composite key: the type of each element is read from
     * the KeyNode chain returned by getKeyTypeListHead, not from this code.
     */
    public static final short KEYTYPE_STRING = 0;
    public static final short KEYTYPE_INT = 1;
    public static final short KEYTYPE_LONG = 2;
    public static final short KEYTYPE_FLOAT = 3;
    public static final short KEYTYPE_DOUBLE = 4;
    static final short KEYTYPE_DOCUMENT = 5;
    static final short KEYTYPE_DOCUMENTSTRING = 6;
    static final short KEYTYPE_DATETIME = 7;
    static final short KEYTYPE_DATE = 8;
    static final short KEYTYPE_TIME = 9;
    static final short KEYTYPE_DAY_TIME_DURATION = 10;
    static final short KEYTYPE_YEAR_MONTH_DURATION = 11;
    static final short KEYTYPE_LIST = 12;
    /**
     * Implementation codes are kept in the stored type byte of the index object, and newIndexBase
     * maps them to a subclass.
     */
    public static final int IMPLEMENTATION_BTREE = 0;
    public static final int IMPLEMENTATION_CONCURRENT = 1;
    public static final int IMPLEMENTATION_BTREE_COMPRESSED = 2;
    public static final int IMPLEMENTATION_EXTERNAL = 3;
    /**
     * Date bounds are stored as getTime() milliseconds divided by this unit, so they fit the two
     * int fields of a search key. For example, 20000 ms becomes 1 with a remainder of 3616.
     */
    public static final long DATE_RANGE_TIME_UNIT = 16384L;
    /**
     * Set through setDateRestriction and read only through getNormalizedDateRestriction; null
     * until set.
     */
    private ComparableRange<Date> dateRestriction;

    IndexBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * An unknown type code throws an internal error that names the page id and slot, so a damaged
     * type byte can be traced to its location.
     */
    static IndexBase newIndexBase(Page page, int slot, int type) {
        switch (type) {
            case IndexBase.IMPLEMENTATION_BTREE:
                return new BTreeIndex(page, slot);
            case IndexBase.IMPLEMENTATION_CONCURRENT:
                return new ConcurrentIndex(page, slot);
            case IndexBase.IMPLEMENTATION_BTREE_COMPRESSED:
                return new LeafIndex(page, slot);
            case IndexBase.IMPLEMENTATION_EXTERNAL:
                return new ExternalIndex(page, slot);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown index type " + type + " (page: "
                        + page.getPageId() + " slot: " + slot + ")");
        }
    }

    /**
     * Reads the type byte stored at this page and slot, then dispatches on it, so the same stored
     * object always opens as the same subclass.
     */
    static IndexBase newIndexBase(Page page, int slot) {
        int type = getTypeByte(page, slot);
        return newIndexBase(page, slot, type);
    }

    int getImplementationType() {
        return getTypeByte(getPage(), getSlot());
    }

    abstract int getKeytype();

    /**
     * Breaks a composite posting tree into individual entries through CompositePostingWalker. The
     * indexed-node count goes up only when applyPostings returns true, so a call that adds nothing
     * leaves the count unchanged. The true argument selects adding, unlike remove below.
     */
    void add(CompositePostingInternal tree, long nodeID, int textLength, boolean unique, boolean noLogging,
            ComparableRange<Date> dateRange) {
        CompositePostingWalker walker = new CompositePostingWalker();
        if (walker.applyPostings(this, tree, nodeID, unique, textLength, true, dateRange)) {
            incrementNumberOfIndexedNodes();
        }
    }

    @Override
    public abstract void add(Object key, long nodeID, int position, int textLength,
            ComparableRange<Date> dateRange, boolean unique);

    /**
     * Merging another index is rejected here; only subclasses that override this support it.
     */
    public void addIndex(BaseIndex2 indexToAdd) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Merging not implemented for this type of indexes: "
                + this);
    }

    /**
     * Mirror of add: uniqueness is passed as false and the add flag as false. The indexed-node
     * count goes down only when the walker reports a change.
     */
    void remove(CompositePostingInternal tree, long nodeID, int textLength, ComparableRange<Date> dateRange) {
        CompositePostingWalker walker = new CompositePostingWalker();
        if (walker.applyPostings(this, tree, nodeID, false, textLength, false, dateRange)) {
            decrementNumberOfIndexedNodes();
        }
    }

    abstract void incrementNumberOfIndexedNodes();

    abstract void decrementNumberOfIndexedNodes();

    @Override
    public abstract boolean remove(Object key, long nodeID, int position, int textLength,
            ComparableRange<Date> dateRange);

    abstract IndexIterator getKeysInRange(Object startKey, Object endKey, boolean fromInclusive, boolean toInclusive,
            boolean ascending, boolean unique, boolean reverse);

    abstract ValueIterator lookup(Object key, int view);

    abstract ScoredValueIterator fullTextSearch(FtsIndexAccess optimizer, List<?> strings,
            int hitBucketSize, Predicate<Object> skipFilter, List<List<PathStep>> steps, int view);

    abstract long waitForFirstNode(int timeout, long highestAdded);

    abstract IndexCreator getCreator(IndexCache indexCache, boolean isAsync, boolean isBackup);

    /**
     * Layout of the result: packed key bytes, then one zero byte left by array allocation as a
     * separator, then the 8-byte node id, then optional fields chosen by valueSize. 8 means id
     * only; 9 adds a text-length byte; 10 adds a 2-byte position; 11 adds both; 16 to 19 are the
     * same four with two 4-byte date bounds appended. For an int key (4 bytes) with valueSize 11,
     * the total is 16: key 0-3, separator 4, id 5-12, position 13-14, text length 15.
     */
    final byte[] createSearchKey(Object key, long value, int position, int textLength, int valueSize,
            ComparableRange<Date> dateRange, boolean checkSize) {
        int keylen = packedKeyLengthOfList(key);
        int total = keylen + valueSize + 1;
        // The size check runs before any allocation, so a key that is too large throws
        // INDEX_KEY_TOO_LARGE and no array is built.
        if (checkSize) {
            checkKeySize(total, key);
        }
        // Both bounds are computed even for value sizes that do not store them; with a null range
        // they come out as 0 and Integer.MAX_VALUE.
        int dateStart = getDateStart(dateRange);
        int dateEnd = getDateEnd(dateRange);
        byte[] searchKey = new byte[total];
        packKeyOfList(searchKey, 0, key);
        Page.writeLong(searchKey, keylen + 1, value);
        switch (valueSize) {
            case 8:
                break;
            case 9:
                Page.writeByte(searchKey, keylen + 9, encodeTextLength(textLength));
                break;
            case 10:
                Page.writeShort(searchKey, keylen + 9, position);
                break;
            case 11:
                Page.writeShort(searchKey, keylen + 9, position);
                Page.writeByte(searchKey, keylen + 11, encodeTextLength(textLength));
                break;
            case 16:
                Page.writeInt(searchKey, keylen + 9, dateStart);
                Page.writeInt(searchKey, keylen + 13, dateEnd);
                break;
            case 17:
                Page.writeByte(searchKey, keylen + 9, encodeTextLength(textLength));
                Page.writeInt(searchKey, keylen + 10, dateStart);
                Page.writeInt(searchKey, keylen + 14, dateEnd);
                break;
            case 18:
                Page.writeShort(searchKey, keylen + 9, position);
                Page.writeInt(searchKey, keylen + 11, dateStart);
                Page.writeInt(searchKey, keylen + 15, dateEnd);
                break;
            case 19:
                Page.writeShort(searchKey, keylen + 9, position);
                Page.writeByte(searchKey, keylen + 11, encodeTextLength(textLength));
                Page.writeInt(searchKey, keylen + 12, dateStart);
                Page.writeInt(searchKey, keylen + 16, dateEnd);
                break;
            // Any other valueSize is treated as an internal error, so callers must pass one of the
            // eight sizes listed.
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown valueSize " + valueSize);
        }
        return searchKey;
    }

    /**
     * A null range gives 0 as the lower bound, which is the value stored for undated entries.
     */
    public static int getDateStart(ComparableRange<Date> dateRange) {
        int dateStart;
        if (dateRange == null) {
            dateStart = 0;
        } else {
            // Integer division by 16384 truncates, so a begin of 20000 ms gives 1 and so rounds
            // down for non-negative times.
            long shrunk = dateRange.getBegin().getTime() / DATE_RANGE_TIME_UNIT;
            // Saturate on overflow.
            if (shrunk <= Integer.MIN_VALUE) {
                dateStart = Integer.MIN_VALUE;
            } else if (shrunk >= Integer.MAX_VALUE) {
                dateStart = Integer.MAX_VALUE;
            } else {
                dateStart = (int) shrunk;
                if (shrunk < 0 && dateStart != Integer.MIN_VALUE) {
                    if (dateRange.getEnd().getTime() % DATE_RANGE_TIME_UNIT != 0) {
                        --dateStart;
                    }
                }
            }
        }
        return dateStart;
    }

    /**
     * Returns an exclusive upper bound in the same units as getDateStart. A null range, or an end
     * of exactly Long.MAX_VALUE, gives Integer.MAX_VALUE, the open end.
     */
    public static int getDateEnd(ComparableRange<Date> dateRange) {
        int dateEnd;
        if (dateRange == null) {
            dateEnd = Integer.MAX_VALUE;
        } else {
            if (dateRange.getEnd().getTime() == Long.MAX_VALUE) {
                // An end of Long.MAX_VALUE is treated as an open end.
                dateEnd = Integer.MAX_VALUE;
            } else {
                // For an end of 20000 ms the quotient is 1 and the remainder is nonzero, so the
                // result is 2. An end of 32768 ms divides exactly and stays 2.
                long shrunk = dateRange.getEnd().getTime() / DATE_RANGE_TIME_UNIT;
                boolean overflow = false;
                if (shrunk >= Integer.MAX_VALUE) {
                    dateEnd = Integer.MAX_VALUE;
                    overflow = true;
                } else if (shrunk < Integer.MIN_VALUE) {
                    dateEnd = Integer.MIN_VALUE;
                    overflow = true;
                } else {
                    dateEnd = (int) shrunk;
                }
                // Add 1 to achieve the non-inclusive end. Note
                // that has to happen only after having
                // range-checked "shrunk".
                if (!overflow && dateRange.getEnd().getTime() % DATE_RANGE_TIME_UNIT != 0) {
                    ++dateEnd;
                }
            }
        }
        return dateEnd;
    }

    /**
     * Creates a search key consisting of a long key and only the id of a specific node.
     */
    public static final byte[] createSearchKey(long key, long value) {
        byte[] searchKey = new byte[17];
        packKeyOfObject(searchKey, 0, key, IndexBase.KEYTYPE_LONG);
        Page.writeLong(searchKey, 9, value);
        return searchKey;
    }

    /**
     * The limit comes from the subclass through getMaxLength, so the largest allowed key depends
     * on both the session page size and the implementation.
     */
    final void checkKeySize(int total, Object key) {
        int pagesize = getSession().getPageSize();
        int keyMaxLength = getMaxLength(pagesize);
        checkKeySizeInternal(total, key, keyMaxLength);
    }

    /**
     * The total includes the separator and value bytes, not just the key. The exception carries
     * the key as text and the limit.
     */
    public static void checkKeySizeInternal(int total, Object key, int keyMaxLength) {
        if (total > keyMaxLength) {
            throw new MinetraException(MinetraException.INDEX_KEY_TOO_LARGE, String.valueOf(key), String.valueOf(keyMaxLength));
        }
    }

    abstract int getMaxLength(int pageSize);

    /**
     * Compares bytes as unsigned values. The sign of the result gives the order, and its size
     * tells how the keys differ: ±2 means a byte differs within the shared length; ±1 means one
     * key is a strict prefix of the other, and the shorter one sorts first; 0 means equal. For
     * example, {1,2} against {1,2,0} gives -1, and {1,3} against {1,2,0} gives 2.
     */
    static final int compareKeys(byte[] bytes1, int offset1, int length1, byte[] bytes2, int offset2,
            int length2) {
        int compareLen = Math.min(length1, length2);
        for (int i = 0; i < compareLen; ++i) {
            int byte1 = bytes1[offset1 + i];
            int byte2 = bytes2[offset2 + i];
            if (byte1 != byte2) {
                return (byte1 & 0xff) < (byte2 & 0xff) ? -2 : 2;
            }
        }
        if (length1 == length2) {
            return 0;
        }
        return length1 == compareLen ? -1 : 1;
    }

    /**
     * Compares a whole search key against a slice of a page buffer.
     */
    static final int compareKeys(byte[] searchKey, byte[] bytes, int offset, int keylen) {
        return compareKeys(searchKey, 0, searchKey.length, bytes, offset, keylen);
    }

    final public static int compareKeys(byte[] key1, byte[] key2) {
        return compareKeys(key1, key2, 0, key2.length);
    }

    abstract KeyNode getKeyTypeListHead();

    /**
     * Returns <code>true</code> if the parameter type is one that will lead to a variable length packed key.
     */
    public static boolean isVariableLengthKey(int keytype) {
        return keytype == KEYTYPE_STRING || keytype == KEYTYPE_DOCUMENTSTRING;
    }

    /**
     * Returns the length of the packed byte image of a single key of the given key type.
     */
    public static int packedKeyLengthOfObject(Object key, int keytype) {
        int len;
        switch (keytype) {
            case KEYTYPE_STRING:
                len = Page.encodedLength((String) key);
                break;
            case KEYTYPE_LONG:
            case KEYTYPE_DOUBLE:
            case KEYTYPE_DOCUMENT:
            case KEYTYPE_DATE:
            case KEYTYPE_TIME:
            case KEYTYPE_YEAR_MONTH_DURATION:
                len = 8;
                break;
            case KEYTYPE_INT:
            case KEYTYPE_FLOAT:
                len = 4;
                break;
            case KEYTYPE_DOCUMENTSTRING:
                len = 8 + Page.encodedLength(((DocumentKey) key).string);
                break;

            case KEYTYPE_DATETIME:
            case KEYTYPE_DAY_TIME_DURATION:
                len = 4 + 8;
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keytype);
        }
        return len;
    }

    /**
     * Sums the packed lengths of the list elements from start up to end, walking the type chain in
     * step with the list. It returns 0 if the chain is shorter than start or the list has no
     * element at start. Counting stops at a null element, at the last list element, or when the
     * chain ends. A terminator byte is counted only after a variable-length element that has a
     * successor, which matches what packKeyOfList writes.
     */
    final int packedKeyLengthOfList(List<?> list, int start, int end) {
        KeyNode node = getKeyTypeListHead();
        for (int i = 0; i < start; ++i) {
            node = node.copyKey();
            if (node == null) {
                return 0;
            }
        }
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return 0;
        }
        int total = 0;
        for (int i = start; i < end; ++i) {
            Object nodekey = iterator.next();
            if (nodekey == null) {
                break;
            }
            int nodekeytype = node.getKeyType();
            total += packedKeyLengthOfObject(nodekey, nodekeytype);
            if (!iterator.hasNext()) {
                break;
            }
            node = node.copyKey();
            if (node == null) {
                break;
            }
            if (isVariableLengthKey(nodekeytype)) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Non-list indexes treat the whole key as one object of the index key type.
     */
    final int packedKeyLengthOfList(Object key) {
        int keytype = getKeytype();
        if (keytype == KEYTYPE_LIST) {
            List<?> keyList = (List<?>) key;
            return packedKeyLengthOfList(keyList, 0, keyList.size());
        }
        return packedKeyLengthOfObject(key, keytype);
    }

    /**
     * Signed numbers are stored with the sign bit flipped, so that unsigned byte order matches
     * numeric order. For example, int -1 (0xFFFFFFFF) becomes 0x7FFFFFFF and 0 becomes 0x80000000.
     */
    public static void packKeyOfObject(byte[] bytes, int offset, Object key, int keytype) {
        switch (keytype) {
            case KEYTYPE_STRING:
                Page.writeString(bytes, offset, (String) key);
                break;
            case KEYTYPE_INT:
                Page.writeInt(bytes, offset, ((Integer) key).intValue() ^ 0x80000000);
                break;
            case KEYTYPE_LONG:
                Page.writeLong(bytes, offset, ((Long) key).longValue() ^ 0x8000000000000000L);
                break;
            // Non-negative doubles get the sign bit set, and negative doubles have every bit
            // inverted. Larger magnitudes of negative numbers therefore end up lower, and all
            // negatives sort below all non-negatives.
            case KEYTYPE_DOUBLE:
                long doublebits = Double.doubleToRawLongBits((Double) key);
                Page.writeLong(bytes, offset, doublebits >= 0 ? doublebits ^ 0x8000000000000000L : ~doublebits);
                break;
            case KEYTYPE_DOCUMENT:
                Page.writeLong(bytes, offset, ((DomDocument) key).getPageAndSlot());
                break;
            case KEYTYPE_DOCUMENTSTRING:
                DocumentKey ds = (DocumentKey) key;
                Page.writeLong(bytes, offset, ds.document.getPageAndSlot());
                Page.writeString(bytes, offset + 8, ds.string);
                break;
            case KEYTYPE_FLOAT:
                int floatbits = Float.floatToRawIntBits((Float) key);
                Page.writeInt(bytes, offset, floatbits >= 0 ? floatbits ^ 0x80000000 : ~floatbits);
                break;
            // Date-time values are normalized first, then stored as year and a combined second
            // count. The count treats every month as 31 days, so it grows with month, day, hour,
            // minute and second; nanoseconds go in a third int. unpackKeyOfObject reverses this
            // same arithmetic.
            case KEYTYPE_DATETIME:
                DateTime dt = new DateTime((String) key);
                dt.normalize();
                int dtYear = dt.getYear();
                int dtSeconds = dt.getSecond()
                        + 60
                        * (dt.getMinute() + 60 * (dt.getHour() + 24 * (dt.getDay() + 31 * dt.getMonth())));
                int dtNanoSeconds = dt.getNanoSecond();
                Page.writeInt(bytes, offset, dtYear ^ 0x80000000);
                Page.writeInt(bytes, offset + 4, dtSeconds ^ 0x80000000);
                Page.writeInt(bytes, offset + 8, dtNanoSeconds ^ 0x80000000);
                break;
            case KEYTYPE_DATE:
                DateValue dateValue = new DateValue((String) key);
                dateValue.normalize();
                int dYear = dateValue.getYear();
                // Day and month are combined as day + 31 * month. For example, month 2, day 5
                // gives 67. The value sorts correctly because day never reaches 31 + 1.
                int dDays = dateValue.getDay() + 31 * dateValue.getMonth();
                Page.writeInt(bytes, offset, dYear ^ 0x80000000);
                Page.writeInt(bytes, offset + 4, dDays ^ 0x80000000);
                break;
            case KEYTYPE_TIME:
                TimeValue timeValue = new TimeValue((String) key);
                timeValue.normalize();
                int tSseconds = timeValue.getSecond() + 60 * (timeValue.getMinute() + 60 * timeValue.getHour());
                int tNanoSeconds = timeValue.getNanoSecond();
                Page.writeInt(bytes, offset, tSseconds ^ 0x80000000);
                Page.writeInt(bytes, offset + 4, tNanoSeconds ^ 0x80000000);
                break;
            case KEYTYPE_DAY_TIME_DURATION:
                DayTimeDuration dtd = new DayTimeDuration((String)key);
                // The day is widened with 24L so the total seconds are computed as a long and a
                // large day count does not overflow an int.
                long dtdSeconds = dtd.getSecond()+60*(dtd.getMinute()+60*(dtd.getHour()+24L*dtd.getDay()));
                int dtdNanoSeconds = dtd.getNanoSecond();
                Page.writeLong(bytes, offset, dtdSeconds ^ 0x8000000000000000L);
                Page.writeInt(bytes, offset + 8, dtdNanoSeconds ^ 0x80000000);
                break;
            case KEYTYPE_YEAR_MONTH_DURATION:
                YearMonthDurationValue ymd = new YearMonthDurationValue((String)key);
                long ymdMonths = ymd.getMonth()+12L*ymd.getYear();
                Page.writeLong(bytes, offset, ymdMonths ^ 0x8000000000000000L);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keytype);
        }
    }

    /**
     * Writes the same bytes that packedKeyLengthOfList counts, and stops under the same
     * conditions. The offset moves forward only when another element follows, so the last element
     * gets no terminator. The buffer must be at least as long as the counted length.
     */
    final void packKeyOfList(byte[] bytes, int offset, List<?> list, int start, int end) {
        KeyNode node = getKeyTypeListHead();
        for (int i = 0; i < start; ++i) {
            node = node.copyKey();
            if (node == null) {
                return;
            }
        }
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return;
        }
        for (int i = start; i < end; ++i) {
            Object nodekey = iterator.next();
            if (nodekey == null) {
                break;
            }
            int nodekeytype = node.getKeyType();
            packKeyOfObject(bytes, offset, nodekey, nodekeytype);
            if (!iterator.hasNext()) {
                break;
            }
            node = node.copyKey();
            if (node == null) {
                break;
            }
            offset += packedKeyLengthOfObject(nodekey, nodekeytype);
            if (isVariableLengthKey(nodekeytype)) {
                bytes[offset++] = 0;
            }
        }
    }

    /**
     * Single-type indexes write the key directly at the offset, with no terminator.
     */
    final void packKeyOfList(byte[] bytes, int offset, Object key) {
        int keytype = getKeytype();
        if (keytype == KEYTYPE_LIST) {
            List<?> keyList = (List<?>) key;
            packKeyOfList(bytes, offset, keyList, 0, keyList.size());
        } else {
            packKeyOfObject(bytes, offset, key, keytype);
        }
    }

    /**
     * Packs a key into the byte form used for key comparisons.
     *
     * @param key The key.
     * @return The packed key or null if the original key was null too.
     */
    final byte[] packKey(Object key) {
        if (key == null) {
            return null;
        } else {
            int searchKeyLen = packedKeyLengthOfList(key);
            byte[] searchKey = new byte[searchKeyLen];
            packKeyOfList(searchKey, 0, key);
            return searchKey;
        }
    }

    /**
     * Unpacks a single object from its packed byte image in terms of the Java MinetraIndex API datatypes.
     */
    public static Object unpackKeyOfObject(byte[] bytes, int offset, int length, int keytype, Session session) {
        Object nodekey;
        switch (keytype) {
            case KEYTYPE_STRING:
                nodekey = Page.decodeString(bytes, offset, offset + length);
                break;
            case KEYTYPE_INT:
                nodekey = Integer.valueOf(Page.readInt(bytes, offset) ^ 0x80000000);
                break;
            case KEYTYPE_LONG:
                nodekey = Long.valueOf(Page.readLong(bytes, offset) ^ 0x8000000000000000L);
                break;
            case KEYTYPE_DOUBLE:
                long doublebits = Page.readLong(bytes, offset);
                nodekey = new Double(Double.longBitsToDouble(doublebits >= 0 ? ~doublebits : doublebits
                        ^ 0x8000000000000000L));
                break;
            case KEYTYPE_DOCUMENT:
                nodekey = DomNode.createNodeByCPS(session, Page.readLong(bytes, offset));
                break;
            case KEYTYPE_DOCUMENTSTRING:
                DocumentKey ds = new DocumentKey();
                ds.document = (DomDocument) DomNode.createNodeByCPS(session, Page.readLong(bytes, offset));
                ds.string = Page.decodeString(bytes, offset + 8, offset + length);
                nodekey = ds;
                break;
            case KEYTYPE_FLOAT:
                int floatbits = Page.readInt(bytes, offset);
                nodekey = new Float(Float.intBitsToFloat(floatbits >= 0 ? ~floatbits : floatbits ^ 0x80000000));
                break;
            case KEYTYPE_DATETIME:
                int dtYear = Page.readInt(bytes, offset) ^ 0x80000000;
                int dtSeconds = Page.readInt(bytes, offset + 4) ^ 0x80000000;
                int dtNanoSeconds = Page.readInt(bytes, offset + 8) ^ 0x80000000;
                // Reverses the 31-day packing. Subtracting one day first accounts for days
                // starting at 1, so the last second of a month is not read as the next month. The
                // remainder is then split into day, hour, minute and second.
                int dtMonth = (dtSeconds - 24 * 3600) / (31 * 24 * 3600);
                dtSeconds -= dtMonth * (31 * 24 * 3600);
                int dtDay = dtSeconds / (24 * 3600);
                dtSeconds %= (24 * 3600);
                int dtHour = dtSeconds / 3600;
                dtSeconds %= 3600;
                int dtMinute = dtSeconds / 60;
                int dtSecond = dtSeconds % 60;

                DateTime dt = new DateTime(dtYear, dtMonth, dtDay, dtHour, dtMinute, dtSecond, dtNanoSeconds, 0, true, true);
                nodekey = dt.getIndexKey();
                break;
            case KEYTYPE_DATE:
                int dYear = Page.readInt(bytes, offset) ^ 0x80000000;
                int dDays = Page.readInt(bytes, offset + 4) ^ 0x80000000;
                // Inverse of day + 31 * month. For example, 67 gives (67 - 1) / 31 = 2 for the
                // month and (67 - 1) % 31 + 1 = 5 for the day.
                int dMonth = (dDays - 1) / 31;
                int dDay = (dDays - 1) % 31 + 1;
                DateValue dateValue = new DateValue(dYear, dMonth, dDay, 0, true, true);
                nodekey = dateValue.getIndexKey();
                break;
            case KEYTYPE_TIME:
                int tSeconds = Page.readInt(bytes, offset) ^ 0x80000000;
                int tNanoSeconds = Page.readInt(bytes, offset + 4) ^ 0x80000000;
                int tHour = tSeconds / 3600;
                tSeconds %= 3600;
                int tMinute = tSeconds / 60;
                int tSecond = tSeconds % 60;
                TimeValue timeValue = new TimeValue(tHour, tMinute, tSecond, tNanoSeconds, 0, true, true);
                nodekey = timeValue.getIndexKey();
                break;
            case KEYTYPE_DAY_TIME_DURATION:
                long dtdSeconds = Page.readLong(bytes, offset) ^ 0x8000000000000000L;
                int dtdNanoSeconds = Page.readInt(bytes, offset + 8) ^ 0x80000000;

                // The seconds are split into whole days, then hours, minutes and seconds of the
                // remainder. For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1
                // second.
                int dtdDays = (int) (dtdSeconds/86400L);
                dtdSeconds %= 86400L;
                int dtdHours = (int) (dtdSeconds/3600L);
                dtdSeconds %= 3600L;
                int dtdMinutes = (int) (dtdSeconds/60L);
                dtdSeconds %= 60L;

                DayTimeDuration dtd = new DayTimeDuration(dtdDays, dtdHours, dtdMinutes, (int)dtdSeconds, dtdNanoSeconds);
                nodekey = dtd.getIndexKey();
                break;
            case KEYTYPE_YEAR_MONTH_DURATION:
                long ymdMonths = Page.readLong(bytes, offset) ^ 0x8000000000000000L;
                // Stored as total months, so 27 comes back as 2 years and 3 months.
                int ymdYears = (int) (ymdMonths/12L);
                ymdMonths %= 12L;

                YearMonthDurationValue ymd = new YearMonthDurationValue(ymdYears, (int) ymdMonths);
                nodekey = ymd.getIndexKey();
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keytype);
        }
        return nodekey;
    }

    /**
     * The key type list must not be empty, or the first next() call throws. The last type takes
     * all bytes left in the array. Earlier types are read through unpackNonFinalObject, which also
     * moves the offset past the terminator when one is present.
     */
    public static Object unpackKeyOfList(byte[] bytes, List<Integer> keyTypeList, Session session) {
        Iterator<Integer> keyTypeIter = keyTypeList.iterator();
        int offset = 0;
        int end = bytes.length;
        List<Object> list = Lists.newArrayList();
        while (true) {
            int nodekeytype = keyTypeIter.next();
            if (!keyTypeIter.hasNext()) {
                list.add(unpackKeyOfObject(bytes, offset, end - offset, nodekeytype, session));
                break;
            }
            offset = unpackNonFinalObject(bytes, offset, nodekeytype, session, list);
        }
        return list;
    }

    /**
     * Same walk as the static version, but the types come from the KeyNode chain and the bytes are
     * limited to offset plus length instead of the whole array.
     */
    private List<Object> unpackKeyOfList(byte[] bytes, int offset, int length, Session session) {
        KeyNode node = getKeyTypeListHead();
        int end = offset + length;
        List<Object> list = Lists.newArrayList();
        while (true) {
            int nodekeytype = node.getKeyType();
            KeyNode next = node.copyKey();
            if (next == null) {
                list.add(unpackKeyOfObject(bytes, offset, end - offset, nodekeytype, session));
                break;
            }
            offset = unpackNonFinalObject(bytes, offset, nodekeytype, session, list);
            node = next;
        }
        return list;
    }

    /**
     * Strings are read up to their terminator by Page.readStringInto, which returns the offset
     * after it. Other types are decoded with length 0 and skipped by their packed size. The
     * decoded object is appended to list, and the new offset is returned.
     */
    public static int unpackNonFinalObject(byte[] bytes, int offset, int nodekeytype, Session session,
            List<Object> list) {
        if (nodekeytype == KEYTYPE_STRING) {
            offset = Page.readStringInto(bytes, offset, list);
        } else {
            Object nodekey = unpackKeyOfObject(bytes, offset, 0, nodekeytype, session);
            list.add(nodekey);
            offset += packedKeyLengthOfObject(nodekey, nodekeytype);
        }
        return offset;
    }

    /**
     * Unpacks a single key from its packed byte image in terms of the Java MinetraIndex API datatypes.
     */
    final Object unpackKey(byte[] bytes, int offset, int length) {
        Session session = getSession();
        int keytype = getKeytype();
        if (keytype == KEYTYPE_LIST) {
            return unpackKeyOfList(bytes, offset, length, session);
        } else {
            return unpackKeyOfObject(bytes, offset, length, keytype, session);
        }
    }

    /**
     * For a list index the result has one entry per chain node, in order; otherwise it has a
     * single entry holding the index key type.
     */
    List<Integer> getKeyTypeList() {
        int keytype = getKeytype();
        if (keytype == KEYTYPE_LIST) {
            List<Integer> result = Lists.newArrayList();
            for (KeyNode head = getKeyTypeListHead(); head != null; head = head.copyKey()) {
                result.add(Integer.valueOf(head.getKeyType()));
            }
            return result;
        }
        return Collections.singletonList(keytype);
    }

    abstract KeyNode createKeyTypeListNode(int keytype);

    abstract void setKeyTypeListHeadBase(KeyNode head);

    /**
     * Builds the KeyNode chain from the leaves of the spec tree, in depth-first order.
     */
    void setKeyTypeList(PathSpec pathIndexSpec) {
        setKeyTypeList(pathIndexSpec, null);
    }

    /**
     * A leaf becomes one node of its mapped key type. The first leaf becomes the head, and each
     * later one is attached to the previous node through copyFrom. Inner specs recurse over their
     * children in sibling order and pass along the last node created. For children A and B that
     * are both leaves, the head is A's node and it is linked to B's node. The return value is the
     * last node created.
     */
    private KeyNode setKeyTypeList(PathSpec spec, KeyNode prev) {
        PathSpec child = spec.getFirstChild();
        if (child == null) {
            int valuetype = spec.getType();
            int keytype = ValueIndex.keyTypeCode(valuetype);
            KeyNode node = createKeyTypeListNode(keytype);
            if (prev == null) {
                setKeyTypeListHeadBase(node);
            } else {
                prev.copyFrom(node);
            }
            return node;
        }
        do {
            prev = setKeyTypeList(child, prev);
            child = child.getNextSibling();
        } while (child != null);
        return prev;
    }

    final static private double TEXTLENGTH_ENCODING_BASE = 1.055673;
    final static private double TEXTLENGTH_LOG_ENCODING_BASE = Math.log(TEXTLENGTH_ENCODING_BASE);

    /**
     * Lengths 1 to 82 are stored exactly as 0 to 81. Longer lengths store the rounded-up logarithm
     * in base 1.055673: for 83 that is about 81.56, so the code is 82. Anything long enough to
     * produce 256 or more, from about a million upward, is capped at 0xff, so the result always
     * fits one byte.
     */
    static int encodeTextLength(int textLength) {
        assert textLength > 0;
        if (textLength <= 82) {
            return textLength - 1;
        }
        double log = Math.log(textLength) / TEXTLENGTH_LOG_ENCODING_BASE;
        int rounded = (int) Math.ceil(log);
        if (rounded < 256) {
            return rounded;
        }
        return 0xff;
    }

    /**
     * Codes up to 81 decode exactly. Higher codes return the truncated power of the base, close to
     * 85 for code 82, so lengths above 82 come back only approximately.
     */
    static int decodeTextLength(int encoded) {
        if (encoded <= 81) {
            return encoded + 1;
        }
        double power = Math.pow(TEXTLENGTH_ENCODING_BASE, encoded);
        return (int) power;
    }

    abstract long getNextId();

    abstract long peekNextId();

    abstract void pokeNextId(long nextId);

    abstract void prepareForRebuild(int size);

    abstract void updateStatistics();

    abstract long getStoragePages();

    abstract void deleteIndexBase(BaseIndex2 index);

    abstract void markIndexBasePagesList(BasicPagesList pages, String string);

    abstract boolean checkIndexBasePagesOwner(ReportPrinter reportPrinter, String pageISName);

    abstract long getLockingContextId();

    abstract MinetraAuthorityIf getAuthority();

    abstract long countNumberOfKeys();

    abstract long getNumberOfKeys();

    abstract long getNumberOfNodes();

    abstract long getNumberOfIndexedNodes();

    /**
     * Only external indexes accept composite keys this way; every other implementation throws.
     */
    void externalIndexAddCompositeKeys(CompositePostingImpl tree, long value, ComparableRange<Date> dateRange,
            boolean noLogging) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "only external indexes have backup made this way");
    }

    /**
     * Value-ordered ascending output is the default here; implementations that order differently
     * override this.
     */
    public MinetraExternalIndexIf.OrderedBy getOrdering() {
        return MinetraExternalIndexIf.OrderedBy.ASCENDING_VALUE;
    }

    /**
     * Query execution inside the index is not supported here and throws
     * UnsupportedOperationException.
     */
    public ClosableIterator executeExternally(List<ExternallyOptimizableConditionIf> conditions,
            List<OrderByClauseIf> clauses, List<List<PathStep>> indexPathsValues, ExternalOptimizerDebugIf debug,
            int resultsWindowSize, boolean needParallelism, boolean requiresScore, boolean orderByScore) {
        throw new UnsupportedOperationException();
    }

    /**
     * No-op here, as are removeSubPathFromExternalIndex and setConcurrent.
     */
    void addSubPathToExternalIndex(String path, MinetraSubPathIf subpath, boolean checkConsistency) {
    }

    void removeSubPathFromExternalIndex(String path, boolean checkConsistency) {
    }

    void setConcurrent(boolean concurrent) {
    }

    /**
     * Checks the consistency of the index.
     * 
     * @param reportPrinter
     *            Detailed errors of this check are written to this reportPrinter.
     * @param maxErrorReport
     *            Maximum number of errors to report.
     */
    public abstract boolean checkIndexConsistency(Set<Integer> typesToCheck, ReportPrinter reportPrinter, String errorPrefix,
            int maxErrorReport, boolean checkLeaves, boolean useCachePrefetch);

    abstract void corruptLeafPageNextLink(boolean next);

    abstract void corruptPositionsInfo();

    /**
     * Reports not corrupt here.
     */
    boolean isCorrupt() {
        return false;
    }

    /**
     * Delivers (id, structure) pairs of all references to the given segment in this structure. Only supported by
     * concurrent indexes.
     */
    List<Pair<Long, Object>> getReferencesToSegment(SegmentBase segment) {
        throw new UnsupportedOperationException(
                "getting references to segment is supported only for concurrent indexes");
    }

    public void setDateRestriction(ComparableRange<Date> dateRestriction) {
        this.dateRestriction = dateRestriction;
    }

    private ComparableRange<Date> getDateRestriction() {
        return dateRestriction;
    }

    /**
     * Returns the stored restriction unchanged, or null if none was set. Subclasses may override
     * this to adjust it.
     */
    protected ComparableRange<Date> getNormalizedDateRestriction() {
        return getDateRestriction();
    }
}
