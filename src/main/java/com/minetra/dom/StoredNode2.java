/*
 * Gives typed access to a DOM node record kept in a page slot: a three-byte header of guard,
 * presence flags and segment id, then packed numbers, length-prefixed strings, packed relative
 * references, and a trailing string that runs to the record end. Each accessor finds the record
 * through the slot directory and follows a forwarding entry. It then walks the fields in fixed
 * order, skipping those whose flag bit marks them absent. Writers resize a field in place and find
 * the record again if enlarge moved it. Authority-checked accessors wrap private readers and
 * writers, which the serialization step chains and addAllReferences call directly.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import com.minetra.core.PermissionEntry;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import java.util.Collection;
import java.util.Set;

/***************************************************************************
 * Description: stored DOM node with getters and setters for its stored fields,
 * plus inner steps for deserializing such nodes.
 ***************************************************************************/
abstract class StoredNode2 extends DomLibrary {

	//   storage layout (stored fields)
	//        0      : guard, flags and segment id bytes
	//        3 lng  : id
	//          int  : options
	//          str  : name (absent if flag 0x40 is set)
	//          str  : description (absent if flag 0x20 is set)

	private class IdFrame extends DeserializeStep
	{
		/**
		 * Index reference read by the previous step, or null when its type byte was -128; advance
		 * stores it through setOwnerLinkRaw, which writes the field readIndexReference reads.
		 */
		private final ChildIndexNode 	index;
		/**
		 * The three header bytes from deserializeFields, passed unchanged down the chain; only
		 * flags[1], the presence bits, is tested, and a set bit means the stream carries nothing
		 * for that field.
		 */
		private final byte[] 			flags;

		IdFrame(ChildIndexNode value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.index 	= value;
			this.flags	= flags;
		}

		/**
		 * Runs after the nested ChildIndexNode, if any, has been read. It stores that reference,
		 * reads the long field and the optional string value directly, then reads the type byte of
		 * the VersionListNode reference. For a real type it pushes BigValueStage and then a
		 * DeserializeObjectStep above it, so the nested node is read first and BigValueStage
		 * stores it afterwards; -128 pushes BigValueStage alone with null.
		 */
		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
									throws IOException
		{			
			if (index!=null)	setOwnerLinkRaw(index);
			
			// The long field goes through writeLongField, which resizes its packed bytes to fit
			// the value read here.
			long value	= deserializer.readLong();
			writeLongField(value);
			
			// Flag 0x10 clear means the stream has the string value next; set means the field is
			// absent and no string is read, so the next byte is already the type byte below.
			if ((flags[1]&0x10)==0) {
				String 	    value2	= deserializer.readString();
				storeStringValue(value2);
			}
			
			// readByte yields a byte that is widened to int here, so the -128 marker compares as a
			// negative number; any other value is a type code for forSlotTyped.
			int type = deserializer.readByte();
			if (type==-128)
				stack = new BigValueStage(null, flags, stack);
			else {
				// The node starts with no page and slot 0; the same object is handed to
				// BigValueStage and to the DeserializeObjectStep, so the nested step and the
				// storing step share it.
				VersionListNode value3  = VersionListNode.forSlotTyped(null, 0, type);
				stack = new BigValueStage(value3, flags, stack  );
				stack = new DeserializeObjectStep(value3, stack);
			}
			// The returned step is the new top of the chain; the step passed in as stack lies
			// beneath everything pushed here.
			return stack;
		}
	}
	
	/**
	 * Final deserialization step. It stores the pending BackLink, reads the trailing string unless
	 * flag 0x80 marks it absent, runs the post-processing and owner-field hooks, and pops this
	 * node as owner, closing the pushOwner done in deserializeFields.
	 */
	private class FinishStep extends DeserializeStep
	{
		/**
		 * BackLink produced by SecondRefStep, or null when flag 1 marked it absent or its type
		 * byte was -128; only a non-null value is written.
		 */
		private final BackLink 			content;
		private final byte[] 			flags;

		FinishStep(BackLink value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.content = value;
			this.flags	= flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
							throws IOException
		{			
			if (content!=null)
					writeReferenceUnchecked(content);

			// The trailing string is the last field and has no length prefix in the record; the
			// stream carries it as an ordinary string.
			if ((flags[1]&0x80)==0) {
				String 	    value2	= deserializer.readString();
				writeStringUnchecked(value2);
			}

			// The hooks run only after every stored field of this node has been set, and popOwner
			// comes last so the owner pushed in deserializeFields stays in place for the whole
			// chain of this node.
			deserializePostProcess(deserializer);
			deserializeOwnerFields (deserializer);
			deserializer.popOwner();
			return stack;
		}
	}

	StoredNode2(Page page, int slot) 
	{ 
		super(page, slot); 
	}

	public static DomCatalog forSlot(Page page, int slot)
	{
		return new DomCatalog(page, slot);
	}

	/**
	 * The type argument is not consulted here, so this returns the same kind of handle as forSlot.
	 */
	public static DomCatalog forSlotTyped(Page page, int slot, int type)
	{
		return new DomCatalog(page, slot);
	}

	/**
	 * Allocates a node record in slot 0 of a free page of the segment, writes header, id and
	 * options, and leaves every optional field marked absent. The offset locals trace where each
	 * field begins; a field absent by flag takes no bytes, so its offset equals the next one's,
	 * and each always-present field after options gets one byte. Example: if id and options each
	 * pack into one byte, len is 3 + 1 + 1 + 11 = 16, the size deserializeFields computes when all
	 * flag bits are set.
	 */
	public static DomCatalog create(SegmentBase segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) { 
		Session session = segment.getSession();
		// Field order after the header, as every walker skips it: id, options, name (0x40),
		// description (0x20), three reference fields, linked node (8), permissions (4), Namebase,
		// two DomNode fields, ChildIndexNode, DatabaseImpl, long field, DomCatalog, string value
		// (0x10), VersionListNode, two BackLinks (2 and 1), trailing string (0x80); a set flag bit
		// means the field has no bytes.
		int len = 3;
		// The id and options widths depend on their values, so they are measured with
		// packedLongLen and packedIntLen before the page is taken.
		final int offsetIdInternal = len;		len += packedLongLen(IdInternal);
		final int offsetOptions = len;		len += packedIntLen(Options);
		final int offsetNameInternal = len;
		final int offsetDescription = len;
		final int offsetOwnerDomLibrary = len;	len += 1;
		final int offsetParentLibraryRef = len;	len += 1;
		final int offsetLibraryChildContext = len;	len += 1;
		final int offsetMetadataInternal = len;
		final int offsetPermissionsInternal = len;
		final int offsetNameBaseInternal = len;		len += 1;
		final int offsetFirstChildRef = len;		len += 1;
		final int offsetLastChildRef = len;		len += 1;
		final int offsetIndexListHead = len;		len += 1;
		final int offsetDatabaseRef = len;		len += 1;
		final int offsetLastId = len;		len += 1;
		final int offsetCatalogRef = len;		len += 1;
		final int offsetChildSegmentIdInternal = len;
		final int offsetVersionSpacesListHead = len;	len += 1;
		final int offsetSegmentIdListHead = len;
		final int offsetDescendantSegmentIdListHead = len;
		final int offsetDefaultCatalogItem =   len;
		// Temporary nodes are placed on page type 1, all others on type 3.
		final int pagetype = temporary ? 1 : 3;
		final Page page = session.getFreePage(segment, pagetype);
		final int slot = 0;
		// The record's start offset is then read from the slot directory entry for slot 0, the
		// same lookup every accessor performs.
		byte[] data = initializeOwnerPage(page, len, 3);
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// Type fills the top two bits of the guard byte and NodeType the low six; for example Type
		// 1 and NodeType 5 give 0x40 | 0x05 = 0x45.
		data[start] |= (Type & 0x3) << 6;		// type
		data[start] |= (NodeType & 0x3F) << 0;	// node type
		data[start+1]=0;                        // flags
		data[start+2]=-1;                       // segment id
		// Id and options are packed at their precomputed offsets from start; nothing is written
		// into the one-byte reference fields here.
		packLong(data, start+offsetIdInternal, IdInternal);
		packInt(data, start+offsetOptions, Options);
		// mark the optional fields as not present
		data[start+1] |= 0x40;
		// Together with the 0x40 set just above, these set all eight bits, so the flags byte ends
		// as 0xFF: name, description, linked node, permissions, string value, both BackLinks and
		// the trailing string all start absent.
		data[start+1] |= 0x20;
		data[start+1] |= 8;
		data[start+1] |= 4;
		data[start+1] |= 0x10;
		data[start+1] |= 2;
		data[start+1] |= 1;
		data[start+1] |= 0x80; 
		return new DomCatalog(page, slot);
	}

	/**
	 * Reads the packed id right after the header. Like every accessor it finds the record through
	 * the slot directory: the entry at getOffset holds the start and the entry two bytes below
	 * holds the end. An empty range, end <= start, is reported as MinetraException 104 naming
	 * class, page and slot.
	 */
	private long readIdInternal() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// A guard byte of -128 or -127 marks a forwarding entry: -128 keeps a packed relative
		// distance right after the guard, added to this object's page-and-slot; -127 takes the
		// target from getForwardedOid. From here on data, start and end describe the target
		// record.
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The unsigned short at byte 27 of the target page is used as the bound on slot
			// numbers in this check.
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		assert fs<end;
		return unpackLong(data, fs);
	}

	/**
	 * No authority check; readIdInternal only tests for interruption.
	 */
	@Override
	protected long getIdInternal() {
		return readIdInternal();
	}

	/**
	 * Checks write authority before writing; setIdInternalUnchecked skips that check and is what
	 * deserializeFields uses.
	 */
	@Override
	protected void setIdInternal(long value) {
		checkWriteAuthority();
		writeIdInternal(value);
	}

