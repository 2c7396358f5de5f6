/*
 * Reads and writes a value-index record kept in one page slot, locating each field by walking past
 * the earlier ones using the header's null flags and packed lengths. create lays out a new record
 * at its exact final size. Each read method resolves the slot, follows one forwarding hop, skips
 * to its field and decodes it; the overridden accessors add an authority check first. Each write
 * method compares the old and new stored sizes, shrinks or enlarges the record at the field's
 * offset, and re-resolves the slot when enlarge reports a move. serializeFields and
 * deserializeFields stream the header and the present fields in stored order, and
 * deserializeFields must call setPageAndSlot before its Direct writers locate the record.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record for a value index, held in one page slot. The header is 3 bytes: byte 0 is the type, byte
 * 1 holds the null flags, byte 2 is set to 0xff. The fields follow in this order: Name and
 * Description (each a packed length plus bytes), the Index and owner references (each a packed
 * relative long), Options (a packed int), then ElementName, AttributeName and ElementURI (each a
 * packed length plus bytes). AttributeURI comes last with no length prefix and runs to the end of
 * the record. A set flag bit marks a string as null, and a null string takes no bytes: 0x40 Name,
 * 0x80 Description, 0x20 ElementName, 0x10 AttributeName, 0x8 ElementURI, 0x4 AttributeURI. Every
 * accessor finds its field by skipping all earlier ones, so this order is part of the stored
 * format.
 */
