/*
 * Stores a versioned node record in one page slot as a compact byte layout. The layout is two flag
 * bytes, then an id string, a date, a creator id, two references, an int, two more references, an
 * optional encoding string, a long, two optional references and an optional int. Every accessor
 * first finds the record through the slot directory, follows a forwarding marker in the first flag
 * byte to the record's real page and slot, then steps over the variable-length fields in fixed
 * order to reach its own. Writers resize the record in place with shrinkObject or enlarge and find
 * it again when enlarge reports a move; optional fields are switched by flag bits, so an absent
 * field takes no bytes. Strings longer than a third of the page are kept as big strings with only
 * an 8-byte id inline. Serialization and deserialization walk the same fields through chained step
 * objects and pause at each reference so the referenced object is handled in between.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.Blob;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record type whose fields live only in page bytes; no field values are held in Java fields, so
 * every getter reads the page and every setter rewrites it. Public getters add a read-authority
 * check and setters a write-authority check, while the private read*Value and write*Value variants
 * skip those checks and serve addAllReferences and the deserialization steps.
 */
abstract class StoredNode2 extends StoredObject {

    /**
     * Binds the object to an existing slot on slotPage; the record bytes are neither read nor
     * checked here.
     */
    StoredNode2(Page slotPage, int slot) {
        super(slotPage, slot);
    }

    /**
     * Attach.
     *
     * @param page Page
     * @param slot int
     * @return SlotRef
     */
    public static SlotRef attach(Page page, int slot) {
        // Returns a reference built only from the page and slot given; nothing in the slot is
        // read.
        return new SlotRef(page, slot);
    }

    /**
     * Attach typed.
     *
     * @param page Page
     * @param slot int
     * @param type int
     * @return SlotRef
     */
    public static SlotRef attachTyped(Page page, int slot, int type) {
        // Builds the same reference as attach; the type argument plays no part in the result.
        return new SlotRef(page, slot);
    }

    /**
     * Create.
     *
     * @param owner DomBasicLibraryChild
     * @param aVisible boolean
     * @param Id String
     * @param aVersionId int
     * @param DateInternal long
     * @param creatorUserId int
     * @param Encoding String
     * @param aDeltaVersioning boolean
     * @return SlotRef
     */
    public static SlotRef create(DomBasicLibraryChild owner,
                                 boolean aVisible,
                                 String Id,
                                 int aVersionId,
                                 long DateInternal,
                                 int creatorUserId,
                                 String Encoding,
                                 boolean aDeltaVersioning) {
        // Sizes the whole record first, then allocates it in one piece and fills it, so every
        // offset below is relative to the record start. Example: a 3-byte id whose length packs
        // into one byte, a date that packs into five bytes, a creator id that packs into one byte,
        // a null encoding and a versionId of 0 give len = 2 + 1 + 3 + 5 + 1 + 5 + 1 = 18.
        Session session = owner.getSession();
        boolean bigId = false;
        int lengthId = Page.encodedLength(Id);
        // Strings above a third of the page size are stored out of line. With a 4096-byte page the
        // limit is 1365 encoded bytes, so a 2000-byte id is counted as an 8-byte big-string id
        // with a length prefix of 8.
        if (lengthId > session.getPageSize() / 3) {
            // store strings that are to big for a single page on a separate page
            bigId = true;
            lengthId = 8;
        }
        // Two flag bytes come first, then the packed id length; offsetId is where the id bytes, or
        // the big-string id, begin.
        int len = 2 + packedIntLen(lengthId);
        int offsetId = len;
        len += lengthId;
        // Each offset is taken before its field's size is added, so it marks where that field
        // starts within the record.
        int offsetDateInternal = len;
        len += packedLongLen(DateInternal);
        int offsetCreatorUserId = len;
        len += packedIntLen(creatorUserId);
        // One byte each for the first reference, the second reference, the int later read by
        // getCheckedOutById, the third reference and the fourth reference, in that order; create
        // never writes these five bytes itself.
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        int offsetEncoding = len;
        int lengthEncoding = 0;
        boolean bigEncoding = false;
        int offsetlengthEncoding = len;
        // A null encoding reserves nothing at all; its absence is recorded later by flag 0x20 in
        // the first flag byte, and every reader skips the field by testing that flag.
        if (Encoding != null) {
            lengthEncoding = Page.encodedLength(Encoding);
            if (lengthEncoding > session.getPageSize() / 3) {
                // store strings that are to big for a single page on a separate page
                bigEncoding = true;
                lengthEncoding = 8;
            }
            len += packedIntLen(lengthEncoding);
            offsetEncoding = len;
            len += lengthEncoding;
        }
        // One byte for the long later read by getCheckoutTime. The fifth and sixth references get
        // no space, since create marks both absent further down.
        len += 1;
        int offsetVersionId = len;
        // versionId is stored in the field that getCountI reads; a value of 0 reserves no bytes
        // and is recorded instead by flag 0x80 in the second flag byte.
        if (aVersionId != 0) {
            len += packedIntLen(aVersionId);
        }
        // allocateObject hands back page and slot packed into one long, which getPageFromPS and
        // getSlotFromPS split apart; the owner's page id is passed along with the size.
        long ps = allocateObject(session,
                owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        // getOffset locates the slot directory entry: the unsigned short at offset is where the
        // record starts, and the one two bytes before it is where it ends, the same pair every
        // accessor below reads.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // always store flags in first byte
        data[start] = 0;
        // Only bits 0 to 6 are ever set in this byte by this class, so as a signed byte it stays
        // non-negative; the values -128 and -127 are left for the forwarding markers that every
        // accessor tests with data[start] <= -127.
        data[start] |= (aVisible ? 1 : 0) << 1;
        data[start] |= (aDeltaVersioning ? 1 : 0) << 0;
        // The second flag byte starts as 0x7F; of its bits, only 0x80 is read or changed anywhere
        // in this class.
        data[start + flagOffset(data, start)] = (byte) 0x7F;
        // The id length sits right after the two flag bytes at start + 2; for a big id it is 8,
        // the size of the inline big-string id.
        packInt(data, start + 2, lengthId);
        if (bigId) {
            long ownerId = owner.getPageid();
            // The big string is packed against the owner's page id, and the id it returns is what
            // readId later finds behind the zero first byte.
            long stringId = packBigString(session, ownerId, Id);
            // The writable array is fetched again after packBigString so the id is written into
            // the page's current bytes rather than an array taken before that call.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetId, stringId);
        } else {
            Page.writeString(data, start + offsetId, Id);
        }

        // The date and creator id have their exact sizes reserved above, so packLong and packInt
        // fill them without any resizing.
        packLong(data, start + offsetDateInternal, DateInternal);
        packInt(data, start + offsetCreatorUserId, creatorUserId);
        if (Encoding == null) {
            // mark the encoding as absent
            data[start] |= 0x20;
        } else {
            // The encoding length goes at offsetlengthEncoding and the text, or the 8-byte
            // big-string id, follows at offsetEncoding.
            packInt(data, start + offsetlengthEncoding, lengthEncoding);
            if (bigEncoding) {
                // store strings that are to big for a single page on a separate page
                long ownerId = owner.getPageid();
                // Same out-of-line path as the id: the encoding becomes a big string owned by the
                // owner's page, and only its id is stored here.
                long stringId = packBigString(session, ownerId, Encoding);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetEncoding, stringId);
            } else {
                Page.writeString(data, start + offsetEncoding, Encoding);
            }
        }
        // Flag 8 marks the fifth reference absent and flag 4 the sixth, matching the space left
        // out for them in the size computation.
        data[start] |= 8;
        data[start] |= 4;
        if (aVersionId == 0) {
            // mark the version as absent
            data[start + flagOffset(data, start)] |= 0x80;
        } else {
            // The version id goes at the very end of the record, the position readCountI reaches
            // after stepping over all other fields.
            packInt(data, start + offsetVersionId, aVersionId);
        }
        // The returned reference points at the newly filled slot on the page that allocateObject
        // chose.
        return new SlotRef(page, slot);
    }

