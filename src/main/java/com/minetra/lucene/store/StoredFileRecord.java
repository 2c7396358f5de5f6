/*
 * Stores a directory file's metadata as one slotted record on a page: a flag byte, a packed
 * relative reference to the data blob, a packed last modified time, and the name either inline or
 * as an 8-byte id of an out-of-line big string. Every accessor first resolves the record's slot to
 * its start and end offsets, follows a forwarding stub to the real location if there is one, and
 * then walks the fields in fixed order, skipping each packed long by its encoded length. Writers
 * resize the target field in place with shrinkObject or enlarge and resolve the slot again when
 * enlarge reports that the record moved. Public getters and setters check read or write authority;
 * the private peek and store variants do not. Serialization emits the flag, time and name, and
 * deserialization allocates a minimal record and grows it through the store methods.
 */
package com.minetra.lucene.store;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.StoredObject;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Common base for the file records of a directory.
 * A record holds a flag byte, a packed reference to the blob with the file's data,
 * the packed last modified time and the file name (inline or as a big string id).
 */
abstract class StoredFileRecord extends StoredObject {

    StoredFileRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Factory method returning a fileRecord instance.
     */
    public static ElementRef atSlot(Page page, int slot) {
        return new ElementRef(page, slot);
    }

    /**
     * Factory method returning a fileRecord instance.
     */
    public static ElementRef atSlotTyped(Page page, int slot, int recordType) {
        return new ElementRef(page, slot);
    }

    /**
     * Create and return a new ElementRef.
     *
     * @param parent the directory owning all file records
     * @return the newly created instance
     */
    public static ElementRef createWithName(FileTable parent, long LastModifiedTime, String name)  {

        Session session = parent.getSession();
        // Offset of the time within the record: byte 0 is the flag, and byte 1 is left for the
        // packed blob reference, which this method does not write.
        final int valueOffset = 2;
        //place LastModifiedTime

        int symbolOffset=valueOffset;
        // The name starts right after the packed time, e.g. a time that packs to 5 bytes puts the
        // name at offset 7.
        symbolOffset+=packedLongLen(LastModifiedTime);

        int objectSize = symbolOffset;
        boolean isBigString=false;
        //place name
        int sizeOfString=Page.encodedLength(name);
        // With 4096-byte pages an encoded name of 2049 bytes goes out of line while one of 2048
        // bytes stays inline; the threshold matches writeString.
        if(sizeOfString > session.getPageSize()/2) {
            //the name is stored out of line, the record only holds its id
            isBigString=true;
            sizeOfString=8;
        }

        objectSize+=sizeOfString;

        // allocateObject returns one packed page-and-slot value, split into page and slot below.
        long id = allocateObject(session, parent.getPageid(), objectSize);
        Page page = getPageFromPS(session, id);
        int slot = getSlotFromPS(id);

        //write flags
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot entry gives the record's start; every field offset below is added to it.
        int valueOffset2 = Page.readUnsignedShort(data, offset);
        // Readers treat only flag values of -127 and -128 specially, so 127 marks a plain,
        // non-forwarded record.
        data[valueOffset2] = 127;

        //write LastModifiedTime
        packLong(data, valueOffset2+valueOffset, LastModifiedTime);
        //write name
        if(isBigString) {
            // The big string is allocated under the parent table's page id and only its 8-byte id
            // is stored in the record.
            long valueReference=packBigString(session, parent.getPageid(), name);
            //data may have been changed
            data = page.getDataReadWrite();
            setBigStringId(data, valueOffset2+symbolOffset, valueReference);
        }else
        {
            // No length prefix is written; readers take the name's end from the record's end
            // offset.
            Page.writeString(data, valueOffset2+symbolOffset, name);

        }


        return new ElementRef(page, slot);
    }

    /**
     * Get the owner of this record.
     *
     * @return owner
     */

    FileTable getOwnerData() {
        // The owner table is always wrapped at slot 0 of the owner's page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return FileTable.wrapAt(page, 0);
    }


