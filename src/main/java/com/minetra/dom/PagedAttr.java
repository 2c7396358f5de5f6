/*
 * Stores DOM attributes as variable-length records in page slots and reads or writes each field
 * straight in the page bytes. A record holds two flag bytes, a packed value reference, an optional
 * attribute reference, the local name code, then the optional namespace URI, prefix, primitive
 * type, type name and extra codes, and last the inline strings or an 8-byte big string list id.
 * Each accessor resolves the slot, follows one forwarding stub, and skips earlier fields by their
 * packed lengths and absence flags. Writers resize a field in place and resolve the record again
 * if enlarge moves it. Public methods check authority, while private workers serve deserialization
 * and reference scans.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Attribute handle bound to one page and slot. It declares no instance fields, so every value is
 * read from and written to the record bytes on each call.
 */
abstract class PagedAttr extends DomNameBaseUserNode
{

    /**
     * Unversioned handle on an existing record; the page and slot are handed to the superclass.
     */
    PagedAttr(Page p, int slot)
    {
        super(p, slot);
    }

    /**
     * Versioned handle. getOwnerDocument, loadValueRef, loadAttrRef and cloneForSession pass this
     * context on to the handles they open.
     */
    PagedAttr(Page p, int slot, VersionContext ctx)
    {
        super(p, slot, ctx);
    }

    /**
     * Opens an unversioned DomAttr on an existing record. cloneForSession uses it when this handle
     * has no version context.
     */
    public static DomAttr atPage(Page p, int slot) {
        return new DomAttr(p, slot);
    }

    /**
     * Builds the same handle as atPage from the page and slot. deserializeFields calls it with a
     * null page and slot 0 to stand for a referenced attribute that has not been read yet.
     */
    public static DomAttr atPageTyped(Page p, int slot, int type) {
        return new DomAttr(p, slot);
    }

    /**
     * Opens a DomAttr that carries the given version context. cloneForSession uses it for
     * versioned handles.
     */
    public static DomAttr atPageVersioned(Page p, int slot, VersionContext ctx) {
        return new DomAttr(p, slot, ctx); 
    }

/**
 * Allocates a record sized for exactly the fields given, fills both flag bytes and every present
 * field, and returns a handle to it. A code passed as -1 takes no bytes and sets its absence bit
 * instead. The attribute reference starts absent and the extra code starts at 0. The returned
 * handle takes the owner's version context when there is one.
 */
public static DomAttr create(
		DomDocument owner,
		boolean NamespacesNode,
		boolean Specified,
		int AttrTypeInternal,
		int NameBasePostfixCode,
		int NameBaseNamespaceURICode,
		int NameBasePrefixCode,
		int PrimitiveTypeNameCode,
		int TypeNameCode,
		String[] AttrValue)
{
    // The owner's session supplies the page size for the big string test, and the allocation is
    // made through it.
    Session s = owner.getSession();
    
    // Calculate required length;
    int len = 3; // Flags bytes and the empty value reference
    // Each offset is taken before its field is counted, so it is relative to the record start.
    // Example: a postfix code that packs to 1 byte, with every optional code -1, gives a postfix
    // offset of 3 and an offset of 4 for each optional code and for the strings.
    final int offsetNameBasePostfixCode = len;
    // packedIntLen gives the byte count of the variable-length form. Readers skip the field with
    // the same length rule applied to the stored bytes.
    len += PagedAttr.packedIntLen(NameBasePostfixCode);
    
    final int offsetNameBaseNamespaceURICode = len;
    // -1 marks the code as absent. No bytes are reserved, and the matching flag bit is set further
    // down, so readers skip nothing for it.
    if (NameBaseNamespaceURICode != -1)
        len += PagedAttr.packedIntLen(NameBaseNamespaceURICode);
    
    final int offsetNameBasePrefixCode = len;
    if (NameBasePrefixCode != -1)
        len += PagedAttr.packedIntLen(NameBasePrefixCode);
    
    final int offsetPrimitiveTypeNameCode = len;
    // The presence bits for the primitive type and the type name (0x80 and 0x40) are in the second
    // flag byte. The namespace and prefix bits are in the first.
    if (PrimitiveTypeNameCode != -1)
        len += PagedAttr.packedIntLen(PrimitiveTypeNameCode);
    
    final int offsetTypeNameCode = len;
    if (TypeNameCode != -1)
        len += PagedAttr.packedIntLen(TypeNameCode);
    
    // Strings start right after the last present code. Their length is not stored; readers take
    // everything up to the record end.
    final int offsetAttrValue = len;
    // Values larger than half a page are stored as a big string list
    boolean bigAttrValue = false;
    int lengthAttrValue = Page.encodedStringsLength(AttrValue);
    // Example: with a 4096-byte page the limit is 2048. Strings encoding to 3000 bytes go to a big
    // string list, while strings of 1500 bytes stay inline.
    if (lengthAttrValue > s.getPageSize() / 2)
    {
        bigAttrValue = true;
        // Only the 8-byte list id is kept in the record. The strings themselves are written after
        // allocation.
        lengthAttrValue = 8; 
    }
    len += lengthAttrValue;
    
    // Allocate the object.
    long ps = allocateObject(s, owner.getPageid(), len);
    // ps combines page and slot in one long. The page is looked up through the session, and the
    // slot is taken from the same value.
    Page p = PagedAttr.getPageFromPS(s, ps);
    int slot = PagedAttr.getSlotFromPS(ps);
    
    // Writable view of the page; every byte set below goes straight into it.
    byte[] data = p.getDataReadWrite();
    
    // Fill in the object data
    int offset = PagedAttr.getOffset(data, slot);
    // The slot's directory entry at offset holds the record start, and the two bytes before it
    // hold the end, as every accessor reads them.
    int start = Page.readUnsignedShort(data, offset);
    
    // Fill in flags bytes
    data[start] = 1;
    // Bit 0 is set first, and create adds only bits below 0x80. A record it writes therefore
    // starts with a byte in 1..0x7F and is never taken for a forwarding mark (0x80 or 0x81). Bit
    // 0x20 is read by isNamespaceDeclaration and 0x10 by getSpecified.
    data[start] |= (NamespacesNode      ? 1 : 0) << 5;  // NamespacesNode
    data[start] |= (Specified           ? 1 : 0) << 4;  // Specified
    // The second flag byte starts at 0x10, and its low nibble takes the type masked to 0..15, so a
    // type of 18 would be stored as 2.
    data[start + PagedAttr.getTypeOffset(data, start)] = 16;
    data[start + PagedAttr.getTypeOffset(data, start)] |= (AttrTypeInternal & 0xf)  << 0;  // AttrTypeInternal
    
    // No attribute reference; fill in 'NameBasePostfixCode' field.
    data[start] |= 8;
    // Flag 8 leaves no bytes for the attribute reference. This code therefore lands at offset 3,
    // right after the value reference byte at offset 2, which is where readLocalNameCode looks.
    PagedAttr.packInt(data, start + offsetNameBasePostfixCode,  NameBasePostfixCode);
    
    // Fill in 'NameBaseNamespaceURICode' field.
    if (NameBaseNamespaceURICode == -1)
        data[start] |= 4;  // nameSpaceUri == -1
    else
        PagedAttr.packInt(data, start + offsetNameBaseNamespaceURICode,  NameBaseNamespaceURICode);
    
    // Fill in 'NameBasePrefixCode' field.
    if (NameBasePrefixCode == -1)
        data[start] |= 2;  // prefix == -1
    else
        PagedAttr.packInt(data, start + offsetNameBasePrefixCode,  NameBasePrefixCode);
    
    // Fill in 'PrimitiveTypeNameCode' field.
    if (PrimitiveTypeNameCode == -1)
        data[start + PagedAttr.getTypeOffset(data, start)] |= 0x80;  // PrimitiveTypeNameCode == -1
    else
        PagedAttr.packInt(data, start + offsetPrimitiveTypeNameCode,  PrimitiveTypeNameCode);
    
    // Fill in 'TypeNameCode' field.
    if (TypeNameCode == -1)
        data[start + PagedAttr.getTypeOffset(data, start)] |= 0x40;  // TypeNameCode == -1
    else
        PagedAttr.packInt(data, start + offsetTypeNameCode,  TypeNameCode);
    
    // Extra code is 0
    data[start + PagedAttr.getTypeOffset(data, start)] |= 0x20;
    
    // The big list is written only after the slot exists, because its id has to go into the 8
    // bytes reserved at offsetAttrValue.
    if (bigAttrValue)
    {
    	long pageId = owner.getPageid();
        // The list is stored under the owner document's page id, not under this record's page.
        long bs = PagedAttr.packBigStringList(s, pageId, AttrValue);
        // Fetch the page data again after storing the big string list.
        data = p.getDataReadWrite();
        // Store the id of the big string list in the object
        PagedAttr.setBigStringId(data, start + offsetAttrValue, bs);
    }
    else
    {
        // Inline strings fill the bytes from offsetAttrValue to the record end, with no length
        // prefix.
        Page.writeStrings(data, start + offsetAttrValue, AttrValue);
    }
    // When the owner has a version context, the new handle gets it, so the attribute is opened in
    // the same context as its document.
    if(owner.getVersionContext() != null)
    {
    	return new DomAttr(p, slot, owner.getVersionContext());
    }
    else
    {
    	return new DomAttr(p, slot);
    }
}

