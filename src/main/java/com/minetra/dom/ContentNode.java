/*
 * Stores a DOM node that carries text content, held as a variable-length record in a page slot.
 * The record has a type byte, a flag byte, packed relative links to parent, next and previous
 * sibling, and first and last child, and then the content. The content is stored inline, or as the
 * 8-byte id of a separately stored big string. Every accessor resolves the slot and follows a
 * forwarding stub once, then walks the link fields in that fixed order, using the flag bits to
 * skip links that are absent. Setters resize a field in place through shrinkObject or enlarge, and
 * re-resolve the record when enlarge returns true. Serialization writes the two header bytes with
 * every link marked absent, plus the content; deserialization rebuilds a fresh record from that.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The class declares no fields: each accessor reads or writes the record bytes at the page and
 * slot given to the constructor, so all node state lives in the page.
 */
abstract class ContentNode extends DomNode {

    ContentNode(Page p, int s)
    {
        super(p, s);
    }

    /**
     * Allocates and initialises an unlinked record near the owner's page. It writes the type and
     * flag bytes and reserves one byte for the parent link. No sibling or child bytes are
     * reserved, because the flag byte marks all four of those links absent.
     */
    public static NodeSlot create(DomDocument owner, int nodeType, int specificNodeType, String content)
    {
        Session session = owner.getSession();
        
        // Bytes 0 and 1 are the header and the parent link takes offset 2, so len becomes 3. The
        // later links are flagged absent and take no room, so their offsets and the content offset
        // all collapse to 3.
        int len = 2;
        int parent_ref = len++;
        int next_sibling_ref = len;
        int previous_sibling_ref = len;
        int firstchild_ref = len;
        int lastchild_ref = len;
        int offset_content = len;
        
        int l = 0;
        boolean bigString = false;
        // Content whose encoded length exceeds half the session page size is replaced in the
        // record by an 8-byte big-string id. With a 4096-byte page, a 3000-byte encoding gives a
        // record of 3 + 8 = 11 bytes, while a 100-byte encoding gives 103 bytes.
        l = Page.encodedLength(content);
        if (l > session.getPageSize() / 2)
        {
            bigString = true;
            l = 8;
        }
        len += l;

        // allocateObject returns page and slot combined in one long, which getPageFromPS and
        // getSlotFromPS split apart below.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();

        // The slot table entry holds the record's start offset, and the two bytes before it hold
        // the end offset, which the readers below use to bound the record.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Byte 0 packs nodeType into its top two bits and specificNodeType into its low six bits,
        // with higher bits masked off. For example, nodeType 1 with specificNodeType 5 gives 0x40
        // | 0x05 = 0x45.
        data[start] = 0;
        data[start] |= (nodeType & 0x03) << 6;
        data[start] |= (specificNodeType & 0x3f)<<0;
        // The flag byte starts with its low two bits set to 3 and bit 7 (read-only) clear. The
        // four bits set below mark every sibling and child link as absent, and 0x20 (first child
        // adjacent) stays clear.
        data[start+1] = (byte)3;
        data[start+1] |= 1<<3; // no next sibling
        data[start+1] |= 1<<2; // no previous sibling
        data[start+1] |= 1<<6; // no first child
        data[start+1] |= 1<<4; // no last child
        
        if (bigString)
        {
            // Big strings are stored against the owner's page id, and only their id is kept in the
            // record.
            long oid = owner.getPageid();
            long bigid = packBigString(session, oid, content);
            
            // The writable array is fetched again after packBigString, so the id goes into the
            // page's current buffer rather than the one obtained before the call.
            data = page.getDataReadWrite();
            setBigStringId(data, start+offset_content, bigid);
        }
        else
        {
            // Inline content starts at offset 3, directly after the parent byte, and fills exactly
            // the encodedLength bytes counted into len.
            Page.writeString(data, start+offset_content, content);
        }

        // Nothing here writes the parent byte or any link, so callers must attach the node through
        // the setters.
        return new NodeSlot(page, slot);
    }
    
