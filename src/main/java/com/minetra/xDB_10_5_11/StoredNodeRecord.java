/*
 * Stores one checkout record as a variable-length byte record inside a page slot, and gives
 * field-level read and write access to it. The record starts with a flag byte, then packed type
 * and id values, an optional node reference, an optional metadata-key string, packed user-id and
 * date values, and an optional linked-record reference; bits 0x40, 0x20 and 0x10 of the flag byte
 * mark those three optional fields as absent. Every accessor first resolves the slot, following a
 * forwarding entry to the slot that really holds the bytes, then walks the fields in order to find
 * its own. Writers resize the record in place and look it up again when enlarge reports a move.
 * serializeFields and deserializeFields stream the same layout through frames pushed on an
 * explicit stack.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no Java fields of its own: every value lives in the page bytes addressed by the (page,
 * slot) pair handed to StoredObject, and each accessor reads or writes those bytes directly.
 */
abstract class StoredNodeRecord extends StoredObject
{
 StoredNodeRecord(Page page, int slot)
 {
  super(page, slot);
 }

 /** Factory method for given (page, slot). */
 public static CheckoutData forPageSlot(Page page, int slot)
 {
  // Wraps an existing slot without reading it; a missing or emptied record is only detected later,
  // when an accessor resolves the slot and throws OBJECT_DEAD.
  return new CheckoutData(page, slot);
 }

 /** Factory method for given (page, slot, type). */
 public static CheckoutData forPageSlotType(Page page, int slot, int type)
 {
  return new CheckoutData(page, slot);
 }
 /**
  * Allocates and fills a new record on a page chosen through the owner's page id, and returns a
  * handle to it. All field offsets are computed first, so allocateObject receives the exact byte
  * count. The node field is always written as absent, so the metadata key, when given, starts
  * where the node would have been. The flag byte starts as 0x0f and then gains 0x40 and 0x10, plus
  * 0x20 when the key is null.
  */
 public static CheckoutData create(DomBasicLibraryChild owner, int Type, long Id, String MetadataKey, int CheckedOutByUserId, long CheckedOutDate)
 {
  final Session session = owner.getSession();
  // The count starts at 1 for the flag byte that precedes all packed fields.
  int len = 1;
  len += packedIntLen(Type);
  final int offsetId = len;
  len += packedLongLen(Id);
  // offsetNode is where a node reference would go; create leaves that field absent, so the key's
  // length prefix is written at this same offset further down.
  final int offsetNode = len;
  // With a null key these keep their initial values, no bytes are reserved for the key, and the
  // user-id offset equals offsetNode.
  int offsetMetadataKey = len;
  int lengthMetadataKey = 0;
  boolean bigMetadataKey = false;
  if(MetadataKey != null)
  {
   lengthMetadataKey = Page.encodedLength(MetadataKey);
   // Keys whose encoding exceeds half a page are stored out of line, and only an 8-byte string id
   // is kept in the record. Example: with a page size of 8192, a key encoding to 5000 bytes passes
   // 4096, so the record reserves 8 bytes plus the packed prefix for the length 8.
   if(lengthMetadataKey > session.getPageSize()/2)
   {
    bigMetadataKey= true;
    lengthMetadataKey = 8;
   }
   len += packedIntLen(lengthMetadataKey);
   offsetMetadataKey = len;
   len += lengthMetadataKey;
  }
  final int offsetCheckedOutByUserId = len;
  len += packedIntLen(CheckedOutByUserId);
  final int offsetCheckedOutDate = len;
  len += packedLongLen(CheckedOutDate);
  // The returned value combines page and slot; the next two calls split it so the slot's start
  // position can be read from the page's slot table.
  final long ps = allocateObject(session, owner.getPageid(), len);
  Page page = getPageFromPS(session, ps);
  final int slot = getSlotFromPS(ps);
  byte[] data = page.getDataReadWrite();
  int offset = getOffset(data, slot);
  // The slot table entry at offset holds the record's starting position within the page bytes; all
  // field offsets computed above are relative to it.
  int start = Page.readUnsignedShort(data, offset);
  data[start] = 0x0f;
  packInt(data, start+1, Type);
  packLong(data, start+offsetId, Id);
  data[start] |= 0x40;  /* node = null */
  if(MetadataKey == null)
   data[start] |= 0x20;  /* metadataKey = null */
  else
  {
   // The length prefix goes at offsetNode rather than at a separate key offset; this lines up
   // because the node field was left out, and the key bytes follow right after the prefix at
   // offsetMetadataKey.
   packInt(data, start+offsetNode, lengthMetadataKey);
   if(bigMetadataKey)
   {
    final long ownerId = owner.getPageid();
    /* write an indirect string instead */
    long stringId = packBigString(session, ownerId, MetadataKey);
    // The page bytes are fetched again after packBigString, so the string id is stored into the
    // page's current byte array.
    data = page.getDataReadWrite();
    setBigStringId(data, start+offsetMetadataKey, stringId);
   }
   else
    Page.writeString(data, start+offsetMetadataKey, MetadataKey);
  }
  // The user-id and date offsets already account for whether the key was present, so these writes
  // land directly after the key or directly after the id.
  packInt(data, start+offsetCheckedOutByUserId, CheckedOutByUserId);
  packLong(data, start+offsetCheckedOutDate, CheckedOutDate);
  data[start] |= 0x10;  /* linkedRecord = null */
  return new CheckoutData(page, slot);
 }

