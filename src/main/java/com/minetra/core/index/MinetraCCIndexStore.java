/*
 * Keeps the fields of a MinetraCCIndex as packed bytes inside one page slot, and reads or rewrites
 * them in place. Each accessor first resolves the slot, following a forwarding marker to another
 * page and slot when one is present. It then walks from the object start past the fields in front
 * of the one it wants, measuring each from its stored bytes. Setters shrink or enlarge the object
 * at the field when the new encoding has a different length, and look everything up again when
 * enlarge returns true. Authority-checking wrappers call Private workers, and the Unprotected
 * variants skip the check for addAllReferences and deserializeFields.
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
 * Field storage for MinetraCCIndex inside a page slot. The layout is three flag bytes, then
 * keyNodeMap, documentTimeMap and documentKeyMap as packed relative references. After those come
 * nodeFilterClassName as a length-prefixed string, then nameInternal and description as optional
 * length-prefixed strings, then domContext as a packed relative reference. Each field is found by
 * skipping the variable-length fields before it. The order must therefore stay the same in
 * creation, every getter and setter, deleteAnyBigStrings, serializeFields and deserializeFields.
 */
abstract class MinetraCCIndexStore extends MinetraIndexBase {

    /**
     * The base class receives the page and slot. Every accessor below finds the object from these
     * at call time instead of caching offsets, because setters can move bytes or relocate the
     * object.
     */
    MinetraCCIndexStore(Page pg, int sl) {
        super(pg, sl);
    }

    /**
     * Constructs a stub MinetraCCIndex from a page and a slot.
     */
    public static MinetraCCIndex newMinetraCCIndex(Page pg, int sl) {
        return new MinetraCCIndex(pg, sl);
    }

    /**
     * Constructs a stub MinetraCCIndex from a page, a slot, and a hint that is ignored.
     */
    public static MinetraCCIndex newMinetraCCIndex(Page pg, int sl,int hint) {
        return new MinetraCCIndex(pg, sl);
    }

    /**
     * Creates a new, completely initialized instance.
     */
    public static MinetraCCIndex createMinetraCCIndex(DomLibraryChild ownerObject,int Type,String NameInternal,String NodeFilterClassName) {
        // The object is sized before it is allocated. len starts at the three flag bytes and grows
        // by each field's initial encoded size, and the offset_ values record where each field
        // begins, measured from the object start.
        Session session = ownerObject.getSession();
        int len = 3;
        // Each of the three references gets one byte. Creation writes nothing into these bytes,
        // and the getters return null for a reference whose packed value is zero.
        final int offset_keyNodeMap = len++;
        final int offset_documentTimeMap = len++;
        final int offset_documentKeyMap = len++;
        int offset_nodeFilterClassName = len;
        int int_nodeFilterClassName = 0;
        boolean big_nodeFilterClassName = false;
        final int offset_len_nodeFilterClassName = len;
        // A string longer than a quarter of the page is not stored inline; only an 8-byte
        // big-string id follows its length prefix. With a 4096-byte page the limit is 1024, so a
        // value encoding to 1500 bytes takes a prefix plus 8 bytes, while a 300-byte value is
        // stored in full.
        int_nodeFilterClassName = Page.encodedLength(NodeFilterClassName);
        if (int_nodeFilterClassName > session.getPageSize() / 4) {
            big_nodeFilterClassName = true;
            int_nodeFilterClassName = 8; //length of long
        }
        // The length prefix is sized for the value actually stored (8 for a big string). The
        // payload starts after the prefix, so offset_nodeFilterClassName is moved past it, while
        // offset_len_nodeFilterClassName keeps the prefix position.
        len += packedIntLen(int_nodeFilterClassName);
        offset_nodeFilterClassName = len;
        len += int_nodeFilterClassName;
        int offset_nameInternal = len;
        int int_nameInternal = 0;
        boolean big_nameInternal = false;
        final int offset_len_nameInternal = len;
        // A null NameInternal takes no bytes at all. Its absence is recorded below by bit 5 of
        // flag byte 1, not by an empty field, and every reader tests that bit before skipping or
        // reading the field.
        if (NameInternal != null) {
            int_nameInternal = Page.encodedLength(NameInternal);
            if (int_nameInternal > session.getPageSize() / 4) {
                big_nameInternal = true;
                int_nameInternal = 8; //length of long
            }
            len += packedIntLen(int_nameInternal);
            offset_nameInternal = len;
            len += int_nameInternal;
        }
        // Description always starts absent, so it reserves no bytes and its offset equals the
        // start of domContext, which takes one byte like the other references.
        final int offset_description = len;
        final int offset_domContext = len++;
        // allocateObject returns a combined page-and-slot value, which is split into the page and
        // the slot index; the object start is then read from that slot's table entry.
        long ps = allocateObject(session,ownerObject.getPageid(),len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] pagedata = page.getDataReadWrite();
        int slotOffset = getOffset(pagedata,slot);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        /*set _type */
        pagedata[objectOffset + (0)]  = 0;
        // Masking with 0x7F keeps bit 7 of byte 0 clear. A new object's first byte is therefore
        // never 0x80 or 0x81, the only signed byte values at or below (byte)0x81 that the
        // accessors treat as forwarding markers.
        pagedata[objectOffset + (0)] |= (byte) ((Type & 0x7F) << 0);
        // Bytes 1 and 2 get fixed starting values. Bits 5 and 6 of byte 1 are ORed in further
        // down, after this assignment, because writing this byte later would overwrite them.
        pagedata[objectOffset + (1)] = (byte) 31;
        pagedata[objectOffset + (2)] = (byte) -1;
        // The prefix is written at its own offset first; the payload, either inline bytes or the
        // 8-byte id, follows at offset_nodeFilterClassName.
        packInt(pagedata, objectOffset + offset_len_nodeFilterClassName,int_nodeFilterClassName);
        if (big_nodeFilterClassName) {
            // packBigString stores the text outside the object under the owner's page id. The byte
            // array is fetched again after the call before the id is written, the same precaution
            // the setters take after enlarge.
            long bigStringId = packBigString(session, ownerObject.getPageid(),NodeFilterClassName);
            pagedata = page.getDataReadWrite();
            setBigStringId(pagedata, objectOffset + offset_nodeFilterClassName, bigStringId);
        } else {
            Page.writeString(pagedata, objectOffset + offset_nodeFilterClassName, NodeFilterClassName);
        }
        if (NameInternal == null) {
            // With nameInternal marked absent, every reader goes from nodeFilterClassName straight
            // to the next field, matching the zero bytes reserved for it above.
            pagedata[objectOffset + 1] |= (byte) (0x01 << 5);
        } else {
            packInt(pagedata, objectOffset + offset_len_nameInternal,int_nameInternal);
            if (big_nameInternal) {
                long bigStringId = packBigString(session, ownerObject.getPageid(),NameInternal);
                pagedata = page.getDataReadWrite();
                setBigStringId(pagedata, objectOffset + offset_nameInternal, bigStringId);
            } else {
                Page.writeString(pagedata, objectOffset + offset_nameInternal, NameInternal);
            }
        }
        pagedata[objectOffset + 1] |= (byte)(0x01 << 6); /*no description stored yet*/
        // The returned stub refers to the new slot, and all later reads and writes go through the
        // accessors below.
        return new MinetraCCIndex(page, slot);
    }

