/*
 * Gives checked and unchecked access to four packed fields of an object record held in one page
 * slot, and serializes that record. Each accessor finds the record through the page's slot
 * directory, follows at most one reference to another page and slot when the record's first byte
 * marks one, then skips the header and the earlier packed fields to reach its own. Writers resize
 * the record when a value's packed length changes and, if enlarge reports a move, locate it again.
 * Public getters and setters check read or write authority. deserializeFields rebuilds the record
 * on a fresh owner page through unchecked writers, in the order serializeFields emits.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Object stored in a page slot: two flag bytes followed by two packed longs and two packed ints.
 */
abstract class SlotObject
    extends com.minetra.core.StoredObject
{
    SlotObject(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Only wraps the given page and slot; each accessor locates the record afresh, not this
     * factory.
     */
    public static LuceneIndexListSegment newSlot(Page page, int slot)
    {
        return new LuceneIndexListSegment(page, slot);
    }

    public static LuceneIndexListSegment newTypedSlot(Page page, int slot, int type)
    {
        return new LuceneIndexListSegment(page, slot);
    }

    /**
     * Takes a free page from the segment's session, initializes it as an owner page, writes the
     * two header bytes of slot 0 and returns a wrapper on slot 0; the bytes after the header are
     * not written here.
     */
    public static LuceneIndexListSegment createOwnerSlot(SegmentBase segment, boolean temporary)
    {
        final Session session = segment.getSession();
        // The page type passed to getFreePage depends only on the temporary flag.
        final int pagetype = temporary ? 1 : 3;
        final Page page = session.getFreePage(segment, pagetype);
        final byte[] data = initializeOwnerPage(page, 6, 13);
        final int offset = getOffset(data, 0);
        // The directory entry at offset gives the start of slot 0's record, and both header bytes
        // are written relative to it.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = (byte)127;
        // flagLength returns 1, so this sets the byte at start + 1, the second header byte.
        data[start + flagLength(data, start)] = (byte)-1;
        return new LuceneIndexListSegment(page, 0);
    }

    private static int nullFlagSize(byte[] data, int start)
    {
        return 0;
    }

    /**
     * Returns false, so serializeFields copies the first flag byte on every call.
     */
    private static boolean hasFlagByte0(byte[] data, int start)
    {
        return false;
    }

    private boolean isDeleted()
    {
        return false;
    }

    /**
     * Each flag takes one byte, which createOwnerSlot relies on to place the second flag.
     */
    private static int flagLength(byte[] data, int start)
    {
        return 1;
    }

    /**
     * Returns false, so serializeFields also copies the second flag byte on every call.
     */
    private static boolean hasFlagByte1(byte[] data, int start)
    {
        return false;
    }

    private boolean isForwarded()
    {
        return false;
    }

    /**
     * Fixed at 2, so every field scan begins two bytes past the record start; a record starting at
     * 40 has its first packed long at 42.
     */
    private static int headerLength(byte[] data, int start)
    {
        return 2;
    }

	/**
	 * The slot directory entry at offset holds the record start, and the two bytes before it hold
	 * the end. If the first byte marks a reference, the target page and slot replace the local
	 * ones, and the target is not followed further. The first packed long is then unpacked right
	 * after the header.
	 */
	@SuppressWarnings("null")
    private long readLongRaw()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // Empty or inverted bounds mean the record is gone; the exception names the class, page id
        // and slot.
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        // Only -128 and -127 satisfy this bound for a byte, and either value means the record
        // holds a reference instead of fields.
        if(data[start] <= -127)
        {
            long refps;
            // For -128, a packed value follows the marker; getRelDiff turns it into a difference
            // added to this object's page-and-slot, so a difference of 3 gives getPageAndSlot() +
            // 3.
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                // For -127, the target comes from getForwardedOid instead of the record bytes.
                refps = getForwardedOid();
            }
            // All locals are re-derived from the target, so later offsets index the target's data
            // array, not this slot's.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        assert(fs < end);
        return unpackLong(data, fs);
    }

    /**
     * Checks read authority before the unchecked read; readLongInternal skips that check.
     */
    public long getLong()
    {
        checkReadAuthority();
        return readLongRaw();
    }

    private long readLongInternal()
    {
        return readLongRaw();
    }

	/**
	 * Locates the record as readLongRaw does but through getDataReadWrite, then compares the
	 * packed length of the stored value with that of the new one. A shorter encoding shrinks the
	 * record at the field, a longer one enlarges it, and an equal length is overwritten in place.
	 * When enlarge returns true the old positions are stale, so the record is located again and
	 * the field offset is rebuilt from its distance to the record start.
	 */
	@SuppressWarnings("null")
    private void writeLongRaw(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        int fo = fs;
        assert(fo < end);
        // Packed lengths depend on the value: an old value taking 1 byte and a new one taking 3
        // means enlarging by 2 at fo.
        int oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if(len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // Measured from the old start before relocating; the field keeps this distance in the
            // moved record, 2 for the first long.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long oid = unpackLong(data, start + 1);
                    oid = getRelDiff(oid);
                    refps = getPageAndSlot() + oid;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            // Rebases the field on the new start, so a record moved to start 100 has its first
            // long at 102.
            fo = start + relative;
        }
        packLong(data, fo, value);
    }

    /**
     * Checks write authority; writeLongInternal skips the check and is what deserializeFields
     * uses.
     */
    public void setLong(long value)
    {
        checkWriteAuthority();
        writeLongRaw(value);
    }

    private void writeLongInternal(long value)
    {
        writeLongRaw(value);
    }

	/**
	 * Same lookup as readLongRaw, then steps past the first long by reading its packed length from
	 * the data, since that length varies with the value.
	 */
	@SuppressWarnings("null")
    private long readSecondLongRaw()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        // With the 2-byte header and a 3-byte first long, this field starts at start + 5.
        fs += packedLongLen(data, fs);
        assert(fs < end);
        return unpackLong(data, fs);
    }

    public long getSecondLong()
    {
        checkReadAuthority();
        return readSecondLongRaw();
    }

    private long readSecondLong()
    {
        return readSecondLongRaw();
    }

	/**
	 * Same resize-and-relocate scheme as writeLongRaw, applied to the field after the first long.
	 */
	@SuppressWarnings("null")
    private void writeSecondLongRaw(long value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert(fo < end);
        int oldlen = packedLongLen(data, fo);
        int len = packedLongLen(value);
        if(len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long oid = unpackLong(data, start + 1);
                    oid = getRelDiff(oid);
                    refps = getPageAndSlot() + oid;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            fo = start + relative;
        }
        packLong(data, fo, value);
    }

    public void setSecondLong(long value)
    {
        checkWriteAuthority();
        writeSecondLongRaw(value);
    }

    private void writeSecondLong(long value)
    {
        writeSecondLongRaw(value);
    }

	/**
	 * Skips the header and both packed longs before unpacking the first int.
	 */
	@SuppressWarnings("null")
    private int readIntRaw()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        fs += packedLongLen(data, fs);
        // Longs of 1 and 4 bytes after the 2-byte header put this int at start + 7.
        fs += packedLongLen(data, fs);
        assert(fs < end);
        return unpackInt(data, fs);
    }

    public int getInt()
    {
        checkReadAuthority();
        return readIntRaw();
    }

    private int readIntInternal()
    {
        return readIntRaw();
    }

	/**
	 * Same resize-and-relocate scheme as writeLongRaw, but the field lies after both longs and
	 * widths are measured with packedIntLen.
	 */
	@SuppressWarnings("null")
    private void writeIntRaw(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert(fo < end);
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if(len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long oid = unpackLong(data, start + 1);
                    oid = getRelDiff(oid);
                    refps = getPageAndSlot() + oid;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            fo = start + relative;
        }
        packInt(data, fo, value);
    }

    public void setInt(int value)
    {
        checkWriteAuthority();
        writeIntRaw(value);
    }
    
    private void writeIntInternal(int value)
    {
        writeIntRaw(value);
    }

	/**
	 * Skips the header, both longs and the first int; widths of 1, 3 and 2 put the second int at
	 * start + 8.
	 */
	@SuppressWarnings("null")
    private int readSecondIntRaw()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        assert(fs < end);
        return unpackInt(data, fs);
    }

    public int getSecondInt()
    {
        checkReadAuthority();
        return readSecondIntRaw();
    }

    private int readSecondInt()
    {
        return readSecondIntRaw();
    }

	/**
	 * Writes the last field with the same resize-and-relocate scheme; after a move its offset is
	 * rebuilt from its distance to the record start.
	 */
	@SuppressWarnings("null")
    private void writeSecondIntRaw(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        fs += headerLength(data, start);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int fo = fs;
        assert(fo < end);
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if(len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long oid = unpackLong(data, start + 1);
                    oid = getRelDiff(oid);
                    refps = getPageAndSlot() + oid;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert(end > start);
            }
            fo = start + relative;
        }
        packInt(data, fo, value);
    }

    public void setSecondInt(int value)
    {
        checkWriteAuthority();
        writeSecondIntRaw(value);
    }

    private void writeSecondInt(int value)
    {
        writeSecondIntRaw(value);
    }

    /**
     * Flushes this page before fetching the same page id through the given session, then wraps the
     * same slot number on the fetched page.
     */
    public LuceneIndexListSegment cloneTo(Session session)
    {
        Page origPage = getPage();
        Page clonePage;

        origPage.flush();
        clonePage = session.getPage(origPage.getPageId());
        return SlotObject.newSlot(clonePage, getSlot());
    }

    /**
     * Writes the segment id, the two header bytes, then the four packed fields copied byte for
     * byte in their stored encoding, followed by post-processing and owner fields. The record is
     * located as in the readers, so a reference is followed before copying. deserializeFields
     * reads the same parts back in the same order.
     */
    @Override
	@SuppressWarnings({"null", "boxing"})
    protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack)
        throws IOException
    {
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long oid = unpackLong(data, start + 1);
                oid = getRelDiff(oid);
                refps = getPageAndSlot() + oid;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int fs = start;
        int len;
        if(!hasFlagByte0(data, start))
        {
            final int value;
            // The byte is widened to int and cast back, so the byte written equals the stored one.
            value = ((int)data[fs]);
            serializer.writeByte((byte)value);
            fs++;
        }
        if(!hasFlagByte1(data, start))
        {
            final int value;
            value = ((int)data[fs]);
            serializer.writeByte((byte)value);
            fs++;
        }
        assert(fs < end);
        // Each field's packed length is read from the data, so exactly its encoded bytes are
        // copied and fs lands on the next field.
        len = packedLongLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert(fs < end);
        len = packedLongLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert(fs < end);
        len = packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert(fs < end);
        len = packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        // Post-processing and owner fields follow the four fields, matching the read order in
        // deserializeFields.
        serializePostProcess(serializer);
        serializeOwnerFields(serializer);
        return stack;
    }

    /**
     * Reads the segment id and resolves it to a segment, then reads the two flag bytes. It builds
     * a new record at slot 0 of a fresh owner page rather than reusing an existing slot.
     */
    @Override
	@SuppressWarnings("null")
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
        throws IOException
    {
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        byte flags[] = new byte[2];
        int bytepos[] = new int[2];
        flags[0] = deserializer.readByte();
        bytepos[0] = 0;
        flags[1] = deserializer.readByte();
        bytepos[1] = 1;
        Session session = deserializer.getSession();
        Page page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
        byte[] data = initializeOwnerPage(page, 6, 13);
        int offset = getOffset(data, 0);
        int start = Page.readUnsignedShort(data, offset);
        // bytepos puts flag 0 at start and flag 1 at start + 1, the two header bytes that the
        // field scans skip.
        for(int i = 0; i < 2; i++)
            data[start + bytepos[i]] = flags[i];

        // Binds this object to the new page and slot first, because the writers below locate the
        // record through getPage and getSlot.
        setPageAndSlot(page, 0);
        // pushOwner and popOwner bracket every read below, including post-processing and owner
        // fields.
        deserializer.pushOwner(this);
        // Fields are read in the order serializeFields emits them and stored through the unchecked
        // writers; each write may resize the record.
        long lonVal = deserializer.readLong();
        writeLongInternal(lonVal);
        lonVal = deserializer.readLong();
        writeSecondLong(lonVal);
        int intVal = deserializer.readInt();
        writeIntInternal(intVal);
        intVal = deserializer.readInt();
        writeSecondInt(intVal);
        deserializePostProcess(deserializer);
        deserializeOwnerFields(deserializer);
        deserializer.popOwner();
        return stack;
    }

    @Override
	@SuppressWarnings("boxing")
    public void addAllReferences(Set<Long> ids, Collection<com.minetra.core.StoredObject> toDo) {
        // Only delegates to the two helpers; this class adds no ids of its own.
        addSpecialOwnerObjects(ids);
        addNonXodObjectReferences(ids, toDo);
    }

    @Override
	@SuppressWarnings("deprecation")
    public com.minetra.core.StoredObject cloneObjectTo(Session session)
    {
        // Delegates to cloneTo, which flushes and rewraps the same page and slot through the given
        // session.
        return cloneTo(session);
    }
}
