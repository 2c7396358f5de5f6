/*
 * Reads and writes the fields of a node record held in one slot of a database page, and streams
 * that record out and back in. Each accessor finds the slot's bounds, follows a forward marker to
 * the slot that really holds the data, then walks the packed fields in fixed order, skipping those
 * whose absence bits are set, until it reaches its field. References are packed differences from
 * this node's page-and-slot value, and writers shrink or enlarge the record as lengths change.
 * serializeFields and its SlotPageStep frames emit fields in record order, pausing for each
 * referenced object; deserializeFields and its DeserializeStep chain read them back in that order
 * into a fresh slot.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;
import com.minetra.core.PermissionEntry;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.index.IndexTreeNode;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Session;
import java.util.Collection;
import java.util.Set;

/**
 * Holds every field in a single record whose first three bytes are flags. In the second flag byte,
 * a set bit marks an optional field as absent, and no bytes are stored for it: 0x80 name, 0x40
 * description, 0x10 hash-table (L) reference, 0x08 permissions, 0x20 string value, 0x04 parent
 * reference, 0x02 child reference. Bit 0x40 of the third flag byte does the same for the leading
 * packed long. Because absent fields take no space, a field's offset depends on which earlier
 * fields are present, so each accessor recomputes it by walking from the record start.
 */
abstract class AbstractNode extends StoredObject {

	/**
	 * Second-to-last step in reading one record. It runs after AttributeDeserializeStep and, when
	 * a parent back link was in the stream, after that link's own DeserializeObjectStep, which
	 * AttributeDeserializeStep placed on top of it. It stores the parent link, then sets up
	 * reading of the child back link.
	 */
	private class AttributeStep extends DeserializeStep {
		/**
		 * The parent back link built from the stream's type byte, or null when bit 0x04 marked it
		 * absent or the type byte was -128. advance passes it to setParentRefInternal, so it ends
		 * up in the parent-reference field.
		 */
		private final BackLink child;
		/**
		 * The three flag bytes read by deserializeFields. Every step of one record receives the
		 * same array, so each step can test which optional fields the stream carries.
		 */
		private final byte[] flags;

		AttributeStep(BackLink value, byte [] flags, DeserializeStep stack) {
			super(stack);
			this.child = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			// A null link leaves the parent field as deserializeFields laid it out; only an object
			// that was actually read is written into the record.
			if (child!=null) {
				AbstractNode.this.setParentRefInternal(child);
			}
			// next is the content of the node
			if ((flags[1]&0x02) == 0) {
				int type = deserializer.readByte();
				// A type byte of -128 is treated as no object, so ContentDeserializeStep gets null
				// and leaves the child field alone.
				if (type == -128) {
					stack = new ContentDeserializeStep(null, flags, stack);
				} else {
					// Any other type builds an empty BackLink of that type. ContentDeserializeStep
					// is pushed first and the link's DeserializeObjectStep on top of it, so the
					// link's data is read from the stream before ContentDeserializeStep stores it
					// as the child reference.
					BackLink value = BackLink.create(null, 0, type);
					stack = new ContentDeserializeStep(value, flags, stack);
					stack = new DeserializeObjectStep(value, stack);
				}
			} else {
				stack = new ContentDeserializeStep(null, flags, stack);
			}
			return stack;
		}
	}

	/**
	 * Last step for one record. It stores the child back link, reads the post-process data and the
	 * owner fields in the order OwnerFieldsFrame wrote them, and pops the owner that
	 * deserializeFields pushed. Every path through the step chain ends in this step, because each
	 * earlier step always queues its successor.
	 */
	private class ContentDeserializeStep extends DeserializeStep {
		/**
		 * The child back link to store, or null when bit 0x02 marked it absent or its type byte
		 * was -128.
		 */
		private final BackLink valueRef;
		private final byte[] flags;

		ContentDeserializeStep(BackLink value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.valueRef = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (valueRef!=null) {
				// setValueUnchecked calls writeChildRef, so this stores the child reference
				// without an authority check.
				AbstractNode.this.setValueUnchecked(valueRef);
			}
			// The post-process data must be read before the owner fields, mirroring
			// OwnerFieldsFrame, which serializes them in that order.
			AbstractNode.this.deserializePostProcess(deserializer);
			AbstractNode.this.deserializeOwnerFields(deserializer);
			// Undoes the pushOwner call that deserializeFields made for this record.
			deserializer.popOwner();
			return stack;
		}
	}

	protected void setSlot(int value) {
		writeOptions(value);
	}