    /**
     * Resolves the owner document through getOwnerId. The document is always opened at slot 0 of
     * that page, and this handle's version context is carried over if there is one.
     */
    @Override
    DomDocument getOwnerDocument()
    {
    	long ownerId = getOwnerId();
    	Session s = getSession();
    	Page p = s.getPage(ownerId);
    	int slot = 0;
    	if (this.getVersionContext() != null)
    	{
    		return DomDocument.atPageVersioned(p, slot, this.getVersionContext());
    	}
    	else
    	{
    		return DomDocument.newDomDocument(p, slot);
    	}
    }

    private static int getBaseOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Reports false for every record, so the presence of each optional field in the first flag
     * byte depends on its flag bit alone.
     */
    private static boolean isSmallHeader(byte[] data, int start) {
        return false;
    }
    private boolean isMoved() {
        return false;
    }

    /**
     * The second flag byte is at record offset 1. It holds the type nibble and the 0x80, 0x40 and
     * 0x20 absence bits.
     */
    private static int getTypeOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Also false for every record, so the flag tests on the second byte decide alone.
     */
    private static boolean isLargeHeader(byte[] data, int start) {
        return false;
    }

    private boolean needsRelocation() {
        return false;
    }

    /**
     * The value reference starts at record offset 2, after both flag bytes, and every field walk
     * below begins here.
     */
    private static int getValueOffset(byte[] data, int start) {
        return 2;
    }

    // Begin of DomAttr specific methods

        // Read method for 'Boolean readOnly'. 

    @Override
    public boolean getReadOnly() 
    {
        
        // Each accessor starts from this handle's own page and slot. The record may have moved
        // since, and the forwarding test below handles that case.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // getOffset finds the slot's directory entry, and start and end are the record's bounds
        // inside data.
        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // If end is not past start, the slot holds no record. Error 104 is then raised, naming the
        // class, the page and the slot.
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	// A first byte of 0x80 (-128) or 0x81 (-127) is a forwarding stub. With 0x80, a packed
    	// relative distance follows and is added to this handle's page-and-slot. With 0x81, the
    	// target comes from getForwardedOid. Exactly one hop is taken, and data, slot, start and
    	// end are switched to the target.
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            // These are assertions only: the target slot must be below the unsigned short stored
            // at page offset 27, and the target record must be non-empty.
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // Read-only is bit 0x40 of the first flag byte. create never sets it, so a new attribute
        // reports false.
        return (data[pos] & 0x40) != 0;

    }

        // Write method for 'boolean readOnly'. 

    @Override
    public void setReadOnly(boolean value) 
    {
        
        Page slotpage = getPage();
        // A writable view is used because the flag changes in place. The byte count never changes,
        // so no resize is needed.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	// Same one-hop forwarding as the read path, but the target page is also opened writable so
    	// the change lands in the moved record.
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Re-read the object if it was moved
        if (isMoved()) {
            // We need to access the object again using the oid
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (data[start] <= (byte)-127) {
        		// We have a forwarding reference!
                long refps = (data[start] == (byte)-128)?
                				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                				getForwardedOid();
                slotpage = PagedAttr.getPageFromPS(refps);
            	data = slotpage.getDataReadWrite();
            	slot = PagedAttr.getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert(end > start);
        	}

        }

        int pos = start;

        // Only bit 0x40 changes. The presence flags in the same byte are kept, so the field layout
        // is untouched.
        if (value)
           data[pos] |= 0x40;
       else
           data[pos] &= ~0x40;

    }

