package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A packed node occupies one slot. It starts with a header byte. When header bit 0x40 is clear, a
 * packed long follows, holding the relative page-and-slot distance to the referenced object. The
 * encoded string fills the rest of the slot. A non-empty string area starting with a 0 byte is an
 * 8-byte big string id instead. Header values 0x80 and 0x81 mark a slot forwarded elsewhere.
 */
abstract class PackedValueNode extends StoredObject {

    /**
     * Create a packed object.
     *
     * @param pg the page.
     * @param sl the slot number.
     */
    PackedValueNode(Page pg, int sl) {
        super(pg, sl);
    }

    /**
     * Create a packed object from a page and a slot number.
     *
     * @param p   the page.
     * @param sl  the slot number.
     * @return a new packed object.
     */
    public static BackLink ofSlot(Page p, int sl) {
        return new BackLink(p, sl);
    }

    public static BackLink ofSlotWithType(Page p, int sl, int t) {
        return new BackLink(p, sl);
    }

    /**
     * Create a new packed object with a given id.
     *
     * @param d  the owner object.
     * @param id the id to store.
     * @return the new packed object.
     */
    public static BackLink newWithId(DomLibrary d, String id) {
        Session ss = d.getSession();
        // The slot size is one header byte plus the encoded id. No reference bytes are reserved
        // because the reference starts out null.
        int offsetFixLen = 1;
        int offsetId = offsetFixLen;
        int idlen = offsetId;
        int lengthId = 0;
        boolean bigId = false;
        lengthId = Page.encodedLength(id);
        // Ids longer than half a page are stored as a separate big string.
        if (lengthId > (ss.getPageSize() / 2)) {
            // With a 4096-byte page, an id encoding to 2049 bytes goes to a big string, and the
            // slot holds 1 + 8 = 9 bytes.
            bigId = true;
            lengthId = 8;
        }
        idlen += lengthId;
        long ps = allocateObject(ss, d.getPageid(), idlen);
        final Page pg = getPageFromPS(ss, ps);
        final int sl = getSlotFromPS(ps);
        byte[] data = pg.getDataReadWrite();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        // Setting 0x40 on 63 below gives 0x7F, a positive byte, so the header can never be read as
        // the 0x80 or 0x81 forward marker.
        byte b = 63;
        data[ds] = b;
        // Mark the reference as null.
        data[ds] |= 0x40;
        if (bigId) {
            long ownerId = d.getPageid();
            long id_bigstringid = packBigString(ss, ownerId, id);
            // The writable array is fetched again after packBigString, rather than reusing the one
            // taken before that call.
            data = pg.getDataReadWrite();
            setBigStringId(data, ds + offsetId, id_bigstringid);
        } else {
            Page.writeString(data, ds + offsetId, id);
        }
        return new BackLink(pg, sl);
    }

    /**
     * Read the reference of this packed object.
     * Does not check authority.
     * Returns null if value was NULL.
     */
    private BackLink readReference() {
        checkInterrupt();
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        // ds is the slot start and de its end. An empty or inverted range is reported as error
        // 104, naming the class, page and slot.
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // This is a signed byte compare. Since (byte) 0x81 is -127, only 0x80 (-128) and 0x81
        // (-127) pass. Normal headers such as 0x7F are larger.
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            // For 0x80, the new location is this object's page-and-slot plus the distance packed
            // right after the header. The other forward marker is resolved by getForwardedOid.
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadOnly();
            sl = getSlotFromPS(p);
            // The short at offset 27 of the target page bounds the valid slot numbers there.
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        // Bit 0x40 set means no reference is stored, and no packed long follows the header.
        if ((data[ds] & 0x40) != 0) {
            return null;
        }
        int fs = ds + 1;
        assert (fs < de);
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        // The distance is added to getPageAndSlot(), not to the forwarded location. writeReference
        // subtracts the same base, so forwarding leaves the stored distance valid.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return BackLink.ofSlot(idpage, idslot);
    }

    /**
     * Get the reference of this packed object.
     * Returns null if packed value was initialized to null.
     * Check authority.
     *
     * @return the reference, or null if not initialized.
     */
    BackLink getReference() {
        // The authority check comes first. peekReference and addAllReferences read without it.
        checkReadAuthority();
        return readReference();
    }

    /**
     * See what reference is stored in this packed object.
     * Does not check for read authority.
     *
     * @return the reference, or null if not initialized.
     */
    private BackLink peekReference() {
        return readReference();
    }

