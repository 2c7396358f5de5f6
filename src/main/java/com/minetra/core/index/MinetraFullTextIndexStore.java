/*
 * Reads and writes one full-text index definition, kept as a variable-length record in a page
 * slot. The record starts with three header bytes: a type byte, a byte of absence flags and a
 * marker byte. After the header come, in fixed order, optional length-prefixed strings, two packed
 * relative references, a packed options int, more optional strings, and a last unprefixed string
 * that runs to the record end. Each accessor first resolves the slot, following a forwarding stub
 * to the record's real location, then steps past the earlier fields using the flags to reach its
 * own. Setters resize the record in place and resolve it again when growing moves it; strings
 * longer than a ninth of the page size live in separate big-string objects addressed by an 8-byte
 * id.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * XML Index class, stored in database pages, store for field values
 *
 */
abstract class MinetraFullTextIndexStore extends MinetraValueIndex {

    //-----------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------
    /**
     *
     * Constructs an MinetraFullTextIndex object associated with the indicated
     * record in the indicated page or page fragment.
     *
     * @param page Page containing the record
     * @param slot the object number
     *
     */
    MinetraFullTextIndexStore(Page page, int slot) {
        // Binds the object to an existing page and slot without reading any bytes. A bad page or
        // slot only shows up later, when an accessor resolves the slot and finds the end not after
        // the start.
        super(page, slot);
    }

    //-----------------------------------------------------------------------
    // static methods
    //-----------------------------------------------------------------------
    /**
     * Reconstruct the indicated record as an MinetraFullTextIndex object
     *
     */
    public static MinetraFullTextIndex newMinetraFullTextIndex(Page p, int slot) {
        // Wraps an existing record without reading it; nothing here checks that the slot actually
        // holds a record laid out as this class expects.
        return new MinetraFullTextIndex(p, slot);
    }

    public static MinetraFullTextIndex newMinetraFullTextIndex(Page p, int slot, int type) {
        return new MinetraFullTextIndex(p, slot);
    }


