/*
 * Keeps one index record in a page slot as a packed byte layout and reads or rewrites each field
 * in place. createIndex sizes the record in one pass, takes a fresh page and writes every field at
 * the offsets it computed. Every reader and writer first resolves the slot directory entry,
 * follows a forward marker to where the record now lives, and walks the fields from the start,
 * skipping optional ones by their flag bits. Writers shrink or enlarge the record around the
 * changed field and resolve the slot again when enlarging moved it. Serialization and
 * deserialization split the record into a chain of frames with nested object steps, and both sides
 * visit the fields in the same order.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base for an index record stored in one page slot. Layout from start: header byte (type
 * in its low 7 bits), flags byte, packed Keytype, then NameOnPlugin, SecondString and ThirdString,
 * each as a packed length plus bytes. After those come the optional IndexEntry reference, the Link
 * reference, the optional Permissions reference, the optional BlackLists, IndexInfoRecord,
 * CompressionMapping and ConfigDoc longs, and finally Version up to the record end. Every accessor
 * walks this order field by field. Inserting or reordering a field means changing every walker,
 * both serializers and the length estimate in deserializeFields.
 */
abstract class PagedSlotIndex extends IndexBase {

    /**
     * Only binds the wrapper to a page and slot; no record byte is read here. An empty or dead
     * slot is therefore reported later, by the first accessor that resolves it and throws
     * OBJECT_DEAD.
     */
    PagedSlotIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps a record already stored at the given page and slot without touching its bytes.
     * createIndex and cloneIndexTo return wrappers built the same way, so a wrapper from any of
     * them reaches its record through the same slot resolution in every accessor.
     */
    public static ExternalIndex attachIndex(Page page, int slot) {
        return new ExternalIndex(page, slot);
    }

    public static ExternalIndex attachTypedIndex(Page page, int slot, int type) {
        return new ExternalIndex(page, slot);
    }

