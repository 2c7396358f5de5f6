/*
 * Stores a partially built index as a page-resident object made of three flag bytes and four
 * packed long fields: a backlog root page, a doc-to-index root page, a relative reference to a
 * MinetraIndex and a relative reference to a DomLibrary. Each field getter and setter first
 * resolves where the object's bytes live, following a relative or forwarded reference when the
 * first flag byte calls for it. It then walks past the earlier fields by their packed lengths to
 * reach its own. Setters resize the object when the new packed value has a different length, and
 * look the object up again if enlarging moved it. Serialization writes the flags and the two page
 * fields, skips the index reference and chains the DOM context through a step stack, and
 * deserialization rebuilds the object in the same field order.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Used for storing the partially built index.
 */
abstract class MinetraIndexInConstructionStore extends StoredObject {
    /**
     * Wraps an object already stored at the given page and slot; nothing is allocated here.
     */
    MinetraIndexInConstructionStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Factory for the concrete subclass over an existing page and slot.
     */
    public static MinetraIndexInConstruction newMinetraIndexInConstruction(Page page, int slot) {
        return new MinetraIndexInConstruction(page, slot);
    }

    public static MinetraIndexInConstruction newMinetraIndexInConstruction(Page page, int slot, int type) {
        return new MinetraIndexInConstruction(page, slot);
    }

    /**
     * Return a reference to a new MinetraIndexInConstructionStore object. The object must be initialized properly.
     */
    public static MinetraIndexInConstruction createMinetraIndexInConstruction(DomLibrary owner) {
        // The new object is allocated near the owner's page, and its storage comes from the
        // owner's session.
        Session session = owner.getSession();

        // i counts three flag bytes followed by one unit per field, so it ends at 7, and that
        // total is what allocateObject receives.
        int i = 3;
        final int offsetBackLogRootPage = i++;
        final int offsetDocToIndexRootPage = i++;
        final int offsetIndexImpl = i++;
        final int offsetDomContext = i++;

        final char attrBits0 = 0x007f;
        final char attrBits1 = 0x00ff;

        // allocateObject returns a combined page-and-slot value, which getPageFromPS and
        // getSlotFromPS split apart below.
        long ps = allocateObject(session, owner.getPageid(), i);

        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // start is the first byte of the new object's data; only the three flag bytes are written,
        // and the four fields keep whatever allocation left there.
        int start = Page.readUnsignedShort(data, offset);

        data[start] = (byte) attrBits0;
        data[start + 1] = (byte) attrBits1;
        data[start + 2] = (byte) attrBits1;

        return new MinetraIndexInConstruction(page, slot);
    }