 /* Loads the owner object stored in slot 0 of the owner's page. */
 DomBasicLibraryChild loadOwner()
 {
  long id = getOwnerId();
  Session session = getSession();
  Page page = session.getPage(id);
  return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
 }

	/* accessors for 'type' field */

 private static int zeroOffset(byte[] data, int start) { return 0; }
 /**
  * Always reports the flag byte as present, so every optional-field test below depends only on its
  * flag bit.
  */
 private static boolean isFlagByteAbsent(byte[] data, int start) {return false;}
 /**
  * Always returns false, so the re-resolve blocks guarded by it in the reference and string
  * writers do not run.
  */
 private boolean isPageMoved() { return false; }
 /**
  * The flag byte always takes exactly one byte, so the first packed field starts at start + 1.
  */
 private static int flagByteLength(byte[] data, int start) { return 1; }
 /**
  * Reads the packed type, which is the first field after the flag byte. Like every accessor here,
  * it reads the slot's start and end, throws OBJECT_DEAD for an empty slot, and follows a
  * forwarding record to the slot that holds the real bytes before reading.
  */
 private int readType()
 {
  // Read methods call checkInterrupt before touching the page; the write methods in this class do
  // not.
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				// The slot table keeps the start position at offset and the end position two bytes
				// before it, so end - start is the record's length in bytes.
				end = Page.readUnsignedShort(data, offset-2);
				// A slot whose end does not lie past its start holds no record; this is reported
				// as a dead object, with the class name, page id and slot in the message.
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				// A first byte of -127 or -128 marks this slot as a forwarder rather than the
				// record itself. For -128 (~0x7f as a signed byte), the target is this object's
				// page-and-slot plus a relative difference packed right after that byte; for -127,
				// getForwardedOid supplies the target.
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					// From here on slotpage, data, slot, start and end all describe the forwarded
					// record, so every later offset and resize call acts on the real bytes.
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Field positions are computed by walking from start; the asserts check that the
				// value still begins before end.
				int pos = start;
				pos += flagByteLength(data, start);
				assert(pos < end);
	 return unpackInt(data, pos);
 }
 /**
  * Checks read authority and then delegates to readType; readTypeUnchecked performs the same read
  * without the check.
  */
 int getType()
 {
  checkReadAuthority();
  return readType();
 }
 private int readTypeUnchecked()
 {
  return readType();
 }

 /**
  * Rewrites the packed type in place. Packed values vary in encoded length, so the old and new
  * lengths are compared and the record is shrunk or enlarged by the difference before the new
  * bytes are written; otherwise the following fields would be overwritten or left with a gap.
  */
 private void writeType(int value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int pos = start;
				pos += flagByteLength(data, start);
				int valuePos = pos;
				assert(valuePos < end);
				// The old length is measured from the stored bytes, the new one from the value.
				// For example, if the old value takes 1 byte and the new one needs 3, the record
				// is enlarged by 2 bytes at valuePos.
				int oldlen = packedIntLen(data, valuePos);
				int len = packedIntLen(value);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					// The field's distance from the record start is saved because enlarge may move
					// the record, after which only the new start can be looked up.
					int relative = valuePos - start;
					// A true result means the record moved, so the page, slot, start and end are
					// resolved again exactly as at entry, including a forwarding hop, and valuePos
					// is rebuilt from the saved relative offset.
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				// The space at valuePos now has exactly packedIntLen(value) bytes, so packInt
				// fills it without touching the id that follows.
				packInt(data, valuePos, value);
 }
 /**
  * Write entry point for the type: checks write authority, then resizes and writes through
  * writeType.
  */
 private void setType(int value)
 {
  checkWriteAuthority();
  writeType(value);
 }
 /**
  * Writes without an authority check; deserializeFields uses the unchecked writers while it fills
  * a freshly allocated record.
  */
 private void writeTypeUnchecked(int value)
 {
  writeType(value);
 }

	/* accessors for 'id' field */