    @Override
    DomBasicLibraryChild getNode() {
        // The owner id names a page whose slot 0 holds the owning node; that page is fetched
        // through this object's session and attached as a DomBasicLibraryChild.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.attach(page, 0);
    }

    private static int zeroOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Always false, so each test written as lacksFirstByte(...) || flag, or !lacksFirstByte(...)
     * && flag, reduces to the flag bit alone.
     */
    private static boolean lacksFirstByte(byte[] data, int start) {
        return false;
    }

    /**
     * Always false; the setters use it to guard a second lookup of the record from this object's
     * own slot.
     */
    private boolean isForwarded() {
        return false;
    }

    /**
     * The second flag byte sits at start + 1; it carries the 0x80 bit that marks countI absent.
     */
    private static int flagOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Always false, so tests on the second flag byte reduce to its 0x80 bit alone.
     */
    private static boolean lacksSecondByte(byte[] data, int start) {
        return false;
    }

    /**
     * Always false; writeCountI uses it to guard a second lookup of the record.
     */
    private boolean isRelocated() {
        return false;
    }

    /**
     * Fields begin two bytes after start, past both flag bytes; every field walk starts by adding
     * this.
     */
    private static int headerSize(byte[] data, int start) {
        return 2;
    }

    /**
     * Checks if is modified.
     *
     * @return boolean
     */
    @Override
    public boolean isModified() {
        // Uses the lookup shared by every accessor: read start and end from the slot directory,
        // reject an empty or inverted range with error 104, and when the first byte is a
        // forwarding marker move to the record's real page and slot before reading any flag.
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end at or before start means the slot holds no record bytes; error 104 carries the
        // class name and this object's page and slot so the failing slot can be identified.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 means the record moved and the distance to it is packed as a long
        // at start + 1, turned back by getRelDiff and added to this object's page-and-slot; -127
        // means the target comes from getForwardedOid() instead.
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            // From here on data, slot, start and end all describe the target record, so the flag
            // test below reads the moved record's bytes, not the marker.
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

        // Bit 0x40 of the first flag byte holds the modified state; no other bit of the byte is
        // looked at.
        return (data[pos] & 0x40) != 0;
    }

    /**
     * Sets the modified.
     *
     * @param modified boolean
     */
    @Override
    public void setModified(boolean modified) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        // A setter takes the writable array, and after forwarding takes it on the target page, so
        // the flag change lands in the record's real bytes.
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Runs only when isForwarded() reports true; it repeats the whole lookup starting from
        // this object's own slot.
        if (isForwarded()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int pos = start;
        // Only bit 0x40 changes; |= and &= ~ keep the other flag bits of the byte as they were.
        if (modified) {
            data[pos] |= 0x40;
        } else {
            data[pos] &= ~0x40;
        }
    }

    @Override
    boolean isCheckedOut() {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Same forwarding step as in isModified: the flag is read from the moved record when the
        // first byte is -128 or -127.
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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

        // Bit 0x10 is never set by create, so a fresh record reports false here until
        // setDeferred(true) is called.
        return (data[pos] & 0x10) != 0;
    }

