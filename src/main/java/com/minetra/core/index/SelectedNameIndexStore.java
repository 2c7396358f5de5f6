/*
 * Stores a name-index record in one page slot as a header byte, an optional packed relative
 * reference to the next record of the same kind, and a name that runs to the record's end as
 * either inline encoded text or an 8-byte big-string id. Each accessor first finds the record's
 * bytes from the slot offsets, following a redirection when the header byte is 0x80 or 0x81. It
 * then locates fields by skipping the header and, when the 0x40 flag is clear, the packed next
 * reference. Setters resize the record in place and look it up again after growth. Serialization
 * writes the header byte, the next record and the name in that order, and deserialization rebuilds
 * them by allocating a minimal record and filling it through the setters.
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
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * This class represents a selectednameindex object stored in one slot.
 */

abstract class SelectedNameIndexStore extends StoredObject {

    /**
     * Constructor.
     */

    SelectedNameIndexStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Constructor short form to create SelectedNameIndex.
     * @param page the page where the initialized object is stored
     * @param slot the slot where the initialized object is stored
     */

    public static SelectedNameIndex newSelectedNameIndex(Page page, int slot) {
        // Wraps an existing record at the given page and slot; nothing is read or allocated here.
        return new SelectedNameIndex(page, slot);
    }

    /**
     * Constructor short form to create SelectedNameIndex.
     * @param page the page where the initialized object is stored
     * @param slot the slot where the initialized object is stored
     * @param type the actual type, to be set by a derived type
     */

    public static SelectedNameIndex newSelectedNameIndex(Page page, int slot, int type) {
        // Returns the same kind of wrapper as the two-argument form; deserializeFields calls it
        // with a null page before the record exists.
        return new SelectedNameIndex(page, slot);
    }

    /**
     * Constructor short form to create SelectedNameIndex.
     * @param owner the owner in whose session the object is allocated.
     * @param Name the name to store.
     */

