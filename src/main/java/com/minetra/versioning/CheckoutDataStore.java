/*
 * Stores one checkout record as a variable-length byte record in a page slot, and reads and
 * rewrites its fields in place. Every record starts with a flags byte whose 0x40, 0x20 and 0x10
 * bits mark Node, MetadataKey and NextCheckoutData as absent. The packed fields follow in the
 * layout order, so each accessor finds a field by skipping the packed fields before it. Each
 * accessor first resolves the slot, following a redirect stub when there is one, and setters
 * shrink or enlarge the record when a new value packs to a different width. Node and
 * NextCheckoutData are stored as packed differences from this record's own page-and-slot, and
 * NextCheckoutData chains records into a list that serialization and deserialization walk through
 * stacked continuation steps.
 */
package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * type StoredObject {
 * flags 
 * packedspace3 - Type 
 * packedlong - Id 
 * if(!(flags & 0x40)) {
 * packedlong - Node 
 * }if(!(flags & 0x20)) {
 * String - MetadataKey 
 * }packedspace3 - CheckedOutByUserId 
 * packedlong - CheckedOutDate 
 * if(!(flags & 0x10)) {
 * CheckoutData - NextCheckoutData
 * }
 * }
 */
abstract class CheckoutDataStore extends com.minetra.core.StoredObject {
    
