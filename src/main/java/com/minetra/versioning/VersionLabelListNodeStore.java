/*
 * Each list node is kept as a packed record in a page slot: a flags byte, then an optional packed
 * relative address of the next node, then a packed relative address of a VersionLabel, where zero
 * means no label. Every accessor first follows a forwarding marker to the slot's current location,
 * then walks the record field by field. The setters resize the record in place and locate it again
 * if enlarging moved it. Serialization and deserialization each run as a chain of continuation
 * steps that handle the next node before the label, so both directions must keep that field order.
 */
package com.minetra.versioning;

import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for VersionLabelListNode: holds the page-level layout and accessors, while the public
 * handle type is the subclass that the factories build.
 */
abstract class VersionLabelListNodeStore extends ListNode<VersionLabel>
{
	VersionLabelListNodeStore(Page refpage, int slot)
	{
		super(refpage, slot);
	}
	
	/**
	 * Builds a handle on an existing slot without reading or checking its contents; the record is
	 * first read when an accessor runs.
	 */
	public static VersionLabelListNode newVersionLabelListNode(Page refpage, int slot)
	{
		return new VersionLabelListNode(refpage, slot);
	}
	
	/**
	 * Builds the same handle as the two-argument form; deserialization calls it with the stream's
	 * marker byte before the node's slot exists.
	 */
	public static VersionLabelListNode newVersionLabelListNode(Page refpage, int slot, int optimizedflag)
	{
		return new VersionLabelListNode(refpage, slot);
	}
	
	/**
	 * Allocates a new node on the owner's page with two bytes: a flags byte and one byte for the
	 * label field. The next field is left out, because the null flag marks it absent.
	 */
	public static VersionLabelListNode createVersionLabelListNode(DomBasicLibraryChild refowner)
	{
		Session session = refowner.getSession();
		int len = 1;
		int offsetNext = len;
		int offsetVersionLabel = len;
		len++;
		// The record is placed with the owner's page id as the hint, and the returned address
		// packs both page and slot, which the next two calls split apart.
		long addr = allocateObject(session, refowner.getPageid(), len);
		Page page = getPageFromPS(session, addr);
		int slot = getSlotFromPS(addr);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot's offset entry holds the record's start position; the first byte written there
		// is the flags byte.
		int free = Page.readUnsignedShort(data, offset);
		data[free] = 63;
		// Setting FLAG_IS_NULL means the record has no next field, so the byte after the flags is
		// read as the label field.
		data[free] |= FLAG_IS_NULL;
		return new VersionLabelListNode(page, slot);
	}
	
	/**
	 * Reads the owner's page through the session and wraps slot 0 of that page as the owner
	 * object.
	 */
	DomBasicLibraryChild getOwnerObject()
	{
		long addr = getOwnerId();
		Page ownerpage = getSession().getPage(addr);
		return DomBasicLibraryChild.newDomBasicLibraryChild(ownerpage, 0);
	}
	