    public static SelectedNameIndex createSelectedNameIndex(DomLibraryChild owner, String Name) {
        // A new record never has a next reference, so its layout is just the header byte followed
        // by the name.
        Session session = owner.getSession();
        // header byte
        int len = 1;
        int offsetNext = len;
        // namelength
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        lengthName = Page.encodedLength(Name);
        // Names whose encoded length exceeds half the page size are kept outside the record, with
        // only an 8-byte id stored; for example, with a 4096-byte page, a name encoding to 3000
        // bytes reserves 8 bytes, giving a record length of 9.
        if (lengthName > session.getPageSize() / 2) {
           bigName = true;
           lengthName = 8;
        }
        len += lengthName;
        // The result packs page and slot into one long, which the next two calls split apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // next pointer is always null
        data[start] = 63;
        // The 0x40 bit marks the next reference as absent, which is why no bytes were reserved for
        // it.
        data[start] |= 64;
        // the name
        if (bigName) {
           long ownerId = owner.getPageid();
           long stringId = packBigString(session, ownerId, Name);
           // The writable array is fetched again after the big-string store rather than reusing
           // the earlier reference.
           data = page.getDataReadWrite();
           setBigStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, Name);
        }
        return new SelectedNameIndex(page, slot);
    }

    /**
     * Get owner as DomLibraryChild.
     * @return the owner as DomLibraryChild.
     */

    DomLibraryChild getOwnerObject() {
        // The owner is loaded by page id and wrapped at slot 0 of that page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    /**
     * INTERNAL METHOD, no param checking and no locking
     */
    private SelectedNameIndex getNextPrivate() {
        // Resolves the record, returns null when the 0x40 flag says there is no next record, and
        // otherwise decodes the packed value after the header as a difference from this object's
        // page-and-slot value.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int start;
        int end;
        int slot = getSlot();
        // begin linked list entry
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        // An end offset that is not past the start means the slot holds no live record.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        } else if (data[start] <= (byte)0x81) {
            // unlikely
            long refps;
            // Header bytes 0x80 and 0x81 redirect to another location: 0x80 stores a packed
            // relative reference right after the header, and 0x81 takes the target from
            // getForwardedOid; all later reads use the target page and slot.
            if (data[start] == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // end linked list entry
        // object contained in linked list "next" is null
        if ((data[start] & 0x40) != 0) {
            return null;
        }    // begin linked list entry
        int fieldStart = start;
        // end linked list entry
        fieldStart++;
        assert (fieldStart < end);
        long encoded = unpackLong(data, fieldStart);
        long diff = getRelDiff(encoded);
        // Example: if this object's page-and-slot value is 1000 and the decoded difference is -3,
        // the next record is at 997, which is then split into page and slot.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SelectedNameIndex.newSelectedNameIndex(idpage, idslot);
    }

    /**
     * Retrieval method with security check.
     */
    SelectedNameIndex getNext() {
        // Checks read authority before delegating; getNextUnprotected skips the check for internal
        // walks such as addAllReferences.
        checkReadAuthority();
        return getNextPrivate();
    }

    /**
     * Retrieval method without security check.
     * This can be used for low level operations that do not expose the value
     * to query or user code.
     */
    private SelectedNameIndex getNextUnprotected() {
        return getNextPrivate();
    }


    /**
     * INTERNAL METHOD, no param checking.
     */
    private void setNextPrivate(SelectedNameIndex value) {
        // Rewrites the next reference in place: it clears or sets the 0x40 flag, measures the old
        // packed bytes, and shrinks or enlarges the record so the new packed value fits exactly.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int start;
        int end;
        int slot = getSlot();
        // begin linked list entry
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        // Same record lookup and redirection as in getNextPrivate, but with writable page data.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        } else if (data[start] <= (byte)0x81) {
            // unlikely
            long refps;
            if (data[start] == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // end linked list entry
        int oldlen = 0;
        int fieldOffset = 0;
        // begin linked list entry
        // flag that next is null
        if ((data[start] & 0x40) != 0) {
            // Clearing the flag first leaves oldlen at 0, so bytes will be inserted; if value is
            // null the flag is set again below.
            data[start] &= ~0x40;
        } else {
            int fieldStart = start;
        // end linked list entry
            fieldStart++;
            fieldOffset = fieldStart;
            assert (fieldOffset < end);
            // oldlen is the byte count of the current packed reference, needed to resize the
            // record by the difference.
            oldlen = packedLongLen(data, fieldOffset);
        }
        if (value == null) {
        // flag that next is null (by setting the flag)
            int fieldStart = start;
            // A null value sets the flag and removes the old reference bytes, so the name that
            // follows moves back to start + 1.
            data[fieldStart] |= (byte)0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A record may not point to itself, since a zero difference fails the assertion.
        assert (diff != 0) : diff;
        long encoded = getAbsDiff(diff);
        if (fieldOffset == 0) {
        // the next field follows the header byte
            int fieldStart = start;
            // With no existing reference, the new one is inserted directly after the header byte.
            fieldOffset = ++fieldStart;
        }
        // Example: if the old reference took 2 bytes and the new encoded value packs into 3, the
        // record is enlarged by 1 byte at fieldOffset; a 1-byte value would shrink it by 1
        // instead.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // When enlarge returns true, the record is looked up again from the slot, and the
            // offset is rebuilt from its distance to the header because the start offset can
            // differ afterwards.
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            } else if (data[start] <= (byte)0x81) {
                // unlikely
                long refps;
                if (data[start] == (byte)0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fieldOffset = relative + start;
        }
        // The packed value is written only once the space matches its length.
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Setter method with security check.
     */
    void setNext(SelectedNameIndex value) {
        // Write-authority variant; deserialization goes through setNextUnprotected instead.
        checkWriteAuthority();
        setNextPrivate(value);
    }

    /**
     * Setter method without security check.
     * This can be used by low level operations.
     */
    private void setNextUnprotected(SelectedNameIndex value) {
        setNextPrivate(value);
    }


    /**
     * INTERNAL METHOD, no param checking and no locking
     */
    private  String getNamePrivate() {
        // The name fills everything from after the next reference to the record end, so its length
        // comes from the slot offsets, not from a stored count.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int start;
        int end;
        int slot = getSlot();
        // begin linked list entry
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        } else if (data[start] <= (byte)0x81) {
            // unlikely
            long refps;
            if (data[start] == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // end linked list entry
        // namelength
        int fieldStart = start;
        fieldStart++;
        // The packed next reference is skipped only when it is present, that is, when the 0x40
        // flag is clear.
        if ((data[start] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        int stringend = end;
        assert (fieldStart <= end);
        assert (stringend <= end);
        // A leading zero byte in a non-empty name marks an 8-byte big-string id rather than inline
        // text; an empty name goes to decodeString with equal start and end.
        if (data[fieldStart] == 0 && stringend > fieldStart) {
            assert ((stringend - fieldStart) == 8);
            long stringId = getBigStringId(data, fieldStart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fieldStart, stringend);
    }

    /**
     * Internal method to get a protected property.
     */
    String getName() {
        checkReadAuthority();
        return getNamePrivate();
    }

    /**
     * Internal method, no security checks.
     */
    private String getNameUnprotected() {
        return getNamePrivate();
    }


    /**
     * INTERNAL METHOD, no param checking.
     */
    private void setNamePrivate(String value) {
        // Replaces the name, choosing inline or big-string storage by encoded length and resizing
        // the record by the difference from the old length; it then writes, reuses or deletes the
        // big-string id as needed.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int start;
        int end;
        int slot = getSlot();
        // begin linked list entry
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        } else if (data[start] <= (byte)0x81) {
            // unlikely
            long refps;
            if (data[start] == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // end linked list entry
        int oldlen = 0;
        int fieldOffset = 0;
        // namelength
        long wasBigString = 0;
        int fieldStart = start;
        fieldStart++;
        if ((data[start] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        fieldOffset = fieldStart;
        int stringlength = end - fieldOffset;
        int stringstart = fieldOffset;
        oldlen = stringlength;
        assert (oldlen >= 0);
        assert (stringstart <= end);
        // wasBigString keeps the old id so that the external string can be rewritten or deleted
        // below.
        if (data[stringstart] == 0 && oldlen > 0) {
            assert (oldlen == 8) : oldlen;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Uses the same half-page rule as createSelectedNameIndex, so a big name always takes 8
        // record bytes; for example, replacing a 10-byte inline name with one encoding to 4 bytes
        // shrinks the record by 6 at fieldOffset.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            } else if (data[start] <= (byte)0x81) {
                // unlikely
                long refps;
                if (data[start] == (byte)0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fieldOffset = relative + start;
        }
        // namelength
        if (bigString) {
            // An existing big string is rewritten under its old id, so the 8 id bytes in the
            // record stay unchanged.
            if (wasBigString != 0L) {
                long ownerId = getOwnerId();
                repackBigString(getSession(), ownerId, wasBigString, value);
            } else {
                long ownerId = getOwnerId();
                // A new big string gets a fresh id, written into the 8 bytes just made room for.
                long stringId = packBigString(getSession(), ownerId, value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, fieldOffset, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                // Going from big to inline deletes the external string before the inline bytes
                // overwrite its id.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    /**
     * Internal method to set a protected property.
     */
    private void setName(String value) {
        checkWriteAuthority();
        setNamePrivate(value);
    }

    /**
     * Internal method, no security checks.
     */
    private void setNameUnprotected(String value) {
        setNamePrivate(value);
    }


    /**
     * Removes the external string behind a big name, finding the name exactly as getNamePrivate
     * does; inline names need no cleanup.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int start;
        int end;
        int slot = getSlot();
        // begin linked list entry
        int offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        } else if (data[start] <= (byte)0x81) {
            // unlikely
            long refps;
            if (data[start] == (byte)0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // end linked list entry
        int stringstart;
        // namelength
        int fieldStart = start + 1;
        if ((data[start] & 0x40) == 0) {
            fieldStart += packedLongLen(data, fieldStart);
        }
        stringstart = fieldStart;
        int stringlength = end - stringstart;
        assert (stringstart <= end);
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }


    @Override
    public SelectedNameIndex cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The original page is flushed before the target session fetches the same page id, and the
        // slot is kept unchanged.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new SelectedNameIndex(clonePage, getSlot());
    }

    /**
     * Serialize the stored fields.
     * In user code this method should be used only to control serialization.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // Writes the header byte first, then chains frames: when a next record exists, an
            // ObjectSerializeStep for it is linked in front of the name continuation, giving the
            // stream order header, next object, name that deserializeFields reads back.
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadOnly();
            int start;
            int end;
            int slot = getSlot();
            // begin linked list entry
            int offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            } else if (data[start] <= (byte)0x81) {
                // unlikely
                long refps;
                if (data[start] == (byte)0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            // end linked list entry
            // flags
            int fieldStart = start;
            int flagByte = data[fieldStart];
            serializer.writeByte((byte)flagByte);
            ++fieldStart;
            // begin linked list entry
            // If the next is null, the flag is set to 1
            if ((data[start] & 0x40) == 0) {
                long encoded = unpackLong(data, fieldStart);
                // fieldStart moves past the packed reference so that the continuation begins at
                // the name.
                fieldStart += packedLongLen(encoded);
                long diff = getRelDiff(encoded);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                SelectedNameIndex nextIndex = SelectedNameIndex.newSelectedNameIndex(idpage, idslot);
                stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
                stack = new ObjectSerializeStep(nextIndex, stack);
            } else {
                // Without a next record, only the name continuation is added, starting right after
                // the header.
                stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
            }
            // end linked list entry
        return stack;
    }

    /**
     * Writes the name from fs to the record end: a big name is written from its external string,
     * and an inline one as its raw UTF-8 bytes.
     */
    private class SerializerContinuationNext extends FieldSerializerContinuation {
        SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next)
               {
            super(slotpage, start, end, fs, next);
        }

          @Override
          protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
                byte[] data = slotpage.getDataReadOnly();
                int len;
                int stringend;
                stringend = end;
                len = stringend - fs;
                assert (fs <= end);
                if (data[fs] == 0 && len > 0) {
                    assert (len == 8);
                    long stringId = SelectedNameIndexStore.getBigStringId(data, fs);
                    serializeBigString(serializer, SelectedNameIndexStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
                // Post-processing follows the last stored value, so it closes this object's
                // output.
                SelectedNameIndexStore.this.serializePostProcess(serializer);
                return stack;
            }

    }

    /**
     * Deserialize the stored fields and create a new object from the serialized form.
     * In user code this method should be used only to control serialization.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Reads the single flag byte, allocates a record of 1 byte, or 2 when a next reference
            // follows, and copies the flag into it; the final sizes are reached later when the
            // setters resize the record.
            int i;
            int numflags = 1;
            // begin linked list entry
            // If the next is null, the flag is set to 1
            byte[] flags = new byte[numflags];
            for (i = 0; i < numflags; ++i) {
                flags[i] = deserializer.readByte();
            }
            Session session = deserializer.getSession();
            // flags
            int len = 1;
            // The extra byte reserves room for the packed next reference; setNextPrivate grows it
            // if the packed value needs more.
            if ((flags[0] & 0x40) == 0) {
                ++len;
            }
            StoredObject owner = deserializer.currentOwner();
            long ps = allocateObject(session, owner.getPageid(), len);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            for (i = 0; i < numflags; ++i) {
                data[start + i] = flags[i];
            }

            // Binding this object to the new slot before any continuation runs lets the setters in
            // DeserializerContinuationNext write into it.
            setPageAndSlot(page, slot);
            // flags
            if ((flags[0] & 0x40) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 queues only the name continuation, with no object step for a
                // next record.
                if (type == -128) {
                    // begin linked list entry
                    stack = new DeserializerContinuationNext((SelectedNameIndex)null, flags,
                            stack);
                } else {
                    // A placeholder without a page is handed to ObjectDeserializeStep, linked in
                    // front of the continuation, which later stores it as the next reference.
                    SelectedNameIndex value = SelectedNameIndex.newSelectedNameIndex((Page)null, 0, type);
                    stack = new DeserializerContinuationNext(value, flags,
                                                             stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationNext((SelectedNameIndex)null, flags,
                                                         stack);
                // end linked list entry
            }
        return stack;
    }

    /**
     * Holds the next-record placeholder, null when absent, until the stream reaches the name.
     */
    private class DeserializerContinuationNext extends DeserializeStep {
        private final SelectedNameIndex value;
        private final byte[] flags;

        DeserializerContinuationNext(SelectedNameIndex value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

          @Override
          protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
                String value;
                if (this.value != null) {
                    // setNext runs before setName, so the packed reference sits after the header
                    // before the name is measured and resized.
                    SelectedNameIndexStore.this.setNextUnprotected(this.value);
                }
                // The name is read after the next object's data, matching the order in which
                // serializeFields writes them.
                value = deserializer.readString();
                SelectedNameIndexStore.this.setNameUnprotected(value);
                SelectedNameIndexStore.this.deserializePostProcess(deserializer);
                return stack;
            }

    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The next record, which may be null, is passed to addReference, and then
        // addNonXodObjectReferences adds the remaining references.
        SelectedNameIndex object = getNextUnprotected();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
