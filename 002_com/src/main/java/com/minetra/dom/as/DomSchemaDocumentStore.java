package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;

/** An XML Schema document store. */

abstract class DomSchemaDocumentStore extends DomDocument {
    DomSchemaDocumentStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot as a schema document; nothing on the page is read or written here.
     */
    public static DomSchemaDocument newDomSchemaDocument(Page page, int slot) {
        return new DomSchemaDocument(page, slot);
    }

    public static DomSchemaDocument newDomSchemaDocument(Page page, int slot, int type) {
        return new DomSchemaDocument(page, slot);
    }

    /**
     * Creates a DomSchemaDocument object.
     */
    public static DomSchemaDocument createDomSchemaDocument(SegmentRef segmentRef, boolean temporary, int type, int nodeType,
            long idInternal, int options, int contentType, boolean isVersion10) {
        Session session = segmentRef.getSession();
        // The first three bytes are the header: byte 0 holds type and node type, and bytes 1 and 2
        // hold flags and the version. Fields start at byte 3.
        int offs = 3;
        /* idInternal: */
        int offsIdInternal = offs;
        offs += packedLongLen(idInternal);
        /* options: */
        int offsOptions = offs;
        offs += packedIntLen(options);
        // Fields that share an offset with the next one take no bytes in a new document. If each
        // packed value takes one byte, the total is 3 + 1 + 1, plus nine 1-byte fields, plus 1,
        // which gives 16.
        int offsNameInternal = offs;
        int offsDescription = offs;
        int offsOwnerDomLibrary = offs; offs += 1;
        int offsParentLibraryRef = offs; offs += 1;
        int offsLibraryChildContext = offs; offs += 1;
        int offsMetadataInternal = offs;
        int offsPermissionsInternal = offs;
        int offsNameBaseInternal = offs; offs += 1;
        /* firstChildRef: */
        int offsFirstChildRef = offs; offs += 1;
        /* lastChildRef: */
        int offsLastChildRef = offs; offs += 1;
        /* indexListHead: */
        int offsIndexListHead = offs; offs += 1;
        int offsEncoding = offs;
        /* configurationSettings: */
        int offsConfigurationSettings = offs; offs += 1;
        /* schemaLocationInternal: */
        int offsSchemaLocationInternal = offs;
        int offsSchemaIdInternal = offs;
        int offsVersionInternal = offs; offs += 1;
        int offsInputEncodingInternal = offs;
        int offsDocumentUriInternal = offs;
        int offsSystemIdInternal = offs;
        int offsDocumentTypeParent = offs; offs += 1;
        /* contentType: */
        int offsContentType = offs; offs += packedIntLen(contentType);
        int offsCachedDtdString = offs;

        /* Allocate a page for this new schema document. */
        int pageType = (temporary ? 1 : 3);
        Page slotPage = session.getFreePage(segmentRef, pageType);
        int slot = 0;
        // The new object is the only one on a fresh page, so it always lands in slot 0.
        byte[] slotContents = initializeOwnerPage(slotPage, offs, 5);
        int offset = getOffset(slotContents, slot);
        // The slot directory gives the position of the object's header inside the page data.
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        /* store type and node type: */
        slotContents[headerStart] = 0x00;
        // Only the low 2 bits of type and the low 6 bits of nodeType are kept, and higher bits are
        // dropped silently. For example, type 1 with nodeType 9 gives 0x49.
        slotContents[headerStart] |= ((type & 0x03) << 6);
        slotContents[headerStart] |= ((nodeType & 0x3f) << 0);
        /* store 8 extra bits */
        slotContents[headerStart + 1] = 0x00;
        /* store the version number in the extra byte */
        slotContents[headerStart + 2] = 3;
        slotContents[headerStart + 2] |= (isVersion10 ? (1 << 7) : 0);
        packLong(slotContents, headerStart + offsIdInternal, idInternal);
        packInt(slotContents, headerStart + offsOptions, options);
        // Bit 0x10 of byte 1 is the null marker for the name. getNameInternalPrivate returns null
        // while it is set, which matches the zero bytes reserved at offsNameInternal. Bits 0x40
        // (internal) and 0x01 (nodes not in document order) are left clear, so a new document
        // reports false for both.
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

        // contentType is written at its offset relative to headerStart, after all the 1-byte
        // fields counted above.
        packInt(slotContents, headerStart + offsContentType, contentType);
        slotContents[headerStart + 2] |= 8;
        // The returned object refers to the slot just filled, so its accessors read the bytes
        // written above.
        return new DomSchemaDocument(slotPage, slot);
    }

