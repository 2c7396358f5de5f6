/*
 * Stores a packed array of DeletedVersion references in one page slot, laid out as a flag byte, an
 * optional packed size, a packed capacity and a packed relative link to the array nodes. Each
 * accessor first resolves the slot, following a forwarding byte to another page and slot when
 * present. It then skips the flag, and also the size when bit 0x20 is clear, before reading the
 * capacity and the link. The entries themselves live in array nodes reached through inherited
 * helpers such as getPackedArrayEntry, setPackedArrayEntry, extendArrayCapacity and
 * deleteArrayNodes. writeSize and growCapacity resize the slot in place with shrinkObject or
 * enlarge, and re-resolve every position when enlarge returns true. Deserialization allocates a
 * fresh slot and writes only its flag, then binds the object with setPageAndSlot before replaying
 * the size and entries through the same write paths.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.core.VersionedObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for a stored packed array of DeletedVersion references.
 *
 * The slot holds a flag byte, an optional size field and the capacity
 * together with a relative reference to the array nodes.
 */
abstract class PackedArrayNode extends VersionedObject
{

    /**
     * Package local constructor
     *
     * @param page - the page to use
     * @param slot - the slot to use
     */
    PackedArrayNode(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Create a new instance of this class for a certain page and slot with
     * a given version
     *
     * @param page - page to use
     * @param slot - slot to use
     * @param version - version to use
     */
    PackedArrayNode(Page page, int slot, VersionContext version)
    {
        // The version passed here is the one that the factories, getOwnerNode and getObjectAt hand
        // on to the references they build.
        super(page, slot, version);
    }

    /**
     * Factory is used to create new instances of this class
     *
     * @param page - where the instance is stored
     * @param slot - where the object is stored
     * @return a new instance of this class
     */
    static public VersionRootList createRef(Page page, int slot)
    {
        // Every factory here returns a VersionRootList, so callers get that subclass rather than
        // this abstract base.
        return new VersionRootList(page, slot);
    }

    /**
     * Factory is used to create new typed instances of this class
     *
     * @param page - where the instance is stored
     * @param slot - where the object is stored
     * @return a new instance of this class
     * @param type - the type of the instance to retrieve
     */
    static public VersionRootList createTypedRef(Page page, int slot, int type)
    {
        // Builds the same reference as createRef; the type argument does not change the result.
        return new VersionRootList(page, slot);
    }

    /**
     * Factory is used to create new instances of this class
     *
     * @param page - where the instance is stored
     * @param slot - where the object is stored
     * @param version - the version context to use
     * @return a new instance of this class
     */
    static public VersionRootList createRefWithContext(Page page, int slot, VersionContext version)
    {
        // The caller's version context is attached to the new reference.
        return new VersionRootList(page, slot, version);
    }

    /**
     * Create a new element of this type in the session of the owner, allocated
     * next to the owner's page
     * 
     * @param owner - the owner to use
     * @return a new instance of this node
     */
    static public VersionRootList createForOwner(DomBasicLibraryChild owner)
    {
        // Allocates a 3-byte slot next to the owner's page. That is one flag byte plus two bytes,
        // the same count deserializeFields reserves for the capacity and array link when there is
        // no size field.
        Session ses = owner.getSession();
        long ps = allocateObject(ses, owner.getPageid(), 3);
        Page pg = getPageFromPS(ses, ps);
        int slot = getSlotFromPS(ps);
        byte[] buf = pg.getDataReadWrite();
        // getOffset gives the slot's directory entry, and the unsigned short read there is the
        // start of the slot data; every accessor below uses this pattern and also reads the data
        // end from the two bytes before the entry.
        int pos = getOffset(buf, slot);
        pos = Page.readUnsignedShort(buf, pos);
        // Flag 31 with 0x20 added becomes 63. Because bit 0x20 is set, readSize reports 0, and
        // getCapacity and the entry accessors read the capacity right after the flag byte.
        buf[pos] = 31;
        buf[pos] |= 0x20;    // No size field yet

        // Create the node
        if (owner.getVersion() != null)
        {
            return new VersionRootList(pg, slot, owner.getVersion());
        }
        else
        {
            return new VersionRootList(pg, slot);
        }
    }

    /**
     * @return the owner of this list
     */
    DomBasicLibraryChild getOwnerNode()
    {
        // The owner is located by id through the session's page lookup, and its reference is
        // always built at slot 0 of that page, carrying this node's version context if there is
        // one.
        long id = getOwnerId();
        Page pg = getSession().getPage(id);
        if (getVersion() != null)
        {
            return DomBasicLibraryChild.createRefWithContext(pg, 0, getVersion());
        }
        else
        {
            return DomBasicLibraryChild.createRef(pg, 0);
        }
    }

    /**
     * Get the skip field of the flags
     * @param page - the page for which to return
     * @param pos - the position in the page
     * @return the 'skip' required, always 0
     */
    private static int getSkipLength(byte[] page, int pos)
    {
        return 0;
    }

    /**
     * Get the 'compact' flag
     * @param page - the page for which to return
     * @param pos - the position in the page
     * @return always false, this node has no compact form
     */
    private static boolean isCompact(byte[] page, int pos)
    {
        // Because this returns false, every isCompact test in this class reduces to the 0x20 bit
        // test alone, and serializeFields always writes the flag byte.
        return false;
    }

    /**
     * @return always false, the node is never relocated.
     */
    private boolean isRelocated()
    {
        // writeSize consults this before clearing the no-size bit; with false it clears the bit on
        // the page and slot it has already resolved.
        return false;
    }

    /**
     * Get the length of the flag field
     * @param page - the page for which to return
     * @param pos - the position in the page
     * @return the length of the flag byte
     */
    private static int getFlagLength(byte[] page, int pos)
    {
        // With a one-byte flag, any size field starts at dataStart + 1, and the capacity starts
        // there too when there is no size field.
        return 1;
    }

    /**
     * Internal reader method to read the size
     */
    private int readSize()
    {
        // Of the readers in this class, only readSize polls for interruption before touching page
        // data.
        checkInterrupt();
        Page pg = getPage();
        byte[] page = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        // If the stored end is not beyond the start, the slot is treated as unusable and a
        // MinetraException with code 104 is raised, naming the class, page id and slot.
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        // A first byte of -128 or -127 marks a forwarded slot. With -128 a packed relative
        // reference follows and is added to this node's page-and-slot; with -127 the target comes
        // from getForwardedOid. Page, slot, start and end are then re-read at the target. A flag
        // of 63 is positive, so it is not forwarded.
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        // With 0x20 set there is no size field and the size is 0. For example, 63 & 0x20 = 32,
        // which is non-zero, so the result is 0. Otherwise the packed int after the flag is the
        // size.
        if (isCompact(page, dataStart) || (page[dataStart] & 0x20) != 0)
        {
            return 0;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        assert pos < dataEnd;
        return unpackInt(page, pos);
    }

    /**
     * @return The number of items in this list.
     */
    int getSize()
    {
        // Checks.
        checkReadAuthority();
        // getSize checks read authority and then reads the same field that readSizeUnchecked reads
        // without the check.
        return readSize();
    }

    /**
     * @return The number of items in this list.
     */
    private int readSizeUnchecked()
    {
        return readSize();
    }

    /**
     * Writes the new size to this list.
     */
    private void writeSize(int value)
    {
        // The slot is resolved on a writable page, so the size change lands in the slot that
        // actually holds the data, including after following a forward.
        Page pg = getPage();
        byte[] page = pg.getDataReadWrite();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadWrite();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }

        // fieldSize and fieldPos stay 0 when there is no size field, and a zero fieldPos later
        // tells the code to place a new field right after the flag.
        int fieldSize = 0;
        int fieldPos = 0;
        // Find the existing size field, or clear the 'no size' flag
        if (isCompact(page, dataStart) || (page[dataStart] & 0x20) != 0)
        {
            if (isRelocated())
            {
                pg = getPage();
                page = pg.getDataReadWrite();
                slot = getSlot();

                pos = getOffset(page, slot);
                dataStart = Page.readUnsignedShort(page, pos);
                dataEnd = Page.readUnsignedShort(page, pos - 2);
                if (dataEnd <= dataStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                                      ")");
                }
                if (page[dataStart] <= -127)
                {
                    long ref = page[dataStart] == -128 ?
                               (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                               (getForwardedOid());
                    pg = getPageFromPS(ref);
                    page = pg.getDataReadWrite();
                    slot = getSlotFromPS(ref);

                    assert slot < Page.readUnsignedShort(page, 27) : slot;
                    pos = getOffset(page, slot);
                    dataStart = Page.readUnsignedShort(page, pos);
                    dataEnd = Page.readUnsignedShort(page, pos - 2);
                    assert dataEnd > dataStart;
                }
            }
            // The no-size bit is cleared before the new value is known. If value turns out to be
            // 0, the bit is set again below, so an empty list with no size field ends up
            // unchanged.
            page[dataStart] &= ~0x20;
        } else {
            pos = dataStart;
            pos += getFlagLength(page, dataStart);
            fieldPos = pos;

            assert pos < dataEnd;
            // For an existing field, its current packed byte length is measured, so the resize
            // below only moves the difference.
            int skip = packedIntLen(page, pos);
            fieldSize = skip;
        }

        // A size of zero is stored by setting 0x20 and cutting out any old field, not by writing a
        // packed 0. A one-byte field therefore shrinks the slot by one byte.
        if (value == 0)
        {
            // Is empty
            page[dataStart] |= 0x20;
            if (fieldSize != 0)
            {
                shrinkObject(page, slot, fieldPos, fieldSize);
            }
            return;
        }

        // Write the size field
        if (fieldPos == 0){
            pos = dataStart;
            pos += getFlagLength(page, dataStart);
            fieldPos = pos;
        }
        // The packed length of the new value is compared with the old field. Shorter shrinks the
        // slot at fieldPos by the difference, longer enlarges it, and equal overwrites in place.
        // From no field (fieldSize 0), writing 5 enlarges the slot by packedIntLen(5) bytes before
        // packInt runs.
        int skip = packedIntLen(value);
        if (skip < fieldSize)
        {
            shrinkObject(page, slot, fieldPos, fieldSize - skip);
        }
        else if (skip > fieldSize)
        {
            // relativePos keeps the field's distance from dataStart, so the field can be found
            // again after the slot moves.
            int relativePos = fieldPos - dataStart;
            // When enlarge returns true, the buffer and positions held here are no longer used.
            // Page, slot, bounds and forwarding are re-resolved and fieldPos is rebuilt from
            // relativePos, so the packInt below does not write at a stale place.
            if (enlarge(page, slot, fieldPos, skip - fieldSize))
            {
                pg = getPage();
                page = pg.getDataReadWrite();
                slot = getSlot();

                pos = getOffset(page, slot);
                dataStart = Page.readUnsignedShort(page, pos);
                dataEnd = Page.readUnsignedShort(page, pos - 2);
                if (dataEnd <= dataStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                                      ")");
                }
                if (page[dataStart] <= -127)
                {
                    long ref = page[dataStart] == -128 ?
                               (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                               (getForwardedOid());
                    pg = getPageFromPS(ref);
                    page = pg.getDataReadWrite();
                    slot = getSlotFromPS(ref);

                    assert slot < Page.readUnsignedShort(page, 27) : slot;
                    pos = getOffset(page, slot);
                    dataStart = Page.readUnsignedShort(page, pos);
                    dataEnd = Page.readUnsignedShort(page, pos - 2);
                    assert dataEnd > dataStart;
                }
                fieldPos = dataStart + relativePos;
            }
        }

        // packInt writes into exactly the bytes that were kept, freed or added above at fieldPos.
        packInt(page, fieldPos, value);
    }

    /**
     * @param size The new size.
     */
    void setSize(int size)
    {
        // setSize checks write authority before writing, while writeSizeUnchecked, used during
        // deserialization, goes straight to writeSize.
        checkWriteAuthority();
        writeSize(size);
    }

    /**
     * @param size The new size.
     */
    private void writeSizeUnchecked(int size)
    {
        writeSize(size);
    }

    /**
     * Get the capacity
     *
     * @return the capacity
     */
    int getCapacity()
    {
        // After resolving forwarding, the capacity is the packed int that follows the flag and,
        // when 0x20 is clear, the size field. With flag 63 it is read at dataStart + 1.
        Page pg = getPage();
        byte[] page = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        if (!isCompact(page, dataStart) && (page[dataStart] & 0x20) == 0)
        {
            int bytes = packedIntLen(page, pos);
            pos += bytes;
        }
        return unpackInt(page, pos);
    }

    /**
     * Grow the capacity by 32 entries
     */
    private void growCapacity()
    {
        // Reads the current capacity and relative array link the same way getCapacity does,
        // keeping the link's byte length so the whole capacity-plus-link pair can be resized
        // afterwards.
        Page pg = getPage();
        byte[] page = pg.getDataReadWrite();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadWrite();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        if (!isCompact(page, dataStart) && (page[dataStart] & 0x20) == 0)
        {
            int bytes = packedIntLen(page, pos);
            pos += bytes;
        }
        int capacity = unpackInt(page, pos);
        int capacityBytesLen = packedIntLen(page, pos);
        long array = unpackLong(page, pos + capacityBytesLen);
        long arrayNode = 0;
        if (array != 0)
        {
            // A stored link of 0 means there are no array nodes yet. Any other value is a relative
            // difference that becomes an absolute page-and-slot by adding this node's own
            // page-and-slot.
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }
        // Each call adds 32 entries. A capacity of 0 becomes 32, and ensureCapacity(40) calls this
        // twice, reaching 64.
        int grow = 32;
        int newCapacity = capacity + grow;
        // Only the offset from dataStart is carried across extendArrayCapacity, because the slot
        // is fully re-resolved after that call returns.
        int offset = pos - dataStart;
        // migrate to node
        long newArrayNode = extendArrayCapacity(capacity, arrayNode);

        // Restablish.
        pg = getPage();
        page = pg.getDataReadWrite();
        slot = getSlot();

        pos = getOffset(page, slot);
        dataStart = Page.readUnsignedShort(page, pos);
        dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadWrite();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart + offset;

        // The new array node is stored as a relative difference from this node's page-and-slot,
        // computed with getAbsDiff.
        long diff = getAbsDiff(newArrayNode - getPageAndSlot());
        // The old and new byte lengths of the capacity-plus-link pair decide whether the slot is
        // shrunk, enlarged or overwritten in place.
        int fieldSize = capacityBytesLen + packedLongLen(array);
        int newCapacityLen = packedLongLen(newCapacity);
        int newfieldSize = newCapacityLen + packedLongLen(diff);

        int fieldPos = pos;

        if (newfieldSize < fieldSize)
        {
            shrinkObject(page, slot, pos, fieldSize - newfieldSize);
        }
        else if (newfieldSize > fieldSize)
        {
            // As in writeSize, the field position is kept relative to dataStart, so it can be
            // rebuilt if enlarge reports that the data must be reacquired.
            int relativePos = fieldPos - dataStart;
            if (enlarge(page, slot, pos, newfieldSize - fieldSize))
            {
                // Reaquire the data, in preparation of the continuation.
                pg = getPage();
                page = pg.getDataReadWrite();
                slot = getSlot();

                pos = getOffset(page, slot);
                dataStart = Page.readUnsignedShort(page, pos);
                dataEnd = Page.readUnsignedShort(page, pos - 2);
                if (dataEnd <= dataStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " +
                                      getSlot() + ")");
                }
                if (page[dataStart] <= -127)
                {
                    long ref = page[dataStart] == -128 ?
                               (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                               (getForwardedOid());
                    pg = getPageFromPS(ref);
                    page = pg.getDataReadWrite();
                    slot = getSlotFromPS(ref);

                    assert slot < Page.readUnsignedShort(page, 27) : slot;
                    pos = getOffset(page, slot);
                    dataStart = Page.readUnsignedShort(page, pos);
                    dataEnd = Page.readUnsignedShort(page, pos - 2);
                    assert dataEnd > dataStart;
                }
                fieldPos = dataStart + relativePos;
            }
        }
        // The capacity is written first and the link right after it at fieldPos + newCapacityLen,
        // the same order the readers decode.
        packInt(page, fieldPos, newCapacity);
        packLong(page, fieldPos + newCapacityLen, diff);
    }

    /**
     * Ensure the capacity
     * @param capacity - the capacity that needs to be ensured
     */
    void ensureCapacity(int capacity)
    {
        // Capacity grows in 32-entry steps until it reaches at least the requested value. Nothing
        // is done when it is already large enough, including for 0 or a negative request.
        while (getCapacity() < capacity)
        {
            growCapacity();
        }
    }

    /**
     * Gets the DeletedVersion at position <tt>index</tt>.
     *
     * @param index  The index of the requested element.
     * @return The requested DeletedVersion, or null if the entry is empty
     */
    DeletedVersion getObjectAt(int index)
    {
        // Resolves the slot, skips the flag and optional size, and decodes the capacity and array
        // link. Those two, with the index, are what getPackedArrayEntry needs to find the stored
        // id.
        Page pg = getPage();
        byte[] page = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       getForwardedOid();
            pg = getPageFromPS(ref);
            page = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        if (!isCompact(page, dataStart) && (page[dataStart] & 0x20) == 0){
            int bytes = packedIntLen(page, pos);
            pos += bytes;
        }
        int capacity = unpackInt(page, pos);
        pos += packedIntLen(page, pos);
        assert pos < dataEnd;
        long array = unpackLong(page, pos);
        long arrayNode = 0;
        if (array != 0)
        {
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }

        long id = getPackedArrayEntry(capacity, arrayNode, index);
        // An id of 0 marks an empty entry, and null is returned instead of a reference.
        if (id == 0)
        {
            return null;
        }

        // The id packs a page and a slot. They are split to build a DeletedVersion reference that
        // carries this list's version context when it has one.
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        if (getVersion() != null)
        {
            return DeletedVersion.createRefWithContext(idpage, idslot, getVersion());
        }
        else
        {
            return DeletedVersion.createRef(idpage, idslot);
        }
    }

    /**
     * Sets the DeletedVersion at position <tt>index</tt> to the value <tt>value</tt>.
     *
     * @param index  The index of the requested element.
     * @param value  The new DeletedVersion, or null to clear the entry.
     */
    void setObjectAt(int index, DeletedVersion value)
    {
        // Get the capacity data
        Page pg = getPage();
        // The page is opened read-only because this slot is not changed here; the entry is written
        // into the array nodes by setPackedArrayEntry.
        byte[] page = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            page = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        if (!isCompact(page, dataStart) && (page[dataStart] & 0x20) == 0){
            int bytes = packedIntLen(page, pos);
            pos += bytes;
        }
        int capacity = unpackInt(page, pos);
        pos += packedIntLen(page, pos);
        assert pos < dataEnd;
        long array = unpackLong(page, pos);
        long arrayNode = 0;
        if (array != 0)
        {
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }

        // A null value is stored as id 0, which is the value getObjectAt turns back into null.
        long id = value == null ? 0 : value.getPageAndSlot();
        setPackedArrayEntry(capacity, arrayNode, index, id);
    }

    /**
     * Delete the array nodes
     */
    private void deleteNodes(){
        // Decodes the capacity and array link exactly as getObjectAt does and passes them to
        // deleteArrayNodes; the slot bytes of this node are not changed here.
        Page pg = getPage();
        byte[] page = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(page, slot);
        int dataStart = Page.readUnsignedShort(page, pos);
        int dataEnd = Page.readUnsignedShort(page, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (page[dataStart] <= -127)
        {
            long ref = page[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(page, dataStart + 1))) :
                       getForwardedOid();
            pg = getPageFromPS(ref);
            page = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(page, 27) : slot;
            pos = getOffset(page, slot);
            dataStart = Page.readUnsignedShort(page, pos);
            dataEnd = Page.readUnsignedShort(page, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(page, dataStart);
        if (!isCompact(page, dataStart) && (page[dataStart] & 0x20) == 0)
        {
            int bytes = packedIntLen(page, pos);
            pos += bytes;
        }
        int capacity = unpackInt(page, pos);
        pos += packedIntLen(page, pos);
        assert pos < dataEnd;
        long array = unpackLong(page, pos);
        long arrayNode = 0;
        if (array != 0)
        {
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }

        deleteArrayNodes(capacity, arrayNode);
    }


    /**
     * Delete all the nodes of this object
     */
    @Override
    protected void deleteAnyArrayNodes()
    {
        // Delegates to deleteNodes, so array nodes are removed using the capacity and link stored
        // in this slot.
        deleteNodes();
    }

    /**
     * Open this object in another session.
     */
    public VersionRootList cloneInSession(Session destination)
    {
        // Flush the original page.
        Page orig = getPage();
        // The flush comes before the destination session looks up the page by the same id.
        orig.flush();
        Page clone = destination.getPage(orig.getPageId());
        if (getVersion() != null)
        {
            // The clone reuses this node's slot number on the destination's copy of the page and
            // keeps the version context.
            return createRefWithContext(clone, getSlot(), getVersion());
        }
        else
        {
            return createRef(clone, getSlot());

        }
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, pos);
        int dataEnd = Page.readUnsignedShort(data, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (data[dataStart] <= -127)
        {
            long ref = data[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            pos = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, pos);
            dataEnd = Page.readUnsignedShort(data, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;

        // The stream gets the flag byte, then the size bytes if 0x20 is clear, then the capacity
        // as an int, then one object per capacity position.
        if (!isCompact(data, dataStart))
        {
            int flag = data[pos];
            serializer.writeByte((byte) flag);
            pos++;

        }
        if (!isCompact(data, dataStart) && (data[dataStart] & 0x20) == 0)
        {
            assert pos < dataEnd;
            int bytes = packedIntLen(data, pos);
            // The size field is copied as its raw packed bytes, using its measured length.
            serializer.writeRawBytes(data, pos, bytes);
            pos += bytes;
        }

        int capacity = unpackInt(data, pos);
        // Skips the capacity by the packed length of its decoded value to reach the array link.
        pos += packedIntLen(capacity);
        long array = unpackLong(data, pos);
        packedLongLen(array);
        long arrayNode = 0;
        if (array != 0)
        {
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }

        serializer.writeInt(capacity);
        // Every position up to the capacity is written, with empty ones written as null, so the
        // stream always carries exactly capacity objects. These entries are built without the
        // version context.
        for (int i = 0; i < capacity; i++)
        {
            long id = getPackedArrayEntry(capacity, arrayNode, i);
            DeletedVersion oid;
            if (id == 0)
            {
                oid = null;
            }
            else
            {
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                oid = DeletedVersion.createRef(idpage, idslot);
            }
            serializer.writeObject(oid);
        }

        // Post-processing runs only after all entries are written.
        serializePostProcess(serializer);

        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // One-element arrays hold the flag and the read position into it, and the flag test below
        // indexes through them.
        byte[] flags = new byte[1];
        int[] bytepos = new int[1];

        int flag = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = (byte) flag;

        // Allocate the object.
        Session sesh = deserializer.getSession();
        // The slot size is 1 flag byte, plus 1 when a size field is present, plus 2. A flag with
        // 0x20 set gives 3, the same as createForOwner, and a clear bit gives 4.
        int size = 1;
        if ((flags[bytepos[0]] & 0x20) == 0){
            size ++;
        }
        size += 2;
        StoredObject owner = deserializer.currentOwner();
        // The new slot is allocated next to the current owner's page, taken from the deserializer.
        long ps = allocateObject(sesh,owner.getPageid(),size);
        Page pg = getPageFromPS(sesh,ps);
        int slot = getSlotFromPS(ps);
        byte[] dataToWriteTo = pg.getDataReadWrite();
        int pos = getOffset(dataToWriteTo, slot);
        pos = Page.readUnsignedShort(dataToWriteTo, pos);
        int writePos = pos;
        for (int i = 0; i < 1; i++)
        {
            // Only the flag byte is written here; the size, capacity and link are filled in by the
            // calls that follow.
            dataToWriteTo[writePos + 0] = (byte) flags[0];
        }
        // Set the position and slot correctly
        setPageAndSlot(pg, slot);
        // writeSizeUnchecked, ensureCapacity and setObjectAt all resolve through getPage and
        // getSlot, so they only work after setPageAndSlot has bound this object to the new slot.
        // No write authority check is made here.
        if ((flags[bytepos[0]] & 0x20) == 0)
        {
            int sz = deserializer.readInt();
            writeSizeUnchecked(sz);
        }
        int capacity = deserializer.readInt();
        // Capacity grows in 32-entry steps, so the stored capacity can exceed the serialized one;
        // 40 becomes 64.
        ensureCapacity(capacity);
        for (int i = 0; i < capacity; i++)
        {
            // An entry whose type byte is -128 is skipped and left unset. Any other type builds a
            // typed DeletedVersion, fills it from the stream and stores its reference at index i.
            int type = deserializer.readByte();
            if (type != -128)
            {
                DeletedVersion dv = DeletedVersion.createTypedRef(null, 0, type);
                deserializer.deserializeObject(dv);
                setObjectAt(i, dv);
            }
        }
        deserializePostProcess(deserializer);
        return stack;
    }

    /*
     * Object references
     */
    @Override
    public void addAllReferences(Set<Long> oids, Collection<StoredObject> objectsToProcess)
    {
        // Decodes the capacity and array link like the other readers. It records the array nodes
        // through addPackedArrayNodes, then each entry's reference, then
        // addNonXodObjectReferences.
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int pos = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, pos);
        int dataEnd = Page.readUnsignedShort(data, pos - 2);
        if (dataEnd <= dataStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                              ")");
        }
        if (data[dataStart] <= -127)
        {
            long ref = data[dataStart] == -128 ?
                       (getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))) :
                       (getForwardedOid());
            pg = getPageFromPS(ref);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ref);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            pos = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, pos);
            dataEnd = Page.readUnsignedShort(data, pos - 2);
            assert dataEnd > dataStart;
        }
        pos = dataStart;
        pos += getFlagLength(data, dataStart);
        if (!isCompact(data, dataStart) && (data[dataStart] & 0x20) == 0){
            int bytes = packedIntLen(data, pos);
            pos += bytes;
        }

        int capacity = unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert pos < dataEnd;
        long array = unpackLong(data, pos);
        long arrayNode = 0;
        if (array != 0)
        {
            arrayNode = getPageAndSlot() + getRelDiff(array);
        }

        addPackedArrayNodes(oids, capacity, arrayNode);

        for (int i = 0; i < capacity; i++)
        {
            // getObjectAt re-resolves the slot for each index and returns null for empty entries,
            // which addReference receives as given.
            DeletedVersion dv = getObjectAt(i);
            addReference(oids, objectsToProcess, dv);
        }
        addNonXodObjectReferences(oids, objectsToProcess);
    }

    /*
     * Clone the object
     */
    @Override
    public StoredObject cloneObjectTo(Session destination)
    {
        // Produces a VersionRootList reference for the same page id and slot in the destination
        // session, after the original page is flushed.
        return cloneInSession(destination);
    }

}
