/*
 * Stores an index record as a variable-length byte record inside a page slot, and provides typed
 * getters and setters for its fields. The record starts with three header bytes: a 7-bit type, a
 * flag byte in which bit 6 marks the name absent and bit 7 the description absent, and a third
 * byte. After the header come the optional name and description strings, two packed relative
 * pointers (index base, then owner node), a packed options int, and a packed capacity plus root
 * pointer for an array of slot references. Every accessor first resolves the slot through a
 * possible overflow or forwarding byte, then walks the fields in that fixed order to reach its
 * own. Writers resize the field in place with shrinkObject or enlarge, and re-resolve the record
 * whenever enlarge reports that the data array changed. Strings whose encoded length exceeds a
 * third of the page size are kept out of line, and the slot holds an 8-byte id instead.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base whose static factories return SelectedElementNameIndex wrappers around an existing
 * or newly allocated slot. None of the methods here keep field offsets between calls: every read
 * or write walks the record bytes again from the slot directory entry.
 */
abstract class IndexDefinition2 extends ElementNameIndex {

    IndexDefinition2(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Wraps an existing record without reading it, so a dead slot is only detected when a field
     * accessor later compares the record's end with its start.
     */
    public static SelectedElementNameIndex fromPage(Page page, int slot) {
        return new SelectedElementNameIndex(page, slot);
    }

    public static SelectedElementNameIndex fromPageTyped(Page page, int slot,
            int type) {
        return new SelectedElementNameIndex(page, slot);
    }

    /**
     * Sizes, allocates and fills a new record in the owner's page. len starts at the three header
     * bytes and then adds the name's packed length and bytes (when a name is given), one byte each
     * for the two pointers, the packed options and two bytes for capacity and root. Example: a
     * 10-byte name whose length and options each pack into one byte gives 3 + 1 + 10 + 1 + 1 + 1 +
     * 2 = 19 bytes.
     */
    @SuppressWarnings("unused")
    public static SelectedElementNameIndex allocate(DomLibraryChild owner,int Type,
           String NameInternal,int OptionsInternal) {
        Session session = owner.getSession();
        int len = 3;
        // NameInternal
        int offsetNameInternal = 3;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        if (NameInternal==null) {
        } else {
        lengthNameInternal = Page
            .encodedLength(NameInternal);
        // Names longer than a third of the page size go out of line, and the slot keeps an 8-byte
        // id in their place. With a 4096-byte page, any name encoding to more than 1365 bytes is
        // stored this way, and its recorded length becomes 8.
        if (lengthNameInternal > session.getPageSize() / 3) {
            bigNameInternal = true;
            lengthNameInternal = 8;
        }
            // offsetNameInternal is taken after the length prefix is counted, so it points at the
            // string bytes rather than at the prefix that is written at start + 3.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        len += 1; // index base pointer
        len += 1; // owner node pointer
        // Options come after the two one-byte pointer placeholders; their offset is kept so the
        // packed value can be written after the strings are in place.
        int offsetOptionsInternal = len;
        len += packedIntLen(OptionsInternal);
        len += 2; // array capacity and root
        // allocateObject returns one combined page-and-slot value; it is split into page and slot,
        // and the record start is read from that slot's directory entry.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The first byte is zeroed before the type is ORed in, so leftover bits cannot leak into
        // the header.
        data[start] = (byte) 0;
        
        {
            // Masking to 7 bits keeps the first byte within 0..127. The readers below therefore
            // never mistake a type for the negative redirect markers -128 and -127 that they test
            // for.
            data[start] |= (((Type)&0x7F)<<0);
        }
        
        // NameInternal
        data[start + flagOffset(data, start)] = (byte) 63;
        // The flag byte is first given bits 0 to 5 set with bits 6 and 7 clear, and the absence
        // bits are ORed in afterwards; the third header byte is set to -1.
        data[start + lengthOffset(data, start)] = (byte) -1;
        // A null name only sets bit 6 and writes no field bytes, which matches the size computed
        // above.
        if (NameInternal == null) {
            data[start + flagOffset(data, start)] |= (byte) 0x40;
        } else {
            // The length prefix sits at start + 3, straight after the header; for an out-of-line
            // string it holds 8, the size of the id that follows.
            packInt(data, start + 3, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, NameInternal);
                // The page array is fetched again after packBigString, so the id is written into
                // the page's current array and not into an array captured before that call.
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(data, start + offsetNameInternal,
                        NameInternal);
            }
        }
        // description is not set
        data[start + flagOffset(data, start)] |= (byte) 0x80;
        // OptionsInternal
        packInt(data, start + offsetOptionsInternal, OptionsInternal);
        
        // No bytes are written here for the index-base pointer, the owner-node pointer, the
        // capacity or the root; only the header, the name and the options are filled in.
        return new SelectedElementNameIndex(page, slot);
    }

    /**
     * Builds the document node from slot 0 of the page that getOwnerId names; it does not read the
     * owner-node pointer stored in the record.
     */
    @Override
    DomLibraryChild newDocumentNode() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }
    
