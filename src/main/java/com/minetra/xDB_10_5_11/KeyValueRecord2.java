/*
 * Keeps a key/value metadata record in one slot of a page as a byte run: a flag byte, an optional
 * packed relative reference, an optional packed int, a length-prefixed key string, and a value
 * string that runs to the record end. Each accessor first turns the slot into start and end
 * offsets and follows a forwarding header when the flag byte is -128 or -127. It then skips
 * whichever fields the flag bits say are present to reach its own field. A string whose encoded
 * length exceeds a third of the page size is stored elsewhere, and the record holds an 8-byte id
 * in its place. Public getters and setters check read or write authority before calling private
 * read/store methods, while the peek and apply variants used by reference collection and
 * deserialization call them directly.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Accessor bound to a page and slot through its superclass; it declares no fields, so every value
 * it returns is decoded from the page bytes at call time.
 */
abstract class KeyValueRecord2 extends com.minetra.core.StoredObject
{
    /**
     * Binds to an existing record without a version context, so getVersion stays null and entries
     * made from it are unversioned.
     */
    KeyValueRecord2(com.minetra.kernel.Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Binds to an existing record under the given version context, which getOwnerElement,
     * createKeyValue and copyToSession pass on to the nodes and entries they create.
     */
    KeyValueRecord2(com.minetra.kernel.Page page, int slot, com.minetra.core.VersionContext context)
    {
        super(page, slot, context);
    }

    /**
     * Wraps an already stored slot and allocates nothing. readRef and serializeFields use it to
     * turn a resolved page-and-slot into an entry.
     */
    public static MetadataEntry ofSlot(com.minetra.kernel.Page bgpage, int bgslot)
    {
        return new MetadataEntry(bgpage, bgslot);
    }

    public static MetadataEntry ofSlotTyped(com.minetra.kernel.Page bgpage, int bgslot, int type)
    {
        return new MetadataEntry(bgpage, bgslot);
    }

    /**
     * Same as ofSlot but keeps the version context on the entry. copyToSession uses it for
     * versioned records so the copy reads under the same context.
     */
    public static MetadataEntry ofSlotWithContext(com.minetra.kernel.Page bgpage, int bgslot, com.minetra.core.VersionContext versionContext)
    {
        return new MetadataEntry(bgpage, bgslot, versionContext);
    }

    /**
     * Allocates and fills a new record holding only a key and a value. The flag byte marks both
     * the reference and the int as absent, so neither field gets any bytes. The byte length is
     * computed first, then the slot is allocated in the owner's page area, and then the fields are
     * written at the precomputed offsets. A null value reserves no bytes and is marked by flag
     * 0x20 instead.
     */
    public static MetadataEntry createKeyValue(com.minetra.dom.DomNode ownerElement, String keystring, String valuestring)
    {
        final Session session = ownerElement.getSession();

        boolean bigString0 = false;
        // Strings longer than a third of the page size are not stored inline. With a 4096-byte
        // page the limit is 1365, so a key that encodes to 2000 bytes keeps only an 8-byte
        // big-string id in the record.
        int stringlength0 = com.minetra.kernel.Page.encodedLength(keystring);
        if (stringlength0 > session.getPageSize() / 3) {
            bigString0 = true;
            stringlength0 = 8;
        }
        // Account for field: key String0(packedInt)
        int len = 1 + packedIntLen(stringlength0);
        // keyOffset counts from the record start: one flag byte plus the packed key length. For
        // example, if the key encodes to 3 bytes and packedIntLen(3) is 1, then keyOffset is 2 and
        // len becomes 5 before the value is added.
        final int keyOffset = len;
        len += stringlength0;
        // Account for field: value String1, which runs to the end of the record
        final int valueOffset = len;
        // The value has no length prefix; readers take its length as end minus its start. That
        // only works because the value is the last field of the record.
        boolean bigString1 = false;
        if (valuestring != null) {
            int stringlength1 = com.minetra.kernel.Page.encodedLength(valuestring);
            if (stringlength1 > session.getPageSize() / 3) {
                bigString1 = true;
                stringlength1 = 8;
            }
            len += stringlength1;
        }
        // Reserves len bytes near the owner's page. The returned long packs page and slot together
        // and is split apart by the next two calls.
        final long pageAndSlot = allocateObject(session, ownerElement.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, pageAndSlot);
        final int slot = getSlotFromPS(pageAndSlot);
        byte[] data = page.getDataReadWrite();
        // getOffset gives the slot-table position. The unsigned short there is the record start,
        // and the short two bytes before it is the record end. Every method in this class reads
        // the pair this way.
        final int offset = getOffset(data, slot);
        final int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

        // The flag byte is rebuilt from scratch here. The ORs below set 0x40 and 0x08, so no
        // reference or int bytes exist and the key length goes straight to start + 1, which
        // matches keyOffset.
        data[start] = 0x07;
        // No reference:
        data[start] |= 0x40;
        // Int field is zero:
        data[start] |= 0x08;
        packInt(data, start + 1, stringlength0);
        if (bigString0) {
            long ownerId = ownerElement.getPageid();
            // packBigString stores the text elsewhere. The buffer is fetched again afterwards so
            // the id is written into the page's current read-write bytes rather than an array
            // obtained before that call.
            long stringId = packBigString(session, ownerId, keystring);
            data = page.getDataReadWrite();
            setBigStringId(data, start + keyOffset, stringId);
        } else {
            com.minetra.kernel.Page.writeString(data, start + keyOffset, keystring);
        }

        // A null value got no space in len. Flag 0x20 tells readValue, storeValue,
        // deleteAnyBigStrings and the serializer to stop after the key.
        if (valuestring==null) {
            data[start] |= 0x20;    // nullness flags
        } else {
            if (bigString1) {
                long ownerId = ownerElement.getPageid();
                // The value is handled like the key. The record keeps only the 8-byte id, written
                // at valueOffset after the buffer is fetched again.
                long stringId = packBigString(session, ownerId, valuestring);
                data = page.getDataReadWrite();
                setBigStringId(data, start + valueOffset, stringId);
            } else {
                com.minetra.kernel.Page.writeString(data, start + valueOffset, valuestring);
            }
        }
        // The new entry keeps the owner's version context when it has one, so later reads through
        // it use the same context.
        if (ownerElement.getVersion()!=null)
            return new MetadataEntry(page, slot, ownerElement.getVersion());
        else
            return new MetadataEntry(page, slot);
        
    }

    //Returns the owner element
    com.minetra.dom.DomNode getOwnerElement() {
        // The owner id is a page id. The owner node is always taken from slot 0 of that page, with
        // this record's version context when one is set.
        final long id = getOwnerId();
        final Session session = getSession();
        final com.minetra.kernel.Page page = session.getPage(id);
        if (getVersion() != null) {
            return com.minetra.dom.DomNode.fromPageWithContext(page, 0, getVersion());
        }
        else {
            return com.minetra.dom.DomNode.newDomNode(page, 0);
        }
    }

    private static int getHeaderLength(byte[] data, int start)
    {
        int headerLength = 0;
        return headerLength;
    }

    private static boolean isInlined(byte[] data, int start)
    {
        return false;
    }

    private boolean isMoved()
    {
        return false;
    }

    private static int getFlagSize(byte[] data, int start)
    {
        return 1;
    }

    /**
     * Reports bit 0x10 of the flag byte of the record's live copy, after any forwarding header has
     * been followed.
     */
    public boolean isVersionable2 ()
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // An end offset at or before the start means the slot holds no record bytes. This is
        // raised as a MinetraException that names the class, page and slot.
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        // A flag byte of -128 or -127 marks a forwarding header instead of field data. For -128, a
        // packed relative offset follows the flag byte and is added to this record's
        // page-and-slot; for -127 the target comes from getForwardedOid. Only one hop is followed,
        // and the target's buffer, slot, start and end replace the local ones.
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        return (data[start] & 0x10)!=0;
    }