	/**
	 * Returns the next node, or null when the flags byte has FLAG_IS_NULL set. The stored value is
	 * a diff relative to this handle's page-and-slot, which getRelDiff turns back into a signed
	 * offset.
	 */
	private VersionLabelListNode getNextPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// A record whose end is not past its start is reported as a dead object, not read.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// the slot may have been moved; follow it to its current location
		switch (data[start])
		{
			default:
				break;
			// A first byte of -128 means the record moved: a packed relative address of its
			// current slot follows, and reading continues there.
			case (-128):
				long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
			// A first byte of -127 is also a move, but the new address comes from
			// getForwardedOid() and not from the slot's bytes.
			case (-127):
				oid = getForwardedOid();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
		}
		int n = start;
		if ((data[n] & FLAG_IS_NULL) != 0)
			return null;
		n++;
		assert n < end;
		// The next field sits right after the flags byte. For example, a stored diff that decodes
		// to +5 from address A gives the node at A+5.
		long nextdiff = unpackLong(data, n);
		long nextaddr = getRelDiff(nextdiff) + getPageAndSlot();
		Page nextpage = getPageFromPS(nextaddr);
		int nextslot = getSlotFromPS(nextaddr);
		return newVersionLabelListNode(nextpage, nextslot);
	}
	
	/**
	 * Checks read authority before reading; the Unprotected variant below skips this check for
	 * internal walks such as reference collection.
	 */
	VersionLabelListNode getNext()
	{
		checkReadAuthority();
		return getNextPrivate();
	}
	
	private VersionLabelListNode getNextUnprotected()
	{
		return getNextPrivate();
	}
	
	/**
	 * Writes or clears the next link and keeps the record's size exact. When the field is absent
	 * its old length counts as 0, and a new field is placed right after the flags byte.
	 */
	private void setNextPrivate(VersionLabelListNode refnode)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		switch (data[start])
		{
			default:
				break;
			case (-128):
				long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
			case (-127):
				oid = getForwardedOid();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
		}
		int n = start;
		int nextoldlen = 0;
		int nextpos = 0;
		if ((data[n] & FLAG_IS_NULL) != 0)
		{
			data[n] &= ~FLAG_IS_NULL;
		}
		else
		{
			// The field is present, so its current packed length is kept to decide whether to
			// shrink or grow.
			nextpos = ++n;
			assert nextpos < end;
			nextoldlen = packedLongLen(data, nextpos);
		}
		if (refnode == null)
		{
			data[start] |= FLAG_IS_NULL;
			if (nextoldlen != 0)
				shrinkObject(data, slot, nextpos, nextoldlen);
			return;
		}
		long nextaddr = refnode.getPageAndSlot();
		long nextrelp = nextaddr - getPageAndSlot();
		// A node may not link to itself, since a zero offset is not a valid diff.
		assert nextrelp != 0 : nextrelp;
		long nextdiff = getAbsDiff(nextrelp);
		if (nextpos == 0)
			nextpos = ++n;
		int nextlen = packedLongLen(nextdiff);
		// The record is resized by the length difference at the field position. For example,
		// growing a one-byte field to three bytes enlarges by 2 before packLong writes.
		if (nextlen < nextoldlen)
		{
			shrinkObject(data, slot, nextpos, nextoldlen - nextlen);
		}
		else if (nextlen > nextoldlen)
		{
			// A true result from enlarge means the record moved, so the local data, slot and start
			// values are stale and must be fetched again.
			if (enlarge(data, slot, nextpos, nextlen - nextoldlen))
			{
				// the object was moved while enlarging; locate it again
				int nested;
				do
				{
					// The field's offset from the record start stays the same across the move, so
					// it is saved and added to the new start afterwards.
					nested = nextpos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					switch (data[start])
					{
						default:
							break;
						case (-128):
							long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
							slotpage = getPageFromPS(oid);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(oid);
							assert slot < Page.readUnsignedShort(data, 27) : slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
							break;
						case (-127):
							oid = getForwardedOid();
							slotpage = getPageFromPS(oid);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(oid);
							assert slot < Page.readUnsignedShort(data, 27) : slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
							break;
					}
					nextpos = start + nested;
				} while(false);
			}
		}
		// At this point nextpos points into the current record with exactly nextlen bytes
		// reserved.
		packLong(data, nextpos, nextdiff);
	}
	
	/**
	 * Checks write authority, then stores the link.
	 */
	void setNext(VersionLabelListNode refnode)
	{
		checkWriteAuthority();
		setNextPrivate(refnode);
	}
	
	private void setNextUnprotected(VersionLabelListNode refnode)
	{
		setNextPrivate(refnode);
	}
	
	/**
	 * Finds the label field by skipping the flags byte and, when the null flag is clear, the
	 * packed next field. For example, with a two-byte next field the label starts at start+3.
	 */
	private VersionLabel getVersionLabelPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		switch (data[start])
		{
			default:
				break;
			case (-128):
				long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
			case (-127):
				oid = getForwardedOid();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
		}
		int n = start;
		if ((data[n++] & FLAG_IS_NULL) == 0)
			n += packedLongLen(data, n);
		assert n < end;
		long versionLabeldiff = unpackLong(data, n);
		// A stored diff of zero is how a missing label is encoded; setVersionLabelPrivate writes
		// zero for null.
		if (versionLabeldiff == 0)
			return null;
		long versionLabeladdr = getRelDiff(versionLabeldiff) + getPageAndSlot();
		Page versionLabelpage = getPageFromPS(versionLabeladdr);
		int versionLabelslot = getSlotFromPS(versionLabeladdr);
		return VersionLabel.newVersionLabel(versionLabelpage, versionLabelslot);
	}
	
	VersionLabel getVersionLabel()
	{
		checkReadAuthority();
		return getVersionLabelPrivate();
	}
	
	private VersionLabel getVersionLabelUnprotected()
	{
		return getVersionLabelPrivate();
	}
	
	/**
	 * Unlike the next field, the label field is always present, so its old length is read and
	 * never taken as 0.
	 */
	private void setVersionLabelPrivate(VersionLabel refversionLabel)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		switch (data[start])
		{
			default:
				break;
			case (-128):
				long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
			case (-127):
				oid = getForwardedOid();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
		}
		int n = start;
		int versionLabeloldlen = 0;
		int versionLabelpos = 0;
		if ((data[n++] & FLAG_IS_NULL) == 0)
			n += packedLongLen(data, n);
		versionLabelpos = n;
		assert n < end;
		versionLabeloldlen = packedLongLen(data, versionLabelpos);
		long versionLabeldiff;
		// Null is stored as a zero diff and not removed, so the field's position stays fixed for
		// readers.
		if (refversionLabel == null)
		{
			versionLabeldiff = 0;
		}
		else
		{
			long versionLabeladdr = refversionLabel.getPageAndSlot();
			long versionLabelrelp = versionLabeladdr - getPageAndSlot();
			// A zero relative offset would be read back as null, so a label must not share this
			// node's address.
			assert versionLabelrelp != 0 : versionLabelrelp;
			versionLabeldiff = getAbsDiff(versionLabelrelp);
		}
		int versionLabellen = packedLongLen(versionLabeldiff);
		if (versionLabellen < versionLabeloldlen)
		{
			shrinkObject(data, slot, versionLabelpos, versionLabeloldlen - versionLabellen);
		}
		else if (versionLabellen > versionLabeloldlen)
		{
			// If enlarging moves the record, the field position is rebuilt from its saved offset
			// to start, in the same way as in setNextPrivate.
			if (enlarge(data, slot, versionLabelpos, versionLabellen - versionLabeloldlen))
			{
				int nested;
				do
				{
					nested = versionLabelpos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					switch (data[start])
					{
						default:
							break;
						case (-128):
							long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
							slotpage = getPageFromPS(oid);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(oid);
							assert slot < Page.readUnsignedShort(data, 27) : slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
							break;
						case (-127):
							oid = getForwardedOid();
							slotpage = getPageFromPS(oid);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(oid);
							assert slot < Page.readUnsignedShort(data, 27) : slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
							break;
					}
					versionLabelpos = start + nested;
				} while(false);
			}
		}
		packLong(data, versionLabelpos, versionLabeldiff);
	}
	
	/**
	 * Checks write authority, then stores the label.
	 */
	void setVersionLabel(VersionLabel refversionLabel)
	{
		checkWriteAuthority();
		setVersionLabelPrivate(refversionLabel);
	}
	
	private void setVersionLabelUnprotected(VersionLabel refversionLabel)
	{
		setVersionLabelPrivate(refversionLabel);
	}
	
	/**
	 * The original page is flushed first so the other session reads its current bytes; the clone
	 * uses the same page id and slot there.
	 */
	@Override
	public VersionLabelListNode cloneObjectTo(Session session)
	{
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new VersionLabelListNode(clonePage, getSlot());
	}
	
	/**
	 * Bit 6 of the flags byte; when set, the record holds no next field.
	 */
	private static final int FLAG_IS_NULL = 1 << 6;
	
	/**
	 * Writes the raw flags byte, then queues steps. When a next node exists, its
	 * ObjectSerializeStep wraps the label continuation, so the next node is handled before the
	 * label. pos is moved past the next field so the continuation starts at the label field.
	 */
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame cont) throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		switch (data[start])
		{
			default:
				break;
			case (-128):
				long oid = getRelDiff(unpackLong(data, 1 + start)) + getPageAndSlot();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
			case (-127):
				oid = getForwardedOid();
				slotpage = getPageFromPS(oid);
				data = slotpage.getDataReadOnly();
				slot = getSlotFromPS(oid);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
				break;
		}
		int pos = start;
		int flags = data[pos++];
		serializer.writeByte((byte)flags);
		if ((flags & FLAG_IS_NULL) == 0)
		{
			long diff = unpackLong(data, pos);
			// The length comes from the decoded value, which takes the same number of bytes it was
			// read from.
			pos += packedLongLen(diff);
			long addr = getRelDiff(diff) + getPageAndSlot();
			Page npage = getPageFromPS(addr);
			int nslot = getSlotFromPS(addr);
			VersionLabelListNode n = newVersionLabelListNode(npage, nslot);
			cont = new SerializerContinuationNext(slotpage, start, end, pos, cont);
			cont = new ObjectSerializeStep(n, cont);
		}
		else
		{
			// With no next field, pos is already at the label field after the flags byte.
			cont = new SerializerContinuationNext(slotpage, start, end, pos, cont);
		}
		return cont;
	}
	
	/**
	 * Second step: reads the label field from the position carried in fs, then queues the label
	 * object ahead of the final step.
	 */
	private class SerializerContinuationNext extends FieldSerializerContinuation
	{
		SerializerContinuationNext(Page slotpage, int start, int end, int pos, com.minetra.core.SerialFrame cont)
		{
			super(slotpage, start, end, pos, cont);
		}
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame cont) throws IOException
		{
			byte[] data = slotpage.getDataReadOnly();
			long diff = unpackLong(data, fs);
			fs += packedLongLen(diff);
			VersionLabel refversionLabel = null;
			// A zero diff is a null label; it is still handed to ObjectSerializeStep.
			if (diff != 0)
			{
				// The address is made relative to the outer node's page-and-slot, in the same way
				// as getVersionLabelPrivate.
				long addr = getRelDiff(diff) + VersionLabelListNodeStore.this.getPageAndSlot();
				Page refversionLabelpage = VersionLabelListNodeStore.this.getPageFromPS(addr);
				int refversionLabelslot = getSlotFromPS(addr);
				refversionLabel = VersionLabel.newVersionLabel(refversionLabelpage, refversionLabelslot);
			}
			cont = new SerializerContinuationVersionLabel(slotpage, start, end, fs, cont);
			cont = new ObjectSerializeStep(refversionLabel, cont);
			return cont;
		}
	}
	
	/**
	 * Last step of the chain: runs the shared post-processing once both referenced objects have
	 * been queued.
	 */
	private class SerializerContinuationVersionLabel extends FieldSerializerContinuation
	{
		SerializerContinuationVersionLabel(Page slotpage, int start, int end, int pos, com.minetra.core.SerialFrame cont)
		{
			super(slotpage, start, end, pos, cont);
		}
		
		@Override
		protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame cont) throws IOException
		{
			slotpage.getDataReadOnly();
			serializePostProcess(serializer);
			return cont;
		}
	}
	
	/**
	 * Rebuilds a node from the stream: reads the flags byte, allocates a record, then reads the
	 * next marker and queues the label step, in the same order serializeFields wrote them.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep cont) throws IOException
	{
		int nflags = 1;
		byte flags[] = new byte[nflags];
		for (int i=0; i<nflags; i++)
		{
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		// Minimum size: one flags byte, one byte for the next field if the flags say it exists,
		// and one for the label. For example, clear flags give 3 bytes and a set null flag gives
		// 2; the setters enlarge later when needed.
		int len = 1;
		if ((flags[0] & FLAG_IS_NULL) == 0)
			len++;
		len++;
		StoredObject owner = deserializer.currentOwner();
		long addr = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, addr);
		int slot = getSlotFromPS(addr);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int free = Page.readUnsignedShort(data, offset);
		for (int i=0; i<nflags; i++)
		{
			data[free + i] = flags[i];
		}
		// This handle is bound to the new slot before the continuations run, since they call the
		// setters on it.
		setPageAndSlot(page, slot);
		if ((flags[0] & FLAG_IS_NULL) == 0)
		{
			int flags2 = deserializer.readByte();
			// A marker of -128 means no object follows for this field, so no deserialize step is
			// queued and no link is written.
			if (flags2 == -128)
			{
				cont = new DeserializerContinuationNext(null, flags, cont);
			}
			else
			{
				// A placeholder node is filled by ObjectDeserializeStep first, and only then
				// linked by the continuation it wraps.
				VersionLabelListNode n = newVersionLabelListNode(null, 0, flags2);
				cont = new DeserializerContinuationNext(n, flags, cont);
				cont = new ObjectDeserializeStep(n, cont);
			}
		}
		else
		{
			cont = new DeserializerContinuationNext(null, flags, cont);
		}
		return cont;
	}
	
	/**
	 * Links the deserialized next node, if any, then reads the label's marker byte with the same
	 * -128 rule.
	 */
	private class DeserializerContinuationNext extends com.minetra.core.DeserializeStep
	{
		private final VersionLabelListNode n;
		private final byte[] flags;
		DeserializerContinuationNext(VersionLabelListNode n, byte[] flags, com.minetra.core.DeserializeStep cont)
		{
			super(cont);
			this.n = n;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep cont) throws IOException
		{
			// The Unprotected setter is used, so no write-authority check runs during
			// deserialization.
			if (n != null)
				setNextUnprotected(n);
			int flags2 = deserializer.readByte();
			if (flags2 == -128)
			{
				cont = new DeserializerContinuationVersionLabel(null, flags, cont);
			}
			else
			{
				VersionLabel refversionLabel = VersionLabel.newVersionLabel(null, 0, flags2);
				cont = new DeserializerContinuationVersionLabel(refversionLabel, flags, cont);
				cont = new ObjectDeserializeStep(refversionLabel, cont);
			}
			return cont;
		}
	}
	
	/**
	 * Stores the deserialized label, if any, and then finishes the node with the shared
	 * post-processing.
	 */
	private class DeserializerContinuationVersionLabel extends com.minetra.core.DeserializeStep
	{
		private final VersionLabel refversionLabel;
		private final byte[] flags;
		DeserializerContinuationVersionLabel(VersionLabel refversionLabel, byte[] flags, com.minetra.core.DeserializeStep cont)
		{
			super(cont);
			this.refversionLabel = refversionLabel;
			this.flags = flags;
		}
		@Override
		protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep cont) throws IOException
		{
			if (refversionLabel != null)
				setVersionLabelUnprotected(refversionLabel);
			deserializePostProcess(deserializer);
			return cont;
		}
	}
	
	/**
	 * Adds the next node and the label to the traversal through addReference, using the
	 * Unprotected getters so no read-authority check applies, then adds the references the base
	 * class tracks.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> toDo)
	{
		VersionLabelListNode object = getNextUnprotected();
		addReference(seen, toDo, object);
		VersionLabel object1 = getVersionLabelUnprotected();
		addReference(seen, toDo, object1);
		addNonXodObjectReferences(seen, toDo);
	}
}