    /** get the internal flag */
    boolean getIsInternal() {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        // Each slot entry holds the header start and, two bytes before it, the header end. An end
        // that is not past the start means the slot holds no object, which is reported as error
        // 104.
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A header byte of 0x80 or 0x81 marks this slot as a stub that only points to where the
        // object really lives. Java bytes are signed, so this test matches exactly those two
        // values and reads every other header in place.
        if (slotContents[headerStart] <= (byte) 0x81) {
            // With 0x80, a packed relative distance follows the header byte and is added to this
            // object's own page-and-slot. With 0x81, the target is the forwarded oid instead. The
            // stub is followed only once; the target is not checked for being a stub again.
            long nextRefPageAndSlot = (slotContents[headerStart] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(slotContents, headerStart+1)) : getForwardedOid();
            slotPage = getPageFromPS(nextRefPageAndSlot);
            slotContents = slotPage.getDataReadOnly();
            int nextRefSlot = getSlotFromPS(nextRefPageAndSlot);
            // The slot taken from the forwarding reference must lie below the bound read at byte
            // 27 of the target page.
            assert(nextRefSlot < Page.readUnsignedShort(slotContents, 27));
            offset = getOffset(slotContents, nextRefSlot);
            headerStart = Page.readUnsignedShort(slotContents, offset);
            headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
            assert(headerEnd > headerStart);
        }
        // Bit 0x40 of header byte 1 holds the internal flag.
        return (slotContents[headerStart+1] & 0x40) != 0;
    }

