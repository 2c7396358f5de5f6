/*
 * Stores a DOM document type node as a compact record in a page slot, and reads, rewrites,
 * deletes, copies and streams its three string fields. The record holds two header bytes (type and
 * node-type bits, then null flags for the system and public identifiers), then the name with a
 * packed length prefix, then the system identifier with a prefix when present, then the public
 * identifier with no prefix, running to the record end. Strings whose encoded length exceeds a
 * quarter of the page size are kept outside the record as big strings, and only an 8-byte id is
 * stored inline. Every accessor first follows a forwarding entry if the record has moved. Each
 * field's position is found by skipping the fields before it, so the field order must not change.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Internal base implementation of org.w3c.dom.DocumentType.
 */


abstract class AbstractDocumentType extends DomNode {
    
    
    /**
     * Passes the page and slot on to DomNode; no record is written here, which is the job of
     * create.
     */
    AbstractDocumentType(Page p, int s) {
        super(p,s);
    }

    
    /**
     * Wraps an existing record at page p, slot s in a DocumentTypeImpl without writing anything to
     * the page.
     */
    public static DocumentTypeImpl fromSlot(Page p, int s) {
        return new DocumentTypeImpl(p,s);
    }

    public static DocumentTypeImpl fromSlotTyped(Page p, int s, int type) {
        return new DocumentTypeImpl(p,s);
    }




    /**
     * Allocates and fills a new document type record for the owner document, and returns a node
     * bound to it. All sizes are computed first, so that a single allocation holds the whole
     * record. The header, name, system id and public id are then written in record order. For a
     * name whose encoded length is 4 and with both ids null, the record takes 2 + packedIntLen(4)
     * + 4 bytes.
     */
    public static DocumentTypeImpl create(DomDocument ownerDocument,
                                          int Type, int NodeType,
                                          String Name, String SystemId, String PublicId)
    {
        // The session supplies the page size for the big-string threshold, and it performs the
        // allocation.
        Session session = ownerDocument.getSession();

        // Calculate size
        int len = 2;

        boolean bigName = false;
        int offsetName = len;
        int offsetlengthName = len;
        int lenname = 0;
        lenname = Page.encodedLength(Name);
        // Above a quarter of the page size the text goes to a separate big string, and only its
        // 8-byte id is reserved inline. For example, with 4096-byte pages a 1500-byte name takes 8
        // bytes here.
        if (lenname > session.getPageSize()/4) {
            bigName = true;
            lenname = 8;
        }
        // The prefix is sized from the stored length, so the prefix of a big string encodes 8, not
        // the length of the text.
        len += packedIntLen(lenname);
        offsetName = len;
        len += lenname;

        boolean bigSystemId = false;
        // offsetlengthSystemId marks where the SystemId prefix starts, just after the name; when
        // SystemId is null neither offset is used.
        int offsetSystemId = len;
        int offsetlengthSystemId = len;
        int lensysid = 0;
        // A null SystemId takes no bytes at all; its absence is recorded only by flag bit 0x80.
        if (SystemId!=null) {
            lensysid = Page.encodedLength(SystemId);
            if (lensysid > session.getPageSize()/4) {
                bigSystemId = true;
                lensysid = 8;
            }
            len += packedIntLen(lensysid);
            offsetSystemId = len;
            len += lensysid;
        }

        boolean bigPublicId = false;
        int offsetPublicId = len;
        int lenpubid = 0;
        if (PublicId!=null) {
            lenpubid = Page.encodedLength(PublicId);
            if (lenpubid > session.getPageSize()/4) {
                bigPublicId = true;
                lenpubid = 8;
            }
            // The public identifier gets no length prefix. Readers take every byte from its start
            // to the record end as its value, so it has to remain the last field.
            len += lenpubid;
        }

        // Allocates len bytes, passing the owner document's page id; the returned long packs page
        // and slot, which the next two lines split apart.
        long ps = allocateObject(session, ownerDocument.getPageid(), len);

        Page p = getPageFromPS(session, ps);
        int s = getSlotFromPS(ps);

        byte[] data = p.getDataReadWrite();

        // getOffset yields the position of the slot entry, and the unsigned short stored there is
        // the record start, which off then holds.
        int off = getOffset(data, s);
        off = Page.readUnsignedShort(data,off);

        // Type
        data[ off+0 ] = (byte) 0;
        // In header byte 0 the top two bits hold Type and the low six bits hold NodeType, so Type
        // 1 with NodeType 10 gives 0x4A.
        data[ off+0 ] |= (byte)((Type & 0x03) << 6);

        // NodeType
        data[ off+0 ] |= (byte)((NodeType & 0x3F) << 0);

        // Additional Null-Flags
        data[ off+1 ] = (byte) 0x3F;

        // Header byte 1 starts out as 0x3F, and bits 0x80 and 0x40 are set below only for a null
        // SystemId or PublicId. The name prefix goes at offset 2 and holds the stored length,
        // which is 8 for a big string.
        packInt(data, off+offsetlengthName, lenname);
        if (bigName) {
            long  ownerId = ownerDocument.getPageid();
            // The big string is registered under the owner document's page id, and its 8-byte id
            // takes the place of the text.
            long stringId = packBigString(session, ownerId, Name);
            // data array has been changed so retrieve again
            data = p.getDataReadWrite();
            setBigStringId(data, off+offsetName, stringId);
        } else {
            Page.writeString(data, off+offsetName, Name);
        }

        // Bit 0x80 marks a missing SystemId; every reader tests it before skipping or reading that
        // field.
        if (SystemId==null) {
            data[ off+1 ] |= 0x80;
        } else {
            packInt(data, off+offsetlengthSystemId, lensysid);
            if (bigSystemId) {
                long     ownerId = ownerDocument.getPageid();
                long     stringId = packBigString(session, ownerId, SystemId);
                // data array has been changed so retrieve again
                data = p.getDataReadWrite();
                setBigStringId(data, off+offsetSystemId, stringId);
            } else {
                Page.writeString(data, off+offsetSystemId, SystemId);
            }
        }

        // Bit 0x40 marks a missing PublicId; otherwise the value is written at offsetPublicId with
        // no prefix.
        if (PublicId==null) {
            data[ off+1 ] |= 0x40;
        } else if (bigPublicId) {
            long    ownerId = ownerDocument.getPageid();
            long   stringId = packBigString(session, ownerId, PublicId);
            // data array has been changed so retrieve again
            data = p.getDataReadWrite();
            setBigStringId(data, off+offsetPublicId, stringId);
        } else {
            Page.writeString(data, off+offsetPublicId, PublicId);
        }

        return new DocumentTypeImpl(p,s);
    }




