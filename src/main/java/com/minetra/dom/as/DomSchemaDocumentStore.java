/*
 * Keeps the persistent fields of a schema document in one variable-length slot of a page and gives
 * typed access to each of them. Every accessor looks up the slot, follows a forwarding stub when
 * the first header byte is -128 or -127, and walks the packed fields in a fixed storage order,
 * using null flags in header bytes 1 and 2 to skip absent optional fields. Setters resize the slot
 * at the field's offset with shrinkObject or enlarge, and look the object up again when enlarge
 * reports a move. Public and protected wrappers check read or write authority, while the
 * Unprotected variants skip the check. serializeFields and deserializeFields stream the fields
 * through chained continuation frames so that referenced objects are handled between fields.
 */
package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.dom.DomLibrary;
import com.minetra.core.ShortMapEntry;
import com.minetra.dom.DomLibraryChildContext;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.DomNode;
import com.minetra.versioning.Version;
import com.minetra.dom.DomDocumentType;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import java.io.IOException;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import java.util.Collection;
import java.util.Set;

/** An XML Schema document store. */

abstract class DomSchemaDocumentStore extends DomDocument {
    /**
     * Wraps the object held in the given slot of the given page. The field accessors below derive
     * every byte position from this page and slot on each call, so no field values are cached in
     * the instance.
     */
    DomSchemaDocumentStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps a schema document already stored at the given page and slot; it does not allocate
     * anything.
     */
    public static DomSchemaDocument newDomSchemaDocument(Page page, int slot) {
        return new DomSchemaDocument(page, slot);
    }

    /**
     * Builds exactly the same wrapper as the two-argument factory: the type argument is accepted,
     * but the DomSchemaDocument is built from page and slot alone.
     */
    public static DomSchemaDocument newDomSchemaDocument(Page page, int slot, int type) {
        return new DomSchemaDocument(page, slot);
    }

    /**
     * Creates a DomSchemaDocument object.
     */
    public static DomSchemaDocument createDomSchemaDocument(SegmentBase segmentRef, boolean temporary, int type, int nodeType,
            long idInternal, int options, int contentType, boolean isVersion10) {
        // Creates a new schema document on a free page and writes only the header, idInternal,
        // options and contentType. Every optional string and the metadata and permissions
        // references start out null through header flags and take no bytes. Each mandatory
        // reference and configurationSettings gets a one-byte slot that is not written here, so
        // its contents are whatever initializeOwnerPage leaves there. The session comes from the
        // segment and supplies the free page.
        Session session = segmentRef.getSession();
        // offs follows the same field order the accessors walk. It starts after the three header
        // bytes, so its final value is the object size that is passed to initializeOwnerPage.
        int offs = 3;
        /* idInternal: */
        int offsIdInternal = offs;
        // idInternal and options are packed, so their widths depend on the values given, and every
        // later offset shifts with them.
        offs += packedLongLen(idInternal);
        /* options: */
        int offsOptions = offs;
        offs += packedIntLen(options);
        // name and description are created null, so they add no bytes and their offsets equal that
        // of the next field.
        int offsNameInternal = offs;
        int offsDescription = offs;
        // ownerDomLibrary, parentLibraryRef and libraryChildContext each reserve one byte in a
        // row, in that storage order.
        int offsOwnerDomLibrary = offs; offs += 1;
        int offsParentLibraryRef = offs; offs += 1;
        int offsLibraryChildContext = offs; offs += 1;
        // metadata and permissions are marked null in header byte 2 below, so they occupy nothing;
        // nameBase reserves one byte.
        int offsMetadataInternal = offs;
        int offsPermissionsInternal = offs;
        int offsNameBaseInternal = offs; offs += 1;
        /* firstChildRef: */
        int offsFirstChildRef = offs; offs += 1;
        /* lastChildRef: */
        int offsLastChildRef = offs; offs += 1;
        /* indexListHead: */
        int offsIndexListHead = offs; offs += 1;
        // encoding is null at creation and takes no space; configurationSettings reserves one byte
        // right after indexListHead.
        int offsEncoding = offs;
        /* configurationSettings: */
        int offsConfigurationSettings = offs; offs += 1;
        /* schemaLocationInternal: */
        int offsSchemaLocationInternal = offs;
        // schemaLocation and schemaId are null at creation and add nothing; version reserves one
        // byte after them.
        int offsSchemaIdInternal = offs;
        int offsVersionInternal = offs; offs += 1;
        // inputEncoding, documentUri and systemId are created null; documentTypeParent reserves
        // one byte before contentType.
        int offsInputEncodingInternal = offs;
        int offsDocumentUriInternal = offs;
        int offsSystemIdInternal = offs;
        int offsDocumentTypeParent = offs; offs += 1;
        /* contentType: */
        int offsContentType = offs; offs += packedIntLen(contentType);
        // cachedDtdString is last and null, so offs is now the full object size. Worked example:
        // if idInternal packs into 2 bytes and options and contentType into 1 each, the size is 3
        // header + 2 + 1 + 3 library references + nameBase 1 + 3 child and index references +
        // configurationSettings 1 + version 1 + documentTypeParent 1 + contentType 1 = 17.
        int offsCachedDtdString = offs;

        /* Allocate a page for this new schema document. */
        int pageType = (temporary ? 1 : 3);
        // Temporary documents ask for a free page of type 1 and others for type 3; the document is
        // put in slot 0 of that page.
        Page slotPage = session.getFreePage(segmentRef, pageType);
        int slot = 0;
        // initializeOwnerPage receives the computed size and the OWNERTYPE_DOMSCHEMADOCUMENT tag
        // and returns the page array that all writes below go into.
        byte[] slotContents = initializeOwnerPage(slotPage, offs, OWNERTYPE_DOMSCHEMADOCUMENT);
        int offset = getOffset(slotContents, slot);
        // The unsigned short in the slot entry is the object's start; every header and field write
        // below is relative to it.
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        /* store type and node type: */
        slotContents[headerStart] = 0x00;
        // Byte 0 holds type in its top two bits and nodeType in its low six; higher bits of either
        // argument are masked off. For example, type 1 and nodeType 9 give 0x49.
        slotContents[headerStart] |= ((type & 0x03) << 6);
        slotContents[headerStart] |= ((nodeType & 0x3f) << 0);
        /* store 8 extra bits */
        slotContents[headerStart + 1] = 0x00;
        /* store the version number in the extra byte */
        slotContents[headerStart + 2] = 3;
        // Byte 2 starts at 3 and gains bit 7 when isVersion10 is set, which is the bit
        // getIsVersion10 and setIsVersion10 use.
        slotContents[headerStart + 2] |= (isVersion10 ? (1 << 7) : 0);
        // Both values go to headerStart plus their computed offsets, so the id begins right after
        // the three header bytes and options right after the id.
        packLong(slotContents, headerStart + offsIdInternal, idInternal);
        packInt(slotContents, headerStart + offsOptions, options);
        // This run of ORs marks as null the name (0x10), description (8), encoding (0x20),
        // schemaLocation (4), schemaId (2) and systemId (0x80) in byte 1, and metadata (0x20),
        // permissions (0x10), inputEncoding (0x40) and documentUri (4) in byte 2. Byte 1 ends as
        // 0xBE, which leaves isInternal (0x40) and nodesNotInDocOrder (0x01) clear.
        slotContents[headerStart + 1] |= 0x10;
        slotContents[headerStart + 1] |= 8;
        slotContents[headerStart + 2] |= 0x20;
        slotContents[headerStart + 2] |= 0x10;
        slotContents[headerStart + 1] |= 0x20;
        slotContents[headerStart + 1] |= 4;
        slotContents[headerStart + 1] |= 2;
        slotContents[headerStart + 2] |= 0x40;
        slotContents[headerStart + 2] |= 4;
        slotContents[headerStart + 1] |= 0x80;

        // contentType is written at the offset that follows all the reserved one-byte fields, so
        // it has to be computed after them.
        packInt(slotContents, headerStart + offsContentType, contentType);
        // Bit 3 of byte 2 marks cachedDtdString as null; byte 2 ends as 0x7F, or 0xFF when
        // isVersion10 was requested.
        slotContents[headerStart + 2] |= 8;
        // The returned wrapper refers to the new page and slot 0.
        return new DomSchemaDocument(slotPage, slot);
    }

    /** get the internal flag */
    boolean getIsInternal() {
        // Returns bit 0x40 of header byte 1. Like every accessor here, it first reads this
        // object's slot on its own page, rejects a dead object, and follows a forwarding stub if
        // there is one, so the flag is read from wherever the object now lives.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        // getOffset gives the slot-directory entry: the unsigned short there is the object's
        // start, and the one two bytes before it is its end, one past the last byte.
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        // An object whose end is not past its start has been removed, so the call fails with
        // OBJECT_DEAD instead of reading stale bytes.
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 (0x80 or 0x81 unsigned) marks a stub, not a real header.
        // For -128, the target is this object's page-and-slot plus the relative difference packed
        // right after the marker; for -127, getForwardedOid supplies it.
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            // The target slot has to be below the unsigned short at page offset 27, and the
            // resolved object has to be non-empty; both are checked only when assertions are
            // enabled.
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        // The flag comes from the resolved header, so a stub's own bytes never decide the answer.
        return (slotContents[headerStart+1] & 0x40) != 0;
    }

    /** set the internal flag */
    void setIsInternal(boolean newValue) {
        // Resolves the object exactly as the getter does, but through getDataReadWrite, because
        // the header byte is changed in place. A flag occupies no field bytes, so no resizing
        // happens.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            // The forwarded page is also fetched for writing, so the change lands in the real
            // header and not in the stub.
            slotContents = slotPage.getDataReadWrite();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        // Sets or clears only 0x40 of byte 1 and leaves the six null flags and the 0x01 flag that
        // share this byte as they were.
        if (newValue) {
            slotContents[headerStart+1] |= 0x40;
        } else {
             slotContents[headerStart+1] &= ~0x40;
        }
    }

    @Override
    public boolean getNodesNotInDocOrder() {
        // Returns bit 0x01 of header byte 1 after the dead-object check and stub resolution;
        // createDomSchemaDocument leaves this bit clear.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        return (slotContents[headerStart+1] & 0x01) != 0;
    }

