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
 * Class for calculating offsets and storage details for VersionLabel objects.
 */
abstract class VersionLabelStore extends StoredObject {

    /**
     * Creates a new VersionLabelStore Object.
     * @param page the page where the object is stored.
     * @param slot the slot of the object in the page.
     */
    VersionLabelStore(Page page, int slot) {
        // The object's bytes are one field type byte followed by the label, which is either packed
        // inline or an 8-byte big-string id.
        super(page, slot);
    }

    /**
     * Instantiates a new VersionLabel Object.
     * @param page the page where the object is stored.
     * @param slot the slot of the object in the page.
     * @return the new VersionLabel Object.
     */
    public static VersionLabel newVersionLabel(Page page, int slot) {
        return new VersionLabel(page, slot);
    }

    /**
     * Instantiates a new VersionLabel Object.
     * @param page the page where the object is stored.
     * @param slot the slot of the object in the page.
     * @param type the type of the object; ignored here.
     * @return the new VersionLabel Object.
     */
    public static VersionLabel newVersionLabel(Page page, int slot, int type) {
        return new VersionLabel(page, slot);
    }

    /** Factory method for creating VersionLabel Object.
      * @param owner the {@link StoredObject} that owns this object
      * @return the new VersionLabel Object.
      */
    public static VersionLabel createVersionLabel(DomBasicLibraryChild owner, String Label) {
        // Size is 1 byte of field type plus the label field. With a page size of 8192, a label
        // that packs to 5000 bytes exceeds 4096, so it goes to a big string and the object is 1 +
        // 8 = 9 bytes.
        Session session = owner.getSession();
        int i = 1;
        int offLabel = i;
        int lngLabel = (Page.encodedLength(Label));
        boolean bigLabel = false;
        if (lngLabel > session.getPageSize()/2) {
            bigLabel = true;
            lngLabel = 8;
        }
        i += lngLabel;
        long ps = allocateObject(session, owner.getPageid(), i);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // The field type byte must stay above -127, because the readers treat a first byte of -127
        // or lower as forwarding.
        data[start] = 127;

        if (bigLabel) {
            long ownerId = owner.getPageid();
            long oid = packBigString(session, ownerId, Label);
            // The writable array is fetched again after packBigString, and the oid is written
            // through that fresh reference.
            data = page.getDataReadWrite();
            setBigStringId(data, start+offLabel, oid);
        } else {
            Page.writeString(data, start+offLabel, Label);
        }

        return new VersionLabel(page, slot);
    }