    /**
     * Loads the page named by getOwnerId and wraps slot 0 of it as the DomDocument, so the
     * document record is expected to be in that slot.
     */
    DomDocument findOwnerDocument() {
        long id = getOwnerId();
        Page p = getSession().getPage(id);
        return DomDocument.newDomDocument(p, 0);
    }



    /**
     * Decodes the name, which sits right after the two header bytes and so needs no null-flag
     * test. It first follows a forwarded record, then reads the prefix and the text, fetching the
     * text from the session instead when the field holds a big-string id.
     */
    private String readName() {
        checkInterrupt();


        byte[] data;
        Page p = getPage();

        data = p.getDataReadOnly();
        int s = getSlot();

        int off = getOffset(data,s);
        // The record covers start (inclusive) to end (exclusive); end is kept in the two bytes
        // just before the slot entry.
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        // An empty or inverted span means the slot holds no usable record, which is reported as
        // error 104 with the class name, page id and slot.
        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        // check for forwarding
        if ((int)data[start] <= -127) {
            // A first byte of -128 or -127 means the record has moved. For -128, a packed relative
            // offset follows that byte and is added to this node's page-and-slot value; for -127,
            // the target comes from getForwardedOid. The offsets are then read again from the
            // target slot.
            long refps;
            if (data[start] == -128)
                refps     = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps     = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadOnly();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }


        // Name
        int fs = start;
        int fo = 0;

        // Skips the two header bytes, which brings fo to the name's length prefix.
        fs+=2;

        fo = fs;
        assert fo<end;

        int stringlength = unpackInt(data,fo);
        // The prefix width depends on the value it encodes, so it is recomputed from stringlength
        // to find where the text starts.
        fo += packedIntLen(stringlength);
        int stringstart = fo;
        fo += stringlength;

        assert stringstart<=end;
        assert fo           <=end;

        // A zero first byte together with a nonzero length marks a big string; the 8 bytes are its
        // id, which is resolved through the session.
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert fo-stringstart==8;
            long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, stringstart, fo);
    }




    /**
     * Returns the documents element name.
     */
    String getName() {
        // Checks read permission before decoding; readName itself checks only for interruption.
        checkReadAuthority();
        return readName();
    }


    /**
     * Replaces the name in place, resizing the record by the difference between the old and new
     * stored sizes (prefix plus bytes). The old and new big-string states give four cases. If both
     * are big, the external string is rewritten under the kept id. If only the new one is big, a
     * big string is allocated. If only the old one is big, it is deleted. If neither is, the text
     * is simply written.
     */
    private void writeName(String value) {
        byte[] data;
        Page p = getPage();

        data = p.getDataReadWrite();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadWrite();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;

        // Zero means the current name is stored inline; otherwise this holds the existing
        // big-string id, to be reused or deleted.
        long wasBigString = 0;
        int stringlength, stringstart;

        fs += 2;
        fo = fs;

        assert fo<end;

        stringlength = unpackInt(data,fo);
        int stringlengthlength = packedIntLen(stringlength);
        int fsnew = fo + stringlengthlength;
        assert stringlength>=0;
        // oldlen includes the prefix, because the resize works on the whole field starting at fo.
        oldlen = stringlengthlength + stringlength;
        stringstart = fsnew;
        assert stringstart<=end;

        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert stringlength==8:stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }


        int len = Page.encodedLength(value);
        boolean bigString = false;

        // The threshold is the same quarter page as in create, so a name that crosses it switches
        // between inline text and an 8-byte id.
        if (len > getPageSize()/4) {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;

        // Shrinking removes bytes at fo and enlarging inserts bytes there. For example, replacing
        // a 10-byte inline name with a 4-byte one removes (packedIntLen(10)+10) −
        // (packedIntLen(4)+4) bytes.
        if (len < oldlen) {
            shrinkObject(data, s, fo, oldlen-len);
        } else if (len > oldlen) {
            // enlarge may have moved the node to another page,
            // if this happens we must re-init our pointers!
            if ( enlarge(data, s, fo, len-oldlen) ) {

                // now reinit all offsets etc.
                int relative = fo-start;
                // enlarge reported a move, so getPage and getSlot are read again, and forwarding
                // is resolved again in case the node now points elsewhere.
                p = getPage();
                data = p.getDataReadWrite();
                s = getSlot();

                off   = getOffset(data, s);
                start = Page.readUnsignedShort(data, off);
                end   = Page.readUnsignedShort(data, off-2);
                if (end<=start) {
                    throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }

                if ((int)data[start] <= -127) {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    else
                        refps = getForwardedOid();

                    p    = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    s    = getSlotFromPS(refps);
                                        assert s<Page.readUnsignedShort(data,27):s;

                    off   = getOffset(data, s);
                    start = Page.readUnsignedShort(data, off);
                    end   = Page.readUnsignedShort(data, off-2);

                    assert end>start;
                }



                // fo was saved as a distance from the record start, and the code relies on the
                // field keeping that distance, so the new fo is the new start plus relative.
                fo = start + relative;

            }
        }

        // The prefix encodes the stored length, which is 8 for a big string, matching what
        // readName expects.
        packInt(data,fo, stringlength1);
        fo += stringlengthlength1;
        if (bigString) {
            if (wasBigString != 0) {
                // When both old and new are big, the stored size is unchanged, so no resize took
                // place; the existing id stays in the record and only the external text is
                // rewritten.
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                // data is fetched again after packBigString, before the new id is written at fo,
                // as in create.
                long stringId = packBigString(getSession(), getOwnerId(), value);
                data = p.getDataReadWrite();
                setBigStringId(data, fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // The old external string is freed before its 8 bytes are overwritten by inline
                // text, and data is fetched again after the delete.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = p.getDataReadWrite();
            }
            Page.writeString(data,fo, value);
        }
    }




    private void setName(String value) {
        writeName(value);
    }









    /**
     * Returns null when flag 0x80 is set. Otherwise it skips the name and decodes the SystemId
     * that follows, either inline or through its big-string id.
     */
    private String readSystemId() {
        checkInterrupt();


        byte[] data;
        Page p = getPage();

        data = p.getDataReadOnly();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        // check for forwarding
        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps     = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps     = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadOnly();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }

        int stringlength, stringstart;

        boolean SystemId_is_null = (data[start+1] & 0x80) != 0;

        if (SystemId_is_null) return null;

        int fs = start;
        int fo = 0;

        // Name
        fs+=2;
        // Skips the name field: if its prefix takes 1 byte and encodes 5, fs moves forward by 6.
        fs+=packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs<end;



        // SystemId
        stringlength = unpackInt(data,fs);
        fs += packedIntLen(stringlength);
        stringstart = fs;
        fs += stringlength;

        fo = fs;



        assert stringstart<=end;
        assert fo           <=end;


        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert fo-stringstart==8;
            long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, stringstart, fo);
    }




    /**
     * Returns the system identifier, or null if there is none.
     */
    public String getSystemId() {
        // Checks read permission before decoding; readSystemId adds only the interruption check.
        checkReadAuthority();
        return readSystemId();
    }


    /**
     * Sets, replaces or removes the SystemId. A field that is currently absent is first marked
     * present, and its insertion point is computed just after the name. A null value sets flag
     * 0x80 again and cuts out the old prefix and bytes, if there were any.
     */
    private void writeSystemId(String value) {
        byte[] data;
        Page p = getPage();

        data = p.getDataReadWrite();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadWrite();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;

        long wasBigString = 0;
        int stringlength, stringstart;

        boolean SystemId_is_null = (data[start+1] & 0x80) != 0;

        // Clearing the flag here is undone below if value is also null; fo and oldlen stay 0, so
        // nothing gets removed.
        if (SystemId_is_null) data[start+1] &= ~0x80;
        else {
            fs += 2;
            fs+=packedIntLen(data, fs) + unpackInt(data, fs);

            fo = fs;
            assert fo<end;
            stringlength = unpackInt(data,fo);
            int stringlengthlength = packedIntLen(stringlength);
            int fsnew = fo + stringlengthlength;
            assert stringlength>=0;
            oldlen = stringlengthlength + stringlength;
            stringstart = fsnew;
            assert stringstart<=end;



            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength==8:stringlength;
                wasBigString = getBigStringId(data,stringstart);
            }
        }

        if (value==null) {
            data[start+1] |= 0x80;
            // oldlen is 0 when the field was already absent, so only a field that really exists is
            // cut out of the record.
            if (oldlen!=0) shrinkObject(data, s, fo, oldlen);
        } else {
            // fo can still be 0 only when the field was absent, since a present field starts at
            // least two bytes past the record start. The insertion point is then just after the
            // name, and because oldlen is 0 the whole prefix-plus-text size becomes the
            // enlargement.
            if (fo==0) {
                fs = start;
                fs+=2;
                fs+=packedIntLen(data, fs) + unpackInt(data, fs);

                fo=fs;
            }

            int len = Page.encodedLength(value);
            boolean bigString = false;

            if (len > getPageSize()/4) {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            // The resize follows the same rule as for the name: the difference in
            // prefix-plus-bytes size is removed or inserted at fo.
            if (len < oldlen) {
                shrinkObject(data, s, fo, oldlen-len);
            } else if (len > oldlen) {
                // enlarge may have moved the node to another page,
                // if this happens we must re-init our pointers!
                if ( enlarge(data, s, fo, len-oldlen) ) {

                    // now reinit all offsets etc.
                    int relative = fo-start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    s = getSlot();

                    off   = getOffset(data, s);
                    start = Page.readUnsignedShort(data, off);
                    end   = Page.readUnsignedShort(data, off-2);
                    if (end<=start) {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    }

                    if ((int)data[start] <= -127) {
                        long refps;
                        if (data[start] == -128)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                        else
                            refps = getForwardedOid();

                        p    = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        s    = getSlotFromPS(refps);
                                    assert s<Page.readUnsignedShort(data,27):s;

                        off   = getOffset(data, s);
                        start = Page.readUnsignedShort(data, off);
                        end   = Page.readUnsignedShort(data, off-2);

                        assert end>start;
                    }



                    // The field is assumed to keep its distance from the record start, so fo is
                    // rebuilt from the new start.
                    fo = start + relative;

                }
            }

            // The prefix holds the stored length, which is 8 for a big string, so readers can tell
            // an id from inline text.
            packInt(data,fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                Page.writeString(data,fo, value);
            }
        }
    }




    private void setSystemId(String value) {
        writeSystemId(value);
    }







    /**
     * Returns null when flag 0x40 is set. Otherwise it skips the name and, if present, the
     * SystemId, then takes every remaining byte up to the record end as the PublicId, because this
     * field has no length prefix.
     */
    private String readPublicId() {
        checkInterrupt();


        byte[] data;
        Page p = getPage();

        data = p.getDataReadOnly();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        // check for forwarding
        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps     = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps     = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadOnly();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }


        boolean PublicId_is_null = (data[start+1] & 0x40) != 0;

        if (PublicId_is_null) return null;

        int fs = start;
        int fo = 0;

        // Name
        fs+=2;
        fs+=packedIntLen(data, fs) + unpackInt(data, fs);


        // SystemId
        if ((data[start+1] & 0x80)==0) {
            // The SystemId is skipped only when its flag is clear, since an absent SystemId takes
            // no bytes.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        // PublicId
        int stringlength = end-fs;
        // The length is end minus this position: with end at 60 and fs at 48, the PublicId
        // occupies 12 bytes, or exactly 8 when it is a big-string id.
        fo = fs;

        assert fo<=end;
        assert fo+stringlength<=end;


        if ((data[fo] == 0) && (stringlength > 0)) {
            assert stringlength==8;
            long stringId = getBigStringId(data, fo);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, fo, fo+stringlength);
    }




    /**
     * Returns the public identifier, or null if there is none.
     */
    public String getPublicId() {
        checkReadAuthority();
        return readPublicId();
    }


    /**
     * Follows the same flow as writeSystemId, except that the field's size is its byte count
     * alone. No prefix is read or written, and the old size is end minus the field start.
     */
    private void writePublicId(String value) {
        byte[] data;
        Page p = getPage();

        data = p.getDataReadWrite();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadWrite();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;

        long wasBigString = 0;
        int stringlength, stringstart;

        boolean PublicId_is_null = (data[start+1] & 0x40) != 0;

        if (PublicId_is_null) data[start+1] &= ~0x40;
        else {
            fs += 2;
            fs+=packedIntLen(data, fs) + unpackInt(data, fs);

            if ((data[start+1] & 0x80)==0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }

            fo = fs;
            // Without a prefix, the old size is everything from here to the record end.
            stringlength = end-fo;
            stringstart = fo;
            oldlen = stringlength;

            assert stringlength>=0;
            assert stringstart<=end;

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength==8:stringlength;
                wasBigString = getBigStringId(data,stringstart);
            }
        }

        if (value==null) {
            data[start+1] |= 0x40;
            // Removing the field trims the tail bytes starting at fo, which leaves the previous
            // field as the last one in the record.
            if (oldlen!=0) shrinkObject(data, s, fo, oldlen);
        } else {
            // An absent field is placed after the name and after the SystemId if there is one,
            // which is the position readPublicId treats as the PublicId start.
            if (fo==0) {
                fs = start;
                fs+=2;
                fs+=packedIntLen(data, fs) + unpackInt(data, fs);

                if ((data[start+1] & 0x80)==0) {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }

                fo=fs;
            }

            int len = Page.encodedLength(value);
            boolean bigString = false;

            // The threshold is tested on the bare byte count, because here len never includes a
            // prefix.
            if (len > getPageSize()/4) {
                bigString = true;
                len = 8;
            }

            // Replacing a 30-byte inline value with a 20-byte one removes 10 bytes at fo. When
            // both old and new are big, len and oldlen are both 8, so no resize happens.
            if (len < oldlen) {
                shrinkObject(data, s, fo, oldlen-len);
            } else if (len > oldlen) {
                // enlarge may have moved the node to another page,
                // if this happens we must re-init our pointers!
                if ( enlarge(data, s, fo, len-oldlen) ) {

                    // now reinit all offsets etc.
                    int relative = fo-start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    s = getSlot();

                    off   = getOffset(data, s);
                    start = Page.readUnsignedShort(data, off);
                    end   = Page.readUnsignedShort(data, off-2);
                    if (end<=start) {
                        throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    }

                    if ((int)data[start] <= -127) {
                        long refps;
                        if (data[start] == -128)
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                        else
                            refps = getForwardedOid();

                        p    = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        s    = getSlotFromPS(refps);
                                    assert s<Page.readUnsignedShort(data,27):s;

                        off   = getOffset(data, s);
                        start = Page.readUnsignedShort(data, off);
                        end   = Page.readUnsignedShort(data, off-2);

                        assert end>start;
                    }



                    fo = start + relative;

                }
            }

            // No prefix is written, so the new value or id begins directly at fo.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    data = p.getDataReadWrite();
                    setBigStringId(data, fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                Page.writeString(data,fo, value);
            }
        }
    }




    private void setPublicId(String value) {
        writePublicId(value);
    }











    /**
     * Walks the fields in record order and deletes each external big string the record refers to,
     * so their storage is released together with the node. Absent fields, marked by flags 0x80 and
     * 0x40, are skipped, and the record bytes themselves are left unchanged.
     */
    @Override
    protected void deleteAnyBigStrings() {
        byte[] data;
        Page p = getPage();

        data = p.getDataReadOnly();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int end   = Page.readUnsignedShort(data, off-2);

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        // check for forwarding
        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps     = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps     = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadOnly();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }


        int fs = start;

        int stringlength1, stringlength2, stringlength3;
        int stringstart1, stringstart2, stringstart3;



        fs+=2;

        stringstart1 = fs;
        assert stringstart1<end;
        stringlength1 = unpackInt(data, stringstart1);
        stringstart1+=packedIntLen(stringlength1);
        assert stringstart1<=end;

        // stringstart1 has already passed the name prefix, so it points at the id when the name is
        // a big string; fs advances separately below.
        if ((data[stringstart1] == 0) && (stringlength1 > 0)) {
            assert stringlength1==8:stringlength1;
            long stringId = getBigStringId(data, stringstart1);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }

        // fs skips the whole name field, prefix plus stored bytes, so that it points at the
        // SystemId.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);


        if ((data[start+1] & 0x80)==0) {
            stringstart2 = fs;
            assert stringstart2<end;
            stringlength2 = unpackInt(data, stringstart2);
            stringstart2+=packedIntLen(stringlength2);
            assert stringstart2<=end;

            if ((data[stringstart2] == 0) && (stringlength2 > 0)) {
                assert stringlength2==8:stringlength2;
                long stringId = getBigStringId(data, stringstart2);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }

        // The SystemId is skipped in a separate step with the same flag test, which brings fs to
        // the PublicId start.
        if ((data[start+1] & 0x80)==0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        if ((data[start+1] & 0x40)==0) {
            stringstart3 = fs;
            // The PublicId has no prefix, so its size is the rest of the record.
            stringlength3 = end - stringstart3;
            assert stringstart3<=end;

            if ((data[stringstart3] == 0) && (stringlength3 > 0)) {
                assert stringlength3==8:stringlength3;
                long stringId = getBigStringId(data, stringstart3);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }




    }






    /**
     * Flushes this node's page, then opens the page with the same id in the given session and
     * wraps the same slot. The result refers to the same stored record; no new record is
     * allocated.
     */
    @Override
    public DocumentTypeImpl cloneObjectTo(Session session) {
        Page page = getPage();

        page.flush();
        page  = session.getPage(page.getPageId());
        return new DocumentTypeImpl(page, getSlot());
    }






    /**
     * Streams the record in field order: both header bytes as stored, then the name, then the
     * SystemId and the PublicId when their flags are clear. Inline bytes are written through
     * writeUtf8Bytes, while a big string is expanded through serializeBigString, so the stream
     * carries text instead of ids. deserializeFields reads the fields back in this same order.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter out, WriteTask stack)
                                                          throws IOException
    {
        // flags
        byte[] data;
        Page p = getPage();

        data = p.getDataReadOnly();
        int s = getSlot();

        int off = getOffset(data,s);
        int start = Page.readUnsignedShort(data, off);
        int len, end   = Page.readUnsignedShort(data, off-2);
        byte value;

        if (end<=start) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }


        // check for forwarding
        if ((int)data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps     = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            else
                refps     = getForwardedOid();

            p    = getPageFromPS(refps);
            data = p.getDataReadOnly();
            s    = getSlotFromPS(refps);
                                assert s<Page.readUnsignedShort(data,27):s;

            off   = getOffset(data, s);
            start = Page.readUnsignedShort(data, off);
            end   = Page.readUnsignedShort(data, off-2);

            assert end>start;
        }

        int fs = start;
        // The flag byte is copied as stored, so a reader learns which optional fields follow
        // before it reads any strings.
        value = data[fs]; out.writeByte(value);
        fs += 1;
        value = data[fs]; out.writeByte(value);
        fs += 1;


        assert fs<end;
        len = unpackInt(data, fs);
        fs += packedIntLen(len);


        assert fs<=end;
        // len is the stored length, so the later fs += len steps over either the inline text or
        // the 8-byte id.
        if ((data[fs]==0) && (len>0)) {
            assert len==8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(out, getSession(), stringId);
        } else {
            out.writeUtf8Bytes(data,fs,len);
        }

        fs += len;

        // not null, read SystemId
        if ((data[start+1] & 0x80)==0) {
            assert fs<end;
            len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs<=end;

            if ((data[fs]==0) && (len>0)) {
                assert len==8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(out, getSession(), stringId);
            } else {
                out.writeUtf8Bytes(data,fs,len);
            }
            fs += len;
        }

        if ((data[start+1] & 0x40)==0) {
            // With no prefix, the PublicId length is whatever remains up to the record end.
            len = end - fs;
            assert fs<=end;

            if ((data[fs]==0) && (len>0)) {
                assert len==8;
                long stringId = getBigStringId(data, fs);
                serializeBigString(out, getSession(), stringId);
            } else {
                out.writeUtf8Bytes(data,fs,len);
            }
            fs += len;
        }

        serializePostProcess(out);

        // The WriteTask stack is returned as received, since this node queues no further work.
        return stack;
    }




    /**
     * Rebuilds a record from the stream produced by serializeFields. It allocates a minimal record
     * holding the two flag bytes plus one byte per length prefix in use, binds this node to it,
     * and then lets setName, setSystemId and setPublicId grow it one field at a time. The setters
     * must run in this order, because each writer finds its position by skipping the fields before
     * it.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer in, DeserializeStep stack)
                                                            throws IOException
    {
        int len;
        int off;

        // flags
        byte[] flags = new byte[2];

        for (int i=0; i<flags.length; i++) {
            flags[i] = in.readByte();
        }

        Session session = in.getSession();

        // calc len
        len = 2;
        // Reserves one byte for the name prefix, which writeName reads as the old length before it
        // resizes the field.
        len++;

        // A SystemId prefix byte is reserved only when flag 0x80 is clear. The PublicId needs no
        // reserved byte, because writePublicId takes its old size as end minus its start, which
        // here is 0.
        if ((flags[1] & 0x80)==0) {
            len++;
        }


        // The record is allocated against the owner that the deserializer is currently filling.
        StoredObject owner = in.currentOwner();

        long ps = allocateObject(session, owner.getPageid(), len);
        Page p = getPageFromPS(session, ps);
        int s  = getSlotFromPS(ps);

        byte[] data = p.getDataReadWrite();

        off = getOffset(data, s);
        off = Page.readUnsignedShort(data,off);

        // fill in flags
        for (int i=0; i<flags.length; i++) {
            // The flags have to be copied before any setter runs: writeSystemId and writePublicId
            // take their existing-field branch only because these flags already mark the fields as
            // present.
            data[off+i] = flags[i];
        }

        // Binds this node to the new slot, so that the private writers, which locate the record
        // through getPage and getSlot, edit this record.
        setPageAndSlot(p,s);

        // read NodeName
        String nodeName = in.readString();
        setName(nodeName);

        // read SystemId
        if ((flags[1] & 0x80)==0) {
            String systemId = in.readString();
            setSystemId(systemId);
        }

        // read PublicId
        if ((flags[1] & 0x40)==0) {
        String publicId = in.readString();
            setPublicId(publicId);
        }

        deserializePostProcess(in);

        return stack;
    }





    /**
     * Puts all objects reflected/referenced by this one into 'seen'.
     * All new (not already contained in 'seen')
     * XOD objects should also be added to 'todo', so addAllReferences(...)
     * will be invoked for them.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> todo) {
        // Delegates entirely to addNonXodObjectReferences; no field of this record is inspected
        // here.
        addNonXodObjectReferences(seen, todo);
    }


}