    /**
     * Wraps an existing slot. The record's bytes are located lazily, by each accessor, through
     * getPage and getSlot, so a view stays usable after the record's bytes move within its page.
     */
    CheckoutDataStore(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Creates a CheckoutData for the given page and slot. This does not allocate a persistent
     * object in the database; use createCheckoutData() for that.
     */
    public static CheckoutData newCheckoutData(com.minetra.kernel.Page page, int slot) {
        return new CheckoutData(page, slot);
    }

    /**
     * Internal method used by the deserialization process.
     */
    public static CheckoutData newCheckoutData(com.minetra.kernel.Page page, int slot, int type) {
        // The type argument is ignored, so this returns the same kind of view as the two-argument
        // form. deserializeFields calls it with a null page, so the view has no slot until its own
        // fields are read.
        return new CheckoutData(page, slot);
    }
    
        /**
         * Allocates and fills a new record in one pass. It sums the packed width of each field to
         * get each field's offset from the record start, allocates exactly that many bytes using
         * the owner's page id, and then packs every value at its offset. For example, say Type and
         * CheckedOutByUserId pack to 1 byte, Id and CheckedOutDate to 2, and the key encodes to 2
         * bytes with a 1-byte prefix. The fields then start at 1, 2, 4 (prefix), 5, 7 and 8, and
         * len is 10.
         */
        public static CheckoutData createCheckoutData(
            com.minetra.dom.DomBasicLibraryChild owner, 
			int Type, 
			long Id, 
			String MetadataKey, 
			int CheckedOutByUserId, 
			long CheckedOutDate) {
        Session session = owner.getSession();
        // Offset 0 holds the flags byte, so the first packed field starts at 1.
        int len = 1;
        int offsetType = len;
        len += packedIntLen(Type);
        int offsetId = len;
        len += packedLongLen(Id);
        // Node takes no bytes here, because new records never carry one, so its offset is just the
        // current length.
        int offsetNode = len;
        int offsetMetadataKey = len;
        int lengthMetadataKey = 0;
        boolean bigMetadataKey = false;
        // The length prefix sits where Node would have been. When MetadataKey is null, both key
        // offsets stay at this position and no bytes are reserved, so CheckedOutByUserId follows
        // Id directly.
        int offsetlengthMetadataKey = len;
        if(MetadataKey!=null) {
            lengthMetadataKey = Page.encodedLength(MetadataKey);
            // A key whose encoding exceeds half a page is stored out of line, and the record keeps
            // only an 8-byte string id. With a 4096-byte page, a 2049-byte encoding takes this
            // path and a 2048-byte one does not.
            if(lengthMetadataKey>session.getPageSize()/2) {
                bigMetadataKey = true;
                lengthMetadataKey = 8;
            }
            // The prefix width depends on the value it holds, so it is measured after
            // lengthMetadataKey may have been replaced by 8.
            len += packedIntLen(lengthMetadataKey);
            offsetMetadataKey = len;
            len += lengthMetadataKey;
        }
        int offsetCheckedOutByUserId = len;
        len += packedIntLen(CheckedOutByUserId);
        int offsetCheckedOutDate = len;
        len += packedLongLen(CheckedOutDate);
        int offsetNextCheckoutData = len;
        // allocateObject returns one combined page-and-slot value. The page and the slot are split
        // out of it, and the slot table entry then gives the record's start offset inside the page
        // buffer.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags byte starts from 0x0f, and absence bits are OR-ed in below. No bit above 0x40
        // is ever set, so the byte stays non-negative and is never mistaken for the Byte.MIN_VALUE
        // or Byte.MIN_VALUE+1 redirect markers that the accessors test for.
        data[start] = (byte)0x0f;
        packInt(data, start+offsetType, Type);
        packLong(data, start+offsetId, Id);
        // Node is marked absent unconditionally, matching the zero bytes reserved for it above.
        data[start] |= 0x40;
        if(MetadataKey==null)
            data[start] |= 0x20;
        else {
            // The prefix holds the inline byte count, or 8 when the key goes out of line.
            packInt(data, start+offsetlengthMetadataKey, lengthMetadataKey);
            if(bigMetadataKey) {
                long ownerId = owner.getPageid();
                // The text is stored elsewhere under the owner's page id. The page buffer is then
                // fetched again before the 8-byte id is written into the record at the key's
                // offset.
                long stringId = packBigString(session, ownerId, MetadataKey);
                data = page.getDataReadWrite();
                setBigStringId(data, start+offsetMetadataKey, stringId);
            } else {
                Page.writeString(data, start+offsetMetadataKey, MetadataKey);
            }
        }
        packInt(data, start+offsetCheckedOutByUserId, CheckedOutByUserId);
        packLong(data, start+offsetCheckedOutDate, CheckedOutDate);
        // NextCheckoutData is marked absent; links are added afterwards through
        // setNextCheckoutData, which inserts the bytes for it.
        data[start] |= 0x10;
        return new CheckoutData(page, slot);
    }

    
    
    /**
     * Looks up the page whose id getOwnerId returns and gives a DomBasicLibraryChild view of slot
     * 0 on that page.
     */
    DomBasicLibraryChild getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    

    
    

    
    

    
    

    
    

    
    

    
    

    
    

    
    

    
        /**
         * Reads Type, the first packed field after the flags byte. Like every accessor here, it
         * first locates the record. The slot table entry at offset gives start and the entry two
         * bytes before it gives end, and an empty or inverted range means the object is gone, so
         * OBJECT_DEAD is thrown with the class name, page id and slot.
         */
        private int getTypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // A flags byte of Byte.MIN_VALUE or Byte.MIN_VALUE+1 means this slot holds only a
        // redirect. With Byte.MIN_VALUE the target is this view's page-and-slot plus a relative
        // difference packed right after the marker; otherwise getForwardedOid supplies it. From
        // then on, start, end and data all refer to the target slot.
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        // Skips the flags byte. Type is never optional, so no flag needs checking before reading
        // it.
        int pos = start;
        ++pos;
        assert pos<end;
        return unpackInt(data, pos);
    }
    
    /**
     * Checks read authority before any page is read, then delegates. The Unprotected variant skips
     * only this check and reads the same bytes.
     */
    int getType() {
        checkReadAuthority();
        return getTypePrivate();
    }