    /**
     * @param defferred boolean
     */
    @Override
    void setDeferred(boolean defferred) {
        // Sets or clears bit 0x10 of the first flag byte, the bit that isCheckedOut reports.
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (isForwarded()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int pos = start;
        // Only bit 0x10 changes; the other flag bits of the byte are kept.
        if (defferred) {
            data[pos] |= 0x10;
        } else {
            data[pos] &= ~0x10;
        }
    }

    /**
     * Checks if is visible.
     *
     * @return boolean
     */
    @Override
    public boolean isVisible() {
        // Reads bit 2 of the first flag byte, which create sets from aVisible.
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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

        // Bit 2 is set when the record is visible; the forwarding step above makes sure it is the
        // moved record's flag.
        return (data[pos] & 2) != 0;
    }

    /**
     * Sets or clears bit 2, the bit isVisible reports, after following any forward to the real
     * record; no authority check is made here.
     */
    void setVisible(boolean isVisible) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (isForwarded()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int pos = start;
        // Only bit 2 changes; every other flag bit is kept.
        if (isVisible) {
            data[pos] |= 2;
        } else {
            data[pos] &= ~2;
        }
    }

    @Override
    boolean isDeltaVersioning() {
        // Reads bit 1 of the first flag byte, which create sets from aDeltaVersioning.
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        // Bit 1 is the delta-versioning flag; bits 2 to 6 belong to other fields.
        return (data[p] & 1) != 0;
    }

    /**
     * Sets or clears bit 1, the bit isDeltaVersioning reports, after following any forward; no
     * authority check is made here.
     */
    void setDeltaVersioning(boolean aDeltaVersioning) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (isForwarded()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int p = start;
        // Only bit 1 changes; the remaining flag bits stay as they are.
        if (aDeltaVersioning) {
            data[p] |= 1;
        } else {
            data[p] &= ~1;
        }
    }

    private String readId() {
        // Every read* method starts with checkInterrupt before touching the page, while the write*
        // methods do not call it.
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        String value;
        int pos = start;

        // The id is the first field, right after the two flag bytes.
        pos += headerSize(data, start);
        int p = pos;
        assert p < end;
        int stringlength = unpackInt(data, p);
        p += packedIntLen(stringlength);
        // pos marks the end of the stored bytes: the packed length is read, p moves past it, and
        // stringlength more bytes hold the text or an 8-byte big-string id.
        pos = p + stringlength;
        assert p <= end;
        assert pos <= end;
        // A zero first byte with a nonzero length marks an 8-byte big-string id, which is loaded
        // through the session; an empty id has length 0 and is decoded inline as an empty range.
        if (data[p] == 0 && pos > p) {
            // string is large and was stored in big string
            assert pos - p == 8;
            long stringId = getBigStringId(data, p);
            value = unpackBigString(getSession(), stringId);
        } else {
            value = Page.decodeString(data, p, pos);
        }

        return value;
    }

    /**
     * Gets the id.
     *
     * @return String
     */
    @Override
    public String getId() {
        // The work is done by readId; this wrapper only adds the read-authority check.
        checkReadAuthority();
        return readId();
    }

    private String readIdValue() {
        String value;
        value = readId();

        return value;
    }

    /**
     * Replaces the id in place: measure the old span (length prefix plus stored bytes), compute
     * the new one, resize the record by the difference at the field start, then write the new
     * length and body.
     */
    private void writeId(String value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        long wasBigString = 0;
        int pos = start;

        pos += headerSize(data, start);
        int valuePos = pos;
        assert valuePos < end;
        int stringlength = unpackInt(data, valuePos);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = valuePos + stringlengthlength;
        // oldlen is the whole span to replace, e.g. a 5-byte inline id with a 1-byte prefix gives
        // 6.
        int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // Remembers the old big-string id so it can be reused when the new value is also big, or
        // deleted when the new value fits inline.
        if (data[stringstart] == 0 && stringlength > 0) {
            // string is large and was stored in big string
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Same one-third-of-page limit as in create: above it, the inline span becomes 8 bytes for
        // the big-string id.
        if (len > getPageSize() / 3) {
            // store strings that are to big for a single page on a separate page
            bigString = true;
            len = 8;
        }
        // stringlength1 is what the length prefix will hold, and len grows to the full new span,
        // prefix included.
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;
        // Only the difference is moved: an old span of 6 and a new one of 4 shrink the record by 2
        // at valuePos, while equal spans leave its size unchanged.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // enlarge returning true means the record was found at a new place afterwards, so it
            // is looked up again from this object's slot, including any forward, and valuePos is
            // rebuilt from its distance to start.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // The length prefix is written first, then valuePos moves past it to where the text or
        // big-string id goes.
        packInt(data, valuePos, stringlength1);
        valuePos += stringlengthlength1;
        if (bigString) {
            // store strings that are to big for a single page on a separate page
            if (wasBigString != 0) {
                // repack the page with the old big string id
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A new big string gets a fresh id that is written inline after re-fetching the
                // writable array. In the repack branch above the old 8-byte id already in place
                // stays valid, since both old and new spans are an 8-byte id behind the same
                // length prefix.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, valuePos, stringId);
            }
        } else {
            // An inline value that replaces a big string first deletes the old big string, then
            // re-fetches the writable array before writing the text.
            if (wasBigString != 0) {
                // lets delete the contents of the page from the original big string
                // and add it as a normal string
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, valuePos, value);
        }
    }

    /**
     * Sets the id.
     *
     * @param id String
     */
    void setId(String id) {
        // Adds the write-authority check before writeId; writeIdValue skips it and is what
        // deserializeFields calls.
        checkWriteAuthority();
        writeId(id);
    }

    private void writeIdValue(String value) {
        writeId(value);
    }

    /**
     * Returns the DateInternal field, the second field of the record.
     */
    private long readDateInternal() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        // Steps over the flag bytes and then the id, adding the id's prefix length and its stored
        // byte count; a big id counts as 8.
        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        long value;
        assert p < end;
        // The date is a packed long, so its stored size depends on its value.
        value = unpackLong(data, p);

        return value;
    }

    @Override
    long getTimestamp() {
        // The timestamp is the DateInternal field that create writes.
        checkReadAuthority();
        return readDateInternal();
    }

    private long readDateInternalValue() {
        long value;
        value = readDateInternal();

        return value;
    }

    /**
     * Rewrites the date in place, resizing the record when the packed size of the new value
     * differs from the old one.
     */
    private void writeDateInternal(long value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        // oldlen comes from the stored bytes and len from the new value, e.g. an old 2-byte and a
        // new 4-byte packed form enlarge the record by 2 at valuePos.
        int oldlen = packedLongLen(data, valuePos);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // As in writeId, a true result from enlarge means the record must be located again and
            // valuePos rebuilt from its offset relative to start.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        // The packed value is written only after the resize, so its bytes fit exactly in the span
        // made for them.
        packLong(data, p, value);
    }

    /**
     * Sets the date internal.
     *
     * @param DateInternal long
     */
    void setDateInternal(long DateInternal) {
        // Adds the write-authority check; writeDateInternalValue skips it for deserialization.
        checkWriteAuthority();
        writeDateInternal(DateInternal);
    }

    private void writeDateInternalValue(long value) {
        writeDateInternal(value);
    }

    /**
     * Returns the creator user id, the third field of the record.
     */
    private int readCreatorUserId() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        // Steps over the date's packed long to reach the creator id.
        p += packedLongLen(data, p);
        int value;
        assert p < end;
        value = unpackInt(data, p);

        return value;
    }

    @Override
    int getCreatorId() {
        // Reads the creator user id that create stores, after the read-authority check.
        checkReadAuthority();
        return readCreatorUserId();
    }

    private int readCreatorUserIdValue() {
        int value;
        value = readCreatorUserId();

        return value;
    }

    /**
     * Rewrites the creator id in place, resizing by the change in packed size.
     */
    private void writeCreatorUserId(int value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        // oldlen is read from the stored bytes and len from the new value; the resize below covers
        // only their difference.
        int oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // A moved record is located again and valuePos restored from its distance to start
            // before writing.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packInt(data, p, value);
    }

    /**
     * Sets the creator user id.
     *
     * @param aCreatorUserId int
     */
    void setCreatorUserId(int aCreatorUserId) {
        // Adds the write-authority check; writeCreatorUserIdValue skips it for deserialization.
        checkWriteAuthority();
        writeCreatorUserId(aCreatorUserId);
    }

    private void writeCreatorUserIdValue(int value) {
        writeCreatorUserId(value);
    }

    /**
     * Returns the first reference, a VersionSpace, or null.
     */
    private VersionSpace readFirstRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        p += packedLongLen(data, p);
        // Steps over the creator id; the first reference is the next packed long.
        p += packedIntLen(data, p);
        VersionSpace value;
        assert p < end;
        // 0 encodes null. Any other value is a distance from this object's page-and-slot that
        // getRelDiff turns back; e.g. an object at page-and-slot 1000 pointing at 1005 stores the
        // encoding of 5 and reads 1000 + 5 = 1005 back.
        long d = unpackLong(data, p);
        if (d == 0) {
            // reference is null
            value = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = VersionSpace.attach(idpage, idslot);
        }