    /**
     * The owning document is taken from slot 0 of the page named by getOwnerId, and a new
     * DomDocument view is built on every call.
     */
    DomDocument getOwnerDocument()
    {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    @Override
    public boolean getReadOnly()
    {
        // Reads bit 7 of the flag byte after resolving the record, so a forwarded node reports the
        // flag of its target record, not of the stub.
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        // A record whose end is not past its start has no bytes and is reported as error 104,
        // naming the class, page and slot.
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        // Byte 0 values -128 and -127 mark a forwarding stub rather than a type byte. With -128
        // the target is a packed relative diff stored after the marker and added to this object's
        // id; otherwise getForwardedOid supplies the target.
        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            // The stub is followed only once; the target record is then used as found, with
            // assertions checking its slot and length.
            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        // Bit 7 of the flag byte is the read-only flag; the lower bits in the same byte are
        // link-presence flags.
        int pos = start + 1;
        return (data[pos] & 0x80) != 0;
    }

    @Override
    public void setReadOnly(boolean value)
    {
        Page p = getPage();
        // The stub and the target are both fetched writable, so the flag change lands on the
        // forwarded record rather than on the stub.
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int pos = start + 1;
        // Only bit 7 is changed; the link flags that share this byte are preserved by the OR and
        // by the 0x7f mask.
        if (value)
            data[pos] |= 0x80;
        else
            data[pos] &= 0x7f;
    }

    /**
     * The parent diff is the first field after the two header bytes and is read without checking a
     * flag. An encoded value of 0 means no parent, which matches writeParent storing 0 for null.
     */
    private DomNode readParent()
    {
        // Each read* method checks for interruption before touching the page; the write* methods
        // do not.
        checkInterrupt();
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int pos = start;
        pos += 2;
        assert(pos < end);
        // unpackLong decodes a variable-length value; the other methods use packedLongLen on the
        // same bytes to step over a field and reach the next one.
        long encoded = unpackLong(data, pos);

        if (encoded == 0)
            return null;
        
        // The decoded diff is added to this node's id from getPageAndSlot, not to the forwarded
        // location. Links are therefore relative to the node's logical id wherever its bytes
        // currently sit.
        long ps = getRelDiff(encoded) + getPageAndSlot();
        long p_ps = ps;
        Page pp = getPageFromPS(p_ps);
        int ss = getSlotFromPS(p_ps);

        // A new view object is built for the target slot on every call.
        return DomNode.newDomNode(pp, ss);
    }

    /**
     * The public path checks read authority first; the private Unchecked twin skips the check and
     * is used by addAllReferences.
     */
    DomNode getParent()
    {
        checkReadAuthority();
        return readParent();
    }

    /**
     * Skips checkReadAuthority; the other *Unchecked getters below follow the same pattern for
     * their links.
     */
    private DomNode getParentUnchecked()
    {
        return readParent();
    }

    /**
     * Rewrites the parent field, which always occupies bytes right after the header. When the new
     * packed value needs a different number of bytes, the record is resized at that point before
     * writing.
     */
    private void writeParent(DomNode value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;
        
        int pos = start;
        pos += 2;
        valueOffset = pos;
        assert(valueOffset < end);
        // oldLen is the byte length of the value stored now; comparing it with the new length
        // decides whether to shrink, grow or overwrite in place.
        oldLen = packedLongLen(data, valueOffset);

        long encoded;
        if (value == null)
            encoded = 0;
        else
        {
            // The link is stored relative to this node. For example, with this node at id 1000 and
            // the parent at 990, diff is -10, and getAbsDiff turns it into the stored form that
            // getRelDiff reverses on read.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0): diff;
            encoded = getAbsDiff(diff);
        }

        // Packed values vary in length, so shrinkObject removes surplus bytes or enlarge inserts
        // missing ones at valueOffset, keeping every later field and the content directly behind
        // the value.
        int len = packedLongLen(encoded);
        if (len < oldLen)
        {
            // have to get rid of a byte
            shrinkObject(data, s, valueOffset, oldLen-len);
        }
        else if (len > oldLen)
        {
            // grow object as needed
            if (enlarge(data, s, valueOffset, len-oldLen))
            {
                // A true result from enlarge is handled as the record possibly having moved. i
                // keeps the field's position relative to the old start, so it can be rebased after
                // page, array, slot, start and end are read again.
                int i = valueOffset - start;
                p = getPage();
                data = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                
                // The re-read record goes through the same emptiness check and forwarding step as
                // at the top of the method, because the bytes may now sit behind a stub.
                if (end <= start)
                    throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                
                if (data[start] <= -127)
                {
                    // forwarded, so get forwarded object
                    long refps;
                    if (data[start] == -128)
                    {
                        long ps = getPageAndSlot();
                        refps = ps + getRelDiff(unpackLong(data, start+1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    
                    s = getSlotFromPS(refps);
                    assert(s < Page.readUnsignedShort(data, 27)): s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                // valueOffset is rebuilt from the new start plus the saved relative position, so
                // packLong writes into the relocated field.
                valueOffset = start + i;
            }
        }

        // When the old and new lengths are equal, no resize happens and the value is packed over
        // the old bytes.
        packLong(data, valueOffset, encoded);
    }

    void setParent(DomNode value)
    {
        // Setters check write authority here, then delegate to the private writer that does the
        // byte work.
        checkWriteAuthority();
        writeParent(value);
    }

    /**
     * Flag 0x08 set means there is no next sibling and no bytes are stored for it. Otherwise its
     * diff follows the parent field directly.
     */
    private DomNode readNextSibling()
    {
        checkInterrupt();

        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        if ((data[start+1] & 0x08) != 0)
            return null;

        int pos = start;
        pos += 2;
        // The parent field is present in every record, so its length is skipped without checking a
        // flag.
        pos += packedLongLen(data, pos);
        
        assert(pos < end);
        long encoded = unpackLong(data, pos);
        
        long ps = getRelDiff(encoded) + getPageAndSlot();
        long p_ps = ps;
        Page pp = getPageFromPS(p_ps);
        int ss = getSlotFromPS(p_ps);

        return DomNode.newDomNode(pp, ss);
    }

    DomNode getNextSibling()
    {
        checkReadAuthority();
        return readNextSibling();
    }

    private DomNode getNextSiblingUnchecked()
    {
        return readNextSibling();
    }

    /**
     * Covers three cases: absent to present inserts bytes after the parent field, present to
     * present resizes in place, and present to absent sets flag 0x08 and removes the stored bytes.
     */
    private void writeNextSibling(DomNode value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;

        // If the link was absent, the flag is cleared here and oldLen stays 0, so a non-null value
        // becomes a pure insertion; the null branch below sets the flag again.
        if ((data[start+1] & 0x08) != 0)
        {
            data[start+1] &= ~(0x08); // clear "no_next_sibling" flag
        }
        else
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);

            valueOffset = pos;
            assert(valueOffset < end);
            oldLen = packedLongLen(data, valueOffset);
        }

        if (value == null)
        {
            // got no next sibling, so set "no_next_sibling" flag.
            data[start+1] |= 0x08;

            // oldLen is nonzero only when bytes were stored, and removing all of them deletes the
            // field so the later fields move up.
            if (oldLen != 0)
            {
                // have to get rid of bytes
                shrinkObject(data, s, valueOffset, oldLen);
            }
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0): diff;
            long encoded = getAbsDiff(diff);
            // valueOffset still 0 means the link had no stored bytes, so the insertion point is
            // computed as the byte right after the parent field.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            
            int len = packedLongLen(encoded);
            if (len < oldLen)
            {
                // have to get rid of a byte
                shrinkObject(data, s, valueOffset, oldLen-len);
            }
            else if (len > oldLen)
            {
                // grow object as needed
                if (enlarge(data, s, valueOffset, len-oldLen))
                {
                    // i is measured from the start offset still held from before enlarge, so
                    // valueOffset can be rebased onto the re-read record.
                    int i = valueOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    s = getSlot();
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    
                    if (data[start] <= -127)
                    {
                        // forwarded, so get forwarded object
                        long refps;
                        if (data[start] == -128)
                        {
                            long ps = getPageAndSlot();
                            refps = ps + getRelDiff(unpackLong(data, start+1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        
                        s = getSlotFromPS(refps);
                        assert(s < Page.readUnsignedShort(data, 27)): s;
                        offset = getOffset(data, s);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert(end > start);
                    }
                    valueOffset = start + i;
                }
            }

            // With oldLen 0 the enlarge call above made room for the whole value, so packLong
            // fills newly inserted bytes.
            packLong(data, valueOffset, encoded);
        }
    }

    void setNextSibling(DomNode value)
    {
        checkWriteAuthority();
        writeNextSibling(value);
    }

    /**
     * Flag 0x04 set means there is no previous sibling. Otherwise its diff follows the parent
     * field and, when present, the next-sibling field.
     */
    private DomNode readPreviousSibling()
    {
        checkInterrupt();

        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        if ((data[start+1] & 0x04) != 0)
        {
            // no previous sibling, so nothing to get
            return null;
        }

        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip its diff
            pos += packedLongLen(data, pos);
        }

        assert(pos < end);
        long encoded = unpackLong(data, pos);

        long ps = getRelDiff(encoded) + getPageAndSlot();
        long p_ps = ps;
        Page pp = getPageFromPS(p_ps);
        int ss = getSlotFromPS(p_ps);

        return DomNode.newDomNode(pp, ss);
    }

    DomNode getPreviousSibling()
    {
        checkReadAuthority();
        return readPreviousSibling();
    }

    private DomNode getPreviousSiblingUnchecked()
    {
        return readPreviousSibling();
    }

    /**
     * Follows the same three cases as writeNextSibling, with the field located after the parent
     * diff and any next-sibling diff.
     */
    private void writePreviousSibling(DomNode value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;

        // Clearing the flag first leaves oldLen at 0, so a non-null value is inserted rather than
        // resized; for null the flag is set again below.
        if ((data[start+1] & 0x04) != 0)
        {
            data[start+1] &= ~(0x04); // clear "no_previous_sibling" flag
        }
        else
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start+1] & 0x08) == 0)
            {
                // got next sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }

            valueOffset = pos;
            assert(valueOffset < end);
            oldLen = packedLongLen(data, valueOffset);
        }

        if (value == null)
        {
            // got no previous sibling, so set "no_previous_sibling" flag.
            data[start+1] |= 0x04;
            if (oldLen != 0)
            {
                // have to get rid of bytes
                shrinkObject(data, s, valueOffset, oldLen);
            }
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0): diff;
            long encoded = getAbsDiff(diff);

            // The insertion point depends on whether a next-sibling diff is stored, which is why
            // flag 0x08 is checked again here.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start+1] & 0x08) == 0)
                {
                    // got next sibling, so skip its diff
                    pos += packedLongLen(data, pos);
                }
                valueOffset = pos;
            }
            
            int len = packedLongLen(encoded);
            if (len < oldLen)
            {
                // have to get rid of a byte
                shrinkObject(data, s, valueOffset, oldLen-len);
            }
            else if (len > oldLen)
            {
                // grow object as needed
                if (enlarge(data, s, valueOffset, len-oldLen))
                {
                    // The record is re-resolved here, and the field is rebased onto it using the
                    // position relative to the old start.
                    int i = valueOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    s = getSlot();
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    
                    if (data[start] <= -127)
                    {
                        // forwarded, so get forwarded object
                        long refps;
                        if (data[start] == -128)
                        {
                            long ps = getPageAndSlot();
                            refps = ps + getRelDiff(unpackLong(data, start+1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        
                        s = getSlotFromPS(refps);
                        assert(s < Page.readUnsignedShort(data, 27)): s;
                        offset = getOffset(data, s);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert(end > start);
                    }
                    valueOffset = start + i;
                }
            }
            
            packLong(data, valueOffset, encoded);
        }
    }

    void setPreviousSibling(DomNode value)
    {
        checkWriteAuthority();
        writePreviousSibling(value);
    }

    /**
     * The first-child link has three states. Flag 0x40 means no first child, and flag 0x20 means
     * the child is the object right after this one, with no bytes stored. Otherwise a diff follows
     * the parent and any sibling diffs.
     */
    private DomNode readFirstChild()
    {
        checkInterrupt();

        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        if ((data[start+1] & 0x40) != 0)
        {
            // no children, so nothing to get
            return null;
        }
        long diff;
        // For example, a node at id 1000 with 0x20 set returns the node at id 1001 without reading
        // any link field.
        if ((data[start+1] & 0x20) != 0)
        {
            // first child is just next object
            diff = 1;
        }
        else
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start+1] & 0x08) == 0)
            {
                // got next sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }

            if ((data[start+1] & 0x04) == 0)
            {
                // got previous sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }

            assert(pos < end);
            long encoded = unpackLong(data, pos);
            
            diff = getRelDiff(encoded);
        }
        
        long ps = diff + getPageAndSlot();
        long p_ps = ps;
        Page pp = getPageFromPS(p_ps);
        int ss = getSlotFromPS(p_ps);

        return DomNode.newDomNode(pp, ss);
    }

