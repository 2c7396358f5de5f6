/*
 * Stores and edits one index record inside a page slot. The record holds three header bytes (a
 * type, a flag byte and a third byte), then an optional name string, an optional description
 * string, two relative object references and a packed int options value. Each accessor first
 * resolves the slot to its current bytes, following a forwarding marker in the first byte when
 * there is one. It then walks past the earlier variable-length fields to reach its own. Writers
 * resize their field in place with shrinkObject or enlarge, and if enlarge moves the record they
 * re-resolve it and rebase their offset. Strings longer than a third of the page size are kept
 * outside the record and referenced by an 8-byte big-string id; create builds a fresh record and
 * the serialize hooks stream the same layout.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.DataStreamWriter;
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
 * Persistent index object holding a name, a description, an index reference,
 * a node reference and an options value.
 */
abstract class TypedIndexBase extends ElementIndexBase {
    /**
     * Wraps an existing slot without reading it; the record is resolved lazily by each accessor
     * from the page and slot.
     */
    public static ElementNameIndex at(Page page, int slot) {
        return new ElementNameIndex(page, slot);
    }

    /**
     * Page and slot only go to the superclass; the accessors read them back through getPage and
     * getSlot.
     */
    TypedIndexBase(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * The type argument is not consulted, so the result is the same as at(page, slot).
     */
    public static ElementNameIndex atTyped(Page page, int slot, int type) {
        return new ElementNameIndex(page, slot);
    }

    /**
     * Builds a new record in a slot allocated for the owner's page and returns a handle to it. The
     * description starts out null, one byte is reserved for each reference, and only the type,
     * name and options are written. The length is computed first so allocateObject can reserve the
     * exact size: a 5-byte name and options 2 give len = 3 + packedIntLen(5) + 5 + 1 + 1 +
     * packedIntLen(2).
     */
    public static ElementNameIndex create(DomLibraryChild owner,int Type,String NameInternal,int OptionsInternal){
    	int len = 0;
        Session session = owner.getSession();
        int offsetNameInternal = 0;
        boolean bigNameInternal=false;
        int lengthNameInternal = 0;
        int offsetOptionsInternal = 0;
        // Three header bytes: the type, the flag byte and the byte at lengthOffset.
        len += 1;
        len += 1;
        len += 1;
        if (NameInternal != null) {
            // Names longer than a third of the page are stored outside the record, and only an
            // 8-byte id is kept, so the reserved length becomes 8. For example, if getPageSize()
            // returned 4096 the limit is 1365, and a 2000-byte name reserves packedIntLen(8) + 8
            // bytes.
            lengthNameInternal = Page.encodedLength(NameInternal);
            if (lengthNameInternal > session.getPageSize() / 3) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += packedIntLen(lengthNameInternal);
            // offsetNameInternal is relative to start and points past the length prefix, where the
            // string bytes or the id go.
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // One byte each is reserved for the index reference and the node reference. The
        // description takes no space because it is flagged null further down.
        len += 1;
        len += 1;
        // Options come last, so their offset is fixed once everything before them has been
        // counted.
        offsetOptionsInternal = len;
        len += packedIntLen(OptionsInternal);
        // allocateObject returns a combined page-and-slot value, which getPageFromPS and
        // getSlotFromPS split.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot-table entry found by getOffset holds the record's start offset within the page
        // buffer.
        int start = Page.readUnsignedShort(data, offset);
        {
        // Byte 0 is cleared before the type is OR-ed in. The 0x7f mask keeps the type byte in
        // 0..127, so a record written here never starts with the negative markers -128 or -127
        // that the readers treat as forwarding.
        data[start ]  = 0;
        data[start +typeOffset(data,start)] |=  (Type & 0x7f) << 0;
        // The flag byte starts at 0x3f, which leaves bits 6 and 7 clear, so the name and
        // description count as present until they are flagged below.
        data[start +flagOffset(data,start)] = 0x3f;
        // Set to 0xff; serializeFields later copies this byte out unchanged.
        data[start +lengthOffset(data,start)] = (byte) 0xff;
        if (NameInternal == null) {
            // Bit 6 marks the name null, so readers skip the name entirely. This matches the
            // length computation above, which reserved no bytes for it.
            data[start +flagOffset(data,start)] |= (1 << 6); // name is null
        } else {
            // packInt writes the length prefix at start+3; for a big name the prefix is 8, the
            // size of the id.
            packInt(data, start + nameOffset(data,start), lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageid();
                // packBigString stores the string outside this record under the owner's page id
                // and returns the id to embed.
                long stringId = packBigString(session, ownerId, NameInternal);
                // this may have caused pages to be allocated and in-memory versions of the buffers
                // to be deallocated, so we need to
                // refresh the objectData buffer:
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(data, start + offsetNameInternal, NameInternal);
            }
        }
                        // Bit 7 marks the description null, which matches the fact that no space
                        // was reserved for it.
                        data[start +flagOffset(data,start)] |= (1 << 7);
        packInt(data, start + offsetOptionsInternal, OptionsInternal);
        return new ElementNameIndex(page, slot);}	}

	@Override
	DomLibraryChild newDocumentNode() {
		// The document node is slot 0 of the page whose id is getOwnerId().
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(page, 0);
	}

    /**
     * Offsets within the record, relative to start: type at 0, flags at 1, the third header byte
     * at 2, and the name from 3. The data and start parameters are ignored.
     */
    private static int typeOffset(byte[] data, int start){
        return 0;
    }

    /**
     * Returns false, so serializeFields always copies the type byte.
     */
    private static boolean isTypeOmitted(byte[] data, int start){
        return false;
    }

    private boolean hasLinkedSlot(){
        return false;
    }

    private static int flagOffset(byte[] data, int start){
        return 1;
    }

    /**
     * Returns false, so every null test in this class reduces to checking bit 6 (name) or bit 7
     * (description) of the flag byte.
     */
    private static boolean lacksHeaderFlag(byte[] data, int start){
        return false;
    }

    /**
     * Returns false, so the re-resolve blocks that writeName and writeDescription guard with it
     * are never entered.
     */
    private boolean hasRedirect(){
        return false;
    }

    private static int lengthOffset(byte[] data, int start){
        return 2;
    }

    /**
     * Returns false, so serializeFields always copies the third header byte.
     */
    private static boolean lacksTrailer(byte[] data, int start){
        return false;
    }

    private boolean isEmptyRecord(){
        return false;
    }

    /**
     * The name, the first variable field, begins right after the three header bytes.
     */
    private static int nameOffset(byte[] data, int start){
        return 3;
    }

    /**
     * Resolves the record and returns null when bit 6 is set. Otherwise it decodes the
     * length-prefixed bytes in place, or fetches the big string by id. checkInterrupt is called
     * before any page access.
     */
    private String readName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // getOffset locates the slot-table entry: the two bytes there give the record start, and
        // the two bytes before them give the end.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted range means the slot holds no live object; this is reported as
        // OBJECT_DEAD with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded record. For -128 the target is this
        // object's page-and-slot plus the relative diff packed after the marker; for -127 it comes
        // from getForwardedOid(). All later reads then use the target's page, slot, start and end.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 6 set means the name is null, so there are no bytes to read.
        if (lacksHeaderFlag(data, start) || (data[start +flagOffset(data,start)] & (1 << 6)) != 0) {
            return null;
        }
        int fs = start;
        fs += nameOffset(data, start);
        assert fs < end;
        {
            // The length prefix comes first, and fs moves past it to the string bytes.
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // A non-empty field whose first byte is 0 is read as an 8-byte big-string id. A field
            // of length 0 is always decoded in place.
            if (data[fs] == 0 && stringend > fs) {
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, fs, stringend);
            }
        }
    }

