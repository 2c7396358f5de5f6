package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.AbstractSegment;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

/***************************************************************************
 * Description: stored DOM node with getters and setters for its stored fields,
 * plus inner steps for deserializing such nodes.
 ***************************************************************************/
abstract class StoredNode2 extends NodeBase {

	//   storage layout (stored fields)
	//        0      : guard, flags and segment id bytes
	//        3 lng  : id
	//          int  : options
	//          str  : name (absent if flag 0x40 is set)
	//          str  : description (absent if flag 0x20 is set)

	private class IdFrame extends DeserializeStep
	{
		private final ChildIndexNode 	index;
		private final byte[] 			flags;

		IdFrame(ChildIndexNode value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.index 	= value;
			this.flags	= flags;
		}

		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
									throws IOException
		{			
			if (index!=null)	setOwnerLinkRaw(index);
			
			// Fields are read in stored order, so each read must come after the previous one.
			long value	= deserializer.readLong();
			setLongField(value);
			
			// The string is present in the stream only when flag bit 0x10 is clear.
			if ((flags[1]&0x10)==0) {
				String 	    value2	= deserializer.readString();
				storeStringValue(value2);
			}
			
			// A type byte of -128 means no value object follows, so only the BigValueStage is
			// queued.
			int type = deserializer.readByte();
			if (type==-128)
				stack = new BigValueStage(null, flags, stack);
			else {
				VersionListNode value3  = VersionListNode.forSlotTyped(null, 0, type);
				stack = new BigValueStage(value3, flags, stack  );
				// This step is pushed after the BigValueStage, so it sits above it on the returned
				// stack.
				stack = new DeserializeObjectStep(value3, stack);
			}
			return stack;
		}
	}
	
	/**
	 * Final deserialization step: writes the back link, reads the optional string, then the
	 * post-process and owner fields.
	 */
	private class FinishStep extends DeserializeStep
	{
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

			// The string is present in the stream only when flag bit 0x80 is clear.
			if ((flags[1]&0x80)==0) {
				String 	    value2	= deserializer.readString();
				writeStringUnchecked(value2);
			}