    @Override
    boolean isNamespaceDeclaration()
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // Bit 0x20 of the first flag byte, which create fills from its NamespacesNode argument.
        return (data[pos] & 0x20) != 0;

    }

    /**
     * Sets or clears bit 0x20 in place, without an authority check. The record never changes size,
     * so the stored fields stay where they are.
     */
    void setNamespaceDeclaration(boolean value)
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Re-read the object if it was moved
        if (isMoved()) {
            // We need to access the object again using the oid
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (data[start] <= (byte)-127) {
        		// We have a forwarding reference!
                long refps = (data[start] == (byte)-128)?
                				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                				getForwardedOid();
                slotpage = PagedAttr.getPageFromPS(refps);
            	data = slotpage.getDataReadWrite();
            	slot = PagedAttr.getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert(end > start);
        	}

        }

        int pos = start;

        // Only bit 0x20 changes; the absence bits 8, 4 and 2 in the same byte are preserved.
        if (value)
           data[pos] |= 0x20;
       else
           data[pos] &= ~0x20;
    }

    // Read method for 'boolean specified'. 

    public boolean getSpecified() 
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // Bit 0x10 of the first flag byte, set by create from its Specified argument.
        return (data[pos] & 0x10) != 0;

    }

        // Write method for 'boolean specified'. 

    public void setSpecified(boolean value) 
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Re-read the object if it was moved
        if (isMoved()) {
            // We need to access the object again using the oid
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (data[start] <= (byte)-127) {
        		// We have a forwarding reference!
                long refps = (data[start] == (byte)-128)?
                				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                				getForwardedOid();
                slotpage = PagedAttr.getPageFromPS(refps);
            	data = slotpage.getDataReadWrite();
            	slot = PagedAttr.getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert(end > start);
        	}

        }

        int pos = start;

        // Only bit 0x10 changes, and it is written in place in the resolved record.
        if (value)
           data[pos] |= 0x10;
       else
           data[pos] &= ~0x10;

    }

    // Read method for 'int AttrTypeInternal'.

    int getAttrType()
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // The type lives in the second flag byte, not after the value reference.
        pos += getTypeOffset(data, start);
        // The signed byte is widened and masked to its low four bits, so the result is always
        // 0..15 whatever the high flag bits hold.
        return (data[pos] >>> 0 & 0xf);

    }

    // Write method for 'int AttrTypeInternal'.

    void setAttrType(int value)
    {
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Re-read the object if it was moved
        if (needsRelocation()) {
            // We need to access the object again using the oid
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (data[start] <= (byte)-127) {
        		// We have a forwarding reference!
                long refps = (data[start] == (byte)-128)?
                				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                				getForwardedOid();
                slotpage = PagedAttr.getPageFromPS(refps);
            	data = slotpage.getDataReadWrite();
            	slot = PagedAttr.getSlotFromPS(refps);
                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert(end > start);
        	}

        }

        int pos = start;

        pos += getTypeOffset(data, start);
        // Keeps the high nibble, which holds the 0x80, 0x40 and 0x20 absence bits and 0x10, and
        // replaces the low one: value 0x13 stores 3.
        data[pos] = (byte)((data[pos] & ~0xf) | ((value << 0) & 0xf));

    }

    // - - - - - Begin of DomElement valueRef

        // Read method for one-to-one relation 'DomElement valueRef'. 

    private DomElement loadValueRef()
    {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // The value reference is always present, unlike the attribute reference, so no flag is
        // tested.
        pos += getValueOffset(data, start);
        assert(pos < end);
        long rawRef = PagedAttr.unpackLong(data, pos);
        // A stored 0 stands for no element.
        if (rawRef == 0)
            return null;
        // getRelDiff undoes the getAbsDiff encoding that storeValueRef writes. The difference is
        // added to this handle's page-and-slot, not to the forwarded location, so a reference
        // stays valid after the record moves.
        long diff = PagedAttr.getRelDiff(rawRef);
        long id = getPageAndSlot()+diff;
        Page idpage = PagedAttr.getPageFromPS(id);
        int idslot = PagedAttr.getSlotFromPS(id);
        // The element handle inherits this handle's version context, if any.
        if(this.getVersionContext() != null)
        {
        	return DomElement.atPageVersioned(idpage, idslot, this.getVersionContext());
        }
        else
        {
        	return DomElement.newDomElement(idpage, idslot);
        }
    }

    /**
     * Read authority is checked before the reference is decoded. addAllReferences uses
     * peekValueRef, which skips that check.
     */
    DomElement getValueRef()
    {   
        checkReadAuthority();
        return loadValueRef();
    }

    /**
     * Unchecked read used by the reference scan in addAllReferences.
     */
    private DomElement peekValueRef()
    {   
        return loadValueRef();
    }

        // Write method for 'DomElement valueRef'. 

    private void storeValueRef(DomElement value) {
        // Replaces the value reference, growing or shrinking its packed bytes in place. Every
        // field after it moves with the resize.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

        int pos = start;

        pos += getValueOffset(data, start);        
        int fo = pos;
        assert(fo < end);
        // Length of the packed long now stored, which tells how many bytes must be added or
        // removed.
        int oldlen = PagedAttr.packedLongLen(data, fo);
        
        long rawRef;
        if (value == null) {
            rawRef = 0;
        } else {
            // The distance is taken from this handle's page-and-slot, the same base loadValueRef
            // adds back. The assertion rules out an element at the same page-and-slot as this
            // attribute.
            long diff = (value.getPageAndSlot())-getPageAndSlot();
            assert(diff != 0) : diff;
            rawRef = PagedAttr.getAbsDiff(diff);
        }

        // Example: an old reference of 1 byte and a new one of 3 make enlarge insert 2 bytes at
        // fo. A shorter new reference makes shrinkObject remove the surplus, so the following
        // fields shift either way.
        int len = PagedAttr.packedLongLen(rawRef);
        if (len < oldlen) {
            PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
        }
        else if (len > oldlen) {
            // enlarge returns true when it had to move the record to fit. data, slot and start
            // then describe the old place, so the record is found again from the handle. fo is
            // rebuilt from its distance to the record start, which the move keeps.
            if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                // The object was relocated in order to get more space.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            	if (data[start] <= (byte)-127) {
            		// We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                    				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                    				getForwardedOid();
                    slotpage = PagedAttr.getPageFromPS(refps);
                	data = slotpage.getDataReadWrite();
                	slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
            	}

                // The field keeps its distance from the record start, so only start needs
                // updating.
                fo = start + relative;
            }
        }

        // Write the new value
        PagedAttr.packLong(data, fo, rawRef);
    }

    /**
     * Write authority is checked before the reference is replaced.
     */
    void setValueRef(DomElement value) {
        checkWriteAuthority();
        storeValueRef(value);
    }

    /**
     * Same store, without the write authority check.
     */
    void setValueRefUnchecked(DomElement value) {
        storeValueRef(value);
    }

    /**
     * Decodes the optional attribute reference, or returns null when flag 8 marks it absent.
     */
    private DomAttr loadAttrRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}
        // Support for empty:
        if (isSmallHeader(data, start) || (data[start] & 8) != 0)
            return null;

        int pos = start;

        pos += getValueOffset(data, start);
        // The attribute reference follows the value reference. The value reference's packed length
        // is read from the stored bytes to find where it ends.
        pos += PagedAttr.packedLongLen(data, pos);
        assert(pos < end);
        long rawRef = PagedAttr.unpackLong(data, pos);
        long diff = PagedAttr.getRelDiff(rawRef);
        // Decoded relative to this handle's page-and-slot, like the value reference.
        long id = getPageAndSlot()+diff;
        
        Page idpage = PagedAttr.getPageFromPS(id);
        int idslot = PagedAttr.getSlotFromPS(id);
        // The attribute handle inherits this handle's version context, if any.
        if(this.getVersionContext()!=null)
        {
        	return DomAttr.atPageVersioned(idpage, idslot, this.getVersionContext());
        }
        else
        {
        	return DomAttr.newDomAttr(idpage, idslot);
        }
    }

    /**
     * Checks read authority, then decodes the reference.
     */
    public DomAttr getAttrRef() {
        checkReadAuthority();
        return loadAttrRef();
    }

    /**
     * Unchecked read used by addAllReferences.
     */
    private DomAttr peekAttrRef() {
        return loadAttrRef();
    }

    /**
     * Adds, replaces or removes the attribute reference, and keeps flag 8 in step with whether its
     * bytes exist.
     */
    private void storeAttrRef(DomAttr value){
    	Page db = this.getPage();
		byte[] data=db.getDataReadWrite();
		
		// Init values
		int slot = this.getSlot();	
		int nAddress = PagedAttr.getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, nAddress);						// start of object data
	    int end = Page.readUnsignedShort(data, nAddress-2);						// end of object data
	    
	    // Check values
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        int pos = start;
        int fo = 0;										// position of the attribute reference
        int oldlen = 0;									// length of the stored attribute reference
        // Absent field: fo and oldlen stay 0 to show that no bytes exist yet. Flag 8 is cleared so
        // readers will expect the reference once it is written.
        if (isSmallHeader(data, start) || (data[start] & 8) != 0)
        {	   
            if (isMoved()) 
            {
                db = getPage();
                data = db.getDataReadWrite();
                slot = getSlot();

                nAddress = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, nAddress);
                end = Page.readUnsignedShort(data, nAddress-2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            	if (data[start] <= (byte)-127) 
            	{
            		// We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                    				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                    				getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                	data = db.getDataReadWrite();
                	slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
            	}
            }
            // Cleared before value is inspected. A null value sets it again at once, so storing
            // null into an absent field leaves the record unchanged.
            data[start] &= ~8;
        }
        else
        {
        	// Present field: fo is its start after the value reference, and oldlen is its current
        	// packed length.
        	pos += getValueOffset(data, start);             
        	pos+=PagedAttr.packedLongLen(data, pos); 
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedLongLen(data, fo);
        }
        
        if(value == null)
        {
        	// Setting flag 8 hides the field from readers. When bytes existed (oldlen above 0),
        	// they are removed so the local name and later fields move back.
        	int flags = data[start];   //Flag byte
        	flags |= 8;
        	data[start] = (byte)flags; //Set null flag
        	if(oldlen != 0)
        	{       		
        		// Remove the stored reference
        		PagedAttr.shrinkObject(data, slot, fo, oldlen);
        	}
        }
        else
        {
	        // Relative distance to the referenced attribute
	        long diff = (value.getPageAndSlot())-getPageAndSlot();
	        // The distance is relative to this handle's page-and-slot, as loadAttrRef decodes it.
	        // The assertion rejects a reference to this attribute itself.
	        assert(diff != 0) : diff;
	        long rawRef = PagedAttr.getAbsDiff(diff); 
	        
	        // fo equal to 0 means the field had no bytes. The insertion point is then right after
	        // the value reference, the spot readers use once flag 8 is clear.
	        if(fo == 0)
	        {
                // Position after the value reference
            	int pos1 = start;
            	pos1 += getValueOffset(data, start);
            	pos1+=PagedAttr.packedLongLen(data, pos1);
            	fo = pos1;
	        }
	        
	        // Example: filling an absent field (oldlen 0) with a 2-byte reference makes enlarge
	        // insert 2 bytes at fo, pushing the local name and everything after it back by 2.
	        int len = PagedAttr.packedLongLen(rawRef);			// length of the new reference
	 
	        if (len < oldlen) {
	            // Shrink instead of enlarging fo.
	            PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
	        }
	        else if (len > oldlen) {
	            // Relocation recovery works as in storeValueRef: resolve the record again from the
	            // handle and keep fo's distance to start.
	            if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
	                // The object was relocated in order to get more space.
	                int relative = fo - start;
	                db = getPage();
	                data = db.getDataReadWrite();
	                slot = getSlot();
	
	                nAddress = PagedAttr.getOffset(data, slot);
	                start = Page.readUnsignedShort(data, nAddress);
	                end = Page.readUnsignedShort(data, nAddress-2);
	                if (end <= start)
	                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
	            	if (data[start] <= (byte)-127) {
	            		// We have a forwarding reference!
	                    long refps = (data[start] == (byte)-128)?
	                    				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
	                    				getForwardedOid();
	                    db = PagedAttr.getPageFromPS(refps);
	                	data = db.getDataReadWrite();
	                	slot = PagedAttr.getSlotFromPS(refps);
	                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	                    nAddress = PagedAttr.getOffset(data, slot);
	                    start = Page.readUnsignedShort(data, nAddress);
	                    end = Page.readUnsignedShort(data, nAddress-2);
	                    assert(end > start);
	            	}
	
	                fo = start + relative;
	            }
	        }
	        // Write in value
	        PagedAttr.packLong(data, fo, rawRef);
        }
    }
    
    /***
     * Sets the attribute reference after checking write authority.
     */
    void setAttrRef(DomAttr value) 
    {
        checkWriteAuthority();
        storeAttrRef(value);
    }

    /***
     * Sets the attribute reference without an authority check.
     */
    private void setAttrRefUnchecked(DomAttr value){
    	// Used by DeserializeState to store the placeholder read from the stream.
    	storeAttrRef(value);
    }

    // Read method for 'int localNameCode'. 

    private int readLocalNameCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

        // The local name sits after the value reference and, when flag 8 is clear, after the
        // attribute reference.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }

        assert(pos < end);
        // The local name is always present, so no flag test precedes the read.
        return PagedAttr.unpackInt(data, pos);

    }

    /**
     * Returns the numeric representation of the local name part of this
     * attribute's name.
     * 
     * @return  the numeric representation of the local part of this
     *      node's name
     */
    @Override
    public int getLocalNameCode() {
        checkReadAuthority();
        return readLocalNameCode();
    }

    /**
     * Same as getLocalNameCode, without an authority check.
     *
     * @return  Returns the numeric representation of the local part of this
     *      node's name
     */
    @Override
    int getLocalNameCodeInternal() {
        return readLocalNameCode();
    }

        // Write method for 'int localNameCode'. 

    private void writeLocalNameCode(int value) {
    	// Rewrites the local name code, resizing only when its packed length changes. There is no
    	// absent state to handle.
    	Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);		// start of object data
        int end = Page.readUnsignedShort(data, nAddress-2);		// end of object data
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
       	int pos = start;

       	pos += getValueOffset(data, start);

        pos+=PagedAttr.packedLongLen(data, pos);

        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }

        // Phase 2: Calculate the new length of the object.
        int fo = pos;
        assert(fo < end);
        // Example: an old code that packs to 1 byte and a new one that packs to 2 make enlarge
        // insert 1 byte. Equal lengths are overwritten in place.
        int oldlen = PagedAttr.packedIntLen(data, fo);

        int len = PagedAttr.packedIntLen(value);
            

        if (len < oldlen) {
            // Shrink instead of enlarging fo.
            PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
        }
        else if (len > oldlen) {
            // If enlarge moved the record, it is resolved again and fo is restored from its offset
            // to start.
            if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                // The object was relocated in order to get more space.
                int relative = fo - start;
                db = getPage();
                data = db.getDataReadWrite();
                slot = getSlot();

                nAddress = PagedAttr.getOffset(data, slot);
                start = Page.readUnsignedShort(data, nAddress);
                end = Page.readUnsignedShort(data, nAddress-2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            	if (data[start] <= (byte)-127) {
            		// We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                    				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                    				getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                	data = db.getDataReadWrite();
                	slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
            	}

                fo = start + relative;
            }
        }

        // Write the new value
        PagedAttr.packInt(data, fo, value);
    }

    @Override
    public void setLocalNameCode(int value) {
        // Checks write authority, then rewrites the code.
        checkWriteAuthority();
        writeLocalNameCode(value);
    }

    // Used by the deserialize step; no authority check.
    @Override
    void setLocalNameCodeInternal(int value) {
        writeLocalNameCode(value);
    }

    // Read method for 'int namespaceUriCode'. 

    private int readNamespaceUriCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}
        // Support for empty:
        if (isSmallHeader(data, start) || (data[start] & 4) != 0)
            return -1;

        int pos = start;

        // Skips the value reference, the attribute reference when present, and the always-present
        // local name; the namespace code comes next.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);

        assert(pos < end);
        // The test above ensured flag 4 is clear, so a packed int is stored here.
        return PagedAttr.unpackInt(data, pos);

    }

    /**
     * Returns the numeric representation of the namespace part of the name of
     * this attribute, or <tt>-1</tt> if it has no namespace.
     * 
     * @return  the numeric representation of the namespace part of the
     *      name of this node, or -1 if this node has no namespace
     */
    @Override
    public int getNamespaceUriCode() {
        checkReadAuthority();
        return readNamespaceUriCode();
    }

    /**
     * Same read as getNamespaceUriCode, without checkReadAuthority.
     */
    @Override
    int getNamespaceUriCodeInternal() {
        return readNamespaceUriCode();
    }

        // Write method for 'int namespaceUriCode'. 

    private void writeNamespaceUriCode(int value) {
        // Writes or removes the namespace URI code. -1 means absent and takes no bytes.
        Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);
        int end = Page.readUnsignedShort(data, nAddress-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
        int pos = start;
        int fo = 0;
        int oldlen = 0;
        // Absent field: fo and oldlen stay 0, and flag 4 is cleared. A value of -1 sets it again
        // below, leaving the record as it was.
        if (isSmallHeader(data, start) || (data[start] & 4) != 0)
        {
        	if (isMoved()) {
        		// We need to access the object again using the oid
        		db = getPage();
        		data = db.getDataReadWrite();
        		slot = getSlot();

        		nAddress = PagedAttr.getOffset(data, slot);
        		start = Page.readUnsignedShort(data, nAddress);
        		end = Page.readUnsignedShort(data, nAddress-2);
        		if (end <= start)
        			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte)-127) {
                    // We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                                    getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                    getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                    data = db.getDataReadWrite();
                    slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
                }

        	}

        	data[start] &= ~4;
        }
        else
        {
        	// Present field: walk past the value reference, the attribute reference if flag 8 is
        	// clear, and the local name.
        	pos += getValueOffset(data, start);
        	pos+=PagedAttr.packedLongLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
        		pos+=PagedAttr.packedLongLen(data, pos);
        	}
        	pos+=PagedAttr.packedIntLen(data, pos);
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedIntLen(data, fo);
        }

        // Phase 2: Calculate the new length of the object.
        if (value == -1) {
            // Removing the code cuts out the bytes that held it, so the prefix and later codes
            // move back by oldlen.
            data[start] |= 4; // namespace URI code == -1
            if (oldlen != 0) {
                PagedAttr.shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // No bytes existed, so the insertion point is after the local name, found by the same
            // walk the readers use.
            if (fo == 0) {
                pos = start;
                pos += getValueOffset(data, start);
                pos+=PagedAttr.packedLongLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
                    pos+=PagedAttr.packedLongLen(data, pos);
                }
                pos+=PagedAttr.packedIntLen(data, pos);
                fo = pos;
            }
            // Packed length of the new code, compared with oldlen to choose between shrink,
            // enlarge and overwrite.
            int len = PagedAttr.packedIntLen(value);
            if (len < oldlen) {
                // Shrink instead of enlarging fo.
                PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len > oldlen) {
                // After a relocating enlarge, the record is resolved again and fo is restored from
                // its offset to start.
                if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                    // The object was relocated in order to get more space.
                	int relative = fo - start;
                	db = getPage();
                    data = db.getDataReadWrite();
                    slot = getSlot();

                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte)-127) {
                        // We have a forwarding reference!
                        long refps = (data[start] == (byte)-128)?
                                        getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                        getForwardedOid();
                        db = PagedAttr.getPageFromPS(refps);
                        data = db.getDataReadWrite();
                        slot = PagedAttr.getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        nAddress = PagedAttr.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, nAddress);
                        end = Page.readUnsignedShort(data, nAddress-2);
                        assert(end > start);
                    }

                	fo = start + relative;
                }
            }

            // Write the new value
            PagedAttr.packInt(data, fo, value);
        }
    }

    @Override
    public void setNamespaceUriCode(int value) {
        // Checks write authority, then writes the code.
        checkWriteAuthority();
        writeNamespaceUriCode(value);
    }

    // Used by the deserialize step; no authority check.
    @Override
    void setNamespaceUriCodeInternal(int value) {
        writeNamespaceUriCode(value);
    }

    // Read method for 'int prefixCode'. 

    private int readPrefixCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Support for empty:
        if (isSmallHeader(data, start) || (data[start] & 2) != 0)
            return -1;
        
        int pos = start;

        // The prefix follows the namespace code, which is skipped only when flag 4 is clear.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }

        assert(pos < end);
        // The test above ensured flag 2 is clear, so a packed int is stored here.
        return PagedAttr.unpackInt(data, pos);

    }

    /**
     * Checks read authority. -1 is returned when flag 2 marks the prefix absent.
     */
    @Override
    public int getPrefixCode() {
        checkReadAuthority();
        return readPrefixCode();
    }

    /**
     * Same as getPrefixCode, without an authority check.
     *
     * @return  the prefix code, or -1 if there is no prefix
     */
    @Override
    int getPrefixCodeInternal() {
        return readPrefixCode();
    }

        // Write method for 'int prefixCode'. 

    private void writePrefixCode(int value) {
        // Writes or removes the prefix code, with -1 as the absent value. It mirrors
        // writeNamespaceUriCode one field further on.
        Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);
        int end = Page.readUnsignedShort(data, nAddress-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
        int pos = start;
        int fo = 0;
        int oldlen = 0;
        // Absent prefix: flag 2 is cleared now and set again below if value is -1.
        if (isSmallHeader(data, start) || (data[start] & 2) != 0)
        {
        	if (isMoved()) {
        		// We need to access the object again using the oid
        		db = getPage();
        		data = db.getDataReadWrite();
        		slot = getSlot();

        		nAddress = PagedAttr.getOffset(data, slot);
        		start = Page.readUnsignedShort(data, nAddress);
        		end = Page.readUnsignedShort(data, nAddress-2);
        		if (end <= start)
        			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte)-127) {
                    // We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                                    getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                    getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                    data = db.getDataReadWrite();
                    slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
                }
        	}

        	data[start] &= ~2;
        }
        else
        {
        	// Present field: the walk also skips the namespace code when flag 4 is clear.
        	pos += getValueOffset(data, start);
        	pos+=PagedAttr.packedLongLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
        		pos+=PagedAttr.packedLongLen(data, pos);
        	}
        	pos+=PagedAttr.packedIntLen(data, pos);        
        	if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedIntLen(data, fo);
        }

        // Phase 2: Calculate the new length of the object.
        if (value == -1) {
            // Flag 2 marks the prefix absent. Any stored bytes are removed, so the primitive type
            // and later codes move back.
            data[start] |= 2; // prefix code == -1
            if (oldlen != 0) {
                PagedAttr.shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // No bytes yet: insert after the namespace code, or after the local name when that
            // code is absent.
            if (fo == 0) {
                pos = start;
                pos += getValueOffset(data, start);
                pos+=PagedAttr.packedLongLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
                    pos+=PagedAttr.packedLongLen(data, pos);
                }
                pos+=PagedAttr.packedIntLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                fo = pos;
            }
            int len = PagedAttr.packedIntLen(value);
            if (len < oldlen) {
                // Shrink instead of enlarging fo.
                PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len > oldlen) {
                // When enlarge reports a move, every cached position is stale; only fo's offset
                // from start carries over.
                if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                    // The object was relocated in order to get more space.
                	int relative = fo - start;
                	db = getPage();
                    data = db.getDataReadWrite();
                    slot = getSlot();

                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte)-127) {
                        // We have a forwarding reference!
                        long refps = (data[start] == (byte)-128)?
                                        getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                        getForwardedOid();
                        db = PagedAttr.getPageFromPS(refps);
                        data = db.getDataReadWrite();
                        slot = PagedAttr.getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        nAddress = PagedAttr.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, nAddress);
                        end = Page.readUnsignedShort(data, nAddress-2);
                        assert(end > start);
                    }

                	fo = start + relative;
                }
            }

            // Write the new value
            PagedAttr.packInt(data, fo, value);
        }
    }

    @Override
    public void setPrefixCode(int value) {
        checkWriteAuthority();
        writePrefixCode(value);
    }

    // Used by the deserialize step; no authority check.
    @Override
    void setPrefixCodeInternal(int value) {
        writePrefixCode(value);
    }

    // Read method for 'int primitiveTypeNameCode'. 

    private int readPrimitiveTypeNameCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Support for empty:
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)
            return -1;
        
        int pos = start;

        // The primitive type follows the prefix, and its absence bit 0x80 is in the second flag
        // byte.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }

        assert(pos < end);
        return PagedAttr.unpackInt(data, pos);

    }

    /**
     * Checks read authority. -1 means the primitive type is absent.
     */
    @Override
    int getPrimitiveTypeNameCode() {
        checkReadAuthority();
        return readPrimitiveTypeNameCode();
    }

    private int getPrimitiveTypeNameCodeInternal() {
        return readPrimitiveTypeNameCode();
    }

        // Write method for 'int primitiveTypeNameCode'. 

    private void writePrimitiveTypeNameCode(int value) {
        // Same write scheme as the prefix, but the absence bit 0x80 is in the second flag byte at
        // getTypeOffset.
        Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);
        int end = Page.readUnsignedShort(data, nAddress-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
        int pos = start;
        int fo = 0;
        int oldlen = 0;
        // Absent case: 0x80 is cleared in the second flag byte and restored below if value is -1.
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)
        {
        	if (needsRelocation()) {
        		// We need to access the object again using the oid
        		db = getPage();
        		data = db.getDataReadWrite();
        		slot = getSlot();

        		nAddress = PagedAttr.getOffset(data, slot);
        		start = Page.readUnsignedShort(data, nAddress);
        		end = Page.readUnsignedShort(data, nAddress-2);
        		if (end <= start)
        			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte)-127) {
                    // We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                                    getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                    getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                    data = db.getDataReadWrite();
                    slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
                }

        	}

        	data[start + getTypeOffset(data, start)] &= ~0x80;
        }
        else
        {
        	// Present case: walk past every earlier field whose flag shows stored bytes.
        	pos += getValueOffset(data, start);
        	pos+=PagedAttr.packedLongLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
        		pos+=PagedAttr.packedLongLen(data, pos);
        	}
        	pos+=PagedAttr.packedIntLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedIntLen(data, fo);
        }

        // Phase 2: Calculate the new length of the object.
        if (value == -1) {
            // Setting 0x80 hides the field. Its bytes are removed, so the type name and extra
            // codes move back.
            data[start + getTypeOffset(data, start)] |= 0x80; // primitive type name code == -1
            if (oldlen != 0) {
                PagedAttr.shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // No bytes yet: insert right after the last earlier code that is stored.
            if (fo == 0) {
                pos = start;
                pos += getValueOffset(data, start);
                pos+=PagedAttr.packedLongLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
                    pos+=PagedAttr.packedLongLen(data, pos);
                }
                pos+=PagedAttr.packedIntLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                fo = pos;
            }
            int len = PagedAttr.packedIntLen(value);
            if (len < oldlen) {
                // Shrink instead of enlarging fo.
                PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len > oldlen) {
                // A relocating enlarge is handled by resolving the record again and keeping fo's
                // distance to start.
                if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                    // The object was relocated in order to get more space.
                	int relative = fo - start;
                	db = getPage();
                    data = db.getDataReadWrite();
                    slot = getSlot();

                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte)-127) {
                        // We have a forwarding reference!
                        long refps = (data[start] == (byte)-128)?
                                        getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                        getForwardedOid();
                        db = PagedAttr.getPageFromPS(refps);
                        data = db.getDataReadWrite();
                        slot = PagedAttr.getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        nAddress = PagedAttr.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, nAddress);
                        end = Page.readUnsignedShort(data, nAddress-2);
                        assert(end > start);
                    }

                	fo = start + relative;
                }
            }

            // Write the new value
            PagedAttr.packInt(data, fo, value);
        }
    }

    @Override
    void setPrimitiveTypeNameCode(int value) {
        // Checks write authority first.
        checkWriteAuthority();
        writePrimitiveTypeNameCode(value);
    }

    /**
     * Unchecked write that DeserializeState calls when the stream holds a primitive type code.
     */
    private void setPrimitiveTypeNameCodeInternal(int value) {
        writePrimitiveTypeNameCode(value);
    }

    // Read method for 'int typeNameCode'. 

    private int readTypeNameCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Support for empty:
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)
            return -1;
        
        int pos = start;

        // The type name follows the primitive type code, which is skipped only when 0x80 is clear.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }

        assert(pos < end);
        return PagedAttr.unpackInt(data, pos);

    }

    @Override
    int getTypeNameCode() {
        checkReadAuthority();
        return readTypeNameCode();
    }

    /**
     * Same read as getTypeNameCode, without checkReadAuthority.
     */
    @Override
    int getTypeNameCodeInternal() {
        return readTypeNameCode();
    }

        // Write method for 'int typeNameCode'. 

    private void writeTypeNameCode(int value) {
        // Writes or removes the type name code. Bit 0x40 in the second flag byte marks it absent,
        // and -1 is the absent value.
        Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);
        int end = Page.readUnsignedShort(data, nAddress-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
        int pos = start;
        int fo = 0;
        int oldlen = 0;
        // Absent case: clear 0x40 now, and a value of -1 sets it again below.
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)
        {
        	if (needsRelocation()) {
        		// We need to access the object again using the oid
        		db = getPage();
        		data = db.getDataReadWrite();
        		slot = getSlot();

        		nAddress = PagedAttr.getOffset(data, slot);
        		start = Page.readUnsignedShort(data, nAddress);
        		end = Page.readUnsignedShort(data, nAddress-2);
        		if (end <= start)
        			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte)-127) {
                    // We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                                    getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                    getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                    data = db.getDataReadWrite();
                    slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
                }

        	}

        	data[start + getTypeOffset(data, start)] &= ~0x40;
        }
        else
        {
        	// Present case: walk past every field before the type name whose flag shows stored
        	// bytes.
        	pos += getValueOffset(data, start);   
        	pos+=PagedAttr.packedLongLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
        		pos+=PagedAttr.packedLongLen(data, pos);
        	}
        	pos+=PagedAttr.packedIntLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedIntLen(data, fo);
        }

        // Phase 2: Calculate the new length of the object.
        if (value == -1) {
            // Removing the code also shifts the extra code and the strings back by oldlen.
            data[start + getTypeOffset(data, start)] |= 0x40; // type name code == -1
            if (oldlen != 0) {
                PagedAttr.shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // No bytes yet: insert after the primitive type code, or after the last stored code
            // before it.
            if (fo == 0) {
                pos = start;
                pos += getValueOffset(data, start);
                pos+=PagedAttr.packedLongLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
                    pos+=PagedAttr.packedLongLen(data, pos);
                }
                pos+=PagedAttr.packedIntLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                fo = pos;
            }
            int len = PagedAttr.packedIntLen(value);
            if (len < oldlen) {
                // Shrink instead of enlarging fo.
                PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len > oldlen) {
                // As with the other codes, a relocating enlarge makes the record be resolved
                // again, and fo keeps its offset to start.
                if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                    // The object was relocated in order to get more space.
                	int relative = fo - start;
                	db = getPage();
                    data = db.getDataReadWrite();
                    slot = getSlot();

                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte)-127) {
                        // We have a forwarding reference!
                        long refps = (data[start] == (byte)-128)?
                                        getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                        getForwardedOid();
                        db = PagedAttr.getPageFromPS(refps);
                        data = db.getDataReadWrite();
                        slot = PagedAttr.getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        nAddress = PagedAttr.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, nAddress);
                        end = Page.readUnsignedShort(data, nAddress-2);
                        assert(end > start);
                    }

                	fo = start + relative;
                }
            }

            // Write the new value
            PagedAttr.packInt(data, fo, value);
        }
    }

    @Override
    void setTypeNameCode(int value) {
        checkWriteAuthority();
        writeTypeNameCode(value);
    }

    /**
     * Unchecked write that DeserializeState calls; no write authority check is made.
     */
    @Override
    void setTypeNameCodeInternal(int value) {
        writeTypeNameCode(value);
    }

    // Read method for 'int extraCode'. 

    private int readExtraCode() {   
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	// Support for empty:
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x20) != 0)
            return 0;
        
        int pos = start;

        // Reached only with 0x20 clear. With it set, the method has already returned 0, the extra
        // code's absent value, which is the state create leaves in every new record.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        // The extra code follows the type name code, which is skipped only when 0x40 is clear.
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }

        assert(pos < end);
        return PagedAttr.unpackInt(data, pos);

    }

    @Override
    int getExtraCode() {
        checkReadAuthority();
        return readExtraCode();
    }

    private int getExtraCodeInternal() {
        return readExtraCode();
    }

        // Write method for 'int extraCode'. 

    private void writeExtraCode(int value) {
        // Writes the extra code with 0 as the absent value. Otherwise it follows the same absent
        // or present, shrink or enlarge scheme as the other optional codes.
        Page db = this.getPage();
        byte[] data = db.getDataReadWrite();
        int slot = this.getSlot();

        int nAddress = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, nAddress);
        int end = Page.readUnsignedShort(data, nAddress-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            db = PagedAttr.getPageFromPS(refps);
        	data = db.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            nAddress = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, nAddress);
            end = Page.readUnsignedShort(data, nAddress-2);
            assert(end > start);
    	}

        // Phase 1: Skip the preceding fields.
        int pos = start;
        int fo = 0;
        int oldlen = 0;
        // Absent case: clear 0x20 now; writing 0 below sets it again.
        if (isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x20) != 0)
        {
        	if (needsRelocation()) {
        		// We need to access the object again using the oid
        		db = getPage();
        		data = db.getDataReadWrite();
        		slot = getSlot();

        		nAddress = PagedAttr.getOffset(data, slot);
        		start = Page.readUnsignedShort(data, nAddress);
        		end = Page.readUnsignedShort(data, nAddress-2);
        		if (end <= start)
        			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte)-127) {
                    // We have a forwarding reference!
                    long refps = (data[start] == (byte)-128)?
                                    getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                    getForwardedOid();
                    db = PagedAttr.getPageFromPS(refps);
                    data = db.getDataReadWrite();
                    slot = PagedAttr.getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    assert(end > start);
                }

        	}

        	data[start + getTypeOffset(data, start)] &= ~0x20;
        }
        else
        {
        	// Present case: walk past every earlier field that has stored bytes.
        	pos += getValueOffset(data, start);        
        	pos+=PagedAttr.packedLongLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
        		pos+=PagedAttr.packedLongLen(data, pos);
        	}
        	pos+=PagedAttr.packedIntLen(data, pos);
        	if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)) {
        		pos+=PagedAttr.packedIntLen(data, pos);
        	}
        	fo = pos;
        	assert(fo < end);
        	oldlen = PagedAttr.packedIntLen(data, fo);
        }

        // Phase 2: Calculate the new length of the object.
        if (value == 0) {
            // A value of 0 takes no bytes. 0x20 is set and any stored bytes are removed, so the
            // strings move back by oldlen.
            data[start + getTypeOffset(data, start)] |= 0x20; // extra code == 0
            if (oldlen != 0) {
                PagedAttr.shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // No bytes yet: insert after the last stored code, right before the strings.
            if (fo == 0) {
                pos = start;
                pos += getValueOffset(data, start);
                pos+=PagedAttr.packedLongLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
                    pos+=PagedAttr.packedLongLen(data, pos);
                }
                pos+=PagedAttr.packedIntLen(data, pos);
                if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)) {
                    pos+=PagedAttr.packedIntLen(data, pos);
                }
                fo = pos;
            }
            int len = PagedAttr.packedIntLen(value);
            if (len < oldlen) {
                // Shrink instead of enlarging fo.
                PagedAttr.shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len > oldlen) {
                // A relocating enlarge leaves only fo's offset from start usable; the record is
                // resolved again from the handle.
                if (PagedAttr.enlarge(data, slot, fo, len-oldlen)) {
                    // The object was relocated in order to get more space.
                	int relative = fo - start;
                	db = getPage();
                    data = db.getDataReadWrite();
                    slot = getSlot();

                    nAddress = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, nAddress);
                    end = Page.readUnsignedShort(data, nAddress-2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte)-127) {
                        // We have a forwarding reference!
                        long refps = (data[start] == (byte)-128)?
                                        getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
                                        getForwardedOid();
                        db = PagedAttr.getPageFromPS(refps);
                        data = db.getDataReadWrite();
                        slot = PagedAttr.getSlotFromPS(refps);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        nAddress = PagedAttr.getOffset(data, slot);
                        start = Page.readUnsignedShort(data, nAddress);
                        end = Page.readUnsignedShort(data, nAddress-2);
                        assert(end > start);
                    }

                	fo = start + relative;
                }
            }

            // Write the new value
            PagedAttr.packInt(data, fo, value);
        }
    }

    @Override
    void setExtraCode(int value) {
        checkWriteAuthority();
        writeExtraCode(value);
    }

    /**
     * Unchecked write that DeserializeState calls when the stream holds an extra code.
     */
    private void setExtraCodeInternal(int value) {
        writeExtraCode(value);
    }