    private static int flagsLength(byte[] data, int valueOffset) {
        return 0;
    }
    private static boolean hasFlagByte(byte[] data, int valueOffset) {
        return false;
    }
    private boolean isForwarded() {
        return false;
    }

    private static int headerLength(byte[] data, int valueOffset) {
        // Every record has exactly one header byte, the flag, so field parsing starts one byte
        // past the record start.
        return 1;
    }

    private Blob readReference() {
        checkInterrupt();
        //now read out the value
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        // Start offset of the record, read from the slot entry.
        int valueOffset = Page.readUnsignedShort(data, offset);
        // valueLength is an end offset, not a size. Start 100 with end 112 means 12 bytes. An end
        // at or before the start throws MinetraException 104.
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            // A flag of -128 marks a stub that holds the packed distance to the real record; -127
            // takes the forwarded id from the object instead.
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the unsigned short kept at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        // Skips the flag byte to land on the blob reference.
        valueOffset += headerLength(data, valueOffset);
        assert valueOffset < valueLength;
        long d = unpackLong(data, valueOffset);
        // A packed zero means no blob is attached, so null is returned rather than a blob at this
        // record's own id.
        if (d == 0L) return null;
        long diff = getRelDiff(d);
        // The reference is relative to this record's own page-and-slot, e.g. a record at 5000
        // whose decoded distance is 40 points at 5040, even when the bytes were read from a
        // forwarded location.
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Blob.forPage(idpage, idslot);
    }


    /**
     * Get the referenced blob.
     *
     * @return blob
     */
    public Blob getReference() {
        // peekReference is the same read without the authority check, used by addAllReferences.
        checkReadAuthority();
        return readReference();
    }

    private Blob peekReference() {
        return readReference();
    }