    @Override
    String fetchName() {
        // Read permission is checked first; getNameRaw does the same read without the check.
        checkReadAuthority();
        return readName();
    }

    private String getNameRaw() {
        return readName();
    }

    /**
     * Rewrites or clears the name in place. It resolves the record, then records the old field's
     * offset fo, its total size oldlen and any big-string id. It then either removes the field or
     * resizes it and writes the new value. The description, references and options after the name
     * move with the resize, because readers find them by walking from start.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // fo stays 0 only while no name bytes exist, since a present name always sits at start+3
        // or later; the code tests fo == 0 further down to detect that case.
        int oldlen = 0;
        int fo = 0;
	long wasBigString=0;
        // When the name is currently null, bit 6 is cleared here whatever the new value is; the
        // null branch below sets it again.
        if (lacksHeaderFlag(data, start) || (data[start +flagOffset(data,start)] & (1 << 6)) != 0) {
            if (hasRedirect()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start +flagOffset(data,start)] &= ~(1 << 6);
        } else {
            {
                int fs = start;
                fs += nameOffset(data, start);
                fo = fs;
                assert fo < end;
                int stringlength = unpackInt(data, fo);
                int stringlengthlength = packedIntLen(stringlength);
                int stringstart = fo + stringlengthlength;
                // oldlen counts the prefix plus the bytes; if the prefix takes 1 byte, a 5-byte
                // name gives oldlen 6.
                oldlen = stringlengthlength + stringlength;
                assert stringlength >= 0;
                assert stringstart <= end;
                // An existing out-of-page id is remembered so it can be reused or deleted
                // depending on the new value.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;
	              wasBigString=getBigStringId(data, stringstart);
                }
            }
        }
        // For a null value: set bit 6, remove the old prefix and bytes, then delete any external
        // string. If the name was already null, oldlen is 0 and nothing is removed.
        if (value == null) {
            data[start +flagOffset(data,start)] |= (1 << 6);
            if (oldlen != 0){ {
                    shrinkObject(data, slot, fo, oldlen);
                }	}
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // An absent name is placed at start + nameOffset, the first variable position.
            if (fo == 0) {
                int fs = start;
                fs += nameOffset(data, start);
                fo = fs;
            }
        {
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // This uses the same one-third-of-page rule as create, so a value crossing the limit
            // switches between in-page bytes and an id.
            if (len > getPageSize() / 3) {
                // long strings are stored outside the object, referenced by id
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len is now the full field size including its prefix, so it can be compared directly
            // with oldlen.
            len += stringlengthlength;
                // For example, oldlen 6 and len 4 make shrinkObject remove 2 bytes at fo, while
                // len 9 would make enlarge insert 3.
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    // enlarge returns true when it had to move the record. The old start and data
                    // are then stale, so the record is resolved again (forwarding included) and fo
                    // is rebased using its distance from the old start.
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                // The prefix is written only after resizing, so it lands at the field's final
                // position.
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
	                // When both the old and new values are external, both sizes are the prefix of
	                // 8 plus 8. No resize happened, so the id bytes at fo stay as they were while
	                // repackBigString replaces the stored text.
	                if (wasBigString != 0) {
			    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                    } else {
                    // The new id is written through a fresh getDataReadWrite() because
                    // packBigString may have replaced the page buffer.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // this may have caused pages to be allocated and in-memory versions of the buffers
                    // to be deallocated, so we need to refresh the objectData buffer:
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                    }
                } else {
                    // When switching from external to in-page, the old big string is deleted
                    // first, and data is then refreshed for the same buffer reason before the
                    // bytes are written.
                    if (wasBigString != 0) {
			    deleteBigString(getSession(),getOwnerId(),wasBigString);
			    data=slotpage.getDataReadWrite();
		    }
                    Page.writeString(data, fo, value);
                }
            }	}
    }

    @Override
    void storeName(String value) {
        // Write permission is checked before any byte changes.
        checkWriteAuthority();
        writeName(value);
    }

    /**
     * Write without an authority check; deserializeFields uses it.
     */
    private void setNameRaw(String value) {
        writeName(value);
    }