// packed strings support.

    // Strings are stored after the last field and are not preceded by a length.

    private String readStringAt(int index) {   
        // Reads one entry of the attribute's string values. The entry comes either from the record
        // itself or from the big string list whose id the record holds.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

    	// Walks past every field, skipping each optional one only when its flag shows stored
    	// bytes; pos then points at the first string byte.
    	pos += getValueOffset(data, start);
    	pos+=PagedAttr.packedLongLen(data, pos);
    	if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
    		pos+=PagedAttr.packedLongLen(data, pos);
    	}
        pos+=PagedAttr.packedIntLen(data, pos);
    	if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
    		pos+=PagedAttr.packedIntLen(data, pos);
    	}
    	if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
    		pos+=PagedAttr.packedIntLen(data, pos);
    	}
    	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
    		pos+=PagedAttr.packedIntLen(data, pos);
    	}
    	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)) {
    		pos+=PagedAttr.packedIntLen(data, pos);
    	}
    	if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x20) != 0)) {
    		pos+=PagedAttr.packedIntLen(data, pos);
    	}

        // A leading zero byte marks the id of a big string list.
        if (data[pos] == 0 && end > pos) {
            // We have a Big String.
            assert(end - pos == 8);
            // The 8 bytes from pos, beginning with the zero mark, hold the list id. Entry index is
            // fetched from that list through the session.
            long pageid = PagedAttr.getBigStringId(data, pos);
            return PagedAttr.unpackBigStringListPart(getSession(), pageid, index);
        }
        
		// Inline strings carry no length prefix and end at the record end. readStringByIndex finds
		// entry index between pos and end.
		return Page.readStringByIndex(data, pos, end, index);
    }

    /**
     * Checks read authority before reading entry index.
     */
    String getStringAt(int index)
    {   
        checkReadAuthority();
        return readStringAt(index);
    }

    private String readStringAtInternal(int index)
    {   
        return readStringAt(index);
    }

    // Strings are stored after the last field and are not preceded by a length.

    private void writeStringValues(String[] values) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadWrite();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}


		// Phase 1: Skip the preceding fields.

        int pos = start;

        // Same walk as readStringAt, ending at the first string byte.
        pos += getValueOffset(data, start);
        pos+=PagedAttr.packedLongLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 8) != 0)) {
            pos+=PagedAttr.packedLongLen(data, pos);
        }
        pos+=PagedAttr.packedIntLen(data, pos);
        if (!(isSmallHeader(data, start) || (data[start] & 4) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isSmallHeader(data, start) || (data[start] & 2) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x80) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x40) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        if (!(isLargeHeader(data, start) || (data[start + getTypeOffset(data, start)] & 0x20) != 0)) {
            pos+=PagedAttr.packedIntLen(data, pos);
        }
        // Strings run from pos to the record end, so end - pos is their current size, and it is 0
        // if none were ever written.
        int oldlen = end - pos;

        // A zero first byte marks a stored big list id. That list is deleted before anything is
        // written, whether the new values go inline or into a new list.
        if (data[pos] == 0 && oldlen > 0) {
            // We have a Big String.
            assert(oldlen == 8) : oldlen;
            long pageid = PagedAttr.getBigStringId(data, pos);
            PagedAttr.deleteBigString(getSession(), getOwnerId(), pageid);    
        }

        // Example: with a 4096-byte page, values encoding to 3000 bytes exceed 2048 and are
        // reduced to an 8-byte id in the record. Values of 1000 bytes are written inline.
        int len=Page.encodedStringsLength(values);
        // Values larger than half a page are stored as a big string list
        boolean bigString = (len > getPageSize() / 2);
        if (bigString) {
           len = 8;
        }

        // The string area is the last part of the record, so resizing it at pos moves only the
        // record end.
        if (len < oldlen) {
            // Shrink instead of enlarging fo.
            PagedAttr.shrinkObject(data, slot, pos, oldlen-len);
        }
        else if (len > oldlen) {
            // If enlarge moved the record, it is resolved again and pos is rebuilt from its offset
            // to start.
            if (PagedAttr.enlarge(data, slot, pos, len-oldlen)) {
                // The object was relocated in order to get more space.
        	    int relative = pos - start;
        	    slotpage = getPage();
        	    data = slotpage.getDataReadWrite();
        	    slot = getSlot();

        	    offset = PagedAttr.getOffset(data, slot);
        	    start = Page.readUnsignedShort(data, offset);
        	    end = Page.readUnsignedShort(data, offset-2);    
        	    if (end <= start)
        		    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	    if (data[start] <= (byte)-127) {
        		    // We have a forwarding reference!
        		    long refps = (data[start] == (byte)-128)?
        				    	getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
        					    getForwardedOid();
                    slotpage = PagedAttr.getPageFromPS(refps);
             	    data = slotpage.getDataReadWrite();
        		    slot = PagedAttr.getSlotFromPS(refps);
        		    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = PagedAttr.getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
        		    end = Page.readUnsignedShort(data, offset-2); 
                    assert(end > start);
        	    }
                	
        	    // pos keeps its distance from start across the move.
        	    pos = start + relative;
            }
        }
        
        // The new list is written after resizing. The page bytes are then fetched again from
        // slotpage before the id goes into the 8 reserved bytes.
        if (bigString) {
            // Allocate a new list of strings.
            long stringId = PagedAttr.packBigStringList(getSession(), getOwnerId(), values);
            data = slotpage.getDataReadWrite();
            PagedAttr.setBigStringId(data, pos, stringId);
        }
        else {
  			// Inline values are written unprefixed and fill the resized area exactly.
  			Page.writeStrings(data, pos, values);
        }

    }

    /**
     * Checks write authority, then replaces all string values.
     */
    void setStringValues(String[] values) {
        checkWriteAuthority();
        writeStringValues(values);
    }

    /**
     * Used by DeserializeState to store the values read from the stream.
     */
    private void setStringValuesInternal(String[] values)
    {
        writeStringValues(values);
    }

       /**
        * Returns a handle on the same page id and slot, opened through clientSession after this
        * handle's page is flushed. The record bytes are not copied, and the version context is
        * kept when present.
        */
       public DomAttr cloneForSession(Session clientSession)
       {
                  Page origPage = getPage();
                  origPage.flush();
                  Page clonePage = clientSession.getPage(origPage.getPageId());
      if (this.getVersionContext() != null)
      {
          return PagedAttr.atPageVersioned(clonePage, this.getSlot(), this.getVersionContext()); 
      }
      else
      {
          return PagedAttr.atPage(clonePage, this.getSlot()); 
      }
       }

    /**
     * Writes the flag bytes, then pushes frames for the rest. When an attribute reference exists,
     * a step for the referenced attribute is pushed above the frame that writes the remaining
     * fields.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException 
    {

        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

    	if (data[start] <= (byte)-127) {
    		// We have a forwarding reference!
            long refps = (data[start] == (byte)-128)?
            				getPageAndSlot() + PagedAttr.getRelDiff(PagedAttr.unpackLong(data, start+1)) :
            				getForwardedOid();
            slotpage = PagedAttr.getPageFromPS(refps);
        	data = slotpage.getDataReadOnly();
        	slot = PagedAttr.getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = PagedAttr.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
    	}

       	int pos = start;

    // Both flag bytes are written, since isSmallHeader and isLargeHeader report false;
    // deserializeFields reads them back in the same order.
    if (!PagedAttr.isSmallHeader(data, start)) {
                int value = data[pos];
                serializer.writeByte((byte) value);
            pos++;
    }
    if (!PagedAttr.isLargeHeader(data, start)) {
                int value = data[pos];
                serializer.writeByte((byte) value);
            pos++;
    }

        
            // The value reference is read only to step past it and is not written.
            // deserializeFields reserves one byte for it instead.
            long rawRef = PagedAttr.unpackLong(data, pos);
            pos+=PagedAttr.packedLongLen(rawRef);
            // With flag 8 clear, the attribute reference is decoded relative to this handle's
            // page-and-slot, and its target is opened without a version context.
            if (!PagedAttr.isSmallHeader(data, start) && (data[start] & 8) == 0)
            {
                rawRef = PagedAttr.unpackLong(data, pos);
                pos+=PagedAttr.packedLongLen(rawRef);
            long diff = PagedAttr.getRelDiff(rawRef);
            long id = getPageAndSlot()+diff;
            Page pg = PagedAttr.getPageFromPS(id);
            int idslot = PagedAttr.getSlotFromPS(id);
            DomAttr value = DomAttr.newDomAttr(pg, idslot);
            // SerializeState captures the page, the record bounds and the cursor just past the
            // references, so the rest of the record is written when that frame runs. The step for
            // the referenced attribute is pushed above it.
            stack = new SerializeState(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(value, stack);
            }
            else
            {
                // No attribute reference, so only the frame for the remaining fields is pushed.
                stack = new SerializeState(slotpage, start, end, pos, stack);
            }

        // The returned frame is the new top of the stack the caller goes on processing.
        return stack;
    }

    /**
     * Reads the two flag bytes and allocates a record with one byte reserved for each field the
     * flags say is present. It binds this handle to that record and pushes a DeserializeState that
     * writes the values.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {

        // flagPositions maps each flag byte to its index in flagBytes; here the indices are simply
        // 0 and 1.
        byte[] flagBytes = new byte[2];
        int[] flagPositions = new int[2];
            byte flag0 = deserializer.readByte();
            flagPositions[0] = 0;
            flagBytes[0] = flag0;
            byte flag1 = deserializer.readByte();
            flagPositions[1] = 1;
            flagBytes[1] = flag1;

        // Example: a first byte of 0x0E and a second byte of 0xE0 mark every optional field
        // absent. That gives 2 flag bytes, 1 byte for the value reference and 1 for the local
        // name, so len is 4. The setters later resize each reserved byte to its value's packed
        // length, and the strings start with no bytes.
        int len = 2; // Flags bytes
            len++;

            if ((flagBytes[flagPositions[0]] & 8) == 0)
                len++;
            len++;

            if ((flagBytes[flagPositions[0]] & 4) == 0)
                len++;

            if ((flagBytes[flagPositions[0]] & 2) == 0)
                len++;

            if ((flagBytes[flagPositions[1]] & 0x80) == 0)
                len++;

            if ((flagBytes[flagPositions[1]] & 0x40) == 0)
                len++;

            if ((flagBytes[flagPositions[1]] & 0x20) == 0)
                len++;

    	Session s = deserializer.getSession();
    	StoredObject o = deserializer.currentOwner();
        // Allocated under the page id of the deserializer's current owner.
        long ps = PagedAttr.allocateObject(s, o.getPageid(), len);
        Page p = PagedAttr.getPageFromPS(s, ps);
        int slot = PagedAttr.getSlotFromPS(ps);

        byte[] data = p.getDataReadWrite();
        int offset = PagedAttr.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
	    // The flags are written before any field, because every setter reached from
	    // DeserializeState works out field positions from them.
	    for (int i = 0; i < flagBytes.length; i++) {
            data[start + i] = flagBytes[i];
        }
        // Binds this handle to the new slot before any setter runs, because the setters locate the
        // record through getPage and getSlot.
        setPageAndSlot(p, slot);

            if ((flagBytes[flagPositions[0]] & 8) == 0)
            {
                // A type byte of -128 (Byte.MIN_VALUE) means the stream holds no attribute object.
                // Otherwise a placeholder DomAttr without a page is created, and an
                // ObjectDeserializeStep for it is pushed above the DeserializeState, which later
                // stores it as the reference.
                int type = deserializer.readByte();
                if (type == -128) //MIN
                {
                    stack = new DeserializeState(null, flagBytes, flagPositions, stack);
                }
                else
                {
                    DomAttr value = DomAttr.atPageTyped(null, 0, type); 
                    stack = new DeserializeState(value, flagBytes, flagPositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            }
            else
            {
                // Flag 8 is set, so no reference data is read here and the DeserializeState stores
                // none.
                stack = new DeserializeState(null, flagBytes, flagPositions, stack);
            }

        return stack;
    }

/**
 * Frame that writes the rest of a record after anything pushed above it. It uses the start and end
 * captured by serializeFields, and freeSlots serves as its read cursor.
 */