    /** 
     * This is like getType() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private int getTypeUnprotected() {
        return getTypePrivate();
    }

    /**
     * Rewrites Type in place. The old packed width is measured at the field, and the record is
     * shrunk or enlarged by the difference, so every later field keeps its order and can still be
     * found by walking. For example, if the old value packed into 1 byte and the new one needs 3,
     * enlarge opens 2 bytes at fieldPos before packInt writes all 3.
     */
    private void setTypePrivate(final int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        int pos = start;
        ++pos;
        fieldPos = pos;
        assert fieldPos<end;
        oldlen = packedIntLen(data, fieldPos);

        int len = packedIntLen(value);
        // Shrinking removes the surplus bytes at fieldPos within the same buffer, so fieldPos
        // still points at the field afterwards.
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            // When enlarge returns true, data, slot and start can no longer be relied on. The
            // record is therefore resolved again from scratch, including any new redirect, and
            // fieldPos is rebuilt from its distance to the old start.
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                // The field's distance from the record start does not change when the record
                // moves, which is why it is saved before re-resolving.
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        // At this point fieldPos has exactly len bytes available, whether the width shrank, grew
        // or stayed the same.
        packInt(data, fieldPos, value);        
    }

    /**
     * Write authority is checked before any byte changes; setTypeUnprotected skips only this
     * check.
     */
    private void setType(final int value) {
        checkWriteAuthority();
        setTypePrivate(value);
    }

