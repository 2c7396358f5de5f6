/*
 * Reads and writes one version-space record kept in a slot of a page: a flag byte, an optional
 * name, and then two packed references to the heads of a branch list and a version list. Each
 * accessor first resolves the slot and follows a forwarding marker if the record has moved. It
 * then walks the fields in order, so where a field sits depends on the lengths of all the fields
 * before it. Setters resize the record in place, and when the record has to grow they find its
 * location again before writing. Public getters and setters check read or write authority, while
 * the Unprotected variants skip that check for deserialization and reference walking.
 */
package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent storage of a version space: an optional name, the head of its
 * branch list and the head of its version list.
 */
abstract class VersionSpaceStore extends StoredObject {
    /**
     * Wraps an existing record at the given page and slot; nothing is read or allocated here.
     */
    VersionSpaceStore(Page thispage, int thisslot) {
        super(thispage, thisslot);
    }

    /**
     * Factory that builds a VersionSpace view over an existing slot without touching its bytes.
     */
    public static VersionSpace newVersionSpace(Page thispage, int thisslot) {
        return new VersionSpace(thispage, thisslot);
    }

    public static VersionSpace newVersionSpace(Page thispage, int thisslot, int exposedConstr) {
        return new VersionSpace(thispage, thisslot);
    }

    /**
     * Allocates a new record on the owner's page and fills in the flag byte and the name. A null
     * Name is stored only as a flag bit with no length or bytes. The size is computed before
     * allocation, so it must match exactly what is written afterwards.
     */
    public static VersionSpace createVersionSpace(DomBasicLibraryChild owner,
                                                  String Name) {
        Session session = owner.getSession();

        // The running size doubles as the offset of each field in turn: the flag byte takes offset
        // 0, so the first field begins at 1.
        int size = 1; // flag byte
        int offsetName = size;
        boolean bigName = false;
        int lengthName = 0;
        int offsetlengthName = size;
        // A non-null name adds a packed length plus its bytes; a null name adds nothing, and the
        // list heads follow the flag byte directly.
        if (Name != null) {
            lengthName = Page.encodedLength(Name);
            // A name longer than half a page is not stored inline; only an eight-byte big-string
            // id is reserved. For example, with a 4096-byte page a name that encodes to 3000 bytes
            // exceeds 2048 and takes 8 bytes here.
            if (lengthName > session.getPageSize()/2) {
                bigName = true;
                lengthName = 8;
            }
            size += packedIntLen(lengthName);
            offsetName = size;
            size += lengthName;
        }
        // One byte is reserved for each list head; the setters later grow these fields with
        // enlarge when a longer packed value has to be stored.
        int offsetBranchListHead = size;
        size += 1;
        int offsetVersionListHead = size;
        size += 1;

        // The combined page-and-slot value returned by allocation is split back into the page and
        // the slot index used for all writes below.
        long ps = allocateObject(session, owner.getPageid(), size);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot's offset entry holds the start of the record's bytes within the page array.
        int start = Page.readUnsignedShort(data, offset);

        // Initial flag byte; bit 0x40 is OR-ed in below when there is no name, and all readers
        // test that bit to decide whether a name is present.
        data[start] = (byte) ((0x3f));


        // CHECKSTYLE:OFF
        if (Name == null) {
        // CHECKSTYLE:ON
            data[start] |= (byte) 0x40;
        }
        else {
            // The packed length is written first, so readers can skip the name by decoding this
            // length and adding it to the position.
            packInt(data, start + offsetlengthName, lengthName);
            if (bigName) {
                long ownerId = owner.getPageid();
                // The string is stored separately under the owner's page id and only its id goes
                // into the record.
                long stringId = packBigString(session, ownerId, Name);
                // The page buffer is fetched again after packBigString has worked through the
                // session, so the id is written into the page's current array rather than a
                // possibly stale one.
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetName, stringId);
            }
            else
                Page.writeString(data, start + offsetName, Name);
        }

