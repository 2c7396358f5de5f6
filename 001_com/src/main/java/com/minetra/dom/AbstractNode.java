package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class AbstractNode extends PersistentObject {

	private class AttributeStep extends DeserializeStep {
		private final BackLink child;
		private final byte[] flags;

		AttributeStep(BackLink value, byte [] flags, DeserializeStep stack) {
			super(stack);
			this.child = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (child!=null) {
				AbstractNode.this.setParentRefInternal(child);
			}
			// next is the content of the node
			if ((flags[1]&0x02) == 0) {
				int type = deserializer.readByte();
				// A type byte of -128 means the node has no stored value, so only the content step
				// is pushed.
				if (type == -128) {
					stack = new ContentDeserializeStep(null, flags, stack);
				} else {
					BackLink value = BackLink.create(null, 0, type);
					stack = new ContentDeserializeStep(value, flags, stack);
					// The object step is pushed last so it runs first. The value is read into the
					// BackLink before ContentDeserializeStep stores it with setValueUnchecked.
					stack = new DeserializeObjectStep(value, stack);
				}
			} else {
				// When bit 0x02 of flags[1] is set, no type byte follows in the stream, so nothing
				// is read here.
				stack = new ContentDeserializeStep(null, flags, stack);
			}
			return stack;
		}
	}

	private class ContentDeserializeStep extends DeserializeStep {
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
				AbstractNode.this.setValueUnchecked(valueRef);
			}
			AbstractNode.this.deserializePostProcess(deserializer);
			AbstractNode.this.deserializeOwnerFields(deserializer);
			// The owner is popped only after post-processing and the owner fields, so both still
			// run with it pushed.
			deserializer.popOwner();
			return stack;
		}
	}

	protected void setSlot(int value) {
		writeOptions(value);
	}

	private String readString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// The slot's start is read at offset and its end at offset - 2. An empty or inverted range
		// fails with error 104.
		if(end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// if slot contains a reference to another slot
		if(data[start] <= -127) {
			// get the address
			long refps;
			// A marker of -128 is a short reference. The packed long after it is a relative diff,
			// added to this node's own page-and-slot. Any other marker of -127 or lower uses the
			// forwarded oid instead.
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
			// The target slot must lie below the unsigned short stored at offset 27 of its page.
			assert(slot < Page.readUnsignedShort(data, 27)) : slot;
			// get boundaries of slot in page
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert(end > start);
		}
		// return null if null flag is set
		if ((data[start+1]&0x80)!=0) {
			return null;
		}
		// skip flag bytes
		int fs = start;
		// The three flag bytes hold the forward marker at start and the null bits at start+1 (0x80
		// for name, 0x40 for description). Bit 0x40 of start+2 means the first packed long is
		// absent.
		fs += 3;
		// skip the packed header fields
		if ((data[start+2]&0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);

		// now read string
		assert(fs < end);
		int stringlength = unpackInt(data, fs);
		// This is the encoded size of the length prefix, computed from the value just read.
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert(fs <= end);
		assert(stringend <= end);
		// A first byte of 0 with a nonzero length marks an 8-byte big string id rather than inline
		// bytes. An empty string has stringend == fs and is read inline.
		if(data[fs] == 0 && stringend > fs) {
			// we've got a long string reference stored
			assert(stringend - fs == 8); // 8 bytes for the big string id
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}
	
	@Override
	protected String getNameInternal() {
		return readString();
	}

	private void writeString(String value) {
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

		// oldlen and fo stay 0 when the name was null, because no field exists yet. A real field
		// offset is at least start+3, so fo == 0 later means it still has to be computed.
		int oldlen = 0, fo = 0;
		long wasBigString = 0;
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
			data[start+1] |= 0x80;
			// Setting null removes both the length prefix and the bytes, not just the flag.
			if(oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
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
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			// The field size is the value bytes plus their length prefix. The slot is resized by
			// the difference from oldlen before anything is written.
			len += stringlengthlength;
			if(len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if(len > oldlen) {
				// When enlarge returns true, the slot may now live in another page, so data, slot,
				// start and end are stale and are reloaded.
				if(enlarge(data, slot, fo, len - oldlen)) {
					/*
					 * enlarge method may have moved/copied the slot belonging to this Node into another page,
					 * since we need the new page for writing we need to recalculate the 'fo' as well as all slot offsets
					 */
					int relative = fo - start;
					// relative, taken above, keeps fo's distance from the old slot start so it can
					// be re-applied after the move.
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
					// fo is rebuilt from the new slot start; the layout before the string is
					// unchanged by the move.
					fo = start + relative;
				}
			}
			// record length of the string
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if(bigString) {
				// An existing big string is rewritten under its old id, so the id bytes already in
				// the slot stay as they are.
				if(wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The writable buffer is fetched again after packBigString rather than reusing
					// data.
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			} else { // small string
				if (wasBigString != 0) {
					// Switching from big to small frees the old big string. data is fetched again
					// after that call before the inline bytes are written.
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}

	}
	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		writeString(value);
	}

	/**
	 * This writes without the write authority check that setNameInternal performs.
	 */
	private void storeString(String value) {
		writeString(value);
	}
	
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
			// The description follows the name. When the name is present, its length value plus
			// its prefix bytes are skipped.
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		// now read string
		assert(fs < end);
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert(fs <= end);
		assert(stringend <= end);
		if(data[fs] == 0 && stringend > fs) {
			// we've got a long string reference stored
			assert(stringend - fs == 8); // 8 bytes for the big string id
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else
			return Page.decodeString(data, fs, stringend);
	}
	
	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}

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
		// Clearing 0x40 leaves the name's 0x80 bit on the same byte untouched.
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
				// The name offset must be skipped the same way readDescription does, or the
				// description field would be found at the wrong place.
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
			if(oldlen != 0)
				shrinkObject(data, slot, fo, oldlen);
		} else {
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
					// With no old description, the field is placed right after the name, if any.
					fs += unpackInt(data, fs)+packedIntLen(data, fs);
				}
				fo = fs;
			}
			// resize page to new string length
			int len = Page.encodedLength(value);

			boolean bigString = false;
			// strings longer than a quarter page are stored as 'big strings'
			if(len > (getPageSize() / 4)) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if(len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if(len > oldlen) {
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
					fo = start + relative;
				}
			}
			// record length of the string
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if(bigString) {
				if(wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(),fo,stringId);
				}
			} else { // small string
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}

	}

	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		writeDescription(value);
	}

	/**
	 * This writes without the write authority check that setDescription performs.
	 */
	private void storeDescription(String value) {
		writeDescription(value);
	}
	
	private NodeBase readReference() {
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
		// The reference is the packed long after the name and description. Each of those is
		// skipped only when its null bit is clear.
		if ((data[start+1]&0x40)==0) {
			fs += unpackInt(data, fs)+packedIntLen(data, fs);
		}
		assert(fs < end);
		long raw = unpackLong(data, fs);
		// A stored raw value of 0 means a null reference.
		if(raw == 0L) {
			return null;
		}
		// The reference is stored relative to this node's page-and-slot, so the decoded diff is
		// added back to find the target.
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
        return NodeBase.fromPageSlot(idpage, idslot);
	}
	
	public NodeBase getReference() {
		checkReadAuthority();
		return readReference();
	}

	@Override
	public NodeBase getPreviousRef() {
		// This reads without the read authority check that getReference performs.
		return readReference();
	}

	private void writeReference(NodeBase value) {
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
		// oldlen is the encoded size of the existing packed long. The field is grown or shrunk to
		// the new value's size.
		oldlen = packedLongLen(data, fo);


		// write new id
		long raw;
		if(value == null) {
			raw = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A node may not refer to itself. Raw 0 is written only for null, and readReference
			// returns null for it.
			assert(diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		// The packed size depends on the value, so changing the reference can resize the slot.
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
		// After any move, fo points into the current buffer, and the new value fills exactly len
		// bytes.
		packLong(data, fo, raw);
	}

	@Override
	protected void setPreviousChecked(NodeBase value) {
		checkWriteAuthority();
		writeReference(value);
	}

	public void setReference(NodeBase value) {
		checkWriteAuthority();
		writeReference(value);
	}

}
