/*
 * Reads and writes the fields of a path-value index object packed into one slot of a page. The
 * layout is three flag bytes, then an optional length-prefixed name and description, then packed
 * references to an IndexBase and an owner node, a packed options counter, a packed reference to
 * the head IndexSpec, and finally an optional label that runs to the end of the slot. Every
 * accessor first resolves the slot, following a forwarding entry when the first byte is -128 or
 * -127, then walks the variable-length fields in that fixed order to reach its own. Strings longer
 * than a quarter of the page move to a separate Big String, and the slot keeps only an 8-byte id.
 * Writers resize the slot in place and look the record up again whenever enlarge reports a move.
 * Serialization emits flags, name, description, counter, the referenced IndexSpec and the label,
 * and deserialization consumes them in that same order.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base holding the slot accessors. The public and package getters and setters check read
 * or write authority before calling the private read/write helpers. The restore and unchecked
 * variants call the same helpers without a check; deserialization and the reference walk in
 * addAllReferences use them.
 */
abstract class IndexRecord extends AbstractPathValueIndex {

    /**
     * Binds the object to an existing slot on the page; create and deserializeFields are the shown
     * paths that allocate such a slot before wrapping it.
     */
    IndexRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
    *  Creates and stores a new index object.
    */
    public static PathValueIndex create(
            SegmentBackedNode In_paring,
            int In_contextType,
            java.lang.String In_nameInternal,
            int In_OptionsInternal,
            String In_serializedConfiguration) {
        //retrieve provided parameters
        Session session = In_paring.getSession();
        //compute size
        int len = 3; //minimal size to hold the flags
        // Each offset is the running len at the point where its field begins, measured from the
        // record start. All of them are known before allocation, so the slot is sized exactly
        // once.
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // The name's packed length field sits right after the three flag bytes; the name bytes
        // follow once the size of that length field is known.
        int offsetlengthNameInternal = len;
        if (In_nameInternal != null) {
            lengthNameInternal = Page.encodedLength(In_nameInternal);
            // A name whose encoded length exceeds a quarter of the page size is stored out of
            // line, and the slot keeps only an 8-byte Big String id. The length field then records
            // 8. For example, with a page size of 8192 the limit is 2048, so a 3000-byte name
            // costs packedIntLen(8) plus 8 bytes here.
            if (lengthNameInternal > session.getPageSize() / 4) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // No bytes are reserved for the description, because every record is created with the
        // description absent. offsetDescription and offsetIndexImpl therefore coincide.
        int offsetDescription = len;
        int offsetIndexImpl = len;
        len += 1; //reserve for the index possible id
        // The domContext field, which the accessors below read as the owner reference, also gets a
        // single byte. create writes neither this field nor the index field.
        int offsetDomContext = len;
        len += 1;
        int offsetOptionsInternal = len;
        // The options value is packed as a variable-length int, so the space it takes depends on
        // the value itself.
        len += packedIntLen(In_OptionsInternal);
        // One byte is reserved for the head IndexSpec reference, which follows the options
        // counter.
        int offsetSpecListHead = len;
        len += 1; //reserve for the possible reference
        // The serialized configuration becomes the trailing field that the label accessors read.
        // It has no length prefix and extends to the end of the slot, so only its bytes, or an
        // 8-byte id, are added to len.
        int offsetSerializedConfiguration = len;
        int lengthSerializedConfiguration = 0;
        boolean bigSerializedConfiguration = false;
        if (In_serializedConfiguration != null) {
            lengthSerializedConfiguration = Page.encodedLength(In_serializedConfiguration);
            // The same quarter-page limit as for the name applies here; above it only the 8-byte
            // Big String id is kept in the slot.
            if (lengthSerializedConfiguration > session.getPageSize() / 4) {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;
            }
            len += lengthSerializedConfiguration;
        }
        // The slot is allocated with the owner node's page id. The returned long packs page and
        // slot, which the next two calls split apart, and the record start is then read from the
        // slot's offset entry.
        long posandid = allocateObject(session, In_paring.getPageid(), len);
        Page page = getPageFromPS(session, posandid);
        int slot = getSlotFromPS(posandid);
        byte[] buffer = page.getDataReadWrite();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        //flags
        buffer[start] = 0;
        // Flag byte 0 keeps the low seven bits of the context type, so for example 0x85 is stored
        // as 0x05. The mask also keeps the sign bit clear, so this byte can never equal the -128
        // or -127 forwarding markers that every accessor tests for.
        buffer[start] |= ((In_contextType & 0x7f) << 0);
        // Flag byte 1 carries the absence bits tested throughout: 0x40 for no name, 0x80 for no
        // description and 0x20 for no label. Its low five bits start set.
        buffer[start + 1] = 31;
        buffer[start + 2] = (byte) 0xff;
        //nameInternal
        if (In_nameInternal == null) {
            // For a null name only the flag is set. No length field was reserved, so every reader
            // skips straight from the flags to the next field.
            buffer[start + 1] |= 0x40;
        } else {
            // The length field is written first. For a Big String it holds 8, the size of the id
            // that follows.
            packInt(buffer, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                //set up a Big String and get it's id
                long ownerId = In_paring.getPageid();
                // The Big String is owned by the owner node's page. The buffer is fetched again
                // after this call instead of reusing the array obtained before it.
                long stringId = packBigString(session, ownerId, In_nameInternal);
                //store the Big String id in this object
                buffer = page.getDataReadWrite();
                setBigStringId(buffer, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(buffer, start + offsetNameInternal, In_nameInternal);
            }
        }
        //description
        buffer[start + 1] |= 0x80;
        //optionsInternal
        packInt(buffer, start + offsetOptionsInternal, In_OptionsInternal);
        //serializedConfiguration
        if (In_serializedConfiguration == null) {
            // With no configuration, flag 0x20 marks the label as absent, and the slot ends right
            // after the spec reference byte.
            buffer[start + 1] |= 0x20;
        } else {
            if (bigSerializedConfiguration) {
                //set up a Big String and get it's id
                long ownerId = In_paring.getPageid();
                long stringId = packBigString(session, ownerId, In_serializedConfiguration);
                //store the Big String id in this object
                buffer = page.getDataReadWrite();
                // The id lands at the reserved offset, which is the last 8 bytes of the slot.
                setBigStringId(buffer, start + offsetSerializedConfiguration, stringId);
            } else {
                // Written without a length prefix; readers take the label's length as the slot end
                // minus its start.
                Page.writeString(buffer, start + offsetSerializedConfiguration, In_serializedConfiguration);
            }
        }
        // Wraps the freshly written slot; all later reads and writes of these fields go through
        // the accessors below.
        PathValueIndex object = new PathValueIndex(page, slot);
        return object;
    }


    /**
     * Looks up the page named by getOwnerId and returns the node in slot 0 of that page. It does
     * not read the owner reference stored inside this record.
     */
    @Override
    SegmentBackedNode resolveOwner() {
        //resolve owner
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.forSlot(page, 0);
    }

    /**
     * Returns the name, or null when flag 0x40 is set. The name follows the three flag bytes as a
     * packed length, then either the encoded string or an 8-byte Big String id that is resolved
     * through the session.
     */
    private String readName() {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        // The slot table holds the record's start at the slot's offset entry and its end two bytes
        // before it, both as unsigned shorts.
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        // An empty or inverted range means the slot does not hold a record. It is reported as
        // error 104 with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding stub. With -128 the target is this
        // object's page-and-slot plus a relative difference packed after the marker; with -127 it
        // comes from getForwardedOid. All later reads use the target slot.
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        // The flag bits are always read from the resolved record, not from the stub, because
        // buffer and start now point at the target.
        if ((buffer[start + 1] & 0x40) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        assert pos < end;
        int stringlength = unpackInt(buffer, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a nonzero length is read as a Big String id, so an inline name
        // must not encode to a leading zero byte. A zero-length name always takes the inline
        // branch and decodes to an empty string.
        if (buffer[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(buffer, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(buffer, pos, stringend);
        }
    }

    /**
     * The public read path; readName itself does no authority check.
     */
    @Override
    String getStoredName() {
        checkReadAuthority();
        return readName();
    }

    /**
     * Replaces the name in place and resizes the slot by the difference between the old and new
     * field sizes. A null value sets flag 0x40 and cuts the whole field out. A non-null value
     * clears the flag and writes a packed length followed by the string or a Big String id.
     */
    private void writeName(java.lang.String value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            // Writes go to the forwarding target's bytes, not to the stub slot that was looked up
            // first.
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //name
        int oldlen = 0;
        // oldlen is the whole old field size, length prefix included. It stays 0 when the name was
        // absent, so the resize below becomes an insertion of the entire field.
        int valuePos = 0; //in case of no old value or empty value
        long wasBigString = 0;
        // The flag is cleared before the new value is known, because an absent name has no bytes
        // to measure. If value turns out to be null the flag is set again below.
        if ((buffer[start + 1] & 0x40) != 0) {
            buffer[start + 1] &= ~0x40;
        } else {
            int pos = start;
            pos += 3;
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(buffer, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // An old Big String id is remembered so that, once the new value's form is known, it
            // can be rewritten in place or deleted.
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(buffer, stringstart);
            }
        }
        // Removing the name shrinks its bytes out at valuePos and then drops the old Big String,
        // if there was one, from the owner.
        if (value == null) {
            buffer[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(buffer, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // A valuePos of 0 means there was no old field. Real positions are at least start + 3,
            // so 0 cannot clash with one.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                valuePos = pos;
            }
            // The new field size is the packed length size plus the string bytes, or plus 8 for a
            // Big String. Example: an old 5-byte name with a 1-byte prefix (oldlen 6) replaced by
            // a 9-byte name with a 1-byte prefix (len 10) enlarges the slot by 4 bytes at
            // valuePos.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Shrinking is not followed by a fresh lookup, so the code relies on shrinkObject
            // leaving the record where it is. Only enlarge can relocate it.
            if (len < oldlen) {
                shrinkObject(buffer, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true, the record has moved. The page, buffer, slot and
                // start are looked up again, through any new forwarding stub, and valuePos is
                // rebuilt from its offset relative to start.
                if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                    //compute relative offset from start
                    int relative = valuePos - start;
                    //retrieve new buffer, start and end
                    domPage = getPage();
                    buffer = domPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(
                                104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // After a move the slot may itself be a forwarding stub, so the same -128 /
                    // -127 resolution is repeated before valuePos is recomputed.
                    if (buffer[start] <= -127) {
                        long refps;
                        if (buffer[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        domPage = getPageFromPS(refps);
                        buffer = domPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                        offset = getOffset(buffer, slot);
                        start = Page.readUnsignedShort(buffer, offset);
                        end = Page.readUnsignedShort(buffer, offset - 2);
                        assert end > start;
                    }
                    //compute new absolute valuePos
                    valuePos = start + relative;
                }
            }
            // The length is written even for a Big String, where it is 8; readers use it to skip
            // the field.
            packInt(buffer, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // An existing Big String is rewritten under its old id, which is already in the
                // slot, so no id is stored here.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    //set up a Big String and get it's id
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    //store the Big String id in this object
                    setBigStringId(domPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                // When switching from a Big String to an inline value, the old string is deleted
                // first, and the buffer is re-fetched before the bytes are written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    buffer = domPage.getDataReadWrite();
                }
                Page.writeString(buffer, valuePos, value);
            }
        }
    }

    /**
     * The checked write path; it fails on missing write authority before any byte changes.
     */
    @Override
    void storeName(String value) {
        checkWriteAuthority();
        writeName(value);
    }

    /**
     * Same as storeName but without the authority check; used while rebuilding a deserialized
     * record.
     */
    private void restoreName(String value) {
        writeName(value);
    }

    /**
     * Returns the description, or null under flag 0x80. It follows the name, so a present name
     * (0x40 clear) is skipped by adding the size of its length prefix and its stored length.
     */
    private String readDescription() {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        if ((buffer[start + 1] & 0x80) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            // To skip a length-prefixed field, packedIntLen(buffer, pos) gives the prefix size and
            // unpackInt gives the stored length. For example, a one-byte prefix holding 8 moves
            // pos on by 9 bytes, which also covers a Big String id.
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        assert pos < end;
        int stringlength = unpackInt(buffer, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // The same Big String test as for the name applies: a zero first byte with a nonzero
        // length means an 8-byte id.
        if (buffer[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(buffer, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(buffer, pos, stringend);
        }
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescription();
    }

    /**
     * Applies the writeName steps to the field after the name, governed by flag 0x80. The name is
     * skipped each time the description's position is located, including after a move.
     */
    private void writeDescription(java.lang.String value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //description
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        long wasBigString = 0;
        // An absent description has no bytes. Clearing 0x80 makes the insertion point the byte
        // right after the name, or right after the flags when the name is absent too.
        if ((buffer[start + 1] & 0x80) != 0) {
            buffer[start + 1] &= ~0x80;
        } else {
            int pos = start;
            pos += 3;
            if ((buffer[start + 1] & 0x40) == 0) {
                pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(buffer, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(buffer, stringstart);
            }
        }
        if (value == null) {
            buffer[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(buffer, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // With no old field, the description is inserted just past the name. That position is
            // computed on the flags as they are now, with 0x80 already cleared.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((buffer[start + 1] & 0x40) == 0) {
                    pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
                }
                valuePos = pos;
            }
            // The quarter-page threshold and the 8-byte id size match those used for the name and
            // in create.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(buffer, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                // A move after enlarge is handled as in writeName: valuePos is kept as an offset
                // from start and re-applied to the relocated record.
                if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                    //compute relative offset from start
                    int relative = valuePos - start;
                    //retrieve new buffer, start and end
                    domPage = getPage();
                    buffer = domPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(
                                104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // The relocated slot may be a forwarding stub as well, so it is resolved
                    // again.
                    if (buffer[start] <= -127) {
                        long refps;
                        if (buffer[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        domPage = getPageFromPS(refps);
                        buffer = domPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                        offset = getOffset(buffer, slot);
                        start = Page.readUnsignedShort(buffer, offset);
                        end = Page.readUnsignedShort(buffer, offset - 2);
                        assert end > start;
                    }
                    //compute new absolute valuePos
                    valuePos = start + relative;
                }
            }
            packInt(buffer, valuePos, stringlength);
            valuePos += stringlengthlength;
            // A Big String id is only stored when a new Big String is created; repackBigString
            // keeps the id already in the slot.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    //set up a Big String and get it's id
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    //store the Big String id in this object
                    setBigStringId(domPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                // Deleting the old Big String comes before the inline write, and the buffer is
                // fetched again between the two steps.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    buffer = domPage.getDataReadWrite();
                }
                Page.writeString(buffer, valuePos, value);
            }
        }
    }

    /**
     * The checked public write; a null value removes the description and frees any Big String it
     * used.
     */
    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    /**
     * Unchecked write used during deserialization.
     */
    private void restoreDescription(String value) {
        writeDescription(value);
    }

    /**
     * Reads the index reference with lock type 0. The rebuild path passes 2 to readIndex instead.
     */
    private IndexBase readIndexNoLock() {
        return readIndex(0);
    }

    /**
     * Skips the name and description, then decodes the packed index reference. Zero means no
     * index. Any other value becomes a signed difference from this object's page-and-slot, and the
     * target page is locked with lockType before the IndexBase is built on it.
     */
    private IndexBase readIndex(int lockType) {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            // The description is skipped only when present; its bytes exist only while 0x80 is
            // clear.
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        long l;
        assert pos < end;
        // The reference is relative to this object's own page-and-slot, even when the record was
        // reached through a forwarding stub.
        l = unpackLong(buffer, pos);
        if (l == 0) {
            return null;
        }
        // getRelDiff reverses the getAbsDiff encoding used in writeIndex, producing the signed
        // distance to add.
        long rd = getRelDiff(l);
        long refId = getPageAndSlot() + rd;
        Page refPage = getPageFromPS(refId);
        int refSlot = getSlotFromPS(refId);
        // The referenced page is locked before the IndexBase wrapper is created, using the type
        // given by the caller.
        refPage.lock(lockType);
        return IndexBase.newIndexBase(refPage, refSlot);
    }

    /**
     * The checked public read; the referenced page is locked with type 0.
     */
    @Override
    public IndexBase getIndexBase() {
        checkReadAuthority();
        return readIndexNoLock();
    }

    /**
     * Unchecked read used by addAllReferences.
     */
    private IndexBase readIndexPlain() {
        return readIndexNoLock();
    }

    /**
     * Used for rebuilds. It skips the authority check and locks the index page with type 2.
     */
    @Override
    IndexBase getIndexBaseForRebuild() {
        return readIndex(2);
    }

    /**
     * Stores a reference to value as a packed difference from this object's page-and-slot, or 0
     * for null. The slot is resized by the change in packed size.
     */
    private void writeIndex(IndexBase value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //index
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        // The index reference is the first fixed field after the optional strings, so only the
        // name and description have to be skipped.
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the byte count of the current packed long, read from the bytes themselves.
        oldlen = packedLongLen(buffer, valuePos);
        long l;
        if (value == null) {
            l = 0;
        } else {
            // A real target never has a difference of 0, because 0 encodes null. getAbsDiff turns
            // the signed difference into the stored form that getRelDiff reverses; a target at
            // page-and-slot P+5 relative to this object's P stores getAbsDiff(5).
            long rd = value.getPageAndSlot() - getPageAndSlot();
            assert rd != 0 : rd;
            l = getAbsDiff(rd);
        }
        // Packed longs vary in length, so a more distant target may need more bytes and shift
        // every later field.
        int len = packedLongLen(l);
        if (len < oldlen) {
            shrinkObject(buffer, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // A move is handled as in the string writers: valuePos is rebuilt from its offset
            // relative to start after the new record is resolved.
            if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                //compute relative offset from start
                int relative = valuePos - start;
                //retrieve new buffer, start and end
                domPage = getPage();
                buffer = domPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buffer, slot);
                start = Page.readUnsignedShort(buffer, offset);
                end = Page.readUnsignedShort(buffer, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buffer[start] <= -127) {
                    long refps;
                    if (buffer[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    domPage = getPageFromPS(refps);
                    buffer = domPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    assert end > start;
                }
                //compute new absolute valuePos
                valuePos = start + relative;
            }
        }
        // The packed value is written only after the field has the exact size it needs.
        packLong(buffer, valuePos, l);
    }

    /**
     * Package-level checked write of the index reference.
     */
    @Override
    void setIndex(IndexBase value) {
        checkWriteAuthority();
        writeIndex(value);
    }

    /**
     * The owner reference is the second packed long, after the index reference. It decodes in the
     * same relative form and is returned as a node for the referenced slot, or null for 0.
     */
    private SegmentBackedNode readOwner() {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        // Only the index reference's packed size is needed to step past it; its value is not
        // decoded.
        long l;
        assert pos < end;
        l = unpackLong(buffer, pos);
        if (l == 0) {
            return null;
        }
        long rd = getRelDiff(l);
        long refId = getPageAndSlot() + rd;
        Page refPage = getPageFromPS(refId);
        int refSlot = getSlotFromPS(refId);
        return SegmentBackedNode.forSlot(refPage, refSlot);
    }

    /**
     * Checked public read of the stored owner reference.
     */
    @Override
    public SegmentBackedNode getOwnerNode()
    {
        checkReadAuthority();
        return readOwner();
    }
    /**
     * Unchecked read used when collecting references.
     */
    private SegmentBackedNode readOwnerUnchecked()
    {
      return readOwner();
    }

    /**
     * Uses the same encoding and resizing as writeIndex, applied to the packed long after the
     * index reference.
     */
    private void writeOwner(SegmentBackedNode value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //owner
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        valuePos = pos;
        assert valuePos < end;
        // The current size of the owner field decides whether the slot shrinks, grows or stays the
        // same.
        oldlen = packedLongLen(buffer, valuePos);
        long l;
        if (value == null) {
            l = 0;
        } else {
            // Same rule as writeIndex: a non-null owner must sit at a different page-and-slot than
            // this object, since a difference of 0 would read back as null.
            long rd = value.getPageAndSlot() - getPageAndSlot();
            assert rd != 0 : rd;
            l = getAbsDiff(rd);
        }
        int len = packedLongLen(l);
        if (len < oldlen) {
            shrinkObject(buffer, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                //compute relative offset from start
                int relative = valuePos - start;
                //retrieve new buffer, start and end
                domPage = getPage();
                buffer = domPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buffer, slot);
                start = Page.readUnsignedShort(buffer, offset);
                end = Page.readUnsignedShort(buffer, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // A relocated record is resolved through any forwarding stub before valuePos is
                // recomputed.
                if (buffer[start] <= -127) {
                    long refps;
                    if (buffer[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    domPage = getPageFromPS(refps);
                    buffer = domPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    assert end > start;
                }
                //compute new absolute valuePos
                valuePos = start + relative;
            }
        }
        packLong(buffer, valuePos, l);
    }
    /**
     * Stores value as the owner reference under a write-authority check; passing null writes 0,
     * which readOwner returns as null.
     */
    @Override
    void detach(SegmentBackedNode value)
    {
        checkWriteAuthority();
        writeOwner(value);
    }

    /**
     * The counter is the packed int after the owner reference. It holds the options value passed
     * to create and is returned by getOptionsValue.
     */
    private int readCounter() {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        pos += packedLongLen(buffer, pos);
        int value;
        assert pos < end;
        // Read as a packed int; its size varies with the value, which is why later fields are
        // found by measuring it.
        value = unpackInt(buffer, pos);
        return value;
    }

    /**
     * Checked read of the options counter.
     */
    @Override
    int getOptionsValue() {
        checkReadAuthority();
        return readCounter();
    }

    /**
     * Rewrites the packed counter. The slot grows or shrinks only when the new value packs into a
     * different number of bytes than the old one.
     */
    private void writeCounter(int value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //counter
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        pos += packedLongLen(buffer, pos);
        //counter
        valuePos = pos;
        assert valuePos < end;
        // The old packed size is compared with the new value's packed size to choose shrink,
        // enlarge or an in-place write.
        oldlen = packedIntLen(buffer, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(buffer, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                //compute relative offset from start
                int relative = valuePos - start;
                //retrieve new buffer, start and end
                domPage = getPage();
                buffer = domPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buffer, slot);
                start = Page.readUnsignedShort(buffer, offset);
                end = Page.readUnsignedShort(buffer, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // After a move, the record is resolved again through any forwarding stub.
                if (buffer[start] <= -127) {
                    long refps;
                    if (buffer[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    domPage = getPageFromPS(refps);
                    buffer = domPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    assert end > start;
                }
                //compute new absolute valuePos
                valuePos = start + relative;
            }
        }
        packInt(buffer, valuePos, value);
    }

    /**
     * Used by deserialization to restore the options value without an authority check.
     */
    private void restoreCounter(int value) {
        writeCounter(value);
    }

    /**
     * The head IndexSpec reference follows the counter. 0 decodes as null; any other value is
     * treated as a relative slot address.
     */
    private IndexSpec readRef() {
        checkInterrupt();
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        pos += packedLongLen(buffer, pos);
        //counter
        pos += packedIntLen(buffer, pos);
        long l;
        assert pos < end;
        // Decoded with the same relative scheme as the index and owner references.
        l = unpackLong(buffer, pos);
        if (l == 0) {
            return null;
        }
        long rd = getRelDiff(l);
        long refId = getPageAndSlot() + rd;
        Page refPage = getPageFromPS(refId);
        int refSlot = getSlotFromPS(refId);
        return IndexSpec.forSlot(refPage, refSlot);
    }

    /**
     * Checked read of the head spec reference.
     */
    @Override
    IndexSpec getHeadNode() {
        checkReadAuthority();
        return readRef();
    }
    /**
     * Unchecked read used by addAllReferences.
     */
    private IndexSpec readRefUnchecked() {
      return readRef();
    }

    /**
     * Uses the same encoding and resizing as writeIndex, applied to the packed long after the
     * counter.
     */
    private void writeRef(IndexSpec value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //ref
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        int pos = start;
        pos += 3;
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        pos += packedLongLen(buffer, pos);
        //counter
        pos += packedIntLen(buffer, pos);
        //ref
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(buffer, valuePos);
        long l;
        if (value == null) {
            l = 0;
        } else {
            // A difference of 0 is reserved for null, so a real spec must be at a different
            // page-and-slot than this object.
            long rd = value.getPageAndSlot() - getPageAndSlot();
            assert rd != 0 : rd;
            l = getAbsDiff(rd);
        }
        int len = packedLongLen(l);
        if (len < oldlen) {
            shrinkObject(buffer, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                //compute relative offset from start
                int relative = valuePos - start;
                //retrieve new buffer, start and end
                domPage = getPage();
                buffer = domPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buffer, slot);
                start = Page.readUnsignedShort(buffer, offset);
                end = Page.readUnsignedShort(buffer, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (buffer[start] <= -127) {
                    long refps;
                    if (buffer[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    domPage = getPageFromPS(refps);
                    buffer = domPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    assert end > start;
                }
                //compute new absolute valuePos
                valuePos = start + relative;
            }
        }
        packLong(buffer, valuePos, l);
    }

    void setRef(IndexSpec value) {
        checkWriteAuthority();
        writeRef(value);
    }

    /**
     * Used by DeserializeTail once the referenced spec has its final slot.
     */
    private void restoreRef(IndexSpec value) {
        writeRef(value);
    }

    /**
     * Replaces the trailing label, the field that create fills from the serialized configuration.
     * Unlike the name and description it has no length prefix; its length is the slot end minus
     * its start, so it must remain the last field.
     */
    private void writeLabel(java.lang.String value) {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        //label
        int oldlen = 0;
        int valuePos = 0; //in case of no old value or empty value
        long wasBigString = 0;
        // An absent label has no bytes. Clearing 0x20 here is undone below when value is null.
        if ((buffer[start + 1] & 0x20) != 0) {
            buffer[start + 1] &= ~0x20;
        } else {
            int pos = start;
            pos += 3;
            if ((buffer[start + 1] & 0x40) == 0) {
                pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
            }
            //description
            if ((buffer[start + 1] & 0x80) == 0) {
                pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
            }
            //index
            pos += packedLongLen(buffer, pos);
            //owner
            pos += packedLongLen(buffer, pos);
            //counter
            pos += packedIntLen(buffer, pos);
            //ref
            pos += packedLongLen(buffer, pos);
            valuePos = pos;
            // The label's length is whatever remains of the slot. For example, a label starting at
            // byte 40 of a slot ending at 52 is 12 bytes long.
            int stringlength = end - valuePos;
            int stringstart = valuePos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(buffer, stringstart);
            }
        }
        if (value == null) {
            buffer[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(buffer, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // With no old label, the insertion point is just past the spec reference, found by
            // skipping every earlier field.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((buffer[start + 1] & 0x40) == 0) {
                    pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
                }
                //description
                if ((buffer[start + 1] & 0x80) == 0) {
                    pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
                }
                //index
                pos += packedLongLen(buffer, pos);
                //owner
                pos += packedLongLen(buffer, pos);
                //counter
                pos += packedIntLen(buffer, pos);
                //ref
                pos += packedLongLen(buffer, pos);
                valuePos = pos;
            }
            // No prefix is added to len, so the resize covers only the string bytes or the 8-byte
            // id.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // Because the label is last, shrinking or growing here moves no other field.
            if (len < oldlen) {
                shrinkObject(buffer, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(buffer, slot, valuePos, len - oldlen)) {
                    //compute relative offset from start
                    int relative = valuePos - start;
                    //retrieve new buffer, start and end
                    domPage = getPage();
                    buffer = domPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buffer, slot);
                    start = Page.readUnsignedShort(buffer, offset);
                    end = Page.readUnsignedShort(buffer, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(
                                104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // The relocated record may be a forwarding stub, so it is resolved again
                    // before valuePos is rebuilt.
                    if (buffer[start] <= -127) {
                        long refps;
                        if (buffer[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        domPage = getPageFromPS(refps);
                        buffer = domPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(buffer, 27) : slot;
                        offset = getOffset(buffer, slot);
                        start = Page.readUnsignedShort(buffer, offset);
                        end = Page.readUnsignedShort(buffer, offset - 2);
                        assert end > start;
                    }
                    //compute new absolute valuePos
                    valuePos = start + relative;
                }
            }
            // Big String handling matches the other string writers: an old id is reused by
            // repacking, otherwise a new id is written at valuePos.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    //set up a Big String and get it's id
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    //store the Big String id in this object
                    setBigStringId(domPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    buffer = domPage.getDataReadWrite();
                }
                Page.writeString(buffer, valuePos, value);
            }
        }
    }

    /**
     * Unchecked write used by DeserializeTail.
     */
    private void restoreLabel(String value) {
        writeLabel(value);
    }

    /**
     * Walks every string field and deletes any Big String it points to. The name, description and
     * label are each checked for a zero first byte with a nonzero length. Inline strings and the
     * slot bytes themselves are left alone.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page domPage = getPage();
        byte[] buffer = domPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        int end = Page.readUnsignedShort(buffer, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (buffer[start] <= -127) {
            long refps;
            if (buffer[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
            } else {
                refps = getForwardedOid();
            }
            domPage = getPageFromPS(refps);
            buffer = domPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(buffer, 27) : slot;
            offset = getOffset(buffer, slot);
            start = Page.readUnsignedShort(buffer, offset);
            end = Page.readUnsignedShort(buffer, offset - 2);
            assert end > start;
        }
        // The walk must follow the field order exactly, because each field's start depends on the
        // sizes of all earlier fields.
        int pos = start + 3;
        //name
        if ((buffer[start + 1] & 0x40) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(buffer, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(buffer, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // The name flag is tested twice: once to find a Big String, and again to step past the
        // field before reaching the description.
        if ((buffer[start + 1] & 0x40) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //description
        if ((buffer[start + 1] & 0x80) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(buffer, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(buffer, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((buffer[start + 1] & 0x80) == 0) {
            pos += packedIntLen(buffer, pos) + unpackInt(buffer, pos);
        }
        //index
        pos += packedLongLen(buffer, pos);
        //owner
        pos += packedLongLen(buffer, pos);
        //counter
        pos += packedIntLen(buffer, pos);
        //ref
        pos += packedLongLen(buffer, pos);
        //label
        if ((buffer[start + 1] & 0x20) == 0) {
            // The label has no prefix, so its length is taken from the slot end rather than read
            // from the bytes.
            int stringstart = pos;
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if (buffer[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(buffer, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Calls prepareClone on the source page, then returns a view of the same page id and slot
     * fetched from the target session.
     */
    @Override
    public PathValueIndex cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.prepareClone();
        Page clonePage = session.getPage(origPage.getPageId());
        return new PathValueIndex(clonePage, getSlot());
    }

    /**
     * Writes this record's fields to the stream and returns a chain of follow-up steps for the
     * parts that must come later.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        // The three flag bytes go out first, so the reader knows which optional fields follow.
        int flag0 = data[pos];
        serializer.writeByte((byte) flag0);
        pos++;
        int flag1 = data[pos];
        serializer.writeByte((byte) flag1);
        pos++;
        int flag2 = data[pos];
        serializer.writeByte((byte) flag2);
        pos++;
        //name
        if ((data[start + 1] & 0x40) == 0) {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            // Big Strings are serialized from their contents through serializeBigString rather
            // than as their id. Inline strings are copied as their encoded bytes.
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeStringBytes(data, pos, len);
            }
            pos += len;
        }
        //description
        if ((data[start + 1] & 0x80) == 0) {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeStringBytes(data, pos, len);
            }
            pos += len;
        }
        //indexImpl
        long encoded = unpackLong(data, pos);
        // The index reference and the domContext (owner) reference are stepped over and not
        // written to the stream; deserializeFields does not expect them either.
        pos += packedLongLen(encoded);
        //domContext
        encoded = unpackLong(data, pos);
        pos += packedLongLen(encoded);
        //optionsInternal
        assert pos < end;
        // The counter's packed bytes are copied as they are, without decoding.
        int len = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        //specListHead
        long encodedRef = unpackLong(data, pos);
        // The spec reference is resolved to an object here, so it can be serialized as a step of
        // its own.
        pos += packedLongLen(encodedRef);
        IndexSpec ref;
        // A stored 0 means no spec; a null ref is still handed to SerializeObjectStep.
        if (encodedRef == 0) {
            ref = null;
        } else {
            long rd = getRelDiff(encodedRef);
            long refId = getPageAndSlot() + rd;
            Page refPage = getPageFromPS(refId);
            int refSlot = getSlotFromPS(refId);
            ref = IndexSpec.forSlot(refPage, refSlot);
        }
        //enqueue
        stack = new SerializeTail(slotpage, start, end, pos, stack);
        // The returned head is the reference's step, with the label tail linked after it. This
        // matches the order deserializeFields reads: the spec object first, then the label.
        stack = new SerializeObjectStep(ref, stack);
        return stack;
    }

    /**
     * A deferred step that writes the label after the referenced IndexSpec, then runs
     * serializePostProcess. Its freeSpace starts at the label's first byte.
     */
    private class SerializeTail extends SlotPageStep {

        SerializeTail(Page slotPage, int start, int end, int freeSpace, WriteTask next) {
            super(slotPage, start, end, freeSpace, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The page data is fetched again when the step runs, using the page and bounds
            // captured in serializeFields.
            byte[] data = slotPage.getDataReadOnly();
            //label
            if ((data[start + 1] & 0x20) == 0) {
                // The label length is the distance from freeSpace to the captured slot end, the
                // same rule writeLabel uses.
                int len = end - freeSpace;
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = IndexRecord.getBigStringId(data, freeSpace);
                    IndexRecord.serializeBigString(serializer, IndexRecord.this.getSession(), stringId);
                } else {
                    serializer.writeStringBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            // Post-processing runs only after the last field has been written.
            IndexRecord.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds a record from the stream in the order serializeFields wrote it: flags, name,
     * description, counter, spec object and label.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Exactly three flag bytes, the same count create writes and serializeFields emits.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        //allocate object
        Session session = deserializer.getSession();
        // The slot is first allocated at a minimum size: 3 flag bytes, one byte per present string
        // length field, and one per packed attribute. With name and description both present that
        // is 3 + 1 + 1 + 4 = 9 bytes; the restore calls then enlarge it as values are written.
        int len = 3; //minimum of the flags
        if ((flags[1] & 0x40) == 0) //name
        {
            len += 1; //minimum length of the length field
        }
        if ((flags[1] & 0x80) == 0) //description
        {
            len += 1; //minimum length of the length field
        }
        len += 1; //minimum length of the indexImpl attribute
        len += 1; //minimum length of the domContext attribute
        len += 1; //minimum length of the optionsInternal attribute
        len += 1; //minimum length of the specListHead attribute
        StoredObject owner = deserializer.peekOwner();
        // The new slot is allocated with the page id of the owner that peekOwner returns.
        long posandid = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, posandid);
        int slot = getSlotFromPS(posandid);
        byte[] buffer = page.getDataReadWrite();
        int offset = getOffset(buffer, slot);
        int start = Page.readUnsignedShort(buffer, offset);
        // The flags are copied first so the restore calls below find the right fields present or
        // absent.
        for (int i = 0; i < numflags; i++) {
            buffer[start + i] = flags[i];
        }
        // Binding this object to the new slot must precede the restore calls, which all locate the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);
        //name
        if ((flags[1] & 0x40) == 0) {
            // restoreName goes through writeName. Because flag 0x40 is clear, writeName treats the
            // byte reserved at start+3 as the existing length field and enlarges from there.
            java.lang.String value = deserializer.readString();
            restoreName(value);
        }
        //description
        if ((flags[1] & 0x80) == 0) {
            // Restored after the name, so the name is already in place when the description's
            // position is computed.
            java.lang.String value = deserializer.readString();
            restoreDescription(value);
        }
        //optionsInternal
        int value = deserializer.readInt();
        // The counter is read as a plain int and repacked by writeCounter.
        restoreCounter(value);
        //specListHead
        int type = deserializer.readByte();
        // A type byte of -128 means there is no spec reference. Otherwise an IndexSpec of that
        // type is created and filled by its own step before the tail restores the reference and
        // the label.
        if (type == -128) {
            stack = new DeserializeTail(null, flags, stack);
        } else {
            IndexSpec ref = IndexSpec.newInstance(null, 0, type);
            stack = new DeserializeTail(ref, flags, stack);
            stack = new DeserializeObjectStep(ref, stack);
        }
        return stack;
    }

    /**
     * Runs after the referenced IndexSpec has been read, so the relative reference can be computed
     * from its final page and slot. It then reads the label when flag 0x20 was clear.
     */
    private class DeserializeTail extends DeserializeStep {

        /**
         * The spec created for this record, or null when the stream held no reference.
         */
        private final IndexSpec pendingRef;
        /**
         * The flag bytes read at the start, kept to decide whether a label follows.
         */
        private final byte[] flags;

        DeserializeTail(IndexSpec value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.pendingRef = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The spec reference is written only now, once the spec has its slot.
            if (pendingRef != null){
                IndexRecord.this.restoreRef(pendingRef);
            }
            //label
            if ((flags[1] & 0x20) == 0) {
                // The label is read last, matching the tail step on the serializing side.
                java.lang.String value = deserializer.readString();
                IndexRecord.this.restoreLabel(value);
            }
            // Post-processing runs after every field has been restored.
            IndexRecord.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Reports the index, owner and spec references for a reachability walk, reading them without
     * authority checks. A null reference is passed to addReference as it is. Other references are
     * added last through addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        IndexBase index = readIndexPlain();
        addReference(seen, objectsToProcess, index);
        SegmentBackedNode owner = readOwnerUnchecked();
        addReference(seen, objectsToProcess, owner);
        IndexSpec ref = readRefUnchecked();
        addReference(seen, objectsToProcess, ref);
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }

}