 private long readId()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// The id follows the flag byte and the packed type; the type's length is read from
				// the bytes, so a type of any encoded size is stepped over correctly.
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				assert(pos < end);
	 return unpackLong(data, pos);
 }
 /**
  * Checks read authority before returning the packed id.
  */
 long getId()
 {
  checkReadAuthority();
  return readId();
 }
 private long readIdUnchecked()
 {
  return readId();
 }

 /**
  * Uses the same resize-then-write steps as writeType, applied to the packed long id that follows
  * the type; a change in encoded length shifts every later field.
  */
 private void writeId(long value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				int valuePos = pos;
				assert(valuePos < end);
				// Old and new sizes are measured with the long encoding, because the id is stored
				// with packLong.
				int oldlen = packedLongLen(data, valuePos);
				int len = packedLongLen(value);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					int relative = valuePos - start;
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				packLong(data, valuePos, value);
 }
 private void setId(long value)
 {
  checkWriteAuthority();
  writeId(value);
 }
 private void writeIdUnchecked(long value)
 {
  writeId(value);
 }

	/* accessors for 'node' field */

 private DomNode readReference()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Bit 0x40 set means no node reference is stored and no bytes are reserved for it,
				// so null is returned without reading further.
				if(isFlagByteAbsent(data, start) || (data[start] & 0x40) != 0)
					return null;	// ref popped out of record
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				assert(pos < end);
				// The stored value encodes a difference from this record's own page-and-slot;
				// getRelDiff turns it back into a signed offset. Example: a record at
				// page-and-slot P holding an encoded difference d points at P + d, which is then
				// split into page and slot.
				long encodedRef = unpackLong(data, pos);
				long diff = getRelDiff(encodedRef);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
	 // Wraps the decoded target page and slot in a DomNode handle; the target is not read at this
	 // point.
	 return DomNode.newDomNode(idpage, idslot);
 }
 /**
  * Checks read authority, then decodes the node reference through readReference.
  */
 DomNode getReference()
 {
  checkReadAuthority();
  return readReference();
 }
 private DomNode readReferenceUnchecked()
 {
  return readReference();
 }

 /**
  * Stores, replaces or removes the node reference. When the field is absent, its flag bit is
  * cleared and valuePos and oldlen stay 0, so the resize below inserts the whole encoded value
  * where the field belongs, between the id and the string.
  */
 private void writeReference(DomNode value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Zero means the field currently takes no bytes. valuePos 0 can serve as this
				// marker because a field never starts at page offset 0: the flag byte always comes
				// before it.
				int oldlen=0, valuePos=0;
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
				{
					int pos = start;
					pos += flagByteLength(data, start);
					/*	Order dependency: we can only access the String or DomNode value
						after accessing all previous fields. */
					pos += packedIntLen(data, pos);
					pos += packedLongLen(data, pos);
					valuePos = pos;
					assert(valuePos < end);
					oldlen = packedLongLen(data, valuePos);
				}
				else
				{
					if (isPageMoved())
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
					}
					// Clearing the bit here is undone by the null branch below, so writing null to
					// an absent reference leaves the flag set and changes no bytes.
					data[start] &= ~0x40;	// ref pops into record
				}
				// Setting the absent bit and shrinking by the full old length removes the
				// reference, and the string, user id, date and linked record move up to close the
				// gap.
				if(value == null)
				{
					int pos = start;
					data[pos] |= 0x40;		// ref pops out of record
					if(oldlen != 0)
						shrinkObject(data, slot, valuePos, oldlen);	// free the ref
	 return;
				}
				// The reference is stored relative to this record. The assert rejects a reference
				// to the record itself, whose difference would be 0.
				long diff = value.getPageAndSlot() - getPageAndSlot();
				assert(diff != 0): diff;
				long encodedRef = getAbsDiff(diff);
				// The field was absent, so its insertion point is computed now by stepping over
				// the flag byte, the type and the id.
				if(valuePos == 0)
				{
					int pos = start;
					pos += flagByteLength(data, start);
					/*	Order dependency: we can only access the String or DomNode value
						after accessing all previous fields. */
					pos += packedIntLen(data, pos);
					pos += packedLongLen(data, pos);
					valuePos = pos;
				}
				// For a newly added reference oldlen is 0, so the record grows by the whole
				// encoded length. A replaced reference only grows or shrinks by the net change.
				int len = packedLongLen(encodedRef);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					int relative = valuePos - start;
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				packLong(data, valuePos, encodedRef);
 }
 /**
  * Checks write authority, then stores the reference relative to this record through
  * writeReference.
  */
 void setReference(DomNode value)
 {
  checkWriteAuthority();
  writeReference(value);
 }
 private void writeReferenceUnchecked(DomNode value)
 {
  writeReference(value);
 }

	/* accessors for 'string' field */

 private String readString()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Bit 0x20 set means the string field is absent and takes no bytes, so null is
				// returned.
				if(isFlagByteAbsent(data, start) || (data[start] & 0x20) != 0)
					return null;	// string popped out of record
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				// The node reference lies between the id and the string only while bit 0x40 is
				// clear, so it is stepped over only in that case.
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				assert(pos < end);
				// The string is stored as a packed length followed by that many encoded bytes;
				// stringend is the first position after them.
				int stringlength = unpackInt(data, pos);
				pos += packedIntLen(stringlength);
				int stringend = pos+stringlength;
				assert(pos <= end);
				assert(stringend <= end);
				// A value that is not empty and starts with byte 0 is an out-of-line string: its 8
				// bytes hold a string id, which unpackBigString resolves through the session. An
				// empty value never takes this path, even though data[pos] then belongs to the
				// next field.
				if (data[pos]== 0 && stringend > pos)
				{
	     // process 'big' or unique modified string
					assert(stringend - pos == 8);
					long stringId = getBigStringId(data, pos);
	     return unpackBigString(getSession(), stringId);
				}
				// Otherwise the bytes from pos up to stringend are decoded in place.
				return Page.decodeString(data, pos, stringend);
 }
 /**
  * Checks read authority, then reads the string field (the value the other readers step over as
  * metadataKey).
  */
 String getString()
 {
  checkReadAuthority();
  return readString();
 }
 private String readStringUnchecked()
 {
  return readString();
 }

 /**
  * Stores, replaces or removes the string field that the other readers skip as metadataKey. A
  * value whose encoding exceeds half a page is kept as an 8-byte string id. An existing
  * out-of-line string is updated in place when the new value also needs that form, and deleted
  * when the new value fits inline.
  */
 private void writeString(String value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int oldlen=0, valuePos=0;
				// Holds the id of an out-of-line string already in the record, or 0 when the old
				// value was inline or absent.
				long wasBigString = 0;
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
				{
					int pos = start;
					pos += flagByteLength(data, start);
					/*	Order dependency: we can only access the String or DomNode value
						after accessing all previous fields. */
					pos += packedIntLen(data, pos);
					pos += packedLongLen(data, pos);
					if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
						pos += packedLongLen(data, pos);	// skip node
					valuePos = pos;
					assert(valuePos < end);
					int stringlength = unpackInt(data, valuePos);
					int stringlengthlength = packedIntLen(stringlength);
					int stringstart = valuePos+stringlengthlength;
					// The old length includes the packed length prefix, because the whole field,
					// prefix and contents, is replaced.
					oldlen = stringlengthlength + stringlength;
					assert(stringlength >= 0);
					assert(stringstart <= end);
					if (data[stringstart]== 0 && stringlength > 0)
					{
	      // process 'big' or unique modified string
	      assert(stringlength == 8): stringlength;
	      wasBigString = getBigStringId(data, stringstart);
					}
				}
				else
				{
					if (isPageMoved())
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
					}
					data[start] &= ~0x20;	// string pops into record
				}
				// A null value leaves no bytes for the field: the absent bit is set, and any old
				// prefix and contents are cut out so the user id and later fields move up.
				if(value == null)
				{
					data[start] |= 0x20;	// string pops out of record
					if(oldlen != 0)
						shrinkObject(data, slot, valuePos, oldlen);	// free the string
				}
				else
				{
					// As in writeReference, valuePos 0 means the field was absent; its position
					// after the type, the id and an optional node reference is computed now.
					if (valuePos == 0)
					{
						int pos = start;
						pos += flagByteLength(data, start);
						/*	Order dependency: we can only access the String or DomNode value
							after accessing all previous fields. */
						pos += packedIntLen(data, pos);
						pos += packedLongLen(data, pos);
						if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
							pos += packedLongLen(data, pos);	// skip node
						valuePos = pos;
					}
					int len = Page.encodedLength(value);
					boolean bigString = false;
					// Example: with a page size of 4096, a value encoding to 2100 bytes exceeds
					// 2048 and is stored as an 8-byte id, while one encoding to 2000 bytes stays
					// inline.
					if(len > getPageSize()/2)
					{
						bigString = true;
						len = 8;
					}
					int stringlength = len;
					int stringlengthlength = packedIntLen(stringlength);
					// len now counts prefix plus contents, measured the same way as oldlen, so the
					// shrink or enlarge amount is the net size change of the field.
					len += stringlengthlength;
					if(len < oldlen)
						shrinkObject(data, slot, valuePos, oldlen-len);
					else if(len > oldlen)
					{
						int relative = valuePos - start;
						if(enlarge(data, slot, valuePos, len-oldlen))
						{
							slotpage = getPage();
							data = slotpage.getDataReadWrite();
							slot = getSlot();
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							if (end <= start)
								throw new MinetraException(
									MinetraException.OBJECT_DEAD,
									getClass().getName()+"("+getPageid()+", "+getSlot()+")"
								);
							if(data[start] <= -127)
							{
								long refps;
								if (data[start] == ~0x7f)
									refps = getPageAndSlot() +
										getRelDiff(unpackLong(data, start+1));
								else
									refps = getForwardedOid();
								slotpage = getPageFromPS(refps);
								data = slotpage.getDataReadWrite();
								slot = getSlotFromPS(refps);
								assert(slot < Page.readUnsignedShort(data, 27)): slot;
								offset = getOffset(data, slot);
								start = Page.readUnsignedShort(data, offset);
								end = Page.readUnsignedShort(data, offset-2);
								assert(end > start);
							}
							valuePos = start + relative;
						}
					}
					// The length prefix is written first, and valuePos is moved past it to where
					// the contents or the 8-byte id go.
					packInt(data, valuePos, stringlength);
					valuePos += stringlengthlength;
					if(bigString)
					{
	     // When the old value was also out of line, the field already has the same 8-byte size and
	     // still holds the old id. repackBigString rewrites the string under that id, so nothing
	     // new is written into the record.
	     if (wasBigString != 0)
	      repackBigString(getSession(), getOwnerId(), wasBigString, value);
	     else
	     {
	      // write an indirect string instead
	      long stringId = packBigString(getSession(), getOwnerId(), value);
              // The bytes are fetched again from slotpage after packBigString, and the new string
              // id is written into them at valuePos.
              data = slotpage.getDataReadWrite();
	      setBigStringId(data, valuePos, stringId);
	     }
					}
					else
					{
	     // Going from an out-of-line value to an inline one deletes the old out-of-line string
	     // before the inline bytes are written.
	     if (wasBigString != 0)
	     {
	      deleteBigString(getSession(), getOwnerId(), wasBigString);
              // re-fetch data, deleteBigString could invalidate data:
              data = slotpage.getDataReadWrite();
	     }
	     Page.writeString(data, valuePos, value);
					}
				}
 }
 /**
  * Checks write authority, then stores the string inline or out of line through writeString.
  */
 private void setString(String value)
 {
  checkWriteAuthority();
  writeString(value);
 }
 private void writeStringUnchecked(String value)
 {
  writeString(value);
 }

	/* accessors for 'checkedOutByUserId' field */

 private int readCheckedOutByUserId()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// After the type and the id, the optional node and string fields are stepped over
				// according to their flag bits, so the user id's position changes as those fields
				// come and go.
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				// The string is stepped over as its packed prefix plus its stored length. For an
				// out-of-line string the stored length is 8, so the same arithmetic steps over the
				// string id.
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
				assert(pos < end);
	 return unpackInt(data, pos);
 }
 /**
  * Checks read authority, then reads the packed user id through readCheckedOutByUserId.
  */
 int getCheckedOutByUserId()
 {
  checkReadAuthority();
  return readCheckedOutByUserId();
 }
 private int readCheckedOutByUserIdUnchecked()
 {
  return readCheckedOutByUserId();
 }

 /**
  * Resizes and rewrites the packed user id. Its position depends on which optional fields before
  * it are present, so it is found by the same conditional walk as in the reader.
  */
 private void writeCheckedOutByUserId(int value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
				int valuePos = pos;
				assert(valuePos < end);
				int oldlen = packedIntLen(data, valuePos);
				int len = packedIntLen(value);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					int relative = valuePos - start;
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				packInt(data, valuePos, value);
 }
 /**
  * Checks write authority, then rewrites the packed user id through writeCheckedOutByUserId.
  */
 private void setCheckedOutByUserId(int value)
 {
  checkWriteAuthority();
  writeCheckedOutByUserId(value);
 }
 private void writeCheckedOutByUserIdUnchecked(int value)
 {
  writeCheckedOutByUserId(value);
 }

	/* accessors for 'checkedOutDate' field */

 private long readCheckedOutDate()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// The date is the last fixed field, reached by the same walk plus one more step
				// over the packed user id.
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
				pos += packedIntLen(data, pos);	// skip checkedOutByUserId
				assert(pos < end);
	 return unpackLong(data, pos);
 }
 /**
  * Checks read authority before returning the packed date.
  */
 long getCheckedOutDate()
 {
  checkReadAuthority();
  return readCheckedOutDate();
 }
 private long readCheckedOutDateUnchecked()
 {
  return readCheckedOutDate();
 }

 /**
  * Resizes and rewrites the packed date. Only the optional linked reference can follow it, so a
  * size change moves at most that field.
  */
 private void writeCheckedOutDate(long value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
				pos += packedIntLen(data, pos);	// skip checkedOutByUserId
				int valuePos = pos;
				assert(valuePos < end);
				int oldlen = packedLongLen(data, valuePos);
				int len = packedLongLen(value);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					int relative = valuePos - start;
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				packLong(data, valuePos, value);
 }
 /**
  * Checks write authority, then rewrites the packed date through writeCheckedOutDate.
  */
 private void setCheckedOutDate(long value)
 {
  checkWriteAuthority();
  writeCheckedOutDate(value);
 }
 private void writeCheckedOutDateUnchecked(long value)
 {
  writeCheckedOutDate(value);
 }

	/* accessors for 'linkedRecord' field */

 private CheckoutData readLinkedRecord()
 {
  checkInterrupt();
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Bit 0x10 set means no linked record is stored. When one is present, it is the
				// last field of the record.
				if(isFlagByteAbsent(data, start) || (data[start] & 0x10) != 0)
					return null;	// ref popped out of record
				int pos = start;
				pos += flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
					pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
				pos += packedIntLen(data, pos);	// skip checkedOutByUserId
				pos += packedLongLen(data, pos);	// skip checkedOutDate
				assert(pos < end);
				// Decoded like the node reference: the relative difference is added to this
				// record's own page-and-slot.
				long encodedRef = unpackLong(data, pos);
				long diff = getRelDiff(encodedRef);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
	 // The target is returned as a CheckoutData handle built by forPageSlot; its slot is not
	 // checked until one of its accessors runs.
	 return CheckoutData.forPageSlot(idpage, idslot);
 }
 /**
  * Checks read authority, then decodes the trailing reference through readLinkedRecord.
  */
 CheckoutData getLinkedRecord()
 {
  checkReadAuthority();
  return readLinkedRecord();
 }
 private CheckoutData readLinkedRecordUnchecked()
 {
  return readLinkedRecord();
 }

 /**
  * Follows the same add, replace or remove steps as writeReference, but for the trailing field
  * flagged by 0x10. Its insertion point comes after every other field, so a newly added reference
  * is placed at the end of the record.
  */
 private void writeLinkedRecord(CheckoutData value)
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int oldlen=0, valuePos=0;
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x10) == 0)
				{
					int pos = start;
					pos += flagByteLength(data, start);
					/*	Order dependency: we can only access the String or DomNode value
						after accessing all previous fields. */
					pos += packedIntLen(data, pos);
					pos += packedLongLen(data, pos);
					if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
						pos += packedLongLen(data, pos);	// skip node
					if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
						pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
					pos += packedIntLen(data, pos);	// skip checkedOutByUserId
					pos += packedLongLen(data, pos);	// skip checkedOutDate
					valuePos = pos;
					assert(valuePos < end);
					oldlen = packedLongLen(data, valuePos);
				}
				else
				{
					if (isPageMoved())
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
					}
					data[start] &= ~0x10;	// ref pops into record
				}
				// Removing the link sets the absent bit and frees its bytes. Because the field is
				// last, no other field has to move.
				if(value == null)
				{
					int pos = start;
					data[pos] |= 0x10;		// ref pops out of record
					if(oldlen != 0)
						shrinkObject(data, slot, valuePos, oldlen);	// free the ref
	 return;
				}
				// The target's position is stored as getAbsDiff of the difference between its
				// page-and-slot and this record's, matching the getRelDiff decoding in
				// readLinkedRecord.
				long diff = value.getPageAndSlot() - getPageAndSlot();
				assert(diff != 0): diff;
				long encodedRef = getAbsDiff(diff);
				if(valuePos == 0)
				{
					int pos = start;
					pos += flagByteLength(data, start);
					/*	Order dependency: we can only access the String or DomNode value
						after accessing all previous fields. */
					pos += packedIntLen(data, pos);
					pos += packedLongLen(data, pos);
					if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
						pos += packedLongLen(data, pos);	// skip node
					if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
						pos += packedIntLen(data, pos) + unpackInt(data, pos);	// skip metadataKey
					pos += packedIntLen(data, pos);	// skip checkedOutByUserId
					pos += packedLongLen(data, pos);	// skip checkedOutDate
					valuePos = pos;
				}
				// A new link grows the record by the whole encoded length, since oldlen is 0 when
				// the field was absent.
				int len = packedLongLen(encodedRef);
				if(len < oldlen)
					shrinkObject(data, slot, valuePos, oldlen-len);
				else if(len > oldlen)
				{
					int relative = valuePos - start;
					if(enlarge(data, slot, valuePos, len-oldlen))
					{
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset-2);
						if (end <= start)
							throw new MinetraException(
								MinetraException.OBJECT_DEAD,
								getClass().getName()+"("+getPageid()+", "+getSlot()+")"
							);
						if(data[start] <= -127)
						{
							long refps;
							if (data[start] == ~0x7f)
								refps = getPageAndSlot() +
									getRelDiff(unpackLong(data, start+1));
							else
								refps = getForwardedOid();
							slotpage = getPageFromPS(refps);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert(slot < Page.readUnsignedShort(data, 27)): slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset-2);
							assert(end > start);
						}
						valuePos = start + relative;
					}
				}
				packLong(data, valuePos, encodedRef);
 }
 /**
  * Checks write authority, then stores the link through writeLinkedRecord.
  */
 void setLinkedRecord(CheckoutData value)
 {
  checkWriteAuthority();
  writeLinkedRecord(value);
 }
 private void writeLinkedRecordUnchecked(CheckoutData value)
 {
  writeLinkedRecord(value);
 }

 /**
  * Releases the out-of-line copy of the string field, if there is one. The string is the only
  * field here that can be stored out of line, so nothing else is released. The record bytes are
  * only read; the deletion goes through deleteBigString with the session and the owner id.
  */
 @Override
 protected void deleteAnyBigStrings()
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				int pos = start+flagByteLength(data, start);
				/*	Order dependency: we can only access the String or DomNode value
					after accessing all previous fields. */
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
					pos += packedLongLen(data, pos);	// skip node
				// Nothing needs releasing when the string is absent.
				if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
				{
					int stringstart = pos;
					assert(pos < end);
					int stringlength = unpackInt(data, pos);
					stringstart += packedIntLen(stringlength);
					assert(stringstart <= end);
					// Uses the same test as readString: a value that is not empty and starts with
					// byte 0 holds an 8-byte string id.
					if (data[stringstart]== 0 && stringlength > 0)
					{
	     // process 'big' or unique modified string
						assert(stringlength == 8): stringlength;
						long stringId = getBigStringId(data, stringstart);
						deleteBigString(getSession(), getOwnerId(), stringId);
					}
				}
 }

 /**
* <p>Returns this record as seen through the given session, after flushing the current page.</p>
  */
 public CheckoutData copyTo(Session session)
 {
	 // The current page is flushed before the same page id is loaded through the other session.
	 // The result reuses getSlot, the slot this handle was created with, not the slot of a
	 // forwarding target.
	 Page origPage = getPage();
	 origPage.flush();
	 Page clonePage = session.getPage(origPage.getPageId());
	 return forPageSlot(clonePage, getSlot());
 }

 /*===========================================================*/
 /*  SERIALIZE                                                */
 /*===========================================================*/

 /** Serializes the fields of this record. */
 @Override
 protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException
 {
				Page slotpage;
				byte[] data;
				int start, end, slot, offset;
				slotpage = getPage();
				data = slotpage.getDataReadOnly();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName()+"("+getPageid()+", "+getSlot()+")"
					);
				if(data[start] <= -127)
				{
					long refps;
					if (data[start] == ~0x7f)
						refps = getPageAndSlot() +
							getRelDiff(unpackLong(data, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadOnly();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert(end > start);
				}
				// Fields are written to the stream in record order. Fixed packed fields go out as
				// their raw packed bytes, the string goes out as UTF-8 bytes or through
				// serializeBigString, and the linked record is handed to a separate step instead
				// of being written here.
				int pos=start;
	if(!isFlagByteAbsent(data, start))
	{
		// The flag byte is written with 0x40 set, so the stream never carries a node reference;
		// the node bytes are stepped over below and not written.
		int value = data[pos];
		value |= 0x40;
		serializer.writeByte((byte)value);
		pos++;
	}
     assert(pos < end);
			// Packed bytes are copied exactly as stored, with their length taken from the encoding
			// itself.
			int typeLen = packedIntLen(data, pos);
     serializer.writeRawBytes(data, pos, typeLen);
			pos += typeLen;
     assert(pos < end);
			int idLen = packedLongLen(data, pos);
     serializer.writeRawBytes(data, pos, idLen);
			pos += idLen;
	// Decoding the reference is only used to learn its encoded length, so pos can step over it.
	if(!isFlagByteAbsent(data, start) && (data[start] & 0x40) == 0)
	{
				long encodedRef = unpackLong(data, pos);
    pos += packedLongLen(encodedRef);
	}
	if(!isFlagByteAbsent(data, start) && (data[start] & 0x20) == 0)
	{
     assert(pos < end);
     int stringLen = unpackInt(data, pos);
     pos += packedIntLen(stringLen);
     assert(pos <= end);
     // An out-of-line string is written through serializeBigString, using the id read from the 8
     // stored bytes.
     if (data[pos]== 0 && stringLen > 0)
     {
	     // process 'unique modified string'
      assert(stringLen == 8);
      long stringId = getBigStringId(data, pos);
      serializeBigString(serializer, getSession(), stringId);
     }
     else
     {
      // Inline contents are written with writeUtf8Bytes over exactly stringLen bytes.
      serializer.writeUtf8Bytes(data, pos, stringLen);
     }
     // In both branches pos moves past the stored length, which is 8 for an out-of-line string.
     pos += stringLen;
	}
    assert(pos < end);
			int checkedOutLen = packedIntLen(data, pos);
     serializer.writeRawBytes(data, pos, checkedOutLen);
			pos += checkedOutLen;
    assert(pos < end);
			int checkedOutDateLen = packedLongLen(data, pos);
     serializer.writeRawBytes(data, pos, checkedOutDateLen);
			pos += checkedOutDateLen;
	// For a present linked record, a SerializeFrame holding the current position is pushed first,
	// and an ObjectSerializeStep for the target is pushed on top of it.
	if(!isFlagByteAbsent(data, start) && (data[start] & 0x10) == 0)
	{
		long encodedRef = unpackLong(data, pos);
		pos += packedLongLen(encodedRef);
		long diff = getRelDiff(encodedRef);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot= getSlotFromPS(id);
		CheckoutData ref = CheckoutData.forPageSlot(idpage, idslot);
		stack = new SerializeFrame(slotpage, start, end, pos, stack);
		stack = new ObjectSerializeStep(ref, stack);
	}
	else
		stack = new SerializeFrame(slotpage, start, end, pos, stack);
	return stack;
 }

 /**
  * Rebuilds a record from the stream in a newly allocated slot. It reads the flag byte, reserves a
  * minimal record, copies the flags into it, and then writes each field through the unchecked
  * writers, which resize the record to the real values. The linked record is stored later by a
  * RefRestoreFrame.
  */
 @Override
 protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
 {
	    // These one-element arrays travel with the RefRestoreFrame. bytepos[0] is always 0 here,
	    // so every flag test reads flags[0].
	    byte[] flags=new byte[1];
	    int[] bytepos=new int[1];
	    byte flagByte = deserializer.readByte();
	    bytepos[0] = 0;
	    flags[0] = flagByte;
			Session session = deserializer.getSession();
			// len counts one byte for the flag and one byte for each field the flags mark present.
			// With 0x40 set and 0x20 and 0x10 clear, that gives 1 + 1 + 1 + 1 + 1 + 1 + 1 = 7.
			int len = 1;
				len++;
				len++;
				if((flags[bytepos[0]] & 0x40) == 0)
					len++;
				if((flags[bytepos[0]] & 0x20) == 0)
					len++;
				len++;
				len++;
				if((flags[bytepos[0]] & 0x10) == 0)
					len++;
			StoredObject owner = deserializer.currentOwner();
			// The new record is allocated through the page id of the deserializer's current owner.
			long ps = allocateObject(session, owner.getPageid(), len);
			Page page = getPageFromPS(session, ps);
			int slot = getSlotFromPS(ps);
			byte[] data = page.getDataReadWrite();
			int offset = getOffset(data, slot);
			int start = Page.readUnsignedShort(data, offset);
			// The flag byte is copied in before any field is written, because the writers read it
			// to locate fields and to decide which ones exist.
			for(int i = 0; i < 1; i++)
				data[start+i] = flags[i];
			// This object must be bound to the new page and slot first, because every writer below
			// resolves the record through getPage and getSlot.
			setPageAndSlot(page, slot);
    int recordType = deserializer.readInt();
			// Each unchecked writer measures what currently occupies its position and shrinks or
			// enlarges the record to fit the value read from the stream.
			writeTypeUnchecked(recordType);
    long id = deserializer.readLong();
			writeIdUnchecked(id);
		// The string is read only when bit 0x20 is clear, matching serializeFields. No node value
		// is read, because serializeFields always writes the flag byte with 0x40 set.
		if((flags[bytepos[0]] & 0x20) == 0)
		{
    String metadataKey = deserializer.readString();
		writeStringUnchecked(metadataKey);
		}
    int checkedOutByUserId = deserializer.readInt();
			writeCheckedOutByUserIdUnchecked(checkedOutByUserId);
    long checkedOutDate = deserializer.readLong();
			writeCheckedOutDateUnchecked(checkedOutDate);
	// A present linked record is introduced by a type byte. The value ~0x7f there gives a restore
	// frame with no target, so no reference is written for it.
	if((flags[bytepos[0]] & 0x10) == 0)
	{
		int refType = deserializer.readByte();
		if(refType == ~0x7f)
			stack = new RefRestoreFrame(null, flags, bytepos, stack);
		else
		{
			// Otherwise a handle without a page is built from the type byte. An
			// ObjectDeserializeStep for it is pushed above the RefRestoreFrame that will store it
			// into this record.
			CheckoutData ref =
				CheckoutData.forPageSlotType(null, 0, refType);
			stack = new RefRestoreFrame(ref, flags, bytepos, stack);
			stack = new ObjectDeserializeStep(ref, stack);
		}
	}
	else
		stack = new RefRestoreFrame(null, flags, bytepos, stack);
	return stack;
 }

 /**
  * Passes both stored references, the node and the linked record, to the traversal through
  * addReference, reading them without authority checks. It then adds further references through
  * addNonXodObjectReferences.
  */
 @Override
 public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
 {
	 {
			DomNode object = readReferenceUnchecked();
			addReference(seen, objectsToProcess, object);
	 }
	 {
			CheckoutData object = readLinkedRecordUnchecked();
			addReference(seen, objectsToProcess, object);
	 }
	 addNonXodObjectReferences(seen, objectsToProcess);
 }

 /**
  * Delegates to copyTo, so the clone is this record's page and slot as loaded through the other
  * session.
  */
 @Override
 public StoredObject cloneObjectTo(Session session)
 {
		return copyTo(session);
 }

 /*=========================== INNER CLASSES ===========================*/

 /** Stack entry that finishes serialization of this record. */
 private class SerializeFrame extends PageSlotBase
 {
  /**
   * Holds the page and the start, end and position where serializeFields stopped, for PageSlotBase
   * to keep with the frame.
   */
  SerializeFrame(Page slotpage, int start, int end, int pos, SerialFrame next)
  {
	  super(slotpage, start, end, pos, next);
  }

  /**
   * Finishes this record by calling serializePostProcess and passes the stack on unchanged.
   */
  @Override
  protected SerialFrame serializeStep(final DataStreamWriter serializer, SerialFrame stack) throws IOException
  {
			slotPage.getDataReadOnly();
			serializePostProcess(serializer);
			return stack;
  }
 }

 /** Continuation step to restore a referenced 'linkedRecord' field. */
 private class RefRestoreFrame extends DeserializeStep
 {
  /**
   * The linked record to store into this record, or null when none is to be written.
   */
  private final CheckoutData refValue;
  /**
   * The flag array and position array built in deserializeFields, kept alongside the pending
   * reference.
   */
  private final byte[] flagBytes;
  private final int[] bytePositions;

  RefRestoreFrame(CheckoutData value, byte[] flags, int[] bytepos, DeserializeStep stack)
  {
	  super(stack);
	  refValue = value;
	  flagBytes = flags;
	  bytePositions = bytepos;
  }

  /**
   * Writes the linked reference into the record when one was read, then always calls
   * deserializePostProcess. The write appends the reference as the last field, as
   * writeLinkedRecord does for any new link.
   */
  @Override
  protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
  {
	if(refValue != null)
		writeLinkedRecordUnchecked(refValue);
		deserializePostProcess(deserializer);
		return stack;
  }
 }

}