    /** set the internal flag */
    void setIsInternal(boolean newValue) {
        Page slotPage = getPage();
        // Writers take writable data for both the stub page and the target page, because the flag
        // is changed on whichever one holds the real header.
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
            slotContents[headerStart+1] |= 0x40;
        } else {
             slotContents[headerStart+1] &= ~0x40;
        }
    }

    @Override
    public boolean getNodesNotInDocOrder() {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // Bit 0x01 of header byte 1 holds the nodes-not-in-document-order flag.
        return (slotContents[headerStart+1] & 0x01) != 0;
    }

    @Override
    protected void setNodesNotInDocOrder(boolean newValue) {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // Bit 7 of header byte 2 is the isVersion10 flag. It shares the byte with the version
        // number, so only that bit may be changed.
        return (slotContents[headerStart+2] & 0x80) != 0;
    }

    /** set flag indicating version of this document */
    @Override
    protected void setIsVersion10(boolean newValue) {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
            // Only bit 7 is cleared, which keeps the version number and the other flags in byte 2.
            slotContents[headerStart + 2] &= ~(1 << 7);
        }
    }

    private long getIdInternalPrivate() {
        // Readers poll for interruption before touching the page.
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // idInternal is the first field, directly after the three header bytes, and is stored as a
        // packed long.
        fieldOffset += 3;
        assert(fieldOffset < headerEnd);
        return unpackLong(slotContents, fieldOffset);
    }

    private long getIdInternal() {
        // The plain accessor checks read authority first. The Unprotected variant skips that check
        // and reads the same bytes.
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    @Override
    protected long getIdInternalUnprotected() {
        return getIdInternalPrivate();
    }

    private void setIdInternalPrivate(long newValue) {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(slotContents, slot);
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // The old width is measured from the stored bytes, and the new width from the value to be
        // written.
        oldLength = packedLongLen(slotContents, fieldOffset);
        int newLength = packedLongLen(newValue);
        // Packed values change width with their value, so the bytes after the field are moved by
        // the difference. For example, going from a 2-byte to a 4-byte encoding enlarges by 2.
        // Equal widths are overwritten in place.
        if (newLength < oldLength) {
            shrinkObject(slotContents, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            // If enlarge returns true, the object has moved to a different store. The page, slot
            // and header positions held here are then stale and must be read again before writing.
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
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
                // The field keeps the same distance from the header start after a move. For
                // example, if the header moves from 40 to 200, the id field moves from 43 to 203.
                fieldOffset = headerStart + offsetIfCompact;
            }
        }
        packLong(slotContents, fieldOffset, newValue);
    }

    @Override
    protected void setIdInternal(long newValue) {
        // Write authority is checked before any page is changed.
        checkWriteAuthority();
        setIdInternalPrivate(newValue);
    }

    @Override
    protected void setIdInternalUnprotected(long newValue) {
        setIdInternalPrivate(newValue);
    }

    private int getOptionsPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // options follows idInternal, so its offset depends on the packed width of the stored id.
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        return unpackInt(slotContents, fieldOffset);
    }

    @Override
    public int getOptions() {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    @Override
    protected int getOptionsUnprotected() {
        return getOptionsPrivate();
    }

    private void setOptionsPrivate(int newValue) {
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(slotContents, slot);
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // The id's stored width has to be skipped first. Changing the width of options moves every
        // field after it, but never the id.
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        oldLength = packedIntLen(slotContents, fieldOffset);
        int newLength = packedIntLen(newValue);
        if (newLength < oldLength) {
            shrinkObject(slotContents, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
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
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        packInt(slotContents, fieldOffset, newValue);
    }

    @Override
    protected void setOptions(int newValue) {
        checkWriteAuthority();
        setOptionsPrivate(newValue);
    }

    @Override
    protected void setOptionsUnprotected(int newValue) {
        setOptionsPrivate(newValue);
    }

    private String getNameInternalPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] slotContents = slotPage.getDataReadOnly();
        int offset = getOffset(slotContents, getSlot());
        int headerStart = Page.readUnsignedShort(slotContents, offset);
        int headerEnd = Page.readUnsignedShort(slotContents, offset - 2);
        if (headerEnd <= headerStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
        // A name marked as absent has no bytes, and the offsets below would then land on the next
        // field.
        if ((slotContents[headerStart+1] & 0x10) != 0)
            return null;
        int fieldOffset = headerStart;
        fieldOffset += 3;
        fieldOffset += packedLongLen(slotContents, fieldOffset);
        // The name is length-prefixed and comes after the packed id and options.
        fieldOffset += packedIntLen(slotContents, fieldOffset);
        assert(fieldOffset < headerEnd);
        int stringLength = unpackInt(slotContents, fieldOffset);
        // The string bytes start after the packed length prefix. Their end must stay within the
        // header.
        fieldOffset += packedIntLen(stringLength);
        int fieldEnd = fieldOffset + stringLength;
        assert (fieldOffset <= headerEnd);
        assert (fieldEnd <= headerEnd);
        // A leading zero byte in a non-empty name means the eight bytes are the id of a big string
        // kept outside this object. The length test keeps a zero-length name from being read as
        // such an id.
        if (slotContents[fieldOffset] == 0 && fieldEnd > fieldOffset) {
            assert(fieldEnd - fieldOffset == 8);
            long bigStringId = getBigStringId(slotContents, fieldOffset);
            return unpackBigString(getSession(), bigStringId);
        }
        return Page.unpackString(slotContents, fieldOffset, fieldEnd);
    }

    private String getNameInternal() {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }
}