    /**
     * Same as readName but for bit 7, after stepping over the name when it is present.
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (lacksHeaderFlag(data, start) || (data[start +flagOffset(data,start)] & (1 << 7)) != 0) {
            return null;
        }
        int fs = start;
        fs += nameOffset(data, start);
        // Skips the name: packedIntLen(data, fs) gives the prefix size at fs and unpackInt gives
        // the byte count, e.g. 1 + 5 = 6 bytes.
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        assert fs < end;
        {
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // The same big-string test as for the name.
            if (data[fs] == 0 && stringend > fs) {
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, fs, stringend);
            }
        }
    }

    @Override
    public String getDescription() {
        // Read permission is checked first; getDescriptionRaw skips the check.
        checkReadAuthority();
        return readDescription();
    }

    private String getDescriptionRaw() {
        return readDescription();
    }

    /**
     * Mirrors writeName for the description: bit 7 is its null flag and fo lies after the name
     * field. Every offset computation therefore skips the name's current size first; after a move
     * the saved distance from start is used instead.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int fo = 0;
	long wasBigString=0;
        if (lacksHeaderFlag(data, start) || (data[start +flagOffset(data,start)] & (1 << 7)) != 0) {
            if (hasRedirect()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Bit 7 is cleared whatever the new value is; the null branch sets it again.
            data[start +flagOffset(data,start)] &= ~(1 << 7);
        } else {
            {
                int fs = start;
                fs += nameOffset(data, start);
                if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fo = fs;
                assert fo < end;
                int stringlength = unpackInt(data, fo);
                int stringlengthlength = packedIntLen(stringlength);
                int stringstart = fo + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                assert stringlength >= 0;
                assert stringstart <= end;
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;
	              wasBigString=getBigStringId(data, stringstart);
                }
            }
        }
        if (value == null) {
            // Bit 7 marks the description null, and its old bytes are then removed.
            data[start +flagOffset(data,start)] |= (1 << 7);
            if (oldlen != 0){ {
                    shrinkObject(data, slot, fo, oldlen);
                }	}
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // An absent description goes directly after the name field, or at start+3 when the
            // name is null.
            if (fo == 0) {
                int fs = start;
                fs += nameOffset(data, start);
                if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fo = fs;
            }
        {
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                // long strings are stored outside the object, referenced by id
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    // If enlarge moved the record, it is re-resolved and fo is rebased exactly as
                    // in writeName.
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString) {
	                // Both external: the id bytes stay where they are and only the stored text is
	                // replaced.
	                if (wasBigString != 0) {
			    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                    } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // this may have caused pages to be allocated and in-memory versions of the buffers
                    // to be deallocated, so we need to refresh the objectData buffer:
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                    }
                } else {
                    // Old external string deleted, then data refreshed before writing in place.
                    if (wasBigString != 0) {
			    deleteBigString(getSession(),getOwnerId(),wasBigString);
			    data=slotpage.getDataReadWrite();
		    }
                    Page.writeString(data, fo, value);
                }
            }	}
    }

    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    private void setDescriptionRaw(String value) {
        writeDescription(value);
    }

    /**
     * Uses lock type 0; loadSerialIndexBase passes 2. Both values go straight to getDataWithLock.
     */
    private IndexBase readIndex() {
        return readIndexLocked(0);
    }

