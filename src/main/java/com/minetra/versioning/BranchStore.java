/*
 * Reads and writes a branch's stored record directly in page bytes. The record is a flag byte
 * followed by packed longs for the head version and the version space, then three optional fields:
 * the label list head, the next checkout id and the first checkout data. An optional field takes
 * bytes only while its flag bit is clear. Each field accessor finds the record through its page
 * slot, follows a forwarding marker if the record has moved, and walks past the earlier fields to
 * reach its own, so the field order and the flag bits are state that every getter and setter
 * depends on. Object references are stored as differences from this branch's own page-and-slot
 * value. Package and public methods check read or write authority before delegating to private
 * workers, while the unprotected variants serve deserialization and the reference walk, and
 * serialization splits the fields across chained continuation steps.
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
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout, in order: the flag byte at the record start, HEAD and VERSIONSPACE as packed
 * longs, then VERSIONLABELLISTHEAD, NEXTCHECKOUTID and FIRSTCHECKOUTDATA, each written only while
 * its flag bit is clear. The optional fields have no fixed offsets, so an accessor for a later
 * field must test the flag of every earlier optional field to know how many packed longs to skip.
 * Any change to this order has to be made in every getter, setter, serializeFields and
 * deserializeFields together.
 */
abstract class BranchStore extends StoredObject {

    // flags in the header byte, set when the optional field is absent
    static private final byte CTRLVERSIONLABELLISTHEAD_MASK = 0x40;
    /**
     * Set while NEXTCHECKOUTID is absent; getNextCheckoutIdPrivate then returns 0, and
     * setNextCheckoutIdPrivate(0) sets the bit again.
     */
    static private final byte CTRLFIRSTCHECKOUTID_MASK = 0x20;
    /**
     * Set while FIRSTCHECKOUTDATA is absent; it guards the last field, so the offset of no other
     * field depends on it.
     */
    static private final byte CTRLFIRSTCHECKOUTDATA_MASK = 0x10;

    /**
     * Wraps page p and slot s; the accessors below are what detect a dead record or follow a
     * forward.
     */
    BranchStore(Page p, int s) {
	super(p, s);
    }

    /**
     * Factory used by createBranch and cloneObjectTo to wrap a page and slot as a Branch.
     */
    public static Branch newBranch(Page p, int s) {
        return new Branch(p, s);
    }

    public static Branch newBranch(Page p, int s, int t) {
        return new Branch(p, s);
    }

    /**
     * Create a new, empty branch for the given owner.
     */
    public static Branch createBranch(DomBasicLibraryChild parent) {
        final Session S = parent.getSession();

	// index counts the longs to allocate and ends at 3, the same base count that deserializeFields
	// uses when no optional field is present; the three optional-field positions all equal 3
	// because those fields start out absent and take no space.
	int index = 1;
	int headOffset = index++;
        int versionSpace = index++;
	int versionLabelListHead = index;
	int nextCheckoutId = index;
	int firstCheckoutData = index;

        // allocateObject receives the parent's page id and the long count and returns a combined
        // page-and-slot value, which the next two calls split into a page and a slot.
        long ps = allocateObject(S,
                                 parent.getPageid(),
                                 index);

        Page newPage = getPageFromPS(S, ps);
        int newSlot = getSlotFromPS(ps);
        // A writable view is needed because the flag byte is set in place at the record start
        // found through the slot's offset entry.
        byte[] d = newPage.getDataReadWrite();
        int offset = getOffset(d, newSlot);
        int start = Page.readUnsignedShort(d, offset);

	// set flags: the optional fields start out absent
	int flagOffset = start;

	// Worked value: 15 | 0x40 | 0x20 | 0x10 = 0x7F, that is 127, so all three optional fields are
	// marked absent, matching the 3-long allocation. As a positive byte it is never taken for the
	// -128 or -127 forwarding markers, which the accessors test with d[start] <= -127.
	d[flagOffset] = 15;
	d[flagOffset] |= BranchStore.CTRLVERSIONLABELLISTHEAD_MASK;
	d[flagOffset] |= BranchStore.CTRLFIRSTCHECKOUTID_MASK;
	d[flagOffset] |= BranchStore.CTRLFIRSTCHECKOUTDATA_MASK;

        return newBranch(newPage, newSlot);
    }

    /**
     * @return the owner of this branch.
     */
    DomBasicLibraryChild getOwnerObject() {
        // The owner is looked up by getOwnerId and always wrapped at slot 0 of the page that the
        // session returns for it.
        long ps = getOwnerId();
        Page p = getSession().getPage(ps);
        return DomBasicLibraryChild.newDomBasicLibraryChild(p, 0);
    }

    /**
     * @return the version object for the head version from this branch.
     */
    private Version getHeadPrivate() {
        checkInterrupt();
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        // An end at or before start means the slot holds no live record, so the call fails with
        // OBJECT_DEAD instead of decoding stale bytes.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        // A flag byte of -128 or -127 marks a moved record. For -128 the target is a packed
        // relative difference stored right after the marker and added to this object's
        // page-and-slot value; for -127 the target comes from getForwardedOid().
        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            // Only one hop is followed: at the target the slot bound and end > start are only
            // asserted, and the target's first byte is not tested again for a forward.
            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	// get the value
	int fieldStart = start + 1;

        assert fieldStart < end;

        long oid = StoredObject.unpackLong(d, fieldStart);
	if (0 == oid)
	{
		// no current version
		return null;
	}

        // getRelDiff turns the stored value back into a signed difference, which is added to this
        // branch's own page-and-slot value, not the forward target's; if that value is P and the
        // decoded difference is +3, the head is looked up at P + 3.
        oid = StoredObject.getRelDiff(oid);
        oid += getPageAndSlot();
        Page ref_page = getPageFromPS(oid);
        int ref_slot = StoredObject.getSlotFromPS(oid);

        return Version.newVersion(ref_page, ref_slot);
    }