    /**
     * Works in two passes. The sizing pass adds up the record length field by field and keeps each
     * field's offset relative to the record start. The write pass takes a page, allocates slot 0
     * with that length and writes each field at its kept offset. The two passes must agree byte
     * for byte: a field counted with one width and written with another would overlap its
     * neighbour. Zero longs and the two optional references take no bytes, so a minimal record is
     * header, flags, Keytype, the NameOnPlugin prefix and text, three reserved bytes and Version.
     */
    public static ExternalIndex createIndex(SegmentBase segment, boolean temporary, int Type, int Keytype, String NameOnPlugin, long IndexInfoRecord, long BlackLists, long CompressionMapping, long ConfigDoc, String Version) {
        // The session supplies both the page size behind the big-string cutoff and the free page
        // taken below, so the record is sized against the same page it is written into.
        Session session = segment.getSession();

        // Two header bytes, header and flags, come before the packed Keytype. This matches
        // getKeytypeOffset, which always returns 2.
        int len = 2 + packedIntLen(Keytype);

        // Keeps the out-of-line decision for the write pass, which then stores an 8-byte id rather
        // than the text; the id width is what gets counted into len.
        boolean bigNameOnPlugin = false;
        // The name's length prefix starts right after Keytype. The offset is final here because
        // every field before it is already sized.
        final int offsetlengthNameOnPlugin = len;
        // The length is counted in encoded bytes, which can exceed the character count, so the
        // one-fifth cutoff applies to storage size rather than to the string's character count.
        int lengthNameOnPlugin = Page.encodedLength(NameOnPlugin);
        // An encoding longer than a fifth of the page size is stored out of line, and only an
        // 8-byte big-string id stays in the record. With a 4096-byte page the cutoff is 819 bytes,
        // so an 819-byte name stays inline and an 820-byte one does not. Every string writer
        // applies the same rule.
        if (lengthNameOnPlugin > session.getPageSize() / 5) {
            bigNameOnPlugin = true;
            lengthNameOnPlugin = 8;
        }
        // Worked offsets: suppose Keytype and the name length each pack into one byte and
        // NameOnPlugin encodes to 10 bytes. The length then sits at 3 and the text at 4..13. The
        // three reserved single bytes take 14..16, and BlackLists, if present, starts at 17.
        len += packedIntLen(lengthNameOnPlugin);

        // The text or id begins after the prefix, whose width depends on the stored length. For a
        // big name the prefix holds 8, so its width is that of the value 8, not of the real
        // encoded length.
        final int offsetNameOnPlugin = len;
        len += lengthNameOnPlugin;

        // One byte each is reserved for SecondString's length, ThirdString's length and the Link
        // reference, and nothing in this method writes them. IndexEntry and Permissions get no
        // bytes because their absence bits are set below.
        ++len;//skip SecondStringLength
        ++len;//skip ThirdStringLength
        ++len;//skip Link

        // Each optional long's offset is taken before its bytes are counted. When the value is 0
        // the next offset equals this one, the field takes no space, and nothing is written at it
        // below.
        final int offsetBlackLists = len;
        if (BlackLists != 0) {
            len += packedLongLen(BlackLists);
        }

        final int offsetIndexInfoRecord = len;
        if (IndexInfoRecord != 0) {
            len += packedLongLen(IndexInfoRecord);
        }

        final int offsetCompressionMapping = len;
        if (CompressionMapping != 0) {
            len += packedLongLen(CompressionMapping);
        }

        final int offsetConfigDoc = len;
        if (ConfigDoc != 0) {
            len += packedLongLen(ConfigDoc);
        }

        // Version has no length prefix: it runs to the end of the record, which is why it has to
        // remain the last field.
        final int offsetVersion = len;
        boolean bigVersion = false;
        int lengthVersion = Page.encodedLength(Version);
        if (lengthVersion > session.getPageSize() / 5) {
            bigVersion = true;
            lengthVersion = 8;
        }
        // After this line len is the full record size, ending with Version's tail, and it is the
        // size handed to initializeOwnerPage.
        len += lengthVersion;

        Page page;
        byte[] data;
        int start;
        // Temporary indexes request a different page type from getFreePage. In both cases the
        // record goes into slot 0 of a freshly taken page, which is the slot returned below.
        int pagetype = temporary ? 1 : 3;
        page = session.getFreePage(segment, pagetype);
        // initializeOwnerPage returns the writable buffer in which slot 0 now holds a record of
        // len bytes. Every offset from the sizing pass is applied to this array, added to the
        // start read below.
        data = initializeOwnerPage(page, len, 10);
        int offset;
        // getOffset gives the position of slot 0's directory entry; the record start is read from
        // it as an unsigned short.
        offset = getOffset(data, /*slot*/0);
        // From here on, each field position is start plus an offset kept in the sizing pass, so
        // the layout does not depend on where the page placed the record.
        start = Page.readUnsignedShort(data, offset);
        // The byte is assigned before the OR so whatever the buffer held cannot leak into the
        // type.
        data[start + getHeaderOffset(data, start)] = 0;
        data[start + getHeaderOffset(data, start)] |= (Type & 0x7f) << 0;
        // Assignment, not OR, resets the flags byte. Bits 0 and 1 start set; absence bits are
        // added below.
        data[start + getFlagsOffset(data, start)] = 3;
        // Keytype is packed at start plus 2, where readKeytype and every field walker expect it.
        packInt(data, start + (getKeytypeOffset(data, start) - 0), Keytype);
        // For an out-of-line name the prefix stores 8. Readers then see length 8 with a zero first
        // byte and take those bytes as a big-string id.
        packInt(data, start + offsetlengthNameOnPlugin, lengthNameOnPlugin);
        if (bigNameOnPlugin) {
            // The new page's id is handed to packBigString as ownerId; the field writers below
            // pass getOwnerId in the same argument position.
            long ownerId = page.getPageId();
            long stringId = packBigString(session, ownerId, NameOnPlugin);
            // The buffer is fetched again after packBigString instead of reusing the array
            // obtained before the call. The id is then written into the page's current buffer.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetNameOnPlugin, stringId);
        } else
            Page.writeString(data, start + offsetNameOnPlugin, NameOnPlugin);
        // Flag bits mark optional fields as absent: bit 6 IndexEntry, bit 7 Permissions, bit 5
        // BlackLists, bit 4 IndexInfoRecord, bit 3 CompressionMapping, bit 2 ConfigDoc. A set bit
        // means the field takes no bytes and every walker skips it. A new record always starts
        // without IndexEntry and Permissions.
        data[start + getFlagsOffset(data, start)] |= (1L) << 6;
        data[start + getFlagsOffset(data, start)] |= (1L) << 7;
        // A zero long is treated as absent: its flag is set and no bytes are stored. Readers
        // therefore return 0 for both cases and cannot tell them apart. The three fields below
        // follow the same rule.
        if (BlackLists == 0)
            data[start + getFlagsOffset(data, start)] |= (1L) << 5;
        else
            packLong(data, start + offsetBlackLists, BlackLists);
        if (IndexInfoRecord == 0)
            data[start + getFlagsOffset(data, start)] |= (1L) << 4;
        else
            packLong(data, start + offsetIndexInfoRecord, IndexInfoRecord);
        if (CompressionMapping == 0)
            data[start + getFlagsOffset(data, start)] |= (1L) << 3;
        else
            packLong(data, start + offsetCompressionMapping, CompressionMapping);
        if (ConfigDoc == 0)
            data[start + getFlagsOffset(data, start)] |= (1L) << 2;
        else
            packLong(data, start + offsetConfigDoc, ConfigDoc);
        // Version is written last at its kept offset and ends exactly at the record end, because
        // len stopped there.
        if (bigVersion) {
            long ownerId = page.getPageId();
            long stringId = packBigString(session, ownerId, Version);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetVersion, stringId);
        } else
            Page.writeString(data, start + offsetVersion, Version);
        // The wrapper addresses slot 0, the slot the record was placed in on the page taken above.
        return new ExternalIndex(page, 0);
    }

    /**
     * The header byte sits at the record start, so the type written by createIndex and the forward
     * markers tested by every resolver share that byte.
     */
    private static int getHeaderOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returning false means the header byte is counted as present; getFlagsOffset and
     * serializeFields both use this.
     */
    private static boolean isFirstHeaderByteAbsent(byte[] data, int start) {
        return false;
    }

    private boolean isDeleted() {
        return false;
    }

    /**
     * Both header-byte checks always return false, so this is always 1 and getKeytypeOffset is
     * always 2.
     */
    private static int getFlagsOffset(byte[] data, int start) {
        return 0 + (isFirstHeaderByteAbsent(data, start) ? 0 : 1);
    }

    /**
     * Also returns false, so the flags byte is counted as present and every optional-field test
     * falls through to its bit check.
     */
    private static boolean isSecondHeaderByteAbsent(byte[] data, int start) {
        return false;
    }

    private boolean isPageReloadRequired() {
        return false;
    }

    /**
     * Adds the flags width from getFlagsOffset and the second header byte width. Every walker
     * starts its field walk from start plus this value.
     */
    private static int getKeytypeOffset(byte[] data, int start) {
        return 0 + getFlagsOffset(data, start) + (isSecondHeaderByteAbsent(data, start) ? 0 : 1);
    }

    /**
     * Reads the packed Keytype, which always sits right after the two header bytes of the resolved
     * record.
     */
    private int readKeytype() {
        // Readers check for interruption before touching the page; none of the writers below makes
        // this call.
        checkInterrupt();
        Page slotPage = this.getPage();
        // A read-only buffer is enough for a reader; the writers request getDataReadWrite for the
        // same resolution.
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        // The directory entry holds the record start at offset and the record end two bytes before
        // it, both as unsigned shorts; end is exclusive, which the fs < end assertions use.
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // start and end come from the slot directory entry. An empty or inverted range raises
        // error 104 with the class name and page/slot. Every accessor and both serializers repeat
        // this resolution.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 is a forward marker rather than a header. createIndex
        // writes a type masked to 7 bits, so a header it wrote lies between 0 and 127 and cannot
        // match. After the jump data, slot, start and end describe the forwarded record, and every
        // offset below is computed against it.
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            // For -128 the target is stored after the marker as an encoded difference that is
            // decoded and added to this object's page-and-slot; for -127 the target comes from
            // getForwardedOid.
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Only the two header bytes precede Keytype, so it is found without testing any flag bit.
        int fs = start;
        fs += getKeytypeOffset(data, start);

        assert fs < end;
        // The packed width of Keytype is not needed here because no later field is read.
        return unpackInt(data, fs);
    }

    @Override
    int getKeytype() {
        // Public read path: authority is checked first, then the same walk as the unchecked reader
        // runs.
        checkReadAuthority();
        return readKeytype();
    }

    private int readKeytypeUnchecked() {
        return readKeytype();
    }

    /**
     * Rewrites Keytype in place, resizing the record when the new value packs into a different
     * width than the stored one.
     */
    private void writeKeytype(int value) {
        // Writers resolve forwarding the same way as readers but with a writable buffer, so the
        // change lands in the forwarded record; no interrupt check is made.
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);

        final int fo = fs; // field offset to be used in write operations
        assert fo < end;
        // oldlen is the width already stored, so only the difference is shrunk or inserted at fo
        // and the later fields shift with their order intact. Example: if the old value packs into
        // 1 byte and the new one into 2, the record grows by 1 byte at fo.
        final int oldlen = packedIntLen(data, fo);
        final int len = packedIntLen(value);
        // No new resolution follows a shrink; fs is used exactly as computed before the call.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            // When enlarge returns true, the buffer, slot and start held here are treated as
            // stale. The slot is resolved again through this object, including forwarding, and the
            // field offset is rebuilt from its distance to start. That distance is unchanged by
            // the move. Every writer below repeats this step after a growth.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // fs moves to the same distance from the new start. fo keeps the old position and
                // is not used again in this method.
                fs = start + relative;
            }
        }
        // The value is packed into exactly the width made room for above, so the next field still
        // begins right after it.
        packInt(data, fs, value);
    }

    private void writeKeytypeChecked(int value) {
        checkWriteAuthority();
        writeKeytype(value);
    }

    /**
     * Restore variants skip the write-authority check. The deserialization steps call them while
     * rebuilding a record. The other restore* methods below follow the same pattern.
     */
    private void restoreKeytype(int value) {
        writeKeytype(value);
    }

    /**
     * Reads the length-prefixed NameOnPlugin. A nonzero length whose first stored byte is 0 marks
     * an out-of-line string. The length must then be 8, and the bytes are a big-string id, not
     * text. An inline encoding that began with a zero byte would be misread as an id.
     */
    private String readNameOnPlugin() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        // Skips the packed Keytype.
        fs += packedIntLen(data, fs);

        assert fs < end;
        // Example: a 10-byte inline name whose length packs into one byte gives stringlength 10;
        // fs then moves one byte to the text and stringend lies 10 bytes further.
        final int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // The stringend > fs test keeps an empty string from being read as an id.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = getBigStringId(data, fs);
            // The text of an out-of-line name lives outside this page and is fetched through the
            // session by its id.
            return unpackBigString(this.getSession(), stringId);
        }
        // Inline text runs from fs up to stringend and is decoded straight from the page buffer.
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Public read path for NameOnPlugin; the read-authority check runs before the field walk.
     */
    public String getNameOnPlugin() {
        checkReadAuthority();
        return readNameOnPlugin();
    }

    private String readNameOnPluginUnchecked() {
        return readNameOnPlugin();
    }

    /**
     * Replaces NameOnPlugin and keeps out-of-line storage in step. An existing big string is
     * reused when the new value is also big, and deleted when the new value fits inline. A new big
     * string is created only when there was none.
     */
    private void writeNameOnPlugin(String value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Stays 0 unless the current value is out of line. A nonzero id later chooses between
        // repacking and deleting the old big string.
        long wasBigString = 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        // Only Keytype precedes NameOnPlugin, so a single packed-int skip reaches the field.
        fs += packedIntLen(data, fs);

        final int fo = fs; // field offset to be used in write operations
        assert fo < end;

        // The stored length, its prefix width and the old total are read before any resize,
        // because shrinking or enlarging moves the bytes they come from.
        final int stringlength = unpackInt(data, fo);
        final int stringlengthlength = packedIntLen(stringlength);
        final int stringstart = fo + stringlengthlength;
        // oldlen includes the length prefix, so a change in prefix width is resized together with
        // the text. Example: replacing an 8-byte big-string id (oldlen 9) with a 200-byte inline
        // value whose length packs into 2 bytes needs 202 bytes, so the record grows by 193.
        final int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // The same out-of-line test as the reader: a zero first byte together with a nonzero
        // stored length.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        // The cutoff uses this object's getPageSize with the same one-fifth rule createIndex
        // applies to the session page size, so a value stored big at creation stays big here.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        // stringlength1 is what the new prefix will hold: the encoded length for inline text and 8
        // for an id. len then becomes prefix width plus that, to compare against oldlen.
        final int stringlength1 = len;
        final int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;

        // The record is resized before the length and text are written. Writing first would
        // overwrite the fields that follow.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // The prefix is written at fs, which after a relocation points into the moved record at
        // the same distance from its start.
        packInt(data, fs, stringlength1);
        fs += stringlengthlength1;
        if (bigString) {
            // Reusing the id keeps the 8 bytes already in the record valid. No id is written and
            // no resize happened, because old and new widths are both 9.
            if (wasBigString != 0) {
                // repackBigString replaces the stored text under the existing id, so the id bytes
                // in the record need no change.
                repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                // A new big string is made only when the old value was inline; its id fills the 8
                // bytes just made room for after the prefix.
                final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                // The buffer is fetched again after packBigString before the id is stored, as in
                // createIndex.
                setBigStringId(slotPage.getDataReadWrite(), fs, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // The old big string is deleted before the inline write, and the buffer is
                // refetched after the call.
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            // Inline text goes right after the new prefix and fills exactly stringlength1 bytes,
            // so the following field is not touched.
            Page.writeString(data, fs, value);
        }

    }

    private void setNameOnPlugin(String value) {
        checkWriteAuthority();
        writeNameOnPlugin(value);
    }

    private void restoreNameOnPlugin(String value) {
        writeNameOnPlugin(value);
    }

    /**
     * Reads SecondString, one string further in. Each skip adds the prefix width plus the stored
     * length. For an out-of-line string that length is the 8-byte id, so the walk is the same
     * whether a string is inline or big.
     */
    private String readSecondString() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        // Skips NameOnPlugin as prefix width plus stored length. Example: a 10-byte name with a
        // one-byte prefix moves fs forward by 11; for a big name the stored length is 8, so the
        // move is 9.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs < end;
        final int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = getBigStringId(data, fs);
            return unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    private String getSecondString() {
        checkReadAuthority();
        return readSecondString();
    }

    private String readSecondStringUnchecked() {
        return readSecondString();
    }

    /**
     * Replaces SecondString with the same resize and big-string handling as writeNameOnPlugin,
     * after skipping NameOnPlugin.
     */
    private void writeSecondString(String value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        long wasBigString = 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        // Two skips reach SecondString: first the packed Keytype, then NameOnPlugin by its prefix
        // plus stored length.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);

        final int fo = fs; // field offset to be used in write operations
        assert fo < end;

        final int stringlength = unpackInt(data, fo);
        final int stringlengthlength = packedIntLen(stringlength);
        final int stringstart = fo + stringlengthlength;
        final int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        final int stringlength1 = len;
        final int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;

        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        packInt(data, fs, stringlength1);
        fs += stringlengthlength1;
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                setBigStringId(slotPage.getDataReadWrite(), fs, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            Page.writeString(data, fs, value);
        }

    }

    private void setSecondString(String value) {
        checkWriteAuthority();
        writeSecondString(value);
    }

    private void restoreSecondString(String value) {
        writeSecondString(value);
    }

    /**
     * Reads ThirdString after skipping NameOnPlugin and SecondString by their stored lengths.
     */
    private String readThirdString() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Each string skip reads its own prefix, so a length change in an earlier string moves
        // ThirdString without any stored offset needing an update.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs < end;
        final int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = getBigStringId(data, fs);
            return unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    private String getThirdString() {
        checkReadAuthority();
        return readThirdString();
    }

    private String readThirdStringUnchecked() {
        return readThirdString();
    }

    /**
     * Replaces ThirdString with the same protocol as writeNameOnPlugin.
     */
    private void writeThirdString(String value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        long wasBigString = 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);

        final int fo = fs; // field offset to be used in write operations
        assert fo < end;

        final int stringlength = unpackInt(data, fo);
        final int stringlengthlength = packedIntLen(stringlength);
        final int stringstart = fo + stringlengthlength;
        final int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        final int stringlength1 = len;
        final int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;

        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        packInt(data, fs, stringlength1);
        fs += stringlengthlength1;
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                setBigStringId(slotPage.getDataReadWrite(), fs, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            Page.writeString(data, fs, value);
        }

    }

    private void setThirdString(String value) {
        checkWriteAuthority();
        writeThirdString(value);
    }

    private void restoreThirdString(String value) {
        writeThirdString(value);
    }

    /**
     * Returns null when bit 6 marks IndexEntry as absent. The reference is stored as an encoded
     * difference from this object's own page-and-slot, not from a forwarded location. getRelDiff
     * turns it back into that difference.
     */
    private ElementIndexLeaf readIndexEntry() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Absence is decided from the flags byte before any walk, so an absent IndexEntry returns
        // null without scanning the strings.
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) != 0)
            return null;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The three strings are skipped. IndexEntry itself starts right after ThirdString.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs < end;
        // The packed long is read without measuring its width, since nothing after it is needed
        // here.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);

        // The anchor is this object's getPageAndSlot(), the same one writeIndexEntry subtracts. It
        // stays valid when the record body is forwarded.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The leaf is built from the page and slot split out of the summed page-and-slot value.
        return ElementIndexLeaf.create(idpage, idslot);
    }

    ElementIndexLeaf getIndexEntry() {
        checkReadAuthority();
        return readIndexEntry();
    }

    private ElementIndexLeaf readIndexEntryUnchecked() {
        return readIndexEntry();
    }

    /**
     * Sets or clears the optional IndexEntry. Null sets bit 6 and removes any stored bytes. A
     * value clears bit 6 if needed, then inserts the encoded difference or resizes the old one.
     */
    private void writeIndexEntry(ElementIndexLeaf value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // fo and oldlen stay 0 while the field is absent. A 0 fo tells the value branch to walk to
        // where the field belongs, and a 0 oldlen makes the resize a pure insert.
        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        // Absent case: there are no bytes to measure, so only the flag bit changes here and fo and
        // oldlen stay 0.
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // The flag is cleared before the walk below. That walk only reads the flags of earlier
            // fields, so clearing this bit does not move its own offset.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 6);
        } else {
            // Present case: walk past the three strings to IndexEntry and take its current packed
            // width as oldlen.
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Null clears the reference: the flag bit is set again and any stored bytes are removed.
        if (value == null) {
            int fs = start;
            // fs is reused here for the position of the flags byte, start plus getFlagsOffset.
            fs += getFlagsOffset(data, start);
            data[fs] |= (1L) << 6;
            if (oldlen != 0) {
                // With oldlen 0 nothing is removed, so clearing an already absent entry only sets
                // the flag again.
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            // The difference is taken against this object's own page-and-slot, the same anchor
            // readIndexEntry adds back, so a forwarded body does not change it.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            // A zero difference would make the record refer to itself; this is an assertion only.
            assert diff != 0 : diff;
            // getAbsDiff turns the signed difference into the stored encoding that getRelDiff
            // reverses in readIndexEntry.
            long d = getAbsDiff(diff);
            // fo is 0 only when the field was absent on entry, since a stored field lies past the
            // header bytes and Keytype and so never starts at 0.
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fo = fs;
            }
            // Only the change in width is resized. With oldlen 0 the full packed width is inserted
            // at fo, and the fields after it shift right.
            int len = packedLongLen(d);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            // The encoded difference is packed at fo, which after a relocation is start plus the
            // old relative offset.
            packLong(data, fo, d);
        }
    }

    void setIndexEntry(ElementIndexLeaf value) {
        checkWriteAuthority();
        writeIndexEntry(value);
    }

    private void restoreIndexEntry(ElementIndexLeaf value) {
        writeIndexEntry(value);
    }

    /**
     * Reads Link, which is always stored. An encoded value of 0 means null. Its position depends
     * on whether IndexEntry is present, so those bytes are skipped only when bit 6 is clear.
     */
    private BaseIndex2 readLink() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // IndexEntry occupies bytes only while bit 6 is clear.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);

        assert fs < end;
        // Link's bytes are always stored; emptiness is carried by the encoded value rather than by
        // a flag bit.
        long d = unpackLong(data, fs);
        if (d == 0)
            return null;
        long diff = getRelDiff(d);

        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The result comes from BaseIndex2.loadIndex on the target page and slot split out of the
        // summed value.
        return BaseIndex2.loadIndex(idpage, idslot);
    }

    /**
     * Public getter for the Link field, exposed under the name getOwnerIndex and behind the
     * read-authority check.
     */
    public BaseIndex2 getOwnerIndex() {
        checkReadAuthority();
        return readLink();
    }

    private BaseIndex2 readLinkUnchecked() {
        return readLink();
    }

    /**
     * Unlike the optional references, Link has no absence flag. Null is written as the encoded
     * value 0 and the field keeps its bytes, which createIndex and deserializeFields both reserve.
     */
    private void writeLink(BaseIndex2 value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Link's position depends only on whether IndexEntry is stored; Link itself has no flag to
        // test.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);

        final int fo = fs; // field offset to be used in write operations
        assert fo < end;
        // The current width is measured from the stored bytes, so a change between null and a
        // value resizes like any other change.
        final int oldlen = packedLongLen(data, fo);
        final long d;
        if (value == null)
            d = 0;
        else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            // A zero difference would point Link at this record itself; this is an assertion only.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        // Example: if the stored value packs into 1 byte and the new one into 3, the record grows
        // by 2 at fo and the later fields, including Version, shift right by 2.
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        packLong(data, fs, d);
    }

    /**
     * Package-visible write path for Link, behind the write-authority check.
     */
    void setOwnerIndex(BaseIndex2 value) {
        checkWriteAuthority();
        writeLink(value);
    }

    private void restoreLink(BaseIndex2 value) {
        writeLink(value);
    }

    /**
     * Returns null when bit 7 marks Permissions as absent. It lies after Link, which is skipped
     * unconditionally.
     */
    private ShortMapEntry readPermissions() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) != 0)
            return null;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        // Link is always present, so its packed long is always skipped.
        fs += packedLongLen(data, fs);

        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);

        // Permissions is anchored on this object's page-and-slot, the same as IndexEntry and Link.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // ShortMapEntry.of receives the target page and slot split out of the summed value.
        return ShortMapEntry.of(idpage, idslot);
    }

    private ShortMapEntry getPermissionsChecked() {
        checkReadAuthority();
        return readPermissions();
    }

    /**
     * Skips checkReadAuthority. addAllReferences reads permissions through this.
     */
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        return readPermissions();
    }

    /**
     * Sets or clears the optional Permissions reference by bit 7, with the same insert, resize and
     * removal steps as writeIndexEntry.
     */
    private void writePermissions(ShortMapEntry value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        // While absent, fo stays 0 and the value branch walks to the field's place after Link
        // before inserting.
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Bit 7 is cleared before the walk below; that walk tests bit 6 only, so clearing bit
            // 7 does not move the place the field will take.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 7);
        } else {
            // Present case: walk past the strings, IndexEntry when bit 6 is clear, and Link, then
            // measure the stored width.
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Null sets bit 7 and removes the stored bytes; with oldlen 0 only the bit changes.
        if (value == null) {
            int fs = start;
            fs += getFlagsOffset(data, start);
            data[fs] |= (1L) << 7;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            // A zero difference would make the record refer to itself; this is an assertion only.
            assert diff != 0 : diff;
            long d = getAbsDiff(diff);
            // Reached only when Permissions was absent on entry; the walk places it right after
            // Link.
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                    fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fo = fs;
            }
            int len = packedLongLen(d);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            packLong(data, fo, d);
        }
    }

    private void setPermissionsChecked(ShortMapEntry value) {
        checkWriteAuthority();
        writePermissions(value);
    }

    /**
     * Skips checkWriteAuthority. PermissionsRestoreFrame uses this during deserialization.
     */
    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
        writePermissions(value);
    }

    /**
     * Returns 0 when bit 5 is set. Otherwise it reads the packed long that follows the references,
     * skipping IndexEntry and Permissions only when their bits are clear.
     */
    private long readBlackLists() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Absence is tested from the flags before any walk, so an absent BlackLists returns 0
        // without scanning the strings or references.
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) != 0)
            return 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Three skips sit between ThirdString and BlackLists: IndexEntry when bit 6 is clear, Link
        // unconditionally, and Permissions when bit 7 is clear.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);

        assert fs < end;
        return unpackLong(data, fs);
    }

    /**
     * Public read path, behind the read-authority check; it returns 0 for an absent field.
     */
    public long getBlackLists() {
        checkReadAuthority();
        return readBlackLists();
    }

    private long readBlackListsUnchecked() {
        return readBlackLists();
    }

    /**
     * Zero removes BlackLists and sets bit 5. A nonzero value clears the bit and inserts the long
     * or resizes it. Writing 0 to an absent field only sets the bit again.
     */
    private void writeBlackLists(long value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clearing bit 5 before the walk leaves the computed position unchanged, because the
            // walk to BlackLists tests only bits 6 and 7.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 5);
        } else {
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Zero is the absence value: the bit is set and any stored long is removed, so this writer
        // never leaves a stored zero behind.
        if (value == 0) {
            data[start + getFlagsOffset(data, start)] |= (1L) << 5;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                    fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                    fs += packedLongLen(data, fs);
                fo = fs;
            }
            // Example: replacing a value that packs into 2 bytes with one that packs into 1
            // removes 1 byte at fo; going from absent to a value that packs into 3 bytes inserts
            // 3.
            int len = packedLongLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            packLong(data, fo, value);
        }
    }

    /**
     * Public write path behind the write-authority check; passing 0 removes the field and sets bit
     * 5.
     */
    public void setBlackLists(long value) {
        checkWriteAuthority();
        writeBlackLists(value);
    }

    private void restoreBlackLists(long value) {
        writeBlackLists(value);
    }

    /**
     * Returns 0 when bit 4 is set. Otherwise it reads the long after BlackLists, which is skipped
     * only if present.
     */
    private long readIndexInfoRecord() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) != 0)
            return 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);
        // BlackLists, keyed on bit 5, is the last field skipped before IndexInfoRecord.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
            fs += packedLongLen(data, fs);

        assert fs < end;
        return unpackLong(data, fs);
    }

    public long getIndexInfoRecord() {
        checkReadAuthority();
        return readIndexInfoRecord();
    }

    private long readIndexInfoRecordUnchecked() {
        return readIndexInfoRecord();
    }

    /**
     * Public write path behind the write-authority check; passing 0 removes the field and sets bit
     * 4.
     */
    public void setIndexInfoRecord(long value) {
        checkWriteAuthority();
        writeIndexInfoRecord(value);
    }

    /**
     * Same zero-means-absent handling as writeBlackLists, keyed on bit 4, with the field placed
     * after BlackLists.
     */
    private void writeIndexInfoRecord(long value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Bit 4 is cleared before the walk, which tests only bits 6, 7 and 5, so the position
            // it finds is unaffected.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 4);
        } else {
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if (value == 0) {
            data[start + getFlagsOffset(data, start)] |= (1L) << 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                    fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                    fs += packedLongLen(data, fs);
                fo = fs;
            }
            int len = packedLongLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            packLong(data, fo, value);
        }
    }

    private void restoreIndexInfoRecord(long value) {
        writeIndexInfoRecord(value);
    }

    /**
     * Returns 0 when bit 3 is set. Otherwise it walks past every earlier optional field whose bit
     * is clear.
     */
    private long readCompressionMapping() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) != 0)
            return 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
            fs += packedLongLen(data, fs);
        // IndexInfoRecord is skipped only while bit 4 is clear; that completes the walk to
        // CompressionMapping.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
            fs += packedLongLen(data, fs);

        assert fs < end;
        return unpackLong(data, fs);
    }

    public long getCompressionMapping() {
        checkReadAuthority();
        return readCompressionMapping();
    }

    private long readCompressionMappingUnchecked() {
        return readCompressionMapping();
    }

    /**
     * Public write path behind the write-authority check; passing 0 removes the field and sets bit
     * 3.
     */
    public void setCompressionMapping(long value) {
        checkWriteAuthority();
        writeCompressionMapping(value);
    }

    /**
     * Same zero-means-absent handling as writeBlackLists, keyed on bit 3, with the field placed
     * after IndexInfoRecord.
     */
    private void writeCompressionMapping(long value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // The walk below tests bits 6, 7, 5 and 4, so clearing bit 3 first does not shift the
            // position it computes.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 3);
        } else {
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if (value == 0) {
            data[start + getFlagsOffset(data, start)] |= (1L) << 3;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                    fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
                    fs += packedLongLen(data, fs);
                fo = fs;
            }
            int len = packedLongLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            packLong(data, fo, value);
        }
    }

    private void restoreCompressionMapping(long value) {
        writeCompressionMapping(value);
    }

    /**
     * Returns 0 when bit 2 is set. ConfigDoc is the last optional long before Version.
     */
    private long readConfigDoc() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 2)) != 0)
            return 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
            fs += packedLongLen(data, fs);
        // The last conditional skip is CompressionMapping, keyed on bit 3.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0)
            fs += packedLongLen(data, fs);

        assert fs < end;
        return unpackLong(data, fs);
    }

    public long getConfigDoc() {
        checkReadAuthority();
        return readConfigDoc();
    }

    private long readConfigDocUnchecked() {
        return readConfigDoc();
    }

    /**
     * Public write path behind the write-authority check; passing 0 removes ConfigDoc and sets bit
     * 2.
     */
    public void setConfigDoc(long value) {
        checkWriteAuthority();
        writeConfigDoc(value);
    }

    /**
     * Same zero-means-absent handling as writeBlackLists, keyed on bit 2. Its size changes shift
     * only Version.
     */
    private void writeConfigDoc(long value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fo = 0; // field offset to be used in write operations
        int oldlen = 0;
        if (isSecondHeaderByteAbsent(data, start) || (data[start + getFlagsOffset(data, start)] & ((1L) << 2)) != 0) {
            if (isPageReloadRequired()) {
                slotPage = this.getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Cleared before the walk, which tests only the bits of earlier fields and never bit
            // 2.
            data[start + getFlagsOffset(data, start)] &= ~((1L) << 2);
        } else {
            int fs = start;
            fs += getKeytypeOffset(data, start);
            fs += packedIntLen(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
                fs += packedLongLen(data, fs);
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Removing ConfigDoc shifts only Version to the left, because no other field follows it.
        if (value == 0) {
            data[start + getFlagsOffset(data, start)] |= (1L) << 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += getKeytypeOffset(data, start);
                fs += packedIntLen(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
                    fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
                    fs += packedLongLen(data, fs);
                if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0)
                    fs += packedLongLen(data, fs);
                fo = fs;
            }
            int len = packedLongLen(value);
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen) {
                if (enlarge(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -(0x80 - 1)) {
                        long refps;
                        if (data[start] == -0x80)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            refps = getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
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
            packLong(data, fo, value);
        }
    }

    private void restoreConfigDoc(long value) {
        writeConfigDoc(value);
    }

    /**
     * Version has no length prefix and spans from after ConfigDoc to end. A tail with a zero first
     * byte is read as an 8-byte big-string id.
     */
    private String readVersion() {
        checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0)
            fs += packedLongLen(data, fs);
        // Every optional long is skipped when its bit is clear, leaving fs on the first byte of
        // Version.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 2)) == 0)
            fs += packedLongLen(data, fs);

        // Version's end is the record end itself; no length is stored for it.
        int stringend = end;

        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = getBigStringId(data, fs);
            return unpackBigString(this.getSession(), stringId);
        }
        // Inline Version is decoded from fs up to the record end.
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Public read path for Version, behind the read-authority check.
     */
    public String getVersion() {
        checkReadAuthority();
        return readVersion();
    }

    private String readVersionUnchecked() {
        return readVersion();
    }

    /**
     * Resizes the tail to the new encoded length; there is no prefix to write. Example: replacing
     * a 5-byte inline version with a 3-byte one shrinks the record by 2. Replacing an old big
     * string with another big string keeps the 8-byte tail and only repacks.
     */
    private void writeVersion(String value) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        long wasBigString = 0;

        int fs = start;
        fs += getKeytypeOffset(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0)
            fs += packedLongLen(data, fs);
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 2)) == 0)
            fs += packedLongLen(data, fs);

        final int fo = fs; // field offset to be used in write operations
        // The old length is whatever lies between fo and the record end.
        final int stringlength = end - fo;
        final int stringstart = fo;
        final int oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // An old out-of-line Version is recognized by the same zero first byte test as in
        // readVersion.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        // No prefix width is added to len, unlike the length-prefixed strings, because Version's
        // width is given by the record end.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        // Example: an old 12-byte inline value replaced by a big string gives len 8, so 4 bytes
        // are removed at fo and the id then fills the 8 that remain.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -(0x80 - 1)) {
                    long refps;
                    if (data[start] == -0x80)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // After the resize the tail is exactly len bytes, so the id or the text fills it up to the
        // record end.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                setBigStringId(slotPage.getDataReadWrite(), fs, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            Page.writeString(data, fs, value);
        }

    }

    /**
     * Public write path for Version, behind the write-authority check.
     */
    public void setVersion(String value) {
        checkWriteAuthority();
        writeVersion(value);
    }

    private void restoreVersion(String value) {
        writeVersion(value);
    }

    /**
     * Attaches to the same page id and slot through another session. The flush comes before the
     * lookup so the page fetched there is taken after this one's changes are written out.
     */
    public ExternalIndex cloneIndexTo(Session session) {
        final Page origPage = this.getPage();
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        // The slot number is reused as is, so the other session reaches the same slot on its copy
        // of the page.
        return attachIndex(clonePage, getSlot());
    }

    /**
     * Writes the segment id, both header bytes, the packed Keytype bytes and the three strings,
     * then hands off to a chain of frames. The chain runs IndexEntry object, LinkSerializeFrame,
     * Link object, PermissionsSerializeFrame, Permissions object, TailSerializeFrame.
     * deserializeFields and its restore frames read in exactly this order.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // The segment id comes first in the stream so deserializeFields can choose the segment
        // before it allocates a page.
        serializer.writeString(getSegmentRef().getId());
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset;
        offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -(0x80 - 1)) {
            long refps;
            if (data[start] == -0x80)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // fs walks the resolved record from its start, which may lie on a forwarded page.
        int fs = start;

        // Both checks always return false, so two header bytes are always written, matching the
        // two bytes deserializeFields always reads.
        if (!isFirstHeaderByteAbsent(data, start)) {
            final int value = data[fs];
            serializer.writeByte((byte) value);
            ++fs;
        }
        if (!isSecondHeaderByteAbsent(data, start)) {
            final int value = data[fs];
            serializer.writeByte((byte) value);
            ++fs;
        }

        assert fs < end;
        // Keytype is copied as its stored packed bytes, without unpacking, and fs moves past them.
        int len = packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;

        assert fs < end;
        // NameOnPlugin: its prefix is read, then either the big string or the inline bytes go to
        // the stream; the prefix itself is not written.
        int len2 = unpackInt(data, fs);
        fs += packedIntLen(len2);
        assert fs <= end;
        // A big string is expanded through serializeBigString, so the stream carries the text, not
        // the page-local id.
        if (data[fs] == 0 && len2 > 0) {
            assert len2 == 8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len2);
        }
        // For a big string this moves past the 8 id bytes, since len2 is 8 in that case.
        fs += len2;

        assert fs < end;
        // SecondString and ThirdString follow with the same prefix, big-string and advance
        // handling.
        int len3 = unpackInt(data, fs);
        fs += packedIntLen(len3);
        assert fs <= end;
        if (data[fs] == 0 && len3 > 0) {
            assert len3 == 8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len3);
        }
        fs += len3;

        assert fs < end;
        int len4 = unpackInt(data, fs);
        fs += packedIntLen(len4);
        assert fs <= end;
        if (data[fs] == 0 && len4 > 0) {
            assert len4 == 8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, this.getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len4);
        }
        fs += len4;

        // IndexEntry is serialized only while bit 6 is clear; its bytes are stepped over here and
        // the leaf is written as a nested object.
        if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 6)) == 0) {
            final long d = unpackLong(data, fs);
            fs += packedLongLen(d);
            long diff = getRelDiff(d);

            // The same this-relative anchor as in readIndexEntry.
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ElementIndexLeaf value = ElementIndexLeaf.create(idpage, idslot);
            // The object step is pushed on top of the frame, so the leaf is written first.
            // LinkSerializeFrame then resumes at fs, just past the entry's bytes. The frames carry
            // start, end and a running offset, so the record must not be resized while the chain
            // runs.
            stack = new LinkSerializeFrame(slotPage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value, stack);
        } else {
            // With no IndexEntry the Link frame resumes directly at fs, and no nested object is
            // pushed for the entry.
            stack = new LinkSerializeFrame(slotPage, start, end, fs, stack);
        }
        // The returned stack carries on with everything after the strings; this method writes only
        // the segment id, header bytes, Keytype and strings itself.
        return stack;
    }

    /**
     * Rebuilds the record on a fresh page in the segment named by the stream. It allocates a
     * minimal record with one byte per stored field and lets each restore call grow its field to
     * size.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        String segmentId = deserializer.readString();

        // The segment named in the stream is the one that receives the new page.
        SegmentBase segment = deserializer.getNodeById(segmentId);

        // bytepos maps header byte numbers to array positions. Position 1 is the flags byte behind
        // every presence test here and in the restore frames.
        byte[] flags = new byte[2];
        int[] bytepos = new int[2];

        // The header bytes arrive in the order serializeFields wrote them; the second one is the
        // flags byte used for every presence test.
        byte firstFlag = deserializer.readByte();
        bytepos[0] = 0;
        flags[bytepos[0]] = firstFlag;
        byte secondFlag = deserializer.readByte();
        bytepos[1] = 1;
        flags[bytepos[1]] = secondFlag;

        Session session = deserializer.getSession();

        // calculate length
        int len = 2;
        {
            ++len; // keytype

            ++len;//skip NameOnPluginLength
            ++len;//skip SecondStringLength
            ++len;//skip ThirdStringLength
            // Worked sizes: with every optional flag set the estimate is 2 + 1 + 3 + 1 = 7 bytes.
            // With all six optional fields present it is 13. Version contributes nothing here;
            // restoreVersion grows it.
            if ((flags[bytepos[1]] & ((1L) << 6)) == 0)
                ++len;

            // Link always gets a byte because it is always stored.
            ++len;
            if ((flags[bytepos[1]] & ((1L) << 7)) == 0)
                ++len;
            if ((flags[bytepos[1]] & ((1L) << 5)) == 0)
                ++len;
            if ((flags[bytepos[1]] & ((1L) << 4)) == 0)
                ++len;
            if ((flags[bytepos[1]] & ((1L) << 3)) == 0)
                ++len;
            if ((flags[bytepos[1]] & ((1L) << 2)) == 0)
                ++len;
        }

        Page page;
        byte[] data;
        int start;
        // Always page type 3, the type createIndex requests for non-temporary indexes.
        page = session.getFreePage(segment, Session.PAGETYPE_OBJECTOWNER);
        // len is only a starting size; each restore call below resizes its own field.
        data = initializeOwnerPage(page, len, 10);
        int offset;
        offset = getOffset(data, /*slot*/0);
        start = Page.readUnsignedShort(data, offset);
        // Flags are copied before any restore call because the field walkers use them to locate
        // fields. They must agree with what the stream contains.
        for (int i = 0; i < 2; ++i)
            data[start + i] = flags[i];
        // The object has to address the new slot before the restore calls, which reach the record
        // through getPage and getSlot.
        this.setPageAndSlot(page, 0);

        // Paired with popOwner at the end of PermissionsRestoreFrame. The owner stays pushed while
        // the nested objects are deserialized.
        deserializer.pushOwner(this);

        // Keytype is restored first, then the three strings, in the order the walkers locate them.
        int value = deserializer.readInt();
        // restoreKeytype grows the single byte reserved for Keytype when the value packs wider.
        restoreKeytype(value);

        String value1 = deserializer.readString();
        // Each string restore resizes its one reserved byte to the full prefix plus text, or
        // prefix plus id for long text.
        restoreNameOnPlugin(value1);

        String value2 = deserializer.readString();
        restoreSecondString(value2);

        String value3 = deserializer.readString();
        restoreThirdString(value3);

        if ((flags[bytepos[1]] & ((1L) << 6)) == 0) {
            // A type byte of -128 stands for a null entry. Otherwise an empty leaf is created and
            // filled by ObjectDeserializeStep, which sits on top of IndexEntryRestoreFrame. The
            // leaf therefore has its final page-and-slot before its reference is stored.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new IndexEntryRestoreFrame(null, flags, bytepos, stack);
            } else {
                ElementIndexLeaf value4 = ElementIndexLeaf.createTyped(null, 0, type);
                stack = new IndexEntryRestoreFrame(value4, flags, bytepos, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(value4, stack);
            }
        } else {
            // With bit 6 set no type byte is read; serializeFields pushed no entry object in that
            // case.
            stack = new IndexEntryRestoreFrame(null, flags, bytepos, stack);
        }
        // Everything after the strings is restored by the frames on the returned stack, ending
        // with PermissionsRestoreFrame.
        return stack;
    }

    /**
     * Uses the unchecked readers, so collecting references does not depend on read authority. Null
     * references are passed to addReference as they are.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Owner-level objects are added first, then the three references in record order.
        addSpecialOwnerObjects(seen);

        ElementIndexLeaf indexEntry = readIndexEntryUnchecked();
        addReference(seen, objectsToProcess, indexEntry);

        // Link yields null when its stored value is 0.
        BaseIndex2 link = readLinkUnchecked();
        addReference(seen, objectsToProcess, link);

        ShortMapEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);

        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Goes through getIndexEntry, so the read-authority check applies and null is returned while
     * bit 6 is set.
     */
    @Override
    KeyNode getKeyTypeListHead() {
        return this.getIndexEntry();
    }


    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Delegates to cloneIndexTo, so the page is flushed before the other session fetches it.
        return cloneIndexTo(session);
    }

    /**
     * Final deserialization step. It stores the permissions, reads the optional longs for bits 5,
     * 4, 3 and 2 in that order, then Version, and closes the owner scope. The tests use the flags
     * copied from the stream, matching what TailSerializeFrame wrote.
     */
    private class PermissionsRestoreFrame extends DeserializeStep {

        /**
         * The permissions object to store, or null when bit 7 was set or a null reference was
         * serialized.
         */
        private final com.minetra.core.ShortMapEntry permissions;
        /**
         * The flags array deserializeFields filled from the stream; bytePositions[1] selects the
         * flags byte in it.
         */
        private final byte[] flags;
        private final int[] bytePositions;

        PermissionsRestoreFrame(com.minetra.core.ShortMapEntry value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // When this frame runs, the object step pushed above it has already filled the
            // permissions object.
            if (permissions != null)
                setPermissionsInternalUnprotected(permissions);
            // The flags byte was copied clear for this bit, so restoreBlackLists takes its present
            // branch and resizes the byte deserializeFields reserved for the field.
            if ((flags[bytePositions[1]] & ((1L) << 5)) == 0) {
                final long value = deserializer.readLong();
                restoreBlackLists(value);
            }
            if ((flags[bytePositions[1]] & ((1L) << 4)) == 0) {
                final long value = deserializer.readLong();
                restoreIndexInfoRecord(value);
            }
            if ((flags[bytePositions[1]] & ((1L) << 3)) == 0) {
                final long value = deserializer.readLong();
                restoreCompressionMapping(value);
            }
            if ((flags[bytePositions[1]] & ((1L) << 2)) == 0) {
                final long value = deserializer.readLong();
                restoreConfigDoc(value);
            }
            // Version is always read; deserializeFields gave it no bytes, so its writer finds an
            // old width of 0 and grows the tail to fit.
            String value = deserializer.readString();
            restoreVersion(value);
            // Post-processing and owner fields come after all record fields and before popOwner,
            // mirroring serializePostProcess and serializeOwnerFields in TailSerializeFrame.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Restores Link once its object has been filled in. A Permissions type byte follows only when
     * bit 7 shows permissions were serialized.
     */
    private class LinkRestoreFrame extends DeserializeStep {

        /**
         * The link object to store, or null when the serialized Link was null.
         */
        private final BaseIndex2 link;
        private final byte[] flags;
        private final int[] bytePositions;

        LinkRestoreFrame(BaseIndex2 value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.link = value;
            this.flags = flags;
            this.bytePositions = bytePositions;

        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The link object has been filled by the object step above this frame before it is
            // stored.
            if (link != null)
                restoreLink(link);
            if ((flags[bytePositions[1]] & ((1L) << 7)) == 0) {
                int type = deserializer.readByte();
                // -128 means the serialized permissions reference was null.
                if (type == -128) {
                    stack = new PermissionsRestoreFrame(null, flags, bytePositions, stack);
                } else {
                    // An empty typed entry is created and filled by the object step pushed on top,
                    // which runs before PermissionsRestoreFrame stores it.
                    com.minetra.core.ShortMapEntry value = com.minetra.core.ShortMapEntry.ofTyped(null, 0, type);
                    stack = new PermissionsRestoreFrame(value, flags, bytePositions, stack);
                    stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new PermissionsRestoreFrame(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    /**
     * Restores IndexEntry, then always reads a Link type byte. LinkSerializeFrame pushes an
     * ObjectSerializeStep even for a null link.
     */
    private class IndexEntryRestoreFrame extends DeserializeStep {

        /**
         * The index entry to store, or null when bit 6 was set or a null entry was serialized.
         */
        private final ElementIndexLeaf indexEntry;
        private final byte[] flags;
        private final int[] bytePositions;

        IndexEntryRestoreFrame(ElementIndexLeaf value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.indexEntry = value;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The entry is stored only after its object step has filled it.
            if (indexEntry != null)
                restoreIndexEntry(indexEntry);
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new LinkRestoreFrame(null, flags, bytePositions, stack);
            } else {
                // An empty typed index is created and filled by the step above LinkRestoreFrame
                // before restoreLink stores it.
                BaseIndex2 value = BaseIndex2.createIndex(null, 0, type);
                stack = new LinkRestoreFrame(value, flags, bytePositions, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the present optional longs as their packed page bytes, then Version up to end.
     * freeSlots is the running offset handed on by PermissionsSerializeFrame.
     */
    private class TailSerializeFrame extends com.minetra.core.PageSlotBase {

        /**
         * start, end and the running offset come from the frame that created this one.
         */
        TailSerializeFrame(Page slotPage, int start, int end, int fs, SerialFrame next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The page buffer is read again at each step instead of reusing the array from
            // serializeFields.
            byte[] data = slotPage.getDataReadOnly();

            // Each present long is copied as its packed page bytes, and freeSlots moves by the
            // same width.
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 5)) == 0) {
                assert freeSlots < end;
                int len = packedLongLen(data, freeSlots);
                serializer.writeRawBytes(data, freeSlots, len);
                freeSlots += len;
            }
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 4)) == 0) {
                assert freeSlots < end;
                int len = packedLongLen(data, freeSlots);
                serializer.writeRawBytes(data, freeSlots, len);
                freeSlots += len;
            }
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 3)) == 0) {
                assert freeSlots < end;
                int len = packedLongLen(data, freeSlots);
                serializer.writeRawBytes(data, freeSlots, len);
                freeSlots += len;
            }
            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 2)) == 0) {
                assert freeSlots < end;
                int len = packedLongLen(data, freeSlots);
                serializer.writeRawBytes(data, freeSlots, len);
                freeSlots += len;
            }
            // Version is whatever remains between freeSlots and end.
            int len = end - freeSlots;
            assert freeSlots <= end;
            // As in readVersion, a nonempty tail starting with 0 is a big-string id and is
            // expanded, not copied.
            if (data[freeSlots] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, freeSlots);
                serializeBigString(serializer, PagedSlotIndex.this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, freeSlots, len);
            }
            freeSlots += len;
            // Post-processing and owner fields come after the record, in the order
            // PermissionsRestoreFrame reads them back.
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Serializes Permissions only when bit 7 is clear, using the same this-relative anchor as
     * readPermissions. The tail frame is pushed beneath the object step so it runs afterwards.
     */
    private class PermissionsSerializeFrame extends com.minetra.core.PageSlotBase {

        PermissionsSerializeFrame(Page slotPage, int start, int end, int fs, SerialFrame next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();

            if (!isSecondHeaderByteAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & ((1L) << 7)) == 0) {
                // The Permissions long is consumed here, so TailSerializeFrame starts at the first
                // optional long.
                final long packedValue = unpackLong(data, freeSlots);
                freeSlots += packedLongLen(packedValue);
                long diff = getRelDiff(packedValue);

                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                com.minetra.core.ShortMapEntry value = com.minetra.core.ShortMapEntry.of(idpage, idslot);
                stack = new TailSerializeFrame(slotPage, start, end, freeSlots, stack);
                stack = new com.minetra.core.ObjectSerializeStep(value, stack);
            } else {
                stack = new TailSerializeFrame(slotPage, start, end, freeSlots, stack);
            }
            return stack;
        }
    }

    /**
     * Link is always stored, so this frame always pushes an object step. It passes null when the
     * encoded value is 0.
     */
    private class LinkSerializeFrame extends com.minetra.core.PageSlotBase {

        LinkSerializeFrame(Page slotPage, int start, int end, int fs, SerialFrame next) {
            super(slotPage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();

            // Link is always stored, so its packed long is always consumed and freeSlots always
            // moves past it.
            final long packedValue = unpackLong(data, freeSlots);
            freeSlots += packedLongLen(packedValue);

            BaseIndex2 value;
            if (packedValue == 0)
                value = null;
            else {
                long diff = getRelDiff(packedValue);

                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = BaseIndex2.loadIndex(idpage, idslot);
            }
            // The Permissions frame goes under the Link object step, so the link object is written
            // before Permissions is handled.
            stack = new PermissionsSerializeFrame(slotPage, start, end, freeSlots, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }
}