	/**
	 * Returns the name, the first string field. After resolving the record it returns null if bit
	 * 0x80 is set. Otherwise it skips the three flag bytes, the leading packed long when
	 * third-byte bit 0x40 is clear, one packed long and one packed int, then reads a
	 * length-prefixed string. If the string was stored out of line, it is fetched through the
	 * session.
	 */
	private String readString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		// getOffset gives the position of this slot's directory entry. The record starts at the
		// unsigned short stored there and ends at the one stored two bytes before it.
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An end at or before the start means the slot holds no record. The exception carries code
		// 104 with the class name, page id and slot, so the bad slot can be found.
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			// A byte at or below -127 can only be -128 or -127. With -128, the marker is followed
			// by a packed relative difference that is added to this node's page-and-slot value.
			// With -127, the target comes from getForwardedOid. Either way, the record bytes live
			// in the slot found there.
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadOnly();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			// From here on, data, slot, start and end describe the forwarded record, and every
			// offset below is taken from it.
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}
		// return null if null flag is set
		if ((data[start+1]&0x80)!=0) {
			// Bit 0x80 of the second flag byte marks the name absent. No bytes are stored for it,
			// so there is nothing to decode.
			return null;
		}
		// skip flag bytes
		int fs = start;
		fs += 3;
		// skip the packed header fields
		if ((data[start+2]&0x40) == 0) {
			// The leading packed long is stored only while bit 0x40 of the third flag byte is
			// clear, so it is skipped only then.
			fs += packedLongLen(data, fs);
		}
		// Packed values vary in length, so each field's size is read from its own bytes: first the
		// always-present packed long, then the packed int.
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);

		// now read string
		assert(fs < end);
		// The string is a packed length followed by that many bytes, and stringend is the position
		// just past them. For example, if the length 5 is packed in p bytes starting at 40, the
		// text is bytes 40+p to 44+p and stringend is 45+p.
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert(fs <= end);
		assert(stringend <= end);
		// A zero first byte with a nonzero length marks a big string: the eight bytes hold its id,
		// and the text is loaded through the session. An empty string never takes this path,
		// because stringend equals fs.
		if(data[fs] == 0 && stringend > fs) {
			// we've got a long string reference stored
			assert(stringend - fs == 8); // 8 bytes for the big string id
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}
	
	/**
	 * Reads the name without any authority check, unlike getDescription.
	 */
	@Override
	protected String getNameInternal() {
		return readString();
	}

	/**
	 * Replaces the name in place. It locates the field as readString does and measures the old
	 * field size, including its length prefix, so the record can be shrunk or enlarged by the
	 * difference. It keeps any old big-string id so the out-of-line text can be rewritten,
	 * replaced or deleted.
	 */
	private void writeString(String value) {
		Page slotpage = getPage();
		// Read-write access is taken at once because the flag byte and the field bytes are changed
		// in place below.
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadWrite();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}

		// oldlen and fo stay 0 when the name was absent. Later code reads fo == 0 as "the
		// insertion point still has to be found" and oldlen == 0 as "there are no old bytes to
		// remove".
		int oldlen = 0, fo = 0;
		long wasBigString = 0;
		// An absent name occupies no bytes, so only its bit is cleared here. The null branch below
		// sets the bit again if the new value is null too.
		if ((data[start+1]&0x80)!=0) {
			// null flag is set
			// reset null flag
			data[start+1]&=~0x80;
		} else {
			// skip flag bytes
			int fs = start;
			fs += 3;
			// skip the packed header fields
			if ((data[start+2]&0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);

			// offset and read old string
			fo = fs;
			assert(fo < end);
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			// oldlen spans prefix plus text, which is exactly what shrinkObject must remove when
			// the name becomes null. With a 12-byte text and a one-byte prefix, it is 13.
			oldlen = stringlengthlength + stringlength;
			assert(stringlength >= 0);
			assert(stringstart <= end);
			// Only the old big-string id is kept. Below, it decides whether the out-of-line text
			// is repacked, deleted or left as it is.
			if(data[stringstart] == 0 && stringlength > 0) {
				assert(stringlength == 8):stringlength; // 8 bytes for the big string id
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// write new string
		if(value == null) {
			// set null flag
			data[start+1] |= 0x80;
			// Setting null removes the whole field, prefix included, so the following fields move
			// down and the flag alone records that the name is missing.
			if(oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// The name was absent, so the walk is repeated to find where the field must be
			// inserted. With oldlen 0, enlarge below opens exactly len bytes there.
			if(fo==0) {
				// skip flag bytes
				int fs = start;
				fs += 3;
				// skip the packed header fields
				if ((data[start+2]&0x40) == 0) {
					fs += packedLongLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				fo = fs;
			}
			// resize page to new string length
			int len = Page.encodedLength(value);

			boolean bigString = false;
			// strings longer than a quarter page are stored as 'big strings'
			if(len > (getPageSize() / 4)) {
				// Text whose encoding exceeds a quarter page is kept out of line, and only its
				// 8-byte id stays in the record. For example, with 4096-byte pages the limit is
				// 1024, so a string encoding to 1500 bytes occupies 8 bytes plus its prefix.
				bigString = true;
				len = 8;
			}
			// stringlength is what the prefix will record (8 for a big string). len then becomes
			// the full field size that is compared with oldlen.
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// The field is resized before anything is written, so packInt and the text land in
			// space of the right size. Equal sizes skip both calls.
			if(len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if(len > oldlen) {
				// A true result from enlarge means the record may now sit in another slot or page,
				// so the array and offsets held so far are no longer valid.
				if(enlarge(data, slot, fo, len - oldlen)) {
					/*
					 * enlarge method may have moved/copied the slot belonging to this Node into another page,
					 * since we need the new page for writing we need to recalculate the 'fo' as well as all slot offsets
					 */
					int relative = fo - start;
					// The field's distance from the record start survives the move. After the
					// record is found again from getPage and getSlot, through any new forward
					// marker, the field position is rebuilt as the new start plus that distance.
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if(end <= start)
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					if(data[start] <= -127) {
						long refps;
						if(data[start] == -128)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert(slot < Page.readUnsignedShort(data, 27)) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert(end > start);
					}
					fo = start + relative;
				}
			}
			// record length of the string
			packInt(data, fo, stringlength);
			// fo now points at the text, or at the eight id bytes for a big string.
			fo += stringlengthlength;
			if(bigString) {
				// A big string replacing a big string keeps its id: only the out-of-line text
				// changes, and the id bytes in the record stay as they are.
				if(wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The new id is written through a fresh read-write array taken after
					// packBigString has run.
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			} else { // small string
				// Going from a big string to a small one deletes the old out-of-line text first,
				// then fetches the page array again before the new text is written into it.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				// Writes the encoded text after the prefix recorded above.
				Page.writeString(data, fo, value);
			}
		}

	}
	/**
	 * Checks write authority before changing the name; storeString makes the same change without
	 * the check.
	 */
	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		writeString(value);
	}

	/**
	 * Name write without an authority check, called by deserializeFields while the record is being
	 * rebuilt.
	 */
	private void storeString(String value) {
		writeString(value);
	}
	
	/**
	 * Returns the description, the optional field after the name, which bit 0x40 of the second
	 * flag byte marks as absent. The walk matches readString's, plus skipping the name when bit
	 * 0x80 is clear.
	 */
	private String readDescription() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadOnly();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}
        // return null if null flag is set
		if ((data[start+1]&0x40)!=0) {
			// No bytes are stored for the description when bit 0x40 is set.
			return null;
		}
		// skip flag bytes
		int fs = start;
		fs += 3;
		// skip the packed header fields
		if ((data[start+2]&0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		// offset name
		if ((data[start+1]&0x80)==0) {
			// The name is skipped as its prefix length plus its text length; both are read at the
			// same fs before fs moves. For example, a p-byte prefix holding 10 moves fs forward by
			// p + 10.
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		// now read string
		assert(fs < end);
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert(fs <= end);
		assert(stringend <= end);
		// Same big-string test as in readString: a zero first byte with a nonzero length means the
		// eight bytes are an id.
		if(data[fs] == 0 && stringend > fs) {
			// we've got a long string reference stored
			assert(stringend - fs == 8); // 8 bytes for the big string id
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}
	
	/**
	 * Checks read authority first, unlike getNameInternal.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}

	/**
	 * Replaces the description in place, with the same shrink, enlarge and big-string handling as
	 * writeString. It tests bit 0x40 instead, and skips the name before fixing the field position.
	 */
	private void writeDescription(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

      // if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadWrite();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}

		int oldlen = 0, fo = 0;
		long wasBigString = 0;
		// An absent description occupies no bytes, so only bit 0x40 is cleared. The null branch
		// sets it again if the new value is also null.
		if ((data[start+1]&0x40)!=0) {
			// null flag is set
			// reset null flag
			data[start+1]&=~0x40;
		} else {
			// skip flag bytes
			int fs = start;
			fs += 3;
			// skip the packed header fields
			if ((data[start+2]&0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			// offset name
			if ((data[start+1]&0x80)==0) {
				// Bit 0x80 is a different bit from the one just tested, so skipping the name here
				// still matches the stored bytes.
				fs += unpackInt(data, fs)+packedIntLen(data, fs);
			}
			// offset and read old string
			fo = fs;
			assert(fo < end);
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert(stringlength >= 0);
			assert(stringstart <= end);
			if(data[stringstart] == 0 && stringlength > 0) {
				assert(stringlength == 8):stringlength; // 8 bytes for the big string id
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// write new string
		if(value == null) {
            // set null flag
			data[start+1] |= 0x40;
			// Null removes the whole field, prefix included, so later fields move down.
			if(oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
			// The description was absent, so its insertion point (right after the name, if the
			// name is present) is found again.
			if(fo==0) {
				// skip flag bytes
				int fs = start;
				fs += 3;
				// skip the packed header fields
				if ((data[start+2]&0x40) == 0) {
					fs += packedLongLen(data, fs);
				}
				fs += packedLongLen(data, fs);
				fs += packedIntLen(data, fs);
				// offset name
				if ((data[start+1]&0x80)==0) {
					fs += unpackInt(data, fs)+packedIntLen(data, fs);
				}
				fo = fs;
			}
			// resize page to new string length
			int len = Page.encodedLength(value);

			boolean bigString = false;
			// strings longer than a quarter page are stored as 'big strings'
			if(len > (getPageSize() / 4)) {
				// Over a quarter page, only an 8-byte id is kept in the record, as for the name.
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if(len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if(len > oldlen) {
				// A true result means the record may have moved, so the slot and the field
				// position are found again below.
				if(enlarge(data, slot, fo, len - oldlen)) {
					/*
					 * enlarge method may have moved/copied the slot belonging to this Node into another page,
					 * since we need the new page for writing we need to recalculate the 'fo' as well as all slot offsets
					 */
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if(end <= start)
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					if(data[start] <= -127) {
						long refps;
						if(data[start] == -128)
							refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert(slot < Page.readUnsignedShort(data, 27)) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert(end > start);
					}
					// The field keeps its distance from the record start, so adding that distance
					// to the new start gives the new field position.
					fo = start + relative;
				}
			}
			// record length of the string
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if(bigString) {
				// Big to big keeps the id and rewrites only the out-of-line text.
				if(wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			} else { // small string
				// Big to small deletes the out-of-line text and refreshes the array before the
				// small text is written.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}

	}

	/**
	 * Checks write authority before changing the description.
	 */
	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		writeDescription(value);
	}

	/**
	 * Description write without an authority check, used by deserializeFields.
	 */
	private void storeDescription(String value) {
		writeDescription(value);
	}
	
	/**
	 * Reads the first reference field, which follows the description and is always present; a
	 * stored 0 means no library. Otherwise the stored value is decoded to a signed difference and
	 * added to this node's page-and-slot value. For example, a difference of +3 from a node at
	 * value P leads to the object at P+3.
	 */
	private DomLibrary readReference() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadOnly();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}

        // skip flag bytes
        int fs = start;
        fs += 3;
        // skip the packed header fields
        if ((data[start+2]&0x40) == 0) {
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // skip name and description when present
        if ((data[start+1]&0x80)==0) {
            fs += unpackInt(data, fs)+packedIntLen(data, fs);
        }
		// Each string is skipped only while its absence bit is clear, as its prefix length plus
		// its text length.
		if ((data[start+1]&0x40)==0) {
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		assert(fs < end);
		long raw = unpackLong(data, fs);
		// Writers store 0 for null, so a raw 0 here reads back as no library.
		if(raw == 0L) {
			return null;
		}
		// The base is this node's own page-and-slot value, not the slot the record was forwarded
		// to, so forwarding the record leaves stored differences correct.
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
	}
	
	/**
	 * Checks read authority, then reads the first reference field.
	 */
	public DomLibrary getReference() {
		checkReadAuthority();
		return readReference();
	}

	/**
	 * Reads the same field as getReference, but without the read-authority check.
	 */
	@Override
	public DomLibrary getPreviousRef() {
		return readReference();
	}

	/**
	 * Rewrites the first reference field. It is always present, so there is no absence bit to
	 * change. Only its packed length can differ, and the record is shrunk or enlarged by the
	 * difference before the new value is packed.
	 */
	private void writeReference(DomLibrary value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			if(data[start] == -128) {
				// short reference
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				// extended reference
				refps = getForwardedOid();
			}
			// get page and slot of the referred to object
			slotpage = getPageFromPS(refps);
			// get data themselves
			data = slotpage.getDataReadWrite();
			// get slot
			slot = getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}

		int oldlen = 0, fo = 0;
		// skip flag bytes

		int fs = start;
		fs += 3;
		// skip the packed header fields
		if ((data[start+2]&0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		// skip name and description when present
		if ((data[start+1]&0x80)==0) {
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		if ((data[start+1]&0x40)==0) {
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		// offset and length of the stored reference
		fo = fs;
		assert(fo < end);
		// oldlen is the byte count of the packed value now stored, read from its own encoding.
		oldlen = packedLongLen(data, fo);


		// write new id
		long raw;
		if(value == null) {
			raw = 0;
		} else {
			// The difference is the target's page-and-slot value minus this node's, the reverse of
			// what readReference adds back; null stores 0 instead.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert(diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		// For example, if the old value packs into one byte and the new one into three, enlarge
		// opens two more bytes at fo; in the opposite case, shrinkObject removes two bytes.
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				/*
				 * enlarge method may have moved/copied the slot belonging to this Node into another page,
				 * since we need the new page for writing we need to recalculate the 'fo' as well as all slot offsets
				 */
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if(end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if(data[start] <= -127) {
					long refps;
					if(data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(data, 27)) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert(end > start);
				}
				fo = start + relative;
			}
		}
		// packLong fills exactly the len bytes prepared above.
		packLong(data, fo, raw);
	}

	/**
	 * Checks write authority and writes the same field as setReference.
	 */
	@Override
	protected void setPreviousChecked(DomLibrary value) {
		checkWriteAuthority();
		writeReference(value);
	}

	/**
	 * Checks write authority, then rewrites the first reference field.
	 */
	public void setReference(DomLibrary value) {
		checkWriteAuthority();
		writeReference(value);
	}


    // from the piece AbstractNode.2.java
    private DomLibrary readAlReference() {
        // Reads the Al reference, the always-present field right after the first reference; the
        // walk matches readReference's plus one packed long. A stored 0 means none. Otherwise the
        // target is built with DomLibrary.loadNode rather than newDomLibrary.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // a forwarded record keeps its data in another slot
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        // 1 << 6 is 0x40 and 1 << 7 is 0x80, the same bits tested as 0x40 and 0x80 in the other
        // walks.
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the first reference field.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        if (packed == 0L) return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.loadNode(idpage, idslot);
    }

    /**
     * Returns the Al reference with no authority check.
     */
    @Override
    protected DomLibrary getAlReference() {
        return readAlReference();
    }

    /**
     * Rewrites the Al reference with the same shrink-or-enlarge sequence as writeReference, one
     * packed long further into the record.
     */
    private void writeAlReference(DomLibrary value) {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        int valuePos = 0;
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the first reference field so valuePos lands on the Al reference.
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);

        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L: diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            // A true result means the record may have moved; valuePos is rebuilt below from its
            // distance to the record start.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, packed);
        
    }

    /**
     * Checks write authority, then rewrites the Al reference.
     */
    @Override
    protected void setAlReference(DomLibrary value) {
        checkWriteAuthority();
        writeAlReference(value);
    }

    /**
     * Reads the An reference, the always-present field after the first and Al references. Returns
     * a LibraryContext, or null for a stored 0.
     */
    private LibraryContext readAnReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // Two packed longs are skipped here: the first reference and the Al reference.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        if (packed == 0L) return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContext.loadContext(idpage, idslot);
    }

    /**
     * Returns the An reference with no authority check.
     */
    @Override
    protected LibraryContext getAnReference() {
        return readAnReference();
    }

    /**
     * Rewrites the An reference in place, two packed longs past the description, resizing the
     * record as writeReference does.
     */
    private void writeAnReference(LibraryContext value) {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        int valuePos = 0;
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the packed length currently stored for the An reference.
        oldlen = packedLongLen(data, valuePos);

        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L: diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            // After a move, valuePos is recomputed from the record's new start plus the saved
            // distance.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, packed);
        
    }

    /**
     * Checks write authority, then rewrites the An reference.
     */
    @Override
    protected void setAnReference(LibraryContext value) {
        checkWriteAuthority();
        writeAnReference(value);
    }

    /**
     * Reads the hash-table reference, the first optional reference. When bit 0x10 (1 << 4) is set,
     * no bytes are stored and null is returned. A present value is decoded without a zero check,
     * because the flag alone tells whether it exists.
     */
    private com.minetra.xDB_10_3_0.ObjectHashTable readLReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // bit 4 of the second header byte marks an absent reference
        if (((data[start + 1] & 1 << 4) != 0)) {
            // No bytes follow for an absent hash-table reference.
            return null;
        }
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the three always-present reference fields that come before the hash-table
        // reference.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.xDB_10_3_0.ObjectHashTable.loadTable(idpage, idslot);
    }

    /**
     * Checks read authority, then reads the hash-table reference.
     */
    @Override
    public com.minetra.xDB_10_3_0.ObjectHashTable getLReference() {
        checkReadAuthority();
        return readLReference();
    }

    /**
     * Unchecked read of the hash-table reference.
     */
    private com.minetra.xDB_10_3_0.ObjectHashTable readLReferenceDirect() {
        return readLReference();
    }

    /**
     * Writes the optional hash-table reference. Null sets bit 0x10 and removes any stored bytes; a
     * value clears the bit and inserts or resizes the field. Presence lives in the flag, so no
     * stored 0 is used for null.
     */
    private void writeLReference(com.minetra.xDB_10_3_0.ObjectHashTable value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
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
        int valuePos = 0;
        // When the field is absent, only the bit is cleared. valuePos stays 0, which later tells
        // the code that the insertion point must be found.
        if (((data[start + 1] & 1 << 4) != 0)) {
            data[start + 1] &= ~(1 << 4);
        } else {
            int pos = start;
            pos += 3;
            if (((data[start + 2] & 1 << 6) == 0)) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (((data[start + 1] & 1 << 7) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (((data[start + 1] & 1 << 6) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
            assert valuePos < end;
            // oldlen is the packed length of the reference stored now.
            oldlen = packedLongLen(data, valuePos);
        }
        // Null with an absent field only restores the bit. Null with a present field also removes
        // all oldlen bytes at valuePos.
        if (value == null) {
            int pos = start;
            pos += 1;
            // start + 1 is the second flag byte, and 1 << 4 is bit 0x10.
            data[pos] |= 1 << 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L: diff;
        long packed = getAbsDiff(diff);
        // The field was absent, so its position is found on the flags as they now stand. Only bit
        // 0x10 changed, and the walk does not test it, so the earlier fields are skipped as
        // before.
        if (valuePos == 0) {
            int pos = start;
            pos += 3;
            if (((data[start + 2] & 1 << 6) == 0)) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (((data[start + 1] & 1 << 7) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (((data[start + 1] & 1 << 6) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            // For a new field oldlen is 0, so enlarge opens exactly len bytes at valuePos; a true
            // result triggers the same relocation as in the other writers.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, packed);
        
    }

    /**
     * Checks write authority, then writes the hash-table reference.
     */
    @Override
    public void setLReference(com.minetra.xDB_10_3_0.ObjectHashTable value) {
        checkWriteAuthority();
        writeLReference(value);
    }

    /**
     * Unchecked hash-table write, called by HeaderReader during deserialization.
     */
    private void writeLReferenceDirect(com.minetra.xDB_10_3_0.ObjectHashTable value) {
        writeLReference(value);
    }

    /**
     * First step queued by deserializeFields. It stores the hash-table reference when one was
     * read. Then, unless permissions were marked absent, it reads the permissions type byte and
     * queues ContentStep, with a DeserializeObjectStep for a real permissions object on top of it.
     */
    private class HeaderReader extends com.minetra.core.DeserializeStep {
        /**
         * The hash table read from the stream, or null when bit 0x10 marked it absent or its type
         * byte was -128.
         */
        private final com.minetra.xDB_10_3_0.ObjectHashTable owner;
        private final byte[] flags;

        HeaderReader(com.minetra.xDB_10_3_0.ObjectHashTable owner, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.owner = owner;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            // Writes the hash-table field only when an object was actually read.
            if (owner != null)
                writeLReferenceDirect(owner);
            // 1 << 3 is 0x08, the permissions bit. When it is set, the serializer sent no type
            // byte for permissions, so none is read and ContentStep gets null.
            if (!((flags[1] & 1 << 3)!=0)) {
                int type = deserializer.readByte();
                if (type == -128)
                    stack = new ContentStep(null, flags, stack);
                else {
                    // Any type other than -128 creates an empty PermissionEntry of that type,
                    // which the DeserializeObjectStep on top fills before ContentStep stores it.
                    com.minetra.core.PermissionEntry value = com.minetra.core.PermissionEntry.newEntry(null, 0, type);
                    stack = new ContentStep(value, flags, stack);
                    stack = new com.minetra.core.DeserializeObjectStep(value, stack);
                }
            } else
                stack = new ContentStep(null, flags, stack);
            return stack;
        }
    }

    /**
     * Runs after the index-store object has been read. It stores that object, reads the packed
     * long that StringFieldsFrame copied into the stream, reads the string value when bit 0x20 is
     * clear, and finally reads the version-list type byte and queues AttributeDeserializeStep.
     */
    private class IdStep extends com.minetra.core.DeserializeStep {
        /**
         * The index-store object read from the stream, or null when its type byte was -128.
         */
        private final com.minetra.core.index.ChildIndexNode index;
        private final byte[] flags;

        IdStep(com.minetra.core.index.ChildIndexNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            // A -128 type leaves the index-store field as deserializeFields laid it out.
            if (index != null)
                writeIndexRefUnchecked(index);
            // Stored with writePackedLong, which performs no authority check.
            long packed = deserializer.readLong();
            writePackedLong(packed);
            // 1 << 5 is 0x20, the string-value bit; the string is in the stream only when that bit
            // is clear.
            if (!((flags[1] & 1 << 5)!=0)) {
                String name = deserializer.readString();
                setStringValueInternal(name);
            }
            // The version-list type byte is read unconditionally, matching StringFieldsFrame,
            // which always queues a SerializeObjectStep for that reference.
            int type = deserializer.readByte();
            if (type == -128)
                stack = new AttributeDeserializeStep(null, flags, stack);
            else {
                // Any other type builds an empty VersionListNode, which the DeserializeObjectStep
                // on top fills before AttributeDeserializeStep stores it.
                VersionListNode ref = VersionListNode.newNode(null, 0, type);
                stack = new AttributeDeserializeStep(ref, flags, stack);
                stack = new com.minetra.core.DeserializeObjectStep(ref, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the version-list reference. Then, when bit 0x04 (1 << 2) is clear, it reads the
     * parent back link's type byte and queues AttributeStep beneath the link's
     * DeserializeObjectStep.
     */
    private class AttributeDeserializeStep extends com.minetra.core.DeserializeStep {
        private final VersionListNode attribute;
        private final byte[] flagBytes;

        AttributeDeserializeStep(VersionListNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.attribute = value;
            this.flagBytes = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            // setReferenceInternal writes the version-list field without an authority check.
            if (attribute != null)
                setReferenceInternal(attribute);
            
            // Bit 0x04 clear means the parent back link was sent, so its type byte follows; with
            // the bit set, nothing is read.
            if (!((flagBytes[1] & 1 << 2)!=0)) {
                int type = deserializer.readByte();
                if (type == -128)
                    stack = new AttributeStep(null, flagBytes, stack);
                else {
                    BackLink value = BackLink.newLink(null, 0, type);
                    stack = new AttributeStep(value, flagBytes, stack);
                    stack = new com.minetra.core.DeserializeObjectStep(value, stack);
                }
            } else
                stack = new AttributeStep(null, flagBytes, stack);
            return stack;
        }
    }

    // from the piece AbstractNode.3.java
  // State serialization step when writing owner fields.
  private class OwnerFieldsFrame extends com.minetra.core.SlotPageStep {
    /**
     * Final frame of the write chain, queued by SetFieldsFrame once both back links are handled.
     * Its write emits the post-process data and then the owner fields, the order in which
     * ContentDeserializeStep reads them back.
     */
    OwnerFieldsFrame(Page slotpage, int from, int to, int flags, WriteTask next) {
      super(slotpage, from, to, flags, next);
    }

    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack)
        throws IOException {
      slotPage.getDataReadOnly();
      // serializing the post-processing information
      serializePostProcess(serializer);

      // serializing owner-document fields
      serializeOwnerFields(serializer);
      // Returns the incoming stack unchanged, so nothing further is queued for this record.
      return stack;
    }
  }

  // Accessors for permissions and other persistent references stored in node data.

  private PermissionEntry loadPermissions() {
    // Reads the permissions reference. When bit 0x08 is set, no bytes are stored and null is
    // returned. Otherwise the walk passes the hash-table reference, which takes bytes only when
    // bit 0x10 is clear, and decodes the packed difference without a zero check.
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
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
    // permissions are inlined
    if ((data[start+1] & 8) != 0)
      return null;
    // Skipping begins after the three flag bytes, as in every other walk.
    int fs = start;
    fs += 3;

    if ((data[start+2] & 0x40) == 0)
      fs += packedLongLen(data,fs);
    fs += packedLongLen(data,fs);

    fs += packedIntLen(data,fs);
    if ((data[start+1] & 0x80) == 0) {
      fs += packedIntLen(data,fs) + unpackInt(data,fs);
    }
    if ((data[start+1] & 0x40) == 0) {
      fs += packedIntLen(data,fs) + unpackInt(data,fs);
    }

    fs += packedLongLen(data,fs);

    fs += packedLongLen(data,fs);

    fs += packedLongLen(data,fs);

    // The hash-table reference has bytes only when bit 0x10 is clear; skipping it unconditionally
    // would land inside the wrong field.
    if ((data[start+1] & 0x10) == 0) {
      fs += packedLongLen(data,fs);
    }
    assert fs < end;

    // Presence is carried by bit 0x08, so the stored value is decoded as is.
    long packed = unpackLong(data,fs);
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return PermissionEntry.fromSlot(idpage,idslot);
  }

  /**
   * Reads permissions without an authority check; addAllReferences calls it this way.
   */
  @Override
  protected PermissionEntry getPermissionsInternalUnprotected() {
    return loadPermissions();
  }

  /**
   * Same pattern as writeLReference, using bit 0x08. Null sets the bit and cuts the field out; a
   * value clears the bit and inserts or resizes the field after the hash-table reference.
   */
  private void storePermissions(PermissionEntry value) {
    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    // An absent field has no bytes, so only bit 0x08 is cleared and fo stays 0.
    if ((data[start+1] & 8) != 0) {
      data[start + 1] &= ~8;
    } else {
      int fs = start;
      fs += 3;

      if ((data[start + 2] & 0x40) == 0)
        fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      fs += packedIntLen(data, fs);
      if ((data[start + 1] & 0x80) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 0x40) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      if ((data[start + 1] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      // fo is the permissions field and oldlen its packed length.
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }

    // Null sets bit 0x08 again and removes any stored bytes; the return skips the write below.
    if (value == null) {
      int fs = start;
      fs++;
      data[fs] |= 8;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
      return;
    }

    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0: diff;
    long packed = getAbsDiff(diff);

    // fo 0 means the field was absent, so its insertion point is found on the updated flags.
    if (fo == 0) {
      int fs = start;
      fs += 3;

      if ((data[start + 2] & 0x40) == 0)
        fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      fs += packedIntLen(data, fs);
      if ((data[start + 1] & 0x80) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 0x40) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      if ((data[start + 1] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      fo = fs;
    }
    int len;
    len = packedLongLen(packed);

    // The field is resized to the new packed length before packLong writes into it.
    if (len < oldlen) {
      // shrink
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // A true result means the record may have moved; the slot is resolved again and fo is
      // rebuilt from its distance to the record start.
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        // initialize data again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
            104,
            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
          } else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, packed);
  }

  /**
   * Updates permissions for the node
   * handles inlining permissions
   * @param value the new permissions
   */
  @Override
  protected void setPermissionsInternalUnprotected(
    PermissionEntry value) {
    // No authority check here; ContentStep relies on this when restoring permissions during
    // deserialization.
    storePermissions(value);
  }

  /**
   * Reads the namebase reference, the always-present field after the permissions position. The
   * hash-table and permissions fields are skipped only when their bits are clear. A stored 0 means
   * none.
   */
  private Namebase loadReference() {
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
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
    int fs = start;
    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    // Each optional reference before the namebase is skipped according to its own bit: 0x10 for
    // the hash table, 0x08 for permissions.
    if ((data[start+1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    // skip the permissions unless they are inlined
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);
    assert fs < end;

    // Writers store 0 for a null namebase, so 0 reads back as null.
    long packed = unpackLong(data,fs);
    if (packed == 0L)
      return null;
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return Namebase.fromSlot(idpage, idslot);
  }

  /**
   * Returns the stored namebase through loadReference, with no authority check; the method only
   * reads the field.
   */
  @Override
  protected Namebase createNamebase() {
    return loadReference();
  }

  /**
   * Rewrites the namebase reference in place. It is always present, so only its packed length can
   * change.
   */
  private void storeReference(Namebase value) {
    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    int fs = start;
    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    if ((data[start + 1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    // skip the permissions unless they are inlined
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);

    // fo is the namebase field and oldlen its current packed length.
    fo = fs;
    assert fo < end;
    oldlen = packedLongLen(data, fo);

    long packed;
    int len;
    long diff;
    if (value == null)
      packed = 0L;
    else {
      diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }
    // The packed size of the new value decides whether the record shrinks, grows or stays as it
    // is.
    len = packedLongLen(packed);

    if (len < oldlen) {
      // shrink
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        // initialize data again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
            104,
            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
          } else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, packed);
  }

  /**
   * Checks write authority and stores the namebase reference of the node.
   * @param value the new reference
   */
  @Override
  protected void initNamebase(Namebase value) {
    // Write authority is checked before the namebase field is rewritten.
    checkWriteAuthority();
    storeReference(value);
  }

  /**
   * Reads the owner reference, the field right after the namebase. Returns a DomNode, or null for
   * a stored 0.
   */
  private DomNode loadOwner() {
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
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
    int fs = start;

    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    if ((data[start+1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);
    // Skips the namebase field.
    fs += packedLongLen(data, fs);
    assert fs < end;

    long packed = unpackLong(data,fs);
    if (packed == 0L)
      return null;
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage,idslot);
  }

  /**
   * Checks read authority, then reads the owner reference.
   */
  protected DomNode getOwner() {
    checkReadAuthority();
    return loadOwner();
  }

  /**
   * Unchecked owner read, used by addAllReferences.
   */
  private DomNode readOwner() {
    return loadOwner();
  }

    // from the piece AbstractNode.4.java
    // --- Inner classes for deserialization ---

    private class ContentStep extends DeserializeStep
    {
        /**
         * The permissions object read just before this step, or null when bit 0x08 marked
         * permissions absent or the type byte was -128.
         */
        private final PermissionEntry permissions;
        private final byte[] flags;

        ContentStep(PermissionEntry value, byte[] flagBytes, DeserializeStep stack)
        {
            super(stack);
            permissions = value;
            flags = flagBytes;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // Permissions are stored through the unchecked setter; a null object leaves the field
            // as laid out.
            if (permissions != null) {
                setPermissionsInternalUnprotected(permissions);
            }
            // The index-store type byte is read unconditionally, because IndexFieldsFrame always
            // queues a SerializeObjectStep for that reference.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new IdStep(null, flags, stack);
            } else {
                // Any type other than -128 builds an empty ChildIndexNode, which the
                // DeserializeObjectStep on top fills before IdStep stores it.
                ChildIndexNode value = ChildIndexNode.indexFromSlotWithType(null, 0, type);
                stack = new IdStep(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    // --- Reference fields ---

    /**
     * Write a relative reference field.
     * Recalculates offsets after enlarge() may have moved the object.
     */
    private void writeRelativeRef(DomNode value)
    {
        // Rewrites the field right after the namebase (the position loadOwner reads) with the
        // packed difference to value, or 0 for null, resizing the record as the other reference
        // writers do.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            // Both forward forms are folded into one expression: -128 decodes the short relative
            // form, and -127 uses getForwardedOid.
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // Skips the namebase field, so valueOffset is the next field.
        pos += packedLongLen(bytes, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        // Null is stored as 0, which the readers of this position turn back into null.
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            // enlarge is called only when the field grows, through the && above. After a move, the
            // offset is rebuilt from its distance to the record start.
            int relative = valueOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(bytes, valueOffset, packed);
    }

    /**
     * Checks write authority, then rewrites the field right after the namebase.
     */
    protected void setRef(final DomNode value)
    {
        checkWriteAuthority();
        writeRelativeRef(value);
    }

    /**
     * Read the relative reference stored after the field written by writeRelativeRef.
     */
    private DomNode readRef()
    {
        // Reads the ref field, which follows the namebase and owner fields. Returns a DomNode, or
        // null for a stored 0.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // Skips the namebase and owner fields.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        if (packed == 0L) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        return DomNode.newDomNode(idPage, idSlot);
    }

    /**
     * Checks read authority, then reads the ref field.
     */
    protected DomNode getRef()
    {
        checkReadAuthority();
        return readRef();
    }

    /**
     * Unchecked read of the ref field, used by addAllReferences.
     */
    private DomNode readRefUnchecked()
    {
        return readRef();
    }

    /**
     * Write the reference field read by readRef (same format as writeRelativeRef).
     */
    private void writeRefPayload(DomNode value)
    {
        // Rewrites the ref field, the position readRef reads after the namebase and owner fields,
        // resizing the record to the new packed length.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // Skips the namebase and owner fields so valueOffset lands on the ref field.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            int relative = valueOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(bytes, valueOffset, packed);
    }

    /**
     * Checks write authority, then rewrites the ref field.
     */
    protected void setRefPayload(final DomNode value)
    {
        checkWriteAuthority();
        writeRefPayload(value);
    }

    /**
     * Read the index store reference.
     */
    private ChildIndexNode readIndexRef()
    {
        // Reads the index-store reference, which follows the namebase, owner and ref fields. A
        // stored 0 gives null; otherwise ChildIndexNode.fromIndexSlot wraps the target.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // Skips namebase, owner and ref.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        if (packed == 0L) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        return ChildIndexNode.fromIndexSlot(idPage, idSlot);
    }

    /**
     * Checks read authority, then reads the index-store reference.
     */
    @Override
    public ChildIndexNode getIndexStore()
    {
        checkReadAuthority();
        return readIndexRef();
    }

    /**
     * Unchecked index-store read, used by addAllReferences.
     */
    private ChildIndexNode readIndexRefUnchecked()
    {
        return readIndexRef();
    }

    /**
     * Write the index store reference.
     */
    private void writeIndexRef(ChildIndexNode value)
    {
        // Rewrites the index-store reference in place, after the namebase, owner and ref fields,
        // shrinking or enlarging the record to the new packed length.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // valueOffset is the index-store field.
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            int relative = valueOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(bytes, valueOffset, packed);
    }

    /**
     * Checks write authority before rewriting the index-store reference.
     */
    @Override
    public void setIndexStore(ChildIndexNode value)
    {
        checkWriteAuthority();
        writeIndexRef(value);
    }

    /**
     * Unchecked index-store write, called by IdStep during deserialization.
     */
    private void writeIndexRefUnchecked(ChildIndexNode value)
    {
        writeIndexRef(value);
    }

    // from the piece AbstractNode.5.java
    /** Read the node reference stored in this node. */
    private com.minetra.kernel.DatabaseImpl readReferencedNode() {
        // Reads the referenced-node field, which follows namebase, owner, ref and index store.
        // Returns a DatabaseImpl from forPage, or null for a stored 0.
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            // -128 is the short forward form, whose relative difference follows the marker; -127
            // uses getForwardedOid.
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the reference
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        // Skips namebase, owner, ref and index store.
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        assert (fs < end);
        final long d;
        // A stored 0 means no referenced node.
        d = unpackLong(a, fs);
        if (d == 0) {
            return null;
        }
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return com.minetra.kernel.DatabaseImpl.forPage(idpage, idslot);
    }

    /** Return the node reference stored in this node. */
    com.minetra.kernel.DatabaseImpl getReferencedNode() {
        // Checks read authority, then reads the referenced-node field.
        checkReadAuthority();
        return readReferencedNode();
    }

    /** Return the node reference stored in this node, bypassing the security checks. */
    protected com.minetra.kernel.DatabaseImpl getReferencedNodeUnchecked() {
        // Same read without the authority check; addAllReferences uses it.
        return readReferencedNode();
    }

    /** Set the node reference stored in this node with security checks. */
    void setReferenceChecked(final com.minetra.kernel.DatabaseImpl n) {
        checkWriteAuthority();
        setReference(n);
    }

    /** Set the node reference stored in this node without security checks. */
    protected void setReferenceUnchecked(final com.minetra.kernel.DatabaseImpl n) {
        setReference(n);
    }

    /** Read the packed long in this node. */
    private long readPackedLong() {
        // Returns a plain packed long stored after namebase, owner, ref, index store and
        // referenced node. It is not a reference: there is no zero check and no difference
        // decoding, so the raw value comes back as stored.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the packed long
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        // Skips namebase, owner, ref, index store and referenced node.
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        assert (fs < end);

        // The value is returned as stored, so 0 is an ordinary value here, not null.
        return unpackLong(a, fs);
    }

    /** Return the packed long in this node. */
    public long getPackedLong() {
        // Checks read authority, then returns the packed long.
        checkReadAuthority();
        return readPackedLong();
    }

    /** Set the packed long in this node. */
    private void writePackedLong(final long value) {
        // Rewrites the packed long in place, resizing the record if its packed length changes. The
        // value is packed as given, with no difference encoding. IdStep calls this directly while
        // deserializing.
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        int oldlen = 0;
        // fr will hold the field's distance from the record start across a relocation.
        int fo = 0, fr = 0;
        // Skip the header and the fields that precede the packed long
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        fo = fs;
        assert (fo < end);
        oldlen = packedLongLen(a, fo);
        // Only the packed lengths of the old and new values are compared. For example, replacing a
        // value that packs into 1 byte with one that packs into 4 opens 3 bytes at fo.
        final int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(a, slot, fo, len - oldlen)) {
             // We have to redo all the work since it enlarged
                fr = fo - start;
                // After enlarge returns true, the record is resolved again from this node's home
                // slot, following any forward marker, because it may have moved.
                slotpage = getPage();
                a = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(a, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException( 104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    final long refps;
                    if (a[start] == -128) {
                        final long refdiff = getRelDiff(unpackLong(a, start + 1));
                        refps = getPageAndSlot() + refdiff;
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
                    offset = getOffset(a, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                    assert(end > start);
                }
                // fo becomes the new start plus the saved distance.
                fo = start + fr;
            }
        }
        packLong(a, fo, value);
    }

    /** Set the packed long in this node. */
    public void setPackedLong(final long value) {
        // Checks write authority, then rewrites the packed long.
        checkWriteAuthority();
        writePackedLong(value);
    }

    /** Read the linked DOM node referred to by this node. */
    private com.minetra.dom.DomCatalog readLinkedDomNode() {
        // Reads the linked catalog reference, which follows namebase, owner, ref, index store,
        // referenced node and the packed long. Returns a DomCatalog from ofPage, or null for a
        // stored 0.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        // Skip the header and the fields that precede the linked node
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        // Skips namebase, owner, ref, index store, referenced node and the packed long.
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        assert (fs < end);
        final long d;
        d = unpackLong(a, fs);
        if (d == 0) {
            return null;
        }
        final long diff = getRelDiff(d);
        final long id = getPageAndSlot() + diff;
        final com.minetra.kernel.Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        // The target is found from this node's page-and-slot value plus the decoded difference.
        return DomCatalog.ofPage(idpage, idslot);
    }

    /** Return the DOM node linked from this node. */
    com.minetra.dom.DomCatalog getLinkedDomNode() {
        // Checks read authority, then reads the linked catalog reference.
        checkReadAuthority();
        return readLinkedDomNode();
    }

    /** Return the linked DOM node ignoring the security settings. */
    private com.minetra.dom.DomCatalog getLinkedDomNodeUnchecked() {
        // Unchecked read, used by addAllReferences.
        return readLinkedDomNode();
    }

    /** Set the linked DOM node reference in this node. */
    private void setLinkedDomNode(final com.minetra.dom.DomCatalog n) {
        // Rewrites the linked catalog reference in place: 0 for null, otherwise the packed
        // difference to n, with the record resized to the new packed length.
        com.minetra.kernel.Page slotpage = getPage();
        byte[] a = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(a, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException( 104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        int fs;
        
        // Work around forward references

        if (a[start] <= -127) {
            final long refps;
            if (a[start] == -128) {
                final long refdiff = getRelDiff(unpackLong(a, start + 1));
                refps = getPageAndSlot() + refdiff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
            assert(end > start);
        }
        fs = start;
        int oldlen = 0;
        int fo = 0, fr = 0;
        // Skip the header and the fields that precede the linked node
        fs += 3;
        if ((a[start + 2] & 0x40) == 0) {
            fs += packedLongLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if ((a[start + 1] & 0x80) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if ((a[start + 1] & 0x40) == 0) {
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += packedLongLen(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += packedLongLen(a, fs);
        }
        // The loop skips the same six packed longs that readLinkedDomNode skips one by one.
        for (int i = 0; i < 6; i++) {
            fs += packedLongLen(a, fs);
        }
        fo = fs;
        assert (fo < end);
        oldlen = packedLongLen(a, fo);

        final long d;
        // Null is stored as 0, which readLinkedDomNode returns as null.
        if (n == null) {
            d = 0;
        } else {
            final long diff = n.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0) : diff;
            d = getAbsDiff(diff);
        }
        final int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(a, slot, fo, len - oldlen)) {
             // We have to redo all the work since it enlarged
                fr = fo - start;
                slotpage = getPage();
                a = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(a, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException( 104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    final long refps;
                    if (a[start] == -128) {
                        final long refdiff = getRelDiff(unpackLong(a, start + 1));
                        refps = getPageAndSlot() + refdiff;
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    a = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < com.minetra.kernel.Page.readUnsignedShort(a, 27)) : slot;
                    offset = getOffset(a, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(a, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(a, offset - 2);
                    assert(end > start);
                }
                fo = start + fr;
            }
        }
        // The new value is packed into exactly len bytes at fo.
        packLong(a, fo, d);
    }

    // from the piece AbstractNode.6.java
    void addChecked(DomCatalog nh) {
        // Checks write authority, then sets the linked catalog reference.
        checkWriteAuthority();
        setLinkedDomNode(nh);
    }

    protected void attachNode(DomCatalog nh) {
        // Sets the linked catalog reference without an authority check.
        setLinkedDomNode(nh);
    }

    private String readStringValue() {
        // Reads the string value, the optional field after the seven always-present packed longs
        // that follow the permissions position; bit 0x20 marks it absent. It uses the same length
        // prefix and big-string encoding as the name.
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the slot may hold a forward pointer to the real record
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        // With bit 0x20 set, no bytes are stored for the string value.
        if ((data[startOffset2 + 1] & 0x20) != 0) {
            return null;
        }
        // skip the fields stored before the string value
        int o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        // The seven always-present packed longs: namebase, owner, ref, index store, referenced
        // node, packed long and linked catalog.
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        assert o < endOffset;
        // A packed length prefix comes first, then the text; stringend is the position just after
        // the text.
        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= endOffset;
        assert stringend <= endOffset;
        // a leading zero byte marks a string stored out of line
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);
            return unpackBigString(getSession(), stringId);
        }
        // Small strings are decoded directly from the page bytes.
        return Page.decodeString(data, o, stringend);
    }

    /**
     * Checks read authority, then reads the string value.
     */
    protected String getStringValue() {
        checkReadAuthority();
        return readStringValue();
    }

    private void writeStringValue(String value) {
        // Replaces the string value in place, with the shrink, enlarge and big-string handling of
        // writeString, at the string-value position and using bit 0x20.
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int oldlen = 0;
        int o = 0;
        long wasBigString = 0;
        // For an absent value, only bit 0x20 is cleared and o stays 0, which marks the insertion
        // point as still unknown.
        if ((data[startOffset2 + 1] & 0x20) != 0) {
            data[startOffset2 + 1] &= ~0x20;
        } else {
            o = startOffset2;
            o += 3;
            if ((data[startOffset2 + 2] & 0x40) == 0) {
                o += packedLongLen(data, o);
            }
            o += packedLongLen(data, o);
            o += packedIntLen(data, o);
            if ((data[startOffset2 + 1] & 0x80) == 0) {
                o += packedIntLen(data, o) + unpackInt(data, o);
            }
            if ((data[startOffset2 + 1] & 0x40) == 0) {
                o += packedIntLen(data, o) + unpackInt(data, o);
            }
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            if ((data[startOffset2 + 1] & 0x10) == 0) {
                o += packedLongLen(data, o);
            }
            if ((data[startOffset2 + 1] & 8) == 0) {
                o += packedLongLen(data, o);
            }
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            assert o < endOffset;

            int stringlength = unpackInt(data, o);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = o + stringlengthlength;
            // oldlen covers prefix plus text, the size to cut when the value becomes null.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= endOffset;
            // A zero first byte with a nonzero length means the old value is a big string; its id
            // is kept for reuse or deletion.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        // Null sets bit 0x20 and removes the whole old field, so later fields move down.
        if (value == null) {
            data[startOffset2 + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, o, oldlen);
            }
        } else {

            // o 0 means the value was absent, so its position after the seven packed longs is
            // found again.
            if (o == 0) {
                o = startOffset2;
                o += 3;
                if ((data[startOffset2 + 2] & 0x40) == 0) {
                    o += packedLongLen(data, o);
                }
                o += packedLongLen(data, o);
                o += packedIntLen(data, o);
                if ((data[startOffset2 + 1] & 0x80) == 0) {
                    o += packedIntLen(data, o) + unpackInt(data, o);
                }
                if ((data[startOffset2 + 1] & 0x40) == 0) {
                    o += packedIntLen(data, o) + unpackInt(data, o);
                }
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                if ((data[startOffset2 + 1] & 0x10) == 0) {
                    o += packedLongLen(data, o);
                }
                if ((data[startOffset2 + 1] & 8) == 0) {
                    o += packedLongLen(data, o);
                }
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
            }
            // The encoded length decides both the field size and whether the text goes out of
            // line.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings larger than a quarter page are stored out of line
            if (len > getPageSize() / 4) {
                // Over a quarter page, only the 8-byte id is stored; with 4096-byte pages, for
                // example, that is any encoding over 1024 bytes.
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, o, oldlen - len);
            } else if (len > oldlen) {
                // A true result means the record may have moved, so o is rebuilt from its distance
                // to the new record start.
                if (enlarge(data, slot, o, len - oldlen)) {
                    int relative = o - startOffset2;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slot = getSlot();
                    startOffset = getOffset(data, slot);
                    startOffset2 = Page.readUnsignedShort(data, startOffset);
                    endOffset = Page.readUnsignedShort(data, startOffset - 2);
                    if (endOffset <= startOffset2) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[startOffset2] <= -127) {
                        long next;
                        if (data[startOffset2] == -128) {
                            next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
                        } else {
                            next = getForwardedOid();
                        }
                        p = getPageFromPS(next);
                        data = p.getDataReadWrite();
                        slot = getSlotFromPS(next);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        startOffset = getOffset(data, slot);
                        startOffset2 = Page.readUnsignedShort(data, startOffset);
                        endOffset = Page.readUnsignedShort(data, startOffset - 2);
                        assert endOffset > startOffset2;
                    }
                    o = startOffset2 + relative;
                }
            }
            // The length prefix is written at the possibly rebuilt position, after resizing.
            packInt(data, o, stringlength);
            o += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(p.getDataReadWrite(), o, stringId);
                }
            } else {
                // Big to small deletes the old out-of-line text, then refreshes the array before
                // writing.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                Page.writeString(data, o, value);
            }
        }
    }

    /**
     * Checks write authority before changing the string value.
     */
    protected void setStringValue(String value) {
        checkWriteAuthority();
        writeStringValue(value);
    }

    /**
     * Unchecked string-value write, called by IdStep during deserialization.
     */
    private void setStringValueInternal(String value) {
        writeStringValue(value);
    }

    private VersionListNode readReferenceValue() {
        // Reads the version-list reference, right after the string value, which is skipped only
        // when bit 0x20 is clear. A stored 0 gives null; otherwise VersionListNode.fromSlot wraps
        // the target.
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadOnly();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        // The string value is skipped as prefix length plus text length, both read at o before it
        // moves.
        if ((data[startOffset2 + 1] & 0x20) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        assert o < endOffset;
        // the reference is stored as a packed difference to this node's page and slot
        long packed = unpackLong(data, o);
        // 0 is the null marker written by writeReferenceValue.
        if (packed == 0) {
            return null;
        }
        long ps = getRelDiff(packed);
        long id = getPageAndSlot() + ps;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionListNode.fromSlot(idpage, idslot);
    }

    /**
     * Unchecked read, used by addAllReferences.
     */
    private VersionListNode getReferenceUnchecked() {
        return readReferenceValue();
    }

    private void writeReferenceValue(VersionListNode value) {
        // Rewrites the version-list reference in place: 0 for null, otherwise the packed
        // difference, with the record resized to the new packed length.
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slot = getSlot();
        int startOffset = getOffset(data, slot);
        int startOffset2 = Page.readUnsignedShort(data, startOffset);
        int endOffset = Page.readUnsignedShort(data, startOffset - 2);
        if (endOffset <= startOffset2) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[startOffset2] <= -127) {
            long next;
            if (data[startOffset2] == -128) {
                next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
            } else {
                next = getForwardedOid();
            }
            p = getPageFromPS(next);
            data = p.getDataReadWrite();
            slot = getSlotFromPS(next);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            startOffset = getOffset(data, slot);
            startOffset2 = Page.readUnsignedShort(data, startOffset);
            endOffset = Page.readUnsignedShort(data, startOffset - 2);
            assert endOffset > startOffset2;
        }
        int oldlen = 0;
        int o = 0;
        o = startOffset2;
        o += 3;
        if ((data[startOffset2 + 2] & 0x40) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedIntLen(data, o);
        if ((data[startOffset2 + 1] & 0x80) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        if ((data[startOffset2 + 1] & 0x40) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        if ((data[startOffset2 + 1] & 0x10) == 0) {
            o += packedLongLen(data, o);
        }
        if ((data[startOffset2 + 1] & 8) == 0) {
            o += packedLongLen(data, o);
        }
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        // An absent string value takes no bytes, so it is skipped only when bit 0x20 is clear.
        if ((data[startOffset2 + 1] & 0x20) == 0) {
            o += packedIntLen(data, o) + unpackInt(data, o);
        }
        assert o < endOffset;
        // oldlen is the packed length stored now.
        oldlen = packedLongLen(data, o);
        long packed;
        if (value == null) {
            packed = 0;
        } else {
            long ps = value.getPageAndSlot() - getPageAndSlot();
            assert ps != 0 : ps;
            packed = getAbsDiff(ps);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, o, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, o, len - oldlen)) {
                int relative = o - startOffset2;
                p = getPage();
                data = p.getDataReadWrite();
                slot = getSlot();
                startOffset = getOffset(data, slot);
                startOffset2 = Page.readUnsignedShort(data, startOffset);
                endOffset = Page.readUnsignedShort(data, startOffset - 2);
                if (endOffset <= startOffset2) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[startOffset2] <= -127) {
                    long next;
                    if (data[startOffset2] == -128) {
                        next = getPageAndSlot() + getRelDiff(unpackLong(data, startOffset2 + 1));
                    } else {
                        next = getForwardedOid();
                    }
                    p = getPageFromPS(next);
                    data = p.getDataReadWrite();
                    slot = getSlotFromPS(next);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    startOffset = getOffset(data, slot);
                    startOffset2 = Page.readUnsignedShort(data, startOffset);
                    endOffset = Page.readUnsignedShort(data, startOffset - 2);
                    assert endOffset > startOffset2;
                }

                o = startOffset2 + relative;
            }
        }
        packLong(data, o, packed);
    }

    /**
     * Unchecked write, used by AttributeDeserializeStep.
     */
    private void setReferenceInternal(VersionListNode value) {
        writeReferenceValue(value);
    }

    // from the piece AbstractNode.7.java
private PageSegmentRef readParentRef() {
		// Reads the parent reference, optional under bit 0x04, located one packed long past the
		// version-list reference. Presence is given by the flag alone, so a present value is
		// decoded without a zero check.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(104,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// The record may live in another slot; the conditional picks the short relative form for
		// -128 and getForwardedOid otherwise.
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
		// With bit 0x04 set, no parent bytes are stored.
		if ((data[start+1] & 4) != 0)
			return null;

		int fs = start;
		fs += 3;
		if ((data[start+2] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
	{
		// The nested blocks only scope each len; each one skips one field, in record order.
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
		// Skips the string value when bit 0x20 is clear.
		if ((data[start+1] & 0x20) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}
		{	// packed long
			// Skips the version-list reference; the parent field comes next.
			int len = packedLongLen(data, fs);
			fs += len;
		}
		assert fs < end;
		// Decoded without a zero check, because the flag already showed the field exists.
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
	// Checks read authority first.
	checkReadAuthority();
	return readParentRef();
}

/**
 * Unchecked read, used by addAllReferences.
 */
private PageSegmentRef readParentRefInternal() { return readParentRef(); }

private void writeParentRef(PageSegmentRef p) {
		// Writes the optional parent reference under bit 0x04. Null sets the bit and cuts out any
		// stored bytes. A value clears the bit and inserts or resizes the field; if the field was
		// absent, its position is found after the bit change.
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
	// For an absent parent, only the bit is cleared and fo stays 0.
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
		// fo is the parent field and oldlen its packed length.
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data,fs);
	}
		// Null leaves presence to the flag: the bit is set and the whole field is removed.
		if (p == null) {
			int fs = start;
			// ++fs moves fs to the second flag byte before bit 0x04 is set there.
			data[++fs] |= 4;
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		long diff = p.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long encoded = getAbsDiff(diff);
		// fo 0 means the field was absent; its insertion point after the version-list reference is
		// found on the current flags.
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
		// For a newly inserted field oldlen is 0, so enlarge opens exactly len bytes.
		int len = packedLongLen(encoded);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			// the record may have moved; locate it again
			int rel = fo - start;
			// The record may have moved, so it is found again from this node's home slot,
			// following any forward marker.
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
			fo = start + rel;
		}
		// The encoded difference is packed into the space prepared above.
		packLong(data, fo, encoded);
	}

/**
 * Checks write authority, then writes the parent reference.
 */
void setParentRef(PageSegmentRef p) {
	checkWriteAuthority();
	writeParentRef(p);
}

/**
 * Unchecked parent write, called by AttributeStep during deserialization.
 */
private void setParentRefInternal(PageSegmentRef p) {
	writeParentRef(p);
}

private PageSegmentRef readChildRef() {
		// Reads the child reference, the last field, optional under bit 0x02. The parent reference
		// before it is skipped only when bit 0x04 is clear, and a present value is decoded without
		// a zero check.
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
		// With bit 0x02 set, no child bytes are stored.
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
			// Skipping the parent unconditionally would read the child from the wrong bytes
			// whenever the parent is absent.
			if ((data[start+1] & 4) == 0) {
				int len = packedLongLen(data, fs);
				fs += len;
			}
		}
		assert fs < end;
		// The flag already confirmed the field exists, so the stored difference is decoded
		// directly.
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
	// Checks read authority first.
	checkReadAuthority();
	return readChildRef();
}

/**
 * Unchecked read, used by addAllReferences.
 */
private PageSegmentRef readChildRefInternal() { return readChildRef(); }

private void writeChildRef(PageSegmentRef p) {
		// Writes the child reference under bit 0x02, the same way writeParentRef handles bit 0x04.
		// Null sets the bit and removes any stored bytes; a value clears the bit and inserts or
		// resizes the field at the end of the walk.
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
	// For an absent child, only the bit is cleared and fo stays 0.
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
			// The parent field takes bytes only when bit 0x04 is clear.
			if ((data[start+1] & 4) == 0) {
				int len = packedLongLen(data, fs);
				fs += len;
			}
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data,fs);
	}
		// Null sets bit 0x02 and removes the stored bytes, if there are any.
		if (p == null) {
			int fs = start;
			// ++fs moves fs to the second flag byte.
			data[++fs] |= 2;
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);

			return;
		}
		long diff = p.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long encoded = getAbsDiff(diff);
		// fo 0 means the field was absent; its position is found again on the current flags.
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
		fo = fs;
	}
		// The old and new packed lengths decide whether to shrink, enlarge or write in place.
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
			fo = start + rel;
		}
		// The new difference is packed at fo.
		packLong(data, fo, encoded);
	}

    // from the piece AbstractNode.8.java
  void setValueChecked(BackLink value) {
    // Checks write authority, then stores the value in the child-reference field.
    checkWriteAuthority();
    writeChildRef(value);
  }

  private void setValueUnchecked(BackLink value) {
    // Child-reference write without an authority check, called by ContentDeserializeStep.
    writeChildRef(value);
  }

  @Override
  public DomLibrary cloneObjectTo(Session session) {
    // Builds a DomLibrary on the other session's page that has the same id, at this node's home
    // slot number.
    Page origPage = getPage();
    // The page is flushed before the other session obtains the page with that id.
    origPage.flush();

    Page clonePage = session.getPage(origPage.getId());
    return new DomLibrary(clonePage, getSlot());
  }

  /**
   * Writes the record to the stream. It sends the segment id, the flag bytes and the fields up to
   * the hash-table reference. It then hands the rest to a chain of SlotPageStep frames, so each
   * referenced object can be written between fields: hash table, permissions, index store, version
   * list, parent and child back links. Fields that are not sent are stepped over by reading their
   * packed lengths.
   */
  @Override
  protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
    // The segment id goes first so deserializeFields can find the segment and allocate the new
    // record's page in it.
    serializer.writeString(getSegmentRef().getId());

    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // Same bounds check and forward resolution as in the accessors; the frames below reuse the
    // start, end and slotPage found here.
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (bytes[start] <= -127) {
      // the slot forwards to another (page, slot) holding the data
      long refps;
      if (bytes[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(bytes, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotPage = getPageFromPS(refps);
      bytes = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // pos tracks the walk and is handed to the first frame, which continues from it.
    int pos = start; // position of unread part of slot
    int value;

    // The first two flag bytes are copied as stored.
    value = bytes[pos];
    serializer.writeByte((byte)value);
    ++pos;

    value = bytes[pos];
    serializer.writeByte((byte)value);
    ++pos;

    value = bytes[pos];
    // Bit 0x40 is forced on in the copy because the leading optional packed long is skipped below
    // and never sent; deserializeFields then reserves no room for it.
    value |= 0x40;
    serializer.writeByte((byte)value);
    ++pos;

    // The leading packed long exists in the record only while the stored bit is clear, so only
    // then is it stepped over.
    if ((bytes[start + 2] & 0x40) == 0) {
      long packed = StoredObject.unpackLong(bytes, pos);
      pos += StoredObject.packedLongLen(packed);
    }

    // copy a packed long and a packed int as raw bytes
    assert pos < end;
    // The always-present packed long and packed int are copied as raw packed bytes;
    // deserializeFields reads them back with readLong and readInt.
    int len = packedLongLen(bytes, pos);
    serializer.writeBytes(bytes, pos, len);
    pos += len;
    assert pos < end;
    len = packedIntLen(bytes, pos);
    serializer.writeBytes(bytes, pos, len);
    pos += len;

    // Present strings are sent as text: small ones as their stored UTF-8 bytes, big ones by
    // fetching the out-of-line text, so the stream never carries a big-string id.
    if ((bytes[start + 1] & 0x80) == 0) {
      assert pos < end;
      int len2 = StoredObject.unpackInt(bytes, pos);
      pos += StoredObject.packedIntLen(len2);
      assert pos <= end;
      // A zero first byte with a nonzero length is the big-string marker, and the eight bytes are
      // the id.
      if (bytes[pos] == 0 && len2 > 0) {
        assert len2 == 8;
        long stringId = getBigStringId(bytes, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(bytes, pos, len2);
      }
      // pos moves by the stored length, which is 8 for a big string, not by the length of the text
      // sent.
      pos += len2;
    }

    // The description follows the same rule, under bit 0x40.
    if ((bytes[start + 1] & 0x40) == 0) {
      assert pos < end;
      int len2 = StoredObject.unpackInt(bytes, pos);
      pos += StoredObject.packedIntLen(len2);
      assert pos <= end;
      if (bytes[pos] == 0 && len2 > 0) {
        assert len2 == 8;
        long stringId = getBigStringId(bytes, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(bytes, pos, len2);
      }
      pos += len2;
    }

    // skip three packed longs
    long packed = StoredObject.unpackLong(bytes, pos);
    // The first reference, the Al reference and the An reference are stepped over and not sent.
    pos += StoredObject.packedLongLen(packed);
    packed = StoredObject.unpackLong(bytes, pos);
    pos += StoredObject.packedLongLen(packed);
    packed = StoredObject.unpackLong(bytes, pos);
    pos += StoredObject.packedLongLen(packed);

    // hash table reference, present unless flag 0x10 is set
    if ((bytes[start + 1] & 0x10) == 0) {
      // The hash-table reference is decoded relative to this node's page-and-slot value.
      packed = StoredObject.unpackLong(bytes, pos);
      pos += StoredObject.packedLongLen(packed);
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idPage = getPageFromPS(id);
      int idSlot = getSlotFromPS(id);
      ObjectHashTable value1 = ObjectHashTable.wrap(idPage, idSlot);
      // LinkFieldsFrame is pushed first and the object step on top, so the hash table is written
      // before the frame resumes the walk at pos.
      stack = new LinkFieldsFrame(slotPage, start, end, pos, stack);
      stack = new SerializeObjectStep(value1, stack);
    } else {
      // With no hash table there is no object step and no type byte, matching deserializeFields,
      // which reads no type byte when bit 0x10 is set.
      stack = new LinkFieldsFrame(slotPage, start, end, pos, stack);
    }
    return stack;
  }

  /**
   * Serialization continuation for the permissions reference.
   */
  private class LinkFieldsFrame extends SlotPageStep {
    /**
     * Continues at the permissions field. When bit 0x08 is clear, it decodes the permissions
     * reference and queues it above IndexFieldsFrame; otherwise it queues IndexFieldsFrame alone.
     */
    LinkFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // start is the record start passed in from serializeFields, and the flag is read from the
      // live page.
      if ((bytes[start + 1] & 0x08) == 0) {
        // freeSpace is the walk position passed in from the previous frame, advanced past each
        // field read.
        long packed = StoredObject.unpackLong(bytes, freeSpace);
        freeSpace += StoredObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = StoredObject.getSlotFromPS(id);
        PermissionEntry value = PermissionEntry.wrap(idPage, idSlot);
        stack = new IndexFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new IndexFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Serialization continuation for the index reference.
   */
  private class IndexFieldsFrame extends SlotPageStep {
    /**
     * Steps over namebase, owner and ref, then reads the index-store reference.
     */
    IndexFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // The first three packed longs read here (namebase, owner, ref) are discarded; only the
      // fourth is used.
      long packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);
      packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);
      ChildIndexNode value;
      // A stored 0 becomes null, but a SerializeObjectStep is queued either way, which is why
      // ContentStep always reads a type byte.
      if (packed == 0) {
        value = null;
      } else {
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = StoredObject.getSlotFromPS(id);
        value = ChildIndexNode.fromSlot(idPage, idSlot);
      }
      stack = new StringFieldsFrame(slotPage, start, end, freeSpace, stack);
      stack = new SerializeObjectStep(value, stack);
      return stack;
    }
  }

  /**
   * Serialization continuation for the string field and the version list reference.
   */
  private class StringFieldsFrame extends SlotPageStep {
    /**
     * Steps over the referenced node, copies the packed long raw, steps over the linked catalog,
     * sends the string value when present, then queues the version-list object.
     */
    StringFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // skip long value
      long packed = StoredObject.unpackLong(bytes, freeSpace);
      // Steps over the referenced-node field.
      freeSpace += StoredObject.packedLongLen(packed);

      // copy a packed long as raw bytes
      assert freeSpace < end;
      // This raw packed long is the one IdStep reads with readLong and hands to writePackedLong. The
      // longs before and after it stay on the page only.
      int len = AbstractNode.packedLongLen(bytes, freeSpace);
      serializer.writeBytes(bytes, freeSpace, len);
      freeSpace += len;
      // Steps over the linked catalog field.
      packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);

      // The string value is sent only when bit 0x20 is clear; big strings are expanded to their
      // text, as in serializeFields.
      if ((bytes[start + 1] & 0x20) == 0) {
        assert freeSpace < end;
        int len2 = StoredObject.unpackInt(bytes, freeSpace);
        freeSpace += StoredObject.packedIntLen(len2);
        assert freeSpace <= end;
        if (bytes[freeSpace] == 0 && len2 > 0) {
          assert len2 == 8;
          long stringId = getBigStringId(bytes, freeSpace);
          serializeBigString(serializer, getSession(), stringId);
        } else {
          serializer.writeUtf8Bytes(bytes, freeSpace, len2);
        }
        freeSpace += len2;
      }
      // The version-list reference: 0 becomes null, and an object step is queued either way,
      // matching IdStep, which always reads its type byte.
      packed = StoredObject.unpackLong(bytes, freeSpace);
      freeSpace += StoredObject.packedLongLen(packed);
      VersionListNode value;
      if (packed == 0) {
        value = null;
      } else {
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = StoredObject.getSlotFromPS(id);
        value = VersionListNode.ofSlot(idPage, idSlot);
      }
      stack = new ReferenceFieldsFrame(slotPage, start, end, freeSpace, stack);
      stack = new SerializeObjectStep(value, stack);
      return stack;
    }
  }

  /**
   * Serialization continuation for the parent reference.
   */
  private class ReferenceFieldsFrame extends SlotPageStep {
    /**
     * Continues at the parent reference, which is present only when bit 0x04 is clear.
     */
    ReferenceFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // When present, the parent back link is queued above SetFieldsFrame, so it is written first.
      if ((bytes[start + 1] & 0x04) == 0) {
        long packed = StoredObject.unpackLong(bytes, freeSpace);
        freeSpace += StoredObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = StoredObject.getSlotFromPS(id);
        BackLink value = BackLink.ofSlot(idPage, idSlot);
        stack = new SetFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new SetFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Serialization continuation for the child reference.
   */
  private class SetFieldsFrame extends SlotPageStep {
    /**
     * Continues at the child reference, which is present only when bit 0x02 is clear, and queues
     * OwnerFieldsFrame as the last frame.
     */
    SetFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // When present, the child back link is written before OwnerFieldsFrame.
      if ((bytes[start + 1] & 0x02) == 0) {
        long packed = StoredObject.unpackLong(bytes, freeSpace);
        freeSpace += StoredObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = StoredObject.getSlotFromPS(id);
        BackLink value = BackLink.ofSlot(idPage, idSlot);
        stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Rebuilds a record from the stream in a fresh slot. It reads the segment id and the three flag
   * bytes, counts the record size from the flags, and gets a page of that segment. It then copies
   * the flags into slot 0, reads the fields that need no referenced object, and queues
   * HeaderReader for the rest.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    String segmentId = deserializer.readString();
    // The segment id written by serializeFields selects the segment the new page is taken from.
    SegmentBase segment = deserializer.getNodeById(segmentId);
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    Session session = deserializer.getSession();

    // len starts at 3 for the flag bytes and gains one for each field the flags mark present. With
    // every optional bit clear it reaches 24. With all of them set it stays 16: three flag bytes,
    // the long, the int, three references, seven packed longs and the version list.
    int len = 3;
    // Streams from serializeFields always have this bit set, so this increment never happens for
    // them.
    if ((flags[2] & 0x40) == 0) {
      len++;
    }

    // The always-present packed long and packed int.
    ++len;

    ++len;

    if ((flags[1] & 0x80) == 0) {
      ++len;
    }
    if ((flags[1] & 0x40) == 0) {
      ++len;
    }
    // The first reference, followed by the Al and An references.
    ++len;

    ++len;
    ++len;

    // The optional hash-table and permissions references.
    if ((flags[1] & 0x10) == 0) {
      ++len;
    }
    // possibly store permissions
    if ((flags[1] & 0x08) == 0) {
      ++len;
    }
    // Seven always-present packed longs: namebase, owner, ref, index store, referenced node,
    // packed long and linked catalog.
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    if ((flags[1] & 0x20) == 0) {
      ++len;
    }
    ++len;
    if ((flags[1] & 0x04) == 0) {
      ++len;
    }
    if ((flags[1] & 0x02) == 0) {
      ++len;
    }
    int pagetype = 3;
    Page page = session.getFreePage(segment, pagetype);
    int slot = 0;
    // The flag bytes are copied in before any setter runs, because every setter walks the record
    // using them.
    byte[] bytes = initializeOwnerPage(page, len, 2);
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    for (int i = 0; i < numflags; i++) {
      bytes[start + i] = flags[i];
    }
    // Records this node's page and slot before the setters run, since they find the record through
    // getPage and getSlot.
    setPageAndSlot(page, slot);
    // Pushed here and popped by ContentDeserializeStep at the end of the chain.
    deserializer.pushOwner(this);
    // Stream order must match serializeFields: the packed long and packed int first, then the name
    // and description when present.
    long value = deserializer.readLong();
    setLongValueUnchecked(value);
    int value1 = deserializer.readInt();
    setIntValueUnchecked(value1);

    if ((flags[1] & 0x80) == 0) {
      String value2 = deserializer.readString();
      storeString(value2);
    }

    if ((flags[1] & 0x40) == 0) {
      String value2 = deserializer.readString();
      storeDescription(value2);
    }

    // With bit 0x10 clear, a type byte for the hash table follows, -128 meaning none; with the bit
    // set, none was sent.
    if ((flags[1] & 0x10) == 0) {
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new HeaderReader(null, flags, stack);
      } else {
        // Any other type builds an empty hash table, which the DeserializeObjectStep on top fills
        // before HeaderReader stores it.
        ObjectHashTable value2 = ObjectHashTable.wrapWithType(null, 0, type);
        stack = new HeaderReader(value2, flags, stack);
        stack = new DeserializeObjectStep(value2, stack);
      }
    } else {
      stack = new HeaderReader(null, flags, stack);
    }
    return stack;
  }

  /**
   * Collects the objects this node refers to by passing each one, with seen and objectsToProcess,
   * to addReference. It adds the remaining objects through addSpecialOwnerObjects and
   * addNonXodObjectReferences. The readers from this class that it calls perform no authority
   * checks.
   */
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    addSpecialOwnerObjects(seen);

    IndexTreeNode indexTree=readReferenceUnchecked();
    addReference(seen, objectsToProcess, indexTree);

    DomLibrary nodeBase=getNodeRef();
    addReference(seen, objectsToProcess, nodeBase);
    DomLibrary nodeRefInternal=getNodeRefInternal();
    addReference(seen, objectsToProcess, nodeRefInternal);
    LibraryContext libraryContext=getLibraryContext();
    addReference(seen, objectsToProcess, libraryContext);
    ObjectHashTable hashTable=readHashTableDirect();
    addReference(seen, objectsToProcess, hashTable);
    // Null when bit 0x08 is set.
    PermissionEntry permission=getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, permission);
    Namebase namebase=createNamebase();
    addReference(seen, objectsToProcess, namebase);
    // Read without an authority check.
    DomNode domNode=readOwner();

    addReference(seen, objectsToProcess, domNode);
    DomNode refNode=readRefUnchecked();
    addReference(seen, objectsToProcess, refNode);
    ChildIndexNode childIndex=readIndexRefUnchecked();
    addReference(seen, objectsToProcess, childIndex);
    DatabaseImpl database=getReferencedNodeUnchecked();
    addReference(seen, objectsToProcess, database);
    DomCatalog nodeHandle=getLinkedDomNodeUnchecked();
    addReference(seen, objectsToProcess, nodeHandle);
    VersionListNode versionList=getReferenceUnchecked();
    addReference(seen, objectsToProcess, versionList);
    // The parent and child references come back null when their bits, 0x04 and 0x02, are set.
    BackLink parentBackLink=readParentRefInternal();
    addReference(seen, objectsToProcess, parentBackLink);
    BackLink childBackLink=readChildRefInternal();
    addReference(seen, objectsToProcess, childBackLink);
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