    /**
     * @return the version object for the head version from this branch.
     */
    Version getHead() {
	// Read authority is checked only here; the private worker and the unprotected variant skip it.
	checkReadAuthority();
        return getHeadPrivate();
    }

    /**
     * @return the version object for the head version from this branch.
     */
    private Version getHeadUnprotected() {
        // Authority-free read used by addAllReferences.
        return getHeadPrivate();
    }

    /**
     * Make a specific version object the head of this branch.
     *
     * @param value            The version that will be the new head
     */
    private void setHeadPrivate(Version value) {
	Page p = getPage();
        // Setters take the read-write view of the page, and after following a forward also of the
        // target page, because the packed long is rewritten in place.
        byte[] d = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                StoredObject.getRelDiff(StoredObject.
                                            unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadWrite();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;

            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
        // fieldStart stays 0 throughout, so oldFieldEnd - fieldStart is simply the byte length of
        // the old packed long.
        int oldFieldEnd = 0;
        int fieldStart = 0;

	int fieldOffset = start;

        // get the old field value
        int fieldStart2 = start + 1;
        fieldOffset = fieldStart2;

        assert fieldOffset < end;

        // oldFieldEnd receives the length in bytes of the current packed HEAD value, not an end
        // offset.
        oldFieldEnd = packedLongLen(d, fieldOffset);


	// A null value is written as 0, which getHeadPrivate reads back as no head.
	long oid = 0;
	if (null != value)
	{
		// store the reference as a difference to this object's position
		long value_oid = value.getPageAndSlot();
        	long cur_oid = getPageAndSlot();
		oid = value_oid - cur_oid;
        	// The assertion rules out a zero difference, that is, a value sitting at this branch's
        	// own position.
        	assert oid != 0 : oid;

        	// getAbsDiff encodes the signed difference for packing; the getters apply getRelDiff
        	// to the stored value and add this object's position.
        	oid = StoredObject.getAbsDiff(oid);
    	}
        

        // now store the new field value
        int length = packedLongLen(oid);
        // The record is resized by the change in packed length before writing. An old 1-byte value
        // replaced by a 3-byte one makes enlarge insert 2 bytes at fieldOffset, a 3-byte one
        // replaced by a 1-byte one makes shrinkObject drop 2, and equal lengths are overwritten in
        // place.
        if (length < oldFieldEnd - fieldStart){
            // can reuse existing place
            shrinkObject(d, s, fieldOffset, (oldFieldEnd - fieldStart) - length);
        }
        else if (length > oldFieldEnd - fieldStart){
            // When enlarge returns true, the cached page, array, slot and start are no longer
            // relied on. They are resolved again from scratch, following a forward if present, and
            // fieldOffset is rebuilt from its distance to the record start (diff).
            if (enlarge(d, s, fieldOffset, length - (oldFieldEnd - fieldStart))){
                // recalc reference to fieldValuePageNumber
                int diff = fieldOffset - start;

                p = getPage();
                d = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(d, s);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", " +
                        getSlot() + ")");
                }

                if (d[start] <= -127) {
                    long newpageandslot = -128 ==
                                          d[start] ?
                        getPageAndSlot() +
                        StoredObject.getRelDiff(StoredObject.
                                                    unpackLong(d,
                            start + 1)) :
                        getForwardedOid();

                    p = getPageFromPS(newpageandslot);
                    d = p.getDataReadWrite();
                    s = StoredObject.getSlotFromPS(newpageandslot);

                    assert s <
                        Page.readUnsignedShort(d, 27) : s;

                    offset = getOffset(d, s);
                    start = Page.readUnsignedShort(d, offset);
                    end = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }
                fieldOffset = start + diff;
            }
        }