    /**
     * Write value into the PackedValue.
     * For internal use. Does not check authority.
     *
     * @param v  the object to store.
     */
    private void writeReference(BackLink v) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadWrite();
            sl = getSlotFromPS(p);
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        // oldlen is the byte length of the packed long now stored, and fo is its offset. Both stay
        // 0 when the reference was null, because then no bytes follow the header.
        int oldlen = 0;
        int fo = 0;
        if ((data[ds] & 0x40) != 0) {
            // The flag is cleared even when v is null; the null branch below sets it again.
            data[ds] &= ~0x40;
        } else {
            int fs = ds + 1;
            fo = fs;
            assert (fo < de);
            oldlen = packedLongLen(data, fo);
        }
        if (v == null) {
            int fs = ds;
            data[fs] |= 0x40;
            // Only a previously stored packed long is removed. Afterwards the slot holds just the
            // header and the string.
            if (oldlen != 0) {
                shrinkObject(data, sl, fo, oldlen);
            }
            return;
        }
        long diff = v.getPageAndSlot() - getPageAndSlot();
        // A distance of 0 would mean a reference to itself, which the assertion rules out.
        assert (diff != 0L) : diff;
        long d = getAbsDiff(diff);
        // Coming from a null reference, the packed long is inserted directly after the header, in
        // front of the string bytes.
        if (fo == 0) {
            int fs = ds + 1;
            fo = fs;
        }
        int len = packedLongLen(d);
        // The slot is resized by exactly the difference between the new and old packed lengths
        // before packLong writes. This keeps the string bytes that follow intact at the slot end.
        if (len < oldlen) {
            shrinkObject(data, sl, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the slot is treated as relocated. It is located again
            // from getPage(), through any forward, and fo is rebuilt from its offset relative to
            // the header.
            if (enlarge(data, sl, fo, len - oldlen)) {
                int relative = fo - ds;
                pg = getPage();
                data = pg.getDataReadWrite();
                sl = getSlot();
                po = getOffset(data, sl);
                ds = Page.readUnsignedShort(data, po);
                de = Page.readUnsignedShort(data, (po - 2));
                if (de <= ds) {
                    throw new MinetraException(104,
                            getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[ds] <= (byte) 0x81) {
                    // Object was forwarded to another page.
                    long p;
                    if (data[ds] == (byte) 0x80) {
                        // Object was moved
                        p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
                    } else {
                        p = getForwardedOid();
                    }
                    pg = getPageFromPS(p);
                    data = pg.getDataReadWrite();
                    sl = getSlotFromPS(p);
                    assert (sl < Page.readUnsignedShort(data, 27)) :
                            sl;
                    po = getOffset(data, sl);
                    ds = Page.readUnsignedShort(data, po);
                    de = Page.readUnsignedShort(data, (po - 2));
                    assert (de > ds);
                }
                fo = ds + relative;
            }
        }
        packLong(data, fo, d);
    }

    /**
     * Store a reference. Check authority.
     *
     * @param v  associate with this object.
     */
    void setReference(BackLink v) {
        checkWriteAuthority();
        writeReference(v);
    }


    /**
     * Store a reference.
     *
     * @param v  the object to associate with this object.
     */
    private void storeReference(BackLink v) {
        writeReference(v);
    }


    /**
     * Read the string in this packed object.
     * Does not check authority.
     *
     * @return the string.
     */
    private String readString() {
        checkInterrupt();
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadOnly();
            sl = getSlotFromPS(p);
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        // The string begins after the header and, when a reference is stored, after its packed
        // long.
        int fs = ds + 1;
        if ((data[ds] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }
        int stringstart = fs;
        int stringend = de;
        assert (stringstart <= de);
        assert (stringend <= de);
        // A leading 0 byte in a non-empty string area marks an 8-byte big string id. An empty area
        // goes to decodeString as an empty range.
        if (data[stringstart] == 0
                && stringend > stringstart) {
            assert (stringend - stringstart == 8);
            long bigstringid = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), bigstringid);
        }
        return Page.decodeString(data, stringstart, stringend);
    }

    /**
     * Get the string of this packed object.
     * Check authority.
     *
     * @return the string.
     */
    String getId() {
        checkReadAuthority();
        return readString();
    }