			deserializePostProcess(deserializer);
			deserializeOwnerFields (deserializer);
			// The owner is popped last, after every read that runs while this node is the owner.
			deserializer.popOwner();
			return stack;
		}
	}

	StoredNode2(Page page, int slot) 
	{ 
		super(page, slot); 
	}

	public static NodeHandle2 forSlot(Page page, int slot)
	{
		return new NodeHandle2(page, slot);
	}

	public static NodeHandle2 forSlotTyped(Page page, int slot, int type)
	{
		return new NodeHandle2(page, slot);
	}

	/**
	 * Builds a fresh record in slot 0 of a new page. len starts at 3 for the guard, flags and
	 * segment id bytes, then adds the packed lengths of the id and options.
	 */
	public static NodeHandle2 create(AbstractSegment segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) { 
		Session session = segment.getSession();
		int len = 3;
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
		// Temporary nodes get page type 1, all others page type 3.
		final int pagetype = temporary ? 1 : 3;
		final Page page = session.getFreePage(segment, pagetype);
		final int slot = 0;
		byte[] data = initializeOwnerPage(page, len, 3);
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// The guard byte holds Type in bits 6-7 and NodeType in bits 0-5. Higher bits of either
		// value are dropped by the masks.
		data[start] |= (Type & 0x3) << 6;		// type
		data[start] |= (NodeType & 0x3F) << 0;	// node type
		data[start+1]=0;                        // flags
		data[start+2]=-1;                       // segment id
		packLong(data, start+offsetIdInternal, IdInternal);
		packInt(data, start+offsetOptions, Options);
		// mark the optional fields as not present
		data[start+1] |= 0x40;
		data[start+1] |= 0x20;
		data[start+1] |= 8;
		data[start+1] |= 4;
		data[start+1] |= 0x10;
		data[start+1] |= 2;
		data[start+1] |= 1;
		data[start+1] |= 0x80; 
		return new NodeHandle2(page, slot);
	}

	/**
	 * Reads the packed id that follows the three header bytes. checkInterrupt runs before any page
	 * access.
	 */
	private long readIdInternal() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, (offset-2));
		// A record whose end is not after its start is an error 104, naming the class, page id and
		// slot.
		if (end<=start) throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
		// A guard of -128 holds a packed relative page-and-slot difference at start+1. A guard of
		// -127 uses the forwarded oid. Either way, exactly one hop is taken to the real record.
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
		assert fs<end;
		return unpackLong(data, fs);
	}

	@Override
	protected long getIdInternal() {
		return readIdInternal();
	}

	@Override
	protected void setIdInternal(long value) {
		checkWriteAuthority();
		writeIdInternal(value);
	}

	/**
	 * Resizes the id field in place when its packed length changes. For example, going from a
	 * 2-byte to a 4-byte packing enlarges the record by 2 bytes at fo.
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
		if (len<oldlen) { // shrink 
			shrinkObject(data, slot, fo, oldlen-len);
		}
		else if (len>oldlen) { // enlarge 
			// When enlarge returns true the record has moved. Page, slot and start are looked up
			// again, and fo is rebuilt from its offset relative to the old start.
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
		packLong(data, fo, value);
	}

	@Override
	protected void setIdInternalUnchecked(long value) {
		writeIdInternal(value);
	}

	/**
	 * Options follow the id, so their position depends on the packed length of the id that is
	 * stored.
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
	 * Checks read authority. The unchecked variant reads the same field without it.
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
	 * Same shrink, enlarge and relocate sequence as writeIdInternal, applied to the packed options
	 * field.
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
	 * Returns null when flag 0x40 marks the name as absent. Otherwise the field is a packed length
	 * followed by that many bytes.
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
		// A zero first byte with a nonzero length marks a big string. Its 8 bytes hold an id into
		// separate storage rather than the text itself.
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

	@Override
	protected String getNameInternal() {
		return readNameInternal();
	}

	/**
	 * Rewrites the name. A null value marks it absent and removes its bytes. Moving between inline
	 * and big-string form creates, reuses or deletes the external string.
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
		// When the name was absent, clearing the flag leaves oldlen 0 and fo 0, so the whole field
		// is inserted below.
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
			// The old big-string id is kept so that it can be reused or deleted once the new form
			// is known.
			if (data[stringstart]==0 && stringlength>0) { // big-string
				assert stringlength==8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		if (value==null) {
			data[start+1] |= 0x40;
			if (oldlen!=0) shrinkObject(data, slot, fo, oldlen);
		}
		else {
			// fo is 0 only when no old field was located. A real offset is always at least 3, past
			// the header bytes.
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
			// Text longer than a fifth of the page size is stored as an 8-byte big-string id. With
			// a 4096-byte page, any value over 819 bytes goes out of line.
			if (len>getPageSize()/5)	{bigString=true; stringlength=8; len=8;}
			else		stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			// The length compared with oldlen includes the packed length prefix, so a change in
			// prefix size also resizes the record.
			len += stringlengthlength;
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
			// The length prefix is written before the payload, and fo is then moved past it.
			packInt(data, fo, stringlength);
			fo += stringlengthlength;
			if (bigString) { // big-string
				// An existing big string is repacked in place, so the stored 8-byte id stays the
				// same.
				if (wasBigString!=0) repackBigString(getSession(), getOwnerId(), wasBigString, value);
				else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The buffer is fetched again here rather than using data, so the id goes into
					// the current page bytes after packBigString.
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			}
			else {
				// After the old big string is deleted, data is fetched again before the inline
				// bytes are written.
				if (wasBigString!=0) { deleteBigString(getSession(), getOwnerId(), wasBigString);	data = slotpage.getDataReadWrite(); }
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	protected void setNameInternal(String value) {
		checkWriteAuthority();
		writeNameInternal(value);
	}

	private void setNameInternalUnchecked(String value) {
		writeNameInternal(value);
	}

	/**
	 * Returns null when flag 0x20 marks the description as absent. It is stored after the name, in
	 * the same length-prefixed form.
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
		// The name field occupies bytes only when flag 0x40 is clear, so it is skipped only in
		// that case.
		if  ((data[start+1]&0x40)==0) 
			fs=fs+packedIntLen(data,fs)+unpackInt(data,fs); // skip name field
		assert fs<end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend    = fs + stringlength;
		assert fs<=end;
		assert stringend<=end;
		if (data[fs]==0 && stringend>fs) { // big-string
			assert stringend-fs==8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	/**
	 * Unlike getNameInternal, this getter checks read authority first.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}

}