abstract class AbstractIndexRecord2 extends ElementIndexBase {
    /**
     * This constructor only passes the page and slot on. Each accessor resolves the slot, checks
     * that the record is live and follows any forward on every call, so a slot that has died is
     * reported when it is used, not here.
     */
    AbstractIndexRecord2(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading it. cloneTo uses it to reopen a record on another
     * session's page, and any problem with the slot surfaces only when an accessor resolves it.
     */
    public static ValueIndex forSlot(Page page, int slot) {
		return new ValueIndex(page, slot);
	}

    /**
     * Returns the same kind of object as forSlot for any type value. The type argument is not
     * read, so the stored type byte is whatever create or deserializeFields wrote.
     */
    public static ValueIndex forSlotOfType(Page page, int slot, int type) {
		return new ValueIndex(page, slot);
	}

    /**
     * Allocates a record sized exactly for the given strings and fills it. Allocation uses owner's
     * page id. A null argument sets its field's flag and takes no bytes. Description starts null,
     * and the Index and owner references are left unwritten.
     */
    public static ValueIndex create(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal, String ElementName, String AttributeName,
		                 String ElementURI, String AttributeURI)
	{
		// The owner's session supplies the page size that sets the out-of-line threshold and the
		// allocator used below. The owner's page id is also passed to packBigString as the owner
		// of any out-of-line text.
		Session session = owner.getSession();
        // Running size of the record, starting with the 3-byte header. Example, assuming every
        // packed int fits in one byte: a Name that encodes to 3 bytes, an ElementName of 4 and all
        // other strings null gives 3 + (1 + 3) + 2 + 1 + (1 + 4) = 15.
        int len = 3;
        // Offsets in create are relative to the record start, and start is added only when bytes
        // are written. This one stays at 3 when Name is null; it is then not read, because the
        // null branch writes nothing.
        int offsetNameInternal = 3;
		int lengthNameInternal = 0;
        boolean bigNameInternal = false;
		if (NameInternal != null)
		{
			// The threshold below is compared with the encoded byte length from
			// Page.encodedLength, not with the string's character count. The same value later
			// sizes the inline copy.
			lengthNameInternal = Page.encodedLength(NameInternal);
			// A string whose encoded length exceeds a seventh of the page size goes out of line,
			// and the record then holds only its 8-byte id. With 4096-byte pages the limit is 4096
			// / 7 = 585, so 585 bytes stay inline and 586 are moved out.
			if (lengthNameInternal > session.getPageSize() / 7)
			{
                bigNameInternal = true;
				lengthNameInternal = 8;
			}
			// The prefix records how many bytes the field body takes: the encoded length when the
			// text is inline, or 8 when only the id is kept. offsetNameInternal is then moved past
			// the prefix, so it marks where the text or id begins rather than where the field
			// begins.
			len += packedIntLen(lengthNameInternal);
			offsetNameInternal = len;
			len += lengthNameInternal;
		}
        // One byte each is reserved for the Index and owner references. create writes neither, and
        // the reference writers later take the packed long found there as the old size.
        ++len;
        ++len;
        // There is no Description argument. Flag 0x80 is always set below, so Description takes no
        // bytes and Options directly follows the owner reference.
        int offsetOptionsInternal = len;
		// Options takes the size of its packed form, so a larger value pushes every later field
		// further along. All later offsets are taken from len after this step.
		len += packedIntLen(OptionsInternal);
        // The remaining optional strings repeat Name's pattern. Each one's offsets depend on the
        // sizes of every field before it, so these blocks must stay in the same order as the
        // readers' skip sequence.
        int offsetElementName = len;
		int lengthElementName = 0;
	    boolean bigElementName = false;
		// offsetlengthElementName is where the length prefix goes; offsetElementName is where the
		// text or big-string id begins. Both stay equal to len when ElementName is null.
		int offsetlengthElementName = len;
		if (ElementName != null)
		{
            lengthElementName = Page.encodedLength(ElementName);
            if (lengthElementName > session.getPageSize() / 7)
			{
                bigElementName = true;
                lengthElementName = 8;
		    }
            len += packedIntLen(lengthElementName);
			offsetElementName = len; 
			len += lengthElementName;
		}
        // AttributeName begins where ElementName ended. When ElementName is null nothing was added
        // for it, so AttributeName begins directly after Options.
        int offsetAttributeName = len;
		int lengthAttributeName = 0;
	    boolean bigAttributeName = false;
		int offsetlengthAttributeName = len;
		if (AttributeName != null)
		{
            lengthAttributeName = Page.encodedLength(AttributeName);
            if (lengthAttributeName > session.getPageSize() / 7)
			{
                bigAttributeName = true;
                lengthAttributeName = 8;
		    }
            len += packedIntLen(lengthAttributeName);
			offsetAttributeName = len; 
			len += lengthAttributeName;
		}
        // ElementURI begins after AttributeName and is sized the same way, which keeps the
        // prefixed strings contiguous up to AttributeURI.
        int offsetElementURI = len;
		int lengthElementURI = 0;
	    boolean bigElementURI = false;
		int offsetlengthElementURI = len;
		if (ElementURI != null)
		{
            lengthElementURI = Page.encodedLength(ElementURI);
            if (lengthElementURI > session.getPageSize() / 7)
			{
                bigElementURI = true;
                lengthElementURI = 8;
		    }
            len += packedIntLen(lengthElementURI);
			offsetElementURI = len; 
			len += lengthElementURI;
		}
        // AttributeURI gets no length prefix. Readers take its size as end minus its offset, so
        // the record must be allocated at exactly len bytes.
        int offsetAttributeURI = len;
	    boolean bigAttributeURI = false;
		if (AttributeURI != null)
		{
            // The length is kept local because AttributeURI has no prefix to write. Only len
            // grows, by the encoded length or by 8 for an id.
            int lengthAttributeURI = Page.encodedLength(AttributeURI);
            if (lengthAttributeURI > session.getPageSize() / 7)
			{
                bigAttributeURI = true;
                lengthAttributeURI = 8;
		    }
            len += lengthAttributeURI;
		}
		// allocateObject returns one combined page-and-slot value, which getPageFromPS and
		// getSlotFromPS split apart. The record is placed using the owner's page id.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		// The read-write buffer is needed because every header byte and field byte below is
		// written straight into it.
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		// The unsigned short at the slot's directory offset is the record start. Every offset
		// computed above is added to it.
		final int start = Page.readUnsignedShort(data, offset);
		// The top bit of the type is cleared so that byte 0 never equals the forwarding markers
		// checked by every accessor.
		data[start] = 0;
		data[start] |= (Type & 0x7f) << 0;
		// The flag byte starts at 3, whose bits are none of the string flags used here. Each null
		// string below ORs in its own bit.
		data[start + getFlagOffset(data, start)] = 3;
		// Byte 2 is set to 0xff and no accessor in this class tests it. serializeFields copies it
		// and deserializeFields restores it unchanged.
		data[start + getSecondOffset(data, start)] = (byte)0xff;
		// getFlagOffset returns 1, so each null field ORs its bit into header byte 1. The bits are
		// independent of one another, so the order of these updates does not change the final flag
		// byte.
		if (NameInternal == null)
			data[start + getFlagOffset(data, start)] |= 0x40;
		else
        {
            // Name is the first field, so its length prefix sits directly after the 3-byte header.
            packInt(data, start + 3, lengthNameInternal);
			// For an out-of-line Name the prefix written above holds 8, and the 8-byte id fills
			// the field body.
			if (bigNameInternal)
			{
            	long ownerId = owner.getPageid();					
				long stringId = packBigString(session, ownerId, NameInternal);
				// packBigString allocates storage for the text, so the page buffer is fetched
				// again before the id is written into it. The same re-fetch follows every
				// packBigString and deleteBigString call in this class.
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetNameInternal, stringId);
			}
			else
			{
				// Inline text goes straight after its prefix. lengthNameInternal came from the
				// same Page.encodedLength call, so the prefix and the bytes written describe the
				// same span.
				Page.writeString(data, start + offsetNameInternal, NameInternal);
			}
		}
		// Description is always created null.
		data[start + getFlagOffset(data, start)] |= 0x80;
		// Options is written at the offset fixed during sizing. This works because the record was
		// allocated at its final size and nothing in create resizes it.
		packInt(data, start + offsetOptionsInternal, OptionsInternal);
		if (ElementName == null)
			data[start + getFlagOffset(data, start)] |= 0x20;
		else
		{
			// The prefix goes at offsetlengthElementName, and the text or id goes at
			// offsetElementName just after it. The gap between the two equals
			// packedIntLen(lengthElementName).
			packInt(data, start + offsetlengthElementName, lengthElementName);
			if (bigElementName)
			{
            	long ownerId = owner.getPageid();					
				long stringId = packBigString(session, ownerId, ElementName);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetElementName, stringId);
			}
			else
			{
				Page.writeString(data, start + offsetElementName, ElementName);
			}
		}
		if (AttributeName == null)
			data[start + getFlagOffset(data, start)] |= 0x10;
		else
		{
			// AttributeName is written the same way as ElementName, using the offsets recorded for
			// it during sizing.
			packInt(data, start + offsetlengthAttributeName, lengthAttributeName);
			if (bigAttributeName)
			{
            	long ownerId = owner.getPageid();					
				long stringId = packBigString(session, ownerId, AttributeName);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetAttributeName, stringId);
			}
			else
			{
				Page.writeString(data, start + offsetAttributeName, AttributeName);
			}
		}
		if (ElementURI == null)
			data[start + getFlagOffset(data, start)] |= 0x8;
		else
		{
			// ElementURI uses the same layout as the two names before it: a prefix, then the body.
			packInt(data, start + offsetlengthElementURI, lengthElementURI);
			if (bigElementURI)
			{
            	long ownerId = owner.getPageid();					
				long stringId = packBigString(session, ownerId, ElementURI);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetElementURI, stringId);
			}
			else
			{
				Page.writeString(data, start + offsetElementURI, ElementURI);
			}
		}
		if (AttributeURI == null)
			data[start + getFlagOffset(data, start)] |= 0x4;
		else
		{
			// Only the body is written here: the inline text or the 8-byte id. Either one runs to
			// the record end, because len was not padded.
			if (bigAttributeURI)
			{
            	long ownerId = owner.getPageid();					
				long stringId = packBigString(session, ownerId, AttributeURI);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetAttributeURI, stringId);
			}
			else
			{
				Page.writeString(data, start + offsetAttributeURI, AttributeURI);
			}
		}
		// The returned object refers to the newly allocated slot on the page the bytes were
		// written to.
		return new ValueIndex(page, slot);
	}

    @Override
    DomLibraryChild newDocumentNode()
	{
		// Looks up the page for getOwnerId and wraps slot 0 of that page as a DomLibraryChild.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(page, 0);
	}

	/**
	 * Returns 0, the header position of the type byte that create writes.
	 */
	private static int getFirstOffset(byte[] data, int start)
	{
		return 0;
    }

    /**
     * Returns false for every record, so serializeFields always writes header byte 0.
     */
    private static boolean isFlagZero(byte[] data, int start)
	{
		return false;
    }

    private boolean hasNameFlag()
	{
		return false;
    }

    /**
     * The flag byte is at header offset 1. getSecondOffset (2) is the byte create sets to 0xff,
     * and getHeaderLength (3) is where the fields begin.
     */
    private static int getFlagOffset(byte[] data, int start)
	{
		return 1;
    }

    /**
     * Always false, so each "!isNullRef(...) &&" guard reduces to the flag test that follows it.
     */
    private static boolean isNullRef(byte[] data, int start)
	{
		return false;
    }

    /**
     * Returns false, so in every writer the block that re-resolves the slot for a null field is
     * skipped. The slot resolved at method entry is used instead.
     */
    private boolean hasPendingRef()
    {
        return false;
    }

	private static int getSecondOffset(byte[] data, int start)
	{
		return 2;
    }

    /**
     * Returns false for every record, so serializeFields always writes header byte 2.
     */
    private static boolean isFlagSet(byte[] data, int start)
	{
		return false;
    }

    private boolean hasPendingBig()
	{
		return false;
    }

	private static int getHeaderLength(byte[] data, int start)
	{
		return 3;
    }

	/**
	 * Reads Name, the first field after the header. Returns null when flag 0x40 is set.
	 */
	private String readName()
	{
		// Every reader in this class calls checkInterrupt before touching a page. The writers and
		// the serialization methods do not call it.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		// A read-only buffer is enough here. The writers fetch the read-write buffer because they
		// may change the flags and the record size.
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		// getOffset locates the slot's directory entry. The unsigned short there is the record
		// start and the one two bytes below it is the record end, so the record occupies the bytes
		// from start up to end.
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		// An empty or inverted range means the slot no longer holds a record. The exception names
		// the class, the page id and the slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		// A first byte of -128 or -127 marks a forwarded record. With -128 the target follows as a
		// packed relative long at start + 1; with -127 it comes from getForwardedOid. create
		// stores the type as Type & 0x7f, so a live record's first byte is never negative and
		// cannot be taken for either marker. Only one hop is followed, so the target slot must
		// hold the record itself.
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// With assertions enabled, the target slot is checked against the unsigned short at
			// page offset 27.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Both guards must pass before anything is decoded. With flag 0x40 set, the method returns
		// null without reading any field bytes.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
		{
			int fs = start; 
			fs += getHeaderLength(data, start);
			assert fs < end;
            // The prefix is unpacked, then its own size is recomputed from the value. Example: a
            // stored length of 5 packed into one byte puts the text at start + 4 and stringend at
            // start + 9.
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			// A field whose first byte is 0 and whose length is non-zero holds an 8-byte
			// big-string id, not text. Inline text therefore must never start with a zero byte. An
			// empty string has length 0 and is decoded as empty without the id branch.
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			// decodeString converts the bytes from fs up to stringend. With length 0 that range is
			// empty and an empty string results.
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	/**
	 * The overridden accessors check authority first; the Direct variants skip that check for
	 * deserialization and reference walking.
	 */
	@Override
	String fetchName()
	{
		// The authority check runs before readName resolves the slot; readName itself makes no
		// such check.
		checkReadAuthority();
		return readName();
	}

    private String readNameDirect()
	{
		return readName();
    }

    /**
     * Rewrites Name in place, growing or shrinking the record by the difference between old and
     * new stored size. Null sets flag 0x40 and removes the field's bytes. A long value is kept out
     * of line: an existing big-string id is reused, and it is deleted when the new value fits
     * inline.
     */
    private void writeName(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        // The read-write buffer is taken first because the flag byte, the field bytes and the
        // record size may all change.
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        // A forward is followed as in the readers. Flag changes and resizes then apply to the
        // record that holds the data, and slot names that record's slot when shrinkObject and
        // enlarge are called.
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // These three start at zero. fo 0 later signals that no existing field was found, and
        // wasBigString 0 signals that there is no out-of-line value to reuse or free.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // oldlen covers the length prefix plus the stored bytes, so a resize at fo spans the whole
        // field. It stays 0 while the field is null.
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // Example: a stored length of 6 with a one-byte prefix gives oldlen 7, so removing the
            // field shrinks the record by 7 bytes at fo.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // An existing out-of-line value is remembered so that its storage can be reused or
            // freed below.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            // The field is null now. Its bit is cleared before the bytes are inserted below; a
            // null value sets it again straight after.
            data[start + getFlagOffset(data, start)] &= ~0x40;
        }
        // For null, any out-of-line value is freed first, then the flag is set and the old bytes
        // are removed. With oldlen 0 the field was already absent and the record keeps its size.
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            // fo is still 0 only when the field was null. The new field then goes where the next
            // field would begin, right after the preceding ones.
            if (fo == 0)
            {
                // Name is the first field, so a new Name goes directly after the header.
                int fs = start;
                fs += getHeaderLength(data, start);
                fo = fs;
            }
            // The new size follows create's rule. Example with 8192-byte pages: the cut-off is
            // 8192 / 7 = 1170, so a 1170-byte value stays inline and a 1171-byte value is stored
            // as an 8-byte id.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            // len becomes the whole field size, prefix included, so it can be compared directly
            // with oldlen. Example: an 11-byte old field replaced by a 4-byte value with a
            // one-byte prefix gives len 5, and the record shrinks by 6 at fo.
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized only by the size difference; an equal size is overwritten in
            // place.
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                // When enlarge returns true the record's location is taken to have changed. Page,
                // slot and start are therefore resolved again from this object's own slot,
                // including any forward, and fo is rebased by its offset from the old start.
                // Keeping the old array or fo would write into stale bytes.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // The length prefix goes first. For an out-of-line value it is 8, the size of the id.
            packInt(data, fo, stringlength);
            // fo now points at the body, where the text or the id goes.
            fo += stringlengthlength;
            if (bigString)
            {
                // repackBigString keeps the existing id, so the 8 id bytes in the record stay as
                // they are; only the length prefix (8) was rewritten above.
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    // With no earlier id, a new out-of-line string is allocated. The buffer is
                    // fetched again from slotpage before the id is written after the prefix.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                // The value now fits inline, so the old out-of-line string is freed before the
                // text is written over its id.
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    void storeName(String value)
	{
		// The write-authority check comes before writeName, which makes no check of its own.
		// deserializeFields calls writeNameDirect instead.
		checkWriteAuthority();
		writeName(value);
	}

    /**
     * Skips the authority check. deserializeFields calls it while rebuilding a record, after
     * setPageAndSlot has bound this object to the new slot.
     */
    private void writeNameDirect(String value)
    {
        writeName(value);
    }

    /**
	 * Accessors for the 'Description' field.
     */
	private String readDescription()
	{
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// create sets flag 0x80, so a newly created record returns null here until
		// writeDescription stores a value.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
		{
			// Description follows Name. When Name is present, its prefix and bytes are skipped.
			// Example: a 3-byte Name with a one-byte prefix puts Description at start + 7.
			int fs = start; 
			fs += getHeaderLength(data, start);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			assert fs < end;
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	@Override
	public String getDescription()
	{
		checkReadAuthority();
		return readDescription();
	}

    private String readDescriptionDirect()
	{
		return readDescription();
    }

    /**
     * Same scheme as writeName for Description (flag 0x80). Its position depends on whether Name
     * is present.
     */
    private void writeDescription(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            // fo marks the start of Description's prefix, found by skipping Name when it is
            // present. Offsets are recomputed on every call, so when Name's size changes later,
            // Description moves without any stored offset going stale.
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            // Only bit 0x80 is cleared. Name's bit 0x40 is left as it is, so the position walk
            // below still skips Name correctly.
            data[start + getFlagOffset(data, start)] &= ~0x80;
        }
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x80;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            // When Description was null, its position is right after Name, where the Index
            // reference currently begins. enlarge then opens the gap there, ahead of Index.
            if (fo == 0)
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // A false result from enlarge is taken to mean the record did not move, so data, start
            // and fo are used unchanged; only a true result triggers the re-resolution below.
            // Example: a null Description set to a 3-byte value gives oldlen 0 and len 4, so 4
            // bytes are inserted at fo.
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setDescription(String value)
	{
		// The write-authority check runs before writeDescription resizes and rewrites the field.
		checkWriteAuthority();
		writeDescription(value);
	}

    private void writeDescriptionDirect(String value)
    {
        writeDescription(value);
    }

    /**
	 * Accessors for the 'Index' field.
     */
	private IndexBase readIndexAtZero()
	{
		// Uses lock type 0, the same type that loadIndexBase and readIndexDirect receive through
		// this method.
		return readIndex(0);
	}

	/**
	 * Reads the Index reference, a packed long after Name and Description. It is stored relative
	 * to this record's own page-and-slot, and 0 means null.
	 */
	private IndexBase readIndex(int lockType)
	{
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Index follows Name and Description. Each of those is skipped, prefix plus body, only
		// when its flag shows it is present.
		int fs = start; 
		fs += getHeaderLength(data, start);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		assert fs < end;
        // The whole packed long is decoded, and 0 is returned as null before any page is looked
        // up.
        long encoded = unpackLong(data, fs);
		if (encoded == 0L)
			return null;
		// getRelDiff turns the stored form back into a signed difference, which is added to this
		// object's own page-and-slot. writeIndex produced the stored form with getAbsDiff from the
		// same base.
		long diff = getRelDiff(encoded);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The target page is locked with the requested type before the IndexBase is built.
		// loadIndexBase asks for 0 and loadSerialIndexBase for 2.
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage, idslot);
	}

    @Override
    public IndexBase loadIndexBase()
	{
		checkReadAuthority();
		return readIndexAtZero();
	}

    private IndexBase readIndexDirect()
	{
		return readIndexAtZero();
    }

	@Override
	IndexBase loadSerialIndexBase()
	{
		// No read-authority check is made here, and the target page is locked with type 2.
		return readIndex(2);
	}

    private void writeIndex(IndexBase value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        int fo = fs;
        assert fo < end;
        // oldlen is the byte count of the packed long now stored, which may differ from the size
        // of the new encoding.
        int oldlen = packedLongLen(data, fo);
        long encoded;
        if (value == null)
            encoded = 0L;
        else
        {
            // The reference is stored as the difference from this record's own page-and-slot. A
            // zero difference would name this record itself and is asserted against, since encoded
            // 0 reads back as null.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            // getAbsDiff converts the signed difference into the stored form that readIndex
            // reverses with getRelDiff. The packed size of that form decides the new field size.
            encoded = getAbsDiff(diff);
        }
        // The packed size depends on the value, so the field may shrink or grow. Null packs as 0.
        int len = packedLongLen(encoded);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
                long refps;
                if (data[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            fo = start + relative;
        }
        // Packing happens after any resize, so the new encoding fills exactly len bytes at fo and
        // the following fields stay aligned.
        packLong(data, fo, encoded);
    }

    @Override
    void assignIndexBase(IndexBase value)
	{
		// Write authority is checked before writeIndex resizes and rewrites the reference.
		checkWriteAuthority();
		writeIndex(value);
	}

    private void writeIndexDirect(IndexBase value)
    {
        writeIndex(value);
    }

    /**
	 * Accessors for the 'OwnerElement' field.
     */
	private DomLibraryChild readOwnerElement()
	{
		// Owner reference, the packed long after the Index reference. It uses the same relative
		// encoding, with 0 meaning null.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start; 
		fs += getHeaderLength(data, start);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		// The Index reference is present in every record, even when it holds 0 for null, so it is
		// skipped by its packed size without a flag check.
		fs += packedLongLen(data, fs);
		assert fs < end;
        long encoded = unpackLong(data, fs);
		if (encoded == 0L)
			return null;
		long diff = getRelDiff(encoded);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// Unlike readIndex, this method takes no lock on the target page before the object is
		// built.
		return DomLibraryChild.newDomLibraryChild(idpage, idslot);
	}

    @Override
    public DomLibraryChild getOwnerDocument()
	{
		checkReadAuthority();
		return readOwnerElement();
	}

    private DomLibraryChild readOwnerElementDirect()
	{
		return readOwnerElement();
    }

    private void writeOwnerElement(DomLibraryChild value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The owner field sits after the Index reference, so its offset depends on the Index's
        // packed size. Writing a new Index can move this field.
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(data, fo);
        long encoded;
        if (value == null)
            encoded = 0L;
        else
        {
            // The difference is taken between the target's page-and-slot and this object's own,
            // the same base that readOwnerElement adds it back to.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
                long refps;
                if (data[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, encoded);
    }

	@Override
	void attach(DomLibraryChild value)
	{
		checkWriteAuthority();
		writeOwnerElement(value);
	}

    private void writeOwnerElementDirect(DomLibraryChild value)
    {
        writeOwnerElement(value);
    }

    /**
	 * Accessors for the 'Options' field.
     */
	 private int readNumber()
	{
		// Options is a packed int after both references. It has no null flag and is always
		// present.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start; 
		fs += getHeaderLength(data, start);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		// Both references are stepped over by their packed sizes before Options is unpacked.
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		assert fs < end;
		// Options has no null case, and the packed int is returned as stored.
		return unpackInt(data, fs);
	}

	@Override
	int getRawOptions()
	{
		checkReadAuthority();
		return readNumber();
	}

	private int readNumberDirect()
	{
		return readNumber();
    }

    private void writeNumber(int value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        // The old and new packed sizes decide whether the record shrinks, grows or is overwritten
        // in place.
        int oldlen = packedIntLen(data, fo);
        // Example, supposing small values pack into one byte and larger ones into more: changing
        // Options from 5 to a value that needs two bytes enlarges the record by one byte at fo
        // before the new value is packed.
        int len = packedIntLen(value);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
                long refps;
                if (data[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            fo = start + relative;
        }
        // The value is packed after the resize, so it exactly fills the len bytes now at fo.
        packInt(data, fo, value);
    }

    @Override
    void setRawOptions(int value)
	{
		checkWriteAuthority();
		writeNumber(value);
	}

    private void writeNumberDirect(int value)
    {
        writeNumber(value);
    }

	/**
	 * Accessors for the 'ElementName' field.
     */
	private String readElementName()
	{
		// ElementName follows Options. Returns null when flag 0x20 is set.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// The presence check comes first. The walk past Name, Description, both references and
		// Options runs only when a value is stored.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
		{
			int fs = start; 
			fs += getHeaderLength(data, start);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			// Options is skipped by the size of its packed form.
			fs += packedIntLen(data, fs);
			assert fs < end;
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	@Override
	public String getElementName()
	{
		checkReadAuthority();
		return readElementName();
	}

    private String readElementNameDirect()
	{
		return readElementName();
    }

    /**
     * Same scheme as writeName for ElementName (flag 0x20). Its offset depends on Name and
     * Description being present and on the packed sizes of both references and Options.
     */
    private void writeElementName(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            // Index, owner and Options are always present, so only their packed sizes are needed
            // to step over them.
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            // fo marks the start of ElementName's prefix, and oldlen below covers the prefix plus
            // the body.
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            // Only bit 0x20 is cleared, so the walk below still follows the Name and Description
            // flags.
            data[start + getFlagOffset(data, start)] &= ~0x20;
        }
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            // With no existing field, the new one goes right after Options, where AttributeName or
            // the fields after it currently start.
            if (fo == 0)
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void setElementName(String value)
	{
		// This private wrapper writes the value only after checkWriteAuthority.
		checkWriteAuthority();
		writeElementName(value);
	}

    private void writeElementNameDirect(String value)
    {
        writeElementName(value);
    }

	/**
	 * Accessors for the 'AttributeName' field.
     */
	private String readAttributeName()
	{
		// AttributeName follows ElementName. Returns null when flag 0x10 is set.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// AttributeName is decoded only when flag 0x10 is clear. Whether ElementName's bytes are
		// skipped is decided below, after Options.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
		{
			int fs = start; 
			fs += getHeaderLength(data, start);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			// ElementName is skipped only when present.
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			assert fs < end;
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	@Override
	public String getAttributeName()
	{
		checkReadAuthority();
		return readAttributeName();
	}

    private String readAttributeNameDirect()
	{
		return readAttributeName();
    }

    /**
     * Same scheme as writeName for AttributeName (flag 0x10).
     */
    private void writeAttributeName(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            // ElementName is skipped only when present, so setting or clearing it moves
            // AttributeName's position.
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            data[start + getFlagOffset(data, start)] &= ~0x10;
        }
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x10;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                // A new AttributeName is inserted directly after ElementName, or directly after
                // Options when ElementName is null.
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void setAttributeName(String value)
	{
		checkWriteAuthority();
		writeAttributeName(value);
	}

    private void writeAttributeNameDirect(String value)
    {
        writeAttributeName(value);
    }

	/**
	 * Accessors for the 'ElementURI' field.
     */
	private String readElementURI()
	{
		// ElementURI follows AttributeName. Returns null when flag 0x8 is set.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Every field before ElementURI is walked, with the optional strings skipped according to
		// their flags.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
		{
			int fs = start; 
			fs += getHeaderLength(data, start);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			assert fs < end;
            int stringlength = unpackInt(data, fs);
            fs += packedIntLen(stringlength);
            int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	@Override
	public String getElementURI()
	{
		checkReadAuthority();
		return readElementURI();
	}

    private String readElementURIDirect()
	{
		return readElementURI();
    }

    /**
     * Same scheme as writeName for ElementURI (flag 0x8).
     */
    private void writeElementURI(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            // AttributeName is the last field stepped over before ElementURI's own prefix.
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            data[start + getFlagOffset(data, start)] &= ~0x8;
        }
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x8;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                // A new ElementURI goes after AttributeName, ahead of any AttributeURI bytes.
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void setElementURI(String value)
	{
		checkWriteAuthority();
		writeElementURI(value);
	}

    private void writeElementURIDirect(String value)
    {
        writeElementURI(value);
    }

	/**
	 * Accessors for the 'AttributeURI' field, which runs to the end of the record.
     */
	private String readAttributeURI()
	{
		// AttributeURI is the last field. Returns null when flag 0x4 is set.
		checkInterrupt();
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x4) == 0)
		{
			int fs = start; 
			fs += getHeaderLength(data, start);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedLongLen(data, fs);
			fs += packedIntLen(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
				fs += packedIntLen(data, fs) + unpackInt(data, fs);
			// AttributeURI has no length prefix; its value runs from fs to end. An out-of-line id
			// is recognised as exactly 8 remaining bytes starting with 0.
			int stringend = end;
			assert fs <= end;
			assert stringend <= end;
			// Inline text is taken as every byte from fs to end, so any change to the record end
			// changes this value.
			if (data[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = getBigStringId(data, fs);
				return unpackBigString(getSession(), stringId);
			}
			return Page.decodeString(data, fs, stringend);
		}
		return null;
    }

	@Override
	public String getAttributeURI()
	{
		checkReadAuthority();
		return readAttributeURI();
	}

    private String readAttributeURIDirect()
	{
		return readAttributeURI();
    }

    /**
     * Like the other string writers, except that no length prefix is read or written. The field's
     * size is whatever lies between its offset and the record end.
     */
    private void writeAttributeURI(String value)
    {
        Page slotpage;
        byte[] data;
        int slot;
        int start;
        int end;
        int offset;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x4) == 0)
        {
            int fs = start;
            fs += getHeaderLength(data, start);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fo = fs;
            // This field extends to the record end, so its old size is end - fo and no length
            // prefix is counted.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // An old id is recognised by exactly 8 remaining bytes with a zero first byte. It is
            // kept so that it can be reused or freed below.
            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        else
        {
            if (hasPendingRef())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            data[start + getFlagOffset(data, start)] &= ~0x4;
        }
        if (value == null)
        {
            if (wasBigString != 0L)
            {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            data[start + getFlagOffset(data, start)] |= 0x4;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += getHeaderLength(data, start);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                // A new AttributeURI starts after ElementURI, which puts it at the current record
                // end.
                if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 7)
            {
                bigString = true;
                len = 8;
            }
            // len is just the encoded text, or 8 for an id. No prefix is written for this field.
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                        getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127)
                {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // No prefix is written. fo already points at the first body byte, and the body runs to
            // the new record end.
            if (bigString)
            {
                if (wasBigString != 0L)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0L)
                {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void setAttributeURI(String value)
	{
		checkWriteAuthority();
		writeAttributeURI(value);
	}

    private void writeAttributeURIDirect(String value)
    {
        writeAttributeURI(value);
    }

	/**
	 * Frees every out-of-line string this record refers to, walking the fields in stored order.
	 * Each present field is inspected before fs moves past it. Index, owner and Options are
	 * stepped over by size. The record's own bytes are not changed.
	 */
	@Override
	protected void deleteAnyBigStrings()
	{
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		int stringstart;
		int stringlength;
		slotpage = getPage();
		// The buffer is read-only; deleteBigString frees each id without rewriting this record's
		// bytes.
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Walking starts right after the 3-byte header, where Name would be.
		int fs = start + getHeaderLength(data, start);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
		{
			stringstart = fs;
			assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			// Only an out-of-line value, an 8-byte body whose first byte is 0, has storage to
			// free. Inline text needs nothing.
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		// fs moves past Name only after its id has been read.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
		{
			stringstart = fs;
			assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		// Index, owner and Options hold no out-of-line storage and are stepped over by their
		// packed sizes.
		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
		{
			stringstart = fs;
			assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		// Each string is skipped only after its check, which keeps fs on the next field's prefix.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
		{
			stringstart = fs;
			assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
		{
			stringstart = fs;
			assert fs < end;
            stringlength = unpackInt(data, fs);
            stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x4) == 0)
		{
			stringstart = fs;
			// AttributeURI has no prefix; its size is what remains up to end.
			stringlength = end - stringstart;
			assert stringstart <= end;
			// An AttributeURI id is found the same way as in readAttributeURI and freed. Inline
			// text is left as it is.
			if (data[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * The clone is the same page id and slot opened in the target session; the record is not
	 * copied.
	 */
	public ValueIndex cloneTo(Session session)
	{
		Page origPage = getPage();
        // The page is flushed first so that the page fetched through the other session reflects
        // this session's bytes.
        origPage.flush();
    	// The clone is opened on the page with the same id in the target session, and forSlot
    	// wraps the same slot number.
    	Page clonePage = session.getPage(origPage.getPageId());
		return forSlot(clonePage, getSlot());
    }

	/**
	 * Writes the three header bytes as they stand, then each present string as UTF-8, with
	 * out-of-line strings expanded through serializeBigString, and Options in packed form. The
	 * Index and owner references are not written.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
		throws IOException
	{
		Page slotpage;
		byte[] data;
		int slot;
		int start;
		int end;
		int offset;
		slotpage = getPage();
		data = slotpage.getDataReadOnly();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + 
				getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127)
		{
            long refps;
			if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// fs walks the record in step with the bytes written, beginning at the type byte.
		int fs = start; 
		// isFlagZero, isNullRef and isFlagSet all return false, so all three header bytes are
		// always written. deserializeFields reads exactly three back.
		if (!isFlagZero(data, start))
		{
			int value = data[fs];
			serializer.writeByte((byte)value);
			++fs;
		}
		if (!isNullRef(data, start))
		{
			int value = data[fs];
			serializer.writeByte((byte)value);
			++fs;
		}
		if (!isFlagSet(data, start))
		{
			int value = data[fs];
			serializer.writeByte((byte)value);
			++fs;
		}
		// Name's body is written with writeUtf8Bytes, or expanded from its big string, and
		// deserializeFields reads it back with readString.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x40) == 0)
		{
			assert fs < end;
            int len = unpackInt(data, fs);
			fs += packedIntLen(len);
			assert fs <= end;
			if (data[fs] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			// fs moves by the stored body size, which is 8 for an id. The walk therefore stays on
			// the record layout whether or not the string was expanded.
			fs += len;
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x80) == 0)
		{
			assert fs < end;
            int len = unpackInt(data, fs);
			fs += packedIntLen(len);
			assert fs <= end;
			if (data[fs] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}
        // The Index and owner references are stepped over without being written.
        long encoded = unpackLong(data, fs);
		fs += packedLongLen(encoded);
        long encoded1 = unpackLong(data, fs);
		fs += packedLongLen(encoded1);
		assert fs < end;
        // Options is copied as its raw packed bytes. deserializeFields reads it back with readInt,
        // so that call must accept this packed form.
        int len = packedIntLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		fs += len;
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x20) == 0)
		{
			assert fs < end;
            int len1 = unpackInt(data, fs);
			fs += packedIntLen(len1);
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len1);
			}
			fs += len1;
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x10) == 0)
		{
			assert fs < end;
            int len1 = unpackInt(data, fs);
			fs += packedIntLen(len1);
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len1);
			}
			fs += len1;
		}
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x8) == 0)
		{
			assert fs < end;
            int len1 = unpackInt(data, fs);
			fs += packedIntLen(len1);
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len1);
			}
			fs += len1;
		}
		// AttributeURI runs to end with no prefix.
		if (!isNullRef(data, start) && (data[start + getFlagOffset(data, start)] & 0x4) == 0)
		{
            // The body size is whatever remains up to end, because no field follows this one.
            int len1 = end - fs;
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			}
			else
			{
				serializer.writeUtf8Bytes(data, fs, len1);
			}
		}
        // serializePostProcess runs after every field has been written, and the incoming frame is
        // returned as it came.
        serializePostProcess(serializer);
        return stack;
    }

	/**
	 * Rebuilds a record from the stream in the order serializeFields writes it. The three header
	 * bytes come first, and their null flags decide which fields are read.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
		throws IOException
	{
		// flags keeps the three header bytes, and bytepos maps each header position to its index,
		// so flags[bytepos[1]] is the null-flag byte.
		byte flags[] = new byte[3];
		int bytepos[] = new int[3];
		byte firstByte = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = firstByte;
		byte secondByte = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = secondByte;
		byte thirdByte = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = thirdByte;
		Session session = deserializer.getSession();
		// minimal initial size; the field writers below enlarge the object as needed
		int len = 3;
        // One byte is reserved for each present length-prefixed string and one each for the Index,
        // owner and Options positions; AttributeURI gets none because it has no prefix. The
        // writers below read whatever sits at each position as the old value's size, so every
        // placeholder must decode as a one-byte empty value for the resize arithmetic to hold.
        if ((flags[bytepos[1]] & 0x40) == 0)
			++len;
        if ((flags[bytepos[1]] & 0x80) == 0)
			++len;
		++len;
		++len;
		++len;
        if ((flags[bytepos[1]] & 0x20) == 0)
			++len;
        if ((flags[bytepos[1]] & 0x10) == 0)
			++len;
        if ((flags[bytepos[1]] & 0x8) == 0)
			++len;
		// The record is placed on the page id of the deserializer's current owner, just as create
		// places a record on its owner's page.
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The three header bytes are copied verbatim, so the type and null flags match the
		// serialized record before any field is written.
		for (int i = 0; i < 3; ++i)
			data[start + i] = flags[i];
		// This must come before the writers below, because they locate the record through getPage
		// and getSlot.
		setPageAndSlot(page, slot);
		// The header's null flags are already in place, so only present fields are written. The
		// Direct writers skip the write-authority check. The read order here must match the order
		// serializeFields writes.
		if ((flags[bytepos[1]] & 0x40) == 0)
		{
			String value = deserializer.readString();
			writeNameDirect(value);
		}
		if ((flags[bytepos[1]] & 0x80) == 0)
		{
			String value = deserializer.readString();
			writeDescriptionDirect(value);
		}
		{
			// Options is read for every record, matching serializeFields, which writes it without
			// a flag check.
			int value = deserializer.readInt();
			writeNumberDirect(value);
		}
		if ((flags[bytepos[1]] & 0x20) == 0)
		{
			String value = deserializer.readString();
			writeElementNameDirect(value);
		}
		if ((flags[bytepos[1]] & 0x10) == 0)
		{
			String value = deserializer.readString();
			writeAttributeNameDirect(value);
		}
		if ((flags[bytepos[1]] & 0x8) == 0)
		{
			String value = deserializer.readString();
			writeElementURIDirect(value);
		}
		if ((flags[bytepos[1]] & 0x4) == 0)
		{
			String value = deserializer.readString();
			writeAttributeURIDirect(value);
		}
	    // deserializePostProcess runs after all fields are stored, and the incoming step is
	    // returned unchanged.
	    deserializePostProcess(deserializer);
	    return stack;
    }

    /**
     * Reports the Index and owner references, read through the Direct readers without the
     * read-authority check.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
		{
			// A null Index reference is passed to addReference exactly as readIndexDirect returns
			// it; that read uses lock type 0.
			IndexBase object = readIndexDirect();
			addReference(seen, objectsToProcess, object);
		}
		{
			DomLibraryChild object = readOwnerElementDirect();
			addReference(seen, objectsToProcess, object);
		}
		// References other than the two stored fields are added by addNonXodObjectReferences.
		addNonXodObjectReferences(seen, objectsToProcess);
    }

	@Override
	public StoredObject cloneObjectTo(Session session)
	{
		// Delegates to cloneTo, so the result shares this record's page id and slot in the other
		// session.
		return cloneTo(session);
	}

}