    /**
     * Write s into the PackString. For internal use. Does not check authority.
     *
     * @param s the string to store.
     */
    private void writeString(String s) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadWrite();
            sl = getSlotFromPS(p);
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        int oldlen = 0;
        int fo = 0;
        int stringstart = 0;
        int stringlength = 0;
        long wasBigString = 0;
        int fs = ds + 1;
        if ((data[ds] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }
        fo = fs;
        stringstart = fo;
        stringlength = de - stringstart;
        assert (stringlength >= 0);
        assert (stringstart <= de);
        oldlen = stringlength;
        // The old big string id is kept so it can be repacked or deleted after the slot is
        // resized.
        if (data[fo] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(s);
        // Strings longer than half a page are stored as a separate big string.
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // When a big string replaces a big string, both sizes are 8, so no resize happens and the
        // id bytes stay in place for repackBigString.
        if (len < oldlen) {
            shrinkObject(data, sl, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, sl, fo, len - oldlen)) {
                int relative = fo - ds;
                pg = getPage();
                data = pg.getDataReadWrite();
                sl = getSlot();
                po = getOffset(data, sl);
                ds = Page.readUnsignedShort(data, po);
                de = Page.readUnsignedShort(data, (po - 2));
                if (de <= ds) {
                    throw new MinetraException(104,
                            getClass().getName()
                                    + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[ds] <= (byte) 0x81) {
                    // Object was forwarded to another page.
                    long p;
                    if (data[ds] == (byte) 0x80) {
                        // Object was moved
                        p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
                    } else {
                        p = getForwardedOid();
                    }
                    pg = getPageFromPS(p);
                    data = pg.getDataReadWrite();
                    sl = getSlotFromPS(p);
                    assert (sl < Page.readUnsignedShort(data, 27)) : sl;
                    po = getOffset(data, sl);
                    ds = Page.readUnsignedShort(data, po);
                    de = Page.readUnsignedShort(data, (po - 2));
                    assert (de > ds);
                }
                fo = ds + relative;
            }
        }
        // There are four cases. Big to big repacks under the same id. Inline to big packs a new
        // big string and stores its id. Big to inline deletes the old big string before encoding.
        // Inline to inline encodes in place.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(),
                        getOwnerId(), wasBigString, s);
            } else {
                long bigstringid = packBigString(getSession(),
                        getOwnerId(), s);
                // The writable array is fetched again after the big string call, before writing
                // the id into the slot.
                data = pg.getDataReadWrite();
                setBigStringId(data, fo, bigstringid);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(getSession(),
                        getOwnerId(), wasBigString);
                data = pg.getDataReadWrite();
            }
            Page.writeString(data, fo, s);
        }
    }

    /**
     * Store a string in this packstring.
     *
     * @param s the string to store.
     */
    private void setString(String s) {
        writeString(s);
    }

    /**
     * Delete any BigStrings in this Object.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadOnly();
            sl = getSlotFromPS(p);
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        int fs = ds + 1;
        if ((data[ds] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }
        int stringstart = fs;
        int stringlength = de - stringstart;
        assert (stringstart <= de);
        // Only the big string form has storage outside the slot. Inline strings are not touched
        // here.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long bigstringid = getBigStringId(data, stringstart);
            deleteBigString(getSession(),
                    getOwnerId(), bigstringid);
        }
    }

    /**
     * Make a copy of this packed object in the given session,
     * on the same page and slot as the original.
     *
     * @param targetss the session to clone into.
     * @return the clone.
     */
    @Override
    public BackLink cloneObjectTo(Session targetss) {
        Page origPage = getPage();
        // The clone uses the same page number and slot in the target session, so the original page
        // is prepared for copying first. No slot bytes are written here.
        origPage.flush();
        final Page pg = targetss.getPage(origPage.getPageId());
        return new BackLink(pg, getSlot());
    }

    /**
     * Serialize the fields of this packed object: the type byte,
     * the referenced object if there is one, and the string.
     *
     * @param serializer the Serializer used.
     * @param stack the next writetask.
     * @return the new writetask stack.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int sl = getSlot();
        int po = getOffset(data, sl);
        int ds = Page.readUnsignedShort(data, po);
        int de = Page.readUnsignedShort(data, (po - 2));
        if (de <= ds) {
            throw new MinetraException(104,
                    getClass().getName()
                            + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[ds] <= (byte) 0x81) {
            // Object was forwarded to another page.
            long p;
            if (data[ds] == (byte) 0x80) {
                // Object was moved
                p = getPageAndSlot() + getRelDiff(unpackLong(data, ds + 1));
            } else {
                p = getForwardedOid();
            }
            pg = getPageFromPS(p);
            data = pg.getDataReadOnly();
            sl = getSlotFromPS(p);
            assert (sl < Page.readUnsignedShort(data, 27)) : sl;
            po = getOffset(data, sl);
            ds = Page.readUnsignedShort(data, po);
            de = Page.readUnsignedShort(data, (po - 2));
            assert (de > ds);
        }
        // The header byte is written unchanged, including bit 0x40, so the reader knows whether a
        // reference follows.
        int fs = ds;
        byte b = (byte) data[fs];
        serializer.writeByte(b);
        fs += 1;
        if ((data[ds] & 0x40) == 0) {
            long d;
            d = unpackLong(data, fs);
            // fs now points past the packed long, at the string bytes that StringWriter2 writes.
            fs += packedLongLen(d);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            BackLink obj = BackLink.ofSlot(idpage, idslot);
            // The object step is pushed above the string step. deserializeFields uses the same
            // order for its object step and ReferenceReader.
            stack = new StringWriter2(pg, ds, de, fs, stack);
            stack = new SerializeObjectStep(obj, stack);
        } else {
            stack = new StringWriter2(pg, ds, de, fs, stack);
        }
        return stack;
    }

    /**
     * Writes the string part of a slot. Big strings go through serializeBigString; inline strings
     * are written as length-prefixed raw bytes from fs to the slot end.
     */
    private class StringWriter2 extends SlotPageStep {

        StringWriter2(Page pg, int ds, int de, int fs, WriteTask stack) {
            super(pg, ds, de, fs, stack);
        }

        @Override
        protected WriteTask advance(DataStreamWriter ser, WriteTask stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            int len = end - fs;
            assert (fs <= end);
            if (data[fs] == 0
                    && len > 0) {
                assert (len == 8);
                long bigstringid = PackedValueNode.getBigStringId(data, fs);
                PackedValueNode.serializeBigString(ser, PackedValueNode.this.getSession(), bigstringid);
            } else {
                ser.writeLengthPrefixedBytes(data, fs, len);
            }
            fs += len;
            PackedValueNode.this.serializePostProcess(ser);
            return stack;
        }
    }

    /**
     * Deserialize the fields of this packed object: allocate the object
     * next to its owner, then read the referenced object if there is one,
     * and the string.
     *
     * @param deserializer the Deserializer used.
     * @param stack the next deserialize step.
     * @return the new deserialize step stack.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Only the header byte is read as flags, and it is copied into the new slot unchanged.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session ss = deserializer.getSession();
        // One byte holds the header, plus one placeholder byte when a reference follows.
        // storeReference later resizes it to the real packed length.
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            len++;
        }
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(ss, owner.getPageid(), len);
        Page pg = getPageFromPS(ss, ps);
        int sl = getSlotFromPS(ps);
        byte[] data = pg.getDataReadWrite();
        int po = getOffset(data, sl);
        int start = Page.readUnsignedShort(data, po);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The object is bound to its new slot before the steps run, so storeReference and
        // setString write there.
        setPageAndSlot(pg, sl);
        if ((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 means nothing is stored as a reference. Otherwise
            // DeserializeObjectStep, pushed on top, fills value before ReferenceReader stores it.
            if (type == -128) {
                storeReference(null);
                stack = new ReferenceReader(null, flags, stack);
            } else {
                BackLink value = BackLink.ofSlotWithType(null, 0, type);
                stack = new ReferenceReader(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new ReferenceReader(null, flags, stack);
        }
        return stack;
    }

    /**
     * Finishes deserialization after the referenced object, if any, has been read. It stores the
     * reference first, then the string.
     */
    private class ReferenceReader extends DeserializeStep {

        private final BackLink pendingValue;
        private final byte[] flagBytes;

        ReferenceReader(BackLink value, byte[] flags, DeserializeStep stack) {
            super(stack);
            pendingValue = value;
            flagBytes = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (pendingValue != null) {
                storeReference(pendingValue); // may cause a move
            }
            // The reference must be written first. writeString finds the string start by reading
            // the packed long length after the header.
            String value = deserializer.readString();
            setString(value);
            PackedValueNode.this.deserializePostProcess(deserializer);
            return stack;
        }
    }


    /**
     * Add all references to non-bothered objects to a Collection.
     * Override if the object has any.
     *
     * @param markedPages the Set of marked pageid's so far.
     * @param toSearch    the Collection of PersistentObjects to search.
     */
    @Override
    public void addAllReferences(Set<Long> markedPages, Collection<StoredObject> toSearch) {
        // peekReference skips the read authority check. o is null when no reference is stored.
        BackLink o = peekReference();
        addReference(markedPages, toSearch, o);
        addNonXodObjectReferences(markedPages, toSearch);
    }

}