    /**
     * The type byte is at offset 0. isTypeOmitted always returns false, so this helper and the
     * offset helpers below return constants: flag byte at 1, third byte at 2, first field at 3.
     */
    private static int typeOffset(byte[] data, int start) {
        int offset = 0;
        // Type is always present
        return offset;
    }
    
    private static boolean isTypeOmitted(byte[] data, int start) {
        return false;
    }

    private boolean hasLinkedSlot() {
        return false;
    }

    /**
     * Offset of the flag byte that holds the name and description absence bits; it is 1 here
     * because the type byte is present.
     */
    private static int flagOffset(byte[] data, int start) {
        return isTypeOmitted(data, start) ? 0 : 1;
    }
    
    /**
     * Returns false, because isTypeOmitted does, so every presence test in this class reads the
     * flag byte.
     */
    private static boolean lacksHeaderFlag(byte[] data, int start) {
        return isTypeOmitted(data, start);
    }
    
    /**
     * Returns false, so the re-resolution blocks that writeName and writeDescription guard with it
     * are never run.
     */
    private boolean hasRedirect() {
        return false;
    }
    
    /**
     * Offset of the third header byte, which allocate fills with -1.
     */
    private static int lengthOffset(byte[] data, int start) {
        return isTypeOmitted(data, start) ? 1 : 2;
    }
    
    /**
     * Returns false, so serializeFields always copies the third header byte.
     */
    private static boolean lacksTrailer(byte[] data, int start) {
        return isTypeOmitted(data, start) || false;
    }

    private boolean isEmptyRecord() {
        return false;
    }
    
    /**
     * The first field starts after all three header bytes, 2 + 1 = 3, which is the same offset
     * allocate uses for the name's length prefix.
     */
    private static int nameOffset(byte[] data, int start) {
        int offset = isTypeOmitted(data, start) ? 1 : 2;
        offset += 1;
        return offset;
    }
    
