/*
 * Keeps a blob-like record inside one slot of a shared page and reads and rewrites its fields in
 * place. The record holds a flag byte, a packed size, a packed pages capacity, a packed root
 * difference pointing at a separate packed array of page entries, and then raw tail bytes up to
 * the slot end. Methods that read the record first look up the slot's start and end, reject a dead
 * slot, and follow a forward marker to the page and slot it points at. Writers that change a
 * field's packed length shrink or enlarge the record; when enlarging reports true, they resolve
 * the slot again and rebuild positions from a saved offset, so no stale position is used after a
 * resize.
 */
package com.minetra.core.util;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds the record-layout logic for blobs; the static factories here and cloneObjectTo all return
 * MinetraBlob instances rather than this abstract type.
 */
abstract class MinetraBlobStore extends MinetraBlobBase {

	MinetraBlobStore(Page page, int slotNumber) {
		super(page, slotNumber);
	}

    /**
     * Wraps an existing slot on the given page; unlike createMinetraBlob it does not call
     * allocateObject and writes no bytes.
     */
    public static MinetraBlob newMinetraBlob(Page page, int s) {
        return new MinetraBlob(page, s);
    }

    public static MinetraBlob newMinetraBlob(Page page, int s, int dummy) {
        return new MinetraBlob(page, s);
    }

    /**
     * Reserves four bytes, one per field, by passing the owner's session and page id to
     * allocateObject. Of those bytes only the flag byte is written here.
     */
    public static MinetraBlob createMinetraBlob(StoredObject owner) {	
	    final Session session = owner.getSession();
    	int len;				// number of bytes
	    len = 1;				// flag byte
	    len = len+1;			// size
	    len = len+2;			// pages capacity and root
    	// ps is split back into a page and a slot by getPageFromPS and getSlotFromPS.
    	long ps = allocateObject(session,owner.getPageid(),len);
    	Page page = getPageFromPS(session,ps);
    	int s = getSlotFromPS(ps);
	    byte[] pageData = page.getDataReadWrite();
    	int offset = getOffset(pageData,s);
        // The slot table entry at offset holds the record's start, so pos is the flag byte.
        int pos = Page.readUnsignedShort(pageData, offset);
        // 127 is above the forward markers (-127 and -128), so readers treat the record as holding
        // its own data.
        pageData[pos]=127;
        return new MinetraBlob(page, s);
    }