    /**
     * Builds a new record in two passes. The first pass sums the byte size of every field and
     * remembers where each one will sit relative to the record start. The second pass allocates
     * that many bytes next to the owner's page and writes each field at its remembered offset. A
     * null string costs no bytes and only sets its absence bit, so later offsets simply do not
     * move past it.
     */
    public static MinetraFullTextIndex createMinetraFullTextIndex(DomLibraryChild ownerObject,
                                                              int Type,
                                                              String NameInternal,
                                                              int OptionsInternal,
                                                              String ElementName,
                                                              String AttributeName,
                                                              String ElementURI,
                                                              String AttributeURI,
                                                              String AnalyzerClassName,
                                                              String SerializedConfiguration) {
        Session s = ownerObject.getSession();
        // len accumulates the record size in bytes: each present string adds its packed length
        // prefix plus its payload, and each fixed reference adds one byte.
        int len = 0;
        len += 3; // header bytes: type, flags and a marker byte
        // Both offsets start at the current length, so for a null name they keep pointing at the
        // position where the next field begins.
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // offsetlengthNameInternal marks where the length prefix goes, while offsetNameInternal is
        // moved past the prefix to where the string bytes start.
        int offsetlengthNameInternal = len;
        if (NameInternal != null) {
            // encodedLength gives the number of bytes the string will occupy inline; that figure
            // is compared with the big-string limit and, when kept, written as the prefix.
            lengthNameInternal = Page.encodedLength(NameInternal);
            // Strings whose encoded length exceeds a ninth of the page size are stored out of
            // line, and only an 8-byte big-string id stays in the record. With a page size of
            // 8192, for example, the limit is 910 bytes, so a 1000-byte name takes a prefix
            // encoding 8 plus 8 id bytes.
            if (lengthNameInternal > (s.getPageSize() / 9)) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix is sized from the final stored length, so for a big string it always
            // encodes 8, not the real string size.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // The description is never written by this method, so its offset equals the current length
        // and no bytes are reserved for it; its absence bit is set in the second pass.
        int offsetDescription = len;
        // One byte each is reserved for the index-implementation reference and the context
        // reference. This method never writes them, so they hold whatever allocation left; readers
        // decode them as packed longs, where 0 means no reference.
        int offsetIndexImpl = len;
        len += 1;
        int offsetDomContext = len;
        len += 1;
        int offsetOptionsInternal = len;
        // The options value is written inline as a packed int, so its width depends on the value
        // given.
        len += packedIntLen(OptionsInternal);
        int offsetElementName = len;
        int lengthElementName = 0;
        boolean bigElementName = false;
        int offsetlengthElementName = len;
        // The element name, attribute name, element URI and attribute URI follow the options with
        // the same rules: a packed prefix and the bytes when present, nothing when null.
        if (ElementName != null) {
            lengthElementName = Page.encodedLength(ElementName);
            if (lengthElementName > (s.getPageSize() / 9)) {
                bigElementName = true;
                lengthElementName = 8;
            }
            len += packedIntLen(lengthElementName);
            offsetElementName = len;
            len += lengthElementName;
        }
        int offsetAttributeName = len;
        int lengthAttributeName = 0;
        boolean bigAttributeName = false;
        int offsetlengthAttributeName = len;
        if (AttributeName != null) {
            lengthAttributeName = Page.encodedLength(AttributeName);
            if (lengthAttributeName > (s.getPageSize() / 9)) {
                bigAttributeName = true;
                lengthAttributeName = 8;
            }
            len += packedIntLen(lengthAttributeName);
            offsetAttributeName = len;
            len += lengthAttributeName;
        }
        int offsetElementURI = len;
        int lengthElementURI = 0;
        boolean bigElementURI = false;
        int offsetlengthElementURI = len;
        if (ElementURI != null) {
            lengthElementURI = Page.encodedLength(ElementURI);
            if (lengthElementURI > (s.getPageSize() / 9)) {
                bigElementURI = true;
                lengthElementURI = 8;
            }
            len += packedIntLen(lengthElementURI);
            offsetElementURI = len;
            len += lengthElementURI;
        }
        int offsetAttributeURI = len;
        int lengthAttributeURI = 0;
        boolean bigAttributeURI = false;
        int offsetlengthAttributeURI = len;
        if (AttributeURI != null) {
            lengthAttributeURI = Page.encodedLength(AttributeURI);
            if (lengthAttributeURI > (s.getPageSize() / 9)) {
                bigAttributeURI = true;
                lengthAttributeURI = 8;
            }
            len += packedIntLen(lengthAttributeURI);
            offsetAttributeURI = len;
            len += lengthAttributeURI;
        }
        // The serialized configuration comes before the analyzer class name in the record,
        // although the parameters list them the other way round; every reader steps through the
        // fields in this record order.
        int offsetSerializedConfiguration = len;
        int lengthSerializedConfiguration = 0;
        boolean bigSerializedConfiguration = false;
        int offsetlengthSerializedConfiguration = len;
        if (SerializedConfiguration != null) {
            lengthSerializedConfiguration = Page.encodedLength(SerializedConfiguration);
            if (lengthSerializedConfiguration > (s.getPageSize() / 9)) {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;
            }
            len += packedIntLen(lengthSerializedConfiguration);
            offsetSerializedConfiguration = len;
            len += lengthSerializedConfiguration;
        }
        // The analyzer class name is the last field and has no length prefix. Readers take
        // everything from its offset to the record end, so unlike the fields above only its
        // payload bytes are counted.
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName = false;
        if (AnalyzerClassName != null) {
            lengthAnalyzerClassName = Page.encodedLength(AnalyzerClassName);
            if (lengthAnalyzerClassName > (s.getPageSize() / 9)) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }

        // Allocates len bytes near the owner's page and returns a combined page-and-slot value,
        // which is then split into its page and slot.
        long ps = allocateObject(s, ownerObject.getPageid(), len);
        Page page = getPageFromPS(s, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        // The slot entry at offset holds the record start, and every field offset from the first
        // pass is added to it.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Only the low seven bits of Type are kept, so the first byte is 0 to 127. It therefore
        // never equals -128 or -127, the values the accessors treat as forwarding markers.
        data[start] |= (Type & 127) << 0;
        // Byte 1 holds one absence bit per optional string: 0x40 name, 0x80 description, 0x20
        // element name, 0x10 attribute name, 0x08 element URI, 0x04 attribute URI, 0x01 serialized
        // configuration, 0x02 analyzer class name. It starts at 0, and a bit is ORed in for each
        // null argument.
        data[start + 1] = 0;
        // The third header byte is set to -1 at creation. Elsewhere in this class it is only
        // skipped, or copied as-is during serialization.
        data[start + 2] = -1;
        if (NameInternal == null) {
            data[start + 1] |= 0x40;
        } else {
            // The prefix stores the length actually kept in the record: the encoded byte count, or
            // 8 when the string lives out of line.
            packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, NameInternal);
                // packBigString may allocate or change pages, so the page data is fetched again
                // before the 8-byte id is written into the reserved spot.
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNameInternal, oid);
            } else {
                // Inline strings are written at the remembered offset, which already lies past the
                // prefix.
                Page.writeString(data, start + offsetNameInternal, NameInternal);
            }
        }
        data[start + 1] |= 0x80; // no description initially
        // Options go at their computed offset. Because the description is absent, that offset lies
        // directly after the name's bytes plus the two reference bytes. Example: header at 0 to 2,
        // name "ab" with a one-byte prefix at 3 to 5, references at 6 and 7, options starting at
        // 8.
        packInt(data, start + offsetOptionsInternal, OptionsInternal);
        if (ElementName == null) {
            // For a null element name only bit 0x20 is set; no bytes were reserved, so nothing
            // else is written. The three following string fields behave the same way with their
            // own bits.
            data[start + 1] |= 0x20;
        } else {
            packInt(data, start + offsetlengthElementName, lengthElementName);
            if (bigElementName) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, ElementName);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetElementName, oid);
            } else {
                Page.writeString(data, start + offsetElementName, ElementName);
            }
        }
        if (AttributeName == null) {
            data[start + 1] |= 0x10;
        } else {
            packInt(data, start + offsetlengthAttributeName, lengthAttributeName);
            if (bigAttributeName) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, AttributeName);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetAttributeName, oid);
            } else {
                Page.writeString(data, start + offsetAttributeName, AttributeName);
            }
        }
        if (ElementURI == null) {
            data[start + 1] |= 0x08;
        } else {
            packInt(data, start + offsetlengthElementURI, lengthElementURI);
            if (bigElementURI) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, ElementURI);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetElementURI, oid);
            } else {
                Page.writeString(data, start + offsetElementURI, ElementURI);
            }
        }
        if (AttributeURI == null) {
            data[start + 1] |= 0x04;
        } else {
            packInt(data, start + offsetlengthAttributeURI, lengthAttributeURI);
            if (bigAttributeURI) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, AttributeURI);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetAttributeURI, oid);
            } else {
                Page.writeString(data, start + offsetAttributeURI, AttributeURI);
            }
        }
        if (SerializedConfiguration == null) {
            data[start + 1] |= 0x01;
        } else {
            packInt(data, start + offsetlengthSerializedConfiguration, lengthSerializedConfiguration);
            if (bigSerializedConfiguration) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, SerializedConfiguration);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetSerializedConfiguration, oid);
            } else {
                Page.writeString(data, start + offsetSerializedConfiguration, SerializedConfiguration);
            }
        }
        // The analyzer class name is the only string written without a prefix; its bytes fill the
        // record up to its end.
        if (AnalyzerClassName == null) {
            data[start + 1] |= 0x02;
        } else {
            if (bigAnalyzerClassName) {
                long ownerId = ownerObject.getPageid();
                long oid = packBigString(s, ownerId, AnalyzerClassName);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetAnalyzerClassName, oid);
            } else {
                Page.writeString(data, start + offsetAnalyzerClassName, AnalyzerClassName);
            }
        }

        // The returned wrapper points at the newly filled slot, whose reference bytes still hold
        // what allocation left there.
        return new MinetraFullTextIndex(page, slot);
    }

    /**
     * Get the object that owns this index
     */
    @Override
    DomLibraryChild getOwnerObject() {
        // Loads the page named by the owner id and wraps slot 0 of it, so the owner is taken to be
        // the record in the first slot of that page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    // getNameInternal()
    private String getNameInternalPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        // Getters work on the page's read-only data, while the setters below use getDataReadWrite
        // because they may change the record.
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        // The slot entry stores the end two bytes before the start. An empty or inverted range
        // means the slot holds no usable record, reported as MinetraException code 104 with the
        // class name, page id and slot.
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarding stub. With -128, a packed distance at
        // start+1 is converted by getRelDiff and added to this object's page-and-slot; with -127
        // the target comes from getForwardedOid. For example, a distance that converts to -3 leads
        // to this page-and-slot minus 3.
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Asserts that the target slot is below the unsigned short stored at byte 27 of the
            // target page.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x40 set means no name is stored, so null is returned without reading the body.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;

        assert (pos < end);

        // The name is the first field after the header: a packed length, then that many payload
        // bytes.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        // end2 marks where the payload ends; both assertions check that the prefix and payload
        // stay inside the record.
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        // A stored value is out of line when its first payload byte is zero and its length is
        // positive. The length is then 8, the size of the big-string id, and the text is fetched
        // from the big-string object.
        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    String getNameInternal() {
        // Checks read authority and then decodes the field; the Unprotected variant below skips
        // the authority check.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    private String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    // setNameInternal(String)
    // setNameInternalUnprotected(String)
    private void setNameInternalPrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        // The page is fetched writable at once because the field may be resized and rewritten in
        // this record.
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is resolved as in the getters, but the target page is also taken writable,
        // since the change must land on the real record rather than the stub.
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // oldlen is the field's current width including its prefix, or 0 when the field is absent;
        // wasBigString keeps the id of an out-of-line old value, or 0.
        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // If the name was absent, its bit is cleared at once and fieldOffset stays 0 to record
        // that no old field existed. A null value sets the bit again below, so a null-to-null call
        // leaves the record unchanged.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;
            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            // Example: a stored 5-byte name whose prefix takes one byte gives oldlen 6, the width
            // the record is later shrunk or grown from.
            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                // The old id is kept so the out-of-line string can be reused, deleted or removed
                // together with the field.
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x40;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                // Shrinking by oldlen removes the whole field, prefix included, and later fields
                // move forward to close the gap.
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // A name that was absent goes right after the header, because it is the first optional
            // field.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;

                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            // Uses the same one-ninth-of-page limit as creation; an out-of-line value takes 8
            // bytes for its id.
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            // len becomes the new total width, prefix plus payload, so it can be compared directly
            // with oldlen.
            len += len2;

            // The record is shrunk or grown at fieldOffset by the difference, so bytes after the
            // field keep their contents and move with the tail; equal widths need no resizing.
            // Example: replacing a 6-byte field with a 4-byte one shrinks the record by 2.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                // enlarge returns true when the record could not grow where it was and was moved
                // or forwarded. The old start, slot and data are then stale, so the record is
                // resolved again exactly as at entry.
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    // Only the distance from start carries over to the moved record; the old
                    // absolute offset would point into the wrong bytes.
                    fieldOffset = start + relative;
                }
            }

            // The prefix is written first, then fieldOffset moves past it to the payload.
            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                // A big value replacing a big value reuses the old id, which is already in the
                // record, so only the big string's contents change. A new big string needs its id
                // written after the data is fetched again.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                // When an out-of-line value is replaced by an inline one, the old big string is
                // deleted before the new bytes overwrite where its id was.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    @Override
    void setNameInternal(String value) {
        // Checks write authority and then applies the change; deserializeFields calls the
        // Unprotected variant instead to fill a fresh record without that check.
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    private void setNameInternalUnprotected(String value) {
        setNameInternalPrivate(value);
    }
    // getDescription()
    private String getDescriptionPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x80 set means there is no description; this is the state createMinetraFullTextIndex
        // always leaves.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;

        // The description follows the name, so a present name (0x40 clear) is stepped over by its
        // prefix width plus its payload length.
        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }

        assert (pos < end);

        // The description uses the same prefix-and-payload form and the same big-string test as
        // the name.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected() {
        return getDescriptionPrivate();
    }

    // setDescription(String)
    // setDescriptionUnprotected(String)
    private void setDescriptionPrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x80 marks the description present ahead of the write; fieldOffset staying 0
        // tells the code below that there is no old field to replace.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;

            // The name comes before the description, so it is skipped when its bit shows it is
            // present; the header is read as it stands, with only the description bit possibly
            // changed.
            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }

            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        // Nulling removes the description's prefix and bytes; the name before it and every later
        // field keep their contents.
        if (value == null) {
            data[start + 1] |= 0x80;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // For a description that was absent, the insertion point is recomputed after the
            // optional name, which is the description's place in record order.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;

                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }

                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            // Same limit as in createMinetraFullTextIndex: more than pageSize / 9 packed bytes goes
            // out of line.
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                // Growing may move the record. If so, later fields travel with it and fieldOffset
                // is rebuilt from its distance to the re-read start.
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                // An existing big string is rewritten in place through its id; only a fresh one
                // needs a new id stored at the payload.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        setDescriptionPrivate(value);
    }

    private void setDescriptionUnprotected(String value) {
        setDescriptionPrivate(value);
    }

    // getIndexImpl()
    private IndexBase getIndexImplPrivate() {
        return getIndexImplPrivate(0);
    }

    /**
     * The caller's lockType is passed to getDataWithLock on the referenced page before the record
     * there is wrapped, so the caller chooses the lock taken on the target.
     */
    private IndexBase getIndexImplPrivate(int lockType) {
        checkInterrupt();
        Page p;
        byte[] data;
        Page idpage;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        // The name and description are skipped only when their absence bits are clear, which
        // leaves pos on the packed reference.
        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        assert (pos < end);

        // The stored packed long is 0 when no index implementation is set; any other value is
        // turned by getRelDiff into a signed distance from this record.
        long diff = unpackLong(data, pos);

        if (diff == 0) {
            return null;
        }

        diff = getRelDiff(diff);

        // The target is this object's page-and-slot plus the distance; for example, a distance of
        // 5 from combined value P gives P + 5, which is then split into page and slot.
        long ps = getPageAndSlot() + diff;
        idpage = getPageFromPS(ps);
        int idslot = getSlotFromPS(ps);
        idpage.getDataWithLock(lockType);
        return IndexBase.newIndexBase(idpage, idslot);
    }

    @Override
    public IndexBase getIndexImpl() {
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    private IndexBase getIndexImplUnprotected() {
        return getIndexImplPrivate();
    }

    // update-locked variant

    @Override
    IndexBase getIndexImplUpdateLocked() {
        // Reads the same reference with lock type 2 on the target page, and without a
        // read-authority check.
        return getIndexImplPrivate(2);
    }

    // setIndexImpl(IndexBase)
    // setIndexImplUnprotected(IndexBase)
    private void setIndexImplPrivate(IndexBase value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // References are always present and have no absence bit, so fieldOffset is found only by
        // skipping the optional name and description.
        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }
        fieldOffset = pos;

        assert (fieldOffset < end);

        // oldlen is the width of the packed long currently stored, read from the bytes themselves.
        oldlen = packedLongLen(data, fieldOffset);


        long diff;
        // Null is stored as 0, the value the getter maps back to null.
        if (value == null) {
            diff = 0;
        } else {
            // The reference is stored relative to this record: the target's page-and-slot minus
            // this one, encoded by getAbsDiff. A zero distance would read back as null, which the
            // assertion rules out.
            diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            diff = getAbsDiff(diff);
        }

        // The new width comes from the packed size of the new value, so a farther target can need
        // more bytes than the single byte reserved at creation.
        len = packedLongLen(diff);

        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // If the record moves while growing, it is resolved again and fieldOffset is rebuilt
            // from its distance to start, as in the string setters.
            boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
            if (enlarged) {
                int relative = fieldOffset - start;
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if ((data[start] <= -127)) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }

        // The reference is written last, at the possibly recomputed offset.
        packLong(data, fieldOffset, diff);
    }

    @Override
    void setIndexImpl(IndexBase value) {
        checkWriteAuthority();
        setIndexImplPrivate(value);
    }

    private void setIndexImplUnprotected(IndexBase value) {
        setIndexImplPrivate(value);
    }

    // getDomContext()
    private DomLibraryChild getDomContextPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        Page idpage;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The context reference follows the index-implementation reference, so the first packed
        // long is skipped by its encoded width.
        pos += packedLongLen(data, pos);

        assert (pos < end);

        // Uses the same encoding as the index reference: 0 means null, otherwise a relative
        // distance from this record.
        long diff = unpackLong(data, pos);

        if (diff == 0) {
            return null;
        }

        diff = getRelDiff(diff);

        long ps = getPageAndSlot() + diff;
        idpage = getPageFromPS(ps);
        int idslot = getSlotFromPS(ps);
        // Unlike getIndexImplPrivate, this makes no getDataWithLock call on the target page before
        // wrapping it.
        return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    @Override
    public DomLibraryChild getDomContext() {
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibraryChild getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    // setDomContext(DomLibraryChild)
    // setDomContextUnprotected(DomLibraryChild)
    private void setDomContextPrivate(DomLibraryChild value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        // Skips the optional name and description and then the index reference to reach the
        // context field.
        pos += packedLongLen(data, pos);
        fieldOffset = pos;

        assert (fieldOffset < end);

        oldlen = packedLongLen(data, fieldOffset);


        long diff;
        if (value == null) {
            diff = 0;
        } else {
            // The distance is computed and encoded the same way as in setIndexImplPrivate, with 0
            // reserved for null.
            diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            diff = getAbsDiff(diff);
        }

        len = packedLongLen(diff);

        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
            if (enlarged) {
                int relative = fieldOffset - start;
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if ((data[start] <= -127)) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }

        packLong(data, fieldOffset, diff);
    }

    @Override
    void setDomContext(DomLibraryChild value) {
        checkWriteAuthority();
        setDomContextPrivate(value);
    }

    private void setDomContextUnprotected(DomLibraryChild value) {
        setDomContextPrivate(value);
    }

    // getOptionsInternal()
    private int getOptionsInternalPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The two packed references, which are always present, sit between the first optional
        // strings and the options.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        assert (pos < end);

        // Options have no absence bit and are always present, so this always returns a decoded
        // int.
        return unpackInt(data, pos);
    }

    @Override
    int getOptionsInternal() {
        checkReadAuthority();
        return getOptionsInternalPrivate();
    }

    private int getOptionsInternalUnprotected() {
        return getOptionsInternalPrivate();
    }

    // setOptionsInternal(int)
    // setOptionsInternalUnprotected(int)
    private void setOptionsInternalPrivate(int value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fieldOffset = 0;

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        // Steps over both references by their current packed widths to reach the options.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        fieldOffset = pos;

        assert (fieldOffset < end);

        // packedIntLen applied to the data gives the width of the bytes currently stored; the new
        // width comes from the value itself.
        oldlen = packedIntLen(data, fieldOffset);


        len = packedIntLen(value);

        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
            if (enlarged) {
                int relative = fieldOffset - start;
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if ((data[start] <= -127)) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }

        // The value is packed at the possibly recomputed offset once the field has the right
        // width.
        packInt(data, fieldOffset, value);
    }

    private void setOptionsInternal(int value) {
        checkWriteAuthority();
        setOptionsInternalPrivate(value);
    }

    private void setOptionsInternalUnprotected(int value) {
        setOptionsInternalPrivate(value);
    }

    // getElementName()
    private String getElementNamePrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x20 set means no element name is stored.
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The fixed part, two packed references and the packed options, is skipped by width. The
        // element name is the first string after it.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        assert (pos < end);

        // Decodes the element name with the same prefix, payload and big-string rules as the
        // strings before it.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getElementName() {
        checkReadAuthority();
        return getElementNamePrivate();
    }

    private String getElementNameUnprotected() {
        return getElementNamePrivate();
    }

    // setElementName(String)
    // setElementNameUnprotected(String)
    private void setElementNamePrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x20 marks the element name present before the write; fieldOffset staying 0
        // records that there was no old field.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            // Every fixed-width field must be stepped over before the element name; the offsets of
            // all later strings depend on this walk.
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x20;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // For an element name that was absent, the insertion point is right after the options,
            // since no optional string lies between them.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            // Values over a ninth of the page size again go out of line as an 8-byte id.
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            // The prefix stores the length actually kept in the record, so a big value's prefix
            // encodes 8.
            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    private void setElementName(String value) {
        checkWriteAuthority();
        setElementNamePrivate(value);
    }

    private void setElementNameUnprotected(String value) {
        setElementNamePrivate(value);
    }

    // getAttributeName()
    private String getAttributeNamePrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x10 set means no attribute name is stored.
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        // The element name comes before the attribute name and is skipped only when bit 0x20 is
        // clear.
        if ((data[start + 1] & 0x20) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        assert (pos < end);

        // Reads the attribute name's prefix and payload at the position reached.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getAttributeName() {
        checkReadAuthority();
        return getAttributeNamePrivate();
    }

    private String getAttributeNameUnprotected() {
        return getAttributeNamePrivate();
    }

    // setAttributeName(String)
    // setAttributeNameUnprotected(String)
    private void setAttributeNamePrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x10 marks the attribute name present; the walk below is then skipped because
        // there is no old value to measure.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            // The element name, if present, is the last field before the attribute name.
            if ((data[start + 1] & 0x20) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x10;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // A new attribute name goes after the options and any element name, which keeps the
            // string fields in record order.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[start + 1] & 0x20) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    private void setAttributeName(String value) {
        checkWriteAuthority();
        setAttributeNamePrivate(value);
    }

    private void setAttributeNameUnprotected(String value) {
        setAttributeNamePrivate(value);
    }

    // getElementURI()
    private String getElementURIPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x08 set means no element URI is stored.
        if ((data[start + 1] & 0x08) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        // The element name and attribute name are each skipped when their bits show them present;
        // the element URI follows them.
        if ((data[start + 1] & 0x20) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x10) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        assert (pos < end);

        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getElementURI() {
        checkReadAuthority();
        return getElementURIPrivate();
    }

    private String getElementURIUnprotected() {
        return getElementURIPrivate();
    }

    // setElementURI(String)
    // setElementURIUnprotected(String)
    private void setElementURIPrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x08 marks the element URI present before the write.
        if ((data[start + 1] & 0x08) != 0) {
            data[start + 1] &= ~0x08;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[start + 1] & 0x20) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            // The attribute name, if present, lies just before the element URI and is skipped by
            // its prefix and length.
            if ((data[start + 1] & 0x10) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x08;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // For an element URI that was absent, the position is recomputed by the same walk,
            // ending after the attribute name or whichever earlier field is last.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[start + 1] & 0x20) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x10) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                // If growing moves the record, the re-read start plus the saved distance gives the
                // field's new position.
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    private void setElementURI(String value) {
        checkWriteAuthority();
        setElementURIPrivate(value);
    }

    private void setElementURIUnprotected(String value) {
        setElementURIPrivate(value);
    }

    // getAttributeURI()
    private String getAttributeURIPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x04 set means no attribute URI is stored.
        if ((data[start + 1] & 0x04) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[start + 1] & 0x20) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x10) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The element URI, if present, is the last field skipped before the attribute URI.
        if ((data[start + 1] & 0x08) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        assert (pos < end);

        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getAttributeURI() {
        checkReadAuthority();
        return getAttributeURIPrivate();
    }

    private String getAttributeURIUnprotected() {
        return getAttributeURIPrivate();
    }

    // setAttributeURI(String)
    // setAttributeURIUnprotected(String)
    private void setAttributeURIPrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x04 marks the attribute URI present; the old width stays 0 because nothing was
        // stored.
        if ((data[start + 1] & 0x04) != 0) {
            data[start + 1] &= ~0x04;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[start + 1] & 0x20) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x10) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            // Skipping the element URI lands on the attribute URI's prefix.
            if ((data[start + 1] & 0x08) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x04;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // The attribute URI is inserted after every earlier field that the header marks
            // present.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[start + 1] & 0x20) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x10) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x08) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    private void setAttributeURI(String value) {
        checkWriteAuthority();
        setAttributeURIPrivate(value);
    }

    private void setAttributeURIUnprotected(String value) {
        setAttributeURIPrivate(value);
    }

    // getSerializedConfiguration()
    private String getSerializedConfigurationPrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x01 set means no serialized configuration is stored.
        if ((data[start + 1] & 0x01) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[start + 1] & 0x20) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x10) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x08) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The attribute URI is the last prefixed field before the serialized configuration.
        if ((data[start + 1] & 0x04) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        assert (pos < end);

        // The serialized configuration is the last field that has a length prefix.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        int end2 = pos + len;
        assert (pos <= end);
        assert (end2 <= end);

        if (data[pos] == (byte) 0 && len > 0) {
            // string was stored in a big string object
            assert (len == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    String getSerializedConfiguration() {
        checkReadAuthority();
        return getSerializedConfigurationPrivate();
    }

    private String getSerializedConfigurationUnprotected() {
        return getSerializedConfigurationPrivate();
    }

    // setSerializedConfiguration(String)
    // setSerializedConfigurationUnprotected(String)
    private void setSerializedConfigurationPrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found 
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x01 marks the serialized configuration present before the write.
        if ((data[start + 1] & 0x01) != 0) {
            data[start + 1] &= ~0x01;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[start + 1] & 0x20) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x10) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x08) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            // Skipping the attribute URI, if present, reaches the serialized configuration.
            if ((data[start + 1] & 0x04) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            fieldOffset = pos;

            assert (fieldOffset < end);

            len = unpackInt(data, fieldOffset);
            assert (len >= 0);

            int len2 = packedIntLen(len);
            int end2 = fieldOffset + len2;

            oldlen = len2 + len;

            assert (end2 <= end);

            if (data[end2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                wasBigString = getBigStringId(data, end2);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x01;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            // A new serialized configuration goes after every earlier field present, just before
            // where the analyzer class name would start.
            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[start + 1] & 0x20) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x10) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x08) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x04) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            // Configurations larger than a ninth of the page size are kept in a big-string object,
            // leaving an 8-byte id in the record.
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int len2 = packedIntLen(stringlength);

            len += len2;

            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                boolean enlarged = enlarge(data, slot, fieldOffset, len - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            packInt(data, fieldOffset, stringlength);
            fieldOffset += len2; // point after the int

            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    private void setSerializedConfiguration(String value) {
        checkWriteAuthority();
        setSerializedConfigurationPrivate(value);
    }

    private void setSerializedConfigurationUnprotected(String value) {
        setSerializedConfigurationPrivate(value);
    }

    // getAnalyzerClassName()
    private String getAnalyzerClassNamePrivate() {
        checkInterrupt();
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Bit 0x02 set means no analyzer class name is stored.
        if ((data[start + 1] & 0x02) != 0) {
            return null;
        }

        int pos = start;

        // skip the three header bytes
        pos += 3;


        if ((data[start + 1] & 0x40) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[start + 1] & 0x20) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }



        if ((data[start + 1] & 0x10) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x08) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        if ((data[start + 1] & 0x04) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // After the serialized configuration, pos points at the analyzer class name.
        if ((data[start + 1] & 0x01) == 0) {
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            pos += len;
        }


        // The value has no prefix, so it spans from pos to the record end. Example: with pos 40
        // and end 52, 12 bytes are decoded.
        int end2 = end;
        assert (pos <= end);
        assert (end2 <= end);

        // Exactly 8 remaining bytes that start with zero are read as a big-string id.
        if (data[pos] == (byte) 0 && end2 > pos) {
            // string was stored in a big string object
            assert (end2 - pos == 8);
            long oid = getBigStringId(data, pos);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, pos, end2);
        }
    }

    @Override
    public String getAnalyzerClassName() {
        checkReadAuthority();
        return getAnalyzerClassNamePrivate();
    }

    private String getAnalyzerClassNameUnprotected() {
        return getAnalyzerClassNamePrivate();
    }

    // setAnalyzerClassName(String)
    // setAnalyzerClassNameUnprotected(String)
    private void setAnalyzerClassNamePrivate(String value) {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadWrite();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        // fieldOffset should not be 0 because it is used to check whether
        // any field was found
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing 0x02 marks the analyzer class name present; the old width stays 0.
        if ((data[start + 1] & 0x02) != 0) {
            data[start + 1] &= ~0x02;
        } else {
            int pos = start;

            // skip the three header bytes
            pos += 3;


            if ((data[start + 1] & 0x40) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x80) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[start + 1] & 0x20) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x10) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x08) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            if ((data[start + 1] & 0x04) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            // The serialized configuration, if present, is skipped to reach the last field.
            if ((data[start + 1] & 0x01) == 0) {
                int len2 = unpackInt(data, pos);
                pos += packedIntLen(len2);
                pos += len2;
            }


            fieldOffset = pos;

            // The old width is everything from the field to the record end, since this field has
            // no prefix.
            int len2 = end - fieldOffset;
            assert (len2 >= 0);
            assert (fieldOffset <= end);

            // An old value of 8 bytes starting with zero is an out-of-line string whose id is kept
            // for reuse or deletion.
            if (data[fieldOffset] == (byte) 0 && len2 > 0) {
                // string was stored in a big string object
                assert (len2 == 8) : len2;
                wasBigString = getBigStringId(data, fieldOffset);
            }

            oldlen = len2;
        }

        if (value == null) {
            data[start + 1] |= 0x02;
            // fieldOffset == 0 => field was not present,
            // and we have nothing to do here
            if (fieldOffset != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {

            if (fieldOffset == 0) {
                int pos = start;

                // skip the three header bytes
                pos += 3;


                if ((data[start + 1] & 0x40) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x80) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[start + 1] & 0x20) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }



                if ((data[start + 1] & 0x10) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x08) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x04) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                if ((data[start + 1] & 0x01) == 0) {
                    int len2 = unpackInt(data, pos);
                    pos += packedIntLen(len2);
                    pos += len2;
                }


                // For an analyzer class name that was absent, its offset is the current end of
                // every earlier field, which is the record end.
                fieldOffset = pos;
            }


            len = Page.encodedLength(value);

            boolean bigString = false;

            int pageSize = getPageSize();
            if (len > (pageSize / 9)) {
                bigString = true;
                len = 8;
            }

            // The new width is just the payload, or 8 for a big-string id, and is compared with
            // oldlen directly because no prefix is added.
            int len2 = len;

            if (len2 < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len2);
            } else if (len2 > oldlen) {
                boolean enlarged = enlarge(data, slot, fieldOffset, len2 - oldlen);
                if (enlarged) {
                    int relative = fieldOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if ((data[start] <= -127)) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }

            // the last field has no length prefix; it runs to the end of the object
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long oid = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fieldOffset, oid);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite(); // as it can be now invalid
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    void setAnalyzerClassName(String value) {
        checkWriteAuthority();
        setAnalyzerClassNamePrivate(value);
    }

    private void setAnalyzerClassNameUnprotected(String value) {
        setAnalyzerClassNamePrivate(value);
    }

    /**
     * Walks every present string field in record order and deletes any out-of-line big string it
     * points to; inline strings and the fixed fields are only stepped over. Each prefixed field is
     * first checked in place and then skipped by its prefix and length, and the last field's width
     * is the rest of the record.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page p;
        byte[] data;
        int offset;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        int len;
        long oid;

        // skip the three header bytes
        pos += 3;


        // The name is checked for a big-string id first; the following block then advances pos
        // past it.
        if ((data[start + 1] & 0x40) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }



        if ((data[start + 1] & 0x40) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x80) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }



        if ((data[start + 1] & 0x80) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        // The two references and the options hold no strings and are skipped by their packed
        // widths.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        // The element name, attribute name, element URI, attribute URI and serialized
        // configuration each get the same check-then-skip treatment under their own bit.
        if ((data[start + 1] & 0x20) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }


        if ((data[start + 1] & 0x20) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x10) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }


        if ((data[start + 1] & 0x10) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x08) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }


        if ((data[start + 1] & 0x08) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x04) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }


        if ((data[start + 1] & 0x04) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        if ((data[start + 1] & 0x01) == 0) {
            int start2 = pos;
            assert (pos < end);
            len = unpackInt(data, pos);
            start2 += packedIntLen(len);
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }


        if ((data[start + 1] & 0x01) == 0) {
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            pos += len2;
        }


        // The analyzer class name has no prefix, so its width is end minus its position; 8 bytes
        // starting with zero mean a big-string id to delete.
        if ((data[start + 1] & 0x02) == 0) {
            int start2 = pos;
            len = end - start2;
            assert (start2 <= end);
            if (data[start2] == (byte) 0 && len > 0) {
                // string is stored in a big string object
                assert (len == 8) : len;
                oid = getBigStringId(data, start2);
                deleteBigString(getSession(), getOwnerId(), oid);
            }
        }
    }

    /**
     * The clone uses the same page id and slot in the target session, so after the flush it
     * addresses the same record's bytes there.
     */
    @Override
    public MinetraFullTextIndex cloneObjectTo(Session s) {
        // flush page in order to get a physical copy into session disk
        Page origPage = getPage();
        origPage.flush();
        // get new page in new session
        Page clonePage = s.getPage(origPage.getPageId());
        // return clone
        return new MinetraFullTextIndex(clonePage, getSlot());
    }

    /**
     * Writes the record to stream in record order. The three header bytes go first as-is, so a
     * reader gets back the absence bits. Each present string is written as its inline UTF-8 bytes,
     * or through serializeBigString when it is stored out of line. The options are written as
     * their raw packed bytes. The two references are not written.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter stream, SerialFrame stack) throws IOException {
        Page p;
        byte[] data;
        int offset;
        int len;
        int start;
        int end;
        p = getPage();
        data = p.getDataReadOnly();
        int slot = getSlot();
        offset = getOffset(data, slot);
        // start & end become start and end of object IFF object unforwarded 
        // & unprotected, else they just point to start of relink data
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if ((data[start] <= -127)) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        long oid;
        byte value;

        // The type, flag and marker bytes are copied unchanged; deserializeFields reads them back
        // as the record's first three bytes.
        value = (byte) data[pos];
        stream.writeByte(value);
        pos++;

        value = (byte) data[pos];
        stream.writeByte(value);
        pos++;

        value = (byte) data[pos];
        stream.writeByte(value);
        pos++;


        // Each prefixed string is handled the same way: decode the prefix, write either the big
        // string or the inline bytes, then advance pos by the stored length.
        if ((data[start + 1] & 0x40) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        if ((data[start + 1] & 0x80) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        // Both references are decoded only to advance pos by their packed width; they are left out
        // of the stream.
        oid = unpackLong(data, pos);
        pos += packedLongLen(oid);

        oid = unpackLong(data, pos);
        pos += packedLongLen(oid);

        assert (pos < end);

        // The options are copied as their raw packed bytes, not decoded first.
        len = packedIntLen(data, pos);
        stream.writeRawBytes(data, pos, len);
        pos += len;



        if ((data[start + 1] & 0x20) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        if ((data[start + 1] & 0x10) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        if ((data[start + 1] & 0x08) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        if ((data[start + 1] & 0x04) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        if ((data[start + 1] & 0x01) == 0) {
            assert (pos < end);
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }


        // The final string has no prefix in the record, so its length is end minus pos.
        if ((data[start + 1] & 0x02) == 0) {
            int stringlength = end - pos;
            assert (pos <= end);
            if (data[pos] == (byte) 0 && stringlength > 0) {
                // string was stored in a big string object
                assert (stringlength == 8);
                oid = getBigStringId(data, pos);
                serializeBigString(stream, getSession(), oid);
            } else {
                stream.writeUtf8Bytes(data, pos, stringlength);
            }
            pos += stringlength;
        }

        // Runs serializePostProcess after every field has been written.
        serializePostProcess(stream);

        return stack;
    }

    /**
     * Rebuilds a record from a stream written in the same field order as serializeFields. It reads
     * the three header bytes, allocates a minimal record, copies the header in, and binds this
     * object to the new record. It then fills the options and each present string through the
     * unprotected setters, which grow the record as needed without authority checks.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer stream, DeserializeStep stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = stream.readByte();
        }

        Session s = stream.getSession();
        int len = 0;
        len += numflags;

        // One byte is reserved for each present prefixed string; the matching setter later reads
        // that byte as the field's old length prefix and resizes the record from there.
        if ((flags[1] & 0x40) == 0) {
            len += 1;
        }


        if ((flags[1] & 0x80) == 0) {
            len += 1;
        }


        // Three bytes are reserved for the two references and the options, which are always
        // present.
        len += 1;
        len += 1;
        len += 1;

        if ((flags[1] & 0x20) == 0) {
            len += 1;
        }


        if ((flags[1] & 0x10) == 0) {
            len += 1;
        }


        if ((flags[1] & 0x08) == 0) {
            len += 1;
        }


        if ((flags[1] & 0x04) == 0) {
            len += 1;
        }


        // Nothing is reserved for the analyzer class name: with no prefix, its setter finds an old
        // width of end minus position, which is zero here. Example: with name, element name and
        // analyzer present and the rest absent, len is 3 + 1 + 3 + 1 = 8.
        if ((flags[1] & 0x01) == 0) {
            len += 1;
        }


        // The record is allocated next to the owner currently being deserialized.
        StoredObject ownerObject = stream.currentOwner();
        long ps = allocateObject(s, ownerObject.getPageid(), len);
        Page p = getPageFromPS(s, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = p.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The header from the stream already carries the absence bits, so the setters see which
        // fields exist and find their positions.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setPageAndSlot must run before the setters, because they find the record through getPage
        // and getSlot.
        setPageAndSlot(p, slot);

        String value;
        int ivalue;

        // Strings are read in record order, one per present bit; a stream that disagrees with the
        // flags would shift every later field.
        if ((flags[1] & 0x40) == 0) {
            value = stream.readString();
            setNameInternalUnprotected(value);
        }




        if ((flags[1] & 0x80) == 0) {
            value = stream.readString();
            setDescriptionUnprotected(value);
        }




        // The options are always read, matching the always-present options field, and stored
        // through the resizing setter.
        ivalue = stream.readInt();
        setOptionsInternalUnprotected(ivalue);



        if ((flags[1] & 0x20) == 0) {
            String value2 = stream.readString();
            setElementNameUnprotected(value2);
        }




        if ((flags[1] & 0x10) == 0) {
            String value2 = stream.readString();
            setAttributeNameUnprotected(value2);
        }




        if ((flags[1] & 0x08) == 0) {
            String value2 = stream.readString();
            setElementURIUnprotected(value2);
        }




        if ((flags[1] & 0x04) == 0) {
            String value2 = stream.readString();
            setAttributeURIUnprotected(value2);
        }




        if ((flags[1] & 0x01) == 0) {
            String value2 = stream.readString();
            setSerializedConfigurationUnprotected(value2);
        }




        // The analyzer class name is read last and grows the record by its full width.
        if ((flags[1] & 0x02) == 0) {
            String value2 = stream.readString();
            setAnalyzerClassNameUnprotected(value2);
        }





        // Runs deserializePostProcess after every field is in place.
        deserializePostProcess(stream);

        return stack;
    }

    /**
     * Gathers the two stored references through the unprotected getters, so no read-authority
     * check applies. Each result, null when unset, is passed to addReference, and
     * addNonXodObjectReferences adds the rest.
     */
    @Override
    public void addAllReferences(Set<Long> refs, Collection<StoredObject> toProcess) {
        IndexBase object = getIndexImplUnprotected();
        addReference(refs, toProcess, object);
        DomLibraryChild object2 = getDomContextUnprotected();
        addReference(refs, toProcess, object2);
        addNonXodObjectReferences(refs, toProcess);
    }
}