    /**
     * Returns the name, or null when flag bit 6 is set. checkInterrupt runs first, but no
     * authority check is made here; fetchName adds that check.
     */
    private String readName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot directory entry holds the record start, and the two bytes before it hold the
        // end. end <= start means the slot no longer holds a live record, which raises
        // OBJECT_DEAD.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // allocate limits the type byte to 0..127, so a first byte of -128 or -127 can only be a
        // redirect. -128 carries a packed diff to the slot that holds the real record, and -127
        // marks an object whose forwarded id getForwardedOid resolves.
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                // The packed value after the marker is a relative diff added to this object's own
                // page-and-slot, which is the same encoding the pointer fields use.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        // Flag bit 6 set means no name bytes are stored, so there is nothing to decode.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<6)) != 0) {
            return null;
        }
        int fs = start; // field start
        fs += nameOffset(data, start);
        assert (fs < end);
        // The field is a packed length followed by the bytes. For a 5-byte name with a one-byte
        // prefix, the prefix is at start+3, the text spans start+4 to start+8, and stringend is
        // start+9.
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        // A first payload byte of 0 with a nonzero length marks an out-of-line string. Its 8 bytes
        // are an id, and unpackBigString fetches the text from that id.
        if (data[fs] == 0 && stringend > fs) {
            assert(stringend-fs==8);
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }
    
    /**
     * Checks read authority and then reads; getNameRaw reads the same field without the check.
     */
    @Override
    String fetchName() {
        checkReadAuthority();
        return readName();
    }
    
    private String getNameRaw() {
        return readName();
    }

    /**
     * Rewrites the name in place. It resolves the record, measures the old field (or treats it as
     * absent), resizes by the difference, and writes a new length prefix followed by either the
     * encoded text or an 8-byte big-string id.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        // Working state: fo is the field position and stays 0 while the field is absent; oldlen is
        // the prefix plus payload of the current value; wasBigString keeps the id of an
        // out-of-line value being replaced.
        int fs = 0;
        int fo = 0;
        int len = 0;
        int flen = 0;
        int oldlen = 0;
        boolean bigString = false;
        int stringlength = 0;
        int stringlengthlength = 0;
        int stringstart = 0;
        int relative = 0;
        long wasBigString = 0;
        long bigStringId = 0;
        // Absent name: bit 6 is cleared at once so the field counts as present. oldlen stays 0, so
        // the whole new field is inserted below; if the new value is null, the bit is set again
        // and nothing changes overall.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) != 0) {
            // This branch is never taken because hasRedirect returns false; only the flag change
            // after it runs.
            if (hasRedirect()) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // if the first field begins with an
                        // overflowref byte
                        long refps;
                        if (data[start] == -128) { // if slot overflow ref byte
                            // present
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid(); // resolve forwarding object
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    } // if the first field begins with an overflowref byte
            }
            data[start + flagOffset(data, start)] &= (byte) ~(1<<6);
        } else {
            // Present name: the current prefix and payload are measured so that the resize below
            // works on the difference in size.
            fs = start;
            fs += nameOffset(data, start);
            fo = fs;
            assert (fo < end);
            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // The old id is kept so that its out-of-line storage can be reused when the new value
            // is also long, or deleted when the new value is short or null.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Null sets the absence bit and removes the old bytes. If the name was already null,
        // oldlen is 0 and nothing is removed. An out-of-line string is deleted as well.
        if (value == null) {
            // fo and oldlen still describe the old field here, so shrinkObject removes exactly the
            // old prefix and payload.
            data[start + flagOffset(data, start)] |= (byte) (1<<6);
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            // Deletes the out-of-line text after the slot bytes are removed, using the id that was
            // saved before the shrink.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            if (fo == 0) {
                // field did not exist yet, going to enlarge
                fs = start;
                // The missing field is inserted at the first field position, right after the
                // header, since the name comes first.
                fs += nameOffset(data, start);
                fo = fs;
            }
            len = Page.encodedLength(value);
            // Uses the same one-third-of-page threshold as allocate; above it, only an 8-byte id
            // is stored in the slot.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
                // store string in big string
            } else {
                bigString = false;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len = len + stringlengthlength;
            // Worked example with one-byte prefixes: replacing a 5-byte name with a 3-byte one
            // gives oldlen 6 and len 4, so shrinkObject removes 2 bytes at fo; equal sizes
            // overwrite in place.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                flen = len - oldlen;
                // When enlarge reports a changed data array, page, slot and start are resolved
                // again. fo is then rebuilt from its offset relative to the old start, because
                // absolute positions in the earlier array no longer apply.
                if (enlarge(data, slot, fo, flen)) {
                    // data array has changed
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                    getClass().getName() + "(" + getPageid()
                                            + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) { // if the first field begins with an
                            // overflowref byte
                            long refps;
                            if (data[start] == -128) { // if slot overflow ref byte
                                // present
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                            } else {
                                refps = getForwardedOid(); // resolve forwarding object
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert (end > start);
                        } // if the first field begins with an overflowref byte
                        fo = start + relative;
                }
            }
            // The prefix is written before the payload so that fo can advance past it to where the
            // text or id begins.
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                    // An existing out-of-line string is refilled under the same id by
                    // repackBigString, so the 8 id bytes already in the slot stay valid and are
                    // not rewritten.
                    if (wasBigString != 0) {
                        repackBigString(getSession(),
                                getOwnerId(), wasBigString, value);
                    } else {
                        bigStringId = packBigString(getSession(), getOwnerId(),
                                value);
                        // The page array is fetched again because packBigString runs between the
                        // resize and this write.
                        setBigStringId(slotpage.getDataReadWrite(), fo,
                                bigStringId);
                    }
            } else {
                // Going from out-of-line to inline frees the old storage first, then fetches the
                // array again before the text is written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Checks write authority before the write; setNameRaw, which deserialization uses, writes
     * without the check.
     */
    @Override
    void storeName(String value) {
        checkWriteAuthority();
        writeName(value);
    }

    private void setNameRaw(String value) {
        writeName(value);
    }

    /**
     * Reads the description in the same way readName reads the name, except that a present name
     * (bit 6 clear) is skipped first. Returns null when flag bit 7 is set.
     */
    private String readDescription() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        // Flag bit 7 set means no description bytes are stored.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<7)) != 0) {
            return null;
        }
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            // Skips the name using its prefix size plus payload size; for example, a one-byte
            // prefix and a 5-byte name move fs forward by 6.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        assert (fs < end);
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        // Uses the same out-of-line test as the name: a zero first byte and a nonzero length mean
        // an 8-byte id.
        if (data[fs] == 0 && stringend > fs) {
            assert(stringend-fs==8);
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }
    
    /**
     * Public reader that checks read authority first; getDescriptionRaw skips the check.
     */
    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescription();
    }
    
    private String getDescriptionRaw() {
        return readDescription();
    }

    /**
     * Follows the same resize-and-write steps as writeName, but on the field after the name and
     * with flag bit 7. The name must be skipped each time the position is worked out, including
     * when a missing field is inserted.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = 0;
        int fo = 0;
        int len = 0;
        int flen = 0;
        int oldlen = 0;
        boolean bigString = false;
        int stringlength = 0;
        int stringlengthlength = 0;
        int stringstart = 0;
        int relative = 0;
        long wasBigString = 0;
        long bigStringId = 0;
        // Absent description: bit 7 is cleared so the field counts as present, and oldlen stays 0
        // so the full field is inserted.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) != 0) {
            if (hasRedirect()) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // if the first field begins with an
                        // overflowref byte
                        long refps;
                        if (data[start] == -128) { // if slot overflow ref byte
                            // present
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid(); // resolve forwarding object
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    } // if the first field begins with an overflowref byte
            }
            // Only this flag change runs in this branch, since hasRedirect returns false.
            data[start + flagOffset(data, start)] &= (byte) ~(1<<7);
        } else {
            fs = start;
            fs += nameOffset(data, start);
            if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                    (1<<6)) == 0) {
                // Skips a present name so that fo lands on the description's length prefix.
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            stringlength = unpackInt(data, fo);
            stringlengthlength = packedIntLen(stringlength);
            stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // The old out-of-line id is remembered so it can be reused by repackBigString or
            // freed.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Marks the description absent and then removes the old bytes; if the field was
            // already absent, oldlen is 0 and nothing is removed.
            data[start + flagOffset(data, start)] |= (byte) (1<<7);
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            if (fo == 0) {
                // field did not exist yet, going to enlarge
                fs = start;
                fs += nameOffset(data, start);
                // An absent description is inserted after the name, so the name's length must be
                // skipped here as well.
                if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                        (1<<6)) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fo = fs;
            }
            len = Page.encodedLength(value);
            // Descriptions use the same one-third-of-page limit for out-of-line storage as names.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
                // store string in big string
            } else {
                bigString = false;
            }
            stringlength = len;
            stringlengthlength = packedIntLen(stringlength);
            len = len + stringlengthlength;
            // If the new prefix-plus-payload size is smaller, the surplus bytes are removed at fo;
            // if it is larger, the field is enlarged by the difference below.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                flen = len - oldlen;
                // After a changed array, fo is rebased onto the re-resolved start through its
                // saved offset relative to start.
                if (enlarge(data, slot, fo, flen)) {
                    // data array has changed
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                    getClass().getName() + "(" + getPageid()
                                            + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) { // if the first field begins with an
                            // overflowref byte
                            long refps;
                            if (data[start] == -128) { // if slot overflow ref byte
                                // present
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                            } else {
                                refps = getForwardedOid(); // resolve forwarding object
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert (end > start);
                        } // if the first field begins with an overflowref byte
                        fo = start + relative;
                }
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                    // An existing id is refilled in place, so the slot's id bytes are left
                    // unchanged.
                    if (wasBigString != 0) {
                        repackBigString(getSession(),
                                getOwnerId(), wasBigString, value);
                    } else {
                        bigStringId = packBigString(getSession(), getOwnerId(),
                                value);
                        // A new id is written into a freshly fetched array, because packBigString
                        // can run after the resize.
                        setBigStringId(slotpage.getDataReadWrite(), fo,
                                bigStringId);
                    }
            } else {
                // The old out-of-line text is freed when the new description fits inline.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Checks write authority before changing the description.
     */
    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    private void setDescriptionRaw(String value) {
        writeDescription(value);
    }

    /**
     * Reads the index base with lock type 0; loadSerialIndexBase uses lock type 2 instead.
     */
    private IndexBase readIndex() {
        return readIndexLocked(0);
    }

    /**
     * Walks past the header and any present strings to reach the index-base pointer, then decodes
     * it; no authority check is made here.
     */
    private IndexBase readIndexLocked(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        // Skips the name if flag bit 6 is clear.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips the description if flag bit 7 is clear.
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        assert (fs < end);
        // The pointer is a packed encoded diff, and 0 means there is no index base.
        long encoded = unpackLong(data, fs);
        if (encoded == 0) {
            return null;
        } else {
            // The target is found by adding the decoded diff to this object's own page-and-slot,
            // so the stored value depends only on the distance between the two objects.
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The target page is taken through getDataWithLock with the caller's lock type before
            // the wrapper is built; the array that call returns is not used.
            idpage.getDataWithLock(lockType);
            return IndexBase.newIndexBase(idpage, idslot);
        }
    }

    /**
     * Checks read authority and then reads with lock type 0.
     */
    @Override
    public IndexBase loadIndexBase() {
        checkReadAuthority();
        return readIndex();
    }

    private IndexBase readIndexRaw() {
        return readIndex();
    }

    /**
     * Reads with lock type 2 and makes no authority check.
     */
    @Override
    IndexBase loadSerialIndexBase() {
        return readIndexLocked(2);
    }
    
    /**
     * Rewrites the index-base pointer. null stores 0; any other value stores getAbsDiff of its
     * distance from this object, and the field is resized when the packed length changes.
     */
    private void writeIndex(IndexBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = 0;
        int fo = 0;
        int len = 0;
        int flen = 0;
        int oldlen = 0;
        fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fo = fs;
        assert (fo < end);
        // Measures the current packed pointer so that only the difference in byte length is
        // inserted or removed.
        oldlen = packedLongLen(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The assert rules out the object pointing to itself.
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        len = packedLongLen(encoded);
        // If the new encoding packs into fewer bytes, the surplus is removed; if into more, the
        // field grows by the difference; if the lengths are equal, it is overwritten in place.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            flen = len - oldlen;
            // After enlarge reports a changed array, fo is recomputed from its offset relative to
            // the freshly read start.
            if (enlarge(data, slot, fo, flen)) {
                // data array has changed
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // if the first field begins with an
                        // overflowref byte
                        long refps;
                        if (data[start] == -128) { // if slot overflow ref byte
                            // present
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid(); // resolve forwarding object
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    } // if the first field begins with an overflowref byte
                    fo = start + relative;
            }
        }
        packLong(data, fo, encoded);
    }

    /**
     * Checks write authority and then stores the index-base pointer.
     */
    @Override
    void assignIndexBase(IndexBase value) {
        checkWriteAuthority();
        writeIndex(value);
    }

    private void setIndexRaw(IndexBase value) {
        writeIndex(value);
    }

    /**
     * Reads the owner-node pointer, which lies one packed long past the index base. It is decoded
     * the same way as in readIndexLocked but takes no page lock.
     */
    private DomLibraryChild readNode() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips the index-base pointer by its packed length.
        fs += packedLongLen(data, fs);
        assert (fs < end);
        long encoded = unpackLong(data, fs);
        // 0 encodes no owner node.
        if (encoded == 0) {
            return null;
        } else {
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return DomLibraryChild.newDomLibraryChild(idpage, idslot);
        }
    }

    /**
     * Checks read authority first; readNodeUnchecked returns the same value without the check.
     */
    @Override
    public DomLibraryChild getOwnerDocument() {
        checkReadAuthority();
        return readNode();
    }

    private DomLibraryChild readNodeUnchecked() {
        return readNode();
    }

    /**
     * Works like writeIndex, but for the owner-node pointer, which is found after the strings and
     * the index-base pointer.
     */
    private void writeNode(DomLibraryChild value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = 0;
        int fo = 0;
        int len = 0;
        int flen = 0;
        int oldlen = 0;
        fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips the index-base pointer so that fo lands on the owner-node pointer.
        fs += packedLongLen(data, fs);
        fo = fs;
        assert (fo < end);
        oldlen = packedLongLen(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The assert rules out a self-reference before the diff is encoded.
            assert (diff != 0) : diff;
            encoded = getAbsDiff(diff);
        }
        len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            flen = len - oldlen;
            // After a changed array, the record is resolved again and fo is rebased onto its
            // offset relative to start.
            if (enlarge(data, slot, fo, flen)) {
                // data array has changed
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // if the first field begins with an
                        // overflowref byte
                        long refps;
                        if (data[start] == -128) { // if slot overflow ref byte
                            // present
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid(); // resolve forwarding object
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    } // if the first field begins with an overflowref byte
                    fo = start + relative;
            }
        }
        packLong(data, fo, encoded);
    }

    /**
     * Checks write authority and then stores the owner-node pointer.
     */
    @Override
    void attach(DomLibraryChild value) {
        checkWriteAuthority();
        writeNode(value);
    }

    private void setNodeRaw(DomLibraryChild value) {
        writeNode(value);
    }

    /**
     * Returns the options int, the packed int that follows the two pointers.
     */
    private int readSequence() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips both packed pointers in turn, index base first and then owner node.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert (fs < end);
        return unpackInt(data, fs);
    }
    
    /**
     * Checks read authority and then returns the options value.
     */
    @Override
    int getRawOptions() {
        checkReadAuthority();
        return readSequence();
    }
    
    private int readSequenceRaw() {
        return readSequence();
    }

    /**
     * Rewrites the options int and resizes the field when the packed length of the new value
     * differs from the old.
     */
    private void writeSequence(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = 0;
        int fo = 0;
        int len = 0;
        int flen = 0;
        int oldlen = 0;
        fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
            (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;
        assert (fo < end);
        // The old packed length is read from the bytes, so a value needing more bytes grows the
        // field and one needing fewer shrinks it.
        oldlen = packedIntLen(data, fo);
        len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            flen = len - oldlen;
            if (enlarge(data, slot, fo, flen)) {
                // data array has changed
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + "(" + getPageid()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // if the first field begins with an
                        // overflowref byte
                        long refps;
                        if (data[start] == -128) { // if slot overflow ref byte
                            // present
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid(); // resolve forwarding object
                        }
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    } // if the first field begins with an overflowref byte
                    fo = start + relative;
            }
        }
        packInt(data, fo, value);
    }

    /**
     * Checks write authority and then stores the options value.
     */
    @Override
    void setRawOptions(int value) {
        checkWriteAuthority();
        writeSequence(value);
    }
    
    private void setSequenceRaw(int value) {
        writeSequence(value);
    }

    /**
     * Returns the capacity of the slot-reference array, the packed int after the options. This
     * package-level reader makes no interrupt or authority check.
     */
    int readCapacity() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Skips the options int to reach the capacity.
        fs += packedIntLen(data, fs);
        return unpackInt(data, fs);
    }

    /**
     * Grows the slot-reference array by 32 entries. It reads the capacity and root, lets
     * extendArrayCapacity build the larger structure, resolves the record again, and rewrites
     * capacity and root with the field resized to fit.
     */
    private void growCapacity() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        // The capacity's packed size is kept so the root that follows it can be read and the old
        // field size computed.
        int capacitylen = packedIntLen(data, fs);
        long rootdiff = unpackLong(data, fs + capacitylen);
        // A stored root diff of 0 means no array exists yet, so root stays 0 instead of being
        // decoded.
        long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
        // Grows in fixed steps of 32: capacity 0 becomes 32, and 32 becomes 64.
        int newcapacity = capacity + 32;
        // The field's offset from start is saved because extendArrayCapacity runs next and the
        // record is found again afterwards.
        int rel = fs - start;
        long newroot = extendArrayCapacity(capacity, root);
        // The record is located afresh after extendArrayCapacity, the same way it was before that
        // call, including any redirect.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        // Rebases the field position onto the freshly read start.
        fs = start + rel;
        // The new root is stored as a diff from this object, the same form the readers decode with
        // getRelDiff.
        long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
        // The old field size covers both the capacity and the root; the new size is compared
        // against it so the two are rewritten together.
        int oldlen = capacitylen + packedLongLen(rootdiff);
        int newcapacitylen = packedLongLen(newcapacity);
        int len = newcapacitylen + packedLongLen(newrootdiff);
        if (len < oldlen) {
            shrinkObject(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            int flen = len - oldlen;
            // When enlarge replaces the array, the capacity position is rebuilt from its offset
            // relative to start.
            if (enlarge(data, slot, fs, flen)) {
                // data array has changed
                        int relative = fs - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                    getClass().getName() + "(" + getPageid()
                                            + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) { // if the first field begins with an
                            // overflowref byte
                            long refps;
                            if (data[start] == -128) { // if slot overflow ref byte
                                // present
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                            } else {
                                refps = getForwardedOid(); // resolve forwarding object
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert (end > start);
                        } // if the first field begins with an overflowref byte
                        fs = start + relative;
            }
        }
        // The capacity is written first, and the root is written right after it at the capacity's
        // new packed length.
        packInt(data, fs, newcapacity);
        packLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Calls growCapacity until the capacity reaches the request. A request of 70 from capacity 0
     * takes three calls (32, 64, 96) and leaves capacity 96; a request at or below the current
     * capacity does nothing.
     */
    void ensureCapacity(int capacity) {
        while (readCapacity() < capacity) {
            growCapacity();
        }
    }

    /**
     * Returns the reference at index from the packed array, using the stored capacity and decoded
     * root. No authority or interrupt check is made.
     */
    @SuppressWarnings("unused")
    SlotCursor getArrayEntry(int index) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert (fs < end);
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        // An id of 0 from getPackedArrayEntry means the entry is empty, and null is returned.
        long id =  getPackedArrayEntry(capacity, root, index);
        if (id == 0) {
            return null;
        }
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The id is used directly as page-and-slot, with no relative decoding, unlike the pointer
        // fields.
        return SlotCursor.newReference(idpage, idslot);
    }
    
    /**
     * Stores the page-and-slot of value at index, or 0 for null. The record is only read here,
     * with getDataReadOnly, to find capacity and root; the entry is passed to setPackedArrayEntry.
     * deserializeFields calls ensureCapacity before setting entries.
     */
    @SuppressWarnings("unused")
    void setArrayEntry(int index, SlotCursor value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert (fs < end);
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }

        long id;
        if (value == null) {
            id=0;
        } else {
            id = value.getPageAndSlot();
        }
        setPackedArrayEntry(capacity, root, index, id);
    }

    /**
     * Finds the array's capacity and root in the record and passes them to deleteArrayNodes.
     */
    private void deleteArrayNodesInternal() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert (fs < end);
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        deleteArrayNodes(capacity, root);
    }
    
    /**
     * Frees the out-of-line storage of the name and description when they have any. Each field is
     * checked only when its absence bit is clear, and the name is skipped before the description
     * is examined.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Find and delete any big strings:
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        // The scan starts at the first field, which is the name's length prefix.
        int fs = start + nameOffset(data, start);
        {
            if (!lacksHeaderFlag(data, start)
                    && (data[start + flagOffset(data, start)] & (1<<6)) == 0) {
                int stringstart = fs;
                assert (fs < end);
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert (stringstart <= end);
                // Uses the same out-of-line test as the readers: a zero first payload byte and a
                // nonzero length.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert (stringlength == 8) : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
        // Moves past the name, if present, so that fs reaches the description's prefix.
        if (!lacksHeaderFlag(data, start)
                && (data[start + flagOffset(data, start)] & (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        {
            if (!lacksHeaderFlag(data, start)
                    && (data[start + flagOffset(data, start)] & (1<<7)) == 0) {
                int stringstart = fs;
                assert (fs < end);
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert (stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert (stringlength == 8) : stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        }
    }
    
    /**
     * Deletes the nodes of the array held by this object.
     */
    @Override
    protected void deleteAnyArrayNodes() {
        deleteArrayNodesInternal();
    }
    
    /**
     * Calls flush on this page, then opens the page with the same id through the given session and
     * wraps the same slot. No record bytes are copied here.
     */
    public SelectedElementNameIndex cloneRecord(Session session) {
        Page origPage = this.getPage();

        // flush the page contents 
        origPage.flush();

        Page clonePage = session.getPage(origPage.getPageId());
        return fromPage(clonePage, this.getSlot());
    }

    /**
     * Writes the fields in record order: the three header bytes, the name and description as UTF-8
     * (out-of-line text through serializeBigString), the raw packed options bytes, the capacity as
     * an int, and one object per array entry. The two pointers are read only to skip them.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,
            SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        // flag bytes
        if (!isTypeOmitted(data, start)) {
            // The type byte is copied as stored, and each copied header byte advances fs.
            int value = data[fs];
            serializer.writeByte((byte)value);
            fs++;
        }
        // The flag byte is copied so that deserializeFields can tell which strings follow.
        if (!lacksHeaderFlag(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte)value);
            fs++;
        }
        // The third header byte is copied because lacksTrailer returns false.
        if (!lacksTrailer(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte)value);
            fs++;
        }
        // NameInternal
        if (!lacksHeaderFlag(data, start)
                && (data[start + flagOffset(data, start)] & (1<<6)) == 0) {
            assert (fs < end);
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert (fs <= end);
            // An out-of-line string is written as its full text, not its id, so the stream does
            // not depend on this page's storage.
            if (data[fs] == 0 && len > 0) {
                assert(len==8);
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            // Advancing by len skips the stored payload: the 8-byte id for an out-of-line string,
            // or the inline text.
            fs += len;
        }
        // description
        if (!lacksHeaderFlag(data, start)
                && (data[start + flagOffset(data, start)] & (1<<7)) == 0) {
            assert (fs < end);
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert (fs <= end);
            if (data[fs] == 0 && len > 0) {
                assert(len==8);
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            fs += len;
        }
        // index base and owner node pointers are skipped
        long indexBaseRef = unpackLong(data, fs);
        fs += packedLongLen(indexBaseRef);
        // The owner-node pointer is decoded only to learn its packed length.
        long ownerNodeRef = unpackLong(data, fs);
        fs += packedLongLen(ownerNodeRef);
        // OptionsInternal
        assert (fs < end);
        // The options are copied as their packed bytes rather than as a decoded int.
        int len = packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        // array entries
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(capacity);
        long rootdiff = unpackLong(data, fs);
        fs += packedLongLen(rootdiff);
        // A root diff of 0 means no array nodes, and root stays 0.
        long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
        serializer.writeInt(capacity);
        // Writes capacity entries; an empty entry becomes a null object.
        for (int i=0; i<capacity; i++) {
            long id = getPackedArrayEntry(capacity, root, i);
            SlotCursor object;
            if (id==0) {
                object = null;
            } else {
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                object = SlotCursor.newReference(idpage, idslot);
            }
            serializer.writeObject(object);
        }
        serializePostProcess(serializer);
        return stack;
    }
    
    /**
     * Rebuilds a record from the stream. It reads the three header bytes, allocates a minimal
     * slot, copies the header, then fills each field through the raw setters, which enlarge the
     * slot as needed. The array is sized with ensureCapacity before its entries are set.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,
            DeserializeStep stack) throws IOException {
        byte[] flags = new byte[3];
        // bytepos maps header index i to byte i, so flags[bytepos[1]] is the flag byte holding the
        // absence bits.
        int[] bytepos = new int[3];
        {
            int indexNumber = 0;
            byte flag = deserializer.readByte();
            bytepos[indexNumber] = 0;
            flags[indexNumber] = flag;
        }
        {
            int indexNumber = 1;
            byte flag = deserializer.readByte();
            bytepos[indexNumber] = 1;
            flags[indexNumber] = flag;
        }
        {
            int indexNumber = 2;
            byte flag = deserializer.readByte();
            bytepos[indexNumber] = 2;
            flags[indexNumber] = flag;
        }
        Session session = deserializer.getSession();

        /*
         * Use local variable to count the size of the object
         */

        int len = 3;

        // field: NameInternal
        if ((flags[bytepos[1]]&(1<<6))==0) {
            // One byte is reserved for each present string; writeName and writeDescription grow
            // the field to its real size afterwards.
            len++;
        }

        // field: description
        if ((flags[bytepos[1]]&(1<<7))==0) {
            len++;
        }

        len++; // index base pointer
        len++; // owner node pointer
        len++; // space for packed int OptionsInternal

        // array capacity and root
        len += 2;

        StoredObject owner = deserializer.currentOwner();
        // The new object is placed in the page of the owner that the deserializer currently
        // reports.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // copy flag bytes
        for (int i = 0; i < 3; i++) {
            // Copying the flags before the setters run lets the setters find each string field as
            // present or absent, exactly as serialized.
            data[start + i] = flags[i];
        }

        // Must come before the raw setters, because they find the record through getPage and
        // getSlot.
        setPageAndSlot(page, slot);

        // NameInternal
        if ((flags[bytepos[1]]&(1<<6))==0) {
            String value = deserializer.readString();
            // Uses the raw setter, so no write authority check is made while restoring.
            setNameRaw(value);
        }
        // description
        if ((flags[bytepos[1]]&(1<<7))==0) {
            String value = deserializer.readString();
            setDescriptionRaw(value);
        }
        // OptionsInternal
        {
            int value = deserializer.readInt();
            // Options are read as an int and written through writeSequence, which resizes the
            // placeholder byte to the packed length.
            setSequenceRaw(value);
        }
        // array entries
        {
            int capacity = deserializer.readInt();
            // The array is grown to at least the serialized capacity, in steps of 32, before any
            // entry is set.
            ensureCapacity(capacity);
            for (int i=0; i<capacity; i++) {
                int type = deserializer.readByte();
                // A type byte of -128 marks an empty entry, which is left unset.
                if (type != (byte)-128) {
                    // An empty typed reference is created for readObject to fill before it is
                    // stored at index i.
                    SlotCursor object = SlotCursor.newTypedReference(null, 0, type);
                    deserializer.readObject(object);
                    setArrayEntry(i, object);
                }
            }
        }
        deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Collects everything this record refers to: the index base and owner node through the
     * unchecked readers, the nodes of the packed array, each array entry, and then
     * addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen,
            Collection<StoredObject> objectsToProcess) {
        {
            IndexBase indexBase = readIndexRaw();
            addReference(seen, objectsToProcess, indexBase);
        }
        {
            DomLibraryChild ownerNode = readNodeUnchecked();
            addReference(seen, objectsToProcess, ownerNode);
        }
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) { // if the first field begins with an
            // overflowref byte
            long refps;
            if (data[start] == -128) { // if slot overflow ref byte present
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid(); // resolve forwarding object
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        } // if the first field begins with an overflowref byte
        int fs = start; // field start
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start + flagOffset(data, start)] & 
                (1<<7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert (fs < end);
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        // Adds the array's own nodes before the objects the entries point to.
        addPackedArrayNodes(seen, capacity, root);
            // Each getArrayEntry call walks the record again from the slot directory to find
            // capacity and root.
            for (int i = 0; i < capacity; i++) {
                SlotCursor slotObject = getArrayEntry(i);
                addReference(seen, objectsToProcess, slotObject);
            }
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }
    
    /**
     * Delegates to cloneRecord, which re-wraps the same page id and slot in the given session.
     */
    @Override
    public ElementNameIndex copyTo(Session session) {
        return cloneRecord(session);
    }

    /**
     * Returns the same kind of re-wrapped record as copyTo.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return cloneRecord(session);
    }

}
