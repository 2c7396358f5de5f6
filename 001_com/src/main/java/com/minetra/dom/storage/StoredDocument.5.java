package com.minetra.dom.storage;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Accessors for the index, text and label fields of this document's record on a slotted page. A
 * record starts with a marker byte and two flag bytes, then packed fields in fixed order:
 * superclust, sequence, name, version, version on disk, owner, docid, previous and next version,
 * allocated size, xkeysused, totalsize, lockinfo, uri, index, text and label. Optional fields are
 * skipped by flag bits, so every walk below must test the same bits in the same order or it lands
 * on the wrong field.
 */
abstract class StoredDocument extends DomDocument {

    /**
     * Reads the packed index that follows the uri field. Throws MinetraException 104, naming the
     * class, page id and slot, when the slot holds no valid record range.
     */
    private int readIndex() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry holds the record start at offset and the record end two bytes before it;
        // an end not past the start means the slot holds no record.
        int start = Page.getShort(data, offset), end = Page.getShort(data, offset-2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A marker byte of -128 or -127 means this slot only forwards to the real record. Only one
        // hop is followed; the target record is read as the real one.
        if (data[start] <= -127) {
            long refps;
            if (data[start]==-128) { // offsetforwarder
                // With -128 the target is a packed difference added to this object's own
                // page-and-slot value; with -127 it comes from getForwardedOid().
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the short stored at byte 27 of the target page.
            assert slot < Page.getShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
            assert end > start;
        }
        int fs = start; /* field offset */
        // Skips the marker byte and the two flag bytes.
        fs += 3;
        fs += packedLongLen(data, fs); /* superclust */
        fs += packedIntLen(data, fs); /*  sequence   */

        /* handle name if not shared by owner */
        if ((data[start+1] & 0x10) == 0) {
            // Name, version and uri are length-prefixed: the packed length, then that many bytes.
            // They are left out when bits 0x10, 8 and 0x20 of the first flag byte mark them as
            // shared with the owner.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);}

        /* handle version if not shared by owner */
        if ((data[start+1] & 8) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);}

        fs += packedLongLen(data, fs); /* version put on disk */
        fs += packedLongLen(data, fs); /* oid of owner/cache  */
        fs += packedLongLen(data, fs); /* docid               */

        /* skip the previous version if present */
        if ((data[start+2] & 0x20) == 0) {
            // Bits 0x20 and 0x10 of the second flag byte mark the previous and next version links
            // as absent.
            fs += /* prev-version */
                packedLongLen(data, fs);
        }

        /* skip the next version if present */
        if ((data[start+2] & 0x10) == 0) {
            fs += /* next-version */
                packedLongLen(data, fs);
        }

        fs += packedLongLen(data, fs); /* allocated size */
        fs += packedLongLen(data, fs); /* xkeysused */
        fs += packedLongLen(data, fs); /* totalsize */
        fs += packedLongLen(data, fs); /* lockinfo */

        /* handle uri if not shared by owner */
        if ((data[start+1] & 0x20) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        /* this is the field we are looking for */
        assert fs < end;
        // The index is a packed int, so its byte length depends on its value.
        return unpackInt(data, fs);
    }

    /**
     * Returns the index (in the ordered collection of children)
     * of this document.
     *
     * @return the index.
     */
    @Override
    public int getIndex()
        {
            checkReadAuthority();
            return readIndex();
        }

    /**
     * Rewrites the packed index in place, shrinking or growing the record when the new value packs
     * to a different length. Does no authority check; setIndex adds the write check.
     */
    private void writeIndex(int index)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                assert end > start;
            }
            oldlen = 0;
            fo = 0;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fo = fs; /* this field...*/
            assert fo < end;
            {
                oldlen = packedIntLen(data, fo);
                len = packedIntLen(index);
                // The resize comes before packing so the bytes after the field shift to fit the
                // new length; packing first would overwrite the start of the next field.
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    // A true result means references need updating: the record is looked up again
                    // from this object's own slot, following forwarding as above, because data,
                    // slot and start may be stale.
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.getShort(data, offset);
                        end = Page.getShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.getShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                            assert end > start;
                        }
                        // Fields before fo keep their sizes, so the field stays at the same
                        // distance from the record start. For example, fo 130 with start 100
                        // becomes fo 530 when the record now starts at 500.
                        fo = start + relative;
                    }
                }
            }
            packInt(data, fo, index);
        }

    /**
     * Sets the index (in the ordered collection of children)
     * of this document.
     *
     * @param index - the index to set
     */
    @Override
    protected void setIndex(int index)
        {
            checkWriteAuthority();
            writeIndex(index);
        }

    /**
     * Same as setIndex without the write authority check.
     */
    private void writeIndexUnchecked(int index)
        {
            writeIndex(index);
        }

    /**
     * Returns null when bit 4 of the first flag byte marks the text as absent. Otherwise returns
     * the length-prefixed string after the index, held either inline or as a big-string id.
     */
    private String readText()
        {
            checkInterrupt();
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadOnly();
            int slot = getSlot();
            int offset = getOffset(data, slot);
            int start = Page.getShort(data, offset), end = Page.getShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                assert end > start;
            }
            // A null text is kept only as this flag. The record has no field for it, not even a
            // zero length.
            if ((data[start+1] & 4) != 0) return null;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            fs += packedIntLen(data, fs); /*index*/
            /* this is the field we are looking for */
            assert fs < end;
            {
                int stringlength = unpackInt(data, fs);
                fs += packedIntLen(stringlength);
                int stringend = fs + stringlength;
                assert fs <= end;
                assert stringend <= end;

                // A non-empty field whose first byte is 0 is read as an 8-byte big-string id. The
                // stringend > fs test stops an empty string from being taken as one, since the
                // byte at fs then belongs to the next field.
                if (data[fs] == 0 && stringend > fs)
                {
                    // This must be a "large" string
                    assert stringend - fs == 8;
                    long stringId = getBigStringId(data, fs);
                    return unpackBigString(getSession(),stringId);
                }
                else
                {
                    // Decodes the inline bytes from fs up to stringend. A zero length gives the
                    // empty string, which is distinct from null.
                    return Page.decodeString(data, fs, stringend);
                }
            }
        }

    /**
     * Returns the text of this document.
     *
     * @return the text, or null.
     */
    @Override
    protected String getText()
        {
            checkReadAuthority();
            return readText();
        }

    /**
     * Replaces the text field. null sets bit 4 and removes the field; any other string, including
     * an empty one, is stored with a length prefix. Encodings longer than a tenth of the page size
     * go to a separate big string, and the record keeps only its 8-byte id.
     */
    private void writeText(String text)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                assert end > start;
            }
            oldlen = 0;
            fo = 0;
            long wasBigString = 0; // the String ID if the old string was a BigString or 0 if not
            if ((data[start+1] & 4) != 0) {
                // When the text was null there is no field yet. The flag is cleared here, and
                // oldlen and fo stay 0, so the field is inserted below with nothing to remove.
                data[start+1] &= ~4;
            }
            else {
                int fs = start; /* field offset */
                fs += 3;
                fs += packedLongLen(data, fs); /* superclust */
                fs += packedIntLen(data, fs); /*  sequence   */

                /* handle name if not shared by owner */
                if ((data[start+1] & 0x10) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                /* handle version if not shared by owner */
                if ((data[start+1] & 8) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                fs += packedLongLen(data, fs); /* version put on disk */
                fs += packedLongLen(data, fs); /* oid of owner/cache  */
                fs += packedLongLen(data, fs); /* docid               */

                /* skip the previous version if present */
                if ((data[start+2] & 0x20) == 0) {
                    fs += /* prev-version */
                        packedLongLen(data, fs);
                }

                /* skip the next version if present */
                if ((data[start+2] & 0x10) == 0) {
                    fs += /* next-version */
                        packedLongLen(data, fs);
                }

                fs += packedLongLen(data, fs); /* allocated size */
                fs += packedLongLen(data, fs); /* xkeysused */
                fs += packedLongLen(data, fs); /* totalsize */
                fs += packedLongLen(data, fs); /* lockinfo */

                /* handle uri if not shared by owner */
                if ((data[start+1] & 0x20) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fs += packedIntLen(data, fs); /*index*/
                fo = fs; /* this field...*/
                assert fo < end;

                {
                    int stringlength = unpackInt(data, fo);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = fo+stringlengthlength;
                    // oldlen counts the prefix plus the bytes, which is the whole span a resize
                    // replaces.
                    oldlen = stringlengthlength+stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;
                    // The old big-string id is kept so that, once the new size is known, it can be
                    // repacked or deleted.
                    if (data[stringstart] == 0 && stringlength > 0)
                    {
                        assert stringlength == 8:
                            stringlength;
                        wasBigString = getBigStringId(data, stringstart);
                    }
                }
            }
            if (text==null) {
                data[start+1] |= 4;
                // The whole old field, prefix included, is removed, leaving nothing between index
                // and label.
                if (oldlen !=0) shrinkObject(data, slot, fo, oldlen);
            }
            else {
                // fo 0 means no field existed. A real field can never be at 0, because it follows
                // at least the three header bytes of the record.
                if (fo == 0) {
                    int fs = start; /* field offset */
                    fs += 3;
                    fs += packedLongLen(data, fs); /* superclust */
                    fs += packedIntLen(data, fs); /*  sequence   */

                    /* handle name if not shared by owner */
                    if ((data[start+1] & 0x10) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    /* handle version if not shared by owner */
                    if ((data[start+1] & 8) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    fs += packedLongLen(data, fs); /* version put on disk */
                    fs += packedLongLen(data, fs); /* oid of owner/cache  */
                    fs += packedLongLen(data, fs); /* docid               */

                    /* skip the previous version if present */
                    if ((data[start+2] & 0x20) == 0) {
                        fs += /* prev-version */
                            packedLongLen(data, fs);
                    }

                    /* skip the next version if present */
                    if ((data[start+2] & 0x10) == 0) {
                        fs += /* next-version */
                            packedLongLen(data, fs);
                    }

                    fs += packedLongLen(data, fs); /* allocated size */
                    fs += packedLongLen(data, fs); /* xkeysused */
                    fs += packedLongLen(data, fs); /* totalsize */
                    fs += packedLongLen(data, fs); /* lockinfo */

                    /* handle uri if not shared by owner */
                    if ((data[start+1] & 0x20) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    fs += packedIntLen(data, fs); /*index*/
                    fo = fs; /* this field...*/
                }
                len = Page.encodedLength(text);
                boolean bigString = false;

                // For example, with a 4096-byte page the limit is 409: a 410-byte encoding becomes
                // a big string, while 409 bytes stay inline.
                if (len>getPageSize()/10)
                {
                    bigString = true;
                    // A big string keeps just its 8-byte id in the record.
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = packedIntLen(stringlength);
                // len now covers prefix and payload, counted the same way as oldlen, so the
                // difference is the exact resize amount.
                len += stringlengthlength;
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.getShort(data, offset);
                        end = Page.getShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.getShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                            assert end > start;
                        }
                        fo = start + relative;
                    }
                }
                // The length goes first. fo then moves past it to the payload start, where the id
                // or the inline bytes are written.
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString)
                {
                    // repackBigString keeps the same id. The old and new fields are both 8 bytes
                    // with the same prefix, so the id already in the record stays in place
                    // untouched.
                    if ( wasBigString != 0 )
                    {
                        // had a bigstring before and have one after
                        repackBigString(getSession(),getOwnerId(),wasBigString, text);
                    }
                    else
                    {
                        // had no bigstring before but one after
                        long stringId = packBigString(getSession(),
                                                      getOwnerId(),
                                                      text);
                        // The page array is fetched again after packBigString instead of reusing
                        // data, so the id goes into the array the page holds after that call.
                        setBigStringId(slotpage.getDataReadWrite(),
                                       fo,
                                       stringId);
                    }
                }
                else
                {
                    // Switching back to inline text deletes the old big string, so it is not left
                    // behind with nothing referring to it.
                    if ( wasBigString != 0)
                    {
                        // had bigstring before noone after
                        deleteBigString(getSession(),getOwnerId(),wasBigString);
                        // data is fetched again after the delete, before the inline bytes are
                        // written.
                        data=slotpage.getDataReadWrite();
                    }
                    // The space reserved above is exactly Page.encodedLength(text) bytes after the
                    // prefix.
                    Page.encodeString(data, fo, text);
                }
            }
        }

    /**
     * Set the text of this document.
     *
     * <p>Setting the text to null means that this node has no text.
     * An empty string is stored as the empty string.
     * </p>
     *
     * @param text the textual value of the node, or null
     */
    @Override
    protected void setText(String text)
        {
            checkWriteAuthority();
            writeText(text);
        }

    /**
     * Same as setText without the write authority check.
     */
    private void writeTextUnchecked(String text)
        {
            writeText(text);
        }

    /**
     * Returns null when bit 2 of the first flag byte marks the label absent. The label is the last
     * field and is reached by also skipping the text field, unless bit 4 says the text is null.
     */
    private String readLabel()
        {
            checkInterrupt();
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadOnly();
            int slot = getSlot();
            int offset = getOffset(data, slot);
            int start = Page.getShort(data, offset), end = Page.getShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                assert end > start;
            }
            if ((data[start+1] & 2) != 0) return null;
            int fs = start; /* field offset */
            fs += 3;
            fs += packedLongLen(data, fs); /* superclust */
            fs += packedIntLen(data, fs); /*  sequence   */

            /* handle name if not shared by owner */
            if ((data[start+1] & 0x10) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            /* handle version if not shared by owner */
            if ((data[start+1] & 8) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}

            fs += packedLongLen(data, fs); /* version put on disk */
            fs += packedLongLen(data, fs); /* oid of owner/cache  */
            fs += packedLongLen(data, fs); /* docid               */

            /* skip the previous version if present */
            if ((data[start+2] & 0x20) == 0) {
                fs += /* prev-version */
                    packedLongLen(data, fs);
            }

            /* skip the next version if present */
            if ((data[start+2] & 0x10) == 0) {
                fs += /* next-version */
                    packedLongLen(data, fs);
            }

            fs += packedLongLen(data, fs); /* allocated size */
            fs += packedLongLen(data, fs); /* xkeysused */
            fs += packedLongLen(data, fs); /* totalsize */
            fs += packedLongLen(data, fs); /* lockinfo */

            /* handle uri if not shared by owner */
            if ((data[start+1] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            fs += packedIntLen(data, fs); /*index*/
            /* skip the text field if present */
            if ((data[start+1] & 4) == 0) {                      /* text field */
                // A null text has no field, so it is skipped only when bit 4 is clear.
                fs += packedIntLen(data, fs) + unpackInt(data, fs);}
            /* this is the field we are looking for */
            assert fs < end;
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;

            // Same big-string test as for the text field.
            if (data[fs] == 0 && stringend > fs)
            {
                // This is a BigString
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(),stringId);
            }
            else
            {
                return Page.decodeString(data, fs, stringend);
            }
        }

    /**
     * Returns the label of this document.
     *
     * @return the label, or null.
     */
    @Override
    protected String getLabel()
        {
            checkReadAuthority();
            return readLabel();
        }

    /**
     * Same scheme as writeText, using bit 2 and placing the field after the text field when one is
     * present.
     */
    private void writeLabel(String label)
        {
            int relative;
            int oldlen, len, slot, offset, start, end, fo;
            long refps;
            Page slotpage = getPage();
            byte[] data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.getShort(data, offset);
            end = Page.getShort(data, offset-2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                if (data[start]==-128) { // offsetforwarder
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.getShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                assert end > start;
            }
            oldlen = 0;
            fo = 0;
            long wasBigString = 0; // the String ID if the old string was a BigString or 0 if not
            if ((data[start+1] & 2) != 0) {
                // Clearing bit 2 before the walk does not affect it, since finding the label
                // position never reads that bit.
                data[start+1] &= ~2;
            }
            else {
                int fs = start; /* field offset */
                fs += 3;
                fs += packedLongLen(data, fs); /* superclust */
                fs += packedIntLen(data, fs); /*  sequence   */

                /* handle name if not shared by owner */
                if ((data[start+1] & 0x10) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                /* handle version if not shared by owner */
                if ((data[start+1] & 8) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                fs += packedLongLen(data, fs); /* version put on disk */
                fs += packedLongLen(data, fs); /* oid of owner/cache  */
                fs += packedLongLen(data, fs); /* docid               */

                /* skip the previous version if present */
                if ((data[start+2] & 0x20) == 0) {
                    fs += /* prev-version */
                        packedLongLen(data, fs);
                }

                /* skip the next version if present */
                if ((data[start+2] & 0x10) == 0) {
                    fs += /* next-version */
                        packedLongLen(data, fs);
                }

                fs += packedLongLen(data, fs); /* allocated size */
                fs += packedLongLen(data, fs); /* xkeysused */
                fs += packedLongLen(data, fs); /* totalsize */
                fs += packedLongLen(data, fs); /* lockinfo */

                /* handle uri if not shared by owner */
                if ((data[start+1] & 0x20) == 0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }

                fs += packedIntLen(data, fs); /*index*/
                /* skip the text field if present */
                if ((data[start+1] & 4) == 0) {                      /* text field */
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);}
                fo = fs; /* this field...*/
                assert fo < end;

                {
                    int stringlength = unpackInt(data, fo);
                    int stringlengthlength = packedIntLen(stringlength);
                    int stringstart = fo+stringlengthlength;
                    oldlen = stringlengthlength+stringlength;
                    assert stringlength >= 0;
                    assert stringstart <= end;

                    if (data[stringstart] == 0 && stringlength > 0)
                    {
                        assert stringlength == 8: stringlength;
                        wasBigString = getBigStringId(data, stringstart);
                    }
                }
            }
            if (label==null) {
                data[start+1] |= 2;
                // Removes the whole old field, prefix included, so the label is gone from the
                // record.
                if (oldlen !=0) shrinkObject(data, slot, fo, oldlen);
            }
            else {
                if (fo == 0) {
                    int fs = start; /* field offset */
                    fs += 3;
                    fs += packedLongLen(data, fs); /* superclust */
                    fs += packedIntLen(data, fs); /*  sequence   */

                    /* handle name if not shared by owner */
                    if ((data[start+1] & 0x10) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    /* handle version if not shared by owner */
                    if ((data[start+1] & 8) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);}

                    fs += packedLongLen(data, fs); /* version put on disk */
                    fs += packedLongLen(data, fs); /* oid of owner/cache  */
                    fs += packedLongLen(data, fs); /* docid               */

                    /* skip the previous version if present */
                    if ((data[start+2] & 0x20) == 0) {
                        fs += /* prev-version */
                            packedLongLen(data, fs);
                    }

                    /* skip the next version if present */
                    if ((data[start+2] & 0x10) == 0) {
                        fs += /* next-version */
                            packedLongLen(data, fs);
                    }

                    fs += packedLongLen(data, fs); /* allocated size */
                    fs += packedLongLen(data, fs); /* xkeysused */
                    fs += packedLongLen(data, fs); /* totalsize */
                    fs += packedLongLen(data, fs); /* lockinfo */

                    /* handle uri if not shared by owner */
                    if ((data[start+1] & 0x20) == 0) {
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }

                    fs += packedIntLen(data, fs); /*index*/
                    /* skip the text field if present */
                    if ((data[start+1] & 4) == 0) {
                        // The text test is needed here too, because when the label was null fo is
                        // computed fresh and must land after any text field.
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }

                    fo = fs; /* this field...*/
                }
                len = Page.encodedLength(label);
                boolean bigString = false;

                if (len>getPageSize()/10)
                {
                    bigString = true;
                    // As for text, only the 8-byte id stays in the record once the encoding passes
                    // a tenth of the page size.
                    len = 8;
                }
                int stringlength = len;
                int stringlengthlength = packedIntLen(stringlength);
                len += stringlengthlength;
                if (len < oldlen)
                    shrinkObject(data, slot, fo, oldlen-len);
                else if (len > oldlen) {
                    if (enlarge(data, slot, fo, len-oldlen)) {
                        /* refs need update */
                        relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.getShort(data, offset);
                        end = Page.getShort(data, offset-2);
                        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            if (data[start]==-128) {
                                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                            } else {
                                refps = getForwardedOid();
                            }
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot < Page.getShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            start = Page.getShort(data, offset); end = Page.getShort(data, offset-2);
                            assert end > start;
                        }
                        // The same fix-up as for text: the distance from the record start is
                        // unchanged by the move.
                        fo = start + relative;
                    }
                }
                packInt(data, fo, stringlength);
                fo += stringlengthlength;
                if (bigString)
                {
                    if  ( wasBigString != 0 )
                    {
                        // had a bigstring before and have one after
                        repackBigString(getSession(),getOwnerId(),wasBigString, label);
                    }
                    else
                    {
                        // had no bigstring before but one after
                        long stringId = packBigString(getSession(),
                                                      getOwnerId(),
                                                      label);
                        // The page array is fetched again after packBigString, so the id goes into
                        // the array the page holds after that call.
                        setBigStringId(slotpage.getDataReadWrite(),
                                       fo,
                                       stringId);
                    }
                }
                else
                {
                    if ( wasBigString != 0)
                    {
                        deleteBigString(getSession(),getOwnerId(),wasBigString);
                        // data is fetched again after the delete, before the inline label bytes
                        // are written.
                        data=slotpage.getDataReadWrite();
                    }
                    Page.encodeString(data, fo, label); // copy string
                }
            }
        }

}