        return value;
    }

    /**
     * Gets the first ref.
     *
     * @return VersionSpace
     */
    @Override
    VersionSpace getFirstRef() {
        // Returns the VersionSpace reference after the read-authority check.
        checkReadAuthority();
        return readFirstRef();
    }

    private VersionSpace readFirstRefValue() {
        VersionSpace value;
        value = readFirstRef();

        return value;
    }

    /**
     * Rewrites the first reference as a packed distance from this object, resizing when its packed
     * size changes.
     */
    private void writeFirstRef(VersionSpace value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        int oldlen = packedLongLen(data, valuePos);
        long d;
        // null is stored as 0; any other target is stored as its distance from this object through
        // getAbsDiff. A distance of 0, a reference to this object itself, is excluded by the
        // assertion because it would read back as null.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        // The packed size of the encoded distance decides whether the record shrinks or grows at
        // the field.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the version space.
     *
     * @param value VersionSpace
     */
    @Override
    void setVersionSpace(VersionSpace value) {
        // Writes the first reference after the write-authority check.
        checkWriteAuthority();
        writeFirstRef(value);
    }

    /**
     * Sets the version space of.
     *
     * @param value VersionSpace
     */
    @Override
    void setVersionSpaceOf(VersionSpace value) {
        // Writes the same first-reference field as setVersionSpace but without the write-authority
        // check.
        writeFirstRef(value);
    }

    /**
     * Returns the second reference, a Branch, or null.
     */
    private Branch readSecondRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        p += packedLongLen(data, p);
        p += packedIntLen(data, p);
        // Steps over the first reference; the Branch reference follows it.
        p += packedLongLen(data, p);
        Branch value;
        assert p < end;
        long d = unpackLong(data, p);
        // Same decoding as the first reference: 0 is null, other values are distances from this
        // object.
        if (d == 0) {
            // reference is null
            value = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = Branch.attach(idpage, idslot);
        }

        return value;
    }

    /**
     * Gets the second ref.
     *
     * @return Branch
     */
    @Override
    Branch getSecondRef() {
        // Returns the Branch reference after the read-authority check.
        checkReadAuthority();
        return readSecondRef();
    }

    private Branch readSecondRefValue() {
        Branch value;
        value = readSecondRef();

        return value;
    }

    /**
     * Rewrites the second reference with the same distance encoding and resizing as writeFirstRef.
     */
    private void writeSecondRef(Branch value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        int oldlen = packedLongLen(data, valuePos);
        long d;
        // null becomes 0, other targets their distance through getAbsDiff; a distance of 0 would
        // read back as null.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the branch.
     *
     * @param value Branch
     */
    @Override
    void setBranch(Branch value) {
        // Writes the Branch reference after the write-authority check.
        checkWriteAuthority();
        writeSecondRef(value);
    }

    /**
     * Sets the branch of.
     *
     * @param value Branch
     */
    @Override
    void setBranchOf(Branch value) {
        // Writes the same second-reference field as setBranch but without the write-authority
        // check.
        writeSecondRef(value);
    }

    /**
     * Returns the int field that sits between the second and third references.
     */
    private int readIntA() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        p += packedLongLen(data, p);
        p += packedIntLen(data, p);
        p += packedLongLen(data, p);
        // Steps over the second reference; this int is what getCheckedOutById reports.
        p += packedLongLen(data, p);
        int value;
        assert p < end;
        value = unpackInt(data, p);

        return value;
    }

    /**
     * Gets the checked out by id.
     *
     * @return int
     */
    @Override
    int getCheckedOutById() {
        // The checked-out-by id is the int field after the Branch reference.
        checkReadAuthority();
        return readIntA();
    }

    private int readIntAValue() {
        int value;
        value = readIntA();

        return value;
    }

    /**
     * Rewrites the int between the second and third references, resizing by the change in packed
     * size.
     */
    private void writeIntA(int value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        // The old packed size comes from the stored bytes, so it stays correct whatever value was
        // there before.
        int oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packInt(data, p, value);
    }

    /**
     * Sets the checked out by id.
     *
     * @param value int
     */
    @Override
    void setCheckedOutBy(int value) {
        // Writes the checked-out-by id after the write-authority check.
        checkWriteAuthority();
        writeIntA(value);
    }

    private void writeIntAValue(int value) {
        writeIntA(value);
    }

    /**
     * Returns the third reference, a PiNameUtil, or null.
     */
    private PiNameUtil readThirdRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        p += packedLongLen(data, p);
        p += packedIntLen(data, p);
        p += packedLongLen(data, p);
        p += packedLongLen(data, p);
        // Steps over the int; the third reference follows and is rebuilt through
        // PiNameUtil.fromSlot rather than attach.
        p += packedIntLen(data, p);
        PiNameUtil value;
        assert p < end;
        long d = unpackLong(data, p);
        if (d == 0) {
            // reference is null
            value = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = PiNameUtil.fromSlot(idpage, idslot);
        }

        return value;
    }

    /**
     * Gets the third ref.
     *
     * @return PiNameUtil
     */
    @Override
    PiNameUtil getThirdRef() {
        // Returns the third reference after the read-authority check.
        checkReadAuthority();
        return readThirdRef();
    }

    private PiNameUtil readThirdRefValue() {
        PiNameUtil value;
        value = readThirdRef();

        return value;
    }

    /**
     * Rewrites the third reference with the same distance encoding and resizing as the other fixed
     * references.
     */
    private void writeThirdRef(PiNameUtil value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        int oldlen = packedLongLen(data, valuePos);
        long d;
        // null becomes 0; other targets become their distance through getAbsDiff.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the predecessor.
     *
     * @param value PiNameUtil
     */
    @Override
    void setPredecessor(PiNameUtil value) {
        // Writes the third reference after the write-authority check.
        checkWriteAuthority();
        writeThirdRef(value);
    }

    /**
     * Sets the next version.
     *
     * @param value PiNameUtil
     */
    @Override
    void setNextVersion(PiNameUtil value) {
        // Writes the same third-reference field as setPredecessor but without the write-authority
        // check.
        writeThirdRef(value);
    }

    /**
     * Returns the fourth reference, a LinkTarget, or null.
     */
    private LinkTarget readFourthRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int p = start;

        p += headerSize(data, start);
        p += packedIntLen(data, p) + unpackInt(data, p);
        p += packedLongLen(data, p);
        p += packedIntLen(data, p);
        p += packedLongLen(data, p);
        p += packedLongLen(data, p);
        p += packedIntLen(data, p);
        // Steps over the third reference; the fourth reference is the last field every record
        // holds before the optional encoding.
        p += packedLongLen(data, p);
        LinkTarget value;
        assert p < end;
        long d = unpackLong(data, p);
        if (d == 0) {
            // reference is null
            value = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = LinkTarget.attach(idpage, idslot);
        }

        return value;
    }

    @Override
    public LinkTarget getFourthRef() {
        // Returns the fourth reference after the read-authority check.
        checkReadAuthority();
        return readFourthRef();
    }

    private LinkTarget readFourthRefValue() {
        LinkTarget value;
        value = readFourthRef();

        return value;
    }

    /**
     * Rewrites the fourth reference with the same distance encoding and resizing as the other
     * fixed references.
     */
    private void writeFourthRef(LinkTarget value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        int valuePos = pos;
        assert valuePos < end;
        int oldlen = packedLongLen(data, valuePos);
        long d;
        // null becomes 0; other targets become their distance through getAbsDiff, and a distance
        // of 0 is excluded by the assertion.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the fourth reference.
     *
     * @param value LinkTarget
     */
    @Override
    public void setFourthRef(LinkTarget value) {
        // Writes the fourth reference after the write-authority check; writeFourthRefValue skips
        // it and is used by StringRestorer.
        checkWriteAuthority();
        writeFourthRef(value);
    }

    private void writeFourthRefValue(LinkTarget value) {
        writeFourthRef(value);
    }

    /**
     * Returns the encoding string, or null when flag 0x20 marks it absent.
     */
    private String readEncoding() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        String value;
        // With flag 0x20 set no encoding bytes exist, so null is returned without reading further.
        if (lacksFirstByte(data, start) || (data[start] & 0x20) != 0) {
            value = null;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            // Eight fields come before the encoding: the id, the date, the creator id, the first
            // and second references, the int, and the third and fourth references.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            int p = pos;
            assert p < end;
            int stringlength = unpackInt(data, p);
            p += packedIntLen(stringlength);
            pos = p + stringlength;
            assert p <= end;
            assert pos <= end;
            // Same test as readId: a zero first byte with a nonzero length is an 8-byte big-string
            // id, anything else is inline text.
            if (data[p] == 0 && pos > p) {
                // string is large and was stored in big string
                assert pos - p == 8;
                long stringId = getBigStringId(data, p);
                value = unpackBigString(getSession(), stringId);
            } else {
                value = Page.decodeString(data, p, pos);
            }
        }

        return value;
    }

    @Override
    String getEncoding() {
        // Returns the encoding after the read-authority check.
        checkReadAuthority();
        return readEncoding();
    }

    private String readEncodingValue() {
        String value;
        value = readEncoding();

        return value;
    }

    /**
     * Handles four cases: absent to absent, absent to present, present to absent, and present to
     * present. Both the flag and the stored span change so that flag 0x20 and the bytes always
     * agree once the method returns.
     */
    private void writeEncoding(String value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and valuePos stay 0 when no encoding is stored; the zero valuePos later signals
        // that the insertion point still has to be found.
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        if (lacksFirstByte(data, start) || (data[start] & 0x20) != 0) {
            if (isForwarded()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
            // The absent flag is cleared here; if a value follows, its bytes are inserted below,
            // and if null follows, the flag is set again.
            data[start] &= ~0x20;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
            assert valuePos < end;
            // The old span is measured from the stored length prefix, and a big-string id is
            // remembered for reuse or deletion.
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                // string is large and was stored in big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // null sets flag 0x20 and removes the whole old span, length prefix included, so no bytes
        // remain for the field.
        if (value == null) {
            data[start] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // No encoding was stored, so the insertion point is found by stepping over the eight
            // fields before it.
            if (valuePos == 0) {
                int pos = start;

                pos += headerSize(data, start);
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Values above a third of the page size become an 8-byte big-string id, as in writeId.
            if (len > getPageSize() / 3) {
                // store strings that are to big for a single page on a separate page
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // With oldlen 0 the whole new span is inserted, e.g. a 5-byte inline value with a
            // 1-byte prefix enlarges the record by 6; a present old value is resized only by the
            // difference.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                // A moved record is located again and valuePos restored from its distance to start
                // before anything is written.
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The length prefix is written first, then valuePos moves to the body.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // store strings that are to big for a single page on a separate page
                if (wasBigString != 0) {
                    // repack the page with the old big string id
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Same big-string handling as writeId: a fresh id is written inline; in the
                    // repack branch the old id in place stays valid because the span is unchanged.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    data = slotpage.getDataReadWrite();
                    setBigStringId(data, valuePos, stringId);
                }
            } else {
                // Going from a big string to inline text deletes the old big string before the
                // text is written.
                if (wasBigString != 0) {
                    // lets delete the contents of the page from the original big string
                    // and add it as a normal string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Sets the encoding.
     *
     * @param value String
     */
    @Override
    void setEncoding(String value) {
        // Writes the encoding after the write-authority check; null removes it.
        checkWriteAuthority();
        writeEncoding(value);
    }

    private void writeEncodingValue(String value) {
        writeEncoding(value);
    }

    /**
     * Returns the long field that follows the optional encoding.
     */
    private long readSeqLong() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        long value;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The encoding is stepped over only when flag 0x20 says it is stored; otherwise the long
        // follows the fourth reference directly.
        if (!lacksFirstByte(data, start)
                && (data[start] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        value = unpackLong(data, pos);

        return value;
    }

    @Override
    long getCheckoutTime() {
        // The checkout time is the long field after the encoding.
        checkReadAuthority();
        return readSeqLong();
    }

    private long readSeqLongValue() {
        long value;
        value = readSeqLong();

        return value;
    }

    /**
     * Rewrites the long after the encoding, resizing by the change in packed size.
     */
    private void writeSeqLong(long value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += headerSize(data, start);
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The position of this field depends on flag 0x20, so the flag must already match the
        // stored bytes when this runs.
        if (!lacksFirstByte(data, start)
                && (data[start] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        int valuePos = pos;
        assert valuePos < end;
        // The old packed size is read from the bytes and the new one from the value; only the
        // difference is resized.
        int oldlen = packedLongLen(data, valuePos);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, value);

    }

    /**
     * Sets the checkout date.
     *
     * @param value long
     */
    @Override
    void setCheckoutDate(long value) {
        // Writes the checkout date after the write-authority check.
        checkWriteAuthority();
        writeSeqLong(value);
    }

    private void writeSeqLongValue(long value) {
        writeSeqLong(value);
    }

    /**
     * Returns the fifth reference, a NodeSetResult, or null when flag 8 marks it absent.
     */
    private NodeSetResult readFifthRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        NodeSetResult value;
        // With flag 8 set the field has no bytes and null is returned; when it is stored, presence
        // is told by the flag alone, not by a zero value.
        if (lacksFirstByte(data, start) || (data[start] & 8) != 0) {
            value = null;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // Steps over the checkout long; the fifth reference follows.
            pos += packedLongLen(data, pos);
            int p = pos;
            assert p < end;
            long d = unpackLong(data, p);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = NodeSetResult.attach(idpage, idslot);
        }

        return value;
    }

    /**
     * Gets the fifth reference.
     *
     * @return NodeSetResult
     */
    NodeSetResult getFifthRef() {
        // Returns the fifth reference after the read-authority check.
        checkReadAuthority();
        return readFifthRef();
    }

    private NodeSetResult readFifthRefValue() {
        NodeSetResult value;
        value = readFifthRef();

        return value;
    }

    /**
     * Switches the fifth reference between absent and stored, inserting, resizing or removing its
     * bytes so that flag 8 and the bytes agree.
     */
    private void writeFifthRef(NodeSetResult value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and valuePos stay 0 when the field is absent; the zero valuePos later signals
        // that the insertion point must be found.
        int oldlen = 0;
        int valuePos = 0;
        if (lacksFirstByte(data, start) || (data[start] & 8) != 0) {
            if (isForwarded()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
            // Flag 8 is cleared now; it is set again just below when the new value is null.
            data[start] &= ~8;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valuePos = pos;
            assert valuePos < end;
            // The old packed size of the stored distance is kept so the resize covers only the
            // difference.
            oldlen = packedLongLen(data, valuePos);
        }
        // null sets flag 8 and removes every stored byte of the field, so readFifthRef then
        // returns null without reading.
        if (value == null) {
            data[start] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }
        // A stored target is encoded as its distance from this object; a distance of 0 is excluded
        // by the assertion.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // No old value was stored, so the insertion point is found after the checkout long.
        if (valuePos == 0) {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valuePos = pos;
        }

        int len = packedLongLen(d);
        // With oldlen 0 the full packed distance is inserted; otherwise only the change in size is
        // applied.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the fifth reference.
     *
     * @param value NodeSetResult
     */
    void setFifthRef(NodeSetResult value) {
        // Writes the fifth reference after the write-authority check; null removes it.
        checkWriteAuthority();
        writeFifthRef(value);
    }

    private void writeFifthRefValue(NodeSetResult value) {
        writeFifthRef(value);
    }

    /**
     * Returns the sixth reference, a Blob, or null when flag 4 marks it absent.
     */
    private Blob readSixthRef() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        Blob value;
        // With flag 4 set there are no bytes and null is returned.
        if (lacksFirstByte(data, start) || (data[start] & 4) != 0) {
            value = null;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            // The fifth reference is stepped over only when flag 8 says it is stored.
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            int p = pos;
            assert p < end;
            long d = unpackLong(data, p);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = Blob.attach(idpage, idslot);
        }

        return value;
    }

    @Override
    Blob getBlobVersion() {
        // The blob version is the sixth reference, read after the read-authority check.
        checkReadAuthority();
        return readSixthRef();
    }

    private Blob readSixthRefValue() {
        Blob value;
        value = readSixthRef();

        return value;
    }

    /**
     * Switches the sixth reference between absent and stored, keeping flag 4 and the stored bytes
     * in step.
     */
    private void writeSixthRef(Blob value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valuePos = 0;
        if (lacksFirstByte(data, start) || (data[start] & 4) != 0) {
            if (isForwarded()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
            // Flag 4 is cleared now; it is set again below when the new value is null.
            data[start] &= ~4;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        // null sets flag 4 and removes the stored bytes of the field.
        if (value == null) {
            data[start] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }
        // A stored target is encoded as its distance from this object; a distance of 0 is excluded
        // by the assertion.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // No old value was stored, so the insertion point is found after the fifth reference, or
        // after the checkout long when flag 8 is set.
        if (valuePos == 0) {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
        }

        // The resize covers only the change in packed size, or the whole value when nothing was
        // stored before.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        int p = valuePos;
        packLong(data, p, d);
    }

    /**
     * Sets the blob version.
     *
     * @param value Blob
     */
    @Override
    void setBlobVersion(Blob value) {
        // Writes the blob version after the write-authority check; null removes it.
        checkWriteAuthority();
        writeSixthRef(value);
    }

    private void writeSixthRefValue(Blob value) {
        writeSixthRef(value);
    }

    /**
     * Returns the last field, the int that create fills from versionId, or 0 when it is absent.
     */
    private int readCountI() {
        checkInterrupt();
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int value;
        // Flag 0x80 of the second flag byte set means no bytes and a result of 0; create sets this
        // flag when versionId is 0.
        if (lacksSecondByte(data, start)
                || (data[start + flagOffset(data, start)] & 0x80) != 0) {
            value = 0;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // Steps over the checkout long and then the fifth and sixth references when their
            // flags say they are stored.
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!lacksFirstByte(data, start)
                    && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            assert pos < end;
            // The int is the final field, so pos must still lie inside the record.
            value = unpackInt(data, pos);
        }

        return value;
    }

    public int getCountI() {
        // Returns countI after the read-authority check.
        checkReadAuthority();
        return readCountI();
    }

    private int readCountIValue() {
        int value;
        value = readCountI();

        return value;
    }

    /**
     * Stores countI, treating 0 as absent: a zero value removes the bytes and sets flag 0x80, and
     * any other value inserts or resizes them.
     */
    private void writeCountI(int value) {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valuePos = 0;
        // Flag 0x80 set means no bytes are stored; the flag is cleared here and set again below
        // when the new value is 0.
        if (lacksSecondByte(data, start)
                || (data[start + flagOffset(data, start)] & 0x80) != 0) {
            // Runs only when isRelocated() reports true; it repeats the lookup from this object's
            // own slot.
            if (isRelocated()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
            data[start + flagOffset(data, start)] &= ~0x80;
        } else {
            int pos = start;

            pos += headerSize(data, start);
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!lacksFirstByte(data, start)
                    && (data[start] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            // The old packed size of the stored int is kept so only the difference is resized.
            oldlen = packedIntLen(data, valuePos);
        }
        // 0 is stored as absence: the flag is set and any old bytes removed, so readCountI yields
        // 0 again with no bytes spent.
        if (value == 0) {
            data[start + flagOffset(data, start)] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // No old value was stored, so the insertion point is found past every optional field
            // before countI.
            if (valuePos == 0) {
                int pos = start;

                pos += headerSize(data, start);
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if (!lacksFirstByte(data, start)
                        && (data[start] & 0x20) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                if (!lacksFirstByte(data, start)
                        && (data[start] & 8) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if (!lacksFirstByte(data, start)
                        && (data[start] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }
                valuePos = pos;
            }
            // The packed size of the new value decides how many bytes are inserted or removed at
            // valuePos.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            int p = valuePos;
            packInt(data, p, value);
        }
    }

    /**
     * @param countI int
     */
    void setCountI(int countI) {
        // Writes countI after the write-authority check; a value of 0 removes the field.
        checkWriteAuthority();
        writeCountI(countI);
    }

    private void writeCountIValue(int value) {
        writeCountI(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The id is checked the way readId tells an 8-byte big-string id from inline text, by a
        // zero first byte with a nonzero length.
        int pos = start + headerSize(data, start);
        int stringstart = pos;
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            // string is large and was stored in big string, delete it
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // Steps over the id and the seven fixed fields after it to reach the encoding.
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The encoding is checked only when flag 0x20 says it is stored; an absent encoding has no
        // big string to delete.
        if (!lacksFirstByte(data, start)
                && (data[start] & 0x20) == 0) {
            stringstart = pos;
            assert pos < end;
            stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                // string is large and was stored in big string, delete it
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    public SlotRef copyToSession(Session session) {
        // The page is flushed before being read through the other session so that session works
        // from the page as last written here.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The copy reuses the same page id and slot number in the target session.
        return attach(clonePage, getSlot());
    }

    /**
     * @param serializer DataStreamWriter
     * @param stack SerialFrame
     * @return SerialFrame
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Writes the fields in the order deserializeFields reads them, up to the fourth reference,
        // then leaves the rest to a chain of writer steps.
        Page slotpage;
        byte[] data;
        slotpage = getPage();
        data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        // Both flag bytes go out first because deserializeFields reads them first to learn which
        // optional fields follow.
        if (!lacksFirstByte(data, start)) {
            {
                int value = data[pos];
                serializer.writeByte((byte) value);
                pos++;
            }
        }
        if (!lacksSecondByte(data, start)) {
            {
                int value = data[pos];
                serializer.writeByte((byte) value);
                pos++;
            }
        }
        int p = pos;
        assert p < end;
        int len = unpackInt(data, p);
        p += packedIntLen(len);
        pos = p;
        assert pos <= end;
        // The id goes out as text: a big string is expanded by serializeBigString, inline bytes
        // are copied with writeUtf8Bytes.
        if (data[pos] == 0 && len > 0) {
            // string is large and was stored in big string
            assert len == 8;
            long stringId = getBigStringId(data, pos);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, pos, len);
        }
        pos += len;
        assert pos < end;
        // The date and creator id are copied in their packed form, byte for byte.
        int len1 = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, len1);
        pos += len1;
        assert pos < end;
        int len2 = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len2);
        pos += len2;
        // the first and second references are skipped
        long d = unpackLong(data, pos);
        // The first and second references are only read to move pos past their packed bytes; they
        // are not written to the stream.
        pos += packedLongLen(d);
        long d1 = unpackLong(data, pos);
        pos += packedLongLen(d1);
        assert pos < end;
        // The int read by getCheckedOutById is copied in its packed form.
        int len3 = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len3);
        pos += len3;
        // the third reference is skipped
        long d2 = unpackLong(data, pos);
        pos += packedLongLen(d2);
        // The third reference is stepped over; the fourth is decoded to an object, since
        // references go out as objects rather than bytes.
        long d3 = unpackLong(data, pos);
        pos += packedLongLen(d3);
        LinkTarget value;
        if (d3 == 0) {
            // reference is null
            value = null;
        } else {
            long diff = getRelDiff(d3);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            value = LinkTarget.attach(idpage, idslot);
        }
        // StringWriter2 resumes at pos after the fourth reference, and the ObjectSerializeStep for
        // the fourth reference is pushed after it so it sits on top of the chain.
        stack = new StringWriter2(slotpage, start, end, pos, stack);
        stack = new ObjectSerializeStep(value, stack);

        return stack;
    }

    /**
     * @param deserializer Deserializer
     * @param stack DeserializeStep
     * @return DeserializeStep
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // flags keeps both flag bytes, and bytepos maps flag byte 0 and 1 to their indexes in it;
        // the same two arrays are handed down the whole restorer chain.
        byte[] flags = new byte[2];
        int[] bytepos = new int[2];
        // read flag
        {
            byte value = deserializer.readByte();
            bytepos[0] = 0;
            flags[0] = value;
        }
        // read the second flag byte
        {
            byte value = deserializer.readByte();
            bytepos[1] = 1;
            flags[1] = value;
        }
        Session session = deserializer.getSession();
        // Reserves one byte per stored field as a starting size, and the write*Value calls below
        // grow the record as real values arrive. Example: a first flag of 0x2C (encoding, fifth
        // and sixth absent) and a second flag with 0x80 set give 2 + 8 + 1 = 11 bytes.
        int len = 2;
        len++; // len of id_len
        len++; // date_internal
        len++; // creator_user_id
        len++; // first
        len++; // second
        len++; // int
        len++; // third
        len++; // fourth
        if ((flags[bytepos[0]] & 0x20) == 0) {
            len++; // len of encoding_len
        }
        len++; // long
        if ((flags[bytepos[0]] & 8) == 0) {
            len++; // fifth
        }
        if ((flags[bytepos[0]] & 4) == 0) {
            len++; // sixth
        }
        if ((flags[bytepos[1]] & 0x80) == 0) {
            len++; // countI
        }
        // The new record is allocated with the deserializer's current owner's page id.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner
                .getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags go in before any field is written, because each write* method finds its field
        // by testing these optional-field flags.
        for (int i = 0; i < 2; i++) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot so the write*Value calls below address the freshly
        // allocated record.
        setPageAndSlot(page, slot);
        // read string
        {
            String value = deserializer.readString();
            // The fields arrive in the order serializeFields writes them; the first, second and
            // third references are not in the stream and keep their reserved bytes.
            writeIdValue(value);
        }
        // read long
        {
            long value = deserializer.readLong();
            writeDateInternalValue(value);
        }
        // read int
        {
            int value = deserializer.readInt();
            writeCreatorUserIdValue(value);
        }
        // read int
        {
            int value = deserializer.readInt();
            writeIntAValue(value);
        }
        // reference
        {
            // A type byte of -128 stands for a null fourth reference; otherwise an object of that
            // type is deserialized first, and StringRestorer then stores it and reads the
            // remaining fields.
            int type = deserializer.readByte();
            if (type == -128) {
                // reference is null
                stack = new StringRestorer(null, flags, bytepos, stack);
            } else {
                // fourth
                LinkTarget value = LinkTarget.attachTyped(null, 0, type);
                stack = new StringRestorer(value, flags, bytepos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        }
        return stack;
    }

    /**
     * Adds the all references.
     *
     * @param addedObjects Set<Long>
     * @param objectsToProcess Collection<StoredObject>
     */
    @Override
    public void addAllReferences(Set<Long> addedObjects, Collection<StoredObject> objectsToProcess) {
        // Uses the read*Value methods, which skip the read-authority check, so every stored
        // reference is reported whatever the caller's rights; null references are handed to
        // addReference as read.
        VersionSpace object = readFirstRefValue();
        addReference(addedObjects, objectsToProcess, object);
        Branch object1 = readSecondRefValue();
        addReference(addedObjects, objectsToProcess, object1);
        PiNameUtil object2 = readThirdRefValue();
        addReference(addedObjects, objectsToProcess, object2);
        LinkTarget object3 = readFourthRefValue();
        addReference(addedObjects, objectsToProcess, object3);
        NodeSetResult object4 = readFifthRefValue();
        addReference(addedObjects, objectsToProcess, object4);
        Blob object5 = readSixthRefValue();
        addReference(addedObjects, objectsToProcess, object5);
        addNonXodObjectReferences(addedObjects, objectsToProcess);
    }

    /**
     * Clone object to.
     *
     * @param dstSession Session
     * @return StoredObject
     */
    @Override
    public StoredObject cloneObjectTo(Session dstSession) {
        // Cloning is the page-level copy of copyToSession: the same page id and slot in the
        // destination session.
        return copyToSession(dstSession);
    }

    /**
     * Final deserialization step: stores the sixth reference if one was read, reads countI when
     * the second flag byte says it is stored, then runs deserializePostProcess.
     */
    private class ValueRestorer extends DeserializeStep {

        /**
         * The sixth reference to store, or null when none was read.
         */
        private final Blob valueRestorerValue;
        /**
         * The two flag bytes read by deserializeFields.
         */
        private final byte[] valueRestorerFlagBytes;
        /**
         * Indexes of flag byte 0 and 1 within the flag array.
         */
        private final int[] valueRestorerBytePos;

        ValueRestorer(Blob aValue, byte[] aFlagBytes, int[] aBytePos, DeserializeStep next) {
            super(next);
            valueRestorerValue = aValue;
            valueRestorerFlagBytes = aFlagBytes;
            valueRestorerBytePos = aBytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A null value means the sixth reference was absent or null in the stream, and the
            // field is not written.
            if (valueRestorerValue != null) { // fill current field only if we have a current value for it
                writeSixthRefValue(valueRestorerValue);
            }
            // countI is in the stream only when flag 0x80 of the second flag byte is clear,
            // matching what IntWriter writes.
            if ((valueRestorerFlagBytes[valueRestorerBytePos[1]] & 0x80) == 0) {
                // read int
                int value = deserializer.readInt();
                writeCountIValue(value);
            }
            StoredNode2.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Stores the fifth reference, then reads the sixth reference's type byte when flag 4 is clear
     * and chains ValueRestorer.
     */
    private class RefRestorer extends DeserializeStep {

        /**
         * The fifth reference to store, or null when none was read.
         */
        private final NodeSetResult refRestorerValue;
        /**
         * The two flag bytes read by deserializeFields.
         */
        private final byte[] refRestorerFlagBytes;
        /**
         * Indexes of flag byte 0 and 1 within the flag array.
         */
        private final int[] refRestorerBytePos;

        RefRestorer(NodeSetResult aValue, byte[] aFlagBytes, int[] aBytePos, DeserializeStep next) {
            super(next);
            refRestorerValue = aValue;
            refRestorerFlagBytes = aFlagBytes;
            refRestorerBytePos = aBytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A null value means the fifth reference was absent or null, and the field is left as
            // allocated.
            if (refRestorerValue != null) { // fill current field only if we have a current value for it
                writeFifthRefValue(refRestorerValue);
            }
            // The sixth reference is in the stream only when flag 4 is clear; a type byte of -128
            // means null, and any other type is deserialized as a Blob before ValueRestorer stores
            // it.
            if ((refRestorerFlagBytes[refRestorerBytePos[0]] & 4) == 0) {
                // reference
                int type = deserializer.readByte();
                if (type == -128) {
                    // reference is null
                    stack = new ValueRestorer(null, refRestorerFlagBytes, refRestorerBytePos, stack);
                } else {
                    // sixth
                    Blob value = Blob.attachTyped(null, 0, type);
                    stack = new ValueRestorer(value, refRestorerFlagBytes, refRestorerBytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // With flag 4 set nothing is read for the sixth reference, yet ValueRestorer still
                // runs to read countI and finish the record.
                stack = new ValueRestorer(null, refRestorerFlagBytes, refRestorerBytePos, stack);
            }
            return stack;
        }
    }

    /**
     * Runs once the fourth reference object is read: stores it, reads the encoding when flag 0x20
     * is clear, the checkout long, and the fifth reference's type byte when flag 8 is clear.
     */
    private class StringRestorer extends DeserializeStep {

        /**
         * The fourth reference to store, or null when the stream held a null.
         */
        private final LinkTarget string_restorerValue;
        /**
         * The two flag bytes read by deserializeFields.
         */
        private final byte[] string_restorerFlagBytes;
        /**
         * Indexes of flag byte 0 and 1 within the flag array.
         */
        private final int[] string_restorerBytePos;

        StringRestorer(LinkTarget aValue, byte[] aFlagBytes, int[] aBytePos, DeserializeStep next) {
            super(next);
            string_restorerValue = aValue;
            string_restorerFlagBytes = aFlagBytes;
            string_restorerBytePos = aBytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The fourth reference is written only when one was read; a null leaves the field as
            // allocated.
            if (string_restorerValue != null) { // fill current field only if we have a current value for it
                writeFourthRefValue(string_restorerValue);
            }
            // The encoding is in the stream only when flag 0x20 is clear, matching StringWriter2.
            if ((string_restorerFlagBytes[string_restorerBytePos[0]] & 0x20) == 0) {
                // read string
                String value = deserializer.readString();
                writeEncodingValue(value);
            }
            // read long
            {
                // The checkout long is always in the stream, so it is read with no flag test.
                long value = deserializer.readLong();
                writeSeqLongValue(value);
            }
            // The fifth reference is in the stream only when flag 8 is clear; a type byte of -128
            // means null, and any other type is deserialized as a NodeSetResult before RefRestorer
            // stores it.
            if ((string_restorerFlagBytes[string_restorerBytePos[0]] & 8) == 0) {
                // reference
                int type = deserializer.readByte();
                if (type == -128) {
                    // reference is null
                    stack = new RefRestorer(null, string_restorerFlagBytes, string_restorerBytePos, stack);
                } else {
                    // fifth
                    NodeSetResult value = NodeSetResult.attachTyped(null, 0, type);
                    stack = new RefRestorer(value, string_restorerFlagBytes, string_restorerBytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new RefRestorer(null, string_restorerFlagBytes, string_restorerBytePos, stack);
            }
            return stack;
        }
    }

    /**
     * Final serialization step: copies countI in packed form when flag 0x80 of the second byte is
     * clear, then runs serializePostProcess.
     */
    private class IntWriter extends PageSlotBase {

        IntWriter(Page slotpage1, int start1, int end1, int pos1, SerialFrame next) {
            super(slotpage1, start1, end1, pos1, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if (!lacksSecondByte(data, start)
                    && (data[start + flagOffset(data, start)] & 0x80) == 0) {
                assert freeSlots < end;
                // freeSlots serves here as the read position in the record, left by RefWriter just
                // past the sixth reference or the field before it.
                int len = packedIntLen(data, freeSlots);
                serializer.writeRawBytes(data, freeSlots, len);
                freeSlots += len;
            }
            StoredNode2.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Serializes the sixth reference as an object when flag 4 is clear, then hands over to
     * IntWriter at the position after it.
     */
    private class RefWriter extends PageSlotBase {

        RefWriter(Page slotpage1, int start1, int end1, int pos1, SerialFrame next) {
            super(slotpage1, start1, end1, pos1, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if (!lacksFirstByte(data, start)
                    && (data[start] & 4) == 0) {
                // sixth
                long d = unpackLong(data, freeSlots);
                // freeSlots is advanced past the stored distance before IntWriter is built, so
                // IntWriter starts at countI.
                freeSlots += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = StoredNode2.this.getPageAndSlot() + diff;
                Page idpage = StoredNode2.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                Blob value = Blob.attach(idpage, idslot);
                // IntWriter is pushed before the Blob step, so the Blob step sits on top of the
                // chain.
                stack = new IntWriter(slotPage, start, end, freeSlots, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new IntWriter(slotPage, start, end, freeSlots, stack);
            }
            return stack;
        }
    }

    /**
     * Resumes after the fourth reference: writes the encoding as text when present, the checkout
     * long as packed bytes, then the fifth reference as an object when flag 8 is clear, chaining
     * RefWriter.
     */
    private class StringWriter2 extends PageSlotBase {

        StringWriter2(Page slotpage1, int start1, int end1, int pos1, SerialFrame next) {
            super(slotpage1, start1, end1, pos1, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if (!lacksFirstByte(data, start)
                    && (data[start] & 0x20) == 0) {
                assert freeSlots < end;
                int len = unpackInt(data, freeSlots);
                freeSlots += packedIntLen(len);
                assert freeSlots <= end;
                // Same big-string test as readEncoding; a big encoding is expanded through
                // serializeBigString so the stream holds the text itself.
                if (data[freeSlots] == 0 && len > 0) {
                    // string is large and was stored in big string
                    assert len == 8;
                    long stringId = getBigStringId(data, freeSlots);
                    serializeBigString(serializer, StoredNode2.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, freeSlots, len);
                }
                freeSlots += len;
            }
            assert freeSlots < end;
            // The checkout long is always stored, so it is copied with no flag test.
            int len = packedLongLen(data, freeSlots);
            serializer.writeRawBytes(data, freeSlots, len);
            freeSlots += len;
            if (!lacksFirstByte(data, start)
                    && (data[start] & 8) == 0) {
                // fifth
                long d = unpackLong(data, freeSlots);
                // freeSlots is advanced past the fifth reference before RefWriter is built, so
                // RefWriter starts at the sixth reference.
                freeSlots += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = StoredNode2.this.getPageAndSlot() + diff;
                Page idpage = StoredNode2.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                NodeSetResult value = NodeSetResult.attach(idpage, idslot);
                stack = new RefWriter(slotPage, start, end, freeSlots, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                // With flag 8 set there is nothing to write for the fifth reference, and RefWriter
                // continues from the current position.
                stack = new RefWriter(slotPage, start, end, freeSlots, stack);
            }
            return stack;
        }
    }
}
