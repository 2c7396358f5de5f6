package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

abstract class AbstractNode extends SegmentBackedNode {
/**
 * First step of a node's deserialization. Each step pushes its successor before returning it, so
 * the steps run as a chain on the deserializer's stack.
 */
private class HeaderReader extends DeserializeStep {
	private final ObjectHashTable owner;
	private final byte[] flags;
	HeaderReader(ObjectHashTable owner, byte[] flags, DeserializeStep stack) {
		super(stack);
		this.owner = owner;
		this.flags = flags;
	}
	@Override
	protected DeserializeStep advance(Deserializer deser, DeserializeStep stack) throws IOException {
		// The owner link is set before anything else is read, so the later steps act on a node
		// that is already attached to its table.
		if (owner != null) writeLReferenceDirect(owner);
		// a permissions object is only serialized when flag 8 is clear; -128 marks an absent object
		if ( (flags[1] & 8) == 0 ) {
			int nxt = deser.readByte();
			if (nxt == -128) {
				stack = new ContentStep(null,flags,stack);
			} else {
				PermissionEntry perms = PermissionEntry.create(null,0,nxt);
				stack = new ContentStep(perms,flags,stack);
				// Pushed after its ContentStep, so it runs first. That fills perms from the stream
				// before ContentStep applies it.
				stack  = new DeserializeObjectStep(perms,stack);
			}
		} else stack = new ContentStep(null,flags,stack);
		return stack;
	}
}
/**
 * Applies the permissions read earlier, then reads the optional child-index object in the same
 * way: a -128 byte means none.
 */
private class ContentStep extends DeserializeStep {
	private final PermissionEntry permissions;
	private final byte[] flags;
	ContentStep(PermissionEntry permissions, byte[] flags, DeserializeStep stack) {
		super(stack);
		this.permissions = permissions;
		this.flags = flags;
	}
	@Override
	protected DeserializeStep advance(Deserializer deser, DeserializeStep stack) throws IOException {
		if (permissions != null)
			setPermissionsInternalUnprotected(permissions);
		int nxt = deser.readByte();
		if (nxt == -128) {
			stack = new IdStep(null,flags,stack);
		} else {
			ChildIndexNode ownerChild = ChildIndexNode.create(null, 0, nxt);
			stack = new IdStep(ownerChild,flags,stack);
			// Pushed last so the index object is fully read before IdStep stores it.
			stack  = new DeserializeObjectStep(ownerChild,stack);
		}
		return stack;
	}
}
/**
 * Reads the packed long and the optional string value, then hands the optional version list to the
 * attribute step.
 */
private class IdStep extends DeserializeStep {
	private final ChildIndexNode index;
	private final byte[] flags;
	IdStep(ChildIndexNode index, byte[] flags, DeserializeStep stack) {
		super(stack);
		this.index = index;
		this.flags = flags;
	}
	@Override
	protected DeserializeStep advance(Deserializer deser, DeserializeStep stack) throws IOException {
		if (index != null) writeIndexRefUnchecked(index);
		long packedLong = deser.readLong();
		setPackedLong(packedLong);
		// The string is in the stream only when bit 0x20 of flags[1] is clear. If this test
		// changes, every later read goes out of step.
		if ((flags[1] & 0x20) == 0) {
			String val = deser.readString();
			setStringValueInternal(val);
		}
		int nxt = deser.readByte();
		if (nxt == -128) {
			stack = new AttributeDeserializeStep(null,flags,stack);
		} else {
			VersionListNode versions = VersionListNode.create(null, 0, nxt);
			stack = new AttributeDeserializeStep(versions,flags,stack);
			// Runs before AttributeDeserializeStep, so the version list is complete when that step
			// receives it.
			stack  = new DeserializeObjectStep(versions,stack);
		}
		return stack;
	}
}
/**
 * Last step of a node. It returns the stack unchanged, and finishObject is called only after
 * post-processing and the owner fields.
 */
private class ContentDeserializeStep extends DeserializeStep {
	private final PageSegmentRef value;
	private final byte[] flags;
	ContentDeserializeStep(PageSegmentRef value, byte[] flags, DeserializeStep stack) {
		super(stack);
		this.value = value;
		this.flags = flags;
	}
	@Override
	protected DeserializeStep advance(Deserializer deser, DeserializeStep stack) throws IOException {
		if (value != null)
			setValueUnchecked(value);
		deserializePostProcess(deser);
		deserializeOwnerFields(deser);
		deser.finishObject();
		return stack;
	}
}
/**
 * Walks the variable-length record to the parent field and decodes it. Returns null when flag bit
 * 4 says no parent is stored.
 */
private PageSegmentRef readParentRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		// A slot entry holds the record start at offset and the end two bytes below it. A record
		// with end <= start is treated as corrupt.
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {	// forwarded record
			// A -128 marker stores the target as a packed distance right after the marker byte. A
			// -127 marker uses getForwardedOid instead.
			final long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The redirected slot must be below the count held at byte 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Bit 4 of the flag byte means the parent field is absent. Testing it before the walk
		// keeps the walk from reading a field that is not there.
		if ((data[start+1] & 4) != 0)
			return null;

		int fs = start;
		// Fields start after the three header bytes. The bits of data[start+1] and data[start+2]
		// decide which optional fields exist.
		fs += 3;
		if ((data[start+2] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
	{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			// A length-prefixed field: skip the length's own bytes plus the value it encodes.
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		assert fs < end;
		// The stored value is relative to this node's own page-and-slot, not to the forwarded
		// location. For example, a position of 1000 and a decoded distance of 3 give 1003.
		long rel = unpackLong(data, fs);
		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return PageSegmentRef.ofPageSlot(idpage, idslot);
	}
/**
Reads the parent reference after checking read authority.
@return the referenced node, or <CODE>null</CODE> if none is stored
*/
PageSegmentRef getParentRef() {
	checkReadAuthority();
	return readParentRef();
}
private PageSegmentRef readParentRefInternal() { return readParentRef(); }
/**
 * Rewrites, inserts or removes the parent field in place. A null p removes the field and sets bit
 * 4.
 */
private void writeParentRef(PageSegmentRef p) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {	// forwarded record
			long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;
	int fo = 0;
	// If the field was absent, the bit is cleared now and oldlen and fo stay 0. When p is null the
	// bit is set again below, so a null write over an absent field changes nothing.
	if ((data[start+1] & 4) != 0) {
			data[start+1] &= ~4;
	} else {		int fs = start;
		fs += 3;
		if ((data[start+2] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
	{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		fo = fs;
		assert fo < end;
		// oldlen is the byte count of the current value, which is needed to resize the record to
		// fit the new encoding.
		oldlen = packedLongLen(data,fs);
	}
		if (p == null) {
			int fs = start;
			// ++fs addresses data[start+1], the same flag byte tested above.
			data[++fs] |= 4;
			// Drops the old value's bytes so the record holds no stale field.
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		long diff = p.getPageAndSlot() - getPageAndSlot();
		// A node never refers to itself, so the distance is never zero.
		assert diff != 0 : diff;
		long encoded = getAbsDiff(diff);
		// fo is 0 only when the field was absent, because any real field offset is at least start
		// + 3. In that case the insertion point is found by walking the fields again.
		if (fo == 0) {
			int fs = start;
			fs += 3;
			if ((data[start+2] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
	{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		fo = fs;
	}
		int len = packedLongLen(encoded);
		// Resizes by the difference only. With equal lengths the value is overwritten in place.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// the record may have moved; locate it again
			int rel = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {	// forwarded record
				long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27): slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			// The field keeps its distance from the record start, so it is rebased onto the
			// relocated record.
			fo = start + rel;
		}
		// Written last, after the record has its final size and position.
		packLong(data, fo, encoded);
	}
void setParentRef(PageSegmentRef p) {
	checkWriteAuthority();
	writeParentRef(p);
}
private void setParentRefInternal(PageSegmentRef p) {
	writeParentRef(p);
}
/**
 * The child field follows the parent field, so the walk also skips the parent when bit 4 is clear.
 * Bit 2 set means no child is stored.
 */
private PageSegmentRef readChildRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {	// forwarded record
			final long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start+1] & 2) != 0)
			return null;

		int fs = start;
		fs += 3;
		if ((data[start+2] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// parent packed long, only present when stored
			if ((data[start+1] & 4) == 0) {
				int len = packedLongLen(data, fs);
				fs += len;
			}
		}
		assert fs < end;
		long rel = unpackLong(data, fs);
		long diff = getRelDiff(rel);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return PageSegmentRef.ofPageSlot(idpage, idslot);
	}
/**
Reads the child reference after checking read authority.
@return the referenced node, or <CODE>null</CODE> if none is stored
*/
PageSegmentRef getChildRef() {
	checkReadAuthority();
	return readChildRef();
}
private PageSegmentRef readChildRefInternal() { return readChildRef(); }
private void writeChildRef(PageSegmentRef p) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {	// forwarded record
			long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
	int fo = 0;
	// Same as the parent case, with flag bit 2 for the child field. Clearing it does not affect
	// the walk, which tests only bit 4 for the parent.
	if ((data[start+1] & 2) != 0) {
			data[start+1] &= ~2;
	} else {		int fs = start;
		fs += 3;
		if ((data[start+2] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// parent packed long, only present when stored
			if ((data[start+1] & 4) == 0) {
				int len = packedLongLen(data, fs);
				fs += len;
			}
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data,fs);
	}
		if (p == null) {
			int fs = start;
			// Sets bit 2 in data[start+1], marking the child as absent.
			data[++fs] |= 2;
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);

			return;
		}
		long diff = p.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		// The reader adds getRelDiff of this value to this node's position, so the pair must
		// round-trip the distance.
		long encoded = getAbsDiff(diff);
		if (fo == 0) {
			int fs = start;
			fs += 3;
			if ((data[start+2] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
	{
		int len = packedLongLen(data, fs);
		fs += len;
	}

		{	// packed int
			int len = packedIntLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		if ((data[start+1] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x10) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 8) == 0) {
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			int len = packedLongLen(data, fs);
			fs += len;
		}
		{	// parent packed long, only present when stored
			if ((data[start+1] & 4) == 0) {
				int len = packedLongLen(data, fs);
				fs += len;
			}
		}
		// Insertion point for a missing child: right after the parent field, or after the last
		// fixed field when no parent is stored.
		fo = fs;
	}
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// the record may have moved; locate it again
			int rel = fo - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {	// forwarded record
				long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27): slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			// Keeps the same offset from the start of the record after enlarge has moved it.
			fo = start + rel;
		}
		packLong(data, fo, encoded);
	}
}