    /**
     * Reads the packed size that directly follows the flag byte, after one forward hop if needed;
     * it checks for interruption but not for authority, which getSize adds.
     */
    private long getSizePrivate() {
        checkInterrupt(); 
    	Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	// A slot's end is stored two bytes below its start entry; when end is not above start the
    	// record counts as deleted and OBJECT_DEAD is thrown with class, page id and slot.
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
        // a forwarded object: follow the reference to where the data actually lives
    	if (pageData[start] <= -127) {
            // With -128, a packed difference follows the flag, and getRelDiff turns it into an
            // offset from this object's own page-and-slot value; with -127, getForwardedOid
            // supplies the target. Only one hop is followed, so the target's flag is not checked
            // again.
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            // The target slot must be below the slot count kept at byte 27 of its page.
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        assert pos<end;
        long result = unpackLong(pageData, pos);

        return result;
    }

	@Override
	public long getSize() {
		checkReadAuthority();
	    return getSizePrivate();
	}

    private long getSizeUnprotected() {
	    return getSizePrivate();
	}

	/**
	 * Rewrites the packed size in place and resizes the record when the new value packs to a
	 * different length. Example: if the stored size takes 1 byte and the new value needs 3,
	 * enlarge inserts 2 bytes at pos before packLong writes.
	 */
	private void setSizePrivate(long value) {
	 	Page page = getPage();
    	byte[] pageData = page.getDataReadWrite();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (pageData[start] <= -127) {
            long ps;
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadWrite();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int oldlen=0;
        int pos = 0;
        pos = start+1;
        assert pos<end;
        // packedLongLen on the page bytes measures the stored field, while the one-argument form
        // measures the new value; when the two are equal the bytes are simply overwritten.
        oldlen = packedLongLen(pageData, pos);
       	int len = packedLongLen(value);
       	if (len<oldlen) 
       		shrinkObject(pageData, s, pos, oldlen-len);
       	else if (len>oldlen &&
       		    enlarge(pageData, s, pos, len-oldlen)) {
       		// A true result from enlarge means the record may have moved, so off keeps the size
       		// field's distance from start (always 1, just past the flag) and pos is rebuilt from
       		// the freshly resolved start.
       		int off = pos-start;
       		page = getPage();
       		pageData = page.getDataReadWrite();
       		s=getSlot();
           	offset=getOffset(pageData,s);
            start = Page.readUnsignedShort(pageData, offset);
            end = Page.readUnsignedShort(pageData,offset-2);
        	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (pageData[start] <= -127) {
                long ps;
                if (pageData[start] == -128)
                    ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
                else ps = getForwardedOid();
                page = getPageFromPS(ps);
            	pageData = page.getDataReadWrite();
            	s = getSlotFromPS(ps);
                assert s<Page.readUnsignedShort(pageData,27):s;
            	offset = getOffset(pageData,s);
            	start = Page.readUnsignedShort(pageData,offset);
            	end = Page.readUnsignedShort(pageData,offset-2);
            	assert end > start;
            }
          	pos = start+off;
        }
        packLong(pageData, pos, value);
	}

    @Override
    public void setSize(long value) {
	    // Public write path: checks write authority before rewriting the size.
	    checkWriteAuthority();
        setSizePrivate(value);
     }

    /**
     * Used by deserializeFields, which sets the size of a freshly allocated record without an
     * authority check.
     */
    private void setSizeUnprotected(long value) {
        setSizePrivate(value);
    }

	/**
	 * Skips the packed size, whose byte length packedLongLen reads from the data itself, and
	 * returns the packed capacity that follows.
	 */
	int getPagesCapacity() {
	 	Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        int result = unpackInt(pageData, pos);

        return result;
    }

    /**
     * Grows the pages array through extendArrayCapacity, then rewrites both header fields, since a
     * new root changes the stored difference as well as the capacity.
     */
    private void extendPagesCapacity() {
        int s;
        int pos;
        int len;
        int oldlen;
        int off;
        long ps;
     	Page page = getPage();
    	byte[] pageData = page.getDataReadWrite();
    	s = getSlot();
    	int offset = getOffset(pageData,s);

        int start = Page.readUnsignedShort(pageData,offset);
        int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadWrite();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        pos = start+1;
        pos = pos+packedLongLen(pageData, pos);
        int capacity = unpackInt(pageData, pos);
        // capacityLen locates the root field and is later part of the old length of the two fields
        // being rewritten.
        int capacityLen = packedIntLen(pageData, pos);
        long rootDiff = unpackLong(pageData, pos+capacityLen);
        long root;
        // A stored difference of 0 stands for no root; any other value is relative to this
        // object's page-and-slot value.
        if (rootDiff == 0) root=0;
        else root = getPageAndSlot()+getRelDiff(rootDiff);
        // the array grows by 32 entries at a time
        int newCapacity = capacity+32;

        // off is taken before extendArrayCapacity because the record is looked up again afterward,
        // and pos must be rebuilt from start plus off.
        off  = pos-start;
        long newRoot = extendArrayCapacity(capacity,root);

    	page = getPage();
    	pageData = page.getDataReadWrite();
    	s = getSlot();
    	offset = getOffset(pageData,s);

        start = Page.readUnsignedShort(pageData,offset);
        end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadWrite();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        pos = start+off;
        // The new root is stored as getAbsDiff of its distance from this object, mirroring the
        // getRelDiff decoding used when reading.
        long newRootDiff = getAbsDiff(newRoot - getPageAndSlot()); 
        // Old and new lengths cover both fields together, so one shrink or enlarge at pos sizes
        // the record for both packs. Example: if the two fields took 2 bytes and now need 3,
        // enlarge inserts 1 byte.
        oldlen = capacityLen + packedLongLen(rootDiff);
        int newCapacityLen = packedLongLen(newCapacity);
        len = newCapacityLen + packedLongLen(newRootDiff);

	    if (len<oldlen)
       		shrinkObject(pageData, s, pos, oldlen-len);
       	else if (len>oldlen &&
       		    enlarge(pageData, s, pos, len-oldlen)) {
       		off = pos-start;
       		page = getPage();
       		pageData = page.getDataReadWrite();
       		s=getSlot();
           	offset=getOffset(pageData,s);
            start = Page.readUnsignedShort(pageData, offset);
            end = Page.readUnsignedShort(pageData,offset-2);
        	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (pageData[start] <= -127) {
                if (pageData[start] == -128)
                    ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
                else ps = getForwardedOid();
                page = getPageFromPS(ps);
            	pageData = page.getDataReadWrite();
            	s = getSlotFromPS(ps);
                assert s<Page.readUnsignedShort(pageData,27):s;
            	offset = getOffset(pageData,s);
            	start = Page.readUnsignedShort(pageData,offset);
            	end = Page.readUnsignedShort(pageData,offset-2);
            	assert end > start;
            }
            pos = start+off;
        }

        // The root difference is packed straight after the new capacity's bytes, at pos plus
        // newCapacityLen.
        packInt(pageData, pos, newCapacity);
        packLong(pageData, pos+newCapacityLen, newRootDiff);
    }

	@Override
	public void ensurePagesCapacity(int pagesCapacity) {
		while (getPagesCapacity()<pagesCapacity) extendPagesCapacity();
	}

	@Override
	public long getPages(int idx) {
	 	Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        int capacity = unpackInt(pageData, pos);
        pos = pos+size;
        assert pos<end;
        long root = unpackLong(pageData, pos);
       // A stored 0 is kept as root 0 rather than being decoded as a difference.
       if(root!=0) root = getPageAndSlot()+getRelDiff(root);

        long result = getPackedArrayEntry(capacity,root,idx);

        return result;
	}

	@Override
	public void setPages(int idx, long value) {
	 	Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        int capacity = unpackInt(pageData, pos);
        pos = pos+size;
        assert pos<end;
        long root = unpackLong(pageData, pos);
       if(root!=0) root = getPageAndSlot()+getRelDiff(root);

        long val = value;
        setPackedArrayEntry(capacity,root,idx,val);
	}

    /**
     * Passes capacity and root to deleteArrayNodes; the capacity and root fields in this record
     * are not rewritten here.
     */
    private void deleteArrayNodesOfPages() {
	 	Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        int capacity = unpackInt(pageData, pos);
        pos = pos+size;
        assert pos<end;
        long root = unpackLong(pageData, pos);
        if(root!=0) root = getPageAndSlot()+getRelDiff(root);

        deleteArrayNodes(capacity, root);
	}

    @Override
    public int getTail() {
	    Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        pos = pos+size;
        pos = pos + packedLongLen(pageData, pos);
        return end - pos;
    }

    @Override
    public int getTail(int pos, byte[] bytes, int off, int len) {
	    Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int oldPos = start+1;
        int size = packedLongLen(pageData, oldPos);
        oldPos = oldPos+size;
        size = packedIntLen(pageData, oldPos);
        oldPos = oldPos+size;
        oldPos = oldPos + packedLongLen(pageData, oldPos);
        assert oldPos <= end;
        oldPos = oldPos + pos;
        final int bytesLeft = end - oldPos;
        len = Math.min(bytesLeft,len);
        System.arraycopy(pageData, oldPos, bytes, off, len);
        return len;
    }

    @Override
    public int getTailFreeSpace() {
	    Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        // free space left on the page that holds the object's data
        int nslots = Page.readUnsignedShort(pageData, 27);
        // nslots indexes the entry just past the last slot, and the value stored there is
        // subtracted from that entry's own offset. Example: endOffset 3000 holding 2400 returns
        // 600.
        int endOffset = getOffset(pageData, nslots);
        int freeSpace = Page.readUnsignedShort(pageData, endOffset);
        return endOffset-freeSpace;
    }

    @Override
    public void setTail(byte[] bytes, int off, int len) {
	    Page page = getPage();
    	byte[] pageData = page.getDataReadWrite();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadWrite();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        pos = pos+size;
        size = packedLongLen(pageData, pos);
        pos = pos+size;
        int oldLen = end - pos;
        if (len<oldLen)
            shrinkObject(pageData, s, pos, oldLen-len);
        else if (len>oldLen && 
            	enlarge(pageData, s, pos, len-oldLen)) {
        	// fPos is the tail start's distance from start, used to find the tail again if enlarge
        	// reports a move.
        	int fPos = pos - start;
       		page = getPage();
       		pageData = page.getDataReadWrite();
       		s=getSlot();
           	offset=getOffset(pageData,s);
            start = Page.readUnsignedShort(pageData,offset);
            end = Page.readUnsignedShort(pageData,offset-2);
        	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        	if (pageData[start] <= -127) {
                if (pageData[start] == -128)
                    ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
                else ps = getForwardedOid();
                page = getPageFromPS(ps);
            	pageData = page.getDataReadWrite();
            	s = getSlotFromPS(ps);
                assert s<Page.readUnsignedShort(pageData,27):s;
            	offset = getOffset(pageData,s);
            	start = Page.readUnsignedShort(pageData,offset);
            	end = Page.readUnsignedShort(pageData,offset-2);
            	assert end > start;
            }
            pos = start+fPos;
        }
        System.arraycopy(bytes, off, pageData, pos, len);
    }

    @Override
    protected void deleteAnyArrayNodes() {
        deleteArrayNodesOfPages();
    }

    @Override
    public MinetraBlob cloneObjectTo(Session session) {
        final Page origPage = getPage();
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        return new MinetraBlob(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
            throws IOException
    {
	    Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start;
        serializer.writeByte(pageData[pos]);
        pos = pos+1;
        assert pos<end;
        int size = packedLongLen(pageData, pos);
        serializer.writeRawBytes(pageData, pos, size);
        pos = pos+size;
        int capacity = unpackInt(pageData, pos);
        pos = pos+packedIntLen(capacity);
        long rootDiff = unpackLong(pageData, pos);
        pos = pos+packedLongLen(rootDiff);

	    serializePostProcess(serializer);

	    return stack;
	}

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
            throws IOException
    {
        // len1 counts the flag bytes, matching the single byte that serializeFields writes first.
        final int len1 = 1;
        final byte[] data1 = new byte[len1];
        for (int i = 0; i < len1 ; i++)
            data1[i] = deserializer.readByte();

        final Session session = deserializer.getSession();
    	// Allocates a fresh minimal record, the same size as createMinetraBlob's.
    	int len;				// number of bytes
	    len = 1;				// flag byte
	    len = len+1;			// size
	    len = len+2;			// pages capacity and root
    	StoredObject owner = deserializer.currentOwner();
    	long ps = allocateObject(session,owner.getPageid(),len);
    	Page page = getPageFromPS(session,ps);
    	int s = getSlotFromPS(ps);
	    byte[] pageData = page.getDataReadWrite();
    	int offset = getOffset(pageData,s);
        int pos = Page.readUnsignedShort(pageData, offset);
        for (int i = 0; i < len1 ; i++)
            pageData[pos+i]=data1[i];
        // Binding this object to the new slot must come before setSizeUnprotected, which finds the
        // record through getPage and getSlot.
        setPageAndSlot(page, s);
	    // The size arrives as a plain long and may pack to more than the one reserved byte, in
	    // which case setSizeUnprotected enlarges the record.
	    long value = deserializer.readLong();
	    setSizeUnprotected(value);
	    deserializePostProcess(deserializer);
    	return stack;
	}

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        Page page = getPage();
    	byte[] pageData = page.getDataReadOnly();
    	int s = getSlot();
    	int offset = getOffset(pageData,s);

    	int start = Page.readUnsignedShort(pageData,offset);
    	int end = Page.readUnsignedShort(pageData,offset-2);
    	if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        long ps;
    	if (pageData[start] <= -127) {
            if (pageData[start] == -128)
                ps = getPageAndSlot()+getRelDiff(unpackLong(pageData,start+1));
            else ps = getForwardedOid();
            page = getPageFromPS(ps);
        	pageData = page.getDataReadOnly();
        	s = getSlotFromPS(ps);
            assert s<Page.readUnsignedShort(pageData,27):s;
        	offset = getOffset(pageData,s);
        	start = Page.readUnsignedShort(pageData,offset);
        	end = Page.readUnsignedShort(pageData,offset-2);
        	assert end > start;
        }

        int pos = start+1;
        int size = packedLongLen(pageData, pos);
        pos = pos+size;
        size = packedIntLen(pageData, pos);
        int capacity = unpackInt(pageData, pos);
        pos = pos+size;
        assert pos<end;
        long root = unpackLong(pageData, pos);
        if(root!=0) root = getPageAndSlot()+getRelDiff(root);

        addPackedArrayNodes(seen, capacity, root);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