    private void writeReference(Blob value) {
        //get record's data
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        int unpackOffset = valueOffset + headerLength(data, valueOffset);
        assert unpackOffset < valueLength;
        // The current packed length is measured in place so the field can be resized before the
        // new value is packed over it.
        int oldlen = packedLongLen(data, unpackOffset);

        // Null is stored as packed zero, which readReference turns back into null.
        long encoded = 0L;
        if (value != null) {
            // The distance is taken from this record, the same base readReference adds it back to.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L: diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        // E.g. an old 2-byte field and a new 1-byte value shrink the record by 1 at the field; a
        // new 4-byte value enlarges it by 2.
        if (len < oldlen) {
            shrinkObject(data, slot, unpackOffset, oldlen - len);
        } else if (len > oldlen) {
            boolean relocated = enlarge(data, slot, unpackOffset, len - oldlen);
            // enlarge may move the record to another slot or page, so the start and end are
            // resolved again and the field is found by its distance from the record start.
            if (relocated) {		//the record is not on the same slot
                int relative = unpackOffset - valueOffset;
                slotpage = getPage();	//might be another page
                data = slotpage.getDataReadWrite();
                slot = getSlot();					//might be another slot
                offset = getOffset(data, slot);
                valueOffset = Page.readUnsignedShort(data, offset);
                valueLength = Page.readUnsignedShort(data, offset-2);
                if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                //follow a forwarded record
                if (data[valueOffset] <= -127) {
                    //obtain ref
                    long refps;
                    if (data[valueOffset] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    valueOffset = Page.readUnsignedShort(data, offset);
                    valueLength = Page.readUnsignedShort(data, offset-2);
                    assert valueLength > valueOffset;
                }

                unpackOffset = valueOffset + relative;
            }
        }
        // The gap at unpackOffset is now exactly len bytes, so packing does not disturb the time
        // or the name.
        packLong(data, unpackOffset, encoded);
    }

    public void setReference(Blob value) {
        checkWriteAuthority();
        // storeReference is the same write without the authority check.
        writeReference(value);
    }

    private void storeReference(Blob value) {
        writeReference(value);
    }

    /**
     * The time is the second packed field, so it is found by skipping the flag and the reference.
     */
    private long readValue() {
        checkInterrupt();
        //now read out the value
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        valueOffset += headerLength(data, valueOffset);
        valueOffset += packedLongLen(data, valueOffset); //skip the blob reference
        assert valueOffset < valueLength;
        // Reads only the time; the name after it is not touched.
        return unpackLong(data, valueOffset);
    }

    /**
     * Get the last modified time.
     *
     * @return last modified time
     */
    public long getValue() {
        checkReadAuthority();
        return readValue();
    }

    private long peekValue() {
        return readValue();
    }

    /**
     * Resizes the time field the same way writeReference resizes the reference; only the starting
     * offset differs.
     */
    private void writeValue(long value) {

        //get record's data
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        int unpackOffset = valueOffset + headerLength(data, valueOffset);
        // The reference length is read from the bytes, so a reference of any packed size is
        // skipped correctly.
        unpackOffset += packedLongLen(data, unpackOffset); //skip the blob reference
        assert unpackOffset < valueLength;
        int oldlen = packedLongLen(data, unpackOffset);
        // E.g. replacing a time that packed to 6 bytes with one that packs to 8 enlarges the
        // record by 2 bytes before the new value is written.
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, unpackOffset, oldlen - len);
        } else if (len > oldlen) {
            boolean relocated = enlarge(data, slot, unpackOffset, len - oldlen);
            if (relocated) {		//the record is not on the same slot
                int relative = unpackOffset - valueOffset;
                slotpage = getPage();	//might be another page
                data = slotpage.getDataReadWrite();
                slot = getSlot();					//might be another slot
                offset = getOffset(data, slot);
                valueOffset = Page.readUnsignedShort(data, offset);
                valueLength = Page.readUnsignedShort(data, offset-2);
                if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                //follow a forwarded record
                if (data[valueOffset] <= -127) {
                    //obtain ref
                    long refps;
                    if (data[valueOffset] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    valueOffset = Page.readUnsignedShort(data, offset);
                    valueLength = Page.readUnsignedShort(data, offset-2);
                    assert valueLength > valueOffset;
                }

                // Keeps the time at the same distance from the record start, which also keeps the
                // reference in front of it intact.
                unpackOffset = valueOffset + relative;
            }
        }
        packLong(data, unpackOffset, value);
    }

    public void setValue(long value) {
        checkWriteAuthority();
        // storeValue is the same write without the authority check and is used by
        // deserializeFields.
        writeValue(value);
    }

    private void storeValue(long value) {
        writeValue(value);
    }

    private String readName() {
        checkInterrupt();
        //now read out the value
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        int unpackOffset = valueOffset + headerLength(data, valueOffset);
        unpackOffset += packedLongLen(data, unpackOffset); //skip the blob reference
        unpackOffset += packedLongLen(data, unpackOffset); //skip the last modified time
        // The name runs from after the time to the record's end offset, as no length is stored for
        // it.
        int stringend = valueLength;
        int stringstart = unpackOffset;
        assert stringstart <= valueLength;
        assert stringend <= valueLength;
        // A leading zero byte in a non-empty name field marks an 8-byte big-string id; any other
        // first byte, or an empty field, is decoded as an inline name.
        if (data[stringstart] == 0 && stringend > stringstart) {
            assert stringend - stringstart == 8;
            long id = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), id);
        } else {
            return Page.decodeString(data, stringstart, stringend);
        }
    }

    /**
     * Get the file name.
     *
     * @return name
     */
    public String getName() {
        checkReadAuthority();
        return readName();
    }

    private String peekName() {
        return readName();
    }

    /**
     * Works out whether the old and new names are inline or out of line, resizes the name field to
     * the new inline size, then packs, repacks or deletes the big string as the pair of cases
     * needs.
     */
    private void writeString(String value) {
        //get record's data
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        // Holds the old out-of-line id, or 0 when the old name was inline; together with
        // isBigString it picks one of four write paths below.
        long wasBigString = 0L;
        //determine old size of the name
        int unpackOffset = valueOffset + headerLength(data, valueOffset);
        unpackOffset += packedLongLen(data, unpackOffset); //skip the blob reference
        unpackOffset += packedLongLen(data, unpackOffset); //skip the last modified time
        int stringlength = valueLength-unpackOffset;
        int stringstart = unpackOffset;
        // The old field length is everything up to the record end, e.g. an 8-byte id when the old
        // name was out of line.
        int oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= valueLength;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        //either shrink or enlarge
        int len = Page.encodedLength(value);
        boolean isBigString = false;
        // Uses this record's page size, the same threshold createWithName applies to the parent's
        // session.
        if (len > getPageSize()/2) {
            isBigString = true;
            len = 8;
        }
        // The field is resized before anything is written, so for an out-of-line name it is
        // exactly 8 bytes.
        if (len < oldlen) {
            shrinkObject(data, slot, unpackOffset, oldlen - len);
        } else if (len > oldlen) {
            boolean relocated = enlarge(data, slot, unpackOffset, len - oldlen);
            if (relocated) {		//the record is not on the same slot
                int relative = unpackOffset - valueOffset;
                slotpage = getPage();	//might be another page
                data = slotpage.getDataReadWrite();
                slot = getSlot();					//might be another slot
                offset = getOffset(data, slot);
                valueOffset = Page.readUnsignedShort(data, offset);
                valueLength = Page.readUnsignedShort(data, offset-2);
                if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                //follow a forwarded record
                if (data[valueOffset] <= -127) {
                    //obtain ref
                    long refps;
                    if (data[valueOffset] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    valueOffset = Page.readUnsignedShort(data, offset);
                    valueLength = Page.readUnsignedShort(data, offset-2);
                    assert valueLength > valueOffset;
                }

                unpackOffset = valueOffset + relative;
            }
        }


        if (isBigString) {
            // Repacking keeps the same id, so the 8 bytes already in the record stay valid and are
            // not rewritten.
            if (wasBigString != 0L) {
                //repackBigString
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                //packBigString
                long id = packBigString(getSession(), getOwnerId(), value);
                //data may have been changed by packBigString
                data = slotpage.getDataReadWrite();
                // unpackOffset still points into slotpage, the page resolved above, which may be a
                // forwarding target.
                setBigStringId(data, unpackOffset, id);
            }
        } else {
            // Without this delete the old out-of-line string would stay allocated with no record
            // pointing at it once the inline name overwrites the id.
            if (wasBigString != 0L) {
                //deleteBigString
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                //data may have been changed by deleteBigString
                data = slotpage.getDataReadWrite();
            }

            Page.writeString(data, unpackOffset, value);
        }

    }

    /**
     * storeName is the same write without the authority check.
     */
    public void setName(String value) {
        checkWriteAuthority();
        writeString(value);
    }

    private void storeName(String value) {
        writeString(value);
    }



    /**
     * Only the name can live out of line, so the reference and time are skipped and at most one
     * big string is deleted.
     */
    @Override
    protected void deleteAnyBigStrings() {
        //get record's data
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        int unpackOffset = valueOffset + headerLength(data, valueOffset);
        unpackOffset += packedLongLen(data, unpackOffset); //skip the blob reference
        unpackOffset += packedLongLen(data, unpackOffset); //skip the last modified time
        int stringstart = unpackOffset;
        int stringlength = valueLength-stringstart;
        assert stringstart <= valueLength;
        // An empty name field is never taken as an id.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long id = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), id);
        }

    }

    /**
     * Copy this ElementRef to a given session.
     * @param session the target session
     */
    public ElementRef copyTo(Session session) {
        Page origPage = getPage();
        // The page is flushed before the target session loads the same page id, and the returned
        // reference keeps the same slot.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return atSlot(clonePage, getSlot());
    }


    /**
     * The flag byte, the last modified time and the name go to the serializer, and
     * deserializeFields reads them back; the blob reference is skipped, as the reference fields of
     * the other stored lucene objects are.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        
        //get record's data
        Page slotpage = getPage();	//might be another page
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();					//might be another slot
        int offset = getOffset(data, slot);
        int valueOffset = Page.readUnsignedShort(data, offset);
        int valueLength = Page.readUnsignedShort(data, offset-2);
        if (valueLength <= valueOffset) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        //follow a forwarded record
        if (data[valueOffset] <= -127) {
            //obtain ref
            long refps;
            if (data[valueOffset] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, valueOffset+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            valueOffset = Page.readUnsignedShort(data, offset);
            valueLength = Page.readUnsignedShort(data, offset-2);
            assert valueLength > valueOffset;
        }

        int startOfField=valueOffset;
        // hasFlagByte returns false, so the flag byte is always written and then stepped over.
        if(!hasFlagByte(data, startOfField)) {
            byte flag=data[startOfField];
            serializer.writeByte(flag);
            startOfField+=1;
        }
        
        //skip the blob reference
        long refBlob=unpackLong(data, startOfField);
        // The reference is not emitted; its length is found by packing its decoded value again.
        startOfField+=packedLongLen(refBlob);
        assert startOfField < valueLength;
        //write the last modified time
        int lenValue = packedLongLen(data, startOfField);
        // The time is copied in its packed form rather than decoded first.
        serializer.writeRawBytes(data, startOfField, lenValue);
        startOfField+=lenValue;
        assert startOfField <= valueLength;
        //write the name, or the big string it is stored in
        int lenName = valueLength-startOfField;
        // An out-of-line name is emitted through serializeBigString instead of as its 8-byte id.
        if (lenName > 0 && data[startOfField] == 0) {
            assert lenName == 8 : lenName;
            serializeBigString(serializer, getSession(), getBigStringId(data, startOfField));
        } else {
            serializer.writeUtf8Bytes(data, startOfField, lenName);
        }
        
        serializePostProcess(serializer);
        
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Offset of the time within a record, as in createWithName.
        final int valueOffset = 2;
        
        byte[] values = new byte[1];
        int[] pos = new int[1];
        pos[0]=0;

        byte flag =  deserializer.readByte();
        values[pos[0]++] = flag;

        Session session = deserializer.getSession();
        StoredObject owner = deserializer.currentOwner();
        // Three bytes hold the flag, the reference byte and one more; storeValue and storeName
        // enlarge the record as the time and name need.
        int objectSize=valueOffset+1;
        
        // The record is allocated under the owner the deserializer is currently filling.
        long id = allocateObject(session, owner.getPageid(), objectSize);
        Page page = getPageFromPS(session, id);
        int slot = getSlotFromPS(id);
        
        //write flag
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int valueOffset2 = Page.readUnsignedShort(data, offset);
        
        // Copies the single buffered flag byte into the record start.
        for (int i=0; i < 1; i++) {
            data[valueOffset2 + i] = values[i];
        }
        
        
        // The new record becomes this object's identity before the time and the name are written
        // and deserializePostProcess runs.
        setPageAndSlot(page, slot);
        // The time is read before the name, the same order serializeFields wrote them.
        storeValue(deserializer.readLong());
        storeName(deserializer.readString());
        
        deserializePostProcess(deserializer);
        
        return stack;
    }

        @Override
        public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
                // peekReference skips the read check; a record with no blob passes null to
                // addReference.
                Blob object = peekReference();
                addReference(seen, objectsToProcess, object);
                
                addNonXodObjectReferences(seen, objectsToProcess);
                
                
    }
        
        @Override
        public StoredObject cloneObjectTo(Session with) {
            // Copies by page id, so the returned record has the same slot in the target session.
            return copyTo(with);
        }
}