    /**
     * Walks past the name and description, reads the packed long index reference, and turns it
     * into an IndexBase. A packed value of 0 means null. Otherwise the target is this object's
     * getPageAndSlot() plus getRelDiff(packed). The target page's data is fetched with the given
     * lock type before the handle is built.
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        assert fs < end;
        {
                long packed = unpackLong(data, fs);
                if (packed == 0) return null;
                long diff = getRelDiff(packed);
                // The diff is added to this object's own page-and-slot value, not to the forwarded
                // location the bytes were read from.
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                // The returned data is not used; only the call is made before the handle is built.
                idpage.getDataWithLock(lockType);
                return IndexBase.newIndexBase(idpage, idslot);	}
    }

    @Override
    public IndexBase loadIndexBase() {
        // Read permission is checked, then the reference is read with lock type 0.
        checkReadAuthority();
        return readIndex();
    }

    private IndexBase readIndexRaw() {
        return readIndex();
    }

    @Override
    IndexBase loadSerialIndexBase() {
        return readIndexLocked(2);
    }

    /**
     * Stores the index reference as getAbsDiff of the target's page-and-slot minus this object's.
     * Packed 0 is reserved for null, so the diff must not be 0. For example, this object at 1000
     * and the target at 1040 store getAbsDiff(40).
     */
    private void setIndexRaw(IndexBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        {
            int fo = fs;
                assert fo < end;
            // The old packed size is measured from the bytes at fo, before the new value is
            // encoded.
            int oldlen = packedLongLen(data, fo);
                // null possible
                long packed;
                if (value == null) {
                    packed = 0;
                } else {
                    long diff = value.getPageAndSlot() - getPageAndSlot();
                    assert diff != 0 : diff;
                    packed = getAbsDiff(diff);
                }
                // packedLongLen(packed) can differ from oldlen. The field grows or shrinks first
                // so the node reference and options after it stay correctly placed.
                int len = packedLongLen(packed);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, packed);
            }
    }

    @Override
    void assignIndexBase(IndexBase value) {
        // Write permission is checked before the reference is rewritten.
        checkWriteAuthority();
        setIndexRaw(value);
    }

    private void setIndexRawChecked(IndexBase value) {
        setIndexRaw(value);
    }

    /**
     * The node reference is the fourth variable field, after the name, description and index
     * reference. It uses the same relative decoding as readIndexLocked but does not lock the
     * target page.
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips the index reference; packedLongLen(data, fs) measures the packed long stored at
        // fs.
        fs += packedLongLen(data, fs);
        assert fs < end;
        {
                long packed = unpackLong(data, fs);
                // A packed 0 means no node.
                if (packed == 0) return null;
                long diff = getRelDiff(packed);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                return DomLibraryChild.newDomLibraryChild(idpage, idslot);	}
    }

    @Override
    public DomLibraryChild getOwnerDocument() {
        checkReadAuthority();
        return readNode();
    }

    private DomLibraryChild readNodeUnchecked() {
        return readNode();
    }

    /**
     * Same resize-and-write scheme as setIndexRaw, one field later: the index reference is skipped
     * first.
     */
    private void writeNode(DomLibraryChild value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Skips the index reference so fs reaches the node reference.
        fs += packedLongLen(data, fs);
        {
            int fo = fs;
                assert fo < end;
            int oldlen = packedLongLen(data, fo);
                // null possible
                long packed;
                if (value == null) {
                    packed = 0;
                } else {
                    // Non-zero diff rule as for the index reference, since 0 encodes null.
                    long diff = value.getPageAndSlot() - getPageAndSlot();
                    assert diff != 0 : diff;
                    packed = getAbsDiff(diff);
                }
                int len = packedLongLen(packed);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, packed);
            }
    }

    @Override
    void attach(DomLibraryChild value) {
        checkWriteAuthority();
        writeNode(value);
    }

    private void setNodeRaw(DomLibraryChild value) {
        writeNode(value);
    }

    /**
     * The options int is the last field: it is reached after the name and description (when
     * present) and both references, then unpacked.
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // Two packed longs: the index reference, then the node reference.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
            assert fs < end;
            return unpackInt(data, fs);
        }

    @Override
    int getRawOptions() {
        checkReadAuthority();
        return readSequence();
    }

    private int readSequenceRaw() {
        return readSequence();
    }

    /**
     * Resizes the last field to packedIntLen(value) before packing. Nothing follows it, but the
     * record's size still changes.
     */
    private void writeSequence(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += nameOffset(data, start);
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
            int fo = fs;
                assert fo < end;
            // The old encoded size is measured in place, so, e.g., a 1-byte old value and a 2-byte
            // new one make enlarge insert 1 byte.
            int oldlen = packedIntLen(data, fo);
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen - len);
                } else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len - oldlen)) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                packInt(data, fo, value);
        }

    @Override
    void setRawOptions(int value) {
        checkWriteAuthority();
        writeSequence(value);
    }

    private void setSequenceRaw(int value) {
        writeSequence(value);
    }

    /**
     * Walks the name and description and deletes any out-of-page strings they reference under the
     * owner's id; in-page strings need no action. The record's own bytes are not changed.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        {
            int fs = start + nameOffset(data, start);
            if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
            {{
                // varying field: name
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                // Only a non-empty field starting with 0 holds an id, the same test the readers
                // use.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8: stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }	}
            }
            // Steps past the name so fs reaches the description.
            if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
            {{
                // varying field: description
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8: stringlength;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }	}
            }
        }
    }

    /**
     * The source page is flushed before the other session loads the page with the same id, and the
     * slot number is reused as it is.
     */
    public ElementNameIndex copyTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return at(clonePage, getSlot());
    }

    /**
     * Writes the three header bytes, then each present string as either its in-page UTF-8 bytes or
     * the big string's content. It then skips both references and copies the packed options bytes
     * raw. The stack frame is returned unchanged.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // copy the three header bytes
        int fs = start;
        // Because these predicates return false, all three header bytes are written in order, and
        // deserializeFields reads exactly three.
        if (!isTypeOmitted(data, start)) {
            int value = (int) data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!lacksHeaderFlag(data, start)) {
            int value = (int) data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!lacksTrailer(data, start)) {
            int value = (int) data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        // The name is written only when bit 6 is clear, so the stream's flag byte tells the reader
        // whether a string follows.
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 6)) == 0) {
        // write varying-size field
        {
            {
                assert fs < end;
                int len = unpackInt(data, fs);
                fs += packedIntLen(len);
                assert fs <= end;
                // A big string is streamed through serializeBigString, but fs still advances by 8
                // to pass the id.
                if (data[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }	}
        }
        // The description is written only when bit 7 is clear.
        if (!lacksHeaderFlag(data, start) && (data[start +flagOffset(data,start)] & (1 << 7)) == 0) {
        // write varying-size field
        {
            {
                assert fs < end;
                int len = unpackInt(data, fs);
                fs += packedIntLen(len);
                assert fs <= end;
                if (data[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }	}
        }
        // skip the two references, then copy the packed options value
        {
            // Both references are stepped over and not written to the stream.
            long packed = unpackLong(data, fs);
            fs += packedLongLen(packed);
        {
            long packed1 = unpackLong(data, fs);
            fs += packedLongLen(packed1);
        {
            {
                assert fs < end;
                // packedIntLen(data, fs) gives the encoded size, so the options bytes go out
                // exactly as stored.
                int len = packedIntLen(data, fs);
                serializer.writeRawBytes(data, fs, len);
            }	}	}	}
        serializePostProcess(serializer);
		return stack;}

    /**
     * Rebuilds a record from the stream: three header bytes, then the strings whose flag bits are
     * clear, then the options int. It allocates a minimal record first and lets the raw setters
     * grow each field to its real size.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // bytepos holds where each header byte belongs (0, 1 and 2 from the offset helpers), so
        // flags[bytepos[1]] is the flag byte.
        byte[] flags = new byte[3];
        int[] bytepos = new int[3];
        byte firstByte = deserializer.readByte();
        bytepos[0] = typeOffset(flags, 0);
        flags[0] = firstByte;
        byte secondByte = deserializer.readByte();
        bytepos[1] = flagOffset(flags, 1);
        flags[1] = secondByte;
        byte thirdByte = deserializer.readByte();
        bytepos[2] = lengthOffset(flags, 2);
        flags[2] = thirdByte;
        // here we allocate a seperate small object
        // and copy the raw bytes into it.
        int len = 0;
        Session session = deserializer.getSession();
        // Initial size: 3 header bytes, one byte per present string, and one byte each for the two
        // references and the options. Both strings present gives 3 + 1 + 1 + 3 = 8.
        len += 3;
        // A clear bit means the string is present and gets a one-byte placeholder.
        len += (((flags[bytepos[1]] & (1 << 6)) == 0) ? 1 : 0); //varying array
        len += (((flags[bytepos[1]] & (1 << 7)) == 0) ? 1 : 0); //varying array
        len += 1;
        len += 1;
        len += 1;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The header bytes are copied in before any setter runs, so the setters see the streamed
        // null flags.
        for (int i = 0; i < 3; i++) {
            data[start +bytepos[i]] = flags[i];
        }
        // Binds this object to the new slot, because the raw setters locate the record through
        // getPage and getSlot.
        setPageAndSlot(page, slot);
        // With bit 6 clear, writeName takes the present-field branch and reads the reserved byte
        // as the old prefix before resizing. The name must come before the description, whose
        // offset is found by skipping the name.
        if ((flags[bytepos[1]] & (1 << 6)) == 0) {
            String value = deserializer.readString();
            setNameRaw(value);
        }
        if ((flags[bytepos[1]] & (1 << 7)) == 0) {
            String value = deserializer.readString();
            setDescriptionRaw(value);
        }
        {
            // Options are read last; the two reference fields are not read from the stream in this
            // method.
            int value = deserializer.readInt();
            setSequenceRaw(value);
        }
        deserializePostProcess(deserializer);
        return stack;
	}

	/**
	 * Reports the index and node references through addReference, using the readers that skip
	 * authority checks (each yields null for a packed 0), then adds further references via
	 * addNonXodObjectReferences.
	 */
	@Override
	public void addAllReferences(Set<Long> seen,
			Collection<StoredObject> objectsToProcess) {
		{
			IndexBase object = readIndexRaw();
			addReference(seen, objectsToProcess, object);
		}
		{
			DomLibraryChild object = readNodeUnchecked();
			addReference(seen, objectsToProcess, object);
		}
		addNonXodObjectReferences(seen, objectsToProcess);
	}

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Cloning is the same page-and-slot copy as copyTo.
        return copyTo(session);
    }
}