    /**
     * The owner id is passed straight to getPage, and slot 0 of that page is wrapped as the owning
     * DomLibrary.
     */
    DomLibrary getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibrary.newDomLibrary(page, 0);
    }

    private long getBackLogRootPagePrivate() {
        // checkInterrupt runs before any page access, so a long read sequence can be stopped
        // between fields.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The unsigned shorts at offset and offset-2 bound the object's bytes; if end is not past
        // start, the object has no data and a MinetraException naming the class, page id and slot
        // is thrown.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // A flag byte 0 of -128 marks a relative reference packed at start+1, and -127 marks a
        // forwarded object. Any other value means the fields are stored here.
        // createMinetraIndexInConstruction writes 0x7f (127), so a fresh object is never taken for a
        // reference.
        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            // refps is a combined page-and-slot; for -128 it is this object's own position plus
            // the relative difference decoded from the bytes after the flag.
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            // From here on, data, slot, start and end describe the object's real bytes, so the
            // field walk below does not care whether a reference was followed.
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The backlog root is the first field, stored right after the three flag bytes, so no
        // earlier field needs skipping.
        int pos = start;
        pos += 3;
        assert pos < end;
        return unpackLong(data, pos);
    }

    /**
     * Checks read authority before reading; the Unprotected variant reads the same field without
     * that check.
     */
    long getBackLogRootPage() {
        checkReadAuthority();
        return getBackLogRootPagePrivate();
    }

    private long getBackLogRootPageUnprotected() {
        return getBackLogRootPagePrivate();
    }

    private void setBackLogRootPagePrivate(long value) {
        Page slotpage = getPage();
        // Write access is taken from the start because the field is rewritten in place, and
        // possibly resized.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        {
            valueOffset = pos;
            assert valueOffset < end;
            // oldlen is the byte length of the value now stored, which decides whether the object
            // must shrink, grow or stay the same size.
            oldlen = packedLongLen(data, valueOffset);
        }
        // Example: if the stored value packs into 1 byte and the new one needs 3, enlarge is asked
        // for 2 more bytes at valueOffset; with equal lengths the bytes are simply overwritten.
        int len = packedLongLen(value);
        if (len < oldlen) // shrink object
        {
            // Removes the surplus oldlen - len bytes at the field's position, so the fields after
            // it move closer.
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            // make room for new field
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // When enlarge returns true, the code treats the old array and positions as stale
                // and resolves the object again from scratch; only the field's distance from start
                // is carried over.
                int relative = valueOffset - start; // memorize relative position in object
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

                if (data[start] <= -127) { // object data lives elsewhere: follow the reference
                    final long refps = data[start] == -128 ?
                            getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                            getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // The field keeps its distance from the object's start, so its new position is the
                // fresh start plus the saved distance.
                valueOffset = start + relative; // compute new valueOffset
            }
        }
        // After any resize, exactly len bytes are free at valueOffset, which packLong fills.
        packLong(data, valueOffset, value);
    }

    /**
     * Checks write authority first; setBackLogRootPageUnprotected performs the same write without
     * the check and is used while deserializing.
     */
    void setBackLogRootPage(long value) {
        checkWriteAuthority();
        setBackLogRootPagePrivate(value);
    }

    private void setBackLogRootPageUnprotected(long value) {
        setBackLogRootPagePrivate(value);
    }

    private long getDocToIndexRootPagePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The doc-to-index root is the second field, so the backlog root is skipped by its own
        // packed length, which varies with its value.
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        assert pos < end;
        return unpackLong(data, pos);
    }

    long getDocToIndexRootPage() {
        checkReadAuthority();
        return getDocToIndexRootPagePrivate();
    }

    private long getDocToIndexRootPageUnprotected() {
        return getDocToIndexRootPagePrivate();
    }

    /**
     * Same resolve, resize and re-resolve sequence as setBackLogRootPagePrivate, applied to the
     * second field.
     */
    private void setDocToIndexRootPagePrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        // The first field is skipped by its current packed length, so a resize here never touches
        // the backlog root's bytes.
        pos += packedLongLen(data, pos);
        {
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        int len = packedLongLen(value);
        if (len < oldlen) // shrink object
        {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            // make room for new field
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                int relative = valueOffset - start; // memorize relative position in object
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

                if (data[start] <= -127) { // object data lives elsewhere: follow the reference
                    final long refps = data[start] == -128 ?
                            getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                            getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative; // compute new valueOffset
            }
        }
        packLong(data, valueOffset, value);
    }

    void setDocToIndexRootPage(long value) {
        checkWriteAuthority();
        setDocToIndexRootPagePrivate(value);
    }

    private void setDocToIndexRootPageUnprotected(long value) {
        setDocToIndexRootPagePrivate(value);
    }

    private MinetraIndex getIndexImplPrivate() {
        return getIndexImplPrivate(0);
    }

    /**
     * lockType is only forwarded to getDataWithLock on the referenced object's page: getIndexImpl
     * passes 0 and getIndexImplUpdateLocked passes 2.
     */
    private MinetraIndex getIndexImplPrivate(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        // The index reference is the third field, so both page fields are skipped by their packed
        // lengths.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);

        // A stored 0 means no index; any other value is a difference from this object's own
        // page-and-slot, which getRelDiff decodes.
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The referenced page's data is fetched with the requested lock before the wrapper is
        // built; the returned bytes are not used here.
        idpage.getDataWithLock(lockType);
        return MinetraIndex.newMinetraIndex(idpage, idslot);
    }

    public MinetraIndex getIndexImpl() {
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    private MinetraIndex getIndexImplUnprotected() {
        return getIndexImplPrivate();
    }

    /**
     * Asks for lock type 2 and, unlike getIndexImpl, runs no read-authority check.
     */
    MinetraIndex getIndexImplUpdateLocked() {
        return getIndexImplPrivate(2);
    }

    private void setIndexImplPrivate(MinetraIndex value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        {
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        // A null value is stored as 0; otherwise the stored value is getAbsDiff of the target's
        // page-and-slot minus this object's, the form that getIndexImplPrivate turns back into a
        // position.
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A reference from this object to itself is rejected by this assertion.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        // The new length comes from the encoded difference, not from the referenced object,
        // because the difference is what gets packed.
        int len = packedLongLen(encoded);
        if (len < oldlen) // shrink object
        {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            // make room for new field
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                int relative = valueOffset - start; // memorize relative position in object
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

                if (data[start] <= -127) { // object data lives elsewhere: follow the reference
                    final long refps = data[start] == -128 ?
                            getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                            getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative; // compute new valueOffset
            }
        }
        packLong(data, valueOffset, encoded);
    }

    void setIndexImpl(MinetraIndex value) {
        checkWriteAuthority();
        setIndexImplPrivate(value);
    }

    private void setIndexImplUnprotected(MinetraIndex value) {
        setIndexImplPrivate(value);
    }

    /**
     * The DOM context is the fourth and last field; unlike the index reference, it is read without
     * taking a page lock.
     */
    private DomLibrary getDomContextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        // Three packed fields precede the DOM context, each skipped by its own length.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);

        // As with the index reference, 0 means no DOM context, and any other value is a difference
        // from this object's position.
        if (encoded == 0) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    public DomLibrary getDomContext() {
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibrary getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    /**
     * Mirrors setIndexImplPrivate for the fourth field: the same null-as-0 rule, the same
     * self-reference assertion, and the same resize handling.
     */
    private void setDomContextPrivate(DomLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // All three earlier fields are skipped, so growing or shrinking this last field moves no
        // other field's bytes.
        pos += packedLongLen(data, pos);
        {
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) // shrink object
        {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            // make room for new field
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                int relative = valueOffset - start; // memorize relative position in object
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

                if (data[start] <= -127) { // object data lives elsewhere: follow the reference
                    final long refps = data[start] == -128 ?
                            getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                            getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative; // compute new valueOffset
            }
        }
        packLong(data, valueOffset, encoded);
    }

    /**
     * Checks write authority; deserialization goes through setDomContextUnprotected instead.
     */
    void setDomContext(DomLibrary value) {
        checkWriteAuthority();
        setDomContextPrivate(value);
    }

    private void setDomContextUnprotected(DomLibrary value) {
        setDomContextPrivate(value);
    }

    @Override
    public MinetraIndexInConstruction cloneObjectTo(Session session) {
        // The original page is flushed before the target session loads the page with the same id,
        // and the clone keeps the same slot.
        Page origPage = getPage();
        origPage.flush();                 /* flush orig page */
        Page clonePage = session.getPage(origPage.getPageId());
        return new MinetraIndexInConstruction(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        if (data[start] <= -127) { // object data lives elsewhere: follow the reference
            final long refps = data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) :
                    getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The three flag bytes are copied verbatim, the same three bytes deserializeFields reads
        // back first.
        int flag0 = data[pos];
        serializer.writeByte((byte) flag0);
        ++pos;
        int flag1 = data[pos];
        serializer.writeByte((byte) flag1);
        ++pos;
        int flag2 = data[pos];
        serializer.writeByte((byte) flag2);
        ++pos;
        assert pos < end;
        // Both page fields are copied as their raw packed bytes, so the stream holds the page's
        // own encoding instead of a fixed-width long.
        int len = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        assert pos < end;
        int len1 = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len1);
        pos += len1;
        // the index implementation reference is skipped, not serialized
        long indexImplEncoded = unpackLong(data, pos);
        pos += packedLongLen(indexImplEncoded);
        long domContextEncoded = unpackLong(data, pos);
        pos += packedLongLen(domContextEncoded);
        DomLibrary domContext;
        // A null DOM context is passed on to ObjectSerializeStep as null, the same as a present
        // one.
        if (domContextEncoded == 0) {
            domContext = null;
        } else {
            long diff = getRelDiff(domContextEncoded);
            long id = getPageAndSlot() + diff;

            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            domContext = DomLibrary.newDomLibrary(idpage, idslot);
        }
        // The continuation keeps the page and the byte bounds, and the DOM context step is pushed
        // on top of it, so the returned stack carries both.
        stack = new SerializerContinuationDomContext(slotpage, start, end, pos, stack);
        stack = new ObjectSerializeStep(domContext, stack);
        return stack;
    }

    /**
     * Continuation for the DOM context field: it touches the page's data and then runs the outer
     * object's serializePostProcess.
     */
    private class SerializerContinuationDomContext extends FieldSerializerContinuation {

        SerializerContinuationDomContext(Page slotpage, int start, int end, int pos, SerialFrame next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The call is made for its effect on the page; its return value is ignored.
            slotpage.getDataReadOnly();
            MinetraIndexInConstructionStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int i = 3; // number of flags
        i++; // backLogRootPage
        i++; // docToIndexRootPage
        i++; // indexImpl
        i++; // domContext
        long ps;
        StoredObject owner = deserializer.currentOwner();
        // Fresh storage is allocated under the deserializer's current owner with the same count of
        // 7 that createMinetraIndexInConstruction uses.
        ps = allocateObject(session, owner.getPageid(), i);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags are copied into the new object before any field is set, so the field
        // resolution in the setters sees this object's own flag byte.
        for (i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // This must come before the Unprotected setters, which locate the object through getPage
        // and getSlot.
        setPageAndSlot(page, slot);
        // Each page field is written through its setter, which grows the freshly allocated field
        // as needed to fit the packed value.
        long backLogRootPage = deserializer.readLong();
        setBackLogRootPageUnprotected(backLogRootPage);
        long docToIndexRootPage = deserializer.readLong();
        setDocToIndexRootPageUnprotected(docToIndexRootPage);
        // A type byte of -128 stands for a null DOM context; any other value builds a DomLibrary
        // of that type with no page, to be filled in by an ObjectDeserializeStep.
        int type = deserializer.readByte();
        DomLibrary domContext;
        if (type == -128) {
            domContext = null;
            stack = new DeserializerContinuationDomContext(domContext, flags, stack);
        } else {
            domContext = DomLibrary.newDomLibrary(null, 0, type);
            stack = new DeserializerContinuationDomContext(domContext, flags, stack);
            // The object step is pushed above the continuation, so the continuation further down
            // stores the DOM context it fills in.
            stack = new ObjectDeserializeStep(domContext, stack);
        }
        return stack;
    }

    /**
     * Final step of deserialization: it stores the DOM context reference, if there is one, then
     * runs the outer object's deserializePostProcess.
     */
    private class DeserializerContinuationDomContext extends DeserializeStep {

        private final DomLibrary value;

        private final byte[] flags;

        DeserializerContinuationDomContext(DomLibrary value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // With a null value, setDomContext is not called, so the field keeps the bytes it was
            // given at allocation.
            if (null != value) {
                MinetraIndexInConstructionStore.this.setDomContextUnprotected(value);
            }
            MinetraIndexInConstructionStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Add all references in this object to the <code>seen</code> set and
     * <code>objectsToProcess</code> collection.
     * 
     * @param seen a Set that contains the id's of all references that have already been seen
     * @param objectsToProcess a Collection that contains all references that are yet to be processed
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        {
            // The Unprotected getters are used, so collecting references runs no read-authority
            // check; each reference, null or not, is handed to addReference as read.
            MinetraIndex object = getIndexImplUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomLibrary object = getDomContextUnprotected();
            addReference(seen, objectsToProcess, object);
        }
        // After the two stored references, addNonXodObjectReferences adds the object's remaining
        // references.
        addNonXodObjectReferences(seen, objectsToProcess);

    }
}