	/**
	 * Replaces the id in place. The old width is measured from the stored bytes and the new one
	 * from the value, so only their difference is removed or inserted at the field start. Example:
	 * an id packed in 1 byte replaced by one needing 3 asks enlarge for 2 more bytes at fo; equal
	 * widths just overwrite.
	 */
	private void writeIdInternal(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		// step: idInternal field
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		fo=fs; 
		assert fo<end; 
		oldlen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		// The shrink path keeps using fo afterwards; only the enlarge path below looks the record
		// up again.
		if (len<oldlen) { // shrink 
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen) { // enlarge 
			// enlarge returns true when it relocated the object; data, slot, start and end are
			// then stale, so the record is looked up again through getPage and getSlot, following
			// a forwarding entry if one now exists, and fo is rebuilt as the new start plus the
			// saved distance.
			if (enlarge(data, slot, fo, len-oldlen)) { // object was relocated
				int relative=fo-start;
				slotpage = getPage(); // re-fetch
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, (offset-2));
				if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, (offset-2));
					assert end>start;
				}
				fo=start+relative;
			}
		}
		// The value is packed only after any resize, into whichever buffer now holds the record.
		packLong(data, fo, value);
	}

	@Override
	protected void setIdInternalUnchecked(long value) {
		writeIdInternal(value);
	}

	/**
	 * Options follow the id, which is skipped by its own packed width because that width varies
	 * with the value.
	 */
	private int readOptions() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		fs+=packedLongLen(data, fs); //idInternal field
		assert fs<end;
		return unpackInt(data, fs);
	}

	/**
	 * getOptions checks read authority; getOptionsUnchecked returns the same value without the
	 * check.
	 */
	@Override
	public int getOptions() {
		checkReadAuthority();
		return readOptions();
	}

	@Override
	protected int getOptionsUnchecked() {
		return readOptions();
	}

	/**
	 * Same resize-then-write scheme as writeIdInternal, applied to the packed int after the id.
	 */
	private void writeOptions(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		// step: options field
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		fs+=packedLongLen(data, fs); //idInternal field
		fo=fs; 
		assert fo<end; 
		// Example: options packed in 2 bytes replaced by a value that packs in 1 shrink the record
		// by one byte at fo before packInt writes.
		oldlen = packedIntLen(data, fo);
		int len = packedIntLen(value);
		if (len<oldlen) { // shrink 
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen) { // enlarge 
			if (enlarge(data, slot, fo, len-oldlen)) { // object was relocated
				int relative=fo-start;
				slotpage = getPage(); // re-fetch
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, (offset-2));
				if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
				if (data[start]<=-127) {
					long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot<Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, (offset-2));
					assert end>start;
				}
				fo=start+relative;
			}
		}
		packInt(data, fo, value);
	}

	/**
	 * setOptions checks write authority; setOptionsUnchecked, used by deserializeFields, writes
	 * directly.
	 */
	@Override
	protected void setOptions(int value) {
		checkWriteAuthority();
		writeOptions(value);
	}

	@Override
	protected void setOptionsUnchecked(int value) {
		writeOptions(value);
	}

	/**
	 * Returns the name, or null when flag 0x40 marks it absent. The field is a packed int length
	 * followed by that many bytes. A zero first byte with a nonzero length means the 8 bytes are
	 * the id of a big string stored outside the record, fetched with unpackBigString; otherwise
	 * the bytes decode in place.
	 */
	private String readNameInternal() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		if ((data[start+1]&0x40)!=0) return null; // "not present"
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		fs+=packedLongLen(data, fs); //idInternal field
		fs+=packedIntLen(data, fs); //options field
		assert fs<end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend    = fs + stringlength;
		assert fs<=end;
		assert stringend<=end;
		// The length test keeps an empty name, length 0, from being taken for a big-string id even
		// if the byte at fs happens to be zero.
		if (data[fs]==0 && stringend>fs) {
			// big-string
			assert stringend-fs==8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	/**
	 * No authority check on this read.
	 */
	@Override
	protected String getNameInternal() {
		return readNameInternal();
	}

	/**
	 * Stores, replaces or clears the name, keeping flag 0x40 and any big-string storage in step.
	 * fo stays 0 while the field has no bytes, since a stored field lies past the header; oldlen
	 * is the old prefix plus content, and wasBigString remembers an old big-string id for reuse or
	 * deletion.
	 */
	private void writeNameInternal(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		int oldlen=0;
		int fo=0;
		// step: name field
		long wasBigString=0;
		// An absent name is made present by clearing its flag; with oldlen 0 the new bytes are
		// later inserted right after options. A present name is measured instead.
		if ((data[start+1]&0x40)!=0) data[start+1]&=~0x40;
		else {
			// step: idInternal field
			int fs = start;                  // forward seek
			fs++; //guard
			fs++; //flags
			fs++; //segment id
			fs+=packedLongLen(data, fs); //idInternal field
			fs+=packedIntLen(data, fs); //options field
			fo=fs; 
			assert fo<end; 
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo+stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength>=0;
			assert stringstart<=end;
			// An old field with length 8 and a zero first byte holds a big-string id; it is kept
			// so the big string can be rewritten or deleted below.
			if (data[stringstart]==0 && stringlength>0) { // big-string
				assert stringlength==8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// Clearing sets the flag and removes the old bytes; on a name that was already absent the
		// flag is cleared and set again and nothing is removed.
		if (value==null) {
			data[start+1] |= 0x40;
			if (oldlen!=0) shrinkObject(data, slot, fo, oldlen);
		}
		else {
			// fo is still 0 only when the name was absent; the insertion point is then right after
			// options.
			if (fo==0) {
				// step: idInternal field
				int fs = start;                  // forward seek
				fs++; //guard
				fs++; //flags
				fs++; //segment id
				fs+=packedLongLen(data, fs); //idInternal field
				fs+=packedIntLen(data, fs); //options field
				fo=fs; 
			} 
			int len = Page.encodedLength(value), stringlength;
			boolean bigString=false;
			// Encoded strings longer than a fifth of the page size go to big-string storage and
			// the record keeps an 8-byte id instead. Example: with a 4096-byte page the limit is
			// 819, so a 900-byte encoding is stored as a length prefix of 8 followed by the id.
			if (len>getPageSize()/5)	{bigString=true; stringlength=8; len=8;}
			else		stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// Sizes compare prefix plus content on both sides, so a change in prefix width alone
			// also resizes the field.
			if (len<oldlen) { // shrink 
				shrinkObject(data, slot, fo, oldlen-len);
			}
			else if (len>oldlen) { // enlarge 
				// On relocation the record is looked up again and fo rebuilt from its saved
				// distance to start, as in writeIdInternal.
				if (enlarge(data, slot, fo, len-oldlen)) { // object was relocated
					int relative=fo-start;
					slotpage = getPage(); // re-fetch
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, (offset-2));
					if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
					if (data[start]<=-127) {
						long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert slot<Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, (offset-2));
						assert end>start;
					}
					fo=start+relative;
				}
			}
			// The prefix goes first and fo then moves past it, so the content or id is written
			// right behind it.
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if (bigString) { // big-string
				// Old and new are both big strings: their field sizes match, nothing was resized,
				// and the stored id stays in place, so the big string is rewritten under that id.
				// Otherwise a new big string is packed and its id written into a buffer fetched
				// again after packBigString.
				if (wasBigString!=0) repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			}
			else {
				// Going from a big string back to inline text deletes the old big string first and
				// fetches the buffer again before the inline bytes are written.
				if (wasBigString!=0) { deleteBigString(getSession(), getOwnerId(), wasBigString);	data = slotpage.getDataReadWrite(); }
				Page.writeString(data, fo, value);
			}
		}
	}

	/**
	 * setNameInternal checks write authority; setNameInternalUnchecked serves deserializeFields.
	 */
	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		writeNameInternal(value);
	}

	private void setNameInternalUnchecked(String value) {
		writeNameInternal(value);
	}

	/**
	 * Returns the description, or null when flag 0x20 marks it absent. The description follows the
	 * name, whose prefix and content are skipped only when flag 0x40 says it is stored; decoding,
	 * including the big-string case, matches readNameInternal.
	 */
	private String readDescription() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		if (data[start]<=-127) {
			long refps = data[start]==-128 ? getPageAndSlot()+getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot<Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, (offset-2));
			assert end>start;
		}
		if ((data[start+1]&0x20)!=0) return null; // "not present"
		int fs = start;                  // forward seek
		fs++; //guard
		fs++; //flags
		fs++; //segment id
		fs+=packedLongLen(data, fs); //idInternal field
		fs+=packedIntLen(data, fs); //options field
		if  ((data[start+1]&0x40)==0) 
			fs=fs+packedIntLen(data,fs)+unpackInt(data,fs); // skip name field
		assert fs<end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend    = fs + stringlength;
		assert fs<=end;
		assert stringend<=end;
		// As for the name, an empty description is never read as a big-string id because the
		// length must be nonzero.
		if (data[fs]==0 && stringend>fs) { // big-string
			assert stringend-fs==8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}


    // from the piece StoredNode2.2.java
    /** Applies the pending first reference, then reads the type of the second one unless flagged absent. */
    private class BigValueStage extends DeserializeStep {
        /**
         * VersionListNode from IdFrame, or null when its type byte was -128; it is written before
         * anything else is read.
         */
        private final VersionListNode firstRef;
        private final byte[] flags;

        BigValueStage(VersionListNode firstRef, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.firstRef = firstRef;
            this.flags = flags;
        }

        /**
         * Flag 2 set means the stream holds no type byte for this BackLink at all, unlike a stored
         * -128 marker, although both hand SecondRefStep a null. A real type pushes SecondRefStep
         * and then a DeserializeObjectStep for a new BackLink above it, so the BackLink is read
         * before SecondRefStep stores it.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.firstRef != null) {
                StoredNode2.this.writeReferenceDirect(this.firstRef);
            }

            if ((this.flags[1] & 2) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new SecondRefStep(null, this.flags, stack);
                } else {
                    // Like the other nested objects, the BackLink is created with no page and slot
                    // 0 and shared between the nested step and the storing step.
                    BackLink link = BackLink.fromType(null, 0, type);
                    stack = new SecondRefStep(link, this.flags, stack);
                    stack = new DeserializeObjectStep(link, stack);
                }
            } else {
                stack = new SecondRefStep(null, this.flags, stack);
            }

            return stack;
        }
    }

    /** Applies the pending second reference, then reads the type of the third one unless flagged absent. */
    private class SecondRefStep extends DeserializeStep {
        private final BackLink pendingType;
        private final byte[] flags;

        SecondRefStep(BackLink pendingType, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.pendingType = pendingType;
            this.flags = flags;
        }

        /**
         * Flag 1 gates the last BackLink, which precedes the trailing string. Whatever the branch,
         * FinishStep ends the chain; a real type only adds a DeserializeObjectStep above it.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.pendingType != null) {
                StoredNode2.this.writeOwnerRefDirect(this.pendingType);
            }

            if ((this.flags[1] & 1) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new FinishStep(null, this.flags, stack);
                } else {
                    BackLink link = BackLink.fromType(null, 0, type);
                    stack = new FinishStep(link, this.flags, stack);
                    stack = new DeserializeObjectStep(link, stack);
                }
            } else {
                stack = new FinishStep(null, this.flags, stack);
            }

            return stack;
        }
    }

    /**
     * Writes or clears the description with the scheme of writeNameInternal, under flag 0x20. Its
     * field sits after the name, so each walk here skips the name's prefix and content only when
     * flag 0x40 says it is stored.
     */
    private void setTextInternal(String value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            // follow a forwarded record
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            long wasBigString = 0L;
            int pos;
            // flag 0x20 marks the description as absent
            if ((data[start + 1] & 32) != 0) {
                // -33 is ~0x20: clearing the bit makes the description present, and with oldLength
                // 0 the new bytes are inserted at the computed position.
                data[start + 1] &= -33;
            } else {
                pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                fieldOffset = pos;

                assert fieldOffset < end;

                int stringLength = unpackInt(data, fieldOffset);
                int lengthLength = packedIntLen(stringLength);
                pos = fieldOffset + lengthLength;
                oldLength = lengthLength + stringLength;

                assert stringLength >= 0;

                assert pos <= end;

                // A stored 8-byte field with a zero first byte holds a big-string id, kept for
                // rewriting or deletion.
                if (data[pos] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;

                    wasBigString = getBigStringId(data, pos);
                }
            }

            // Setting 32, that is 0x20, marks the description absent; the old bytes are removed
            // only when there were some.
            if (value == null) {
                data[start + 1] |= 32;
                if (oldLength != 0) {
                    this.shrinkObject(data, slot, fieldOffset, oldLength);
                }
            } else {
                // fieldOffset is 0 only when the description was absent; the insertion point is
                // then after the name, or after options if there is no name.
                if (fieldOffset == 0) {
                    pos = start;
                    pos += 3;
                    pos += packedLongLen(data, pos);
                    pos += packedIntLen(data, pos);
                    if ((data[start + 1] & 64) == 0) {
                        pos += packedIntLen(data, pos) + unpackInt(data, pos);
                    }

                    fieldOffset = pos;
                }

                int newLength = Page.encodedLength(value);
                boolean bigString = false;
                // long strings are stored apart and referenced by an 8-byte id
                if (newLength > this.getPageSize() / 5) {
                    bigString = true;
                    newLength = 8;
                }

                // newStringLength keeps the content length, 8 for a big string, for the prefix;
                // newLength then grows by the prefix width so it compares with oldLength, which
                // also includes the prefix.
                int newStringLength = newLength;
                int newLengthLength = packedIntLen(newLength);
                newLength += newLengthLength;
                if (newLength < oldLength) {
                    this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
                } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                    // the record moved: locate it again
                    pos = fieldOffset - start;
                    // pos now holds the field's distance from the old record start; fieldOffset is
                    // rebuilt from it once the record is found again.
                    page = this.getPage();
                    data = page.getDataReadWrite();
                    slot = this.getSlot();
                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long movedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                        page = this.getPageFromPS(movedPs);
                        data = page.getDataReadWrite();
                        slot = this.getSlotFromPS(movedPs);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = this.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);

                        assert end > start;
                    }

                    fieldOffset = start + pos;
                }

                // The prefix is written, then fieldOffset moves past it to where the content or
                // big-string id goes.
                packInt(data, fieldOffset, newStringLength);
                fieldOffset += newLengthLength;
                // Same big-string transitions as writeNameInternal: rewrite under the old id, pack
                // a new one and store its id, or delete the old one before writing inline text;
                // the buffer is fetched again after packing or deleting.
                if (bigString) {
                    if (wasBigString != 0L) {
                        this.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                    } else {
                        long bigStringOid = this.packBigString(this.getSession(), this.getOwnerId(), value);
                        data = page.getDataReadWrite();
                        setBigStringId(data, fieldOffset, bigStringOid);
                    }
                } else {
                    if (wasBigString != 0L) {
                        this.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                        data = page.getDataReadWrite();
                    }

                    Page.writeString(data, fieldOffset, value);
                }
            }

        }
    }

    /**
     * Checks write authority; writeTextNoCheck is the unchecked path used by deserializeFields.
     */
    @Override
    public void setDescription(String value) {
        this.checkWriteAuthority();
        this.setTextInternal(value);
    }

    private void writeTextNoCheck(String value) {
        this.setTextInternal(value);
    }

    /**
     * Reads the first packed reference after the optional strings. A stored 0 means no reference;
     * otherwise getRelDiff turns the value into a signed distance that is added to this object's
     * page-and-slot, and the result is split into page and slot. Example: a target 3 above this
     * object was written as getAbsDiff(3) and is read back with getRelDiff as this position plus
     * 3.
     */
    private DomLibrary readPreviousRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            // 3 skips guard, flags and segment id; id and options are then skipped by their packed
            // widths and the strings by prefix plus content.
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                // The distance is taken from this object's page-and-slot, not the forwarding
                // target's, matching how the writers compute it.
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return DomLibrary.newDomLibrary(idPage, slot);
            }
        }
    }

    /**
     * getPreviousChecked checks read authority; getPreviousRef reads without a check and is what
     * addAllReferences uses.
     */
    @Override
    public DomLibrary getPreviousChecked() {
        this.checkReadAuthority();
        return this.readPreviousRef();
    }

    @Override
    public DomLibrary getPreviousRef() {
        return this.readPreviousRef();
    }

    /**
     * Stores value as getAbsDiff of its distance from this object, or 0 for null, resizing the
     * packed field to the new width. Readers take a stored 0 as no reference, and the assert rules
     * out a zero distance, so a node cannot refer to itself here.
     */
    private void writePreviousRef(DomLibrary value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            fieldOffset = pos;

            assert fieldOffset < end;

            // oldLength is measured from the stored bytes before the new encoding is chosen, so
            // the resize reflects only the width change.
            oldLength = packedLongLen(data, fieldOffset);
            long encodedDiff;
            if (value == null) {
                encodedDiff = 0L;
            } else {
                encodedDiff = value.getPageAndSlot() - this.getPageAndSlot();

                assert encodedDiff != 0L : encodedDiff;

                encodedDiff = getAbsDiff(encodedDiff);
            }

            int newLength = packedLongLen(encodedDiff);
            if (newLength < oldLength) {
                this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
            } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                pos = fieldOffset - start;
                page = this.getPage();
                data = page.getDataReadWrite();
                slot = this.getSlot();
                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    page = this.getPageFromPS(forwardedPs);
                    data = page.getDataReadWrite();
                    slot = this.getSlotFromPS(forwardedPs);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert end > start;
                }

                fieldOffset = start + pos;
            }

            packLong(data, fieldOffset, encodedDiff);
        }
    }

    /**
     * setPreviousChecked checks write authority; setPrevious writes without it.
     */
    @Override
    protected void setPreviousChecked(DomLibrary value) {
        this.checkWriteAuthority();
        this.writePreviousRef(value);
    }

    @Override
    public void setPrevious(DomLibrary value) {
        this.writePreviousRef(value);
    }

    /**
     * Second packed reference: the walk ends past the first one, skipped by its packed width.
     */
    private DomLibrary readNextRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return DomLibrary.newDomLibrary(idPage, slot);
            }
        }
    }

    /**
     * No authority check on this read; addAllReferences calls it directly.
     */
    @Override
    protected DomLibrary getNextRef() {
        return this.readNextRef();
    }

    /**
     * Writes the field readNextRef reads, with the same encoding and resize as writePreviousRef.
     */
    private void writeSecondRef(DomLibrary value) {
        Page page = this.getPage();
        byte[] data = page.getDataReadWrite();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadWrite();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int oldLength = 0;
            int fieldOffset = 0;
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            fieldOffset = pos;

            assert fieldOffset < end;

            oldLength = packedLongLen(data, fieldOffset);
            long encodedDiff;
            if (value == null) {
                encodedDiff = 0L;
            } else {
                encodedDiff = value.getPageAndSlot() - this.getPageAndSlot();

                assert encodedDiff != 0L : encodedDiff;

                encodedDiff = getAbsDiff(encodedDiff);
            }

            int newLength = packedLongLen(encodedDiff);
            if (newLength < oldLength) {
                this.shrinkObject(data, slot, fieldOffset, oldLength - newLength);
            } else if (newLength > oldLength && this.enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                pos = fieldOffset - start;
                page = this.getPage();
                data = page.getDataReadWrite();
                slot = this.getSlot();
                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                    page = this.getPageFromPS(forwardedPs);
                    data = page.getDataReadWrite();
                    slot = this.getSlotFromPS(forwardedPs);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = this.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert end > start;
                }

                fieldOffset = start + pos;
            }

            packLong(data, fieldOffset, encodedDiff);
        }
    }

    /**
     * Checks write authority before writing the second reference field.
     */
    @Override
    protected void setSecondRef(DomLibrary value) {
        this.checkWriteAuthority();
        this.writeSecondRef(value);
    }

    /**
     * Third packed reference, after two skipped ones; a non-zero value becomes a LibraryContext
     * through libraryAt. storeParentLink writes this same field.
     */
    private LibraryContext readThirdRef() {
        this.checkInterrupt();
        Page page = this.getPage();
        byte[] data = page.getDataReadOnly();
        int slot = this.getSlot();
        int offset = this.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long forwardedPs = data[start] == -128 ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
                page = this.getPageFromPS(forwardedPs);
                data = page.getDataReadOnly();
                slot = this.getSlotFromPS(forwardedPs);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = this.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                assert end > start;
            }

            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            assert pos < end;

            long encoded = unpackLong(data, pos);
            if (encoded == 0L) {
                return null;
            } else {
                long id = this.getRelDiff(encoded);
                id += this.getPageAndSlot();
                Page idPage = this.getPageFromPS(id);
                slot = this.getSlotFromPS(id);
                return LibraryContext.libraryAt(idPage, slot);
            }
        }
    }

    /**
     * No authority check; used by addAllReferences.
     */
    @Override
    protected LibraryContext getThirdRef() {
        return this.readThirdRef();
    }

    // from the piece StoredNode2.3.java
	
	/**
	 * Sets the parent link after checking write authority.
	 * @param ref The parent node.
	 */
	@Override
	protected void setParentLink(LibraryContext ref) {
		checkWriteAuthority();
		// storeParentLink writes the field readThirdRef reads, so getThirdRef returns the link set
		// here.
		storeParentLink(ref);
	}

	/**
	 * First step that deserializeFields pushes. It stores the linked ObjectHashTable, if one was
	 * read, then reads a permissions type byte only when flag 4 says permissions are stored, and
	 * continues with PermissionStep. A real type pushes PermissionStep and then a
	 * DeserializeObjectStep for a new PermissionEntry above it, so the entry is read before
	 * PermissionStep stores it.
	 */
	private class ChildLinkReader extends DeserializeStep {
		ChildLinkReader(ObjectHashTable value, byte []flags, DeserializeStep stack) {
			super(stack);
			linkedNode = value;
			this.flags = flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer d, DeserializeStep stack) throws IOException {
			// setLinkedNodeInternal writes without an authority check; a null here skips the write
			// and leaves flag 8 as the header bytes set it.
			if(linkedNode != null) 
					setLinkedNodeInternal(linkedNode);
			// Flag 4 set means permissions have neither a type byte nor an object in the stream.
			if((flags[1] & 4) == 0) {
				int type = d.readByte();
				if(type == -128) {
					stack = new PermissionStep(null, flags, stack);
				} else {
					PermissionEntry permissions;
					stack = new PermissionStep(permissions = PermissionEntry.create(null, 0, type), flags, stack);
					stack = new DeserializeObjectStep(permissions, stack);
				}
			} else {
				stack = new PermissionStep(null, flags, stack);
			}
			return stack;
		}

		private final ObjectHashTable linkedNode;
		private final byte []flags;
	}

	

	/**
	 * This method is used only from within setParentLink() */
	private void storeParentLink(LibraryContext pParent)
	{
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		int oldlen, len, fieldOffset;
		long val;
		
		 // The parent link is the third reference field. Unlike the linked node it has no flag
		 // bit, so a null parent is stored in place as 0 and the field always has bytes.
		 page = getPage();
		 pageData = page.getDataReadWrite();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			  long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			  page = getPageFromPS(newoid);
			  pageData = page.getDataReadWrite();
			  slot = getSlotFromPS(newoid);
			  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			  offset = getOffset(pageData, slot);
			  start = Page.readUnsignedShort(pageData, offset);
			  end = Page.readUnsignedShort(pageData, offset-2);
			  assert end > start;
		} 
		 oldlen = 0;
		 fieldOffset = 0;
		 int cursor = start;
		 cursor += 3; // header bytes
		 cursor += packedLongLen(pageData, cursor);
		 cursor += packedIntLen(pageData, cursor);
		 if((pageData[start+1] & 0x40) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
		 }
		 if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
		 }
		 // Past the first two reference fields, each skipped by its packed width.
		 cursor += packedLongLen(pageData, cursor);
		 cursor += packedLongLen(pageData, cursor);
		 fieldOffset = cursor;//position of the parent link
		 assert fieldOffset < end;
		 oldlen = packedLongLen(pageData, fieldOffset);
		
		// pParent's distance from this object is encoded with getAbsDiff; the assert excludes a
		// zero distance, since a stored 0 reads back as no parent.
		if(pParent == null) {
			val = 0L;
		} else {
			long pd = pParent.getPageAndSlot() - getPageAndSlot();
			assert pd != 0 : pd;
			val = getAbsDiff(pd);
		}
		len = packedLongLen(val);
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 // enlarge reported a move: the record is located again, following a forwarding
				 // entry if there now is one, and fieldOffset is rebuilt from delta.
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		// Written last so it lands in whichever buffer holds the record after the resize.
		packLong(pageData, fieldOffset, val);
	}

 	
	/**
	 * Returns the linked Node or null.
	 */
	private ObjectHashTable readLinkedNode() 
	{
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
								getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
								getForwardedOid());
			
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		}
		// Presence of the linked node is decided by flag 8 alone: when set the method returns null
		// without walking the record, and when clear the stored value is decoded as a distance
		// without a zero test.
		if((pageData[start+1] & 8) != 0)
			return null;
		
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		// The three always-present reference fields lie between the description and the linked
		// node.
		cursor += packedLongLen(pageData, cursor);
		cursor += packedLongLen(pageData, cursor);
		cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		
		long diff = getRelDiff(val);
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return ObjectHashTable.load(page, slot);
	}

	
	/**
	 * Returns the linked node after checking read authority.
	 * @return the linked node or null
	 */
	@Override
	public ObjectHashTable getLinkedNode() {
	   // Checks read authority; readLinkedNodeUnchecked returns the same without it and is used by
	   // addAllReferences.
	   checkReadAuthority();
	   return readLinkedNode();
	}

  	
	/**
	 * Returns the linked node without checking read authority.
	 * @return the linked node or null
	 */
	private ObjectHashTable readLinkedNodeUnchecked() {
		return readLinkedNode();
	}

	
	/**
	 * Stores the link to the given node, or clears it when null.
	 * @param pLinkedNode The node to link to
	 */
	private void writeLinkedNode(ObjectHashTable pLinkedNode) {
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		int oldlen, len, fieldOffset;
		long val;
		
		 page = getPage();
		 pageData = page.getDataReadWrite();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			  long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			  page = getPageFromPS(newoid);
			  pageData = page.getDataReadWrite();
			  slot = getSlotFromPS(newoid);
			  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			  offset = getOffset(pageData, slot);
			  start = Page.readUnsignedShort(pageData, offset);
			  end = Page.readUnsignedShort(pageData, offset-2);
			  assert end > start;
		} 
		 oldlen = 0;
		 fieldOffset = 0;
		// When flag 8 was set the field has no bytes: clearing the flag makes it present and
		// oldlen stays 0, so a non-null value is inserted at the position computed below.
		// Otherwise the existing field's offset and width are recorded.
		if((pageData[start+1] & 8) != 0) {// no linked node
			 pageData[start+1] &= ~8;
		} else {// skip to the linked node
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			 fieldOffset = cursor;//position of linkedNode
			 assert fieldOffset < end;
			 oldlen = packedLongLen(pageData, fieldOffset);
		}
		// Clearing sets flag 8 and removes the stored bytes, returning before any distance is
		// computed; if the field was already absent the flag is cleared and set again and nothing
		// is removed.
		if(pLinkedNode == null) {
			pageData[start+1] |= 8;
			if(oldlen != 0) 
				shrinkObject(pageData, slot, fieldOffset, oldlen);
			return;
		}

		{
			 // The distance is encoded with getAbsDiff; the assert excludes a zero distance.
			 long rd = pLinkedNode.getPageAndSlot() - getPageAndSlot();
			 assert rd != 0 : rd;
			 val = getAbsDiff(rd);
		}
		// fieldOffset is still 0 only when the field was absent, since a stored field lies past
		// the header; the insertion point is right after the three reference fields.
		if(fieldOffset == 0) {
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			 fieldOffset = cursor;//position of linkedNode
		 }
		 // Example: an absent field, oldlen 0, receiving a value that packs into 2 bytes asks
		 // enlarge for 2 bytes at fieldOffset.
		 len = packedLongLen(val);
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		packLong(pageData, fieldOffset, val);
	}

    /**
     * Sets the linked node after checking write authority.
     * @param ctrl The node to link to
     */
    @Override
    public void setLinkedNode(ObjectHashTable ctrl) {
        // Checks write authority; setLinkedNodeInternal, used by ChildLinkReader, writes without
        // it.
        checkWriteAuthority();
        writeLinkedNode(ctrl);
    }

	  private void setLinkedNodeInternal(ObjectHashTable ctrl) {
		  writeLinkedNode(ctrl);
	}

	  /**
	   * Returns null when flag 4 marks permissions absent. Otherwise the walk passes the three
	   * reference fields and the linked node, the latter only when flag 8 says it is stored, and
	   * decodes the distance without a zero test, like readLinkedNode.
	   */
	  private PermissionEntry readPermissionsLink() {
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
			
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		}
		
		if((pageData[start+1] & 4) != 0) 
			return null;
			
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		if((pageData[start+1] & 8) == 0)
			cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		
		long diff = getRelDiff(val);
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return PermissionEntry.load(page, slot);
	}

	  /**
	   * Reads without an authority check; addAllReferences uses it.
	   */
	  @Override
	  protected PermissionEntry getPermissionsInternalUnprotected() {
		return readPermissionsLink();
	}

	  /**
	   * Same scheme as writeLinkedNode under flag 4: clear the flag to make the field present, set
	   * it and drop the bytes to clear it, otherwise resize to the new width.
	   */
	  private void writePermissionsLink(PermissionEntry pLibraryControlledBy) 
	  {
		  Page page ;
		  byte []pageData;
		  int slot;
		  int offset;
		  int start, end;
		  int oldlen, len, fieldOffset;
		  long val;
		  
		   page = getPage();
		   pageData = page.getDataReadWrite();
		   slot = getSlot();
		   offset = getOffset(pageData, slot);
		   start = Page.readUnsignedShort(pageData, offset);
		   end = Page.readUnsignedShort(pageData, offset-2);
		   if(end <= start)
			  throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		   if(pageData[start] <= -127) {// forwarded
				long newoid = (pageData[start] == -128 ?
										getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
										getForwardedOid());
		
				page = getPageFromPS(newoid);
				pageData = page.getDataReadWrite();
				slot = getSlotFromPS(newoid);
				assert slot < Page.readUnsignedShort(pageData, 27) : slot;
				offset = getOffset(pageData, slot);
				start = Page.readUnsignedShort(pageData, offset);
				end = Page.readUnsignedShort(pageData, offset-2);
				assert end > start;
			} 
		   oldlen = 0;
		   fieldOffset = 0;
		  if((pageData[start+1] & 4) != 0) {// no permissions
			   pageData[start+1] &= ~4;
		  } else {// skip to the permissions
				int cursor = start;
				 cursor += 3; // header bytes
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedIntLen(pageData, cursor);
				 if((pageData[start+1] & 0x40) == 0) {
					cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
				 }
				 if((pageData[start+1] & 0x20) == 0) {
					cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
				 }
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedLongLen(pageData, cursor);
				 cursor += packedLongLen(pageData, cursor); 
				 // The linked node sits before the permissions only when flag 8 is clear; skipping
				 // it unconditionally would land on the wrong field.
				 if((pageData[start+1] & 8) == 0)
					cursor += packedLongLen(pageData, cursor);
				 fieldOffset = cursor;//position of the permissions
				 assert fieldOffset < end;
				 oldlen = packedLongLen(pageData, fieldOffset);
		  }
		  // A null value marks permissions absent and removes their bytes; the method returns
		  // before computing a distance.
		  if(pLibraryControlledBy == null) {
			  pageData[start+1] |= 4;
			  if(oldlen != 0) 
				shrinkObject(pageData, slot, fieldOffset, oldlen);
			  return;
		  }

		  {
				 long rd = pLibraryControlledBy.getPageAndSlot() - getPageAndSlot();
				 assert rd != 0 : rd;
				 val = getAbsDiff(rd);
		  }
		if(fieldOffset == 0) {
			int cursor = start;
			 cursor += 3; // header bytes
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedIntLen(pageData, cursor);
			 if((pageData[start+1] & 0x40) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 if((pageData[start+1] & 0x20) == 0) {
				cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor);// length-prefixed string
			 }
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor);
			 cursor += packedLongLen(pageData, cursor); 
			if((pageData[start+1] & 8) == 0)
				cursor += packedLongLen(pageData, cursor);
			 fieldOffset = cursor;//position of the permissions
		 }
		 len = packedLongLen(val);
		if(len < oldlen) {
			shrinkObject(pageData, slot, fieldOffset, oldlen - len);
		} else if(len > oldlen) {
			 if(enlarge(pageData, slot, fieldOffset, len - oldlen)) {
				// the object may have moved; locate it again
				int delta = fieldOffset - start;
				 page = getPage();
				 pageData = page.getDataReadWrite();
				 slot = getSlot();
				 offset = getOffset(pageData, slot);
				 start = Page.readUnsignedShort(pageData, offset);
				 end = Page.readUnsignedShort(pageData, offset-2);
				  if(end <= start)
					throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
				 if(pageData[start] <= -127) {
					  long newoid = (pageData[start] == -128 ?
											getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
											getForwardedOid());
		
					  page = getPageFromPS(newoid);
					  pageData = page.getDataReadWrite();
					  slot = getSlotFromPS(newoid);
					  assert slot < Page.readUnsignedShort(pageData, 27) : slot;
					  offset = getOffset(pageData, slot);
					  start = Page.readUnsignedShort(pageData, offset);
					  end = Page.readUnsignedShort(pageData, offset-2);
					  assert end > start;
				}
				 fieldOffset = start + delta;	
			}
		}
		packLong(pageData, fieldOffset, val);
	  }

	  /**
	   * Writes without an authority check; PermissionStep calls it during deserialization.
	   */
	  @Override
	  protected void setPermissionsInternalUnprotected(PermissionEntry pPermissions) {
		 writePermissionsLink(pPermissions);
	}

	  /**
	   * @return the linked owner, or null when none is stored
	   */
	  private Namebase readOwnerLink() {
		checkInterrupt();
		Page page ;
		byte []pageData;
		int slot;
		int offset;
		int start, end;
		
		 page = getPage();
		 pageData = page.getDataReadOnly();
		 slot = getSlot();
		 offset = getOffset(pageData, slot);
		 start = Page.readUnsignedShort(pageData, offset);
		 end = Page.readUnsignedShort(pageData, offset-2);
		 if(end <= start)
			throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

		 if(pageData[start] <= -127) {// forwarded
			long newoid = (pageData[start] == -128 ?
									getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1)) :
									getForwardedOid());
		
			page = getPageFromPS(newoid);
			pageData = page.getDataReadOnly();
			slot = getSlotFromPS(newoid);
			assert slot < Page.readUnsignedShort(pageData, 27) : slot;
			offset = getOffset(pageData, slot);
			start = Page.readUnsignedShort(pageData, offset);
			end = Page.readUnsignedShort(pageData, offset-2);
			assert end > start;
		} 
			
		// This field follows permissions and has no flag of its own, so it always has bytes and a
		// stored 0 reads as null. The two optional reference fields before it are skipped only
		// when flags 8 and 4 are clear.
		int cursor = start;
		cursor += 3; // header bytes
		cursor += packedLongLen(pageData, cursor);
		cursor += packedIntLen(pageData, cursor);
		if((pageData[start+1] & 0x40) == 0) { 
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		if((pageData[start+1] & 0x20) == 0) {
			cursor += packedIntLen(pageData, cursor) + unpackInt(pageData, cursor); // length-prefixed string
		} 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		cursor += packedLongLen(pageData, cursor); 
		if((pageData[start+1] & 8) == 0)
			cursor += packedLongLen(pageData, cursor);
		if((pageData[start+1] & 4) == 0)
			cursor += packedLongLen(pageData, cursor);
		assert cursor < end;

		long val = unpackLong(pageData, cursor);
		if(val == 0L)
			return null;
		
		long diff = getRelDiff(val);
		long OID = getPageAndSlot()+ diff;
		page = getPageFromPS(OID);
		slot = getSlotFromPS(OID);
		return Namebase.load(page, slot);
	}

    // from the piece StoredNode2.4.java
    private class BytesSerializer extends SlotPageStep {

        /**
         * Final serialization step, pushed by ConditionalCursor. start and end bound the record
         * and freeSpace carries the read position left by the previous step, which after the last
         * BackLink is the first byte of the trailing string.
         */
        BytesSerializer(com.minetra.kernel.Page slotpage,
                        int start,
                        int end,
                        int freeStart,
                        WriteTask next) {
            super(slotpage, start, end, freeStart, next);
        }

        /**
         * The trailing string has no prefix, so its size is end minus the cursor; e.g. with the
         * cursor at end - 12 it is 12 bytes. A zero first byte with a nonzero size marks an 8-byte
         * big-string id, handed to serializeBigString instead of the raw bytes.
         */
        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if ((data[start + 1] & 0x80) == 0) {
                int len = end - freeSpace;
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = StoredNode2.getBigStringId(data, freeSpace);
                    StoredNode2.serializeBigString(serializer, StoredNode2.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            // The post-processing and owner-field hooks write after all stored fields, mirroring
            // deserializePostProcess and deserializeOwnerFields at the end of FinishStep.
            StoredNode2.this.serializePostProcess(serializer);
            StoredNode2.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * No authority check; returns the Namebase field that writeValue sets.
     */
    @Override
    protected Namebase getValue() {
        return readOwnerLink();
    }

    /**
     * Writes the Namebase field that follows permissions: null stores 0, any other value
     * getAbsDiff of its distance from this object, with the usual resize and relocation handling.
     */
    private void writeValue(Namebase value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            // Flags 8 and 4 decide whether the linked node and permissions take bytes before this
            // field.
            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }
            fieldOffset = x;
            assert fieldOffset < end;
        }
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // relative saves the field's distance from start before the record is looked up again.
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    /**
     * Checks write authority before writing the Namebase field.
     */
    @Override
    protected void setValue(Namebase value) {
        checkWriteAuthority();
        writeValue(value);
    }

    /**
     * Reads the first DomNode field, which follows the Namebase field; 0 means none. The walk is
     * the one readOwnerLink uses plus one more packed field.
     */
    private DomNode readReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field.
        x += packedLongLen(data, x);
        assert x < end;

        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * getReference checks read authority; peekReference reads without it for addAllReferences.
     */
    @Override
    protected DomNode getReference() {
        checkReadAuthority();
        return readReference();
    }

    private DomNode peekReference() {
        return readReference();
    }

    /**
     * Writes the DomNode field readReference reads, with null stored as 0 and the usual resize and
     * relocation handling.
     */
    private void writeReference(DomNode value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }

            // Skip the value field.
            x += packedLongLen(data, x);
            fieldOffset = x;
            assert fieldOffset < end;
        }
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        // Example: if the stored 0 takes 1 byte and the new encoding takes 3, the field is
        // enlarged by 2 bytes at fieldOffset.
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    /**
     * Checks write authority before writing the first DomNode field.
     */
    @Override
    protected void setReference(DomNode value) {
        checkWriteAuthority();
        writeReference(value);
    }

    /**
     * Second DomNode field, one packed field past the one readReference reads; 0 means none.
     */
    private DomNode readSecondReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field and the first reference.
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        assert x < end;

        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * getSecondReference checks read authority; peekSecondReference serves addAllReferences
     * without it.
     */
    @Override
    protected DomNode getSecondReference() {
        checkReadAuthority();
        return readSecondReference();
    }

    private DomNode peekSecondReference() {
        return readSecondReference();
    }

    /**
     * Writes the field readSecondReference reads; encoding, resize and relocation follow
     * writeReference.
     */
    private void writeSecondReference(DomNode value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }

            // Skip the value field and the first reference.
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            fieldOffset = x;
            assert fieldOffset < end;
        }
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    /**
     * Checks write authority before writing the second DomNode field.
     */
    @Override
    protected void setSecondReference(DomNode value) {
        checkWriteAuthority();
        writeSecondReference(value);
    }

    /**
     * Reads the ChildIndexNode field after the two DomNode fields; 0 means none. writeOwnerLink
     * writes this field, and IndexCursor serializes it.
     */
    private ChildIndexNode readIndexReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field, the first and the second reference.
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        assert x < end;
        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return ChildIndexNode.fromPageSlot(idpage, idslot);
    }

    /**
     * getIndexReference checks read authority; peekIndexReference serves addAllReferences without
     * it.
     */
    @Override
    public ChildIndexNode getIndexReference() {
        checkReadAuthority();
        return readIndexReference();
    }

    private ChildIndexNode peekIndexReference() {
        return readIndexReference();
    }

    // from the piece StoredNode2.5.java
    // Steps that read the stored fields one after another while deserializing

    private class PermissionStep extends DeserializeStep {
        /**
         * PermissionEntry read by the nested step above, or null when flag 4 marked permissions
         * absent or the type byte was -128.
         */
        private final PermissionEntry permissions;
        private final byte[] flags;
        
        PermissionStep(PermissionEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
        }
        
        /**
         * Stores the pending permissions, then always reads a type byte for the ChildIndexNode
         * reference, which has no presence flag; -128 gives IdFrame a null. A real type pushes
         * IdFrame and then a DeserializeObjectStep for a new ChildIndexNode above it.
         */
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (permissions != null) {StoredNode2.this.setPermissionsInternalUnprotected(permissions);}
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new IdFrame(null, flags, stack);
            } else {
                ChildIndexNode value = ChildIndexNode.fromTypeCode(null, 0, type);
                stack = new IdFrame(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the ChildIndexNode field that readIndexReference reads: past permissions come the
     * Namebase field and two DomNode fields, then this one. null stores 0; other values are
     * encoded and resized as in the other reference writers.
     */
    private void writeOwnerLink(ChildIndexNode v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // These three skips pass the Namebase field and the two DomNode fields.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);
        long value;
        if (v == null) { value = 0; }
        else {
            long diff = v.getPageAndSlot() - getPageAndSlot();
            assert diff != 0: diff;
            value = getAbsDiff(diff);
        }
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotEntry(bytes, offset);
                end = Page.readSlotEntry(bytes, offset - 2);
                if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        packLong(bytes, fieldPos, value);
    }

    /**
     * setOwner checks write authority; setOwnerLinkRaw, used by IdFrame, writes without it.
     */
    @Override
    public void setOwner(ChildIndexNode v) {
        checkWriteAuthority();
        writeOwnerLink(v);
    }

    
    private void setOwnerLinkRaw(ChildIndexNode v) {
        writeOwnerLink(v);
    }

    /**
     * Reads the DatabaseImpl field after the ChildIndexNode field; 0 means none.
     */
    private DatabaseImpl readOwnerRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // Four packed fields are skipped here: Namebase, two DomNode fields and the
        // ChildIndexNode.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        if (packed == 0) return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DatabaseImpl.fromPageSlot(idpage, idslot);
    }

    /**
     * getOwner checks read authority; getOwnerRaw skips it and is used by addAllReferences.
     */
    @Override
    DatabaseImpl getOwner() {
        checkReadAuthority();
        DatabaseImpl sn = readOwnerRef();
        return sn;
    }

    @Override
    protected DatabaseImpl getOwnerRaw() {
        DatabaseImpl sn = readOwnerRef();
        return sn;
    }

    
    /**
     * Writes the DatabaseImpl field readOwnerRef reads; null stores 0, and the field is resized
     * and relocated like the other references.
     */
    private void writeOwnerRef(DatabaseImpl v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);
        long value;
        if (v == null) { value = 0; }
        else {
            long diff = v.getPageAndSlot() - getPageAndSlot();
            assert diff != 0: diff;
            value = getAbsDiff(diff);
        }
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else {
            if (len > oldlen) {
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotEntry(bytes, offset);
                        end = Page.readSlotEntry(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
        }
        packLong(bytes, fieldPos, value);
    }

    /**
     * setOwnerRef checks write authority; setOwnerRefRaw writes directly.
     */
    @Override
    void setOwnerRef(DatabaseImpl sn) {
        checkWriteAuthority();
        writeOwnerRef(sn);
    }

    @Override
    protected void setOwnerRefRaw(DatabaseImpl sn) {
        writeOwnerRef(sn);
    }

    
    
    /**
     * Reads the packed long after the DatabaseImpl field. It is a plain number, not a reference,
     * so 0 is returned as it is and no page lookup happens.
     */
    private long readLongField() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        return unpackLong(bytes, pos);
    }

    /**
     * Checks read authority before reading the long field; IdFrame writes it during
     * deserialization through writeLongField.
     */
    @Override
    public long getLongField() {
        checkReadAuthority();
        return readLongField();
    }

    
    
    /**
     * Writes the long field in place, resizing to packedLongLen(v) first; e.g. going from a value
     * that packs into 1 byte to one that packs into 4 inserts 3 bytes at fieldPos.
     */
    private void writeLongField(long v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);
        // The value itself is packed, with no distance encoding, since this field is not a
        // reference.
        int len = packedLongLen(v);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else {
            if (len > oldlen) {
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotEntry(bytes, offset);
                        end = Page.readSlotEntry(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
        }
        packLong(bytes, fieldPos, v);
    }

    /**
     * Checks write authority before writing the long field.
     */
    @Override
    public void setLongField(long v) {
        checkWriteAuthority();
        writeLongField(v);
    }

    // from the piece StoredNode2.6.java
  // FinishStep

  private DomCatalog readNodeReference() {
    // Reads the DomCatalog field after the long field, six packed fields past permissions; 0 means
    // none.
    checkInterrupt();
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int pos;
    long oid;
    long ps;
    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    // The (byte) casts change nothing: both sides are compared as ints, so -127 and -128 match the
    // forwarding guards used elsewhere.
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // skip the fields stored in front of the node reference
    pos = start;
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    assert pos < end;
    oid = unpackLong( data, pos );
    if ( oid == (long) 0 ) {
      return null;
    }
    ps = getRelDiff( oid ) + getPageAndSlot();
    slotpage = getPageFromPS( ps );
    slot = getSlotFromPS( ps );
    return DomCatalog.newDomCatalog( slotpage, slot );
  }

  /**
   * getNodeReference checks read authority; readNodeReferenceRaw serves addAllReferences without
   * it.
   */
  @Override
  DomCatalog getNodeReference() {
    checkReadAuthority();
    return readNodeReference();
  }

  private DomCatalog readNodeReferenceRaw() {
    return readNodeReference();
  }

  /**
   * Writes the DomCatalog field read by readNodeReference; null stores 0, other values getAbsDiff
   * of their distance.
   */
  private void writeNodeReference( DomCatalog v ) {
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int pos = 0;
    long oid;
    long ps;
    int oldlen = 0;
    slotpage = getPage();
    data = slotpage.getDataReadWrite();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // skip the fields stored in front of the node reference
    pos = start;
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    // From here offset holds the field position rather than the slot directory entry; the
    // relocation path overwrites it with the entry position and then restores the field position
    // from pos.
    offset = pos;
    assert offset < end;
    oldlen = packedLongLen( data, pos );
    if ( v == null ) {
      oid = (long) 0;
    } else {
      oid = v.getPageAndSlot() - getPageAndSlot();
      assert oid != (long) 0 : oid;
      oid = getAbsDiff( oid );
    }
    final int len = packedLongLen( oid );
    if ( len < oldlen ) {
      shrinkObject( data, slot, offset, oldlen - len );
    } else if ( len > oldlen ) {
      if ( enlarge( data, slot, offset, len - oldlen ) ) {
        // the record may have moved: look it up again
        pos = offset - start;
        // pos keeps the field's distance from start across the lookup, because offset is reused
        // for the slot directory entry.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset( data, slot );
        start = Page.readUnsignedShort( data, offset );
        end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
          throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
        }
        if ( data[start] <= (byte) -127 ) {
          if ( data[start] == (byte) -128 ) {
            ps = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
          } else {
            ps = getForwardedOid();
          }
          slotpage = getPageFromPS( ps );
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS( ps );
          assert slot < Page.readUnsignedShort( data, 27 ) : slot;
          offset = getOffset( data, slot );
          start = Page.readUnsignedShort( data, offset );
          end = Page.readUnsignedShort( data, offset - 2 );
          assert end > start;
        }
        offset = start + pos;
      }
    }
    packLong( data, offset, oid );
  }

  /**
   * setNodeReference checks write authority; storeNodeReference writes without it.
   */
  @Override
  void setNodeReference( DomCatalog value ) {
    checkWriteAuthority();
    writeNodeReference( value );
  }

  @Override
  protected void storeNodeReference( DomCatalog v ) {
    writeNodeReference( v );
  }

  /**
   * Returns the string value, or null when flag 0x10 marks it absent. The field follows the
   * DomCatalog field and is stored like the name: a packed int length and the content, or an
   * 8-byte big-string id behind a zero first byte.
   */
  private String readStringValue() {
    checkInterrupt();
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int stringend;
    int stringlength;
    int pos;
    long oid;
    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    if ( ( data[start + 1] & (byte) 16 ) != (byte) 0 ) {
      return null;
    }
    // skip the fields stored in front of the string value
    pos = start;
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    // Seven packed fields follow permissions: Namebase, two DomNode fields, ChildIndexNode,
    // DatabaseImpl, the long field and DomCatalog.
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    assert pos < end;
    stringlength = unpackInt( data, pos );
    pos += packedIntLen( stringlength );
    stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // A zero first byte with a nonzero length selects the big-string path; an empty value, length
    // 0, decodes as an empty string.
    if ( data[pos] == (byte) 0 && stringend > pos ) {
      assert stringend - pos == 8;
      oid = getBigStringId( data, pos );
      return unpackBigString( getSession(), oid );
    }
    return Page.decodeString( data, pos, stringend );
  }

  /**
   * Checks read authority before reading the string value.
   */
  @Override
  protected String getStringValue() {
    checkReadAuthority();
    return readStringValue();
  }

  /**
   * Stores, replaces or clears the string value under flag 16 (0x10) with the scheme of
   * writeNameInternal: a cleared flag makes room at the computed position, null sets the flag and
   * drops the bytes, and big strings are rewritten, created or deleted as the old and new sizes
   * require.
   */
  private void writeStringValue( String value ) {
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int stringlength;
    int stringlengthlength;
    int stringstart = 0;
    int pos = 0;
    int fieldpos = 0;
    int len;
    long oid;
    int oldlen = 0;
    long oldid = (long) 0;
    boolean bigString = false;
    slotpage = getPage();
    data = slotpage.getDataReadWrite();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // ~(byte) 16 is all bits but 0x10, so only the string value's absent mark is cleared; fieldpos
    // and oldlen stay 0, so the new bytes are inserted.
    if ( ( data[start + 1] & (byte) 16 ) != (byte) 0 ) {
      data[start + 1] &= ~(byte) 16;
    } else {
      // skip the fields stored in front of the string value
      pos = start;
      pos += 3;
      pos += packedLongLen( data, pos );
      pos += packedIntLen( data, pos );
      if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
        pos += packedIntLen( data, pos ) + unpackInt( data, pos );
      }
      if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
        pos += packedIntLen( data, pos ) + unpackInt( data, pos );
      }
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
        pos += packedLongLen( data, pos );
      }
      if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
        pos += packedLongLen( data, pos );
      }
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      fieldpos = pos;
      assert fieldpos < end;
      stringlength = unpackInt( data, fieldpos );
      stringlengthlength = packedIntLen( stringlength );
      stringstart = fieldpos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // An 8-byte field starting with a zero byte holds the old big-string id.
      if ( data[stringstart] == (byte) 0 && stringlength > 0 ) {
        assert stringlength == 8 : stringlength;
        oldid = getBigStringId( data, stringstart );
      }
    }
    if ( value == null ) {
      data[start + 1] |= (byte) 16;
      if ( oldlen != 0 ) {
        shrinkObject( data, slot, fieldpos, oldlen );
      }
    } else {
      // fieldpos is 0 only if the field was absent; the insertion point is then after the
      // DomCatalog field.
      if ( fieldpos == 0 ) {
        // skip the fields stored in front of the string value
        pos = start;
        pos += 3;
        pos += packedLongLen( data, pos );
        pos += packedIntLen( data, pos );
        if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
          pos += packedIntLen( data, pos ) + unpackInt( data, pos );
        }
        if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
          pos += packedIntLen( data, pos ) + unpackInt( data, pos );
        }
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
          pos += packedLongLen( data, pos );
        }
        if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
          pos += packedLongLen( data, pos );
        }
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        fieldpos = pos;
      }
      len = Page.encodedLength( value );
      // long strings are stored apart; the record then holds only their 8-byte id
      if ( len > getPageSize() / 5 ) {
        bigString = true;
        len = 8;
      }
      stringlength = len;
      stringlengthlength = packedIntLen( stringlength );
      len += stringlengthlength;
      if ( len < oldlen ) {
        shrinkObject( data, slot, fieldpos, oldlen - len );
      } else if ( len > oldlen ) {
        if ( enlarge( data, slot, fieldpos, len - oldlen ) ) {
          // the record may have moved: look it up again
          pos = fieldpos - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset( data, slot );
          start = Page.readUnsignedShort( data, offset );
          end = Page.readUnsignedShort( data, offset - 2 );
          if ( end <= start ) {
            throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
          }
          if ( data[start] <= (byte) -127 ) {
            if ( data[start] == (byte) -128 ) {
              oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
            } else {
              oid = getForwardedOid();
            }
            slotpage = getPageFromPS( oid );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( oid );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
          }
          fieldpos = start + pos;
        }
      }
      // The prefix holds the content length, 8 for a big string; fieldpos then moves past its
      // packed width.
      packInt( data, fieldpos, stringlength );
      fieldpos += stringlengthlength;
      // Same transitions as writeNameInternal: rewrite an old big string under its id, or pack a
      // new one and store its id in a freshly fetched buffer, or delete the old one before writing
      // inline text.
      if ( bigString ) {
        if ( oldid != (long) 0 ) {
          repackBigString( getSession(), getOwnerId(), oldid, value );
        } else {
          oid = packBigString( getSession(), getOwnerId(), value );
          setBigStringId( slotpage.getDataReadWrite(), fieldpos, oid );
        }
      } else {
        if ( oldid != (long) 0 ) {
          deleteBigString( getSession(), getOwnerId(), oldid );
          data = slotpage.getDataReadWrite();
        }
        Page.writeString( data, fieldpos, value );
      }
    }
  }

  /**
   * setStringValue checks write authority; storeStringValue, used by IdFrame, writes without it.
   */
  @Override
  protected void setStringValue( String value ) {
    checkWriteAuthority();
    writeStringValue( value );
  }

  private void storeStringValue( String v ) {
    writeStringValue( v );
  }

    // from the piece StoredNode2.7.java
    private VersionListNode readReference2() {
        // Reads the VersionListNode field after the string value, which is skipped as prefix plus
        // content only when flag 0x10 is clear; 0 means none.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < end;
        long off = unpackLong(data, pos);
        if (off == 0) {
            return null;
        }
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        VersionListNode value = VersionListNode.forSlot(page, sln);
        return value;
    }

    /**
     * readReferenceChecked checks read authority; readReferenceUnchecked serves addAllReferences.
     */
    @Override
    VersionListNode readReferenceChecked() {
        checkReadAuthority();
        return readReference2();
    }

    private VersionListNode readReferenceUnchecked() {
        return readReference2();
    }

    /**
     * Checks write authority, then passes the value to writeReference; writeReferenceDirect, used
     * by BigValueStage, does the same without the check.
     */
    @Override
    void writeReferenceChecked(VersionListNode value) {
        checkWriteAuthority();
        writeReference(value);
    }

    private void writeReferenceDirect(VersionListNode value) {
        writeReference(value);
    }

    /**
     * Reads the BackLink field after the VersionListNode field. Flag 2 set returns null before any
     * walk; when clear, the stored value is decoded as a distance without a zero test.
     */
    private BackLink readOwnerRef2() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag bit 2 set: value is null and not stored
        if ((data[start + 1] & 0x02) != 0) {
            return null;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips the VersionListNode field; the next field is this BackLink.
        pos += packedLongLen(data, pos);

        assert pos < end;
        long off = unpackLong(data, pos);
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        return BackLink.forSlot(page, sln);
    }

    /**
     * readOwnerRefChecked checks read authority; readOwnerRefUnchecked serves addAllReferences.
     */
    @Override
    BackLink readOwnerRefChecked() {
        checkReadAuthority();
        return readOwnerRef2();
    }

    private BackLink readOwnerRefUnchecked() {
        return readOwnerRef2();
    }

    /**
     * Checks write authority, then passes the value to writeOwnerRef; writeOwnerRefDirect, used by
     * SecondRefStep, skips the check.
     */
    @Override
    void writeOwnerRefChecked(BackLink value) {
        checkWriteAuthority();
        writeOwnerRef(value);
    }

    private void writeOwnerRefDirect(BackLink value) {
        writeOwnerRef(value);
    }

    /**
     * Reads the last BackLink field. Flag 1 set returns null; otherwise the walk also skips the
     * preceding BackLink when flag 2 says it is stored, then decodes the distance without a zero
     * test.
     */
    private BackLink readSiblingRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag bit 1 set: value is null and not stored
        if ((data[start + 1] & 0x01) != 0) {
            return null;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // Only a stored preceding BackLink takes bytes, so it is skipped only when flag 2 is
        // clear.
        if ((data[start + 1] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos < end;
        long off = unpackLong(data, pos);
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        return BackLink.forSlot(page, sln);
    }

    /**
     * readSiblingRefChecked checks read authority; readSiblingRefUnchecked serves
     * addAllReferences.
     */
    @Override
    BackLink readSiblingRefChecked() {
        checkReadAuthority();
        return readSiblingRef();
    }

    private BackLink readSiblingRefUnchecked() {
        return readSiblingRef();
    }

    // from the piece StoredNode2.8.java
    private void writeReferenceUnchecked( BackLink newReference )
    {
        // Passes the BackLink to writeReference without an authority check; FinishStep calls this
        // with the BackLink created in SecondRefStep.
        writeReference( newReference );
    }

    
    /**
     * Returns the trailing string, the record's last field, or null when flag 0x80 marks it
     * absent. It has no length prefix: it runs from the end of the last BackLink to the record end
     * top. Example: with the walk ending at 108 and top at 120 the string is the 12 bytes 108 to
     * 119.
     */
    private String readStringInternal()
    {
        checkInterrupt();
        Page slotpage   = getPage();
        byte[] bytebuf  = slotpage.getDataReadOnly();
        int    slot     = getSlot();
        int    offset   = getOffset( bytebuf, slot );
        int    bottom   = Page.readUnsignedShort( bytebuf, offset     );
        int    top      = Page.readUnsignedShort( bytebuf, offset - 2 );

        if (top <= bottom) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        
        if (bytebuf[bottom] <= -127) {
            long refps;
            if (bytebuf[bottom] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage  = getPageFromPS(refps);
            bytebuf   = slotpage.getDataReadOnly();
            slot      = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
            offset    = getOffset( bytebuf, slot );
            bottom    = Page.readUnsignedShort( bytebuf, offset     );
            top       = Page.readUnsignedShort( bytebuf, offset - 2 );
            assert top > bottom;
        }
        if ((bytebuf[bottom+1] & 0x80) != 0) {
            return null;
        }

        // Skip the header and the fields stored before the string.
        int fs = bottom;
        fs += 3;
        fs += packedLongLen(bytebuf, fs );
        fs += packedIntLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 0x40) == 0) {
            fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 0x20) == 0) {
            fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 8) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 4) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 0x10) == 0) {
            fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
        }
        fs += packedLongLen(bytebuf, fs );
        if ((bytebuf[bottom+1] & 2) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }
        if ((bytebuf[bottom+1] & 1) == 0) {
            fs += packedLongLen(bytebuf, fs );
        }

        // The record end is the string end, which is why this field must stay last in the layout.
        int stringend = top;
        assert fs <= top;
        assert stringend <= top;
        
        // A leading zero byte marks the id of a big string stored elsewhere.
        if (bytebuf[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId( bytebuf, fs );
            return unpackBigString( getSession(), stringId);
        }
        return Page.decodeString(bytebuf, fs, stringend);
    }

    /**
     * Checks read authority before reading the trailing string.
     */
    String readString()
    {
        checkReadAuthority();
        return readStringInternal();
    }

    /**
     * Stores, replaces or clears the trailing string under flag 0x80. Since it has no prefix, its
     * old size is top minus its start and the new one is Page.stringLength of the value, or 8 for
     * a big string; the big-string transitions match writeNameInternal.
     */
    private void writeStringInternal( String value )
    {
        Page slotpage   = getPage();
        byte[] bytebuf  = slotpage.getDataReadWrite();
        int    slot     = getSlot();
        int    offset   = getOffset( bytebuf, slot );
        int    bottom   = Page.readUnsignedShort( bytebuf, offset     );
        int    top      = Page.readUnsignedShort( bytebuf, offset - 2 );
        if (top <= bottom) {
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        if (bytebuf[bottom] <= -127) {
            long refps;
            if (bytebuf[bottom] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
            } else {
                refps = getForwardedOid();
            }
            slotpage  = getPageFromPS(refps);
            bytebuf   = slotpage.getDataReadWrite();
            slot      = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
            offset    = getOffset( bytebuf, slot );
            bottom    = Page.readUnsignedShort( bytebuf, offset     );
            top       = Page.readUnsignedShort( bytebuf, offset - 2 );
            assert top > bottom;
        }

        int oldlen = 0;
        // fo is the offset of the string; 0 means it still has to be located.
        int fo = 0;
        long wasBigString = 0; // was there a bigstring before for which we have to cleanup later.
        if ((bytebuf[bottom+1] & 0x80) != 0) {
            bytebuf[bottom+1] &= ~0x80; // Clear flag.
        } else {
            // Skip the header and the fields stored before the string.
            int fs = bottom;
            fs += 3;
            fs += packedLongLen(bytebuf, fs );
            fs += packedIntLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x40) == 0) {
                fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 0x20) == 0) {
                fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 8) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 4) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 0x10) == 0) {
                fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
            }
            fs += packedLongLen(bytebuf, fs );
            if ((bytebuf[bottom+1] & 2) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            if ((bytebuf[bottom+1] & 1) == 0) {
                fs += packedLongLen(bytebuf, fs );
            }
            
            fo = fs;
            // With no prefix, everything from fo to the record end belongs to the old string, so
            // oldlen equals that distance.
            int stringlength = top - fo;
            int stringstart = fo;
            
            oldlen = stringlength;

            assert stringlength >= 0;
            assert stringstart <= top;
            if (bytebuf[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId( bytebuf, stringstart );
            }
        }
        
        // Setting 0x80 marks the string absent and removes all its bytes up to the record end.
        if (value == null) {
            bytebuf[bottom+1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(bytebuf, slot, fo, oldlen);
            }
        } else {
            // fo is 0 only if the string was absent; it is then inserted at the end of the last
            // BackLink field.
            if (fo == 0) {
                // Skip the header and the fields stored before the string.
                int fs = bottom;
                fs += 3;
                fs += packedLongLen(bytebuf, fs );
                fs += packedIntLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 0x40) == 0) {
                    fs += packedIntLen(bytebuf, fs)+ unpackInt( bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 0x20) == 0) {
                    fs += packedIntLen(bytebuf, fs) + unpackInt( bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 8) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 4) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 0x10) == 0) {
                    fs += packedIntLen(bytebuf, fs ) + unpackInt( bytebuf, fs );
                }
                fs += packedLongLen(bytebuf, fs );
                if ((bytebuf[bottom+1] & 2) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                if ((bytebuf[bottom+1] & 1) == 0) {
                    fs += packedLongLen(bytebuf, fs );
                }
                fo = fs;
            }
            // No prefix width is added, unlike the other string writers, because the size is
            // recovered from the record end. Example: replacing a 12-byte string by a 5-byte one
            // shrinks the record by 7 at fo.
            int len = Page.stringLength( value );
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8; // 8 bytes for the id of the big string
            }
            if (len < oldlen) {
                shrinkObject(bytebuf, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytebuf, slot, fo, len - oldlen)) {
                    int relative = fo - bottom;
                    slotpage  = getPage();
                    bytebuf   = slotpage.getDataReadWrite();
                    slot      = getSlot();
                    offset    = getOffset( bytebuf, slot );
                    bottom    = Page.readUnsignedShort( bytebuf, offset     );
                    top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                    if (top <= bottom) {
                                throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                                }
                    
                    if (bytebuf[bottom] <= -127) {
                        long refps;
                        if (bytebuf[bottom] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong( bytebuf, bottom + 1 ));
                        } else {
                            refps = getForwardedOid();
                        }
                        slotpage  = getPageFromPS(refps);
                        bytebuf   = slotpage.getDataReadWrite();
                        slot      = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort( bytebuf, 27 )  : slot;
                        offset    = getOffset( bytebuf, slot );
                        bottom    = Page.readUnsignedShort( bytebuf, offset     );
                        top       = Page.readUnsignedShort( bytebuf, offset - 2 );
                        assert top > bottom;
                    }
                    fo = bottom + relative;
                }
            }

            // The id or the inline bytes are written after the resize, into the buffer that now
            // holds the record.
            if (bigString) {
                if ( wasBigString != 0 ) {
                    // There was an old bigstring, so it is repacked under its id
                    repackBigString( getSession(), getOwnerId(), wasBigString, value );
                } else {
                    long stringId = packBigString( getSession(), getOwnerId(), value );
                    setBigStringId( slotpage.getDataReadWrite(), fo, stringId );
                }
            } else {
                if ( wasBigString != 0 ) {
                    deleteBigString( getSession(), getOwnerId(), wasBigString );
                    bytebuf = slotpage.getDataReadWrite();
                } // else no bigstring yet
                Page.writeString( bytebuf, fo, value );
            }
        }
    }

	/**
	 * Checks write authority; writeStringUnchecked, used by FinishStep, skips it.
	 */
	void writeString( String value )
    {
        checkWriteAuthority();
        writeStringInternal( value );
    }

    private void writeStringUnchecked( String value )
    {
        writeStringInternal( value );
    }

    /**
     * Prepares the page this handle uses for cloning, then returns a DomCatalog for the page with
     * the same number in the target session and the same slot. It copies no record bytes itself
     * and uses this handle's page and slot, not a forwarding target's.
     */
    @Override
    public DomCatalog cloneObjectTo( Session s )
    {
        final Page origPage = getPage(); // the page the original node resides on
        origPage.prepareForClone();
        final Page clonePage = s.getPage( origPage.getPageNumber() );
        return new DomCatalog( clonePage, getSlot() );
    }

    // from the piece StoredNode2.9.java
	@Override
	protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack) throws IOException {
		// Writes the node's own fields in stream order and hands the rest to a chain of
		// SlotPageSteps that interleaves referenced objects. The segment id string comes first so
		// deserializeFields can choose the segment before allocating. The three reference fields
		// after the description are stepped over and not written; deserializeFields reads none of
		// them.
		serializer.writeString(getSegmentRef().getId());
		
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readOffsetAt(data, offset);
		int end = com.minetra.kernel.Page.readOffsetAt(data, offset - 2);
		if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// Serialization reads from the forwarding target when there is one, like the accessors.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readOffsetAt(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readOffsetAt(data, offset);
			end = com.minetra.kernel.Page.readOffsetAt(data, offset - 2);
			assert end > start;
		}
		int pos = start;

		// The header bytes go out unchanged, so the reader gets the same presence flags and knows
		// which fields follow.
		for (int i = 0; i < 3; i++) {
			serializer.writeByte((byte) data[pos++]);
		}

		assert pos < end;
		// Id and options are copied as their packed bytes, measured at pos with packedLongLen and
		// packedIntLen.
		final int idLength = packedLongLen(data, pos);
		serializer.writeBytes(data, pos, idLength);
		pos += idLength;

		assert pos < end;
		final int optionsLength = packedIntLen(data, pos);
		serializer.writeBytes(data, pos, optionsLength);
		pos += optionsLength;

		if ((data[start + 1] & 0x40) == 0) {
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			// A stored big string is handed to serializeBigString with its id rather than written
			// as the raw 8 id bytes; inline text goes out as its stored bytes through
			// writeUtf8Bytes.
			if (data[pos] == 0 && len > 0) {
				assert len == 8;
				final long bigId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), bigId);
			}
			else {
				serializer.writeUtf8Bytes(data, pos, len);
			}
			pos += len;
		}
		if ((data[start + 1] & 0x20) == 0) {
			assert pos < end;
			int len = unpackInt(data, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			if (data[pos] == 0 && len > 0) {
				assert len == 8;
				final long bigId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), bigId);
			}
			else {
				serializer.writeUtf8Bytes(data, pos, len);
			}
			pos += len;
		}

		// These three values are decoded only to move pos past them.
		final long firstLong = unpackLong(data, pos);
		pos += packedLongLen(firstLong);
		
		final long secondLong = unpackLong(data, pos);
		pos += packedLongLen(secondLong);
		
		final long thirdLong = unpackLong(data, pos);
		pos += packedLongLen(thirdLong);

		// Flag 8 clear: the linked ObjectHashTable is located from its relative value and pushed
		// as a SerializeObjectStep above ReferenceCursor, so it is written before the permissions;
		// pos is already past its field, so ReferenceCursor starts at permissions.
		if ((data[start + 1] & 8) == 0) {
			final long L = unpackLong(data, pos);
			pos += packedLongLen(L);
			final long DIFF = getRelDiff(L);
			final long ps = getPageAndSlot() + DIFF;
			final Page idxslot = getPageFromPS(ps);
			final int idxslotnr = getSlotFromPS(ps);
			final ObjectHashTable value = ObjectHashTable.fromSlot(idxslot, idxslotnr);
			stack = new ReferenceCursor(slotpage, start, end, pos, stack);
			stack = new SerializeObjectStep(value, stack);
		}
		else {
			// With no linked node, ReferenceCursor starts right after the three reference fields.
			stack = new ReferenceCursor(slotpage, start, end, pos, stack);
		}
		
		return stack;
	}

	/**
	 * Serializes the permissions field when flag 4 is clear. freeSpace, inherited from
	 * SlotPageStep, serves as the read cursor and moves past each field read, so each step hands
	 * the position on to the next.
	 */
	private class ReferenceCursor extends com.minetra.core.SlotPageStep {
		
		ReferenceCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {	
			byte[] data = slotPage.getDataReadOnly();
			if ((data[start + 1] & 4) == 0) {
				long packed = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.StoredObject.packedLongLen(packed);
				long diff = StoredNode2.getRelDiff(packed);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = com.minetra.core.StoredObject.getSlotFromPS(id);
				// The entry is written before IndexCursor runs, because its SerializeObjectStep is
				// pushed on top.
				PermissionEntry value = PermissionEntry.wrap(idpage, idslot);
				stack = new IndexCursor(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new IndexCursor(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}

	
	/**
	 * Steps over the Namebase and two DomNode fields without writing them, then serializes the
	 * ChildIndexNode field. A SerializeObjectStep is pushed even when that field is 0 and the
	 * value null, which pairs with PermissionStep reading a type byte for it in every case.
	 */
	private class IndexCursor extends com.minetra.core.SlotPageStep {
		
		IndexCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			
			long L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);

			L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			final ChildIndexNode value;
			// A stored 0 means no index reference.
			if (L == 0) {
				value = null;
			}
			else {
				long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				Page page = getPageFromPS(ps);
				int slot = com.minetra.core.StoredObject.getSlotFromPS(ps);
				value = ChildIndexNode.fromSlot(page, slot);
			}
			stack = new TextCursor(slotPage, start, end, freeSpace, stack);
			stack = new SerializeObjectStep(value, stack);
			return stack;
		}
		
	}

	
	/**
	 * Steps over the DatabaseImpl field, copies the long field's packed bytes, steps over the
	 * DomCatalog field, writes the string value when flag 0x10 is clear, then serializes the
	 * VersionListNode field. This is the order IdFrame reads: long field, optional string, then a
	 * type byte for the VersionListNode.
	 */
	private class TextCursor extends com.minetra.core.SlotPageStep {
		
		TextCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {

			byte[] data = slotPage.getDataReadOnly();
			
			// --- Skip a packed long
			
			long L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			// --- Serialize Value

			assert freeSpace < end;
			// The long field goes out as its stored packed bytes, its width measured at the
			// cursor.
			int firstWordLen = StoredNode2.packedLongLen(data, freeSpace);
			final int valueLen = firstWordLen;
			
			serializer.writeBytes(data, freeSpace, valueLen);
			freeSpace += valueLen;
			
			// --- Skip a packed long
			
			L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			// --- Serialize optional string

			if ((data[start + 1] & 0x10) == 0) {
				assert freeSpace < end;
				int len = com.minetra.core.StoredObject.unpackInt(data, freeSpace);
				freeSpace += com.minetra.core.StoredObject.packedIntLen(len);
				assert freeSpace <= end;
				if (data[freeSpace] == 0 && len > 0) {
					assert len == 8;
					final long bigId = getBigStringId(data, freeSpace);
					serializeBigString(serializer, getSession(), bigId);
				}
				else {
					serializer.writeUtf8Bytes(data, freeSpace, len);
				}
				freeSpace += len;
			}
			
			// --- Serialize FirstRef

			L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
			// A zero VersionListNode field yields null, still pushed as a SerializeObjectStep.
			freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
			
			final VersionListNode value;
			if (L == 0) {
				value = null;
			}
			else {
				long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				Page page = getPageFromPS(ps);
				int slot = com.minetra.core.StoredObject.getSlotFromPS(ps);
				value = VersionListNode.fromSlot(page, slot);
			}

			// ValueCursor is pushed below the object step, so the VersionListNode is written
			// first.
			stack = new ValueCursor(slotPage, start, end, freeSpace, stack);
			stack = new SerializeObjectStep(value, stack);
			return stack;
		}

	}

	/**
	 * Serializes the first BackLink field only when flag 2 is clear, pairing with BigValueStage,
	 * which reads its type byte under the same test.
	 */
	private class ValueCursor extends com.minetra.core.SlotPageStep {
		
		ValueCursor(Page page, int start, int end, int pos, WriteTask next) {
			super(page, start, end, pos, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
			
			final byte[] data = slotPage.getDataReadOnly();
			
			if ((data[start + 1] & 2) == 0) {
				
				// --- Serialize SecondRef

				long L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
				
				final long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				final Page page = getPageFromPS(ps);
				final int slot = com.minetra.core.StoredObject.getSlotFromPS(ps);
				final BackLink value = BackLink.fromSlot(page, slot);
				stack = new ConditionalCursor(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new ConditionalCursor(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}

	/**
	 * Serializes the second BackLink field when flag 1 is clear, pairing with SecondRefStep, then
	 * hands off to BytesSerializer for the trailing string.
	 */
	private class ConditionalCursor extends com.minetra.core.SlotPageStep {
		
		ConditionalCursor(Page slotpage, int start, int end, int pos, WriteTask next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
			
			final byte[] data = slotPage.getDataReadOnly();
			
			if ((data[start + 1] & 1) == 0) {
				// --- Serialize ThirdRef

				long L = com.minetra.core.StoredObject.unpackLong(data, freeSpace);
				freeSpace += com.minetra.core.StoredObject.packedLongLen(L);
				
				final long DIFF = getRelDiff(L);
				long ps = getPageAndSlot() + DIFF;
				final Page page = getPageFromPS(ps);
				final int slot = com.minetra.core.StoredObject.getSlotFromPS(ps);
				final BackLink value = BackLink.fromSlot(page, slot);
				stack = new BytesSerializer(slotPage, start, end, freeSpace, stack);
				stack = new SerializeObjectStep(value, stack);
			}
			else {
				stack = new BytesSerializer(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}

	}

	/**
	 * Rebuilds a node from the stream written by serializeFields. It resolves the segment by the
	 * id string, reads the three header bytes, allocates a record sized from the flags, copies the
	 * header in, binds this object to the slot and pushes it as owner. Id, options and the
	 * optional strings are read and stored directly; the remaining fields arrive through the step
	 * chain that starts with ChildLinkReader and ends in FinishStep.
	 */
	@Override
	protected DeserializeStep deserializeFields(final Deserializer input, DeserializeStep stack) throws IOException {
		int i;
		long L;

		final String idstr = input.readString();
		final SegmentBase segment = input.getNodeById(idstr);

		// flags[0] is the guard, flags[1] the presence bits, flags[2] the segment id byte; all
		// three are copied as read into the new header.
		final byte[] flags = new byte[3];
		for (i = 0; i < flags.length; i++) {
			flags[i] = input.readByte();
		}
		
		final Session session = input.getSession();
		
		// Size starts with the 3 header bytes plus one each for id and options, then adds one byte
		// per field that will be stored; the setters enlarge fields that need more. Example: all
		// flag bits set gives 5 + 3 + 7 + 1 = 16, all clear gives 23. The trailing string adds
		// nothing here.
		int size = 3 + 1 + 1;
		if ((flags[1] & 0x40) == 0) {
			size += 1;
		}
		if ((flags[1] & 0x20) == 0) {
			size += 1;
		}
		// One byte each for the three reference fields, though the stream carries none of them.
		size += 1;
		size += 1;
		size += 1;
		if ((flags[1] & 8) == 0) {
			size += 1;
		}
		if ((flags[1] & 4) == 0) {
			size += 1;
		}
		// Seven fields from Namebase through DomCatalog, which have no presence flags.
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		if ((flags[1] & 0x10) == 0) {
			size += 1;
		}
		// The VersionListNode field is always present; the two BackLinks depend on flags 2 and 1.
		size += 1;
		if ((flags[1] & 2) == 0) {
			size += 1;
		}
		if ((flags[1] & 1) == 0) {
			size += 1;
		}
		
		// Always page type 3; create uses type 1 for temporary nodes, which has no counterpart
		// here.
		final int pagetype = 3;
		final Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		final byte[] data = initializeOwnerPage(page, size, 3);
		int pos = getOffset(data, slot);
		int start = Page.readOffsetAt(data, pos);
		
		// The flags must be in place before any setter runs, since each setter finds its field by
		// walking the record according to them.
		for (i = 0; i < flags.length; i++) {
			data[start + i] = flags[i];
		}
		// setPageAndSlot binds this object to the new slot before the setters, which locate the
		// record through getPage and getSlot; pushOwner is matched by popOwner in FinishStep.
		setPageAndSlot(page, slot);
		input.pushOwner(this);
		
		// Id and options arrive as plain readLong and readInt values and are packed by the
		// unchecked setters, which enlarge their one-byte fields as needed.
		L = input.readLong();
		setIdInternalUnchecked(L);
		final int optionsV = input.readInt();
		setOptionsUnchecked(optionsV);
		// Each optional string is read only when its flag is clear, the same test serializeFields
		// uses when writing it.
		if ((flags[1] & 0x40) == 0) {
			final String name = input.readString();
			setNameInternalUnchecked(name);
		}
		if ((flags[1] & 0x20) == 0) {
			final String description = input.readString();
			writeTextNoCheck(description);
		}
		// Flag 8 clear: the stream has a type byte for the linked node; -128 means none, any other
		// value pushes ChildLinkReader below a DeserializeObjectStep for a new ObjectHashTable.
		if ((flags[1] & 8) == 0) {
			int type = input.readByte();
			if (type == -128) {
				stack = new ChildLinkReader(null, flags, stack);
			}
			else {
				final ObjectHashTable linked = ObjectHashTable.fromSlotWithType(null, 0, type);
				stack = new ChildLinkReader(linked, flags, stack);
				stack = new DeserializeObjectStep(linked, stack);
			}
		}
		else {
			stack = new ChildLinkReader(null, flags, stack);
		}

		return stack;
	}

	
	/**
	 * Collects every object this record references into done and pending through addReference,
	 * using the readers that skip authority checks. addSpecialOwnerObjects runs first and
	 * addNonXodObjectReferences last; the long field and the strings are not references and are
	 * not visited.
	 */
	@Override
	public void addAllReferences(Set<Long> done, Collection<StoredObject> pending) {
		
		addSpecialOwnerObjects(done);
		
		DomLibrary object = getPreviousRef();
		addReference(done, pending, object);
		
		object = getNextRef();
		addReference(done, pending, object);
		
		NodeRef thirdRef = getThirdRef();
		addReference(done, pending, thirdRef);
		
		ObjectHashTable object1 = readLinkedNodeUnchecked();
		addReference(done, pending, object1);
		
		PermissionEntry object2 = getPermissionsInternalUnprotected();
		addReference(done, pending, object2);
		
		Namebase object3 = getValue();
		addReference(done, pending, object3);
		
		DomNode object4 = peekReference();
		addReference(done, pending, object4);
		
		DomNode object5 = peekSecondReference();
		addReference(done, pending, object5);
		
		ChildIndexNode object6 = peekIndexReference();
		addReference(done, pending, object6);
		
		DatabaseImpl object7 = getOwnerRaw();
		addReference(done, pending, object7);
		
		DomCatalog object8 = readNodeReferenceRaw();
		addReference(done, pending, object8);
		
		VersionListNode object9 = readReferenceUnchecked();
		addReference(done, pending, object9);
		
		BackLink object10 = readOwnerRefUnchecked();
		addReference(done, pending, object10);
		
		BackLink object11 = readSiblingRefUnchecked();
		addReference(done, pending, object11);
		
		addNonXodObjectReferences(done, pending);
	}
}