    /**
     * Same resolution as isVersionable2, but with the writable buffer, so the bit change lands in
     * the record's current home rather than in the forwarding header.
     */
    void setVersionable (boolean versionable)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (isMoved()) {
            //Update start and end from current position
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127) {
                long refps;
                if(data[start] == -128)
                       refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        // Only bit 0x10 is touched, so the field-presence bits 0x40, 0x08 and 0x20 keep their
        // meaning.
        if ( versionable )
            data[start] |= 0x10;
        else
            data[start] &= ~0x10;
        return ;
    }

    /**
     * Decodes the reference field. When flag 0x40 is set, no reference bytes exist and the result
     * is null. Otherwise the packed long right after the flag byte is a relative distance from
     * this record.
     */
    private MetadataEntry readRef()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        MetadataEntry value;
        if((isInlined(data, start) || (data[start] & 0x40)!=0)) {
            value = null;
        } else {
            int pos = start + getFlagSize(data, start);
            assert pos < end;
            // The reference is stored relative to this record's own page-and-slot. If this record
            // is at 1000 and the packed value decodes through getRelDiff to 10, the target is at
            // 1010.
            long packed = unpackLong(data, pos);
            final long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = ofSlot(idpage, idslot);
        }
        return value;
    }

    /**
     * Checks read authority first. Internal callers that must not be refused use peekRef instead.
     */
    MetadataEntry getRef()
    {
        checkReadAuthority();
        return readRef();
    }

    /**
     * Skips the authority check; addAllReferences uses it to collect references.
     */
    private MetadataEntry peekRef()
    {
        return readRef();
    }

    /**
     * Rewrites the reference field in place. The record grows or shrinks by the difference between
     * the old and new packed lengths, and the flag byte keeps 0x40 in step with whether reference
     * bytes exist.
     */
    private void storeRef(MetadataEntry value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen 0 and pos 0 mean the field has no bytes yet. The null branch then shrinks
        // nothing, and the non-null branch computes the insertion point itself.
        int oldlen = 0;int pos = 0;
        if((isInlined(data, start) || (data[start] & 0x40)!=0)) {
            if(isMoved()) {
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clearing 0x40 here means the later size change and write see the reference as
            // present. A null value sets the flag again right after.
            data[start] &= ~0x40;
        } else {
            pos = start + getFlagSize(data, start);
            assert pos < end;
            // oldlen is the byte count of the currently stored packed reference, so the record can
            // be resized by the exact difference.
            oldlen = packedLongLen(data, pos);
        }
        // A null reference sets the flag and removes the old packed bytes at pos. The later fields
        // slide down and stay readable by the skip logic.
        if(value == null) {
            data[start] |= 0x40;    // nullness flag
            if(oldlen != 0)
                shrinkObject(data, slot, pos, oldlen);
        } else {
            // The stored distance is target minus self, which is the inverse of readRef. A record
            // pointing at itself would give 0, which the assert rejects.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            final long packed = getAbsDiff(diff);
            // When the field had no bytes, it goes immediately after the flag byte, ahead of the
            // int and key fields.
            if(pos == 0)
                pos = start + getFlagSize(data, start);
            final int len = packedLongLen(packed);
            // Only the size difference is moved. For example, an old packed length of 2 and a new
            // one of 3 inserts 1 byte at pos; 3 then 1 removes 2 bytes.
            if(len < oldlen)
                shrinkObject(data, slot, pos, oldlen - len);
            else
            if(len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
                // A true result from enlarge means the cached offsets can no longer be used. The
                // distance from the record start is kept, the record is resolved again, and pos is
                // rebuilt from the new start.
                final int dif = pos - start;
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                pos = start + dif;
            }
            // The packed reference is written only after the space matches its length, so it
            // overwrites exactly the bytes reserved for it.
            packLong(data, pos, packed);
        }
    }

    /**
     * Checks write authority and then stores. The deserializer bypasses the check through
     * applyRef.
     */
    void writeRef(MetadataEntry value)
    {
        checkWriteAuthority();
        storeRef(value);
    }

    /**
     * Used by DeserializeFrame to set a resolved reference on a freshly allocated record without
     * an authority check.
     */
    private void applyRef(MetadataEntry value)
    {
        storeRef(value);
    }

    /**
     * Decodes the int field. Flag 0x08 means the value is 0 and has no stored bytes; otherwise the
     * packed int follows the reference bytes, if any.
     */
    private int readInt()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int value;
        if((isInlined(data, start) || (data[start] & 8)!=0)) {
            value = 0;
        } else {
            int pos = start + getFlagSize(data, start);
            // The reference bytes exist only when 0x40 is clear. Their packed length is skipped to
            // reach the int.
            if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                pos += packedLongLen(data, pos);
            assert pos < end;
            value = unpackInt(data, pos);
        }
        return value;
    }

    public int getInt()
    {
        checkReadAuthority();
        return readInt();
    }

    private int peekInt()
    {
        return readInt();
    }

    /**
     * Rewrites the int field. A zero value is never stored: it sets flag 0x08 and removes the old
     * bytes. For example, setInt(0) on a record holding a 2-byte packed int shrinks the record by
     * 2.
     */
    private void storeInt(int value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;int pos = 0;
        if((isInlined(data, start) || (data[start] & 8)!=0)) {
            if(isMoved()) {
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start] &= ~8;
        } else {
            pos = start + getFlagSize(data, start);
            if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                pos += packedLongLen(data, pos);
            assert pos < end;
            // oldlen is the byte count of the int currently stored, used to resize by the
            // difference.
            oldlen = packedIntLen(data, pos);
        }
        if(value == 0) {
            data[start] |= 8;   // null flag
            if(oldlen != 0)
                shrinkObject(data, slot, pos, oldlen);
        } else {
            // The int had no bytes. It goes after the flag byte and after the reference bytes when
            // those exist, so the field order stays flag, reference, int, key, value.
            if(pos == 0) {
                pos = start + getFlagSize(data, start);
                if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                    pos += packedLongLen(data, pos);
            }
            // The resize works as in storeRef. For example, going from a 1-byte to a 3-byte packed
            // int inserts 2 bytes at pos before packInt writes.
            int len = packedIntLen(value);
            if(len < oldlen)
                shrinkObject(data, slot, pos, oldlen - len);
            else
            if(len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
                final int dif = pos - start;
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                pos = start + dif;
            }
            packInt(data, pos, value);
        }
    }

    /**
     * Checks write authority; DeserializeFrame uses applyInt to skip the check.
     */
    public void setInt(int value)
    {
        checkWriteAuthority();
        storeInt(value);
    }

    private void applyInt(int value)
    {
        storeInt(value);
    }

    /**
     * Decodes the key. The key has no presence flag and is always stored, as a packed length
     * followed by that many bytes, after the optional reference and int fields.
     */
    private String readKey()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        String value;
        int pos = start + getFlagSize(data, start);
        if (!(isInlined(data, start) || (data[start] & 0x40)!=0))
            pos += packedLongLen(data, pos);
        if (!(isInlined(data, start) || (data[start] & 8)!=0))
            pos += packedIntLen(data, pos);

        final int stringlength;
        final int stringend;
        assert pos < end;
        // The packed length is read and then skipped by its own encoded size, so pos lands on the
        // first key byte and stringend marks the byte after the key.
        stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte together with a nonzero length marks an out-of-record string. The 8
        // bytes are its id, and the text is loaded through the session.
        if(data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            Session session = getSession();
            value = unpackBigString(session, stringId);
        } else {
            value = com.minetra.kernel.Page.decodeString(data, pos, stringend);
        }
        return value;
    }

    String getKeyString()
    {
        checkReadAuthority();
        return readKey();
    }

    private String peekKey()
    {
        return readKey();
    }

    /**
     * Replaces the key, including its length prefix. The record is resized by the total size
     * difference, and big-string storage is created, reused or deleted as the old and new forms
     * require.
     */
    private void storeKey(String value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        long wasBigString = 0L;
        int stringlength;
        int stringstart;
        int pos = start + getFlagSize(data, start);
        if (!(isInlined(data, start) || (data[start] & 0x40)!=0))
            pos += packedLongLen(data, pos);
        if (!(isInlined(data, start) || (data[start] & 8)!=0))
            pos += packedIntLen(data, pos);
        // valuePos is where the length prefix starts. The resize and the new prefix both begin
        // here.
        int valuePos = pos;
        assert valuePos < end;
        stringlength = unpackInt(data, pos);
        int stringlengthlength = packedIntLen(stringlength);
        stringstart = pos + stringlengthlength;
        //Remember the old length of the string and its packedInt header
        int oldlen = stringlengthlength + stringlength;

        assert stringlength >= 0;
        assert stringstart <= end;
        // The old key was stored out of record; its id is remembered so the storage can be reused
        // or released below.
        if(data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            wasBigString = stringId;
        }

        int len = com.minetra.kernel.Page.encodedLength(value);
        boolean bigString = false;
        if(len > getPageSize() / 3) {
            bigString = true;
            len = 8;
        }
        int stringlength0 = len;
        int stringlengthlength0 = packedIntLen(stringlength0);
        // The new size includes the prefix. For example, an old 5-byte key with a 1-byte prefix
        // (6) replaced by a 10-byte key with a 1-byte prefix (11) enlarges the record by 5 at
        // valuePos.
        len = stringlength0 + stringlengthlength0;
        if(len < oldlen)
            shrinkObject(data, slot, valuePos, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int dif = valuePos - start;
            //Update start and end from current position
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            if(data[start] <= -127) {
                long refps;
                if(data[start] == -128)
                       refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + dif;
        }
        // The new length prefix is written first and valuePos moves past it, so the string or id
        // lands right after it.
        packInt(data, valuePos, stringlength0);
        valuePos += stringlengthlength0;
        if(bigString) {
            // Big to big: both forms take 8 bytes plus the same prefix, so no resize happened. The
            // existing id stays in the record and its storage is rewritten with the new text.
            if(wasBigString != 0) {
                Session session = getSession();
                repackBigString(session, getOwnerId(), wasBigString, value);
            } else {
                Session session = getSession();
                // Inline to big: new storage is created and its id written into the 8 reserved
                // bytes, using the page's current read-write buffer.
                long stringId = packBigString(session, getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
            }
        } else {
            // Big to inline: the old storage is deleted first, and the buffer is fetched again
            // before the inline text is written.
            if(wasBigString != 0) {
                Session session = getSession();
                deleteBigString(session, getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            com.minetra.kernel.Page.writeString(data, valuePos, value);
        }
    }

    /**
     * Checks write authority; applyKey skips it for the deserializer.
     */
    void setKey(String value)
    {
        checkWriteAuthority();
        storeKey(value);
    }

    private void applyKey(String value)
    {
        storeKey(value);
    }

    /**
     * Decodes the value. Flag 0x20 means null. Otherwise the value starts after the key and runs
     * to the record end, since it has no length prefix.
     */
    private String readValue()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        String value;
        if((isInlined(data, start) || (data[start] & 0x20)!=0)) {
            value = null;
        } else {
            int pos = start + getFlagSize(data, start);
            if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                pos += packedLongLen(data, pos);
            if(!(isInlined(data, start) || (data[start] & 8)!=0))
                pos += packedIntLen(data, pos);
            // Skips the key: its decoded length plus the size of its packed length prefix.
            pos += unpackInt(data, pos) + packedIntLen(data, pos);
             
            // The value string has no length prefix and runs to the end of the record
            final int stringend;
            stringend = end;
             
            assert pos <= end;
            assert stringend <= end;
            if(data[pos] == 0 && stringend > pos) {
                assert stringend - pos == 8;
                long stringId = getBigStringId(data, pos);
                Session session = getSession();
                value = unpackBigString(session, stringId);
            } else {
                value = com.minetra.kernel.Page.decodeString(data, pos, stringend);
            }
        }
        return value;
    }

    String getValueString()
    {
        checkReadAuthority();
        return readValue();
    }

    private String peekValue()
    {
        return readValue();
    }

    /**
     * Replaces the value. Its old size is everything from its start to the record end, so a resize
     * moves only the record end. A null value sets flag 0x20 and releases any out-of-record
     * storage.
     */
    private void storeValue(String value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;int pos = 0;
        long wasBigString = 0L;
        int stringlength;
        int stringstart;
        if((isInlined(data, start) || (data[start] & 0x20)!=0)) {
            if(isMoved()) {
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start] &= ~0x20;
        } else {
            pos = start + getFlagSize(data, start);
            if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                pos += packedLongLen(data, pos);
            if(!(isInlined(data, start) || (data[start] & 8)!=0))
                pos += packedIntLen(data, pos);
            // Moves past the key to the value start. oldlen is then the remaining byte count up to
            // end.
            pos += unpackInt(data, pos) + packedIntLen(data, pos);
            stringstart = pos;
            stringlength = end - pos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if(data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                wasBigString = stringId;
            }
        }
        // A null value clears every old byte and deletes any old out-of-record text, so nothing is
        // left for deleteAnyBigStrings to find later.
        if(value == null) {
            data[start] |= 0x20;    // nullness flag
            if(oldlen != 0)
                shrinkObject(data, slot, pos, oldlen);
            if(wasBigString != 0) {
                Session session = getSession();
                deleteBigString(session, getOwnerId(), wasBigString);
            }
        } else {
            // The value had no bytes. Its start is recomputed past the flag, the optional fields
            // and the key, which is the current record end.
            if(pos == 0) {
                pos = start + getFlagSize(data, start);
                if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
                    pos += packedLongLen(data, pos);
                if(!(isInlined(data, start) || (data[start] & 8)!=0))
                    pos += packedIntLen(data, pos);
                pos += unpackInt(data, pos) + packedIntLen(data, pos);
            }
            int len = com.minetra.kernel.Page.encodedLength(value);
            boolean bigString = false;
            if(len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            // No prefix is counted here, unlike storeKey, because the value's length is implied by
            // the record end.
            if(len < oldlen)
                shrinkObject(data, slot, pos, oldlen - len);
            else
            if(len > oldlen && enlarge(data, slot, pos, len - oldlen)) {
                final int dif = pos - start;
                //Update start and end from current position
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                if(data[start] <= -127) {
                    long refps;
                    if(data[start] == -128)
                           refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                pos = start + dif;
            }
            // The same three big-string transitions as in storeKey: reuse the id, create and write
            // a new id, or delete the old storage before writing inline.
            if(bigString) {
                if(wasBigString != 0) {
                    Session session = getSession();
                    repackBigString(session, getOwnerId(), wasBigString, value);
                } else {
                    Session session = getSession();
                    long stringId = packBigString(session, getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), pos, stringId);
                }
            } else {
                if(wasBigString != 0) {
                    Session session = getSession();
                    deleteBigString(session, getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                com.minetra.kernel.Page.writeString(data, pos, value);
            }
        }
    }

    /**
     * Checks write authority; applyValue skips it for the deserializer.
     */
    void setValue2(String value)
    {
        checkWriteAuthority();
        storeValue(value);
    }

    private void applyValue(String value)
    {
        storeValue(value);
    }

    /**
     * Releases the out-of-record storage held by this record: first for the key, which is always
     * present, then for the value when flag 0x20 is clear. Inline strings need nothing.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int stringstart;
        int stringlength;
        int pos = start + getFlagSize(data, start);
        if(!(isInlined(data, start) || (data[start] & 0x40)!=0))
            pos += packedLongLen(data, pos);
        if(!(isInlined(data, start) || (data[start] & 8)!=0))
            pos += packedIntLen(data, pos);
        stringstart = pos;
        assert stringstart < end;
        stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if(data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            Session session = getSession();
            deleteBigString(session, getOwnerId(), stringId);
        }
           
        // Skips the key's prefix and bytes to reach the value start. The value is again measured
        // up to end.
        pos += unpackInt(data, pos) + packedIntLen(data, pos);
        if(!(isInlined(data, start) || (data[start] & 0x20)!=0)) {
            stringstart = pos;
            stringlength = end - pos;
            assert stringstart <= end;
            if(data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                Session session = getSession();
                deleteBigString(session, getOwnerId(), stringId);
            }
        }
    }

    /**
     * Makes an entry for the same record in another session. flush is called on the original page
     * before the new session fetches the page with the same id; the slot number is kept, and so is
     * the version context when there is one.
     */
    public MetadataEntry copyToSession(Session newSession)
    {
        com.minetra.kernel.Page origPage = getPage();
        origPage.flush();
        com.minetra.kernel.Page clonePage = newSession.getPage(origPage.getPageId());
        if (getVersion()!=null) {
            return ofSlotWithContext(clonePage, getSlot(), getVersion());
        }
        else {
            return ofSlot(clonePage, getSlot());
        }
    }

    /**
     * Second stage of serialization. It writes the int, key and value after serializeFields has
     * already written the flag byte and any reference frame has run.
     */
    private class SerializeFrame extends com.minetra.core.SlotSerializerFrame
    {

        SerializeFrame(com.minetra.kernel.Page slotPage, int start, int end, int pos, com.minetra.core.SerializerFrame stack)
        {
            super(slotPage, start, end, pos, stack);
        }

        /**
         * Walks the record bytes with the cursor kept in freeSlots, starting after the flag and
         * reference bytes, and writes each present field in stored order.
         */
        @Override
        protected com.minetra.core.SerializerFrame serializeStep(com.minetra.core.ObjectSerializer serializer, com.minetra.core.SerializerFrame stack)
            throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            int start = this.start;
            int end = this.end;
            int fs = this.freeSlots;
            int len;
            if (!(isInlined(data, start) || (data[start] & 8)!=0)) {
                assert fs < end;
                len = packedIntLen(data, fs);
                // The int is copied as its packed bytes, not decoded.
                serializer.writeRawBytes(data, fs, len);
                fs += len;
            }
            //key: byte[0..]->(BigString|UTF8String)      // vchar, serialize string contents
            int stringlength;
            assert fs < end;
            stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            len = stringlength;
            assert fs <= end;
            // An out-of-record key is written as its full text through serializeBigString, so the
            // output never carries the 8-byte id.
            if(data[fs]==0 && len > 0) {
                assert len == 8;
                final long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, KeyValueRecord2.this.getSession(), stringId);
            }else
                serializer.writeUtf8Bytes(data, fs, len);
            fs += len;
            //value: byte[0..]->(BigString|UTF8String)     // vchar, serialize string contents
            if (!(isInlined(data, start) || (data[start] & 0x20)!=0)) {
                // The value's length is whatever remains up to the record end, matching readValue.
                len = end - fs;
                assert fs <= end;
                if(data[fs]==0 && len > 0) {
                    assert len == 8;
                    final long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, KeyValueRecord2.this.getSession(), stringId);
                }else
                    serializer.writeUtf8Bytes(data, fs, len);
                fs += len;
            }
            // The cursor is saved back to freeSlots. Post-processing runs after all fields, and
            // the stack is returned unchanged because no frames are pushed here.
            freeSlots = fs;
            KeyValueRecord2.this.serializePostProcess(serializer);
            return stack;
        }

        }

    /**
     * First stage of serialization. It resolves forwarding, writes the flag byte, reads past the
     * reference, and pushes the frame that writes the remaining fields.
     */
    @Override
    protected com.minetra.core.SerializerFrame serializeFields(com.minetra.core.ObjectSerializer serializer, com.minetra.core.SerializerFrame stack)
        throws IOException
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        if(data[start] <= -127) {
            long refps;
            if(data[start] == -128)
                   refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //Flags
        int pos = start;
        // The raw flag byte goes out first, so the deserializer can learn which fields follow
        // before reading any of them.
        if(!isInlined(data, start))
            serializer.writeByte(data[pos++]);
        //reference: RefId->MetadataEntry, serialized before the remaining fields
        if(!(isInlined(data, start) || (data[start] & 0x40)!=0)) {
            // The reference is decoded as in readRef. pos moves past its packed bytes so
            // SerializeFrame starts at the int field.
            long packed = unpackLong(data, pos);
            pos += packedLongLen(packed);
            final long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            MetadataEntry value = ofSlot(idpage, idslot);
            // The reference frame is pushed above SerializeFrame, so the referenced entry is
            // handled before the int, key and value.
            stack = new SerializeFrame(slotpage, start, end, pos, stack);
            stack = new com.minetra.core.ReferenceSerializerFrame(value, stack);
        } else
            stack = new SerializeFrame(slotpage, start, end, pos, stack);
        return  stack;
    }



    /**
     * Applies the deserialized fields to the record allocated by deserializeFields, in the order
     * SerializeFrame wrote them: reference, optional int, key, optional value. The flag byte
     * decides which optional fields are read.
     */
    private class DeserializeFrame extends com.minetra.core.DeserializerFrame
    {

        DeserializeFrame(MetadataEntry value, byte[] el, int bytePos[], com.minetra.core.DeserializerFrame stack)
        {
            super(stack);
            pendingValue = value;
            this.el = el;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializerFrame execute(com.minetra.core.ObjectDeserializer deserializer, com.minetra.core.DeserializerFrame stack)
            throws IOException
        {
            // pendingValue is null when the flag byte marked no reference or the type byte was
            // -128. storeRef is then never called and the field stays absent.
            if (pendingValue!=null)
                applyRef(pendingValue);
            {
                // Only a flag byte with 0x08 clear had an int written, so reading one otherwise
                // would consume the key instead.
                if(!(((el[bytePos[0]] & 8)!=0))) {
                    int value;
                    value = deserializer.readInt();
                    applyInt(value);
                }
            }
            {
                String value;
                    // The key is always read, because SerializeFrame always writes it.
                    value = deserializer.readString();
                applyKey(value);
            }
            {
                // A value is read only when 0x20 is clear. Otherwise the record keeps the null
                // marking that the copied flag byte already carries.
                if(!(((el[bytePos[0]] & 0x20)!=0))) {
                    String value;
                        value = deserializer.readString();
                    applyValue(value);
                }
            }
            KeyValueRecord2.this.deserializePostProcess(deserializer);
            return stack;
        }

        /**
         * el holds the single flag byte read by deserializeFields and bytePos[0] indexes it
         * (always 0). Both are shared with the frame so it tests the same bits.
         */
        private final byte el[];
        private final int bytePos[];
        private final MetadataEntry pendingValue;
    }

    /**
     * Reads the flag byte, allocates a small record near the current owner, copies the flag byte
     * in, and binds this object to the new slot. It then pushes the frames that fill in the
     * fields.
     */
    @Override
    protected com.minetra.core.DeserializerFrame deserializeFields(com.minetra.core.ObjectDeserializer deserializer, com.minetra.core.DeserializerFrame stack)
        throws IOException
    {
        byte b;
        byte[] el = new byte[1];
        int bytePos[] = new int[1];
        b = deserializer.readByte();
        bytePos[0] = 0;
        el[bytePos[0]] = b;
        Session session = deserializer.getSession();
        final long pageAndSlot;
        // Allocate a minimal record: flags, optional reference and int, and the key length
        int len = 1;
        // One byte is added for each of the reference and int when the flag says it exists, plus
        // one for the key. For example, with neither 0x40 nor 0x08 set, len is 4; with both set,
        // it is 2. The store methods later resize each field to its real packed length.
        if((el[bytePos[0]] & 0x40) == 0)
            len++;
        if((el[bytePos[0]] & 8) == 0)
            len++;
        len++;
        com.minetra.core.StoredObject owner = deserializer.currentOwner();
        pageAndSlot = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        final int thisBytes = 1;
        // Store el bytes:
        for(int i = 0; i < thisBytes; ++i)
            data[start + i] = el[i];
        // Binding must happen before any frame runs, because the apply methods find the record
        // through getPage and getSlot.
        setPageAndSlot(page, slot);
        {
            //reference: RefId->MetadataEntry
            if(!((el[bytePos[0]] & 0x40)!=0)) {
                int type;
                // A type byte of -128 pushes only the field frame, with no pending reference to
                // apply.
                type = deserializer.readByte();
                if(type == -128)
                    stack = new DeserializeFrame(null, el, bytePos, stack);
                else {
                    // Otherwise an entry built with a null page and slot 0 is handed to both
                    // frames. The ReferenceDeserializerFrame pushed above runs first, so
                    // DeserializeFrame applies that entry after it.
                    MetadataEntry value = MetadataEntry.ofSlotTyped(null, 0, type);
                    stack = new DeserializeFrame(value, el, bytePos, stack);
                    stack = new com.minetra.core.ReferenceDeserializerFrame(value, stack);
                }
            } else
                stack = new DeserializeFrame(null, el, bytePos, stack);
        }
        return stack;
    }

    /**
     * Collects what this record points to: the stored reference, read through peekRef so no
     * authority check applies, and then whatever addNonXodObjectReferences adds.
     */
    @Override
    public void addAllReferences (Set<Long> ids, Collection<com.minetra.core.StoredObject> objectsToProcess)
    {
        MetadataEntry object;
        object = peekRef();
        addReference(ids, objectsToProcess, object);
        addNonXodObjectReferences(ids, objectsToProcess);
    }

    /**
     * Cloning into another session is the same as copyToSession: it gives an entry for the same
     * page id and slot.
     */
    @Override
    public com.minetra.core.StoredObject cloneObjectTo (Session newSession) {
        return copyToSession(newSession);
    }

}