    /** Returns the owner object of this object. */
    DomBasicLibraryChild getOwnerObject() {
        // The owner is always taken as slot 0 of the owner's page.
        long ownerId = getOwnerId();
        Page page = getSession().getPage(ownerId);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    /** The Label label string. To store strings bigger then pagesize/2
      * we use the BigString mechanism. This is similar to the forwarding
      * mechanism: the indirection is encoded in data[start+index] where the
      * next 8 byte long is a oid :pageid and slot) pointing to
      * the BigString object.
      */
    private String getLabelPrivate() {
        checkInterrupt();
        int start;
        int end;
        int offset;
        int slot;
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        // A slot whose end is not past its start has no room for the type byte and is rejected.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        /* Check forwarding.
     */
        if (data[start] <= -127) {
            // A first byte of -128 holds a relative offset in the next 8 bytes. Any other value of
            // -127 or lower uses getForwardedOid. Every later read then goes to the forwarded page
            // and slot.
            long ps = (data[start] == -128) ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int fs = start;
        int fs_next = end;

        fs++; // Skip field type.
        assert fs <= end;
        assert fs_next <= end;
        // A first label byte of 0 in a non-empty field marks an 8-byte big-string id. An empty
        // label takes the inline path.
        if (data[fs] == 0 && fs_next > fs) {
            assert fs_next-fs == 8;
            long oid = getBigStringId(data, fs);
            return unpackBigString(getSession(), oid);
        } else {
            return Page.decodeString(data, fs, fs_next);
        }
    }

    /** The Label label string. */
    String getLabel() {
        checkReadAuthority();
        return getLabelPrivate();
    }

    /** The Label label string, without security checks. */
    private String getLabelUnprotected() {
        return getLabelPrivate();
    }

    /** The Label label string. To store strings bigger then pagesize/2
      * we use the BigString mechanism. This is similar to the forwarding
      * mechanism: the indirection is encoded in data[start+index] where the
      * next 8 byte long is a oid :pageid and slot) pointing to
      * the BigString object.
      */
    private void setLabelPrivate(String value) {
        int start;
        int end;
        int offset;
        int slot;
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        /* Check forwarding.
     */
        if (data[start] <= -127) {
            long ps = (data[start] == -128) ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        // The old field length decides whether the object must shrink or grow. A big-string id
        // always counts as 8 bytes.
        int oldlen = 0;
        int fo = 0;
        long was_bigstring = 0;

        int fs = start;
        int fs_next = end;

        fs++; // Skip field type.
        fo = fs;
        int stringlength = fs_next - fo;
        int stringstart = fo;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            was_bigstring = getBigStringId(data, stringstart);
        }


        int len = Page.encodedLength(value);
        boolean isbigstring = false;
        if (len > getPageSize()/2) {
            isbigstring = true;
            len = 8;
        }
        // Only the size difference is applied. For example, going from an 8-byte big-string id to
        // a label that packs to 5 bytes shrinks the object by 3.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result means the object moved. The slot and any forwarding are resolved
            // again, and the label offset is kept relative to the new start, which is always 1
            // past it.
            if (enlarge(data, slot, fo, len - oldlen)) {
                int startIfMoved = start;
                int relative = fo - startIfMoved;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

                /* Check forwarding.
       */
                if (data[start] <= -127) {
                    long ps = (data[start] == -128) ?
                        getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start+relative;
            }
        }

        // An existing big string is repacked in place, so its id in the object stays unchanged.
        // Only a label that was inline before gets a new big string and has its id written.
        if (isbigstring) {
            if (was_bigstring != 0) {
                repackBigString(getSession(), getOwnerId(), was_bigstring, value);
            } else {
                long oid = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fo, oid);
            }
        } else {
            // A label that shrinks below the threshold frees its old big string before being
            // packed inline. The array is then fetched again for the write.
            if (was_bigstring != 0) {
                deleteBigString(getSession(), getOwnerId(), was_bigstring);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    /** The Label label string. */
    void setLabel(String value) {
        checkWriteAuthority();
        setLabelPrivate(value);
    }

    /** The Label label string, without security checks. */
    private void setLabelUnprotected(String value) {
        setLabelPrivate(value);
    }

    /**
     * Deletes any bigstrings in the current object (see also {@link StoredObject#deleteAnyBigStrings() }).
     */
    @Override
    protected void deleteAnyBigStrings() {
        int start;
        int end;
        int offset;
        int slot;
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        /* Check forwarding.
     */
        if (data[start] <= -127) {
            long ps = (data[start] == -128) ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int fs = start;
        int fs_next = end;

        // Only a label stored as a big-string id owns separate storage, so only that case deletes
        // anything.
        int stringstart = fs+1;
        int stringlength = fs_next - stringstart;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long oid = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), oid);
        }
    }

    @Override
    public VersionLabel cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is flushed first so the copy read through the other session sees this session's
        // pending writes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new VersionLabel(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,
                                                     SerialFrame stack) throws IOException {
        int start;
        int end;
        int offset;
        int slot;
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        /* Check forwarding.
     */
        if (data[start] <= -127) {
            long ps = (data[start] == -128) ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(ps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int fs = start;
        int fs_next = end;
        // The field type byte is written first, then the label. deserializeFields reads them back
        // in that same order.
        int value = data[fs];
        serializer.writeByte((byte)value);
        fs++;

        int len = fs_next - fs;
        assert fs <= end;
        if (data[fs] == 0 && len > 0) {
            assert len == 8;
            long oid = getBigStringId(data, fs);
            // A big string is serialized as its text rather than its id, so the copy does not
            // share storage with the source.
            serializeBigString(serializer, getSession(), oid);
        } else {
            serializer.writeUtf8Bytes(data, fs, len);
        }

        fs += len;

        this.serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,
                                                         DeserializeStep stack) throws IOException {
        // This one byte is the field type written by serializeFields.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i=0; i<numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();
        int len = 1;
        StoredObject owner = deserializer.currentOwner();
        // The object starts with room only for the type byte. setLabelUnprotected enlarges it to
        // fit the label.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        for (int i=0; i<numflags; i++) {
            data[start+i] = flags[i];
        }

        /* Initialize the object and make it stick.
     */
        this.setPageAndSlot(page, slot);
        String field = deserializer.readString();
        // The unprotected setter skips the write authority check.
        setLabelUnprotected(field);

        this.deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> result,
                                 Collection<StoredObject> todo) {
        addNonXodObjectReferences(result, todo);
    }
}