	// packLong writes the encoded value into the bytes prepared above, so the resize has to match
	// packedLongLen(oid).
	StoredObject.packLong(d, fieldOffset, oid);
    }

    /**
     * Checks write authority, then delegates; setHeadUnprotected skips that check.
     */
    void setHead(Version value) {
        checkWriteAuthority();
        setHeadPrivate(value);
    }

    void setHeadUnprotected(Version value) {
        setHeadPrivate(value);
    }

    /**
     * @return the versionspace of this branch.
     */
    private VersionSpace getVersionSpacePrivate() {
        checkInterrupt();
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	// get the value, start by skipping HEAD field
	int fieldStart = start + 1;
	// VERSIONSPACE follows HEAD, whose packed length is read from the bytes because packed longs
	// vary in size.
	fieldStart += packedLongLen(d, fieldStart);	// skip HEAD field

        assert fieldStart < end;
        
        long oid = StoredObject.unpackLong(d, fieldStart);
	
	if (0 == oid)
	{
		// no version space yet
		return null;
	}

        // Decoded relative to this branch's position, as for HEAD.
        oid = StoredObject.getRelDiff(oid);
        oid += getPageAndSlot();
        Page ref_page = getPageFromPS(oid);
        int ref_slot = StoredObject.getSlotFromPS(oid);

        return
            VersionSpace.newVersionSpace(ref_page, ref_slot);
    }

    /**
     * @return the versionspace of this branch.
     */
    VersionSpace getVersionSpace() {
	checkReadAuthority();
        return getVersionSpacePrivate();
    }

    /**
     * @return the versionspace of this branch.
     */
    private VersionSpace getVersionSpaceUnprotected() {
        // Used by addAllReferences to collect the version space without an authority check.
        return getVersionSpacePrivate();
    }

    /**
     * Set the versionspace of this branch.
     *
     * @param value            The new versionspace
     */
    private void setVersionSpacePrivate(VersionSpace value) {
	Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                StoredObject.getRelDiff(StoredObject.
                                            unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadWrite();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;

            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
        int oldFieldEnd = 0;
        int fieldStart = 0;

	int fieldOffset = start;

	// skip the head object id
        int fieldStart2 = start + 1;
        fieldOffset = fieldStart2;
        // VERSIONSPACE sits behind HEAD, so its offset moves whenever HEAD's packed length
        // changes.
        fieldOffset += packedLongLen(d, fieldOffset);	// skip HEAD field

        assert fieldOffset < end;


        // Like HEAD, VERSIONSPACE has no flag bit, so its old bytes are measured without any flag
        // test.
        oldFieldEnd = packedLongLen(d, fieldOffset);

	// null is stored as 0, which getVersionSpacePrivate reads back as no version space.
	long oid = 0;
	if (null != value)
	{
		// store the reference as a difference to this object's position
		long value_oid = value.getPageAndSlot();
        	long cur_oid = getPageAndSlot();
		oid = value_oid - cur_oid;
        	assert oid != 0 : oid;

        	oid = StoredObject.getAbsDiff(oid);
    	}
        

        // now store the new field value
        int length = packedLongLen(oid);
        // Resized by the difference in packed length, as in setHeadPrivate.
        if (length < oldFieldEnd - fieldStart){
            // can reuse existing place
            shrinkObject(d, s, fieldOffset, (oldFieldEnd - fieldStart) - length);
        }
        else if (length > oldFieldEnd - fieldStart){
            // On relocation the offset is rebuilt from diff, which already includes the skipped
            // HEAD field.
            if (enlarge(d, s, fieldOffset, length - (oldFieldEnd - fieldStart))){
                // recalc reference to fieldValuePageNumber
                int diff = fieldOffset - start;

                p = getPage();
                d = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(d, s);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", " +
                        getSlot() + ")");
                }

                if (d[start] <= -127) {
                    long newpageandslot = -128 ==
                                          d[start] ?
                        getPageAndSlot() +
                        StoredObject.getRelDiff(StoredObject.
                                                    unpackLong(d,
                            start + 1)) :
                        getForwardedOid();

                    p = getPageFromPS(newpageandslot);
                    d = p.getDataReadWrite();
                    s = StoredObject.getSlotFromPS(newpageandslot);

                    assert s <
                        Page.readUnsignedShort(d, 27) : s;

                    offset = getOffset(d, s);
                    start = Page.readUnsignedShort(d, offset);
                    end = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }
                fieldOffset = start + diff;
            }
        }

	StoredObject.packLong(d, fieldOffset, oid);
    }

    void setVersionSpace(VersionSpace value) {
        checkWriteAuthority();
        setVersionSpacePrivate(value);
    }

    /**
     * Set the versionspace of this branch without checking write authority.
     */
    void setVersionSpaceUnprotected(VersionSpace value) {
        setVersionSpacePrivate(value);
    }

    /** get first element from versionLabelList. */
    private VersionLabelListNode getVersionLabelListHeadPrivate() {
        checkInterrupt();
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	// A set bit means absent; this test comes before any skipping because an absent field has no
	// bytes to read.
	if (0 != (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
	{
		// there is no versionlabellist yet
		return null;
	}
    
	// get the value, start by skipping HEAD and VERSIONSPACE fields
	int fieldStart = start + 1;
	// HEAD and VERSIONSPACE have no flags, so both are always skipped.
	fieldStart += packedLongLen(d, fieldStart);	// skip HEAD field
	fieldStart += packedLongLen(d, fieldStart);	// skip VERSIONSPACE field

        assert fieldStart < end;
        
        // Unlike HEAD, a present label list field is not tested for 0; absence is signalled only
        // by the flag.
        long oid = StoredObject.unpackLong(d, fieldStart);

        oid = StoredObject.getRelDiff(oid);
        oid += getPageAndSlot();
        Page ref_page = getPageFromPS(oid);
        int ref_slot = StoredObject.getSlotFromPS(oid);

        return
            VersionLabelListNode.newVersionLabelListNode(ref_page, ref_slot);
    }

    /** get first element from versionLabelList. */
    public VersionLabelListNode getVersionLabelListHead() {
	checkReadAuthority();
        return getVersionLabelListHeadPrivate();
    }

    /**
     * Used by addAllReferences.
     */
    private VersionLabelListNode getVersionLabelListHeadUnprotected() {
        return getVersionLabelListHeadPrivate();
    }


    /**
     * Adds, replaces or removes the optional VERSIONLABELLISTHEAD field, keeping its flag bit in
     * step with whether its bytes exist.
     */
    private void setVersionLabelListHeadPrivate(VersionLabelListNode ll)
    {
	Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                StoredObject.getRelDiff(StoredObject.
                                            unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadWrite();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;

            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
        int oldFieldEnd = 0;
        int fieldStart = 0;

	// When the field is absent, fieldOffset and oldFieldEnd keep their start and 0 values;
	// oldFieldEnd == 0 later signals that the field had no bytes.
	int fieldOffset = start;

	// The flag is cleared up front and the null branch below sets it again, so removing an already
	// absent field leaves the flag set and the record unchanged.
	if (0 != (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
	{
		// clear bitmask
		d[start] &= ~CTRLVERSIONLABELLISTHEAD_MASK;
	}
	else
	{
	        // get the old field value, start by skipping HEAD and VERSIONSPACE fields
		int fieldStart2 = start + 1;
        	fieldOffset = fieldStart2;
		fieldOffset += packedLongLen(d, fieldOffset);	// skip HEAD field
		fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONSPACE field

	        assert fieldOffset < end;

	        // Byte length of the present value; the null branch removes it whole, and the store
	        // path resizes against it.
	        oldFieldEnd = packedLongLen(d, fieldOffset);
	}

	// check if requested is null or not
    	if (null == ll)
	{
    		// remove the versionlabellist
		// set the bitmask
		d[start] |= CTRLVERSIONLABELLISTHEAD_MASK;

	        // now shrink the field
		if( 0 != oldFieldEnd )
	            shrinkObject(d, s, fieldOffset, oldFieldEnd);

		// Returns before any difference is computed, so a null ll is never dereferenced.
		return;
    	}

	// now calculate the diff oid
        long ll_oid = ll.getPageAndSlot();
        long cur_oid = getPageAndSlot();
	long oid = ll_oid - cur_oid;
        assert oid != 0 : oid;

        oid = StoredObject.getAbsDiff(oid);

	// The field was absent, so its insertion point is found now; it depends only on HEAD and
	// VERSIONSPACE, which are always present.
	if( 0 == oldFieldEnd )
	{
		// first get the field start

		// skip HEAD and VERSIONSPACE fields
	        int fieldStart2 = start + 1;
        	fieldOffset = fieldStart2;
		fieldOffset += packedLongLen(d, fieldOffset);	// skip HEAD field
		fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONSPACE field
	}

        // now store the new field value
        int length = packedLongLen(oid);
        // For an absent field oldFieldEnd - fieldStart is 0, so enlarge inserts the whole encoded
        // value; a 2-byte encoding, for example, leads to enlarge(d, s, fieldOffset, 2).
        if (length < oldFieldEnd - fieldStart){
            // can reuse existing place
            shrinkObject(d, s, fieldOffset, (oldFieldEnd - fieldStart) - length);
        }
        else if (length > oldFieldEnd - fieldStart){
            // On relocation fieldOffset is rebuilt from diff, as in setHeadPrivate.
            if (enlarge(d, s, fieldOffset, length - (oldFieldEnd - fieldStart))){
                // recalc reference to fieldValuePageNumber
                int diff = fieldOffset - start;

                p = getPage();
                d = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(d, s);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", " +
                        getSlot() + ")");
                }

                if (d[start] <= -127) {
                    long newpageandslot = -128 ==
                                          d[start] ?
                        getPageAndSlot() +
                        StoredObject.getRelDiff(StoredObject.
                                                    unpackLong(d,
                            start + 1)) :
                        getForwardedOid();

                    p = getPageFromPS(newpageandslot);
                    d = p.getDataReadWrite();
                    s = StoredObject.getSlotFromPS(newpageandslot);

                    assert s <
                        Page.readUnsignedShort(d, 27) : s;

                    offset = getOffset(d, s);
                    start = Page.readUnsignedShort(d, offset);
                    end = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }
                fieldOffset = start + diff;
            }
        }

	// Writes the encoded difference, which getVersionLabelListHeadPrivate decodes relative to this
	// branch's position.
	StoredObject.packLong(d, fieldOffset, oid);
    }

    /**
     * Checks write authority; null removes the list head and frees its bytes.
     */
    public void setVersionLabelListHead(VersionLabelListNode ll)
    {
        checkWriteAuthority();
        setVersionLabelListHeadPrivate(ll);
    }

    //
    // Sets the list head without checking write authority.
    //
    private void setVersionLabelListHeadUnprotected(VersionLabelListNode
      ll) {
        // The deserialization continuation calls this only with a non-null node.
        setVersionLabelListHeadPrivate(ll);
    }


    /** get the next checkout id, 0 if none is stored. */
    private long getNextCheckoutIdPrivate() {
        checkInterrupt();
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	if (0 != (d[start] & CTRLFIRSTCHECKOUTID_MASK))
	{
		// no next checkout id stored
		return 0;
	}
    
	// get the value, start by skipping HEAD and VERSIONSPACE fields
	int fieldStart = start + 1;
	fieldStart += packedLongLen(d, fieldStart);	// skip HEAD field
	fieldStart += packedLongLen(d, fieldStart);	// skip VERSIONSPACE field
	// Whether VERSIONLABELLISTHEAD takes bytes depends on its own flag, so it is skipped only when
	// that bit is clear.
	if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
		fieldStart += packedLongLen(d, fieldStart);	// skip VERSIONLABELLISTHEAD field

        assert fieldStart < end;
        
        // Returned as stored, with no relative-difference decoding: this field is a plain number,
        // not an object reference.
        long nextcheckoutid = StoredObject.unpackLong(d, fieldStart);

        return nextcheckoutid;
    }

    long getNextCheckoutId() {
        checkReadAuthority();
        return getNextCheckoutIdPrivate();
    }

    private long getNextCheckoutIdUnprotected() {
        return getNextCheckoutIdPrivate();
    }


    /**
     * Stores, replaces or removes NEXTCHECKOUTID. A value of 0 removes the field, matching the 0
     * the getter returns when the field is absent, so 0 cannot be kept as an id.
     */
    private void setNextCheckoutIdPrivate(long value)
    {
	Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                StoredObject.getRelDiff(StoredObject.
                                            unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadWrite();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;

            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
        // get the old field value, start by skipping HEAD and VERSIONSPACE fields
	int oldFieldEnd = 0;

        int nextCheckoutIdOffset = start + 1;
	// nextCheckoutIdOffset2 is the position the field has, or would have; it depends only on HEAD,
	// VERSIONSPACE and the label list flag, so computing it before this field's flag changes is
	// sound.
	int nextCheckoutIdOffset2 = nextCheckoutIdOffset;
	nextCheckoutIdOffset2 += packedLongLen(d, nextCheckoutIdOffset2);	// skip HEAD field
	nextCheckoutIdOffset2 += packedLongLen(d, nextCheckoutIdOffset2);	// skip VERSIONSPACE field
	if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
		nextCheckoutIdOffset2 += packedLongLen(d, nextCheckoutIdOffset2);	// skip VERSIONLABELLISTHEAD field

	// Absent field: the bit is cleared and oldFieldEnd stays 0, while nextCheckoutIdOffset still
	// holds start + 1 until it is corrected below.
	if (0 != (d[start] & CTRLFIRSTCHECKOUTID_MASK))
	{
		// clear bitmask
		d[start] &= ~CTRLFIRSTCHECKOUTID_MASK;
	}
	else
	{
		// Present field: its offset and packed length are taken from the bytes.
		nextCheckoutIdOffset = nextCheckoutIdOffset2;

	        assert nextCheckoutIdOffset < end;

	        oldFieldEnd = packedLongLen(d, nextCheckoutIdOffset);
	}

	// check if requested is zero or not
    	if (0 == value)
	{
    		// remove the nextcheckoutid
		// set the bitmask
		d[start] |= CTRLFIRSTCHECKOUTID_MASK;

	        // now shrink the field
		if( 0 != oldFieldEnd )
	            shrinkObject(d, s, nextCheckoutIdOffset, oldFieldEnd);

		// Removal sets the flag again and shrinks the old bytes away, if there were any; a 0
		// request on an absent field just restores the bit.
		return;
    	}

	// Insertion point for a field that was absent.
	if( 0 == oldFieldEnd )
	{
		// first get the field start
		nextCheckoutIdOffset = nextCheckoutIdOffset2;
	}

        // now store the new field value
        int length = packedLongLen(value);
        // There is no fieldStart term here, because oldFieldEnd is already the old byte length, 0
        // when absent; first storing an id whose encoding is 1 byte therefore enlarges the record
        // by 1.
        if (length < oldFieldEnd){
            // can reuse existing place
            shrinkObject(d, s, nextCheckoutIdOffset, oldFieldEnd - length);
        }
        else if (length > oldFieldEnd){
            // On relocation the offset is rebuilt from its distance to the record start.
            if (enlarge(d, s, nextCheckoutIdOffset, length - oldFieldEnd)){
                // recalc reference to fieldValuePageNumber
                int diff = nextCheckoutIdOffset - start;

                p = getPage();
                d = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(d, s);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", " +
                        getSlot() + ")");
                }

                if (d[start] <= -127) {
                    long newpageandslot = -128 ==
                                          d[start] ?
                        getPageAndSlot() +
                        StoredObject.getRelDiff(StoredObject.
                                                    unpackLong(d,
                            start + 1)) :
                        getForwardedOid();

                    p = getPageFromPS(newpageandslot);
                    d = p.getDataReadWrite();
                    s = StoredObject.getSlotFromPS(newpageandslot);

                    assert s <
                        Page.readUnsignedShort(d, 27) : s;

                    offset = getOffset(d, s);
                    start = Page.readUnsignedShort(d, offset);
                    end = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }
                nextCheckoutIdOffset = start + diff;
            }
        }

	// The id is packed as is, without getAbsDiff.
	StoredObject.packLong(d, nextCheckoutIdOffset, value);
    }

    /**
     * Checks write authority; 0 clears the id.
     */
    void setNextCheckoutId(long value) {
        checkWriteAuthority();
        setNextCheckoutIdPrivate(value);
    }

    private void setNextCheckoutIdUnprotected(long value) {
        setNextCheckoutIdPrivate(value);
    }

    /** get the first checkout data of this branch. */
    private CheckoutData getFirstCheckoutDataPrivate() {
        checkInterrupt();
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	if (0 != (d[start] & CTRLFIRSTCHECKOUTDATA_MASK))
	{
		// this branch has no checkout data
		return null;
	}

	// get the value, start by skipping HEAD and VERSIONSPACE fields
	int fieldStart = start + 1;
	fieldStart += packedLongLen(d, fieldStart);	// skip HEAD field
	fieldStart += packedLongLen(d, fieldStart);	// skip VERSIONSPACE field
	if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
		fieldStart += packedLongLen(d, fieldStart);	// skip VERSIONLABELLISTHEAD field
	// FIRSTCHECKOUTDATA is last, so each optional field before it is skipped according to its own
	// flag. With the label list present and no next checkout id, the offset is start + 1 plus the
	// lengths of three packed longs.
	if (0 == (d[start] & CTRLFIRSTCHECKOUTID_MASK))
		fieldStart += packedLongLen(d, fieldStart);	// skip NEXTCHECKOUTID field

        assert fieldStart < end;
        
        // As with the label list head, a present value is decoded without a 0 test.
        long long_firstCheckoutDataId = StoredObject.unpackLong(d, fieldStart);

        long_firstCheckoutDataId = StoredObject.getRelDiff(long_firstCheckoutDataId);
        long_firstCheckoutDataId += getPageAndSlot();
        Page ref_page = getPageFromPS(long_firstCheckoutDataId);
        int ref_slot = StoredObject.getSlotFromPS(long_firstCheckoutDataId);

        return CheckoutData.newCheckoutData(ref_page, ref_slot);
    }

    CheckoutData getFirstCheckoutData() {
	checkReadAuthority();
        return getFirstCheckoutDataPrivate();
    }

    /**
     * Used by addAllReferences.
     */
    private CheckoutData getFirstCheckoutDataUnprotected() {
        return getFirstCheckoutDataPrivate();
    }

    private void setFirstCheckoutDataPrivate(CheckoutData value)
    {
	Page p = getPage();
        byte[] d = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                StoredObject.getRelDiff(StoredObject.
                                            unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadWrite();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;

            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
        int oldFieldEnd = 0;
        int fieldStart = 0;

	int fieldOffset = start;

	// first get the field start
        int fieldStart2 = start + 1;
        // The offset is computed before this field's own flag is touched, which works because no
        // earlier field depends on CTRLFIRSTCHECKOUTDATA_MASK.
        fieldOffset = fieldStart2;
	fieldOffset += packedLongLen(d, fieldOffset);	// skip HEAD field
	fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONSPACE field
	if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
		fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONLABELLISTHEAD field
	if (0 == (d[start] & CTRLFIRSTCHECKOUTID_MASK))
		fieldOffset += packedLongLen(d, fieldOffset);	// skip NEXTCHECKOUTID field


	if (0 != (d[start] & CTRLFIRSTCHECKOUTDATA_MASK))
	{
		// clear bitmask
		d[start] &= ~CTRLFIRSTCHECKOUTDATA_MASK;
	}
	else
	{
        	assert fieldOffset < end;

        	oldFieldEnd = packedLongLen(d, fieldOffset);
	}

	// check if requested is null or not
    	if (null == value)
	{
    		// remove the CheckoutData
		// set the bitmask
		d[start] |= CTRLFIRSTCHECKOUTDATA_MASK;

	        // now shrink the field
		if( 0 != oldFieldEnd )
	            shrinkObject(d, s, fieldOffset, oldFieldEnd);

		// Removal path, as for the label list head; null returns before value is dereferenced.
		return;
    	}

	// now calculate the diff oid
        long ll_oid = value.getPageAndSlot();
        long cur_oid = getPageAndSlot();
	long oid = ll_oid - cur_oid;
        assert oid != 0 : oid;

        oid = StoredObject.getAbsDiff(oid);

	// Gives the same insertion point as computed above, because only this field's flag changed in
	// between.
	if( 0 == oldFieldEnd )
	{
		// first get the field start

		// skip HEAD and VERSIONSPACE fields
	        int fieldStart3 = start + 1;
        	fieldOffset = fieldStart3;
		fieldOffset += packedLongLen(d, fieldOffset);	// skip HEAD field
		fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONSPACE field
		if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
			fieldOffset += packedLongLen(d, fieldOffset);	// skip VERSIONLABELLISTHEAD field
		if (0 == (d[start] & CTRLFIRSTCHECKOUTID_MASK))
			fieldOffset += packedLongLen(d, fieldOffset);	// skip NEXTCHECKOUTID field
	}

        // now store the new field value
        int length = packedLongLen(oid);
        // oldFieldEnd - fieldStart is the old byte length, 0 for an absent field, in which case
        // enlarge inserts all length bytes.
        if (length < oldFieldEnd - fieldStart){
            // can reuse existing place
            shrinkObject(d, s, fieldOffset, (oldFieldEnd - fieldStart) - length);
        }
        else if (length > oldFieldEnd - fieldStart){
            // On relocation fieldOffset is rebuilt from diff, as in the other setters.
            if (enlarge(d, s, fieldOffset, length - (oldFieldEnd - fieldStart))){
                // recalc reference to fieldValuePageNumber
                int diff = fieldOffset - start;

                p = getPage();
                d = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(d, s);
                start = Page.readUnsignedShort(d, offset);
                end = Page.readUnsignedShort(d, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", " +
                        getSlot() + ")");
                }

                if (d[start] <= -127) {
                    long newpageandslot = -128 ==
                                          d[start] ?
                        getPageAndSlot() +
                        StoredObject.getRelDiff(StoredObject.
                                                    unpackLong(d,
                            start + 1)) :
                        getForwardedOid();

                    p = getPageFromPS(newpageandslot);
                    d = p.getDataReadWrite();
                    s = StoredObject.getSlotFromPS(newpageandslot);

                    assert s <
                        Page.readUnsignedShort(d, 27) : s;

                    offset = getOffset(d, s);
                    start = Page.readUnsignedShort(d, offset);
                    end = Page.readUnsignedShort(d, offset - 2);

                    assert end > start;
                }
                fieldOffset = start + diff;
            }
        }

	// Stores the encoded relative difference as the record's last field.
	StoredObject.packLong(d, fieldOffset, oid);
    }

    /**
     * Checks write authority; null removes the first checkout data reference.
     */
    void setFirstCheckoutData(CheckoutData value)
    {
        checkWriteAuthority();
        setFirstCheckoutDataPrivate(value);
    }

    private void setFirstCheckoutDataUnprotected(CheckoutData value)
    {
        setFirstCheckoutDataPrivate(value);
    }

    @Override
    public Branch cloneObjectTo(Session s) {
        Page p = getPage();
        // The page is flushed before the other session fetches the same page id.
        p.flush();
        Page pNew = s.getPage(p.getPageId());
        // The clone keeps this object's own slot number, not a forward target's.
        return newBranch(pNew, getSlot());
    }

    // serialize
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
	    throws IOException
    {
        // Reads from the resolved record but emits the flag byte first, so the reader can size the
        // new record before reading anything else.
        Page p = getPage();
        byte[] d = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(d, s);
        int start = Page.readUnsignedShort(d, offset);
        int end   = Page.readUnsignedShort(d, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                ")");
        }

        if (d[start] <= -127) {
            long newpageandslot = -128 ==
                                  d[start] ?
                getPageAndSlot() +
                    StoredObject.getRelDiff(StoredObject.unpackLong(d, start + 1)) :
                getForwardedOid();

            p = getPageFromPS(newpageandslot);
            d = p.getDataReadOnly();
            s = StoredObject.getSlotFromPS(newpageandslot);

            assert s < Page.readUnsignedShort(d, 27) : s;
    
            offset = getOffset(d, s);
            start = Page.readUnsignedShort(d, offset);
            end = Page.readUnsignedShort(d, offset - 2);

            assert end > start;
        }
    
	// write the flags byte so the reader knows which fields are present
	int fieldPos = start;
	int versionLabelListHeadflags = d[fieldPos];
	serializer.writeByte((byte) versionLabelListHeadflags);
	++fieldPos;
	// HEAD and VERSIONSPACE are only stepped over: none of their bytes are written, and
	// deserializeFields reads nothing for them.
	long headId = StoredObject.unpackLong(d, fieldPos);
	fieldPos += StoredObject.packedLongLen(headId);
	long versionSpaceId = StoredObject.unpackLong(d, fieldPos);
	fieldPos += StoredObject.packedLongLen(versionSpaceId);

	// With a label list present, a continuation that resumes at fieldPos is pushed first and an
	// ObjectSerializeStep for the node above it, so the node is handled before the remaining
	// fields; when the list is absent, only the continuation is pushed.
	if (0 == (d[start] & CTRLVERSIONLABELLISTHEAD_MASK))
	{
		long versionLabelListHeadId = StoredObject.unpackLong(d, fieldPos);
		fieldPos += StoredObject.packedLongLen(versionLabelListHeadId);

        	versionLabelListHeadId = StoredObject.getRelDiff(versionLabelListHeadId);
        	// Decoded relative to this branch's position, as in the getters.
        	versionLabelListHeadId += getPageAndSlot();
        	Page versionLabelListHead_page = getPageFromPS(versionLabelListHeadId);
        	int versionLabelListHead_slot = StoredObject.getSlotFromPS(versionLabelListHeadId);

		VersionLabelListNode deserializedObject = VersionLabelListNode.newVersionLabelListNode(versionLabelListHead_page, versionLabelListHead_slot);
        	stack = new SerializerContinuationVersionLabelListHead(p, start, end, fieldPos,
        		stack);
        	stack = new ObjectSerializeStep(deserializedObject, stack);
	}
	else
        	stack = new SerializerContinuationVersionLabelListHead(p, start, end, fieldPos,
        		stack);

	// The returned stack holds the pending steps; nothing after VERSIONSPACE has been written when
	// this method returns.
	return stack;
    }

    /**
     * Second serialization stage: resumes at the saved position fs in the record bytes on
     * slotpage, copies NEXTCHECKOUTID and queues FIRSTCHECKOUTDATA.
     */
    private class SerializerContinuationVersionLabelListHead extends FieldSerializerContinuation {
	SerializerContinuationVersionLabelListHead(Page slotpage, int start, int end, int fs,
            SerialFrame next)
	{
		super(slotpage, start, end, fs, next);
	}

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
                throws java.io.IOException
        {
		// The array is fetched again from the saved page rather than kept from serializeFields.
		byte[] d = slotpage.getDataReadOnly();

	    	int fieldPos = fs;
	    	if (0 == (d[start] & CTRLFIRSTCHECKOUTID_MASK))
		{
			assert fieldPos < end;
			int length = packedLongLen(d, fieldPos);
			// NEXTCHECKOUTID is copied as its raw packed bytes, not re-encoded.
			serializer.writeRawBytes(d, fieldPos, length);
			fieldPos += length;
		}
		
	    	if (0 == (d[start] & CTRLFIRSTCHECKOUTDATA_MASK))
		{
			long firstCheckoutDataId = StoredObject.unpackLong(d, fieldPos);
			fieldPos += StoredObject.packedLongLen(firstCheckoutDataId);

        		firstCheckoutDataId = StoredObject.getRelDiff(firstCheckoutDataId);
        		// Decoded relative to this branch's page-and-slot value, although the bytes were
        		// read from slotpage.
        		firstCheckoutDataId += getPageAndSlot();
        		Page firstCheckoutData_page = getPageFromPS(firstCheckoutDataId);
        		int firstCheckoutData_slot = StoredObject.getSlotFromPS(firstCheckoutDataId);

			CheckoutData deserializedObject = CheckoutData.newCheckoutData(firstCheckoutData_page, firstCheckoutData_slot);
        		// The final continuation sits under the object step, so post-processing comes
        		// after the checkout data object.
        		stack = new SerializerContinuationFirstCheckoutData(slotpage, start, end, fieldPos,
        			stack);
	        	stack = new ObjectSerializeStep(deserializedObject, stack);
		}
		else
	        	stack = new SerializerContinuationFirstCheckoutData(slotpage, start, end, fieldPos,
        			stack);
				
		return stack;
	}			
    }

    /**
     * Last serialization stage; it only runs the post-processing hook.
     */
    private class SerializerContinuationFirstCheckoutData extends FieldSerializerContinuation {
	SerializerContinuationFirstCheckoutData(Page slotpage, int start, int end, int fs,
            SerialFrame next)
	{
		super(slotpage, start, end, fs, next);
	}

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
                throws java.io.IOException
        {
		slotpage.getDataReadOnly();

		// no extra fields to serialize
                serializePostProcess(serializer);
                // Returns the stack unchanged, ending this branch's chain of steps.
                return stack;
	}			
    }

    // deserialize
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
	// The flag byte is read first because it decides how many longs the new record needs.
	int versionLabelListHeadFlagsSize = 1;
	byte[] versionLabelListHeadFlags = new byte[versionLabelListHeadFlagsSize];
	for (int i = 0; i < versionLabelListHeadFlagsSize; ++i)
	{
		versionLabelListHeadFlags[i] = deserializer.readByte();
	}

        Session S = deserializer.getSession();

	// Three base longs plus one per present optional field: the 0x7F flags written by createBranch
	// give 3, and all three bits clear give 6.
	int numLongs = 1 + 1 + 1;

        if ( 0 == (versionLabelListHeadFlags[0] & CTRLVERSIONLABELLISTHEAD_MASK))
    	{
        	++numLongs;
    	}
        if ( 0 == (versionLabelListHeadFlags[0] & CTRLFIRSTCHECKOUTID_MASK))
    	{
        	++numLongs;
    	}
        if ( 0 == (versionLabelListHeadFlags[0] & CTRLFIRSTCHECKOUTDATA_MASK))
    	{
        	++numLongs;
    	}

	// The record is allocated under the page of the owner currently being deserialized.
	StoredObject owner = deserializer.currentOwner();
        long ps = StoredObject.allocateObject(S, owner.getPageid(), numLongs);

        Page branchPage = getPageFromPS(S, ps);
        int branchSlot = getSlotFromPS(ps);

	byte[] d = branchPage.getDataReadWrite();
        int offset = getOffset(d, branchSlot);
        int start = Page.readUnsignedShort(d, offset);

	// write the versionLabelListHeadFlags
	for (int i = 0; i < versionLabelListHeadFlagsSize; ++i)
	{
		// Only the flag byte is written here; the optional fields are filled later by the
		// continuation setters.
		d[start + i] = versionLabelListHeadFlags[i];
	}

	// Binds this object to the new record. The setters run by the continuations resolve the record
	// through getPage and getSlot, so this call must come before them.
	setPageAndSlot(branchPage, branchSlot);

	if (0 == (versionLabelListHeadFlags[0] & CTRLVERSIONLABELLISTHEAD_MASK))
	{
		// deserialize the referenced object, -128 marks a null reference
		int typeCode = deserializer.readByte();
		if (-128 == typeCode)
		{
                	// For a null reference the setter is never called, because the continuation
                	// receives null.
                	stack = new DeserializerContinuationVersionLabelListHead(null, versionLabelListHeadFlags, stack);
		}
		else
		{
			// The node is created from its type code only. Its content is filled by the
			// ObjectDeserializeStep pushed on top, ahead of the continuation that stores
			// the reference.
			VersionLabelListNode versionLabelListHead = VersionLabelListNode.newVersionLabelListNode(null, 0, typeCode);
                	stack = new DeserializerContinuationVersionLabelListHead(versionLabelListHead, versionLabelListHeadFlags, stack);
            		stack = new ObjectDeserializeStep(versionLabelListHead, stack);
		}
	}
	else
	{
                // Even with no label list, the continuation still runs to read the remaining
                // fields.
                stack = new DeserializerContinuationVersionLabelListHead(null, versionLabelListHeadFlags, stack);
	}

        return stack;
    }

	
    /**
     * Second deserialization stage, run after any label list node pushed above it: stores the
     * node, reads NEXTCHECKOUTID and queues FIRSTCHECKOUTDATA.
     */
    private class DeserializerContinuationVersionLabelListHead extends DeserializeStep {
        private final VersionLabelListNode value;
        /**
         * The flag byte read from the stream decides which fields this step reads.
         */
        private final byte[] flags;
        DeserializerContinuationVersionLabelListHead(VersionLabelListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {

		// By now the node has been filled by the step above, so its reference can be stored.
		if ( null != value ) setVersionLabelListHeadUnprotected(value);

		if( 0 == (flags[0] & CTRLFIRSTCHECKOUTID_MASK))
		{
			// deserialize the longint
			long nextCheckoutId = deserializer.readLong();
			// Stored through the setter, so a 0 in the stream removes the field and sets its flag.
			setNextCheckoutIdUnprotected(nextCheckoutId);
		}

		if( 0 == (flags[0] & CTRLFIRSTCHECKOUTDATA_MASK))
		{
			// deserialize the referenced object, -128 marks a null reference
			int typeCode = deserializer.readByte();
			if (-128 == typeCode)
			{
                		stack = new DeserializerContinuationFirstCheckoutData(null, flags, stack);
			}
			else
			{
				// Created from its type code only, then filled by the ObjectDeserializeStep pushed
				// above the final continuation.
				CheckoutData firstCheckoutData = CheckoutData.newCheckoutData(null, 0, typeCode);
                		stack = new DeserializerContinuationFirstCheckoutData(firstCheckoutData, flags, stack);
            			stack = new ObjectDeserializeStep(firstCheckoutData, stack);
			}
		}
		else
		{
                	stack = new DeserializerContinuationFirstCheckoutData(null, flags, stack);
		}

		return stack;
	}
    }

    /**
     * Final deserialization stage: stores the checkout data reference once its object is filled,
     * then runs post-processing.
     */
    private class DeserializerContinuationFirstCheckoutData extends DeserializeStep {
        private final CheckoutData value;
        private final byte[] flags;

        DeserializerContinuationFirstCheckoutData(CheckoutData value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {

		if ( null != value ) setFirstCheckoutDataUnprotected(value);

		// no extra fields
		deserializePostProcess(deserializer);
		return stack;
	}
    }

    // collect all objects referenced by this branch
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        {
		// The unprotected getters read all four references without authority checks; any of them
		// may be null for an absent or zero field and is passed on as is.
		Version object = getHeadUnprotected();
		addReference(seen, objectsToProcess, object);
	}
        {
		VersionSpace object = getVersionSpaceUnprotected();
		addReference(seen, objectsToProcess, object);
	}
        {
		VersionLabelListNode object = getVersionLabelListHeadUnprotected();
		addReference(seen, objectsToProcess, object);
	}
        {
		CheckoutData object = getFirstCheckoutDataUnprotected();
		addReference(seen, objectsToProcess, object);
	}

	// then add the remaining references
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