    @Override
    DomLibraryChild getOwnerObject() {
        // The owner id is resolved to a page, and the object in slot 0 of that page is returned as
        // the owner.
        long ownership = getOwnerId();
        Page pg = getSession().getPage(ownership);
        return DomLibraryChild.newDomLibraryChild(pg,0);
    }

    /**
     * Reads the first reference, which begins right after the three flag bytes. A packed value of
     * zero means no map and gives null. Any other value is a stored difference from this object's
     * page-and-slot, and adding it back gives the target.
     */
    private BtreeIndex getKeyNodeMapPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        // The slot entry gives the object start, and the two bytes before it give the end. The end
        // is used only for the empty-slot check and the assertions.
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        // An end offset that is not above the start means the slot holds no object. This is raised
        // as an MinetraException naming the class, page id and slot.
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) { // the object has been forwarded elsewhere
            final long fps;
            // A 0x80 marker stores the new location as a packed relative value right after the
            // marker byte; the other marker value leaves it to getForwardedOid. Either way the
            // rest of the method works on the forwarded page and slot.
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        // The fixed skip covers byte 0, which holds the type, byte 1, which holds the presence
        // bits, and byte 2.
        pos += 3;
        assert pos < objectEndOffset;
        long packedRef = unpackLong(pagedata, pos); /*PROPERTY: getKeyNodeMap*/
        if (packedRef == 0) {
            return null;
        } else {
            // Example: if the map's page-and-slot is this object's value plus 5, the stored value
            // is getAbsDiff(5), getRelDiff turns it back into 5, and adding it to getPageAndSlot()
            // gives the map again.
            long relRef = getRelDiff(packedRef);
            // The base is the stub's own getPageAndSlot(), not the forwarded location. The setter
            // computes the difference from that same base, so the two stay consistent when the
            // object has moved.
            long ps = getPageAndSlot() + relRef;
            Page idPage = getPageFromPS(ps);
            int idSlot = getSlotFromPS(ps);
            return BtreeIndex.newBtreeIndex(idPage, idSlot);
        }
    }

    /**
     * Read authority is checked here. The Unprotected variant calls the same worker without the
     * check and is used by addAllReferences.
     */
    BtreeIndex getKeyNodeMap() {
        checkReadAuthority();
        return getKeyNodeMapPrivate();
    }

    private BtreeIndex getKeyNodeMapUnprotected() {
        return getKeyNodeMapPrivate();
    }

    /**
     * Rewrites the first reference in place. The object is resized at the field when the new
     * packed value needs a different number of bytes than the old one.
     */
    private void setKeyNodeMapPrivate(BtreeIndex p_keyNodeMap) {
        Page pg = getPage();
        // Read-write access is taken up front because the field is always rewritten and may be
        // resized.
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int pos = objectOffset;
        pos += 3;
        fieldOffset = pos;
        assert fieldOffset < objectEndOffset;
        // oldlen is the byte count of the value currently stored, measured from the bytes
        // themselves, so the resize step knows how much space the field holds now.
        oldlen  = packedLongLen(pagedata, fieldOffset);
        long relRef = 0;
        if (p_keyNodeMap == null) {
            relRef = 0;
        } else {
            // The stored value is the difference from this object's page-and-slot, turned into
            // stored form by getAbsDiff. A null argument stores zero, which the getter reads back
            // as null.
            long diff = p_keyNodeMap.getPageAndSlot() - getPageAndSlot();
            // The assertion rules out a reference from the object to itself.
            assert diff != 0 : diff;
            relRef = getAbsDiff(diff);
        }
        // The packed size depends on the value, so a near target can take fewer bytes than a far
        // one. The field is shrunk or enlarged by the difference before the new value is written.
        int len = packedLongLen(relRef);
        if (len < oldlen) {
            shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                // When enlarge returns true, everything is looked up again from the stub,
                // including forwarding, because the object may have moved. The field keeps its
                // distance from the object start: a field 3 bytes in stays 3 bytes in, so a new
                // objectOffset of 200 gives fieldOffset 203.
                int relative_fieldOffset = fieldOffset - objectOffset;
                pg = getPage();
                pagedata = pg.getDataReadWrite();
                sl = getSlot();
                slotOffset = getOffset(pagedata,sl);
                objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                if (objectEndOffset <= objectOffset) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                ftype = pagedata[objectOffset];
                if (ftype <= ((byte)0x81)) {
                    final long fps;
                    if (ftype == ((byte)0x80)) {
                        fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                    } else {
                        fps = getForwardedOid();
                    }
                    pg = getPageFromPS(fps);
                    pagedata = pg.getDataReadWrite();
                    sl = getSlotFromPS(fps);
                    assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    assert objectEndOffset > objectOffset;
                }
                fieldOffset = objectOffset + relative_fieldOffset;
            }
        }
        // The value is written only after resizing, so it fills the field's space exactly; equal
        // lengths need no resize at all.
        packLong(pagedata, fieldOffset, relRef);
    }

    /**
     * Write authority is checked before the worker changes any page bytes; the Unprotected twin
     * skips this check.
     */
    void setKeyNodeMap(BtreeIndex p_keyNodeMap) {
        checkWriteAuthority();
        setKeyNodeMapPrivate(p_keyNodeMap);
    }

    private void setKeyNodeMapUnprotected(BtreeIndex p_keyNodeMap) {
        setKeyNodeMapPrivate(p_keyNodeMap);
    }

    /**
     * Works like the first reference getter, but one packed reference further in. The current
     * length of keyNodeMap is read from its stored bytes to find where this field starts.
     */
    private BtreeIndex getDocumentTimeMapPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        // Forwarding is resolved in a single step, and the assertions only check that the target
        // slot index and object bounds are consistent.
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        pos += 3;
        // Measuring keyNodeMap from its bytes, not assuming one byte, is needed because
        // setKeyNodeMap may have grown it.
        pos += packedLongLen(pagedata, pos);
        assert pos < objectEndOffset;
        // Zero again means no map; any other value is a relative reference resolved against
        // getPageAndSlot().
        long packedRef = unpackLong(pagedata, pos); /*PROPERTY: getDocumentTimeMap*/
        if (packedRef == 0) {
            return null;
        } else {
            long relRef = getRelDiff(packedRef);
            long ps = getPageAndSlot() + relRef;
            Page idPage = getPageFromPS(ps);
            int idSlot = getSlotFromPS(ps);
            return BtreeIndex.newBtreeIndex(idPage, idSlot);
        }
    }

    BtreeIndex getDocumentTimeMap() {
        checkReadAuthority();
        return getDocumentTimeMapPrivate();
    }

    private BtreeIndex getDocumentTimeMapUnprotected() {
        return getDocumentTimeMapPrivate();
    }

    /**
     * Setter for the second reference, with the same resize-then-write steps as
     * setKeyNodeMapPrivate. The field start is found by skipping keyNodeMap's current encoding.
     */
    private void setDocumentTimeMapPrivate(BtreeIndex p_documentTimeMap) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int pos = objectOffset;
        pos += 3;
        // This skip must match the getter's walk, or the setter would overwrite the tail of
        // keyNodeMap.
        pos += packedLongLen(pagedata, pos);
        fieldOffset = pos;
        assert fieldOffset < objectEndOffset;
        oldlen  = packedLongLen(pagedata, fieldOffset);
        long relRef = 0;
        if (p_documentTimeMap == null) {
            relRef = 0;
        } else {
            // Same encoding as the other references: the target's page-and-slot minus this
            // object's, stored through getAbsDiff.
            long diff = p_documentTimeMap.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            relRef = getAbsDiff(diff);
        }
        // Comparing new and old packed lengths decides between shrinkObject, enlarge or a plain
        // overwrite.
        int len = packedLongLen(relRef);
        if (len < oldlen) {
            shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                // After a relocating enlarge the field's position is rebuilt from its distance to
                // the object start, since both the array and objectOffset may have changed.
                int relative_fieldOffset = fieldOffset - objectOffset;
                pg = getPage();
                pagedata = pg.getDataReadWrite();
                sl = getSlot();
                slotOffset = getOffset(pagedata,sl);
                objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                if (objectEndOffset <= objectOffset) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                ftype = pagedata[objectOffset];
                if (ftype <= ((byte)0x81)) {
                    final long fps;
                    if (ftype == ((byte)0x80)) {
                        fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                    } else {
                        fps = getForwardedOid();
                    }
                    pg = getPageFromPS(fps);
                    pagedata = pg.getDataReadWrite();
                    sl = getSlotFromPS(fps);
                    assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    assert objectEndOffset > objectOffset;
                }
                fieldOffset = objectOffset + relative_fieldOffset;
            }
        }
        // Write last, after any change in size, so the bytes of the following fields stay intact.
        packLong(pagedata, fieldOffset, relRef);
    }

    /**
     * Authority-checked entry point; deserializeFields does not set this field.
     */
    void setDocumentTimeMap(BtreeIndex p_documentTimeMap) {
        checkWriteAuthority();
        setDocumentTimeMapPrivate(p_documentTimeMap);
    }

    private void setDocumentTimeMapUnprotected(BtreeIndex p_documentTimeMap) {
        setDocumentTimeMapPrivate(p_documentTimeMap);
    }

    /**
     * Third reference getter. The two references before it are skipped by their current encoded
     * lengths before the value is unpacked.
     */
    private BtreeIndex getDocumentKeyMapPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        // Two skips, one for keyNodeMap and one for documentTimeMap; adding a reference field in
        // front would need one more skip here and in every later accessor.
        pos += packedLongLen(pagedata, pos);
        assert pos < objectEndOffset;
        // Zero gives null; otherwise the relative value is added to this object's page-and-slot to
        // locate the index.
        long packedRef = unpackLong(pagedata, pos); /*PROPERTY: getDocumentKeyMap*/
        if (packedRef == 0) {
            return null;
        } else {
            long relRef = getRelDiff(packedRef);
            long ps = getPageAndSlot() + relRef;
            Page idPage = getPageFromPS(ps);
            int idSlot = getSlotFromPS(ps);
            return BtreeIndex.newBtreeIndex(idPage, idSlot);
        }
    }

    BtreeIndex getDocumentKeyMap() {
        checkReadAuthority();
        return getDocumentKeyMapPrivate();
    }

    private BtreeIndex getDocumentKeyMapUnprotected() {
        return getDocumentKeyMapPrivate();
    }

    /**
     * Setter for the third reference, located by skipping the first two. It follows the same
     * shrink, enlarge and re-resolve steps as the other reference setters.
     */
    private void setDocumentKeyMapPrivate(BtreeIndex p_documentKeyMap) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        // Both preceding references are measured from their bytes, because either may have been
        // resized by its own setter.
        pos += packedLongLen(pagedata, pos);
        fieldOffset = pos;
        assert fieldOffset < objectEndOffset;
        oldlen  = packedLongLen(pagedata, fieldOffset);
        long relRef = 0;
        if (p_documentKeyMap == null) {
            relRef = 0;
        } else {
            // As with the other references, a null argument stores zero and a map is stored as its
            // relative distance.
            long diff = p_documentKeyMap.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            relRef = getAbsDiff(diff);
        }
        int len = packedLongLen(relRef);
        if (len < oldlen) {
            shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                // Relative position of the field, kept so it can be placed again after enlarge
                // relocates the object.
                int relative_fieldOffset = fieldOffset - objectOffset;
                pg = getPage();
                pagedata = pg.getDataReadWrite();
                sl = getSlot();
                slotOffset = getOffset(pagedata,sl);
                objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                if (objectEndOffset <= objectOffset) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                ftype = pagedata[objectOffset];
                if (ftype <= ((byte)0x81)) {
                    final long fps;
                    if (ftype == ((byte)0x80)) {
                        fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                    } else {
                        fps = getForwardedOid();
                    }
                    pg = getPageFromPS(fps);
                    pagedata = pg.getDataReadWrite();
                    sl = getSlotFromPS(fps);
                    assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    assert objectEndOffset > objectOffset;
                }
                fieldOffset = objectOffset + relative_fieldOffset;
            }
        }
        // The packed value now fits exactly in the space prepared above.
        packLong(pagedata, fieldOffset, relRef);
    }

    void setDocumentKeyMap(BtreeIndex p_documentKeyMap) {
        checkWriteAuthority();
        setDocumentKeyMapPrivate(p_documentKeyMap);
    }

    private void setDocumentKeyMapUnprotected(BtreeIndex p_documentKeyMap) {
        setDocumentKeyMapPrivate(p_documentKeyMap);
    }

    /**
     * Reads the required string after the three references. The field is a packed length followed
     * by that many bytes. A first byte of 0 in a non-empty field marks an 8-byte big-string id
     * instead of text.
     */
    private String getNodeFilterClassNamePrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        assert pos < objectEndOffset;
        // Example: a stored length of 5 with a one-byte prefix puts the text at pos+1 through
        // pos+5, and stringend is one past its last byte.
        int stringlength = unpackInt(pagedata, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= objectEndOffset;
        assert stringend <= objectEndOffset;
        String fieldValue;
        // The stringend > pos test keeps an empty string from being taken as a big string, because
        // for an empty field pagedata[pos] already belongs to the next field.
        if (pagedata[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long bigStringId = getBigStringId(pagedata, pos); /*PROPERTY: getNodeFilterClassName*/
            // The text is loaded through the session from its big-string storage using the stored
            // id.
            fieldValue = unpackBigString(getSession(), bigStringId);
        } else {
            // Inline text is decoded from the bytes between pos and stringend.
            fieldValue =  Page.decodeString(pagedata, pos, stringend); /*PROPERTY: getNodeFilterClassName*/
        }
        return fieldValue;
    }

    /**
     * Public read entry point; it checks read authority before decoding.
     */
    public String getNodeFilterClassName() {
        checkReadAuthority();
        return getNodeFilterClassNamePrivate();
    }

    private String getNodeFilterClassNameUnprotected() {
        return getNodeFilterClassNamePrivate();
    }

    /**
     * Replaces the required string and keeps big-string storage in step. Depending on the old and
     * new sizes, a big string is rewritten, created or deleted.
     */
    private void setNodeFilterClassNamePrivate(String p_nodeFilterClassName) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        fieldOffset = pos;
        assert fieldOffset < objectEndOffset;
        // The old prefix is read so the whole old field, prefix plus payload, can be measured.
        int stringlength = unpackInt(pagedata, fieldOffset);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fieldOffset + stringlengthlength;
        // oldlen covers prefix and payload, so a single resize handles both; for a big string the
        // payload is the 8-byte id.
        oldlen = stringlengthlength + stringlength;
        boolean wasBigString = false;
        long bigStringId = 0L;
        assert stringlength >= 0;
        assert stringstart <= objectEndOffset;
        // An old big string is found with the same test the getter uses, and its id is saved
        // before any resize moves the bytes.
        if (pagedata[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = true;
            bigStringId = getBigStringId(pagedata, stringstart);
        }
        boolean bigString = false;
        // Same threshold as creation: above a quarter of the page size, only the 8-byte id is
        // stored inline.
        int len = Page.encodedLength(p_nodeFilterClassName);
        if (len > getPageSize() / 4) {
            bigString = true;
            len = 8; //length of long field that contains bigStringId
        }
        int newStringlength = len;
        int newStringlengthlength = packedIntLen(newStringlength);
        // Example: replacing an inline 3-byte value with a 10-byte one, both with one-byte
        // prefixes, gives oldlen 4 and len 11, so the object is enlarged by 7 at fieldOffset.
        len += newStringlengthlength;
        if (len < oldlen) {
            shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                int relative_fieldOffset = fieldOffset - objectOffset;
                pg = getPage();
                pagedata = pg.getDataReadWrite();
                sl = getSlot();
                slotOffset = getOffset(pagedata,sl);
                objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                if (objectEndOffset <= objectOffset) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                ftype = pagedata[objectOffset];
                if (ftype <= ((byte)0x81)) {
                    final long fps;
                    if (ftype == ((byte)0x80)) {
                        fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                    } else {
                        fps = getForwardedOid();
                    }
                    pg = getPageFromPS(fps);
                    pagedata = pg.getDataReadWrite();
                    sl = getSlotFromPS(fps);
                    assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    assert objectEndOffset > objectOffset;
                }
                fieldOffset = objectOffset + relative_fieldOffset;
            }
        }
        // The new prefix is written first, and fieldOffset is moved past it to where the payload
        // goes.
        packInt(pagedata, fieldOffset, newStringlength);
        fieldOffset += newStringlengthlength;
        if (bigString) {
            // Old and new both big: the existing big string is rewritten under the same id, so the
            // stored id bytes do not change.
            if (wasBigString) {
                repackBigString(getSession(), getOwnerId(), bigStringId, p_nodeFilterClassName); /*PROPERTY: setNodeFilterClassName*/
            } else {
                // Inline to big: a new big string is created and its id written into the fresh 8
                // bytes. The array is fetched again from pg rather than reusing pagedata after
                // packBigString.
                long bigStringId2 = packBigString(getSession(), getOwnerId(), p_nodeFilterClassName); /*PROPERTY: setNodeFilterClassName*/
                setBigStringId(pg.getDataReadWrite(), fieldOffset, bigStringId2);
            }
        } else {
            // Big to inline: the old big string is deleted before the inline bytes are written,
            // and the array is fetched again after the deletion.
            if (wasBigString) {
                deleteBigString(getSession(), getOwnerId(), bigStringId);
                pagedata = pg.getDataReadWrite();
            }
            Page.writeString(pagedata, fieldOffset, p_nodeFilterClassName); /*PROPERTY: setNodeFilterClassName*/
        }
    }

    void setNodeFilterClassName(String p_nodeFilterClassName) {
        checkWriteAuthority();
        setNodeFilterClassNamePrivate(p_nodeFilterClassName);
    }

    private void setNodeFilterClassNameUnprotected(String p_nodeFilterClassName) {
        setNodeFilterClassNamePrivate(p_nodeFilterClassName);
    }

    /**
     * Returns null when bit 5 of byte 1 marks the name absent. Otherwise it skips the references
     * and nodeFilterClassName and reads the name the same way as nodeFilterClassName.
     */
    private String getNameInternalPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        // The absence check comes before the walk, because an absent name has no bytes and reading
        // at its position would hit the next field.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) != 0) {
            return null;
        }
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        // A string field is skipped by adding the prefix's own length to the stored payload
        // length. For a big string the payload length is 8, so the skip is the same either way.
        pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        assert pos < objectEndOffset;
        int stringlength = unpackInt(pagedata, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= objectEndOffset;
        assert stringend <= objectEndOffset;
        String fieldValue;
        // Big-string detection matches the nodeFilterClassName getter: the first payload byte is 0
        // and the field is non-empty.
        if (pagedata[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long bigStringId = getBigStringId(pagedata, pos); /*PROPERTY: getNameInternal*/
            fieldValue = unpackBigString(getSession(), bigStringId);
        } else {
            fieldValue =  Page.decodeString(pagedata, pos, stringend); /*PROPERTY: getNameInternal*/
        }
        return fieldValue;
    }

    @Override
    String getNameInternal() {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    private String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    /**
     * Handles presence as well as value. If the name was absent, the flag is cleared and oldlen
     * and fieldOffset stay 0; fieldOffset 0 here means the field has no bytes yet.
     */
    private void setNameInternalPrivate(String p_nameInternal) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        boolean wasBigString = false;
        long bigStringId = 0L;
        // Clearing bit 5 first makes later walks count the name as present. The null branch below
        // sets the bit again when the new value is null too, so the flag ends unchanged.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) != 0) {
            pagedata[objectOffset + 1 ] &= ~(0x01 << 5);
        } else {
            int pos = objectOffset;
            pos += 3;
            pos += packedLongLen(pagedata, pos);
            pos += packedLongLen(pagedata, pos);
            pos += packedLongLen(pagedata, pos);
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
            fieldOffset = pos;
            assert fieldOffset < objectEndOffset;
            int stringlength = unpackInt(pagedata, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= objectEndOffset;
            // An old big-string id is captured here, before resizing, so it can be rewritten or
            // deleted later.
            if (pagedata[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = true;
                bigStringId = getBigStringId(pagedata, stringstart);
            }
        }
        // Setting null marks the field absent and removes all of its old bytes, prefix and
        // payload. When the field was already absent, oldlen is 0 and nothing is shrunk.
        if (p_nameInternal == null) {
            pagedata[objectOffset + 1 ] |= (byte)(0x01 << 5);
            if (oldlen != 0) {
                shrinkObject(pagedata, sl, fieldOffset, oldlen);
            }
        } else {
            // fieldOffset is still 0 only when the field was absent. The insertion point is right
            // after nodeFilterClassName, and with oldlen 0 the enlarge below inserts the whole
            // field there.
            if (fieldOffset == 0) {
                int pos = objectOffset;
                pos += 3;
                pos += packedLongLen(pagedata, pos);
                pos += packedLongLen(pagedata, pos);
                pos += packedLongLen(pagedata, pos);
                pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
                fieldOffset = pos;
            }
            boolean bigString = false;
            int len = Page.encodedLength(p_nameInternal);
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8; //length of long field that contains bigStringId
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Example: giving an absent name a 6-byte value with a one-byte prefix enlarges by 7.
            // A shrink happens only when an existing field was longer than the new one.
            if (len < oldlen) {
                shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                    int relative_fieldOffset = fieldOffset - objectOffset;
                    pg = getPage();
                    pagedata = pg.getDataReadWrite();
                    sl = getSlot();
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    if (objectEndOffset <= objectOffset) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    ftype = pagedata[objectOffset];
                    if (ftype <= ((byte)0x81)) {
                        final long fps;
                        if (ftype == ((byte)0x80)) {
                            fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                        } else {
                            fps = getForwardedOid();
                        }
                        pg = getPageFromPS(fps);
                        pagedata = pg.getDataReadWrite();
                        sl = getSlotFromPS(fps);
                        assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                        slotOffset = getOffset(pagedata,sl);
                        objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                        objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                        assert objectEndOffset > objectOffset;
                    }
                    fieldOffset = objectOffset + relative_fieldOffset;
                }
            }
            packInt(pagedata, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // Big-string handling is the same as for nodeFilterClassName: reuse the id when both
            // are big, create one when going big, delete it when going inline.
            if (bigString) {
                if (wasBigString) {
                    repackBigString(getSession(), getOwnerId(), bigStringId, p_nameInternal); /*PROPERTY: setNameInternal*/
                } else {
                    long bigStringId2 = packBigString(getSession(), getOwnerId(), p_nameInternal); /*PROPERTY: setNameInternal*/
                    setBigStringId(pg.getDataReadWrite(), fieldOffset, bigStringId2);
                }
            } else {
                // Deletion happens before the inline write, and the array is refreshed after it.
                if (wasBigString) {
                    deleteBigString(getSession(), getOwnerId(), bigStringId);
                    pagedata = pg.getDataReadWrite();
                }
                Page.writeString(pagedata, fieldOffset, p_nameInternal); /*PROPERTY: setNameInternal*/
            }
        }
    }

    @Override
    void setNameInternal(String p_nameInternal) {
        checkWriteAuthority();
        setNameInternalPrivate(p_nameInternal);
    }

    private void setNameInternalUnprotected(String p_nameInternal) {
        setNameInternalPrivate(p_nameInternal);
    }

    /**
     * Returns null when bit 6 of byte 1 marks the description absent. Its position depends on
     * whether nameInternal is present, which is read from bit 5 before that field is skipped.
     */
    private String getDescriptionPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        // An absent description has no bytes, so this test has to come before any read at its
        // position.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) != 0) {
            return null;
        }
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        // nameInternal is skipped only when bit 5 shows it present; an absent name has no prefix
        // to measure.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        assert pos < objectEndOffset;
        int stringlength = unpackInt(pagedata, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= objectEndOffset;
        assert stringend <= objectEndOffset;
        String fieldValue;
        if (pagedata[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long bigStringId = getBigStringId(pagedata, pos); /*PROPERTY: getDescription*/
            fieldValue = unpackBigString(getSession(), bigStringId);
        } else {
            fieldValue =  Page.decodeString(pagedata, pos, stringend); /*PROPERTY: getDescription*/
        }
        return fieldValue;
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected() {
        return getDescriptionPrivate();
    }

    /**
     * Same presence handling as setNameInternalPrivate but with bit 6. The field sits after
     * nodeFilterClassName and, when present, after nameInternal.
     */
    private void setDescriptionPrivate(String p_description) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        boolean wasBigString = false;
        long bigStringId = 0L;
        // Clearing bit 6 marks the description present for later walks; a null value below sets it
        // again.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) != 0) {
            pagedata[objectOffset + 1 ] &= ~(0x01 << 6);
        } else {
            int pos = objectOffset;
            pos += 3;
            pos += packedLongLen(pagedata, pos);
            pos += packedLongLen(pagedata, pos);
            pos += packedLongLen(pagedata, pos);
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
            // The walk follows bit 5 so an absent nameInternal is not measured.
            if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
                pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < objectEndOffset;
            int stringlength = unpackInt(pagedata, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= objectEndOffset;
            if (pagedata[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = true;
                bigStringId = getBigStringId(pagedata, stringstart);
            }
        }
        // Null removes the whole old field and sets the absence bit; an already absent description
        // has oldlen 0 and causes no shrink.
        if (p_description == null) {
            pagedata[objectOffset + 1 ] |= (byte)(0x01 << 6);
            if (oldlen != 0) {
                shrinkObject(pagedata, sl, fieldOffset, oldlen);
            }
        } else {
            // The insertion point for an absent description is where domContext starts, so
            // inserting moves domContext back by the new field's size.
            if (fieldOffset == 0) {
                int pos = objectOffset;
                pos += 3;
                pos += packedLongLen(pagedata, pos);
                pos += packedLongLen(pagedata, pos);
                pos += packedLongLen(pagedata, pos);
                pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
                if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
                    pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
                }
                fieldOffset = pos;
            }
            boolean bigString = false;
            int len = Page.encodedLength(p_description);
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8; //length of long field that contains bigStringId
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Example: shrinking a 20-byte inline description to 5 bytes, with one-byte prefixes,
            // frees 15 bytes at fieldOffset.
            if (len < oldlen) {
                shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                    int relative_fieldOffset = fieldOffset - objectOffset;
                    pg = getPage();
                    pagedata = pg.getDataReadWrite();
                    sl = getSlot();
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    if (objectEndOffset <= objectOffset) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    ftype = pagedata[objectOffset];
                    if (ftype <= ((byte)0x81)) {
                        final long fps;
                        if (ftype == ((byte)0x80)) {
                            fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                        } else {
                            fps = getForwardedOid();
                        }
                        pg = getPageFromPS(fps);
                        pagedata = pg.getDataReadWrite();
                        sl = getSlotFromPS(fps);
                        assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                        slotOffset = getOffset(pagedata,sl);
                        objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                        objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                        assert objectEndOffset > objectOffset;
                    }
                    fieldOffset = objectOffset + relative_fieldOffset;
                }
            }
            packInt(pagedata, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // Big-string transitions match the other string setters.
            if (bigString) {
                if (wasBigString) {
                    repackBigString(getSession(), getOwnerId(), bigStringId, p_description); /*PROPERTY: setDescription*/
                } else {
                    long bigStringId2 = packBigString(getSession(), getOwnerId(), p_description); /*PROPERTY: setDescription*/
                    setBigStringId(pg.getDataReadWrite(), fieldOffset, bigStringId2);
                }
            } else {
                if (wasBigString) {
                    deleteBigString(getSession(), getOwnerId(), bigStringId);
                    pagedata = pg.getDataReadWrite();
                }
                Page.writeString(pagedata, fieldOffset, p_description); /*PROPERTY: setDescription*/
            }
        }
    }

    @Override
    public void setDescription(String p_description) {
        checkWriteAuthority();
        setDescriptionPrivate(p_description);
    }

    private void setDescriptionUnprotected(String p_description) {
        setDescriptionPrivate(p_description);
    }

    /**
     * Reads the last field. Its position needs both presence bits, and each optional string is
     * skipped only when its bit is clear. Example: with nameInternal absent and description
     * present, the walk skips three references, nodeFilterClassName and description.
     */
    private DomLibraryChild getDomContextPrivate() {
        checkInterrupt();
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        // The optional strings are tested in layout order, nameInternal by bit 5 and then
        // description by bit 6.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        assert pos < objectEndOffset;
        // Zero gives null; otherwise the relative value locates a DomLibraryChild at the target
        // page and slot.
        long packedRef = unpackLong(pagedata, pos); /*PROPERTY: getDomContext*/
        if (packedRef == 0) {
            return null;
        } else {
            long relRef = getRelDiff(packedRef);
            long ps = getPageAndSlot() + relRef;
            Page idPage = getPageFromPS(ps);
            int idSlot = getSlotFromPS(ps);
            return DomLibraryChild.newDomLibraryChild(idPage, idSlot);
        }
    }

    @Override
    public DomLibraryChild getDomContext() {
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibraryChild getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    /**
     * Setter for the last field, located through both presence bits. Resizing it moves no later
     * field, since none follows.
     */
    private void setDomContextPrivate(DomLibraryChild p_domContext) {
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadWrite();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadWrite();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int oldlen = 0;
        int fieldOffset = 0;
        int pos = objectOffset;
        pos += 3;
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedLongLen(pagedata, pos);
        pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        // The skips must follow the same bits the getter uses, or the reference would be written
        // into a string.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        fieldOffset = pos;
        assert fieldOffset < objectEndOffset;
        oldlen  = packedLongLen(pagedata, fieldOffset);
        long relRef = 0;
        if (p_domContext == null) {
            relRef = 0;
        } else {
            // Stored like the other references, as the difference from this object's page-and-slot
            // through getAbsDiff.
            long diff = p_domContext.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            relRef = getAbsDiff(diff);
        }
        int len = packedLongLen(relRef);
        if (len < oldlen) {
            shrinkObject(pagedata, sl, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(pagedata, sl, fieldOffset, len - oldlen)) { //note the call to enlarge can result in byte[] pagedata being unpinned!
                // The same relocation handling as the other setters: the distance from the object
                // start is kept across enlarge.
                int relative_fieldOffset = fieldOffset - objectOffset;
                pg = getPage();
                pagedata = pg.getDataReadWrite();
                sl = getSlot();
                slotOffset = getOffset(pagedata,sl);
                objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                if (objectEndOffset <= objectOffset) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                ftype = pagedata[objectOffset];
                if (ftype <= ((byte)0x81)) {
                    final long fps;
                    if (ftype == ((byte)0x80)) {
                        fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
                    } else {
                        fps = getForwardedOid();
                    }
                    pg = getPageFromPS(fps);
                    pagedata = pg.getDataReadWrite();
                    sl = getSlotFromPS(fps);
                    assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
                    slotOffset = getOffset(pagedata,sl);
                    objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
                    objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
                    assert objectEndOffset > objectOffset;
                }
                fieldOffset = objectOffset + relative_fieldOffset;
            }
        }
        // The new packed reference fills the space just prepared.
        packLong(pagedata, fieldOffset, relRef);
    }

    @Override
    void setDomContext(DomLibraryChild p_domContext) {
        checkWriteAuthority();
        setDomContextPrivate(p_domContext);
    }

    private void setDomContextUnprotected(DomLibraryChild p_domContext) {
        setDomContextPrivate(p_domContext);
    }
    /**
     * Deletes any reachable bigstrings if they are not inlined.
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Walks the three strings in layout order and deletes each one stored as a big-string id;
        // inline strings need nothing. The object's own bytes are not changed, so read-only page
        // access is enough.
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        // The walk starts past the flag bytes, and each reference below is skipped by its current
        // encoded length.
        int pos = objectOffset + 3;
        pos += packedLongLen(pagedata, pos); //keyNodeMap
        pos += packedLongLen(pagedata, pos); //documentTimeMap
        pos += packedLongLen(pagedata, pos); //documentKeyMap
        int stringstart = pos;
        assert pos < objectEndOffset;
        int stringlength = unpackInt(pagedata, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= objectEndOffset;
        // Same test as the getters: payload starting with 0 and a non-zero length means an 8-byte
        // id.
        if (pagedata[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long bigStringId = getBigStringId(pagedata, stringstart);
            deleteBigString(getSession(), getOwnerId(), bigStringId);
        }
        // pos and stringstart are kept apart: pos moves past nodeFilterClassName here, and it
        // moves past nameInternal further down only when bit 5 shows it present.
        pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            stringstart = pos;
            assert pos < objectEndOffset;
            stringlength = unpackInt(pagedata, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= objectEndOffset;
            if (pagedata[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long bigStringId = getBigStringId(pagedata, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
        // Skipping nameInternal only after its check keeps pos on the description prefix for the
        // bit 6 check that follows.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            pos += packedIntLen(pagedata, pos) + unpackInt(pagedata, pos);
        }
        // domContext is a reference with no big string, so the walk stops after description.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) == 0) {
            stringstart = pos;
            assert pos < objectEndOffset;
            stringlength = unpackInt(pagedata, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= objectEndOffset;
            if (pagedata[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long bigStringId = getBigStringId(pagedata, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
    }
    /**
     * Puts a copy of this object into the given session.
     */
    @Override
    public MinetraCCIndex cloneObjectTo(Session session) {
        // Flushes the page, then returns a stub bound to the page with the same id, loaded through
        // the target session, at the same slot. No object bytes are copied in this method.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new MinetraCCIndex(clonePage, getSlot());
    }

    /*-------------------- (de)serialization --------------------*/

    /**
     * Serialize the state of this instance using the given serializer.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter s, SerialFrame cont) throws IOException {
        // Writes the three flag bytes as stored, then the strings present according to bits 5 and
        // 6 of byte 1, in layout order. Big strings go through serializeBigString using their id,
        // and inline strings are written as their stored UTF-8 bytes. The reference fields are
        // unpacked only to move pos past them, and none of them is written to the stream.
        Page pg = getPage();
        byte[] pagedata = pg.getDataReadOnly();
        int sl = getSlot();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        int objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
        if (objectEndOffset <= objectOffset) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int ftype = pagedata[objectOffset];
        if (ftype <= ((byte)0x81)) {
            final long fps;
            if (ftype == ((byte)0x80)) {
                fps = getPageAndSlot() + getRelDiff(unpackLong(pagedata,objectOffset+1));
            } else {
                fps = getForwardedOid();
            }
            pg = getPageFromPS(fps);
            pagedata = pg.getDataReadOnly();
            sl = getSlotFromPS(fps);
            assert sl < Page.readUnsignedShort(pagedata, 27) : sl;
            slotOffset = getOffset(pagedata,sl);
            objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
            objectEndOffset = Page.readUnsignedShort(pagedata, slotOffset-2);
            assert objectEndOffset > objectOffset;
        }
        int pos = objectOffset;
        // The flags are copied verbatim so deserializeFields can rebuild presence and size from
        // them.
        final int flag0 = pagedata[pos];
        s.writeByte((byte) flag0);
        pos++;
        final int flag1 = pagedata[pos];
        s.writeByte((byte) flag1);
        pos++;
        final int flag2 = pagedata[pos];
        s.writeByte((byte) flag2);
        pos++;
        // Each unpacked reference is used only to measure its packed length and advance pos to the
        // next field.
        long field_0 = unpackLong(pagedata, pos);
        pos += packedLongLen(field_0);
        long field_1 = unpackLong(pagedata, pos);
        pos += packedLongLen(field_1);
        long field_2 = unpackLong(pagedata, pos);
        pos += packedLongLen(field_2);
        assert pos < objectEndOffset;
        {
            // Each string's prefix gives the payload length: the text length, or 8 for a
            // big-string id.
            int len = unpackInt(pagedata, pos);
            pos += packedIntLen(len);
            assert pos <= objectEndOffset;
            // Same big-string test as the getters; a big string is written as its full text, not
            // as the id.
            if (pagedata[pos] == 0 && len > 0) {
                assert len == 8;
                long bigStringId = getBigStringId(pagedata, pos);
                serializeBigString(s, getSession(), bigStringId);
            } else {
                s.writeUtf8Bytes(pagedata, pos, len);
            }
            pos += len;
        }
        // Optional strings are written only when present, and the reader learns which ones from
        // the flag bytes written above.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 5)) == 0) {
            assert pos < objectEndOffset;
            {
                int len = unpackInt(pagedata, pos);
                pos += packedIntLen(len);
                assert pos <= objectEndOffset;
                if (pagedata[pos] == 0 && len > 0) {
                    assert len == 8;
                    long bigStringId = getBigStringId(pagedata, pos);
                    serializeBigString(s, getSession(), bigStringId);
                } else {
                    s.writeUtf8Bytes(pagedata, pos, len);
                }
                pos += len;
            }
        }
        // Description comes after nameInternal in the stream, the same order as in the slot.
        if ((pagedata[objectOffset + 1 ] & (0x01 << 6)) == 0) {
            assert pos < objectEndOffset;
            {
                int len = unpackInt(pagedata, pos);
                pos += packedIntLen(len);
                assert pos <= objectEndOffset;
                if (pagedata[pos] == 0 && len > 0) {
                    assert len == 8;
                    long bigStringId = getBigStringId(pagedata, pos);
                    serializeBigString(s, getSession(), bigStringId);
                } else {
                    s.writeUtf8Bytes(pagedata, pos, len);
                }
                pos += len;
            }
        }
        // domContext is unpacked last to finish the walk over the object's fields.
        long field_6 = unpackLong(pagedata, pos);
        pos += packedLongLen(field_6);
        // The hook runs after all field data is written, and the caller's continuation is returned
        // unchanged.
        serializePostProcess(s);
        return cont;
    }

    /**
     * Deserialize the state of this instance using the given Deserializer.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer d, DeserializeStep cont) throws IOException {
        // Reads the flags written by serializeFields, allocates an object with the smallest layout
        // those flags allow, then fills the strings through the setters.
        final int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i=0;i<numflags;++i) {
            flags[i] = d.readByte();
        }
        Session session = d.getSession();
        int len = 3;                               /*Start with size of flags.*/
        // Four one-byte placeholders: the three references and the length prefix of
        // nodeFilterClassName.
        len++;
        len++;
        len++;
        len++;
        // Example: with both optional strings present, len is 3 + 4 + 1 + 1 + 1 = 10; with both
        // absent it is 8.
        if ((flags[1] & (0x01 << 5)) == 0) {
            len++;
        }
        if ((flags[1] & (0x01 << 6)) == 0) {
            len++;
        }
        // One more byte for domContext, whose setter is not called here.
        len++;
        final StoredObject owner = d.currentOwner();
        // The object is allocated on the page of the current owner given by the Deserializer.
        long ps = allocateObject(session,owner.getPageid(),len);
        Page pg = getPageFromPS(session, ps);
        int sl = getSlotFromPS(ps);
        byte[] pagedata = pg.getDataReadWrite();
        int slotOffset = getOffset(pagedata,sl);
        int objectOffset = Page.readUnsignedShort(pagedata, slotOffset);
        // The flags are copied before any setter runs, because the setters read bits 5 and 6 to
        // find where each field starts.
        for (int i = 0; i < numflags; ++i) {
            pagedata[objectOffset + i] = flags[i];
        }
        // Binding this instance to the new slot lets the setters below work on it through
        // getPage() and getSlot().
        setPageAndSlot(pg, sl);
        {
            // Strings are read in the order serializeFields wrote them. nodeFilterClassName is set
            // first because the optional fields are found by skipping it. Each setter grows its
            // one-byte placeholder to fit, and the Unprotected setters skip the write-authority
            // check.
            String value = d.readString();
            setNodeFilterClassNameUnprotected(value);
        }
        // A name is read only if the flags say one was written, which keeps the stream and the
        // layout aligned.
        if ((flags[1] & (0x01 << 5)) == 0) {
            {
                String value = d.readString();
                setNameInternalUnprotected(value);
            }
        }
        // The same rule holds for description under bit 6.
        if ((flags[1] & (0x01 << 6)) == 0) {
            {
                String value = d.readString();
                setDescriptionUnprotected(value);
            }
        }
        // The hook runs after every string is in place, and the continuation is returned
        // unchanged.
        deserializePostProcess(d);
        return cont;
    }

    /*-------------------- (de)serialization --------------------*/

    /**
     * Add any object oid's that this object is refering to.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> asClosureDependent) {
        // Collects the reference fields through the Unprotected getters, so no read-authority
        // check runs. Each value may be null when its stored reference is zero, and addReference
        // receives it as returned.
        BtreeIndex object_0 = getKeyNodeMapUnprotected();
        addReference(seen, asClosureDependent, object_0);
        BtreeIndex object_1 = getDocumentTimeMapUnprotected();
        addReference(seen, asClosureDependent, object_1);
        BtreeIndex object_2 = getDocumentKeyMapUnprotected();
        addReference(seen, asClosureDependent, object_2);
        // domContext is collected like the three maps.
        DomLibraryChild object_6 = getDomContextUnprotected();
        addReference(seen, asClosureDependent, object_6);
        // addNonXodObjectReferences then adds to the same set and collection.
        addNonXodObjectReferences(seen,asClosureDependent);
    }
}