    @Override
    protected void setNodesNotInDocOrder(boolean newValue) {
        // Changes only bit 0x01 of byte 1 in the resolved header. The object's size and all field
        // offsets stay the same.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadWrite();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        if (newValue) {
            slotContents[headerStart+1] |= 0x01;
        } else {
             slotContents[headerStart+1] &= ~0x01;
        }
    }

    /** get flag indicating version of this document */
    @Override
    protected boolean getIsVersion10() {
        // Returns bit 7 of header byte 2, the isVersion10 flag that createDomSchemaDocument sets
        // from its argument.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        return (slotContents[headerStart+2] & 0x80) != 0;
    }

    /** set flag indicating version of this document */
    @Override
    protected void setIsVersion10(boolean newValue) {
        // Toggles bit 7 of byte 2 only. The low bits written at creation and the null flags for
        // metadata, permissions, inputEncoding, documentUri and cachedDtdString are kept.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadWrite();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        if (newValue) {
            slotContents[headerStart + 2] |= (1 << 7);
        } else {
            slotContents[headerStart + 2] &= ~(1 << 7);
        }
    }

    /**
     * idInternal is the first field and is always present, so it starts at start+3 with no flag
     * checks. checkInterrupt runs before any page access, as in the other field getters.
     */
    private long getIdInternalPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        int fieldOffset = headerStart;
        // The three skipped bytes are byte 0, holding type and node type, and the two flag bytes.
        fieldOffset += 3;
        assert(fieldOffset < headerEnd);
        return unpackLong(slotContents, fieldOffset);
    }

    /**
     * Read of idInternal guarded by checkReadAuthority; getIdInternalUnprotected performs the same
     * read without that check.
     */
    private long getIdInternal() {
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    @Override
    protected long getIdInternalUnprotected() {
        return getIdInternalPrivate();
    }

    private void setIdInternalPrivate(long newValue) {
        // Rewrites the packed id in place. The packed width depends on the value, so the slot is
        // first shrunk or enlarged at the field's offset; every later field then shifts as a block
        // and keeps its bytes.
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(slotContents, slot);
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadWrite();
            slot = getSlotFromPS(nextRefPageAndSlot);
            assert(slot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, slot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        int fieldOffset = 0;
        int oldLength = 0;
        fieldOffset = headerStart;
        fieldOffset += 3;
        assert(fieldOffset < headerEnd);
        // oldLength is the width of the id currently stored, read from the bytes; newLength is the
        // width the new value needs.
        oldLength = packedLongLen(slotContents, fieldOffset);
        int newLength = packedLongLen(newValue);
        // Worked example: replacing an id that packs into 3 bytes with one that packs into 1
        // removes 2 bytes at fieldOffset; the reverse inserts 2. Equal widths need no resize.
        if (newLength < oldLength) {
            shrinkObject(slotContents, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            // A true result from enlarge means the cached page, array, slot and start may all be
            // stale. Only the field's offset from the object start is carried across, because it
            // does not change when the whole object moves.
            if (enlarge(slotContents, slot, fieldOffset, newLength - oldLength)) {
                /* Store-type changed; reload info: */
                int offsetIfCompact = fieldOffset - headerStart;
                // Page, slot and header bounds are looked up afresh, the dead-object check is
                // repeated, and a new stub is followed if the object is now forwarded.
                slotPage = getPage();
                slotContents = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(slotContents, slot);
                headerStart = Page.readUnsignedShort(slotContents, offset);
                headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
                if (headerEnd <= headerStart) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (slotContents[headerStart] <= (byte) 0x81) {
                    long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
                    slotPage = getPageFromPS(nextRefPageAndSlot);
                    slotContents = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(nextRefPageAndSlot);
                    assert(slot < Page.readUnsignedShort(slotContents, 27));
                    offset = getOffset(slotContents, slot);
                    headerStart = Page.readUnsignedShort(slotContents, offset);
                    headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
                    assert(headerEnd > headerStart);
                }
                // Worked example: a field 3 bytes past the old start lands at start+3 in the
                // relocated object.
                fieldOffset = headerStart + offsetIfCompact;
            }
        }
        // The value is written only once the space matches its packed width, so it cannot run into
        // the options field that follows.
        packLong(slotContents, fieldOffset, newValue);
    }

    @Override
    protected void setIdInternal(long newValue) {
        // Checks write authority and then delegates; setIdInternalUnprotected does the same write
        // without the check.
        checkWriteAuthority();
        setIdInternalPrivate(newValue);
    }

    @Override
    protected void setIdInternalUnprotected(long newValue) {
        // deserializeFields uses this to restore the id, because it runs without an authority
        // check.
        setIdInternalPrivate(newValue);
    }

    /**
     * options follows the id, so its offset is start+3 plus the id's packed width, and that width
     * differs from object to object.
     */
    private int getOptionsPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        int fieldOffset = headerStart;
        fieldOffset += 3;
        // packedLongLen reads the width from the stored bytes, so this walk works for any id
        // value.
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        return unpackInt(slotContents, fieldOffset);
    }

    @Override
    public int getOptions() {
        // Public read of options, guarded by checkReadAuthority.
        checkReadAuthority();
        return getOptionsPrivate();
    }

    @Override
    protected int getOptionsUnprotected() {
        return getOptionsPrivate();
    }

    /**
     * Same resize-then-write sequence as setIdInternalPrivate, applied to the packed int after the
     * id. A change in its width shifts every later field, the optional strings included.
     */
    private void setOptionsPrivate(int newValue) {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(slotContents, slot);
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadWrite();
            slot = getSlotFromPS(nextRefPageAndSlot);
            assert(slot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, slot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        int fieldOffset = 0;
        int oldLength = 0;
        fieldOffset = headerStart;
        fieldOffset += 3;
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        // Worked example: growing options from a 1-byte to a 2-byte packed value inserts one byte
        // at fieldOffset before packInt writes.
        oldLength = packedIntLen(slotContents, fieldOffset);
        int newLength = packedIntLen(newValue);
        if (newLength < oldLength) {
            shrinkObject(slotContents, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            // enlarge can move the object; the re-lookup below rebuilds fieldOffset from its
            // distance to the start.
            if (enlarge(slotContents, slot, fieldOffset, newLength - oldLength)) {
                /* Store-type changed; reload info: */
                int offsetIfCompact = fieldOffset - headerStart;
                slotPage = getPage();
                slotContents = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(slotContents, slot);
                headerStart = Page.readUnsignedShort(slotContents, offset);
                headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
                if (headerEnd <= headerStart) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (slotContents[headerStart] <= (byte) 0x81) {
                    long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
                    slotPage = getPageFromPS(nextRefPageAndSlot);
                    slotContents = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(nextRefPageAndSlot);
                    assert(slot < Page.readUnsignedShort(slotContents, 27));
                    offset = getOffset(slotContents, slot);
                    headerStart = Page.readUnsignedShort(slotContents, offset);
                    headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
                    assert(headerEnd > headerStart);
                }
                fieldOffset = headerStart + offsetIfCompact;
            }
        }
        // packInt writes exactly newLength bytes, and fieldOffset now has exactly that much room.
        packInt(slotContents, fieldOffset, newValue);
    }

    @Override
    protected void setOptions(int newValue) {
        // Write-authority check before the shared options setter.
        checkWriteAuthority();
        setOptionsPrivate(newValue);
    }

    @Override
    protected void setOptionsUnprotected(int newValue) {
        // deserializeFields uses this to restore options.
        setOptionsPrivate(newValue);
    }

    /**
     * Returns null when bit 0x10 of byte 1 is set; the name then occupies no bytes at all.
     * Otherwise the name follows id and options as a packed length, then either encoded text or an
     * 8-byte big-string id.
     */
    private String getNameInternalPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (slotContents[headerStart] <= (byte) 0x81) {
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        // The flag is tested before the walk because an absent name has no length prefix to read.
        if ((slotContents[headerStart+1] & 0x10) != 0)
            return null;
        int fieldOffset = headerStart;
        fieldOffset += 3;
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        fieldOffset += packedIntLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        // stringLength counts only the payload. packedIntLen(stringLength) gives the width of the
        // prefix itself, and that width is skipped next.
        int stringLength = unpackInt(slotContents, fieldOffset);
        fieldOffset += packedIntLen(stringLength);
        int fieldEnd = fieldOffset + stringLength;
        assert (fieldOffset <= headerEnd);
        assert (fieldEnd <= headerEnd);
        // A payload with a zero first byte and a nonzero length is read as a big-string id and not
        // as text. It must then be exactly 8 bytes, and the text is loaded through the session.
        if (slotContents[fieldOffset] == 0 && fieldEnd > fieldOffset) {
            assert(fieldEnd - fieldOffset == 8);
            long bigStringId = getBigStringId(slotContents, fieldOffset);
            return unpackBigString(getSession(), bigStringId);
        }
        // Short names are decoded straight from the page bytes between fieldOffset and fieldEnd.
        return Page.decodeString(slotContents, fieldOffset, fieldEnd);
    }

    private String getNameInternal() {
        // Name read with a read-authority check; getNameInternalUnprotected skips it.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

	//  wrapper for fields

	//  field: name

	private void setNameInternalPrivate(final java.lang.String value)
	{
		// Replaces the name in four possible cases: absent to absent, absent to present, present
		// to absent, and present to present. It first measures the old value (prefix plus payload)
		// and remembers any big-string id it holds, then resizes the slot for the new value, and
		// only then writes.
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		// (byte)-127 compares as -127, so this test matches exactly the two stub markers -127 and
		// -128.
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		// fo and oldlen stay 0 while the name has no stored bytes; later code uses that to know
		// the insertion point still has to be computed.
		int fo=0;
		long wasBigString=0;
		// For a name that was null, clearing the flag is all that is done here, because it owns no
		// bytes to measure.
		if ((a[start+1]&16)!=0)
		{
			a[start+1]&=~16;
		}
		else
		{
			// The walk skips the 3 header bytes, the id and options to reach the name's length
			// prefix.
			int fs=start;
			fs+=3;
			fs+=packedLongLen(a,fs);
			fs+=packedIntLen(a,fs);
			fo=fs;
			assert fo<end;
			int stringlength=unpackInt(a,fo);
			final int stringlengthlength=packedIntLen(stringlength);
			final int stringstart=fo+stringlengthlength;
			// oldlen covers prefix and payload, which is exactly what a null write removes and
			// what a new value replaces.
			oldlen=stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			// A zero first byte with a nonzero length means a big-string id is stored. It is kept
			// in wasBigString so that the external string can be reused or deleted below.
			if (a[stringstart]==0&&stringlength>0)
			{
				assert stringlength==8:stringlength;
				wasBigString=getBigStringId(a,stringstart);
			}
		}
		// A null write sets the flag again and removes all the old bytes. For a name that was
		// already null, this just sets the flag back, and nothing is removed because oldlen is 0.
		if (value==null)
		{
			a[start+1]|=16;
			if (oldlen!=0)
			{
				shrinkObject(a,slot,fo,oldlen);
			}
		}
		else
		{
			// A computed offset is at least start+3 and is therefore never 0, so 0 can mark a name
			// that had no bytes. Its insertion point is right after options.
			if (fo==0)
			{
				int fs=start;
				fs+=3;
				fs+=packedLongLen(a,fs);
				fs+=packedIntLen(a,fs);
				fo=fs;
			}
//  insert new value
			int len=Page.encodedLength(value);
			boolean bigString=false;
			// Strings whose encoded length exceeds a tenth of the page size are stored outside the
			// object, and only an 8-byte id stays inline. For example, with an 8192-byte page,
			// anything over 819 bytes goes out of line.
			if (len>getPageSize()/10)
			{
				bigString=true;
				len=8;
			}
			final int stringlength=len;
			// The inline size is the payload plus the width of its packed length prefix; this is
			// the number compared with oldlen.
			final int stringlengthlength=packedIntLen(stringlength);
			len+=stringlengthlength;
			// Worked example: an old 5-byte name with a 1-byte prefix (oldlen 6), replaced by a
			// 2-byte name with a 1-byte prefix (len 3), shrinks the object by 3 at fo. Resizing at
			// fo keeps the description and everything after it intact.
			if (len<oldlen)
			{
				shrinkObject(a,slot,fo,oldlen-len);
			}
			else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
			{
				// enlarge reported a move, so the offset relative to the start is kept and the
				// object is found again from scratch, following a new stub if needed.
				final int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end<=start)
				{
					throw new MinetraException(
			MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (a[start]<=(byte)-127)
				{
					long refps =
				(a[start] ==
			 -128?getPageAndSlot()+getRelDiff(unpackLong(a,
 start+1)):getForwardedOid());
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(a, 27): slot;
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;
				}
				fo=start+relative;
			}
			// The length prefix is written first, and fo advances past it to where the payload or
			// big-string id goes.
			packInt(a,fo,stringlength);
			fo+=stringlengthlength;
			if (bigString)
			{
				// Big to big: the external string is rewritten under the same id, so the 8 inline
				// id bytes stay as they are. Old and new inline sizes are equal in this case, so
				// no resize happened.
				if (wasBigString!=0)
				{
					repackBigString(getSession(),getOwnerId(),wasBigString,value);
				}
				else
				{
					// Inline or absent to big: a new external string is created, and its id is
					// written into the array slotpage hands out after packBigString has run.
					final long stringId=packBigString(getSession(),getOwnerId(),value);
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			}
			else
			{
				// Big to inline: the old external string is deleted first, and the page array is
				// taken from slotpage again before the text is written.
				if (wasBigString!=0)
				{
					deleteBigString(getSession(),getOwnerId(),wasBigString);
					a=slotpage.getDataReadWrite();
				}
				Page.writeString(a,fo,value);
			}
		}
	}

	@Override
	protected void setNameInternal(final java.lang.String value)
	{
		// Write-authority check before the shared name setter.
		checkWriteAuthority();
		setNameInternalPrivate(value);
	}

	private void setNameInternalUnprotected(final java.lang.String value)
	{
		// deserializeFields uses this when the stream says a name was sent.
		setNameInternalPrivate(value);
	}

	//  field: description

	private java.lang.String getDescriptionPrivate()
	{
		// description is the second optional string and is null when bit 8 of byte 1 is set. Its
		// offset depends on whether a name is stored, so the name's prefix and payload are skipped
		// only when bit 0x10 is clear.
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,
										getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		if ((a[start+1]&8)!=0)
		{
			return null;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			// Skipping a present string adds the width of its packed length plus the length
			// itself; for example, a 12-byte name with a 1-byte prefix advances fs by 13.
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		assert fs<end;
		final int stringlength=unpackInt(a,fs);
		fs+=packedIntLen(stringlength);
		final int stringend=fs+stringlength;
		assert fs<=end;
		assert stringend<=end;
		// The same big-string rule as for the name applies: a zero first byte with a nonzero
		// length means an 8-byte external id.
		if (a[fs]==0&&stringend>fs)
		{
			assert stringend-fs==8;
			final long stringId=getBigStringId(a,fs);
			return unpackBigString(getSession(),stringId);
		}
		return Page.decodeString(a,fs,stringend);
	}

	@Override
	public java.lang.String getDescription()
	{
		// Public description read, guarded by checkReadAuthority.
		checkReadAuthority();
		return getDescriptionPrivate();
	}

	private java.lang.String getDescriptionUnprotected()
	{
		return getDescriptionPrivate();
	}

	private void setDescriptionPrivate(final java.lang.String value)
	{
		// Follows the same four-case replacement as setNameInternalPrivate, with bit 8 of byte 1
		// as the null flag. Every position computation first checks the name's flag, because a
		// stored name shifts the description.
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		long wasBigString=0;
		// A description flagged null owns no bytes, so the flag is cleared and fo and oldlen stay
		// 0 until the insertion point is computed.
		if ((a[start+1]&8)!=0)
		{
			a[start+1]&=~8;
		}
		else
		{
			// The old value sits after id, options and, when present, the name.
			int fs=start;
			fs+=3;
			fs+=packedLongLen(a,fs);
			fs+=packedIntLen(a,fs);
			if ((a[start+1]&16)==0)
			{
				fs+=packedIntLen(a,fs)+unpackInt(a,fs);
			}
			fo=fs;
			assert fo<end;
			int stringlength=unpackInt(a,fo);
			final int stringlengthlength=packedIntLen(stringlength);
			final int stringstart=fo+stringlengthlength;
			oldlen=stringlengthlength+stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			if (a[stringstart]==0&&stringlength>0)
			{
				assert stringlength==8:stringlength;
				wasBigString=getBigStringId(a,stringstart);
			}
		}
		// A null write sets the flag and removes exactly oldlen bytes, so the reference fields
		// that follow move back to directly after the name or options.
		if (value==null)
		{
			a[start+1]|=8;
			if (oldlen!=0)
			{
				shrinkObject(a,slot,fo,oldlen);
			}
		}
		else
		{
			// A description that was absent is inserted where it would start: after options and,
			// if present, after the name.
			if (fo==0)
			{
				int fs=start;
				fs+=3;
				fs+=packedLongLen(a,fs);
				fs+=packedIntLen(a,fs);
				if ((a[start+1]&16)==0)
				{
					fs+=packedIntLen(a,fs)+unpackInt(a,fs);
				}
				fo=fs;
			}
//  insert new value
			int len=Page.encodedLength(value);
			boolean bigString=false;
			// Values over getPageSize()/10 encoded bytes go to big-string storage and keep only 8
			// bytes inline.
			if (len>getPageSize()/10)
			{
				bigString=true;
				len=8;
			}
			final int stringlength=len;
			final int stringlengthlength=packedIntLen(stringlength);
			len+=stringlengthlength;
			// The slot shrinks or grows by the difference between the new prefix-plus-payload size
			// and oldlen; equal sizes need no resize.
			if (len<oldlen)
			{
				shrinkObject(a,slot,fo,oldlen-len);
			}
			else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
			{
				// The relative offset is saved before the re-lookup that a move requires and is
				// added back to the new start.
				final int relative=fo-start;
				slotpage=getPage();
				a=slotpage.getDataReadWrite();
				slot=getSlot();
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				if (end<=start)
				{
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				}
				if (a[start]<=(byte)-127)
				{
					long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
					slotpage=getPageFromPS(refps);
					a=slotpage.getDataReadWrite();
					slot=getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(a,27):slot;
					offset=getOffset(a,slot);
					start=Page.readUnsignedShort(a,offset);
					end=Page.readUnsignedShort(a,offset-2);
					assert end>start;
				}
				fo=start+relative;
			}
			packInt(a,fo,stringlength);
			fo+=stringlengthlength;
			// Big to big reuses the old id through repackBigString. Otherwise a new external
			// string is created and its id stored, and going from big to inline deletes the old
			// external string before writing the text.
			if (bigString)
			{
				if (wasBigString!=0)
				{
					repackBigString(getSession(),getOwnerId(),wasBigString,value);
				}
				else
				{
					final long stringId=packBigString(getSession(),getOwnerId(),value);
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			}
			else
			{
				// The page array is fetched again after deleteBigString, and the text is written
				// into that array.
				if (wasBigString!=0)
				{
					deleteBigString(getSession(),getOwnerId(),wasBigString);
					a=slotpage.getDataReadWrite();
				}
				Page.writeString(a,fo,value);
			}
		}
	}

	@Override
	public void setDescription(final java.lang.String value)
	{
		// Public description write, guarded by checkWriteAuthority.
		checkWriteAuthority();
		setDescriptionPrivate(value);
	}

	private void setDescriptionUnprotected(final java.lang.String value)
	{
		// deserializeFields uses this when the stream says a description was sent.
		setDescriptionPrivate(value);
	}


	//  field: ownerDomLibrary

	private DomLibrary getOwnerDomLibraryPrivate()
	{
		// ownerDomLibrary is a mandatory reference stored as a packed difference from this
		// object's page-and-slot, with 0 meaning null. It comes right after the two optional
		// strings, so both null flags decide how far to skip.
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		// The walk covers header, id, options, and then the name and description only where their
		// flags show they are stored.
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		assert fs<end;
		// A stored 0 is the null reference. Any other value is turned back into a difference by
		// getRelDiff and added to this object's page-and-slot.
		final long d=unpackLong(a,fs);
		if (d==0)
		{
			return null;
		}
		final long diff=getRelDiff(d);
		// The base is this object's own page-and-slot, not the page the bytes were read from after
		// following a stub.
		final long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		// Builds a DomLibrary wrapper for the decoded page and slot.
		return DomLibrary.newDomLibrary(idpage,idslot);
	}

	@Override
	public DomLibrary getOwnerDomLibrary()
	{
		// Public read of the owner, guarded by checkReadAuthority.
		checkReadAuthority();
		return getOwnerDomLibraryPrivate();
	}

	@Override
	public DomLibrary getOwnerDomLibraryUnprotected()
	{
		// Public but unchecked; addAllReferences uses it to collect the owner.
		return getOwnerDomLibraryPrivate();
	}

	private void setOwnerDomLibraryPrivate(final DomLibrary value)
	{
		// Stores the owner as a packed relative reference and resizes the slot when the packed
		// width changes. Unlike the strings, this field has no null flag: null is stored as the
		// value 0.
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		// The offset of the owner reference follows the optional strings, so the walk again checks
		// both their flags.
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		fo=fs;
		assert fo<end;
		// oldlen is the packed width of the value stored now.
		oldlen=packedLongLen(a,fo);
		// The difference is the target's page-and-slot minus this object's. For example, a target
		// 5 past this object gives d = 5, which is stored as getAbsDiff(5).
		final long d=(value==null?0:value.getPageAndSlot()-getPageAndSlot());
		if (value!=null)
		{
			final long diff=d;
			// A zero difference is ruled out by assertion; the getters read a stored 0 back as
			// null.
			assert diff!=0:diff;
		}
		final long d2=(value==null?0:getAbsDiff(d));
//  insert new value
		int len=packedLongLen(d2);
		// The old and new packed widths decide whether to shrink or enlarge at fo before packLong
		// writes d2.
		if (len<oldlen)
		{
			shrinkObject(a,slot,fo,oldlen-len);
		}
		else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
		{
			// The offset from the start survives a move made by enlarge and is added back to the
			// new start.
			final int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start)
			{
				throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if (a[start]<=(byte)-127)
			{
				long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		}
		// At this point fo has exactly the width d2 needs.
		packLong(a,fo,d2);
	}

	@Override
	protected void setOwnerDomLibrary(final DomLibrary value)
	{
		// Write-authority check before the shared owner setter.
		checkWriteAuthority();
		setOwnerDomLibraryPrivate(value);
	}

	@Override
	public void setOwnerDomLibraryUnprotected(final DomLibrary value)
	{
		// Public, unchecked write of the owner reference.
		setOwnerDomLibraryPrivate(value);
	}

	//  field: parentLibraryRef

	private DomLibrary getParentLibraryRefPrivate()
	{
		// parentLibraryRef is the reference right after ownerDomLibrary. The walk skips the
		// owner's packed width and then decodes this one, with 0 meaning null.
		checkInterrupt();
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadOnly();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		// This step skips the owner reference, whatever its width.
		fs+=packedLongLen(a,fs);
		assert fs<end;
		// As with the owner, 0 means no parent library is set.
		final long d=unpackLong(a,fs);
		if (d==0)
		{
			return null;
		}
		final long diff=getRelDiff(d);
		final long id=getPageAndSlot()+diff;
		Page idpage=getPageFromPS(id);
		int idslot=getSlotFromPS(id);
		return DomLibrary.newDomLibrary(idpage,idslot);
	}

	private DomLibrary getParentLibraryRef()
	{
		// Checked read; reference collection uses the unchecked variant.
		checkReadAuthority();
		return getParentLibraryRefPrivate();
	}

	@Override
	protected DomLibrary getParentLibraryRefUnprotected()
	{
		// The same parent read without the authority check.
		return getParentLibraryRefPrivate();
	}

	private void setParentLibraryRefPrivate(final DomLibrary value)
	{
		// Same packed-reference write as the owner setter, one field further on.
		Page slotpage = getPage();
		byte a[] = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(a,slot);
		int start = Page.readUnsignedShort(a,offset);
		int end = Page.readUnsignedShort(a,offset-2);
		if (end<=start)
		{
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		}
		if (a[start]<=(byte)-127)
		{
			long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
			slotpage=getPageFromPS(refps);
			a=slotpage.getDataReadWrite();
			slot=getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(a,27):slot;
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			assert end>start;
		}
//  remove old value
		int oldlen=0;
		int fo=0;
		int fs=start;
		fs+=3;
		fs+=packedLongLen(a,fs);
		fs+=packedIntLen(a,fs);
		if ((a[start+1]&16)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		if ((a[start+1]&8)==0)
		{
			fs+=packedIntLen(a,fs)+unpackInt(a,fs);
		}
		// This step skips the owner reference to reach parentLibraryRef.
		fs+=packedLongLen(a,fs);
		fo=fs;
		assert fo<end;
		// Width of the value now stored; the new width follows from d2 below.
		oldlen=packedLongLen(a,fo);
		final long d=(value==null?0:value.getPageAndSlot()-getPageAndSlot());
		if (value!=null)
		{
			final long diff=d;
			assert diff!=0:diff;
		}
		// null is encoded as 0; a real parent is stored as getAbsDiff of its difference to this
		// object.
		final long d2=(value==null?0:getAbsDiff(d));
//  insert new value
		int len=packedLongLen(d2);
		// A width change shifts libraryChildContext and every later field by the same amount.
		if (len<oldlen)
		{
			shrinkObject(a,slot,fo,oldlen-len);
		}
		else if (len>oldlen&&enlarge(a,slot,fo,len-oldlen))
		{
			// The relative position is kept so the field can be found again in the relocated
			// object.
			final int relative=fo-start;
			slotpage=getPage();
			a=slotpage.getDataReadWrite();
			slot=getSlot();
			offset=getOffset(a,slot);
			start=Page.readUnsignedShort(a,offset);
			end=Page.readUnsignedShort(a,offset-2);
			if (end<=start)
			{
				throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
			}
			if (a[start]<=(byte)-127)
			{
				long refps=(a[start]==-128?getPageAndSlot()+getRelDiff(unpackLong(a,start+1)):getForwardedOid());
				slotpage=getPageFromPS(refps);
				a=slotpage.getDataReadWrite();
				slot=getSlotFromPS(refps);
				assert slot<Page.readUnsignedShort(a,27):slot;
				offset=getOffset(a,slot);
				start=Page.readUnsignedShort(a,offset);
				end=Page.readUnsignedShort(a,offset-2);
				assert end>start;
			}
			fo=start+relative;
		}
		packLong(a,fo,d2);
	}

	@Override
	protected void setParentLibraryRef(final DomLibrary value)
	{
		// Write-authority check before the shared parent setter.
		checkWriteAuthority();
		setParentLibraryRefPrivate(value);
	}

	private void setParentLibraryRefUnprotected(final DomLibrary value)
	{
		// The same parent write without the authority check.
		setParentLibraryRefPrivate(value);
	}

// context --------------------------------------------------------------------

	// --- class internal
	private DomLibraryChildContext getLibraryChildContextPrivate() {
		// libraryChildContext is the third reference in a row, after owner and parent; it is
		// decoded the same way and is null when the stored value is 0.
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			// The same two stub kinds as elsewhere: -128 carries a relative difference, -127
			// defers to getForwardedOid.
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		// These two packedLongLen steps skip the owner and parent references.
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		// A stored 0 means no child context.
		if (packed==0) {
			return	null;
		}
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		DomLibraryChildContext result;
		// Wraps the decoded page and slot as a DomLibraryChildContext.
		result	= DomLibraryChildContext.newDomLibraryChildContext(idpage, idslot);
		return	result;
	}
	private DomLibraryChildContext getLibraryChildContext() {
		// Checked read of the child context.
		checkReadAuthority();
		return	getLibraryChildContextPrivate();
	}
	@Override
	protected DomLibraryChildContext getLibraryChildContextUnprotected() {
		// Unchecked read; addAllReferences uses it.
		return	getLibraryChildContextPrivate();
	}
	/**
	 * Writes libraryChildContext as a packed relative reference, with 0 for null, resizing at its
	 * offset when the packed width changes.
	 */
	private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// refOffset is the first byte of the reference and oldlen its current width.
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		int		pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		refOffset	= pos;
		assert refOffset < end;
		oldlen		= packedLongLen(data, refOffset);
		long	packed;		// oid
		// null is encoded as 0; otherwise the difference to this object is packed with getAbsDiff.
		if (value == null) {
			packed	= 0;
		}
		else {
			long	diff;		// difference between oids
			diff	= value.getPageAndSlot()-getPageAndSlot();
			assert diff!=0
				: diff;
			packed	= getAbsDiff(diff);
		}
		int len;	// length of oid when packed
		len	= packedLongLen(packed);
		// Shrinking or enlarging at refOffset moves metadata and everything after it together.
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			// A true result from enlarge means the object may now be elsewhere, so everything is
			// found again.
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				// Only the offset inside the object survives the re-lookup; for example, a
				// reference at start+9 ends up at newStart+9.
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				refOffset	= start+relative;
			}
		}
		// The value is written after the resize, into exactly len bytes.
		packLong(data, refOffset, packed);
	}
	@Override
	protected void setLibraryChildContext(DomLibraryChildContext value) {
		// Write-authority check before the shared setter.
		checkWriteAuthority();
		setLibraryChildContextPrivate(value);
	}
	private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
		// The same child-context write without the authority check.
		setLibraryChildContextPrivate(value);
	}

// metadata -------------------------------------------------------------------

	// --- class internal
	private Metadata getMetadataInternalPrivate() {
		// metadata is an optional reference: bit 0x20 of byte 2 set means null and no bytes. When
		// it is present, the stored value is decoded without a 0 test, because absence is
		// expressed only by the flag.
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// The flag is tested before the walk because absent metadata has no bytes to skip to.
		if ((data[start+2] & 0x20) != 0) {
			return	null;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		assert pos < end;
		long	packed;		// oid
		// No 0 check follows: when the flag is clear, the stored value is expected to be a real
		// reference.
		packed	= unpackLong(data, pos);
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		Metadata	result;
		// Wraps the decoded page and slot as a Metadata object.
		result	= Metadata.newMetadata(idpage, idslot);
		return	result;
	}
	@Override
	public Metadata getMetadataInternal() {
		// Public read of metadata, guarded by checkReadAuthority.
		checkReadAuthority();
		return	getMetadataInternalPrivate();
	}
	private Metadata getMetadataInternalUnprotected() {
		// Unchecked read; addAllReferences uses it.
		return	getMetadataInternalPrivate();
	}
	/**
	 * Metadata uses a null flag instead of a 0 value, so setting it to null removes its bytes and
	 * setting it from null inserts them. refOffset 0 with oldlen 0 marks the state where no bytes
	 * exist yet.
	 */
	private void setMetadataInternalPrivate(Metadata value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// These stay 0 while metadata is flagged null, which tells the code below that nothing has
		// to be removed.
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		if ((data[start+2] & 0x20) != 0) {
// metadata is null and takes no space yet
			data[start+2]	&= ~0x20;
		}
		else {
			int pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			refOffset	= pos;
			assert refOffset < end;
			// oldlen is the packed width currently stored, the number of bytes a null write
			// removes.
			oldlen	= packedLongLen(data, refOffset);
		}
		long	packed;		// oid
		// null sets the flag again and drops the old bytes; metadata that was already null has
		// oldlen 0, so nothing is dropped.
		if (value == null) {
			int		pos;
			pos		= start;
			pos		+= 2;
			data[pos]	|= 0x20;
			if (oldlen!=0) {
				shrinkObject(data, slot, refOffset, oldlen);
			}
			return;
		}
		long	diff;		// difference between oids
		diff	= value.getPageAndSlot()-getPageAndSlot();
		assert diff!=0
			: diff;
		packed	= getAbsDiff(diff);
		// refOffset 0 means the field was absent; its insertion point follows the three library
		// references.
		if (refOffset == 0) {
			int		pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			refOffset	= pos;
		}
		int len;	// length of oid when packed
		len	= packedLongLen(packed);
		// Coming from absent, oldlen is 0, so the full packed width is inserted at refOffset.
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			// If enlarge moved the object, refOffset is rebuilt from its distance to the start.
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				refOffset	= start+relative;
			}
		}
		// The packed difference goes into space sized exactly for it.
		packLong(data, refOffset, packed);
	}
	@Override
	public void setMetadataInternal(Metadata value) {
		// Public write of metadata, guarded by checkWriteAuthority.
		checkWriteAuthority();
		setMetadataInternalPrivate(value);
	}
	private void setMetadataInternalUnprotected(Metadata value) {
		// The deserializer continuation uses this to attach metadata once its object has been
		// read.
		setMetadataInternalPrivate(value);
	}

// permissions ----------------------------------------------------------------

	// --- class internal
	private ShortMapEntry getPermissionsInternalPrivate() {
		// permissions is the second flagged reference: bit 0x10 of byte 2 set means null. It
		// follows metadata, which is skipped only when present.
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Absent permissions have no bytes, so the walk below is not needed.
		if ((data[start+2] & 0x10) != 0) {
			return	null;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		// Metadata adds a packed width here only when its flag is clear.
		if ((data[start+2] & 0x20) == 0) {
			pos	+= packedLongLen(data, pos);	// metadata
		}
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		ShortMapEntry	result;
		// ShortMapEntry.of builds the entry at the decoded page and slot.
		result	= ShortMapEntry.of(idpage, idslot);
		return	result;
	}
	private ShortMapEntry getPermissionsInternal() {
		// Checked read of permissions.
		checkReadAuthority();
		return	getPermissionsInternalPrivate();
	}
	@Override
	protected ShortMapEntry getPermissionsInternalUnprotected() {
		// Unchecked read; addAllReferences uses it.
		return	getPermissionsInternalPrivate();
	}
	/**
	 * Same flagged-reference handling as setMetadataInternalPrivate, with bit 0x10 of byte 2. Its
	 * position depends on the metadata flag, so that flag is consulted each time the offset is
	 * computed.
	 */
	private void setPermissionsInternalPrivate(ShortMapEntry value) {
		Page	slotpage;
		byte[]	data;		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadWrite();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadWrite();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Zero in both means no bytes are stored for permissions yet.
		int		oldlen		= 0;	// len of value part
		int		refOffset	= 0;	// offset of value part
		if ((data[start+2] & 0x10) != 0) {
// permissionsinternal is null and takes no space yet
			data[start+2]	&= ~0x10;
		}
		else {
			int pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			// Present metadata is skipped to reach this field.
			if ((data[start+2] & 0x20) == 0) {
				pos	+= packedLongLen(data, pos);	// metadata
			}
			refOffset	= pos;
			assert refOffset < end;
			oldlen	= packedLongLen(data, refOffset);
		}
		long	packed;		// oid
		// null sets the flag back and removes the old packed bytes if there were any.
		if (value == null) {
			int		pos;
			pos		= start;
			pos		+= 2;
			data[pos]	|= 0x10;
			if (oldlen!=0) {
				shrinkObject(data, slot, refOffset, oldlen);
			}
			return;
		}
		long	diff;		// difference between oids
		diff	= value.getPageAndSlot()-getPageAndSlot();
		assert diff!=0
			: diff;
		packed	= getAbsDiff(diff);
		// If permissions was absent, the insertion point follows the library references and any
		// stored metadata.
		if (refOffset == 0) {
			int		pos;
			pos		= start;
			pos		+= 3;
			pos		+= packedLongLen(data, pos);
			pos		+= packedIntLen(data, pos);
			if ((data[start+1] & 0x10) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start+1] & 8) == 0) {
				pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);
			pos		+= packedLongLen(data, pos);	// librarychildcontext
			if ((data[start+2] & 0x20) == 0) {
				pos	+= packedLongLen(data, pos);	// metadata
			}
			refOffset	= pos;
		}
		int len;	// length of oid when packed
		// Resize by the difference between the new packed width and oldlen, which is 0 when coming
		// from absent.
		len	= packedLongLen(packed);
		if (len < oldlen) {
			shrinkObject(data, slot, refOffset, oldlen-len);
		}
		else if (len > oldlen) {
			// A moved object is found again, and refOffset is recomputed from its offset relative
			// to the start.
			if (enlarge(data, slot, refOffset, len-oldlen)) {
				int		relative;	// relative refOffset
				relative	= refOffset-start;
				slotpage	= getPage();	// reget, enlarge might have moved this object
				data	= slotpage.getDataReadWrite();
				slot	= getSlot();
				offset	= getOffset(data, slot);
				start	= Page.readUnsignedShort(data, offset);
				end		= Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start] <= -127) {
					long refps;	// oid of the referenced object
					if (data[start] == -128) {
						refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps	= getForwardedOid();
					}
					slotpage	= getPageFromPS(refps);
					data	= slotpage.getDataReadWrite();
					slot	= getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27)
						: slot;
					offset	= getOffset(data, slot);
					start	= Page.readUnsignedShort(data, offset);
					end		= Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				refOffset	= start+relative;
			}
		}
		// The reference is written into space of exactly its packed width.
		packLong(data, refOffset, packed);
	}
	private void setPermissionsInternal(ShortMapEntry value) {
		// Write-authority check before the shared setter.
		checkWriteAuthority();
		setPermissionsInternalPrivate(value);
	}
	@Override
	protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
		// The deserializer continuation uses this when it attaches permissions.
		setPermissionsInternalPrivate(value);
	}

// namebase -------------------------------------------------------------------

	// --- class internal
	private Namebase getNameBaseInternalPrivate() {
		// nameBase is a mandatory reference after permissions, with 0 meaning null. Both flagged
		// references before it are skipped only when present.
		checkInterrupt();
		Page	slotpage;
		byte	data[];		// page data
		int		slot;		// slot number
		int		offset;		// current offset in the page
		int		start;		// start of current object
		int		end;		// end+1 of current object
		slotpage	= getPage();
		data	= slotpage.getDataReadOnly();
		slot	= getSlot();
		offset	= getOffset(data, slot);
		start	= Page.readUnsignedShort(data, offset);
		end		= Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageid()+", "+getSlot()+")");
// resolve a forwarding stub
		if (data[start] <= -127) {
			long refps;	// oid of the referenced object
			if (data[start] == -128) {
				refps	= getPageAndSlot()+getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps	= getForwardedOid();
			}
			slotpage	= getPageFromPS(refps);
			data	= slotpage.getDataReadOnly();
			slot	= getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27)
				: slot;
			offset	= getOffset(data, slot);
			start	= Page.readUnsignedShort(data, offset);
			end		= Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos;
		pos		= start;
		pos		+= 3;
		pos		+= packedLongLen(data, pos);
		pos		+= packedIntLen(data, pos);
		if ((data[start+1] & 0x10) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start+1] & 8) == 0) {
			pos	+= packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);
		pos		+= packedLongLen(data, pos);	// librarychildcontext
		// Metadata and permissions each add a packed width only when their flags are clear.
		if ((data[start+2] & 0x20) == 0) {
			pos	+= packedLongLen(data, pos);	// metadata
		}
		if ((data[start+2] & 0x10) == 0) {
			pos	+= packedLongLen(data, pos);	// permissions
		}
		assert pos < end;
		long	packed;		// oid
		packed	= unpackLong(data, pos);
		// A stored 0 means no name base is attached.
		if (packed==0) {
			return	null;
		}
		long	diff;		// difference between oids
		long	id;			// the oid of the target
		Page	idpage;		// page of target
		int		idslot;		// slot of target
		diff	= getRelDiff(packed);
		id		= getPageAndSlot()+diff;
		idpage	= getPageFromPS(id);
		idslot	= getSlotFromPS(id);
		Namebase	result;
		// Wraps the decoded page and slot as a Namebase.
		result	= Namebase.newNamebase(idpage, idslot);
		return	result;
	}
	private Namebase getNameBaseInternal() {
		// Checked read of nameBase.
		checkReadAuthority();
		return	getNameBaseInternalPrivate();
	}
	@Override
	protected Namebase getNameBaseInternalUnprotected() {
		// Unchecked read; addAllReferences uses it.
		return	getNameBaseInternalPrivate();
	}

    //-------------------------------------------------------------------------------
    // field:   nameBaseInternal
    //-------------------------------------------------------------------------------

    private void setNameBaseInternalPrivate(Namebase value) {
        // Writes nameBase as a packed relative reference. The offset walk mirrors the getter, and
        // the resize keeps the child references, indexListHead and the strings after it intact.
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // This holds the field's distance from the start while a possible relocation by enlarge is
        // handled.
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        //Begin nameBaseInternal
        // offsetTempVar has the offset of nameBaseInternal itself
        assert offsetTempVar < end;
        // The old width comes from the stored bytes; the new width comes from the value about to
        // be written.
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        // null is stored as 0, and a real target as getAbsDiff of its difference to this object.
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        // Worked example: replacing a 1-byte reference with a 3-byte one inserts 2 bytes here; the
        // reverse removes 2.
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            // When enlarge moved the object, varOffsetWithoutOptional keeps the field's offset
            // from the start so the position can be rebuilt afterwards.
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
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
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        // The packed value now fits the resized space exactly.
        packLong(data, offsetTempVar, initial);
        //End nameBaseInternal
    }

    @Override
    protected void setNameBaseInternal(Namebase value) {
        // Write-authority check before the shared nameBase setter.
        checkWriteAuthority();
        setNameBaseInternalPrivate(value);
    }

    private void setNameBaseInternalUnprotected(Namebase value) {
        // The same nameBase write without the authority check.
        setNameBaseInternalPrivate(value);
    }

    //-------------------------------------------------------------------------------
    // field:   firstChildRef
    //-------------------------------------------------------------------------------

    private DomNode getFirstChildRefPrivate() {
        // firstChildRef follows nameBase, with 0 meaning null, and is returned as a DomNode
        // wrapper for the decoded page and slot.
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // This step skips nameBase.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of firstChildRef itself
        assert offsetTempVar < end;
        // A stored 0 means the document has no first child recorded.
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the decoded page and slot as a DomNode.
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    protected DomNode getFirstChildRef() {
        // Protected read of the first child, guarded by checkReadAuthority.
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }

    private DomNode getFirstChildRefUnprotected() {
        // Unchecked read; addAllReferences uses it.
        return getFirstChildRefPrivate();
    }

    /**
     * Stores firstChildRef like the other plain references: a packed difference, 0 for null, with
     * the slot resized to the new width.
     */
    private void setFirstChildRefPrivate(DomNode value) {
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBase to reach firstChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin firstChildRef
        // offsetTempVar has the offset of firstChildRef itself
        assert offsetTempVar < end;
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        // null becomes the reserved value 0.
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference is excluded by assertion, because the stored value 0 is reserved
            // for null.
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            // A move by enlarge is handled by finding the object again and re-adding the saved
            // relative offset.
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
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
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        // The value is written into space sized for its packed width.
        packLong(data, offsetTempVar, initial);
        //End firstChildRef
    }

    @Override
    protected void setFirstChildRef(DomNode value) {
        // Write-authority check before the shared setter.
        checkWriteAuthority();
        setFirstChildRefPrivate(value);
    }

    private void setFirstChildRefUnprotected(DomNode value) {
        // The same first-child write without the authority check.
        setFirstChildRefPrivate(value);
    }

    //-------------------------------------------------------------------------------
    // field:   lastChildRef
    //-------------------------------------------------------------------------------

    private DomNode getLastChildRefPrivate() {
        // lastChildRef follows firstChildRef; after the flagged references, the walk skips two
        // plain reference widths, nameBase and firstChildRef.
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // These two steps skip nameBase and firstChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of lastChildRef itself
        assert offsetTempVar < end;
        // A stored 0 means no last child is recorded.
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the decoded page and slot as a DomNode.
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    protected DomNode getLastChildRef() {
        // Checked read of the last child.
        checkReadAuthority();
        return getLastChildRefPrivate();
    }

    private DomNode getLastChildRefUnprotected() {
        // Unchecked read; addAllReferences uses it.
        return getLastChildRefPrivate();
    }

    /**
     * Stores lastChildRef as a packed relative reference, 0 for null, resizing when the packed
     * width changes.
     */
    private void setLastChildRefPrivate(DomNode value) {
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBase and firstChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin lastChildRef
        // offsetTempVar has the offset of lastChildRef itself
        assert offsetTempVar < end;
        // Width of the reference stored now.
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            // The target's offset from this object, packed by getAbsDiff.
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            // If the object was moved, the position is rebuilt from the saved relative offset.
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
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
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        // The value is written after the resize.
        packLong(data, offsetTempVar, initial);
        //End lastChildRef
    }

    @Override
    protected void setLastChildRef(DomNode value) {
        // Write-authority check before the shared setter.
        checkWriteAuthority();
        setLastChildRefPrivate(value);
    }

    private void setLastChildRefUnprotected(DomNode value) {
        // The same last-child write without the authority check.
        setLastChildRefPrivate(value);
    }

    private IndexListNode getIndexListHeadPrivate() {
        // indexListHead is the last reference before the encoding string. After the flagged
        // references, the walk skips three plain widths: nameBase, firstChildRef and lastChildRef.
        // A stored 0 means null.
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // These three steps skip nameBase, firstChildRef and lastChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of indexListHead itself
        assert offsetTempVar < end;
        // 0 marks an empty index list.
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the decoded page and slot as an IndexListNode.
        return com.minetra.core.index.IndexListNode.newIndexListNode(idpage, idslot);
    }

    @Override
    public com.minetra.core.index.IndexListNode getIndexListHead() {
        // Public read of the index list head, guarded by checkReadAuthority.
        checkReadAuthority();
        return getIndexListHeadPrivate();
    }

    private IndexListNode getIndexListHeadUnprotected() {
        // Unchecked read; addAllReferences uses it.
        return getIndexListHeadPrivate();
    }

    private void setIndexListHeadPrivate(com.minetra.core.index.IndexListNode value) {
        // Stores indexListHead as a packed relative reference, 0 for null, resizing at its offset.
        // The encoding string and every later field shift with any width change.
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
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBase and both child references.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin indexListHead
        // offsetTempVar has the offset of indexListHead itself
        assert offsetTempVar < end;
        // Current packed width at this offset.
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            // The non-zero difference to this object, packed for storage.
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            // A moved object is looked up again and the relative offset re-applied.
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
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
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        // Writes the reference into the resized space.
        packLong(data, offsetTempVar, initial);
        //End indexListHead
    }

    @Override
    public void setIndexListHead(com.minetra.core.index.IndexListNode value) {
        // Public write, guarded by checkWriteAuthority.
        checkWriteAuthority();
        setIndexListHeadPrivate(value);
    }

    private void setIndexListHeadUnprotected(com.minetra.core.index.IndexListNode value) {
        // The deserializer continuation uses this to restore the index list head.
        setIndexListHeadPrivate(value);
    }
	
	/**
	 * encoding is an optional string after indexListHead and is null when bit 0x20 of byte 1 is
	 * set. In storage order, the skipped fields are id, options, name, description, the three
	 * library references, metadata, permissions, nameBase, both child references and
	 * indexListHead.
	 */
	private String getEncodingPrivate() {
		
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		if ((data[start + 1] & 32) != 0) // return null if host language encoding not set
			return null;

		// The inline notes below label each step; what is actually skipped is the field list given
		// above, in that order.
		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		// These three steps are the owner, parent and child-context references.
		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		// These two optional widths are metadata and permissions, skipped only when their byte 2
		// flags are clear.
		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		// These four steps are nameBase, firstChildRef, lastChildRef and indexListHead.
		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		// fieldPos is now at the encoding's length prefix.
		assert (fieldPos < end);

		// The prefix gives the payload length, and its own width is skipped next.
		int stringlength = unpackInt(data, fieldPos);
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert (fieldPos <= end);
		assert (stringend <= end);
		// A zero first byte with a nonzero length means an 8-byte big-string id, and the text
		// comes from the session.
		if (data[fieldPos] == 0 && (stringend > fieldPos)) {
			assert ((stringend - fieldPos) == 8);
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		// Otherwise the text is decoded from the page bytes.
		return Page.decodeString(data, fieldPos, stringend);

	}
	
	@Override
	public String getEncoding() {
		// Public read of the encoding, guarded by checkReadAuthority.
		checkReadAuthority();
		return getEncodingPrivate();
	}

	private String getEncodingUnprotected() {
		// The same encoding read without the authority check.
		return getEncodingPrivate();
	}

	private void setEncodingPrivate(String value) {

		// Same four-case string replacement as the name setter, for the field flagged by bit 0x20
		// of byte 1. Because encoding sits after every reference field, all their widths and both
		// earlier string flags affect where it starts.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// valuePos 0 means no encoding bytes exist, and oldlen 0 then makes the resize a pure
		// insert.
		int oldlen = 0;
		int stringstart = 0;
		int valuePos = 0;
		long wasBigString = 0; // seed for old bigstring

		// A null encoding owns no bytes, so only the flag is cleared here.
		if ((data[start + 1] & 32) != 0) { // clear host language encoding not-set bit
			data[start + 1] &= (byte) (~32);
		} else { // host language encoding present, locate the old value
			int fieldPos = start;
			fieldPos += 3; // skip slotid, flags
			fieldPos += packedLongLen(data, fieldPos); // skip pageid

			fieldPos += packedIntLen(data, fieldPos); // skip docversion

			if ((data[start + 1] & 16) == 0) { // skip title
				fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
			}
			if ((data[start + 1] & 8) == 0) { // skip system id
				fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
			}

			fieldPos += packedLongLen(data, fieldPos); // skip base seed
			fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
			fieldPos += packedLongLen(data, fieldPos); // skip next debug set

			if ((data[start + 2] & 32) == 0) // skip created by user id
				fieldPos += packedLongLen(data, fieldPos);
			if ((data[start + 2] & 16) == 0) // skip created by user name
				fieldPos +=	packedLongLen(data, fieldPos);

			fieldPos += packedLongLen(data, fieldPos); // skip creation date
			fieldPos += packedLongLen(data, fieldPos); // skip system user id
			fieldPos += packedLongLen(data, fieldPos); // skip system user name
			fieldPos += packedLongLen(data, fieldPos); // skip modification date
            
			// valuePos marks the length prefix of the value stored now.
			valuePos = fieldPos;
			assert (valuePos < end);
			int stringlength = unpackInt(data, valuePos);
			int stringlengthlength = packedIntLen(stringlength);
			stringstart = valuePos + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert (stringlength >= 0);
			assert (stringstart <= end);
			// An 8-byte payload with a zero first byte is an external string whose id must be
			// reused or deleted below.
			if (data[stringstart] == 0 && (stringlength > 0)) { // bigstring?
				assert (stringlength == 8) : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// A null write sets the flag and removes the old prefix and payload; an encoding that was
		// already null removes nothing.
		if (value == null) {
			data[start + 1] |= 32; // set host language encoding not defined
			if (oldlen != 0)
				shrinkObject(data, slot, valuePos, oldlen);
		} else {

			// An encoding that was absent is inserted where it would start, just after
			// indexListHead.
			if (valuePos == 0) { // find value
				int fieldPos = start;
				fieldPos += 3; // skip slotid, flags
				fieldPos += packedLongLen(data, fieldPos); // skip pageid

				fieldPos += packedIntLen(data, fieldPos); // skip docversion

				if ((data[start + 1] & 16) == 0) { // skip title
					fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
				}
				if ((data[start + 1] & 8) == 0) { // skip system id
					fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
				}

				fieldPos += packedLongLen(data, fieldPos); // skip base seed
				fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
				fieldPos += packedLongLen(data, fieldPos); // skip next debug set

				if ((data[start + 2] & 32) == 0) // skip created by user id
					fieldPos += packedLongLen(data, fieldPos);
				if ((data[start + 2] & 16) == 0) // skip created by user name
					fieldPos +=	packedLongLen(data, fieldPos);

				fieldPos += packedLongLen(data, fieldPos); // skip creation date
				fieldPos += packedLongLen(data, fieldPos); // skip system user id
				fieldPos += packedLongLen(data, fieldPos); // skip system user name
				fieldPos += packedLongLen(data, fieldPos); // skip modification date
            
				valuePos = fieldPos;
			}
            
			// compute new length
			int len = Page.encodedLength(value);
			boolean bigString = false;
			// Encoded values larger than a tenth of the page are kept outside the object, leaving
			// only an 8-byte id inline.
			if (len > getPageSize() / 10) {
				bigString = true;
				len = 8; // packed seed
			}

			// Worked example: a 10-byte value whose length packs into one byte needs 11 bytes;
			// replacing a 6-byte value stored in 7 bytes then enlarges the object by 4.
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
            
			// change objectsize
			if (len < oldlen) {
				// A smaller new value gives back the surplus bytes at valuePos.
				shrinkObject(data, slot, valuePos, oldlen - len);
			} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
				// relative is saved before everything is reloaded, because enlarge may have moved
				// the object.
				int relative = valuePos - start;

				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) { // if object is forwarded
					long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				valuePos = start + relative;
			}
            
			// write value
			packInt(data, valuePos, stringlength);
			// After the prefix is written, valuePos points at the payload.
			valuePos += stringlengthlength;
			// Big to big keeps the old id; absent or inline to big stores a new id; big to inline
			// deletes the old external string first.
			if (bigString) {
				if (wasBigString != 0) {
					// there was already a bigstring, so update
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// store bigstring seed
					setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
				}
			} else {
				// The page array is read again after deletion, and the text is written there.
				if (wasBigString != 0) {
					// delete old long string
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}

				Page.writeString(data, valuePos, value);
			}
		}
	}

	@Override
	public void setEncoding(String value) {
		// Public write of the encoding, guarded by checkWriteAuthority.
		checkWriteAuthority();
		setEncodingPrivate(value);
	}

	private void setEncodingUnprotected(String value) {
		// The deserializer continuation uses this to restore the encoding.
		setEncodingPrivate(value);
	}

	/**
	 * configurationSettings is a mandatory packed int after the optional encoding. The encoding is
	 * skipped only when bit 0x20 of byte 1 is clear.
	 */
	private int getConfigurationSettingsPrivate() {
		
		// The walk up to indexListHead is the same as for the encoding getter.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		// A stored encoding adds its prefix width plus payload length.
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
        
		assert (fieldPos < end);
		// There is no null state: the int is always present and returned as stored.
		return unpackInt(data, fieldPos);
	}

	@Override
	public int getConfigurationSettings() {
		// Public read, guarded by checkReadAuthority.
		checkReadAuthority();
		return getConfigurationSettingsPrivate();
	}

	private int getConfigurationSettingsUnprotected() {
		// The same read without the authority check.
		return getConfigurationSettingsPrivate();
	}

	/**
	 * Resizes the packed int to the width of the new value at its offset, then writes it. For
	 * example, going from a 1-byte to a 3-byte packed value enlarges the object by 2 at that
	 * offset.
	 */
	private void setConfigurationSettingsPrivate(int value) {

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// valuePos is found by the same walk as in the getter; it is always set because the field
		// is mandatory.
		int oldlen = 0;
		int valuePos = 0;
		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		// A present encoding is skipped to reach the int.
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
                
		valuePos = fieldPos;
		assert valuePos < end;
		// The width of the int currently stored.
		oldlen = packedIntLen(data, valuePos);

		// compute new length
		int len = packedIntLen(value);

		// change objectsize
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
			// If enlarge moved the object, valuePos is rebuilt from its distance to the start.
			int relative = valuePos - start;

			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) { // if object is forwarded
				long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refPageSlot);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPageSlot);
				assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
            
		// write value
		packInt(data, valuePos, value);
	}

	@Override
	protected void setConfigurationSettings(int value) {
		// Write-authority check before the shared setter.
		checkWriteAuthority();
		setConfigurationSettingsPrivate(value);
	}

	private void setConfigurationSettingsUnprotected(int value) {
		// The deserializer continuation uses this right after the encoding.
		setConfigurationSettingsPrivate(value);
	}

	/**
	 * schemaLocation is optional and null when bit 4 of byte 1 is set. It follows
	 * configurationSettings, whose packed width is skipped just before the length prefix is read.
	 */
	private String getSchemaLocationInternalPrivate() {

		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // if object is forwarded
			long refPageSlot = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot; // check last_slot
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// An absent schemaLocation has no bytes, so the method returns before walking.
		if ((data[start + 1] & 4) != 0) // return null if schema location not set
			return null;

		int fieldPos = start;
		fieldPos += 3; // skip slotid, flags
		fieldPos += packedLongLen(data, fieldPos); // skip pageid

		fieldPos += packedIntLen(data, fieldPos); // skip docversion

		if ((data[start + 1] & 16) == 0) { // skip title
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}
		if ((data[start + 1] & 8) == 0) { // skip system id
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
		}

		fieldPos += packedLongLen(data, fieldPos); // skip base seed
		fieldPos += packedLongLen(data, fieldPos); // skip previous debug set
		fieldPos += packedLongLen(data, fieldPos); // skip next debug set

		if ((data[start + 2] & 32) == 0) // skip created by user id
			fieldPos += packedLongLen(data, fieldPos);
		if ((data[start + 2] & 16) == 0) // skip created by user name
			fieldPos += packedLongLen(data, fieldPos);

		fieldPos += packedLongLen(data, fieldPos); // skip creation date
		fieldPos += packedLongLen(data, fieldPos); // skip system user id
		fieldPos += packedLongLen(data, fieldPos); // skip system user name
		fieldPos += packedLongLen(data, fieldPos); // skip modification date
        
		if ((data[start + 1] & 32) == 0) // skip host language encoding
			fieldPos += packedIntLen(data, fieldPos) + unpackInt(data, fieldPos);
        
		fieldPos += packedIntLen(data, fieldPos); // skip configuration settings

		assert (fieldPos < end);

		// The prefix gives the payload length, and its own width is skipped next.
		int stringlength = unpackInt(data, fieldPos);
		fieldPos += packedIntLen(stringlength);
		int stringend = fieldPos + stringlength;
		assert (fieldPos <= end);
		assert (stringend <= end);
		// The same big-string rule as the other strings: zero first byte, nonzero length, exactly
		// 8 bytes.
		if (data[fieldPos] == 0 && (stringend > fieldPos)) {
			assert ((stringend - fieldPos) == 8);
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		}

		return Page.decodeString(data, fieldPos, stringend);

	}

	@Override
	protected String getSchemaLocationInternal() {
		// Protected read, guarded by checkReadAuthority.
		checkReadAuthority();
		return getSchemaLocationInternalPrivate();
	}

	private String getSchemaLocationInternalUnprotected() {
		// The same read without the authority check.
		return getSchemaLocationInternalPrivate();
	}

    /**
     * Set schema location.
     *
     * @param sl
     *            The schema location or null to clear it
     */
    private void setSchemaLocationInternalPrivate(String sl) {
        // Same four-case string replacement as the name setter, with bit 4 (1 << 2) of byte 1 as
        // the null flag and the field located right after configurationSettings.
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        // (byte) 128 is the same value as -128, so this branch covers the relative stub, and -127
        // is handled by getForwardedOid.
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        // pos 0 and oldLen 0 mean no bytes are stored, which is the state after the null flag is
        // cleared.
        int oldLen = 0;
        int pos = 0;
        long oldBigStringId = 0L;

        if ((data[begPos + 1] & (1 << 2)) != 0) { // field was set to null
            data[begPos + 1] &= ~(1 << 2); // reset this flag
        } else { // field was set
            pos = begPos;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }
            if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            // The encoding string is skipped only when its flag is clear.
            if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedIntLen(data, pos);

            assert pos < endPos;

            // strLen is the payload length and lenLen its prefix width; together they form oldLen.
            int strLen = unpackInt(data, pos);
            int lenLen = packedIntLen(strLen);
            int pos2 = pos + lenLen;
            oldLen = lenLen + strLen;
            assert strLen >= 0;
            assert pos2 <= endPos;

            if (data[pos2] == 0 && strLen > 0) { // BigString
                assert strLen == 8 : strLen;
                oldBigStringId = getBigStringId(data, pos2);
            }
        }
        // A null write sets the flag again and removes the old bytes if there were any; a value
        // that was already null removes nothing.
        if (sl == null) { // set this field to null
            data[begPos + 1] |= (1 << 2);

            if (oldLen != 0) { // delete old value
                shrinkObject(data, slot, pos, oldLen);
            }
        } else {
            if (pos == 0) { // find pos of value
                pos = begPos;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }
                if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
            }
            // The encoded length of the new value decides between inline text and an 8-byte
            // big-string id.
            int newLen = Page.encodedLength(sl);
            boolean bigString = false;

            if (newLen > getPageSize() / 10) { // store as "big"String
                bigString = true;
                newLen = 8;
            }
            int strLen = newLen;
            // The local packedIntLen holds the prefix width; the method calls of the same name
            // still resolve to the method. newLen becomes prefix plus payload.
            int packedIntLen = packedIntLen(newLen);
            newLen += packedIntLen;

            // The size difference is applied at pos, so schemaId and every later field keep their
            // bytes.
            if (newLen < oldLen) {
                shrinkObject(data, slot, pos, oldLen - newLen);
            } else if (newLen > oldLen) {
                // enlarge may relocate the object; diff keeps the offset from the start so pos can
                // be rebuilt.
                if (enlarge(data, slot, pos, newLen - oldLen)) {
                    int diff = pos - begPos;

                    pg = getPage(); // may have changed because of the enlarge
                    data = pg.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);

                    if (endPos <= begPos) { // invalid slot
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[begPos] <= -127) { // forwarded or start of pageset oid
                        long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                                : getForwardedOid();

                        pg = getPageFromPS(ps);
                        data = pg.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        begPos = Page.readUnsignedShort(data, offset);
                        endPos = Page.readUnsignedShort(data, offset - 2);
                        assert endPos > begPos;
                    }
                    pos = begPos + diff;
                }
            }
            // Store length first.
            packInt(data, pos, strLen);
            // pos moves past the length prefix to where the payload or id goes.
            pos += packedIntLen;
            // Big to big rewrites the external string under its old id; otherwise a new id is
            // created and written into the slot.
            if (bigString) {
                if (oldBigStringId != 0L) {
                    repackBigString(getSession(), getOwnerId(), oldBigStringId, sl);
                } else {
                    long id = packBigString(getSession(), getOwnerId(), sl);

                    setBigStringId(pg.getDataReadWrite(), pos, id);
                }
            } else {
                // Big to inline deletes the external string and takes the page array again before
                // writing text.
                if (oldBigStringId != 0L) {
                    deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                    data = pg.getDataReadWrite();
                }
                Page.writeString(data, pos, sl);
            }
        }
    }

    @Override
    protected void setSchemaLocationInternal(String sl) {
        // Write-authority check before the shared setter.
        checkWriteAuthority();
        setSchemaLocationInternalPrivate(sl);
    }

    /**
     * Set schemaLocation without checking write authority.
     *
     * @param sl
     *            The new schemaLocation
     */
    private void setSchemaLocationInternalUnprotected(String sl) {
        // The deserializer continuation uses this when the stream says a schemaLocation was sent.
        setSchemaLocationInternalPrivate(sl);
    }

    /**
     * Get schema id.
     *
     * @return The schema id, or null if it is not set
     */
    private String getSchemaIdInternalPrivate() {
        // schemaId is null when bit 2 (1 << 1) of byte 1 is set. It follows schemaLocation, whose
        // prefix and payload are skipped only when that field is stored.
        checkInterrupt();

        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        // An absent schemaId owns no bytes, so null is returned before walking.
        if ((data[begPos + 1] & (1 << 1)) != 0) { // field was set to null
            return null;
        }
        int pos = begPos;

        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedIntLen(data, pos);

        // A stored schemaLocation is skipped as prefix plus payload.
        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        // oldLen here is the payload length of the stored value; it is read from the prefix.
        int oldLen = unpackInt(data, pos);
        int lenLen = packedIntLen(oldLen);

        pos += lenLen;
        int pos2 = pos + oldLen;
        assert pos <= endPos;
        assert pos2 <= endPos;

        // A zero first byte with a nonzero length marks an external string; the text is then
        // fetched through the session.
        if (data[pos] == 0 && pos2 > pos) { // is stored as a 64bit number
            assert pos2 - pos == 8;

            long oldBigStringId = getBigStringId(data, pos);
            // get schemaId from outside of this page, using the bigString id
            return unpackBigString(getSession(), oldBigStringId);
        }
        // get schemaId from inside this page
        return Page.decodeString(data, pos, pos2);
    }

    @Override
    protected String getSchemaIdInternal() {
        // Protected read, guarded by checkReadAuthority.
        checkReadAuthority();
        return getSchemaIdInternalPrivate();
    }

    /**
     * Get schemaId without checking read authority.
     *
     * @return The schemaId
     */
    private String getSchemaIdInternalUnprotected() {
        // The same schemaId read without the authority check.
        return getSchemaIdInternalPrivate();
    }

    // -------------------------------------------------------------------------
    // schemaId
    // -------------------------------------------------------------------------

    /**
     * Set schema id.
     *
     * @param sid
     *            The schema id, or null to clear it
     */
    private void setSchemaIdInternalPrivate(String sid) {
        // Same replacement steps as for schemaLocation, one field further on, with bit 1 << 1 of
        // byte 1 as the null flag.
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        int oldLen = 0;
        int pos = 0;
        long oldBigStringId = 0L;

        // A flagged value has no bytes, so only the flag is cleared and pos and oldLen stay 0.
        if ((data[begPos + 1] & (1 << 1)) != 0) { // field was set to null
            data[begPos + 1] &= ~(1 << 1); // reset this flag
        } else { // field was set
            pos = begPos;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }
            if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            // schemaLocation is skipped only when it is stored.
            if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            assert pos < endPos;

            int strLen = unpackInt(data, pos);
            int lenLen = packedIntLen(strLen);
            int pos2 = pos + lenLen;

            oldLen = lenLen + strLen;
            assert strLen >= 0;
            assert pos2 <= endPos;

            if (data[pos2] == 0 && strLen > 0) { // BigString
                assert strLen == 8 : strLen;

                oldBigStringId = getBigStringId(data, pos2);
            }
        }
        // null sets the flag and removes the old prefix and payload; an already null field removes
        // nothing.
        if (sid == null) { // set this field to null
            data[begPos + 1] |= (1 << 1);

            if (oldLen != 0) { // delete old value
                shrinkObject(data, slot, pos, oldLen);
            }
        } else {
            // A schemaId that was absent is inserted right after the schemaLocation slot or, if
            // that is absent, right after configurationSettings.
            if (pos == 0) { // find pos of value
                pos = begPos;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }
                if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
            }

            // Values over a tenth of the page go to big-string storage.
            int newLen = Page.encodedLength(sid);
            boolean bigString = false;

            if (newLen > getPageSize() / 10) { // store as "big"String
                bigString = true;
                newLen = 8;
            }
            int strLen = newLen;
            int packedIntLen = packedIntLen(newLen);
            newLen += packedIntLen;

            if (newLen < oldLen) {
                shrinkObject(data, slot, pos, oldLen - newLen);
            } else if (newLen > oldLen) {
                // A move by enlarge is handled by finding the object again and re-applying diff.
                if (enlarge(data, slot, pos, newLen - oldLen)) {
                    int diff = pos - begPos;

                    pg = getPage(); // may have changed because of the enlarge
                    data = pg.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);

                    if (endPos <= begPos) { // invalid slot
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[begPos] <= -127) { // forwarded or start of pageset
                        // oid
                        long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                                : getForwardedOid();

                        pg = getPageFromPS(ps);
                        data = pg.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        begPos = Page.readUnsignedShort(data, offset);
                        endPos = Page.readUnsignedShort(data, offset - 2);
                        assert endPos > begPos;
                    }
                    pos = begPos + diff;
                }
            }
            // Store length first.
            packInt(data, pos, strLen);
            // pos moves past the prefix before the payload or id is written.
            pos += packedIntLen;
            // Big to big keeps the id; a new big value gets a new id stored inline; big to inline
            // deletes the external string first.
            if (bigString) {
                if (oldBigStringId != 0L) {
                    repackBigString(getSession(), getOwnerId(), oldBigStringId, sid);
                } else {
                    long id = packBigString(getSession(), getOwnerId(), sid);

                    setBigStringId(pg.getDataReadWrite(), pos, id);
                }
            } else {
                if (oldBigStringId != 0L) {
                    deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                    data = pg.getDataReadWrite();
                }
                Page.writeString(data, pos, sid);
            }
        }
    }

    @Override
    protected void setSchemaIdInternal(String sid) {
        // Write-authority check before the shared setter.
        checkWriteAuthority();
        setSchemaIdInternalPrivate(sid);
    }

    /**
     * Set schemaId without checking write authority.
     *
     * @param sid
     *            The schemaId or null to clear it
     */
    private void setSchemaIdInternalUnprotected(String sid) {
        // The deserializer continuation uses this when the stream says a schemaId was sent.
        setSchemaIdInternalPrivate(sid);
    }

    // -------------------------------------------------------------------------
    // version
    // -------------------------------------------------------------------------

    /**
     * Get version.
     *
     * @return The version or null if it is not set
     */
    private Version getVersionInternalPrivate() {
        // version is a mandatory reference after schemaId, with 0 meaning null; it is returned as
        // a Version wrapper for the decoded page and slot.
        checkInterrupt();

        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }
        int pos = begPos;

        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Both schemaLocation and schemaId are skipped only when stored.
        if ((data[begPos + 1] & (1 << 1)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        // A stored 0 means no version is linked.
        long d = unpackLong(data, pos);

        if (d == 0L) {
            return null;
        }
        long l = getRelDiff(d);
        long ps = getPageAndSlot() + l;

        pg = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        // Wraps the decoded page and slot as a Version.
        return Version.newVersion(pg, slot);
    }

    @Override
    public Version getVersionInternal() {
        // Public read, guarded by checkReadAuthority.
        checkReadAuthority();
        return getVersionInternalPrivate();
    }

    /**
     * Get version without checking read authority.
     *
     * @return The version
     */
    private Version getVersionInternalUnprotected() {
        // Unchecked read; addAllReferences uses it.
        return getVersionInternalPrivate();
    }

    /**
     * Set version.
     *
     * @param v
     *            The version or null to clear it
     */
    private void setVersionInternalPrivate(Version v) {
        // Writes version as a packed relative reference. diff, the offset from the start, is
        // computed before any resize so that pos can be rebuilt if enlarge moves the object.
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        // version is mandatory, so its position is always computed; no flag needs clearing.
        int oldLen = 0;
        int pos = 0;

        pos = begPos;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 1)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        // Width of the reference stored now.
        oldLen = packedLongLen(data, pos);

        // Computed before the resize so it stays valid for a relocated object.
        int diff = pos - begPos;
        long offs;

        // null is stored as 0; a real version as getAbsDiff of its difference to this object,
        // which must not be zero.
        if (v == null) {
            offs = 0L;
        } else {
            long diffW = v.getPageAndSlot() - getPageAndSlot();

            assert diffW != 0L : diffW;
            offs = getAbsDiff(diffW);
        }
        int newLen = packedLongLen(offs);

        // A width change shifts inputEncoding and everything after it.
        if (newLen < oldLen) {
            shrinkObject(data, slot, pos, oldLen - newLen);
        } else if (newLen > oldLen) {
            // A true result means the object may have moved, so pos is rebuilt from diff.
            if (enlarge(data, slot, pos, newLen - oldLen)) {
                pg = getPage();
                data = pg.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                begPos = Page.readUnsignedShort(data, offset);
                endPos = Page.readUnsignedShort(data, offset - 2);

                if (endPos <= begPos) { // invalid slot
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid()
                            + ", " + getSlot() + ")");
                }
                if (data[begPos] <= -127) { // forwarded or start of pageset
                    // oid
                    long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                            : getForwardedOid();

                    pg = getPageFromPS(ps);
                    data = pg.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);
                    assert endPos > begPos;
                }
                pos = begPos + diff;
            }
        }
        // The packed reference fits the resized space exactly.
        packLong(data, pos, offs);
    }

	/**
	 * Sets the version, with 'write' authority check.
	 */
	@Override
	protected void setVersionInternal(Version value)
	{
		// Write-authority check before the shared version setter.
		checkWriteAuthority();

		setVersionInternalPrivate(value);
	}

	/**
	 * Sets the version without authority checks.
	 */
	@Override
	public void setVersionInternalUnprotected(Version value)
	{
		// Public write without an authority check.
		setVersionInternalPrivate(value);
	}

	/**
	 * Returns the input encoding, with 'read' authority check.
	 */
	@Override
	protected String getInputEncodingInternal() 
	{
		// Protected read of the input encoding, guarded by checkReadAuthority.
		checkReadAuthority();

		return getInputEncodingInternalPrivate();
	}
	

    /**
     * inputEncoding is optional and null when bit 0x40 of byte 2 is set. It follows version, which
     * is skipped as a packed long just before the length prefix is read.
     */
    private String getInputEncodingInternalPrivate() 
	{
		// The walk below passes, in storage order, every field up to and including version; only
		// the string and flagged-reference steps depend on flags.
		checkInterrupt();
		Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        // An absent inputEncoding has no bytes, so null is returned at once.
        if ((data[start + 2] & 64) != 0) {
            return null;
        } else {    
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);         // Skip oid.
            pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);    // Skip document id.
            pos += packedLongLen(data, pos);    // Skip next sibling.
            pos += packedLongLen(data, pos);    // Skip first child.
            if ((data[start + 2] & 32) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 16) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);    // Skip attributes.
            pos += packedLongLen(data, pos);    // Skip id index key.
            pos += packedLongLen(data, pos);    // Skip local index key.
            pos += packedLongLen(data, pos);    // Skip nsp index key.
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);    // Skip nsp ref.
            if ((data[start + 1] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // This last packedLongLen step is the version reference.
            pos += packedLongLen(data, pos); // Skip DTD.
            assert pos < end;
            // The prefix gives the payload length; its width is skipped before reading the text.
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert pos <= end;
            assert stringend <= end;
            // The same big-string rule as the other strings.
            if (data[pos] == 0 && stringend > pos) {
                assert stringend - pos == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, pos, stringend);
            }
        }
	}

    private String getInputEncodingInternalUnprotected() 
    {
        // The same inputEncoding read without the authority check.
        return getInputEncodingInternalPrivate();
    }

	/**
	 * Sets the input encoding, with 'write' authority check.
	 */
	@Override
	protected void setInputEncodingInternal(String value)
	{
		// Write-authority check before the shared setter.
		checkWriteAuthority();
		
		setInputEncodingInternalPrivate(value);
	}

    /**
     * Four-case string replacement for inputEncoding, with bit 0x40 of byte 2 as the null flag;
     * the field is located after the version reference.
     */
    private void setInputEncodingInternalPrivate(String value) 
	{
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // These stay 0 until a stored value is found; fieldOffset 0 later means the insertion
        // point has to be computed.
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;
        // A null inputEncoding holds no bytes, so the flag is cleared and fieldOffset left at 0.
        if ((data[start + 2] & 64) != 0) {
            data[start + 2] &= ~64;
        } else {
        	
	        {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                // Skips version to reach the field.
                pos += packedLongLen(data, pos); // Skip DTD.
                
	            fieldOffset = pos;
	        }
            assert fieldOffset < end;
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a nonzero length marks an external string whose id is kept
            // for reuse or deletion.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null write sets the flag and removes the old bytes, if any.
        if (value == null) {
            data[start + 2] |= 64;
            if (oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
        } else {
        	// An absent value is inserted after version, at the offset computed here.
        	if (fieldOffset == 0) {
	            int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                
                fieldOffset = pos;
        	}
            // Encoded size of the new value, before the prefix is added.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Over a tenth of the page, the text goes out of line and 8 id bytes stay inline.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Adjust size of record
            if (len < oldlen)
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            else if (len > oldlen) {
                // Enlarge object. It may have been relocated.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    // The offset relative to the start is saved so the field can be found after a
                    // move.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    // Check for forwarding, must be resolved.
                    if (data[start] <= (byte) -127) {
                        long refps = 
                        	data[start] == (byte) -128 
                        	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
                        		: getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fieldOffset = start + relative;
                }
            }
            // The length prefix is written before the payload or id.
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // Big to big reuses the old id; a new big value stores a new id; big to inline deletes
            // the old external string first.
            if (bigString) {
                if (wasBigString != 0) {
                    // Repack the bigstring.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Pack a new bigstring.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Delete old bigstring.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Fetch the page data again after deleting the bigstring.
                    data = slotpage.getDataReadWrite();
                }
                // Pack string contents.
                Page.writeString(data, fieldOffset, value);
            }
        }
	}
     
    private void setInputEncodingInternalUnprotected(String value) 
    {
        // The deserializer continuation uses this when the stream says an input encoding was sent.
        setInputEncodingInternalPrivate(value);
    }
	
	/**
	 * Returns the document URI, with 'read' authority check.
	 */
	@Override
	protected String getDocumentUriInternal() 
	{
		// Protected read of the document URI, guarded by checkReadAuthority.
		checkReadAuthority();

		return getDocumentUriInternalPrivate();
	}
	
	/**
	 * documentUri is null when bit 4 of byte 2 is set. It follows inputEncoding, which is skipped
	 * only when bit 0x40 of byte 2 is clear.
	 */
	private String getDocumentUriInternalPrivate() 
	{
		checkInterrupt();
		Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        // An absent URI has no bytes to read.
        if ((data[start + 2] & 4) != 0) {
            return null;
        } else {    
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);         // Skip oid.
            pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);    // Skip document id.
            pos += packedLongLen(data, pos);    // Skip next sibling.
            pos += packedLongLen(data, pos);    // Skip first child.
            if ((data[start + 2] & 32) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 2] & 16) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);    // Skip attributes.
            pos += packedLongLen(data, pos);    // Skip id index key.
            pos += packedLongLen(data, pos);    // Skip local index key.
            pos += packedLongLen(data, pos);    // Skip nsp index key.
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);    // Skip nsp ref.
            if ((data[start + 1] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // Skips version.
            pos += packedLongLen(data, pos); // Skip DTD.
            // A stored inputEncoding is skipped as prefix plus payload.
            if ((data[start + 2] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            assert pos < end;
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert pos <= end;
            assert stringend <= end;
            // The same big-string rule as the other strings.
            if (data[pos] == 0 && stringend > pos) {
                assert stringend - pos == 8;
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, pos, stringend);
            }
        }
	}

    private String getDocumentUriInternalUnprotected() 
    {
        // The same URI read without the authority check.
        return getDocumentUriInternalPrivate();
    }
  
	/**
	 * Sets the document URI, with 'write' authority check.
	 */
	@Override
	protected void setDocumentUriInternal(String value) 
	{
		// Write-authority check before the shared setter.
		checkWriteAuthority();

		setDocumentUriInternalPrivate(value);
	}
    
    /**
     * Four-case string replacement for documentUri, with bit 4 of byte 2 as the null flag; the
     * field is located after inputEncoding, if that is present.
     */
    private void setDocumentUriInternalPrivate(String value) 
	{
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Check for forwarding, must be resolved.
        if (data[start] <= (byte) -127) {
            long refps = 
            	data[start] == (byte) -128 
            	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
            	: 	getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // 0 in all three means no URI bytes and no external string are stored yet.
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;
        // A null URI owns no bytes, so only the flag is cleared.
        if ((data[start + 2] & 4) != 0) {
            data[start + 2] &= ~4;
        } else {
        	
	        {
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                // A present inputEncoding moves the URI further along.
                if ((data[start + 2] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                
	            fieldOffset = pos;
	        }
            assert fieldOffset < end;
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // null sets the flag and removes the old prefix and payload.
        if (value == null) {
            data[start + 2] |= 4;
            if (oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
        } else {
        	// An absent URI is inserted at the offset it would have after inputEncoding.
        	if (fieldOffset == 0) {
	            int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);         // Skip oid.
                pos += packedIntLen(data, pos);     // Skip nodeTypeMask.
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);    // Skip document id.
                pos += packedLongLen(data, pos);    // Skip next sibling.
                pos += packedLongLen(data, pos);    // Skip first child.
                if ((data[start + 2] & 32) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 2] & 16) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);    // Skip attributes.
                pos += packedLongLen(data, pos);    // Skip id index key.
                pos += packedLongLen(data, pos);    // Skip local index key.
                pos += packedLongLen(data, pos);    // Skip nsp index key.
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);    // Skip nsp ref.
                if ((data[start + 1] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos); // Skip DTD.
                if ((data[start + 2] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                
	            fieldOffset = pos;
        	}
            // The new inline size is either the encoded length or 8 for a big string, plus the
            // prefix width.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Adjust size of record
            if (len < oldlen)
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            else if (len > oldlen) {
                // Enlarge object. It may have been relocated.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    // The offset relative to the start is saved before a possible relocation is
                    // resolved.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    // Check for forwarding, must be resolved.
                    if (data[start] <= (byte) -127) {
                        long refps = 
                        	data[start] == (byte) -128 
                        	?	getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) 
                        		: getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fieldOffset = start + relative;
                }
            }
            // The prefix goes first and fieldOffset advances to the payload.
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // Big to big keeps the id, a new big value stores one, and big to inline deletes the
            // old external string.
            if (bigString) {
                if (wasBigString != 0) {
                    // Repack the bigstring.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Pack a new bigstring.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Delete old bigstring.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // Fetch the page data again after deleting the bigstring.
                    data = slotpage.getDataReadWrite();
                }
                // Pack string contents.
                Page.writeString(data, fieldOffset, value);
            }
        }
	}
    
    private void setDocumentUriInternalUnprotected(String value) 
    {
        // The deserializer continuation uses this when the stream says a URI was sent.
        setDocumentUriInternalPrivate(value);
    }

    /**
     * systemId is null when the top bit 0x80 of byte 1 is set; it is located after documentUri.
     */
    private String getSystemIdInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // (byte) 0x80 is -128 as a byte; masking with it tests only the top bit.
        if ((data[start + 1] & (byte) 0x80) != 0) {
            /* singular: null */
            return null;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // Skips a stored inputEncoding.
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips a stored documentUri, the field just before systemId.
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // String
        assert pos < end;
        // The prefix gives the payload length.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a nonzero length means an 8-byte big-string id.
        if (data[pos] == 0 && stringend > pos) {
            // big string
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    String getSystemIdInternal() {
        // Package-private read, guarded by checkReadAuthority.
        checkReadAuthority();
        return getSystemIdInternalPrivate();
    }

    private String getSystemIdInternalUnprotected() {
        // The same systemId read without the authority check.
        return getSystemIdInternalPrivate();
    }

    /**
     * Four-case string replacement for systemId, with bit 0x80 of byte 1 as the null flag.
     */
    private void setSystemIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // valuePos 0 with oldlen 0 is the state where no bytes are stored yet.
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        if ((data[start + 1] & (byte) 0x80) != 0) {
            /* singular: null */
            data[start + 1] &= ~(byte) 0x80;
        } else {
            // skip the fields stored in front of this one
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & (byte) 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & (byte) 0x08) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & (byte) 0x20) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & (byte) 0x10) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & (byte) 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & (byte) 0x04) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & (byte) 0x02) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & (byte) 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // documentUri is the last field skipped before systemId.
            if ((data[start + 2] & (byte) 0x04) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
            // String
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                // big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // null sets the top flag bit again and removes the old bytes if there were any.
        if (value == null) {
            data[start + 1] |= (byte) 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // An absent systemId is inserted right after documentUri, or after inputEncoding or
            // version if those are absent.
            if (valuePos == 0) {
                // skip the fields stored in front of this one
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & (byte) 0x10) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & (byte) 0x08) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & (byte) 0x20) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 2] & (byte) 0x10) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & (byte) 0x20) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & (byte) 0x04) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & (byte) 0x02) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & (byte) 0x40) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 2] & (byte) 0x04) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                valuePos = pos;
            }
            // The encoded length decides whether the text stays inline.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                // If enlarge moved the object, valuePos is rebuilt from its offset relative to the
                // start.
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                                + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
            // The prefix is written, then valuePos moves to the payload.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            // Big to big reuses the id; a new big value stores a new id; big to inline deletes the
            // external string and reloads the array before writing.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    void setSystemIdInternal(String value) {
        // Package-private write, guarded by checkWriteAuthority.
        checkWriteAuthority();
        setSystemIdInternalPrivate(value);
    }

    private void setSystemIdInternalUnprotected(String value) {
        // The deserializer continuation uses this when the stream says a systemId was sent.
        setSystemIdInternalPrivate(value);
    }

    /**
     * documentTypeParent is a mandatory reference after systemId, with 0 meaning null. The walk
     * checks eight string flags and two reference flags on the way, since each optional field
     * before it changes its offset.
     */
    private DomDocumentType getDocumentTypeParentPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // A stored systemId is skipped as prefix plus payload.
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // ReferenceToDocumentType
        assert pos < end;
        // A stored 0 means no document type is linked.
        long d = unpackLong(data, pos);
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the decoded page and slot as a DomDocumentType.
        return DomDocumentType.newDomDocumentType(idpage, idslot);
    }

    DomDocumentType getDocumentTypeParent() {
        // Package-private read, guarded by checkReadAuthority.
        checkReadAuthority();
        return getDocumentTypeParentPrivate();
    }

    private DomDocumentType getDocumentTypeParentUnprotected() {
        // Unchecked read; addAllReferences uses it.
        return getDocumentTypeParentPrivate();
    }

    /**
     * Stores documentTypeParent as a packed relative reference, 0 for null, resizing when its
     * width changes. contentType and the trailing cached DTD string shift with it.
     */
    private void setDocumentTypeParentPrivate(DomDocumentType value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // systemId is skipped when stored.
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
        // ReferenceToDocumentType
        assert valuePos < end;
        // Width of the reference stored now.
        oldlen = packedLongLen(data, valuePos);
        long d;
        // null becomes 0; otherwise the nonzero difference is packed.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // A width change moves contentType and the cached DTD bytes with it.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // After a move, the relative offset is re-applied to the new start.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        // The packed value fits the resized space.
        packLong(data, valuePos, d);
    }

    void setDocumentTypeParent(DomDocumentType value) {
        // Package-private write, guarded by checkWriteAuthority.
        checkWriteAuthority();
        setDocumentTypeParentPrivate(value);
    }

    public void setDocumentTypeParentUnprotected(DomDocumentType value) {
        // Public write without an authority check.
        setDocumentTypeParentPrivate(value);
    }

    /**
     * contentType is a mandatory packed int after documentTypeParent. createDomSchemaDocument
     * writes it, and it has no null state.
     */
    private int getContentTypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // A stored systemId is skipped.
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // This step skips documentTypeParent.
        pos += packedLongLen(data, pos);
        // int
        assert pos < end;
        // The int is returned as stored.
        return unpackInt(data, pos);
    }

    /**
     * getSchemaContentType is the authority-checked read of this field.
     */
    int getSchemaContentType() {
        checkReadAuthority();
        return getContentTypePrivate();
    }

    private int getContentTypeUnprotected() {
        // The same contentType read without the authority check.
        return getContentTypePrivate();
    }

  /**
   * Resizes the packed contentType to the new value's width and writes it. Only the cached DTD
   * string follows, so that is all a width change shifts.
   */
  private void setContentTypePrivate(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int fieldpos = 0;

    // Skip the fields stored before the content type
    int pos = start;
    pos += 3;
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 8) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if ((data[start + 2] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 2) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 2] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // A stored systemId is skipped.
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // Skips documentTypeParent.
    pos += packedLongLen(data, pos);
    fieldpos = pos;

    assert fieldpos < end;
    // Width of the int stored now; len is the width the new value needs.
    oldlen = packedIntLen(data, fieldpos);
    final int len = packedIntLen(value);
    // Worked example: going from a 1-byte to a 2-byte packed value inserts one byte at fieldpos.
    if (len < oldlen) {
      shrinkObject(data, slot, fieldpos, oldlen - len);
    } else if (len > oldlen) {
      // A move by enlarge is handled by finding the object again and re-adding the relative
      // offset.
      if (enlarge(data, slot, fieldpos, len - oldlen)) {
        final int relative = fieldpos - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fieldpos = start + relative;
      }
    }
    // Writes the int into space of exactly its packed width.
    packInt(data, fieldpos, value);
  }


  /**
   * Private write with a write-authority check.
   */
  private void setContentType(int value) {
    checkWriteAuthority();
    setContentTypePrivate(value);
  }

  private void setContentTypeUnprotected(int value) {
    // The deserializer continuation uses this as the last field it restores.
    setContentTypePrivate(value);
  }

  /**
   * cachedDtdString is the last field and has no length prefix: its bytes run from just after
   * contentType to the object's end. It is null when bit 8 of byte 2 is set.
   */
  private String getCachedDtdStringPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // A dead object fails before any flags are read.
    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // Flag set: no cached DTD string is stored
    if ((data[start + 2] & 8) != 0) return null;

    // Skip the fields stored before the cached DTD string
    int pos = start;
    pos += 3;
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 8) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if ((data[start + 2] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 2) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 2] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // Skips documentTypeParent.
    pos += packedLongLen(data, pos);
    // Skips contentType; what remains up to the end is the cached DTD.
    pos += packedIntLen(data, pos);

    // The object end bounds the string, so this field has to stay last for this to work.
    final int stringend = end;
    assert pos <= end;
    assert stringend <= end;
    // The same big-string rule: a zero first byte and a nonzero size mean the remaining 8 bytes
    // are an external id.
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == 8;
      final long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    // Otherwise the trailing bytes are decoded as text.
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Package-private read, guarded by checkReadAuthority.
   */
  String getCachedDtdString() {
    checkReadAuthority();
    return getCachedDtdStringPrivate();
  }

  private String getCachedDtdStringUnprotected() {
    // The same read without the authority check.
    return getCachedDtdStringPrivate();
  }

  /**
   * Replaces the trailing cached DTD string. It has no prefix, so its old size is end minus its
   * start, and the new inline size is just the encoded length, or 8 for a big string.
   */
  private void setCachedDtdStringPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // All three stay 0 when no DTD bytes are stored.
    int oldlen = 0;
    int fieldpos = 0;
    long wasBigString = 0;

    // A null DTD string owns no bytes, so the flag is cleared and fieldpos left at 0.
    if ((data[start + 2] & 8) != 0) {
      data[start + 2] &= ~8;
    } else {
      // Skip the fields stored before the cached DTD string
      int pos = start;
      pos += 3;
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if ((data[start + 1] & 0x10) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 8) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if ((data[start + 2] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      if ((data[start + 2] & 0x10) == 0) {
        pos += packedLongLen(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if ((data[start + 1] & 0x20) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedIntLen(data, pos);
      if ((data[start + 1] & 4) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 2) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      if ((data[start + 2] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 2] & 4) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      fieldpos = pos;
      // The old size is whatever lies between the field start and the object end.
      final int stringlength = end - fieldpos;
      final int stringstart = fieldpos;
      oldlen = stringlength;
      assert (stringlength >= 0);
      assert stringstart <= end;
      // An 8-byte tail with a zero first byte holds an external id, which is kept for reuse or
      // deletion.
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }

    // null sets the flag and removes the trailing bytes, so the object ends right after
    // contentType.
    if (value == null) {
      data[start + 2] |= 8;
      if (oldlen != 0) shrinkObject(data, slot, fieldpos, oldlen);
    } else {
      // An absent string is appended after contentType, at the offset computed here.
      if (fieldpos == 0) {
        // Skip the fields stored before the cached DTD string
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 0x10) == 0) {
          pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        fieldpos = pos;
      }

      int len = Page.encodedLength(value);
      boolean bigString = false;
      // Strings larger than a tenth of a page are stored separately, referenced by an 8-byte id
      if (len > getPageSize() / 10) {
        // A big string is stored as an 8-byte id with no length prefix.
        bigString = true;
        len = 8;
      }
      // The object shrinks or grows at fieldpos by the size difference; this is also how end comes
      // to mark the new string's length.
      if (len < oldlen) {
        shrinkObject(data, slot, fieldpos, oldlen - len);
      } else if (len > oldlen) {
        // After a move, fieldpos is rebuilt from its offset relative to the start.
        if (enlarge(data, slot, fieldpos, len - oldlen)) {
          final int relative = fieldpos - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          fieldpos = start + relative;
        }
      }
      // Big to big keeps the id; a new big value stores one; big to inline deletes the old
      // external string first.
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldpos, stringId);
        }
      } else {
        // The array is fetched again after deletion, and the text is written into it.
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite(); // Re-read the page data after deleting the big string
        }
        Page.writeString(data, fieldpos, value);
      }
    }
  }

  /**
   * Package-private write, guarded by checkWriteAuthority.
   */
  void setCachedDtdString(String value) {
    checkWriteAuthority();
    setCachedDtdStringPrivate(value);
  }

  private void setCachedDtdStringUnprotected(String value) {
    // The same write without the authority check.
    setCachedDtdStringPrivate(value);
  }


  /**
   * Returns a DomSchemaDocument for the same page id and slot as seen through another session.
   */
  @Override
  public com.minetra.dom.as.DomSchemaDocument cloneObjectTo(Session session) {
    final Page origPage = getPage();
    // The page is flushed before the other session fetches it by id.
    origPage.flush();
    // The clone uses the same slot number on the page with the same id.
    final Page clonePage = session.getPage(origPage.getPageId());
    return new DomSchemaDocument(clonePage, getSlot());
  }

  /**
   * Writes the segment id, then streams this document's fields in storage order. Reference fields
   * are either stepped over or handed to ObjectSerializeStep frames. Each continuation frame
   * handles the fields up to the next object reference and pushes that object's step on top of the
   * frame that resumes after it.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    // The segment id comes first; deserializeFields reads it first and uses it to find the segment
    // for the new page.
    serializer.writeString(getSegmentRef().getId());
    // The object is resolved through a stub if needed, and the continuations below keep the
    // resolved page and bounds.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // The three header bytes are copied first; deserializeFields reads exactly three flag bytes
    // back.
    int pos = start;
    int value = data[pos];
    serializer.writeByte((byte) value); pos++;
    value = data[pos];
    serializer.writeByte((byte) value); pos++;

    // Byte 2 is copied with bit 8 forced on, so the stream always presents cachedDtdString as
    // null, and that string's bytes are not sent.
    value = data[pos];
    value |= 8;
    serializer.writeByte((byte) value); pos++;
    // id and options are copied as their raw packed bytes, with widths taken from the stored data.
    assert pos < end; int len = packedLongLen(data, pos);
    serializer.writeRawBytes(data, pos, len); pos += len;
    assert pos < end; len = packedIntLen(data, pos);
    serializer.writeRawBytes(data, pos, len); pos += len;

    // name is sent only when stored; big strings are expanded through serializeBigString, and
    // inline ones are sent as UTF-8 bytes.
    if ((data[start + 1] & 0x10) == 0) {
      assert pos < end; len = unpackInt(data, pos); pos += packedIntLen(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        assert len == 8; final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, len);
      }
      pos += len;
    }
    // description follows the same rule as the name.
    if ((data[start + 1] & 8) == 0) {
      assert pos < end; len = unpackInt(data, pos); pos += packedIntLen(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        assert len == 8; final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, len);
      }
      pos += len;
    }

    // The owner, parent and child-context references are stepped over and not written.
    long ref = unpackLong(data, pos);
    pos += packedLongLen(ref);
    ref = unpackLong(data, pos);
    pos += packedLongLen(ref);
    ref = unpackLong(data, pos);
    pos += packedLongLen(ref);

    // When metadata is present, its step is pushed on top of the continuation, so the metadata
    // object is written before the remaining fields; when absent, only the continuation is pushed.
    if ((data[start + 2] & 0x20) == 0) {
      ref = unpackLong(data, pos);
      pos += packedLongLen(ref);
      final long diff = getRelDiff(ref);
      final long id = getPageAndSlot() + diff;
      final Page idpage = getPageFromPS(id);
      final int idslot = getSlotFromPS(id);
      final Metadata value0 = Metadata.newMetadata(idpage, idslot);
      // The continuation keeps the resolved page, the object bounds and the read position just
      // past metadata.
      stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
      stack = new ObjectSerializeStep(value0, stack);
    } else
      stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
    // The caller runs the frames from the top of this stack.
    return stack;
  }

  /**
   * Resumes after metadata at offset fs and handles permissions next.
   */
  private class SerializerContinuationMetadataInternal
    extends FieldSerializerContinuation
  {
    /**
     * Carries page, bounds and read position to the next step.
     */
    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // The page array is taken from slotpage when the frame runs, rather than kept from when the
      // frame was created.
      final byte[] data = slotpage.getDataReadOnly();
      // Present permissions are serialized as an object before the rest; absent ones only push the
      // next continuation.
      if ((data[start + 2] & 16) == 0) {
        final long ref = StoredObject.unpackLong(data, fs); fs += StoredObject.packedLongLen(ref);
        final long diff = DomSchemaDocumentStore.getRelDiff(ref);
        final long id = DomSchemaDocumentStore.this.getPageAndSlot() + diff;
        final Page idpage = DomSchemaDocumentStore.this.getPageFromPS(id);
        final int idslot = StoredObject.getSlotFromPS(id);
        final com.minetra.core.ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
        stack = new ObjectSerializeStep(value, stack);
      } else {
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
      }
      // The stack now ends with the permissions step, if any, over the index-list continuation.
      return stack;
    }
  }

  /**
   * Skips nameBase and the two child references, then emits an ObjectSerializeStep for
   * indexListHead in every case, with a null value when the stored reference is 0.
   */
  private class SerializerContinuationPermissionsInternal
    extends FieldSerializerContinuation
  {
    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // The array is read again from the page for this step.
      final byte[] data = slotpage.getDataReadOnly();
      // These three reads step over nameBase, firstChildRef and lastChildRef without writing them.
      long ref = StoredObject.unpackLong(data, fs); fs += StoredObject.packedLongLen(ref);
      ref = StoredObject.unpackLong(data, fs); fs += StoredObject.packedLongLen(ref);
      ref = StoredObject.unpackLong(data, fs); fs += StoredObject.packedLongLen(ref);
      // The fourth read is indexListHead, the only one of the four that is sent.
      ref = StoredObject.unpackLong(data, fs); fs += StoredObject.packedLongLen(ref);
      final com.minetra.core.index.IndexListNode value;
      // 0 is the null reference, and the step is still pushed with a null value.
      if (ref == 0) {
        value = null;
      } else {
        final long diff = DomSchemaDocumentStore.getRelDiff(ref);
        final long id = DomSchemaDocumentStore.this.getPageAndSlot() + diff;
        final Page idpage = DomSchemaDocumentStore.this.getPageFromPS(id);
        final int idslot = StoredObject.getSlotFromPS(id);
        value = IndexListNode.newIndexListNode(idpage, idslot);
      }
      // Pushing the continuation first and the object step second makes the index list head be
      // written before the string fields that follow it.
      stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
      stack = new ObjectSerializeStep(value, stack);
      return stack;
    }
  }

    /**
     * Writes the remaining fields the deserializer reads back: encoding, configurationSettings,
     * schemaLocation, schemaId, inputEncoding, documentUri, systemId and contentType. version and
     * documentTypeParent are stepped over, and the cached DTD bytes are not written.
     */
    private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {

        /**
         * Carries page, bounds and read position to the last step.
         */
        SerializerContinuationIndexListHead(Page slotpage,
                                            int start,
                                            int end,
                                            int fs,
                                            SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The array is read again from the page for this step.
            byte[] data = slotpage.getDataReadOnly();

            // encoding is sent only when stored, as a big string or as raw UTF-8 bytes.
            if ((data[start + 1] & (1 << 5)) == 0) {
                assert (fs < end);
                int len = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len);
                assert (fs <= end);
                // A zero first byte with a nonzero length means the payload is an 8-byte
                // big-string id.
                if (data[fs] == '\0' && len > 0) {
                    assert (len == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                fs += len;
            }
            // configurationSettings is mandatory and is copied as raw packed bytes.
            assert (fs < end);
            int len = DomSchemaDocumentStore.packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
            // schemaLocation, then schemaId, each only when its flag is clear.
            if ((data[start + 1] & (1 << 2)) == 0) {
                assert (fs < end);
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // schemaId is sent with the same string rule.
            if ((data[start + 1] & (1 << 1)) == 0) {
                assert (fs < end);
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // Steps over version without writing it.
            long longValue = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(longValue);
            // inputEncoding and then documentUri are sent when stored.
            if ((data[start + 2] & (1 << 6)) == 0) {
                assert (fs < end);
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // documentUri is sent with the same string rule.
            if ((data[start + 2] & (1 << 2)) == 0) {
                assert (fs < end);
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // systemId is sent when the top bit of byte 1 is clear.
            if ((data[start + 1] & (1 << 7)) == 0) {
                assert (fs < end);
                int len1 = StoredObject.unpackInt(data, fs);
                fs += StoredObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len1);
                }
                fs += len1;
            }
            // Steps over documentTypeParent without writing it.
            long longValue1 = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(longValue1);
            assert (fs < end);
            // contentType is copied as raw packed bytes.
            int len1 = DomSchemaDocumentStore.packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len1);
            fs += len1;
            // A stored cached DTD string only moves fs to the end; its bytes are not written,
            // which matches the flag forced on in serializeFields.
            if ((data[start + 2] & (1 << 3)) == 0) {
                int len2 = end - fs;
                assert (fs <= end);
                fs += len2;
            }
            // serializePostProcess and serializeOwnerFields run after all the document fields, and
            // deserialization calls its counterparts at the same point.
            DomSchemaDocumentStore.this.serializePostProcess(serializer);
            DomSchemaDocumentStore.this.serializeOwnerFields(serializer);

            return stack;
        }

    }

    /**
     * Rebuilds a document from the stream written by serializeFields. It reads the segment id and
     * flag bytes, allocates a minimally sized slot, and then restores fields in the same order
     * through continuation steps that mirror the serializer's frames.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // The segment id is read first and resolved through the deserializer.
        String segmentId = deserializer.readString();
        SegmentBase segment = deserializer.getNodeById(segmentId);
        // Exactly three flag bytes were written by the serializer.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) flags[i] = deserializer.readByte();

        // len counts the header plus one byte per field the flags say is stored; the setters
        // resize these placeholder bytes as real values arrive. With every optional field absent,
        // len is 16; with all ten present, it is 26.
        int len = 3;
        Session session = deserializer.getSession();
        len++;
        len++;
        // These are the same null flags the accessors test: bit 4 of flags[1] for name and bit 3
        // for description.
        if ((flags[1] & (1 << 4)) == 0) len++;
        if ((flags[1] & (1 << 3)) == 0) len++;

        len++;
        len++;
        len++;

        // Bit 5 of flags[2] is metadata and bit 4 is permissions.
        if ((flags[2] & (1 << 5)) == 0) len++;
        if ((flags[2] & (1 << 4)) == 0) len++;

        len++;
        len++;
        len++;
        len++;
        // From here, flags[1] bit 5 is encoding, bit 2 schemaLocation and bit 1 schemaId; flags[2]
        // bit 6 is inputEncoding and bit 2 documentUri; flags[1] bit 7 is systemId.
        if ((flags[1] & (1 << 5)) == 0) len++;
        len++;
        if ((flags[1] & (1 << 2)) == 0) len++;
        if ((flags[1] & (1 << 1)) == 0) len++;
        len++;
        if ((flags[2] & (1 << 6)) == 0) len++;
        if ((flags[2] & (1 << 2)) == 0) len++;
        if ((flags[1] & (1 << 7)) == 0) len++;
        len++;
        // The last two placeholders are documentTypeParent and contentType; cachedDtdString gets
        // none, since the stream flags it null.
        len++;

        // A free page of type 3 is taken from the resolved segment, and the object is put in slot
        // 0, as for a non-temporary created document.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        byte[] data = initializeOwnerPage(page, len, OWNERTYPE_DOMSCHEMADOCUMENT);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flag bytes are copied into the new header, so the null states match the source
        // before any setter runs.
        for (int i = 0; i < numflags; ++i) data[start + i] = flags[i];
        // This store has to point at its new slot before any setter runs, because they locate
        // fields through getPage and getSlot.
        setPageAndSlot(page, slot);

        // pushOwner here is balanced by popOwner in the last continuation.
        deserializer.pushOwner(this);
        // id and options are restored at once, using the unchecked setters.
        long value = deserializer.readLong();
        setIdInternalUnprotected(value);
        int value1 = deserializer.readInt();
        setOptionsUnprotected(value1);
        // The name is read only when its flag says it was sent.
        if ((flags[1] & (1 << 4)) == 0) {
            String value2 = deserializer.readString();
            setNameInternalUnprotected(value2);
        }
        if ((flags[1] & (1 << 3)) == 0) {
            String value2 = deserializer.readString();
            setDescriptionUnprotected(value2);
        }
        // Metadata is read only when flagged present. A type byte of -128 is taken as no object;
        // any other value creates a Metadata of that type, which the ObjectDeserializeStep fills.
        if ((flags[2] & (1 << 5)) == 0) {
            int type = deserializer.readByte();
            if (type == -128) {
                // No metadata object will be attached; the continuation still runs to read the
                // fields that follow.
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                Metadata value2 = Metadata.newMetadata(null, 0, type);
                // The ObjectDeserializeStep is pushed last, so it is on top of the stack.
                // The metadata is attached to the document only when the continuation beneath it
                // runs.
                stack = new DeserializerContinuationMetadataInternal(value2, flags, stack);
                stack = new ObjectDeserializeStep(value2, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }

        // The caller runs the frames from the top of this stack.
        return stack;
    }

    /**
     * Attaches metadata once its object has been read, then reads permissions the same way.
     */
    private class DeserializerContinuationMetadataInternal extends DeserializeStep {

        /**
         * The metadata built in deserializeFields, or null when there is none to attach.
         */
        private final Metadata value;
        private final byte[] flags;

        /**
         * The flag bytes are passed on so each later step knows which fields were sent.
         */
        DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Runs after the ObjectDeserializeStep above it, so the metadata object is filled by
            // the time it is attached.
            if (this.value != null) setMetadataInternalUnprotected(this.value);
            // Permissions are read only when bit 4 of flags[2] is clear; -128 again means no
            // object.
            if ((flags[2] & (1 << 4)) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    // ShortMapEntry.ofTyped makes an empty entry of the given type, and the step
                    // above fills it.
                    ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }

            return stack;
        }

    }

    /**
     * Stores permissions, then reads a type byte for indexListHead in every case, because
     * serialization emits a step for it in every case.
     */
    private class DeserializerContinuationPermissionsInternal extends DeserializeStep {

        private final ShortMapEntry value;
        private final byte[] flags;

        DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Attaches permissions once its object step has completed.
            if (this.value != null) setPermissionsInternalUnprotected(this.value);
            {
                // -128 means the index list head was null when serialized.
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationIndexListHead(null, flags, stack);
                } else {
                    // An empty IndexListNode of the given type is filled by the step pushed above
                    // it.
                    IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                    stack = new DeserializerContinuationIndexListHead(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            }

            return stack;
        }

    }

    /**
     * Final step: stores indexListHead, then reads the remaining fields in the serializer's order,
     * with each optional string read only when its flag says it was sent.
     */
    private class DeserializerContinuationIndexListHead extends DeserializeStep {

        private final IndexListNode value;
        private final byte[] flags;

        DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The index list head is attached before the strings that follow it in the layout.
            if (this.value != null) setIndexListHeadUnprotected(this.value);
            // Each string is read only when its null flag, already copied into the header, is
            // clear.
            if ((flags[1] & (1 << 5)) == 0) {
                String value = deserializer.readString();
                setEncodingUnprotected(value);
            }
            // configurationSettings is mandatory and is read without a flag check.
            int value = deserializer.readInt();
            setConfigurationSettingsUnprotected(value);
            if ((flags[1] & (1 << 2)) == 0) {
                String value1 = deserializer.readString();
                setSchemaLocationInternalUnprotected(value1);
            }
            if ((flags[1] & (1 << 1)) == 0) {
                String value1 = deserializer.readString();
                setSchemaIdInternalUnprotected(value1);
            }
            if ((flags[2] & (1 << 6)) == 0) {
                String value1 = deserializer.readString();
                setInputEncodingInternalUnprotected(value1);
            }
            if ((flags[2] & (1 << 2)) == 0) {
                String value1 = deserializer.readString();
                setDocumentUriInternalUnprotected(value1);
            }
            if ((flags[1] & (1 << 7)) == 0) {
                String value1 = deserializer.readString();
                setSystemIdInternalUnprotected(value1);
            }
            // contentType is the last field in the stream.
            int value1 = deserializer.readInt();
            setContentTypeUnprotected(value1);

            // Post-processing and owner fields follow the document fields, matching
            // serializePostProcess and serializeOwnerFields on the write side.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            // Closes the pushOwner from deserializeFields.
            deserializer.popOwner();
            return stack;
        }

    }

    /**
     * Collects every object this document refers to into objectsToProcess, using the unchecked
     * getters so that no authority check runs. Each reference field is visited once: owner,
     * parent, child context, metadata, permissions, nameBase, both child references,
     * indexListHead, version and documentTypeParent.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Owner-level special objects are added first and the remaining kinds of references last.
        addSpecialOwnerObjects(seen);
        // Reference getters return null for a stored 0 or, for metadata and permissions, for a set
        // null flag; each result goes to addReference unchanged.
        DomLibrary object = getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, object);
        DomLibrary object1 = getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, object1);
        DomLibraryChildContext object2 = getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, object2);
        Metadata object3 = getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, object3);
        ShortMapEntry object4 = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, object4);
        Namebase object5 = getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, object5);
        DomNode object6 = getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, object6);
        DomNode object7 = getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, object7);
        IndexListNode object8 = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, object8);
        // version and documentTypeParent sit after the strings but are collected the same way.
        Version object9 = getVersionInternalUnprotected();
        addReference(seen, objectsToProcess, object9);
        DomDocumentType object10 = getDocumentTypeParentUnprotected();
        addReference(seen, objectsToProcess, object10);
        // References outside the fields listed above are added last.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