    /** 
     * This is like setType() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setTypeUnprotected(final int value) {
        setTypePrivate(value);
    }
    
    /**
     * Reads Id, which follows Type. Type's packed width is measured in place to find where Id
     * begins, since that width varies with the stored value.
     */
    private long getIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        assert pos<end;
        return unpackLong(data, pos);
    }
    
    /**
     * Read-authority wrapper over getIdPrivate; it runs the check before the record is located.
     */
    long getId() {
        checkReadAuthority();
        return getIdPrivate();
    }

    /** 
     * This is like getId() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private long getIdUnprotected() {
        return getIdPrivate();
    }

    /**
     * Rewrites Id with the same resize-then-pack steps as setTypePrivate. Only the field position
     * differs: one packed Type past the flags byte, measured with packedLongLen for the old width.
     */
    private void setIdPrivate(final long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        fieldPos = pos;
        assert fieldPos<end;
        oldlen = packedLongLen(data, fieldPos);

        int len = packedLongLen(value);
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        packLong(data, fieldPos, value);        
    }

    private void setId(final long value) {
        checkWriteAuthority();
        setIdPrivate(value);
    }

    /** 
     * This is like setId() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setIdUnprotected(final long value) {
        setIdPrivate(value);
    }
    
    /**
     * Returns the linked DomNode, or null when the 0x40 bit marks it absent. The stored value is a
     * packed difference between the node's page-and-slot and this record's own. For example, if
     * getRelDiff turns the stored value into 5, the node is at this record's page-and-slot plus 5,
     * which is then split into a page and a slot.
     */
    private DomNode getNodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        // An absent Node has no bytes. Returning here keeps the walk from reading MetadataKey or
        // CheckedOutByUserId bytes as a link.
        if((data[start]&0x40)!=0) return null;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos<end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        // The base is this view's own page-and-slot, not a redirect target. This matches the way
        // setNodePrivate computes the difference, so the two sides agree even when the record is
        // redirected.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    
    /**
     * Read-authority wrapper; it returns null, not a view, when the record has no Node.
     */
    DomNode getNode() {
        checkReadAuthority();
        return getNodePrivate();
    }

    /** 
     * This is like getNode() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private DomNode getNodeUnprotected() {
        return getNodePrivate();
    }

    /**
     * Links or unlinks a DomNode. If the 0x40 bit was set, it is cleared first, and fieldPos and
     * oldlen stay 0, meaning the field has no bytes yet. A null value then sets the bit again and
     * removes any old bytes, so passing null for an already absent Node leaves the record as it
     * was.
     */
    private void setNodePrivate(final DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        if((data[start]&0x40)!=0)
            data[start] &= ~0x40;
        else {
            int pos = start;
            ++pos;
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            fieldPos = pos;
            assert fieldPos<end;
            oldlen = packedLongLen(data, fieldPos);
        }
        if(value==null) {
            int pos = start;
            data[pos] |= 0x40;
            if(oldlen!=0)
                shrinkObject(data, slot, fieldPos, oldlen);
            return;
        }
        // The target is stored as a difference from this record. A zero difference would make the
        // record point at itself, which the assertion rules out.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff!=0 : diff;
        long d = getAbsDiff(diff);
        // fieldPos 0 means the field was absent. Its place is right after Id, and because oldlen
        // is 0, enlarge inserts all len bytes there.
        if(fieldPos==0) {
            int pos = start;
            ++pos;
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            fieldPos = pos;
        }

        int len = packedLongLen(d);
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        packLong(data, fieldPos, d);        
    }

    /**
     * Write authority is checked first; deserialization and internal paths use setNodeUnprotected
     * instead.
     */
    void setNode(final DomNode value) {
        checkWriteAuthority();
        setNodePrivate(value);
    }

    /** 
     * This is like setNode() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setNodeUnprotected(final DomNode value) {
        setNodePrivate(value);
    }
    
    /**
     * Returns MetadataKey, or null when the 0x20 bit is set. After Type, Id and any Node are
     * skipped, a packed length prefix gives the byte count of the stored text.
     */
    private String getMetadataKeyPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        if((data[start]&0x20)!=0) return null;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        assert pos<end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos<=end;
        assert stringend<=end;
        // A zero first byte with a nonzero length marks an out-of-line string: the 8 bytes hold a
        // big-string id, and the text is loaded through unpackBigString. Otherwise the bytes from
        // pos up to stringend are decoded directly, and a zero length decodes as an empty range.
        if(data[pos]==0 && stringend>pos) {
            assert stringend - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
         } else {
            return Page.decodeString(data, pos, stringend);
        }
    }
    
    /**
     * Read-authority wrapper. A null result means the absence bit is set, not that the key is
     * empty.
     */
    String getMetadataKey() {
        checkReadAuthority();
        return getMetadataKeyPrivate();
    }

    /** 
     * This is like getMetadataKey() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private String getMetadataKeyUnprotected() {
        return getMetadataKeyPrivate();
    }

    /**
     * Replaces MetadataKey, moving it between inline and out-of-line storage as needed. oldlen
     * counts the prefix plus the stored bytes, so the resize compares whole field widths.
     * wasBigString keeps the old out-of-line id, if there is one, so that string can be reused or
     * deleted after the resize.
     */
    private void setMetadataKeyPrivate(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        long wasBigString = 0;
        // Clearing the absence bit first leaves fieldPos at 0. The later branch uses that 0 to
        // find where the field must be inserted.
        if((data[start]&0x20)!=0)
            data[start] &= ~0x20;
        else {
            int pos = start;
            ++pos;
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
            fieldPos = pos;
            assert fieldPos<end;
            int stringlength = unpackInt(data, fieldPos);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart<=end;
            // The same zero-byte test as the getter decides whether the old value is an
            // out-of-line id; its 8 bytes are read before any resize moves them.
            if(data[stringstart]==0 && stringlength>0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // A null value sets the absence bit and removes the old prefix and text, so
        // CheckedOutByUserId moves up to where the key began.
        if(value==null) {
            data[start] |= 0x20;
            if(oldlen!=0)
                shrinkObject(data, slot, fieldPos, oldlen);
        } else {
            if(fieldPos==0) {
                int pos = start;
                ++pos;
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
                fieldPos = pos;
            }
            // The new width is the encoded length, or 8 when the text exceeds half a page, plus
            // the width of the prefix that holds that count.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if(len > getPageSize()/2) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if(len<oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen-len);
            } else if(len>oldlen) {
                if(enlarge(data, slot, fieldPos, len-oldlen)) {
                    int relative = fieldPos-start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    if(data[start]<=Byte.MIN_VALUE+1) {
                        long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                            : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end>start;
                    }
                    fieldPos = start+relative;
                }
            }
            // The prefix is written first, and fieldPos then advances past it so the text or id
            // goes right after.
            packInt(data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            // Out-of-line to out-of-line: both widths are the 8-byte id plus the same prefix, so
            // no resize happened. The id bytes already in the record are left as they are, and
            // repackBigString receives that id. Inline to out-of-line: a new big string is packed,
            // and its id is written after the prefix.
            if(bigString) {
                if(wasBigString!=0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                // Out-of-line to inline: the old big string is deleted, and the buffer is fetched
                // again before the text is written into it.
                if(wasBigString!=0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    private void setMetadataKey(final String value) {
        checkWriteAuthority();
        setMetadataKeyPrivate(value);
    }

    /** 
     * This is like setMetadataKey() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setMetadataKeyUnprotected(final String value) {
        setMetadataKeyPrivate(value);
    }
    
    /**
     * Reads CheckedOutByUserId by skipping Type, Id, Node if present and MetadataKey if present.
     * The key is skipped as its prefix width plus the count the prefix holds, which works for
     * inline text and for an 8-byte id alike.
     */
    private int getCheckedOutByUserIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
        assert pos<end;
        return unpackInt(data, pos);
    }
    
    /**
     * Read-authority wrapper over the walk above.
     */
    int getCheckedOutByUserId() {
        checkReadAuthority();
        return getCheckedOutByUserIdPrivate();
    }

    /** 
     * This is like getCheckedOutByUserId() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private int getCheckedOutByUserIdUnprotected() {
        return getCheckedOutByUserIdPrivate();
    }

    /**
     * Rewrites CheckedOutByUserId with the same resize-then-pack steps. Its position depends on
     * both the 0x40 and the 0x20 bits, so it must be looked up after any change to Node or
     * MetadataKey, never cached from before.
     */
    private void setCheckedOutByUserIdPrivate(final int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
        fieldPos = pos;
        assert fieldPos<end;
        oldlen = packedIntLen(data, fieldPos);

        int len = packedIntLen(value);
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        packInt(data, fieldPos, value);        
    }

    private void setCheckedOutByUserId(final int value) {
        checkWriteAuthority();
        setCheckedOutByUserIdPrivate(value);
    }

    /** 
     * This is like setCheckedOutByUserId() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setCheckedOutByUserIdUnprotected(final int value) {
        setCheckedOutByUserIdPrivate(value);
    }
    
    /**
     * Reads CheckedOutDate, which follows CheckedOutByUserId; the user id is skipped by its own
     * packed width.
     */
    private long getCheckedOutDatePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert pos<end;
        return unpackLong(data, pos);
    }
    
    /**
     * Read-authority wrapper over getCheckedOutDatePrivate.
     */
    long getCheckedOutDate() {
        checkReadAuthority();
        return getCheckedOutDatePrivate();
    }

    /** 
     * This is like getCheckedOutDate() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private long getCheckedOutDateUnprotected() {
        return getCheckedOutDatePrivate();
    }

    /**
     * Rewrites CheckedOutDate. A width change here shifts where NextCheckoutData begins, which is
     * one reason every accessor recomputes positions from the flags on each call.
     */
    private void setCheckedOutDatePrivate(final long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        fieldPos = pos;
        assert fieldPos<end;
        oldlen = packedLongLen(data, fieldPos);

        int len = packedLongLen(value);
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        packLong(data, fieldPos, value);        
    }

    private void setCheckedOutDate(final long value) {
        checkWriteAuthority();
        setCheckedOutDatePrivate(value);
    }

    /** 
     * This is like setCheckedOutDate() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setCheckedOutDateUnprotected(final long value) {
        setCheckedOutDatePrivate(value);
    }
    
    /**
     * Returns the next record in the chain, or null when 0x10 marks the end. The link is the last
     * field and, like Node, a packed difference from this record's page-and-slot, resolved into a
     * page and slot for a new CheckoutData view.
     */
    private CheckoutData getNextCheckoutDataPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        if((data[start]&0x10)!=0) return null;
        int pos = start;
        ++pos;
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
        if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos<end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return CheckoutData.newCheckoutData(idpage, idslot);
    }
    
    /**
     * Read-authority wrapper; following the chain means calling this repeatedly until it returns
     * null.
     */
    CheckoutData getNextCheckoutData() {
        checkReadAuthority();
        return getNextCheckoutDataPrivate();
    }

    /** 
     * This is like getNextCheckoutData() except it doesn't do the check for read authority. 
     * Only use this if you know what you are doing!
     */
    private CheckoutData getNextCheckoutDataUnprotected() {
        return getNextCheckoutDataPrivate();
    }

    /**
     * Sets or clears the chain link, with the same absence-bit handling as setNodePrivate. A link
     * that was absent is inserted after CheckedOutDate with oldlen 0. A null value sets 0x10 and
     * removes any old bytes, which ends the chain at this record.
     */
    private void setNextCheckoutDataPrivate(final CheckoutData value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1))
                : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int oldlen=0;
        int fieldPos=0;
        if((data[start]&0x10)!=0)
            data[start] &= ~0x10;
        else {
            int pos = start;
            ++pos;
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
            if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            fieldPos = pos;
            assert fieldPos<end;
            oldlen = packedLongLen(data, fieldPos);
        }
        if(value==null) {
            int pos = start;
            data[pos] |= 0x10;
            if(oldlen!=0)
                shrinkObject(data, slot, fieldPos, oldlen);
            return;
        }
        // A record pointing at itself would give a zero difference, which the assertion rejects,
        // so a one-record cycle cannot be stored.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff!=0 : diff;
        long d = getAbsDiff(diff);
        if(fieldPos==0) {
            int pos = start;
            ++pos;
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            if((data[start]&0x40)==0) pos += packedLongLen(data, pos);
            if((data[start]&0x20)==0) pos += packedIntLen(data, pos)+unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            fieldPos = pos;
        }

        int len = packedLongLen(d);
        if(len<oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen-len);
        } else if(len>oldlen) {
            if(enlarge(data, slot, fieldPos, len-oldlen)) {
                int relative = fieldPos-start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if(data[start]<=Byte.MIN_VALUE+1) {
                    long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end>start;
                }
                fieldPos = start+relative;
            }
        }
        packLong(data, fieldPos, d);        
    }

    /**
     * Write authority is checked before the link changes. deserialization links through the
     * unprotected variant instead.
     */
    void setNextCheckoutData(final CheckoutData value) {
        checkWriteAuthority();
        setNextCheckoutDataPrivate(value);
    }

    /** 
     * This is like setNextCheckoutData() except it doesn't do the check for write authority. 
     * Only use this if you know what you are doing!
     */
    private void setNextCheckoutDataUnprotected(final CheckoutData value) {
        setNextCheckoutDataPrivate(value);
    }
    
        /**
     * Delete any big strings (like MetadataKey) attached to this object.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Finds MetadataKey and, when it is stored out of line, deletes the big string that it
        // refers to; inline and absent keys need no work. Only read-only page data is taken,
        // because the record's own bytes are left unchanged and still hold the old id afterwards.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }
        int pos = start;
        pos++;
        pos += packedIntLen(data, pos); // Type
        pos += packedLongLen(data, pos); // id
        if((data[start] & 0x40) == 0) pos += packedLongLen(data, pos); // Node
        if((data[start] & 0x20) == 0) {
            int stringstart = pos;
            assert pos<end;
            final int stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart<=end;
            // The same test as the getter: a zero first byte with a nonzero length means the 8
            // bytes are a big-string id.
            if(data[stringstart]==0 && stringlength>0) {
                assert stringlength == 8 : stringlength;
                final long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public CheckoutData cloneObjectTo(Session session) {
        // Flushes this page before the other session fetches the page with the same id. It then
        // returns a view of the same slot in that session.
        final Page origPage = this.getPage();
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        return new CheckoutData(clonePage, getSlot());
    }

    /**
     * Internal method used when an object is serialized.
     */
    @Override
    protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws java.io.IOException {
        // Writes this record's fields to the stream in layout order, copying the packed Type, Id,
        // CheckedOutByUserId and CheckedOutDate bytes as they are. MetadataKey goes out as its
        // inline bytes or through serializeBigString. When a next record exists, a step for it is
        // chained above this record's continuation, and the continuation calls
        // serializePostProcess.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if(data[start]<=Byte.MIN_VALUE+1) {
            long refps = data[start]==Byte.MIN_VALUE ? getPageAndSlot()  + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end>start;
        }

        int pos = start;
        // The flags byte is copied as stored, so its 0x20 and 0x10 bits tell the reader whether a
        // key and a link follow.
        int flagsValue = data[pos];
        // Node is never written out, so the serialized flags mark it absent.
        flagsValue |= 0x40;
        serializer.writeByte((byte) flagsValue); 
        ++pos;
        assert pos<end; 
        int typeLen = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, typeLen); // Type
        pos += typeLen;
        assert pos<end; 
        int idLen = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, idLen); // Id
        pos += idLen;
        // Node's bytes must still be skipped to reach MetadataKey, even though they are not
        // written.
        if((data[start] & 0x40) == 0) { // Node
            long d = unpackLong(data, pos);
            pos += packedLongLen(d);
            // skipped, not serialized
        }
        if((data[start] & 0x20) == 0) {
            assert pos<end; 
            int metadataLen = unpackInt(data, pos);
            pos += packedIntLen(metadataLen);
            assert pos<=end; 
            if(data[pos]==0 && metadataLen>0) {
                assert metadataLen == 8;
                final long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, metadataLen); // MetadataKey
            }
            // pos advances by the stored width, which is 8 for an out-of-line key, not the text
            // length.
            pos += metadataLen;
        }
        assert pos<end; 
        int userIdLen = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, userIdLen); // CheckedOutByUserId
        pos += userIdLen;
        assert pos<end; 
        int dateLen = packedLongLen(data, pos);
        serializer.writeRawBytes(data, pos, dateLen); // CheckedOutDate
        pos += dateLen;
        if((data[start] & 0x10) == 0) {
            long d = unpackLong(data, pos); // NextCheckoutData
            pos += packedLongLen(d);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            CheckoutData nextData = CheckoutData.newCheckoutData(idpage, idslot);
            // When a link exists, the continuation for this record is pushed first and the
            // ObjectSerializeStep for the next record is pushed over it. The new frame is
            // returned, so the caller receives the next record's step at the head of the chain.
            stack = new SerializerContinuationNextCheckoutData(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(nextData, stack);
        } else {
            stack = new SerializerContinuationNextCheckoutData(slotpage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Finishes this record's serialization after the steps chained over it. It keeps the page and
     * the field bounds handed to FieldSerializerContinuation.
     */
    private class SerializerContinuationNextCheckoutData extends FieldSerializerContinuation {
        SerializerContinuationNextCheckoutData(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotpage.getDataReadOnly();
            CheckoutDataStore.this.serializePostProcess(serializer);
            return stack;
        }
    }
    
    /**
     * Internal method used when an object is deserialized.
     */
    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws java.io.IOException {
        // Rebuilds a record from the stream. It reads the flags byte and allocates a small record
        // with one byte per field that the flags mark present. It then copies the flags in and
        // writes each field through the unprotected setters, which grow the record to the real
        // widths. The setters run in layout order, because each finds its field by walking over
        // the ones before it.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for(int i=0; i<numflags; ++i)
            flags[i] = deserializer.readByte();
        
        final Session session = deserializer.getSession();

        // Each present field starts as a 1-byte placeholder. For example, flags with only 0x40 set
        // give 1 + 6 = 7 bytes: flags, Type, Id, MetadataKey, CheckedOutByUserId, CheckedOutDate
        // and NextCheckoutData.
        int len = 1; 
        len += 1; // Type
        len += 1; // Id
        if((flags[0] & 0x40) == 0) len += 1; // Node
        if((flags[0] & 0x20) == 0) len += 1; // MetadataKey
        len += 1; // CheckedOutByUserId
        len += 1; // CheckedOutDate
        if((flags[0] & 0x10) == 0) len += 1; // NextCheckoutData

        final StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for(int i=0; i<numflags; ++i)
            data[start+i] = flags[i];
        
        // Points this view at the new slot before the setters run, since they locate the record
        // through getPage and getSlot.
        setPageAndSlot(page, slot);
        
        // The unprotected setters are used, so no write-authority check applies while the record
        // is being built.
        final int typeValue = deserializer.readInt();
        setTypeUnprotected(typeValue);
        final long idValue = deserializer.readLong();
        setIdUnprotected(idValue);
        // Node is never read: serializeFields always sets 0x40, so the stream carries no Node
        // field.
        if((flags[0] & 0x20) == 0) {
            final String metadataKey = deserializer.readString();
            setMetadataKeyUnprotected(metadataKey);
        }
        final int checkedOutByUserId = deserializer.readInt();
        setCheckedOutByUserIdUnprotected(checkedOutByUserId);
        final long checkedOutDate = deserializer.readLong();
        setCheckedOutDateUnprotected(checkedOutDate);
        if((flags[0] & 0x10) == 0) {
            // A type byte precedes the next record. Byte.MIN_VALUE means none follows, so only the
            // continuation is queued. Any other value creates an unplaced CheckoutData and pushes
            // a step to read it over the continuation that will link it.
            final int type = deserializer.readByte();
            if(type==Byte.MIN_VALUE) {
                stack = new DeserializerContinuationNextCheckoutData(null, flags, stack);
            } else {
                final CheckoutData nextData = CheckoutData.newCheckoutData(null, 0, type);
                stack = new DeserializerContinuationNextCheckoutData(nextData, flags, stack);
                stack = new ObjectDeserializeStep(nextData, stack);
            }
        } else {
            stack = new DeserializerContinuationNextCheckoutData(null, flags, stack);
        }
        return stack;
    }

    /**
     * Runs after the next record, if any, has been read. It links that record through the
     * unprotected setter and finishes with deserializePostProcess.
     */
    private class DeserializerContinuationNextCheckoutData extends DeserializeStep {
        private final CheckoutData value;
        private final byte[] flags;
        DeserializerContinuationNextCheckoutData(CheckoutData value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                                DeserializeStep stack) throws IOException {
            // The value is null when the flags had 0x10 set or the type byte was Byte.MIN_VALUE,
            // and then no link is written.
            if(value != null)
                CheckoutDataStore.this.setNextCheckoutDataUnprotected(value);
            CheckoutDataStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    
    
    

        @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        // Gathers Node and the next chain record as references, read without authority checks.
        // Either can be null when its absence bit is set. Then addNonXodObjectReferences adds the
        // rest.
        final DomNode node = getNodeUnprotected();
        addReference(seen, objectsToProcess, node);
        final CheckoutData nextCheckoutData = getNextCheckoutDataUnprotected();
        addReference(seen, objectsToProcess, nextCheckoutData);
        
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