private class SerializeState extends PageSlotBase {

    SerializeState (Page slotpage, int start, int end, int pos, SerialFrame next) {
        super(slotpage, start, end, pos, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {

        // The page bytes are read again when the frame runs, not reused from serializeFields.
        byte[] data = slotPage.getDataReadOnly();
        // serialize the remaining fields:
    assert(freeSlots < end);
    // The local name is always present and is copied as its raw packed bytes, with the length
    // taken from the stored form.
    int len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    // The optional codes follow in record order, each copied only when its flag shows stored
    // bytes, so the stream follows the record layout.
    if (!PagedAttr.isSmallHeader(data, start) && (data[start] & 4) == 0)
    {
    assert(freeSlots < end);
    len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    }
    if (!PagedAttr.isSmallHeader(data, start) && (data[start] & 2) == 0)
    {
    assert(freeSlots < end);
    len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    }
    if (!PagedAttr.isLargeHeader(data, start) && (data[start + PagedAttr.getTypeOffset(data, start)] & 0x80) == 0)
    {
    assert(freeSlots < end);
    len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    }
    if (!PagedAttr.isLargeHeader(data, start) && (data[start + PagedAttr.getTypeOffset(data, start)] & 0x40) == 0)
    {
    assert(freeSlots < end);
    len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    }
    if (!PagedAttr.isLargeHeader(data, start) && (data[start + PagedAttr.getTypeOffset(data, start)] & 0x20) == 0)
    {
    assert(freeSlots < end);
    len = PagedAttr.packedIntLen(data, freeSlots);  
    serializer.writeRawBytes(data, freeSlots, len);
    freeSlots += len;
    }

        // Remaining bytes hold the strings or the id of a big string list.
        len = end - freeSlots;
        // A zero first byte marks a big list id, so the whole list is written to the stream
        // instead of the 8 id bytes.
        if (data[freeSlots] == 0 && len > 0) {
            // We have a Big String.
            assert(len == 8) : len;
            long pageid = PagedAttr.getBigStringId(data, freeSlots);
            PagedAttr.serializeBigStringList(PagedAttr.this.getSession(), serializer, pageid);
        } else {
            // Inline strings are written as the remaining record bytes.
            serializer.writeBytes(data, freeSlots, len);
        }
        freeSlots += len;

        // Post-processing runs once the last field of the record is written.
        PagedAttr.this.serializePostProcess(serializer);

        return stack;
    }
}

        /**
         * Frame that writes this record's values once any referenced attribute above it on the
         * stack has been read. It keeps the flag bytes so it knows which optional values the
         * stream holds.
         */
        private class DeserializeState extends DeserializeStep {


   
        /**
         * Placeholder for the referenced attribute, or null when none is stored.
         */
        private final DomAttr pendingValue;
        /**
         * Flag bytes from deserializeFields, indexed through flagPositions.
         */
        private final byte[] flagBytes;
        private final int[] flagPositions;

        DeserializeState (DomAttr value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.pendingValue = value;
            this.flagBytes = flags;
            this.flagPositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The attribute reference is stored first, then each value in record order. Each goes
            // through an unchecked or Internal setter, which skips the authority checks.
            if (pendingValue != null)
            {
                PagedAttr.this.setAttrRefUnchecked(pendingValue);
            }
                        // The local name is always in the stream.
                        int value2 = deserializer.readInt();
                        PagedAttr.this.setLocalNameCodeInternal(value2);
                    // Each optional value is read only if its absence bit was clear in the flags
                    // read earlier, so the reads stay in step with those flags.
                    if ((flagBytes[flagPositions[0]] & 4) == 0)
                    {
                        int value3 = deserializer.readInt();
                        PagedAttr.this.setNamespaceUriCodeInternal(value3);
                    }
                    if ((flagBytes[flagPositions[0]] & 2) == 0)
                    {
                        int value4 = deserializer.readInt();
                        PagedAttr.this.setPrefixCodeInternal(value4);
                    }
                    if ((flagBytes[flagPositions[1]] & 0x80) == 0)
                    {
                        int value5 = deserializer.readInt();
                        PagedAttr.this.setPrimitiveTypeNameCodeInternal(value5);
                    }
                    if ((flagBytes[flagPositions[1]] & 0x40) == 0)
                    {
                        int value6 = deserializer.readInt();
                        PagedAttr.this.setTypeNameCodeInternal(value6);
                    }
                    if ((flagBytes[flagPositions[1]] & 0x20) == 0)
                    {
                        int value7 = deserializer.readInt();
                        PagedAttr.this.setExtraCodeInternal(value7);
                    }
            // Strings come last, and setStringValuesInternal chooses inline or big list storage by
            // their size.
            String[] value = deserializer.readStringArray();
            PagedAttr.this.setStringValuesInternal(value);
            // Post-processing runs after every field is stored.
            PagedAttr.this.deserializePostProcess(deserializer);
            return stack;
        }
     }

/**
 * Collects the value and attribute references through the peek readers, which skip the read
 * authority check, plus those from addNonXodObjectReferences. A null reference is passed to
 * addReference as it is.
 */
@Override
public void addAllReferences(Set<Long> seen, Collection<StoredObject> others)
  {
      addReference(seen, others, peekValueRef()); 
      addReference(seen, others, peekAttrRef()); 
      addNonXodObjectReferences(seen, others);
  }

     /**
      * Delegates to cloneForSession, so the result is a handle on the same page id and slot in
      * session s.
      */
     @Override
     public StoredObject cloneObjectTo(Session s)
     {
         return cloneForSession(s);
     }

}