    DomNode getFirstChild()
    {
        checkReadAuthority();
        return readFirstChild();
    }

    private DomNode getFirstChildUnchecked()
    {
        return readFirstChild();
    }

    /**
     * Chooses among three encodings for the first child: flag 0x40 for none, flag 0x20 for a child
     * at this id plus one, or a stored diff placed after the parent and sibling fields.
     */
    private void writeFirstChild(DomNode value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;

        // Whichever short form was set is cleared and oldLen stays 0. Only when neither flag is
        // set is there a stored diff whose length must be measured.
        if ((data[start+1] & 0x40) != 0)
        {
            data[start+1] &= ~(0x40); // clear "no_firstchild" flag
        }
        else if ((data[start+1] & 0x20) != 0)
        {
            data[start+1] &= ~(0x20); // clear "first child is next object" flag
        }
        else
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start+1] & 0x08) == 0)
            {
                // got next sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }
            if ((data[start+1] & 0x04) == 0)
            {
                // got previous sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }

            valueOffset = pos;
            assert(valueOffset < end);
            oldLen = packedLongLen(data, valueOffset);
        }

        if (value == null)
        {
            // got no childern, so set "no_firstchild" flag.
            data[start+1] |= 0x40;
            if (oldLen != 0)
            {
                // have to get rid of bytes
                shrinkObject(data, s, valueOffset, oldLen);
            }
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0): diff;
            // A child at this id plus one is recorded with flag 0x20 alone, and any previously
            // stored bytes are removed. For example, node 1000 with child 1001 keeps no
            // first-child bytes.
            if (diff == 1)
            {
                // first child is just next object
                data[start+1] |= 0x20;
                if (oldLen != 0)
                {
                    // have to get rid of bytes
                    shrinkObject(data, s, valueOffset, oldLen);
                }
            }
            else
            {
                // Any other diff is stored in packed form after the parent and sibling fields,
                // like the sibling links.
                long encoded = getAbsDiff(diff);
                if (valueOffset == 0)
                {
                    int pos = start;
                    pos += 2;
                    pos += packedLongLen(data, pos);
                    if ((data[start+1] & 0x08) == 0)
                    {
                        // got next sibling, so skip its diff
                        pos += packedLongLen(data, pos);
                    }
                    if ((data[start+1] & 0x04) == 0)
                    {
                        // got previous sibling, so skip its diff
                        pos += packedLongLen(data, pos);
                    }
                    valueOffset = pos;
                }
                
                int len = packedLongLen(encoded);
                if (len < oldLen)
                {
                    // have to get rid of a byte
                    shrinkObject(data, s, valueOffset, oldLen-len);
                }
                else if (len > oldLen)
                {
                    // grow object as needed
                    if (enlarge(data, s, valueOffset, len-oldLen))
                    {
                        // Rebasing uses the start offset from before enlarge, since the field's
                        // distance from the record start does not change when the record moves.
                        int i = valueOffset - start;
                        p = getPage();
                        data = p.getDataReadWrite();
                        s = getSlot();
                        offset = getOffset(data, s);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        
                        if (end <= start)
                            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                        
                        if (data[start] <= -127)
                        {
                            // forwarded, so get forwarded object
                            long refps;
                            if (data[start] == -128)
                            {
                                long ps = getPageAndSlot();
                                refps = ps + getRelDiff(unpackLong(data, start+1));
                            }
                            else
                            {
                                refps = getForwardedOid();
                            }
                            
                            p = getPageFromPS(refps);
                            data = p.getDataReadWrite();
                            
                            s = getSlotFromPS(refps);
                            assert(s < Page.readUnsignedShort(data, 27)): s;
                            offset = getOffset(data, s);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset-2);
                            assert(end > start);
                        }
                        valueOffset = start + i;
                    }
                }
                
                packLong(data, valueOffset, encoded);
            }
        }
    }

    void setFirstChild(DomNode value)
    {
        checkWriteAuthority();
        writeFirstChild(value);
    }

    /**
     * Flag 0x10 set means no last child. Otherwise the diff follows the parent, any sibling diffs
     * and a stored first-child diff; the last child has no adjacent short form.
     */
    private DomNode readLastChild()
    {
        checkInterrupt();

        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        if ((data[start+1] & 0x10) != 0)
        {
            // no children, so nothing to get
            return null;
        }

        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip its diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x04) == 0)
        {
            // got previous sibling, so skip its diff
            pos += packedLongLen(data, pos);
        }
        // A first child flagged absent (0x40) or adjacent (0x20) has no stored bytes, so its field
        // is skipped only when both bits are clear.
        if ((data[start+1] & 0x40) == 0 &&
            (data[start+1] & 0x20) == 0)
        {
            // got first child, so skip it's diff
            pos += packedLongLen(data, pos);
        }

        assert(pos < end);
        long encoded = unpackLong(data, pos);

        long ps = getRelDiff(encoded) + getPageAndSlot();
        long p_ps = ps;
        Page pp = getPageFromPS(p_ps);
        int ss = getSlotFromPS(p_ps);

        return DomNode.newDomNode(pp, ss);
    }

    DomNode getLastChild()
    {
        checkReadAuthority();
        return readLastChild();
    }

    private DomNode getLastChildUnchecked()
    {
        return readLastChild();
    }

    /**
     * Same pattern as the sibling writers, with flag 0x10 marking absence and the field placed
     * after every earlier stored link.
     */
    private void writeLastChild(DomNode value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;

        // Clearing 0x10 first leaves oldLen 0, so a non-null value is inserted before the content;
        // a null value sets the flag back below.
        if ((data[start+1] & 0x10) != 0)
        {
            data[start+1] &= ~(0x10); // clear "no_lastchild" flag
        }
        else
        {
            int pos = start;
            pos += 2;
            pos += packedLongLen(data, pos);
            if ((data[start+1] & 0x08) == 0)
            {
                // got next sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }
            if ((data[start+1] & 0x04) == 0)
            {
                // got previous sibling, so skip its diff
                pos += packedLongLen(data, pos);
            }
            // As in readLastChild, the first-child field takes bytes only when neither 0x40 nor
            // 0x20 is set.
            if ((data[start+1] & 0x40) == 0 &&
                (data[start+1] & 0x20) == 0)
            {
                // got first child, so skip it's diff
                pos += packedLongLen(data, pos);
            }

            valueOffset = pos;
            assert(valueOffset < end);
            oldLen = packedLongLen(data, valueOffset);
        }

        if (value == null)
        {
            // got no last child, so set "no_lastchild" flag.
            data[start+1] |= 0x10;
            if (oldLen != 0)
            {
                // have to get rid of bytes
                shrinkObject(data, s, valueOffset, oldLen);
            }
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert(diff != 0): diff;
            long encoded = getAbsDiff(diff);

            // valueOffset 0 marks the insertion case, where the last-child field goes directly
            // before the content.
            if (valueOffset == 0)
            {
                int pos = start;
                pos += 2;
                pos += packedLongLen(data, pos);
                if ((data[start+1] & 0x08) == 0)
                {
                    // got next sibling, so skip its diff
                    pos += packedLongLen(data, pos);
                }
                if ((data[start+1] & 0x04) == 0)
                {
                    // got previous sibling, so skip its diff
                    pos += packedLongLen(data, pos);
                }
                if ((data[start+1] & 0x40) == 0 &&
                    (data[start+1] & 0x20) == 0)
                {
                    // got first child, so skip it's diff
                    pos += packedLongLen(data, pos);
                }
                valueOffset = pos;
            }
            
            int len = packedLongLen(encoded);
            if (len < oldLen)
            {
                // have to get rid of a byte
                shrinkObject(data, s, valueOffset, oldLen-len);
            }
            else if (len > oldLen)
            {
                // grow object as needed
                if (enlarge(data, s, valueOffset, len-oldLen))
                {
                    // If the record moved, page, slot and field offset are re-derived before the
                    // final packLong.
                    int i = valueOffset - start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    s = getSlot();
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    
                    if (data[start] <= -127)
                    {
                        // forwarded, so get forwarded object
                        long refps;
                        if (data[start] == -128)
                        {
                            long ps = getPageAndSlot();
                            refps = ps + getRelDiff(unpackLong(data, start+1));
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        
                        p = getPageFromPS(refps);
                        data = p.getDataReadWrite();
                        
                        s = getSlotFromPS(refps);
                        assert(s < Page.readUnsignedShort(data, 27)): s;
                        offset = getOffset(data, s);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert(end > start);
                    }
                    valueOffset = start + i;
                }
            }

            packLong(data, valueOffset, encoded);
        }
    }

    void setLastChild(DomNode value)
    {
        checkWriteAuthority();
        writeLastChild(value);
    }

    /**
     * The content fills every byte from the end of the last stored link to the record end, so its
     * length is not stored anywhere.
     */
    private String readContent()
    {
        checkInterrupt();

        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip its diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x04) == 0)
        {
            // got previous sibling, so skip its diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x40) == 0 &&
            (data[start+1] & 0x20) == 0)
        {
            // got first child, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x10) == 0)
        {
            // got last child, so skip its diff
            pos += packedLongLen(data, pos);
        }

        int valueOffset = pos;
        // len is whatever remains of the record, so content with zero length leaves no bytes after
        // the links.
        int len = end - valueOffset;
        pos = valueOffset;
        assert(len >= 0);
        assert(pos <= end);
        // A non-empty area whose first byte is zero holds an 8-byte big-string id, as written by
        // create and writeContent for content over half a page. Any other area is decoded as the
        // inline string.
        if (data[pos] == 0 && len > 0)
        {
            assert(len == 8);
            long bigid = getBigStringId(data, pos);
            return unpackBigString(getSession(), bigid);
        }
        return Page.decodeString(data, pos, pos+len);
    }

    String getContent()
    {
        // Read authority is checked before the content is read and, for a big string, before it is
        // unpacked from the session.
        checkReadAuthority();
        return readContent();
    }

    /**
     * Replaces the content and moves between inline and big-string storage as the new length
     * requires. The content area is resized first, then the big string is updated, created or
     * deleted, and inline bytes are written.
     */
    private void writeContent(String value)
    {
        Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadWrite();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int oldLen = 0;
        int valueOffset = 0;
        // Set to the id of the current big string when the content is one, and left at 0 for
        // inline content, which the branches at the end use to choose an action.
        long wasBigString = 0;

        int pos = start;
        pos += 2;
        pos += packedLongLen(data, pos);
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x04) == 0)
        {
            // got previous sibling, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x40) == 0 &&
            (data[start+1] & 0x20) == 0)
        {
            // got first child, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        if ((data[start+1] & 0x10) == 0)
        {
            // got last child, so skip it's diff
            pos += packedLongLen(data, pos);
        }

        valueOffset = pos;
        int len = end - valueOffset;
        pos = valueOffset;
        // oldLen covers the whole content area, either the inline bytes or the 8-byte id.
        oldLen = len;
        assert(len >= 0);
        assert(pos <= end);
        if (data[pos] == 0 && len > 0)
        {
            assert(len == 8): len;
            wasBigString = getBigStringId(data, pos);
        }
        
        int l = Page.encodedLength(value);
            
        boolean bigString = false;
        // Same half-page threshold as create. For example, when 10-byte content replaces 30 inline
        // bytes, l is 10 and shrinkObject removes 20 bytes before the write.
        if (l > getPageSize() / 2)
        {
            bigString = true;
            l = 8;
        }
        
        if (l < oldLen)
        {
            // have to get rid of a byte
            shrinkObject(data, s, valueOffset, oldLen-l);
        }
        else if (l > oldLen)
        {
            // i is taken before enlarge so that valueOffset can be rebased if enlarge reports that
            // the record moved.
            int i = valueOffset - start;
            // grow object
            if (enlarge(data, s, valueOffset, l-oldLen))
            {
                p = getPage();
                data = p.getDataReadWrite();
                s = getSlot();
                offset = getOffset(data, s);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                
                if (end <= start)
                    throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                
                if (data[start] <= -127)
                {
                    // forwarded, so get forwarded object
                    long refps;
                    if (data[start] == -128)
                    {
                        long ps = getPageAndSlot();
                        refps = ps + getRelDiff(unpackLong(data, start+1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    
                    p = getPageFromPS(refps);
                    data = p.getDataReadWrite();
                    
                    s = getSlotFromPS(refps);
                    assert(s < Page.readUnsignedShort(data, 27)): s;
                    offset = getOffset(data, s);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert(end > start);
                }
                valueOffset = start + i;
            }
        }

        if (bigString)
        {
            // Big string replaced by big string: l and oldLen are both 8, so no resize happened,
            // and repackBigString reuses the id so the 8 record bytes stay as they are.
            if (wasBigString != 0)
            {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
                // Inline content replaced by a big string: the area was resized to 8 bytes above,
                // and the new id is written through a freshly fetched writable array.
                long bigid = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(p.getDataReadWrite(), valueOffset, bigid);
            }
        }
        else
        {
            if (wasBigString != 0)
            {
                // When big content becomes inline, the old big string is deleted and the writable
                // array fetched again before the inline bytes are written.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = p.getDataReadWrite();
            }
            Page.writeString(data, valueOffset, value);
        }
    }

    private void writeContentUnchecked(String value)
    {
        // Writes the content without an authority check; deserializeFields uses it while
        // rebuilding a record.
        writeContent(value);
    }

    /**
     * Locates the content area the same way readContent does and deletes the referenced big
     * string, if the content is one. The record bytes themselves are not changed.
     */
    @Override
    protected void deleteAnyBigStrings()
    {
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();

            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int pos = start + 2;
        pos += packedLongLen(data, pos);
        
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        
        if ((data[start+1] & 0x04) == 0)
        {
            // got previous sibling, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        
        if ((data[start+1] & 0x40) == 0 &&
            (data[start+1] & 0x20) == 0)
        {
            // got first child, so skip it's diff
            pos += packedLongLen(data, pos);
        }
        
        if ((data[start+1] & 0x10) == 0)
        {
            // got last child, so skip it's diff
            pos += packedLongLen(data, pos);
        }

        int valueOffset = pos;
        int len = end - valueOffset;
        pos = valueOffset;
        assert(pos <= end);
        if (data[pos] == 0 && len > 0)
        {
            assert(len == 8): len;
            long bigid = getBigStringId(data, pos);
            deleteBigString(getSession(), getOwnerId(), bigid);
        }
    }

    @Override
    public NodeSlot cloneObjectTo(Session xmlSession)
    {
        // Returns a slot view in another session, built from this page's id and slot number.
        Page page = getPage();

        // This session's page is flushed before xmlSession loads the page with the same id.
        page.flush();
        // clone the page in the new session
        page = xmlSession.getPage(page.getPageId());

        // same slot on the page of the new session
        int slot = getSlot();
        
        return new NodeSlot(page, slot);
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serialWriter, WriteTask stack) throws IOException
    {
        // Writes the type byte, an edited flag byte and the content. Link diffs, including the
        // parent, are not written, so the output is two bytes followed by the content.
        Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(data, s);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName()+"("+getPageid()+", "+getSlot()+")");

        if (data[start] <= -127)
        {
            // forwarded, so get forwarded object
            long refps;
            if (data[start] == -128)
            {
                long ps = getPageAndSlot();
                refps = ps + getRelDiff(unpackLong(data, start+1));
            }
            else
            {
                refps = getForwardedOid();
            }

            p = getPageFromPS(refps);
            data = p.getDataReadOnly();
            
            s = getSlotFromPS(refps);
            assert(s < Page.readUnsignedShort(data, 27)): s;
            offset = getOffset(data, s);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert(end > start);
        }
        
        int pos = start;

        // Byte 0 of the resolved record, the type byte, is written unchanged.
        int b = data[pos];
        serialWriter.writeByte((byte)b);
        pos++;

        // The flag byte is copied with read-only (bit 7) and the low two bits kept, while every
        // link bit is forced to say absent.
        b = data[pos];
        
        // mark all sibling and child links as absent in the serialized flags
        b |= 1<<6; // no first child
        b &= ~(1<<5); // first child is not the next object
        b |= 1<<4; // no last child
        b |= 1<<3; // no next sibling
        b |= 1<<2; // no previous sibling

        serialWriter.writeByte((byte)b);
        pos++;

        // The walk uses the original flags in data[start+1], not the edited copy in b, because the
        // stored layout still contains these fields and they must be stepped over to reach the
        // content.
        long diff = unpackLong(data, pos);
        pos += packedLongLen(diff);
        if ((data[start+1] & 0x08) == 0)
        {
            // got next sibling, so skip its diff
            diff = unpackLong(data, pos);
            pos += packedLongLen(diff);
        }

        if ((data[start+1] & 0x04) == 0)
        {
            // got previous sibling, so skip its diff
            diff = unpackLong(data, pos);
            pos += packedLongLen(diff);
        }

        if ((data[start+1] & 0x40) == 0 &&
            (data[start+1] & 0x20) == 0)
        {
            // got first child, so skip its diff
            diff = unpackLong(data, pos);
            pos += packedLongLen(diff);
        }

        if ((data[start+1] & 0x10) == 0)
        {
            // got last child, so skip its diff
            diff = unpackLong(data, pos);
            pos += packedLongLen(diff);
        }
        
        int valueOffset = pos;
        int len = end - valueOffset;
        pos = valueOffset;
        assert(pos <= end);
        // Big strings are expanded through serializeBigString, and inline content is copied as its
        // stored bytes, len bytes from pos.
        if (data[pos] == 0 && len > 0)
        {
            assert(len == 8);
            long bigid = getBigStringId(data, pos);
            serializeBigString(serialWriter, getSession(), bigid);
        }
        else
        {
            serialWriter.writeUtf8Bytes(data, pos, len);
        }
        pos += len;

        // The same stack is returned after post-processing, so this node pushes no further write
        // tasks.
        serializePostProcess(serialWriter);
        return stack;
    }

    /**
     * Reads the two header bytes and allocates a record sized for them, for the parent byte and
     * for one byte per link the flags mark present. The content is then written, growing the
     * record to fit.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        int n = 2;
        byte[] b = new byte[n];

        for (int i=0; i<n; ++i)
            b[i] = deserializer.readByte();

        Session session = deserializer.getSession();

        // len starts at two header bytes plus one parent byte. For input produced by
        // serializeFields every link flag is set, so len stays 3.
        int len = 2;
        len++;

        if ((b[1] & 0x08) == 0)
        {
            // got next sibling, so reserve room for its diff
            len++;
        }

        if ((b[1] & 0x04) == 0)
        {
            // got previous sibling, so reserve room for its diff
            len++;
        }

        if ((b[1] & 0x40) == 0 &&
            (b[1] & 0x20) == 0)
        {
            // got first child, so reserve room for its diff
            len++;
        }

        if ((b[1] & 0x10) == 0)
        {
            // got last child, so reserve room for its diff
            len++;
        }
        
        // The new record is allocated near the deserializer's current owner, which decides the
        // page it lands on.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);

        Page p = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = p.getDataReadWrite();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Only the header bytes are copied, and the reserved link bytes are left as allocated.
        for (int i=0; i<n; ++i)
          data[start+i] = b[i];

        // set page and slot because writing the content below depends on it
        setPageAndSlot(p, slot);

        // The content is read only after the record exists, because writeContentUnchecked grows it
        // in place.
        String content = deserializer.readString();

        // writeContent walks past the parent byte and any reserved link bytes, finds the content
        // area, and enlarges the record by the encoded length, or by 8 for a big string.
        writeContentUnchecked(content);

        // Post-processing runs after the content is in place, and the same stack is returned, so
        // nothing is pushed for this node.
        deserializePostProcess(deserializer);
        return stack;
    }


    /*
     * This is used by gc to mark all objects that are reachable
     * from this object.
     */
    @Override
    public void addAllReferences(Set<Long> pageIds, Collection<StoredObject> processList)
    {
        // get parent node
        DomNode node = getParentUnchecked();
        // The Unchecked getters let the gc traversal skip read-authority checks, and each link
        // result, null when the link is absent, is handed to addReference.
        addReference(pageIds, processList, node);

        // get next sibling node
        node = getNextSiblingUnchecked();
        addReference(pageIds, processList, node);

        // get previous sibling node
        node = getPreviousSiblingUnchecked();
        addReference(pageIds, processList, node);

        // get first child node
        node = getFirstChildUnchecked();
        addReference(pageIds, processList, node);
        
        // get last child node
        node = getLastChildUnchecked();
        addReference(pageIds, processList, node);
        
        // Called after the five DOM links have been added.
        addNonXodObjectReferences(pageIds, processList);
    }

}