        // The returned wrapper points at the freshly allocated slot; the list heads are left as
        // allocated.
        return new VersionSpace(page, slot);
    }

   /**
    * Returns a view of the owning object, which is taken to sit at slot 0 of the owner's page.
    */
   DomBasicLibraryChild getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    /**
     * Decodes the name from the record, returning null when flag bit 0x40 is set. An inline name
     * is decoded from its bytes; a big-string id is resolved through the session. Authority is not
     * checked here; callers do that.
     */
    private String getNamePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The word just before the start offset is read as the record's end; an end that is not
        // past the start means the slot no longer holds a live object.
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                // The relative difference is decoded with getRelDiff and added to this object's
                // own page-and-slot to get the absolute target.
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        if ((data[start] & 0x40)!=0)
            return null;
        int pos = start;
        pos++;
        assert pos<end;
        // The name follows the flag byte as a packed length and then that many bytes.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos+stringlength;
        assert pos<=end;
        assert stringend<=end;
        // A zero first byte with a non-zero length marks an eight-byte big-string id rather than
        // inline text; an empty name (length 0) never takes this branch.
        if (data[pos]==0 && stringend>pos) {
            assert stringend-pos==8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Public read path: checks read authority, then decodes the name.
     */
    public String getName() {
        checkReadAuthority();
        return getNamePrivate();
    }

    /**
     * Skips the authority check; no caller of it appears in this class.
     */
    private String getNameUnprotected() {
        return getNamePrivate();
    }

    // CHECKSTYLE:OFF
    private void setNamePrivate(String value) {
    // CHECKSTYLE:ON
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        // oldlen stays 0 and fo stays 0 when there is no current name; both are used below to
        // decide whether to shrink, where to insert, and whether the insert position still needs
        // computing.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // When no name is present the absent bit is cleared at once; if the new value is also
        // null, the bit is set again below, so the flag always matches the result.
        if ((data[start] & 0x40)!=0)
            data[start] &= (byte) (~0x40);
        else {
            int pos = start;
            pos++;
            fo = pos;
            assert fo<end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers the packed length and the string bytes together, which is exactly the
            // span to remove or resize.
            oldlen = stringlengthlength + stringlength;
            assert stringlength>=0;
            assert stringstart<=end;
            // Remembers the id of an existing big string so it can be reused or freed once the new
            // form of the name is known.
            if (data[stringstart]==0 && stringlength>0) {
                assert stringlength==8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        
        // CHECKSTYLE:OFF
        if (value==null) {
        // CHECKSTYLE:ON
            data[start] |= (byte) 0x40;
            // Removing a name deletes its length and bytes; nothing is removed when no name was
            // stored. A big string that was referenced is not freed on this path.
            if (oldlen!=0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else {
            // Without an old name the new one is inserted right after the flag byte.
            if (fo==0) {
                int pos = start;
                pos++;
                fo = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same half-page threshold as at creation: longer names are kept as a big string and
            // take 8 bytes in the record.
            if (len > getPageSize()/2) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized by the difference only. For example, if each length packs into
            // one byte, replacing a 5-byte name (oldlen 6) with a 3-byte one (len 4) shrinks by 2
            // at fo.
            if (len<oldlen)
                shrinkObject(data, slot, fo, oldlen-len);
            else
            if (len>oldlen && enlarge(data, slot, fo, len-oldlen)) {
                int relative = fo - start;
                slotpage=getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end<=start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // Follow a forwarded object to its current location
                if (data[start]<=-127) {
                    long refps;
                    if (data[start]==-128) {
                        long diff = unpackLong(data, start+1);
                        refps = getPageAndSlot() + getRelDiff(diff);
                    }
                    else
                        refps = getForwardedOid();
                    slotpage=getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot<Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                // The field offset is rebuilt from the new start using the distance saved before
                // enlarging.
                fo = start+relative;
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // An existing big string is rewritten under its existing id, so the eight id bytes
                // already in the record stay valid and are not written again.
                if (wasBigString!=0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The page array is fetched again after packBigString before the new id is
                    // stored.
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else {
                // Changing from a big string to an inline name frees the old big string, then
                // refetches the array before writing the text.
                if (wasBigString!=0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    // CHECKSTYLE:OFF
    void setName(String value) {
    // CHECKSTYLE:ON
        checkWriteAuthority();
        setNamePrivate(value);
    }

    /**
     * Skips the authority check; deserializeFields uses it while filling in a new record.
     */
    private void setNameUnprotected(String value) {
        setNamePrivate(value);
    }

    /**
     * Returns the branch list head, or null when the stored value is 0. Non-zero values are
     * relative differences from this object's page-and-slot.
     */
    private BranchListNode getBranchListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int pos = start;
        pos++;
        // The name, when present, is skipped by adding its packed-length size and its byte count;
        // its content is not decoded.
        if ((data[start] & 0x40)==0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        assert pos<end;
        long d = unpackLong(data, pos);
        // Zero is kept for "no head", which is why a setter may never store a zero difference.
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The head is wrapped at the computed page and slot; its record is not read here.
        return BranchListNode.
            newBranchListNode(idpage, idslot);
    }

    /**
     * Package-level read path: checks read authority first.
     */
    BranchListNode getBranchListHead() {
        checkReadAuthority();
        return getBranchListHeadPrivate();
    }

    /**
     * Reads the head without an authority check; addAllReferences uses it.
     */
    private BranchListNode getBranchListHeadUnprotected() {
        return getBranchListHeadPrivate();
    }

    // CHECKSTYLE:OFF
    private void setBranchListHeadPrivate(BranchListNode value) {
    // CHECKSTYLE:ON
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int oldlen = 0;
        int fo = 0;
        int pos = start;
        pos++;
        if ((data[start] & 0x40)==0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        fo = pos;
        assert fo<end;
        // oldlen is the width of the packed long already in the field, so only the difference in
        // width is shrunk or added.
        oldlen = packedLongLen(data, fo);
        long d;
        // CHECKSTYLE:OFF
        if (value == null) {
        // CHECKSTYLE:ON
            d = 0L;
        } else {
            // The reference is stored relative to this object. A zero difference would mean
            // pointing at itself and would read back as null, so the assertion rules it out.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff!=0 : diff;
            // getAbsDiff turns the signed difference into the stored form that getRelDiff decodes
            // on read.
            d = getAbsDiff(diff);
        }
        int len=packedLongLen(d);
        if (len<oldlen)
            shrinkObject(data, slot, fo, oldlen-len);
        else
        if (len>oldlen && enlarge(data, slot, fo, len-oldlen)) {
            int relative = fo - start;
            slotpage=getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end<=start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            // Follow a forwarded object to its current location
            if (data[start]<=-127) {
                long refps;
                if (data[start]==-128) {
                    long diff = unpackLong(data, start+1);
                    refps = getPageAndSlot() + getRelDiff(diff);
                }
                else
                    refps = getForwardedOid();
                slotpage=getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot<Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end>start;
            }
            fo = start+relative;
        }
        // Writes the new packed value into a field that now has exactly its width.
        packLong(data, fo, d);
    }

    // CHECKSTYLE:OFF
    void setBranchListHead(BranchListNode value) {
    // CHECKSTYLE:ON
        checkWriteAuthority();
        setBranchListHeadPrivate(value);
    }

    /**
     * Skips the authority check; no caller of it appears in this class.
     */
    private void setBranchListHeadUnprotected(BranchListNode value) {
        setBranchListHeadPrivate(value);
    }

    /**
     * Returns the version list head, or null for a stored 0, decoded like the branch list head but
     * one field further on.
     */
    private VersionListNode getVersionListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int pos = start;
        pos++;
        if ((data[start] & 0x40)==0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        // The branch list head field is skipped by its packed width; this must stay in step with
        // the layout order written by the setters.
        pos += packedLongLen(data, pos);
        assert pos<end;
        long d = unpackLong(data, pos);
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionListNode.
            newVersionListNode(idpage, idslot);
    }

    /**
     * Package-level read path: checks read authority first.
     */
    VersionListNode getVersionListHead() {
        checkReadAuthority();
        return getVersionListHeadPrivate();
    }

    /**
     * Reads the head without an authority check; addAllReferences uses it.
     */
    private VersionListNode getVersionListHeadUnprotected() {
        return getVersionListHeadPrivate();
    }

    // CHECKSTYLE:OFF
    private void setVersionListHeadPrivate(VersionListNode value) {
    // CHECKSTYLE:ON
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int oldlen = 0;
        int fo = 0;
        int pos = start;
        pos++;
        if ((data[start] & 0x40)==0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        fo = pos;
        assert fo<end;
        oldlen = packedLongLen(data, fo);
        long d;
        // CHECKSTYLE:OFF
        if (value == null) {
        // CHECKSTYLE:ON
            d = 0L;
        } else {
            // The stored difference is relative to this object, and zero is kept for null.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff!=0 : diff;
            d = getAbsDiff(diff);
        }
        int len=packedLongLen(d);
        if (len<oldlen)
            shrinkObject(data, slot, fo, oldlen-len);
        else
        if (len>oldlen && enlarge(data, slot, fo, len-oldlen)) {
            int relative = fo - start;
            slotpage=getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end<=start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            // Follow a forwarded object to its current location
            if (data[start]<=-127) {
                long refps;
                if (data[start]==-128) {
                    long diff = unpackLong(data, start+1);
                    refps = getPageAndSlot() + getRelDiff(diff);
                }
                else
                    refps = getForwardedOid();
                slotpage=getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot<Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end>start;
            }
            fo = start+relative;
        }
        packLong(data, fo, d);
    }

    // CHECKSTYLE:OFF
    void setVersionListHead(VersionListNode value) {
    // CHECKSTYLE:ON
        checkWriteAuthority();
        setVersionListHeadPrivate(value);
    }

    /**
     * Skips the authority check; no caller of it appears in this class.
     */
    private void setVersionListHeadUnprotected(VersionListNode value) {
        setVersionListHeadPrivate(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end<=start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Follow a forwarded object to its current location
        if (data[start]<=-127) {
            long refps;
            if (data[start]==-128) {
                long diff = unpackLong(data, start+1);
                refps = getPageAndSlot() + getRelDiff(diff);
            }
            else
                refps = getForwardedOid();
            slotpage=getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int pos = start+1;
        if ((data[start] & 0x40)==0) {
            int stringstart = pos;
            assert pos<end;
            int stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart<=end;
            // The same zero-byte marker and length test used by the getter identify a stored id.
            if (data[stringstart]==0 && stringlength>0) {
                assert stringlength==8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public VersionSpace cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new VersionSpace(clonePage, getSlot());
    }

    /**
     * Writes the flag byte and the name; the branch and version list heads are not written.
     * @param stack The stack of continuations being processed
     * @exception IOException a write failed
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
        throws IOException {

        // Code for name dynamic object offset 0
        {
            // Writes the flag byte and then the name, either as its inline UTF-8 bytes or, for a
            // big string, through serializeBigString, so a reader receives the text in either
            // case.
            Page slotpage = getPage();
            {
                byte[] data = slotpage.getDataReadOnly();
                int slot = getSlot();
                int offset = getOffset(data, slot);
                int start = Page.readUnsignedShort(data, offset);
                int end = Page.readUnsignedShort(data, offset-2);
                if (end<=start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // Follow a forwarded object to its current location
                if (data[start]<=-127) {
                    long refps;
                    if (data[start]==-128) {
                        long diff = unpackLong(data, start+1);
                        refps = getPageAndSlot() + getRelDiff(diff);
                    }
                    else
                        refps = getForwardedOid();
                    slotpage=getPageFromPS(refps);
                    data = slotpage.getDataReadOnly();
                    slot = getSlotFromPS(refps);
                    assert slot<Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }

                // The flag byte goes first, so a reader can learn from bit 0x40 whether a name
                // follows.
                serializer.writeByte(data[start]);
                int pos = start+1;
                if ((data[start] & 0x40)==0) {
                    assert pos<end;
                    int len = unpackInt(data, pos);
                    pos += packedIntLen(len);
                    assert pos<=end;
                    if (data[pos]==0 && len > 0) {
                        assert len==8;
                        long stringId = getBigStringId(data, pos);
                        serializeBigString(serializer, getSession(), stringId);
                    }
                    else
                        serializer.writeUtf8Bytes(data, pos, len);
                    pos += len;
                }

                // The two list head fields are decoded here to advance the position past them;
                // their values are not written to the stream.
                long pageAndSlotBl = unpackLong(data, pos);
                pos += packedLongLen(pageAndSlotBl);

                long pageAndSlotVl = unpackLong(data, pos);
                pos += packedLongLen(pageAndSlotVl);

                // Lets shared post-processing run after this object's fields are written.
                serializePostProcess(serializer);
            }

        } //end name dynamic object offset 0

        return stack;
    }

    /**
     * Reads the flag byte and the name and allocates the object.
     * @param stack The stack of continuations being processed
     * @exception IOException a read failed
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
        
        byte[] flags = null;

        // Code for name dynamic object offset 0
        {
            {
                int numflags = 1;
                flags = new byte[numflags];
                for (int i = 0; i < numflags; i++)
                    flags[i] = deserializer.readByte();
            }
            {
                Session session = deserializer.getSession();
                // Size starts at 1 for the flag, plus one placeholder byte for a name and one byte
                // per list head. For example, with a name the record starts at 4 bytes and
                // setNameUnprotected then grows it to the real name length.
                int len = 1/*flags*/;
                // CHECKSTYLE:OFF
                if ((flags[0] & 0x40)==0)
                // CHECKSTYLE:ON
                    ++len/*name*/;
                len += 1/*Branch List*/;
                len += 1/*Version List*/;
                // The new record is allocated on the page of the deserializer's current owner.
                StoredObject owner = deserializer.currentOwner();
                long ps = allocateObject(session, owner.getPageid(), len);
                Page page = getPageFromPS(session, ps);
                int slot = getSlotFromPS(ps);
                byte[] data = page.getDataReadWrite();
                int offset = getOffset(data, slot);
                int start = Page.readUnsignedShort(data, offset);
                for (int i = 0; i < flags.length; i++) {
                    data[start + i] = flags[i];
                }
                // Binding this object to the new slot must happen before setNameUnprotected,
                // because the setter finds the record through getPage and getSlot.
                setPageAndSlot(page, slot);
            }

            // CHECKSTYLE:OFF
            if ((flags[0] & 0x40)==0) {
            // CHECKSTYLE:ON
                String value = deserializer.readString();
                // The setter works out inline versus big-string storage and resizes the
                // placeholder, so this path uses the same rules as a live update.
                setNameUnprotected(value);
            }

            // Lets shared post-processing run once this object's fields have been restored.
            deserializePostProcess(deserializer);
        } //end name dynamic object offset 0

        return stack;
    }

    /**
     * Adds the objects referenced by this object to the given collections.
     * @param seen A set of ids that have been processed
     * @param objectsToProcess A collection in which all references of
     *    the object are added.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Heads are read without authority checks, so reference walking works regardless of the
        // caller's rights; the null result for an empty list is passed straight to addReference.
        BranchListNode object = getBranchListHeadUnprotected();
        addReference(seen, objectsToProcess, object);

        VersionListNode object1 = getVersionListHeadUnprotected();
        addReference(seen, objectsToProcess, object1);
        // References handled outside this record's own fields are added after both list heads.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
