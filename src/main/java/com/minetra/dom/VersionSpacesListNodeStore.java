/*
 * Stores a singly linked list node inside a slotted page record and reads and writes its two links
 * in place. The record is one header byte, then a packed next-node difference that is present only
 * while the header's 0x40 bit is clear, then a packed version-space difference where zero means
 * none. Every accessor first resolves the record, following one redirect when the header byte is
 * 0x80 or 0x81. The setters shrink or enlarge the record when the packed width changes, and
 * re-resolve it if it moves. Serialization writes the header and walks next nodes through
 * continuation frames, while deserialization rebuilds the record and patches the next link in a
 * later step.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.ListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.versioning.VersionSpace;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Instances hold only a page and a slot, and each field getter decodes its value from the page
 * bytes on every call.
 */
abstract class VersionSpacesListNodeStore extends ListNode<VersionSpace> {

    /**
     * Wraps the VersionSpacesListNode stored at the given page and slot.
     * @param page the page of this VersionSpacesListNode
     * @param slot the slot of this VersionSpacesListNode
     */
    VersionSpacesListNodeStore( final Page page, final int slot ) {
        super( page, slot );
    }

    /**
     * The field readers use this to wrap the page-and-slot decoded from a stored difference.
     */
    public static VersionSpacesListNode newVersionSpacesListNode( final Page page, final int slot ) {
        return new VersionSpacesListNode( page, slot );
    }

    public static VersionSpacesListNode newVersionSpacesListNode( final Page page, final int slot, final int type ) {
        // FIXME: type needs to be regarded
        return new VersionSpacesListNode( page, slot );
    }

    /**
     * Creates a new VersionSpacesListNode object.
     * @param owner the owner.
     */
    public static VersionSpacesListNode createVersionSpacesListNode( final DomLibrary owner ) {
        final Session session = owner.getSession();
        // Both offsets equal 1 because, with no next link, the version-space field directly
        // follows the header; the increment reserves that field's single byte, so the record is 2
        // bytes long.
        int len = 1;
        final int offsetNext = len;
        final int offsetVersionSpace = len;
        len++;
        // Allocates len bytes using the owner's page id and returns a combined page-and-slot
        // value, which the next two lines split into page and slot.
        long ps = allocateObject( session, owner.getPageid(), len );
        Page page = getPageFromPS( session, ps );
        int slot = StoredObject.getSlotFromPS( ps );
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset( data, slot );
        // The slot entry at offset holds the record's start, and the two bytes before it hold its
        // end, which is the layout the readers below rely on.
        int start = Page.readUnsignedShort( data, offset );
        // The header ends up as 0x7f with its 0x40 bit set, which marks the next link absent, so
        // getNext on a fresh node returns null and setNext will insert the field.
        data[ start ] = (byte) 0x3f;
        data[ start ] |= (byte) 0x40;
        return new VersionSpacesListNode( page, slot );
    }

    /**
     * Always wraps slot 0 of the page named by the owner id.
     */
    DomLibrary getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage( id );
        return DomLibrary.newDomLibrary( page, 0 );
    }

    /**
     * Checks for interrupt and resolves the record, then returns null when the 0x40 header bit is
     * set, otherwise adds the stored relative difference to this node's own page-and-slot.
     */
    private VersionSpacesListNode getNextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        // end comes from the two bytes just before the start entry; if end is not after start, the
        // slot holds no live record and OBJECT_DEAD is raised.
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " +
                                                                  getSlot() + ")" );
        }
        // Compared as signed bytes, only 0x80 (-128) and 0x81 (-127) pass this test. Both send the
        // read to another slot: 0x80 stores a packed relative difference after the marker, and
        // 0x81 uses getForwardedOid.
        if ( data[ start ] <= (byte) 0x81 ) {
            long refps;
            if ( data[ start ] == (byte) 0x80 ) {
                refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
            } else {
                refps = getForwardedOid();
            }
            // Only one hop is followed, and the target record is checked only by the assertions
            // below.
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = StoredObject.getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
        }
        if ( ( data[ start ] & (byte) 0x40 ) != 0 ) {
            return null;
        }
        // The next field begins right after the single header byte.
        int fs = start;
        fs++;
        assert fs < end;
        long d = StoredObject.unpackLong( data, fs );
        long diff = getRelDiff( d );
        // Stored values are differences from this node's own page-and-slot, not absolute ids; for
        // example, a node at P whose next is at P+7 stores getAbsDiff(7), and here P plus
        // getRelDiff of that value gives back P+7.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS( id );
        int idslot = StoredObject.getSlotFromPS( id );
        return VersionSpacesListNode.newVersionSpacesListNode( idpage, idslot );
    }

    /**
     * Checks read authority before decoding; getNextUnprotected skips that check and is what
     * addAllReferences calls.
     */
    VersionSpacesListNode getNext() {
        checkReadAuthority();
        return getNextPrivate();
    }

    @SuppressWarnings("unused")
    private VersionSpacesListNode getNextUnprotected() {
        return getNextPrivate();
    }

    /**
     * Rewrites the next link in place by inserting, resizing or removing its packed bytes, so the
     * version-space field after it shifts with it.
     */
    private void setNextPrivate( final VersionSpacesListNode value ) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " +
                                                                  getSlot() + ")" );
        }
        if ( data[ start ] <= (byte) 0x81 ) {
            long refps;
            if ( data[ start ] == (byte) 0x80 ) {
                refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = StoredObject.getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
        }
        // oldlen is the current byte width of the next field (0 when absent), and fo is its
        // offset, left 0 when absent so that it can be set after the null case.
        int oldlen = 0;
        int fo = 0;
        // Clearing the bit marks the field present; if value is null the bit is set again below,
        // so an already absent link stays unchanged.
        if ( ( data[ start ] & (byte) 0x40 ) != 0 ) {
            data[ start ] &= (byte) ( ~0x40 & 0xff );
        } else {
            int fs = start;
            fs++;
            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen( data, fo );
        }
        if ( value == null ) {
            int fs = start;
            data[ fs ] |= (byte) 0x40;
            // Bytes are cut out only when a field existed, which moves the version-space field
            // back next to the header.
            if ( oldlen != 0 ) {
                shrinkObject( data, slot, fo, oldlen );
            }
            return;
        }
        // For example, this node at P and value at P-3 gives a diff of -3, which getAbsDiff
        // encodes for packing; a zero diff, meaning a node linked to itself, fails the assertion.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert ( diff != 0 ) : diff;
        long d = getAbsDiff( diff );
        if ( fo == 0 ) {
            int fs = start;
            fs++;
            fo = fs;
        }
        // Compares packed widths: shrink removes the surplus bytes at fo and enlarge inserts the
        // shortfall. Going from a 1-byte to a 3-byte value enlarges by 2, and filling an absent
        // field enlarges by the full width.
        int len = StoredObject.packedLongLen( d );
        if ( len < oldlen ) {
            shrinkObject( data, slot, fo, oldlen - len );
        } else if ( len > oldlen ) {
            // When enlarge returns true the record has moved, so page, slot, start and end are
            // reread from scratch, redirect included, and fo is rebuilt from its offset relative
            // to the old start.
            if ( enlarge( data, slot, fo, len - oldlen ) ) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );
                if ( end <= start ) {
                    throw new MinetraException( MinetraException.OBJECT_DEAD,
                                              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                }
                if ( data[ start ] <= (byte) 0x81 ) {
                    long refps;
                    if ( data[ start ] == (byte) 0x80 ) {
                        refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS( refps );
                    data = slotpage.getDataReadWrite();
                    slot = StoredObject.getSlotFromPS( refps );
                    assert slot < Page.readUnsignedShort( data, 27 ) : slot;
                    offset = StoredObject.getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The space at fo now holds exactly len bytes for the new packed value.
        StoredObject.packLong( data, fo, d );
    }

    /**
     * Checks write authority first; setNextUnprotected skips that check and is what the
     * deserialization continuation uses to patch the link.
     */
    void setNext( final VersionSpacesListNode value ) {
        checkWriteAuthority();
        setNextPrivate( value );
    }

    private void setNextUnprotected( final VersionSpacesListNode value ) {
        setNextPrivate( value );
    }

    /**
     * Finds the version-space field by skipping the header and, when the 0x40 bit is clear, the
     * packed next field; a stored 0 decodes to null.
     */
    private VersionSpace getVersionSpacePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " +
                                                                  getSlot() + ")" );
        }
        if ( data[ start ] <= (byte) 0x81 ) {
            long refps;
            if ( data[ start ] == (byte) 0x80 ) {
                refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = StoredObject.getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
        }
        int fs = start;
        fs++;
        if ( ( data[ start ] & (byte) 0x40 ) == 0 ) {
            fs += StoredObject.packedLongLen( data, fs );
        }
        assert fs < end;
        long d = StoredObject.unpackLong( data, fs );
        if ( d == 0 ) {
            return null;
        }
        long diff = getRelDiff( d );
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS( id );
        int idslot = StoredObject.getSlotFromPS( id );
        return VersionSpace.newVersionSpace( idpage, idslot );
    }

    /**
     * Read-checked wrapper; the unchecked variant serves addAllReferences.
     */
    VersionSpace getVersionSpace() {
        checkReadAuthority();
        return getVersionSpacePrivate();
    }

    @SuppressWarnings("unused")
    private VersionSpace getVersionSpaceUnprotected() {
        return getVersionSpacePrivate();
    }

    /**
     * Locates the field as the getter does and resizes it to the width of the new packed value;
     * null is stored as 0.
     */
    private void setVersionSpacePrivate( final VersionSpace value ) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " +
                                                                  getSlot() + ")" );
        }
        if ( data[ start ] <= (byte) 0x81 ) {
            long refps;
            if ( data[ start ] == (byte) 0x80 ) {
                refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = StoredObject.getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        if ( ( data[ start ] & (byte) 0x40 ) == 0 ) {
            fs += StoredObject.packedLongLen( data, fs );
        }
        fo = fs;
        assert fo < end;
        // Unlike the next link, this field is always present, so the only case is a change in
        // width, never an insert or a removal.
        oldlen = StoredObject.packedLongLen( data, fo );
        long d;
        if ( value == null ) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert ( diff != 0 ) : diff;
            d = getAbsDiff( diff );
        }
        int len = StoredObject.packedLongLen( d );
        if ( len < oldlen ) {
            shrinkObject( data, slot, fo, oldlen - len );
        } else if ( len > oldlen ) {
            // Uses the same relocation handling as setNextPrivate: after an enlarge that moves the
            // record, the record is re-resolved and fo is rebased on the new start.
            if ( enlarge( data, slot, fo, len - oldlen ) ) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = StoredObject.getOffset( data, slot );
                start = Page.readUnsignedShort( data, offset );
                end = Page.readUnsignedShort( data, offset - 2 );
                if ( end <= start ) {
                    throw new MinetraException( MinetraException.OBJECT_DEAD,
                                              getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
                }
                if ( data[ start ] <= (byte) 0x81 ) {
                    long refps;
                    if ( data[ start ] == (byte) 0x80 ) {
                        refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS( refps );
                    data = slotpage.getDataReadWrite();
                    slot = StoredObject.getSlotFromPS( refps );
                    assert slot < Page.readUnsignedShort( data, 27 ) : slot;
                    offset = StoredObject.getOffset( data, slot );
                    start = Page.readUnsignedShort( data, offset );
                    end = Page.readUnsignedShort( data, offset - 2 );
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        StoredObject.packLong( data, fo, d );
    }

    void setVersionSpace( final VersionSpace value ) {
        checkWriteAuthority();
        setVersionSpacePrivate( value );
    }

    /**
     * Unlike the other unchecked helpers this one is package-visible, so other classes in the
     * package can write the version space without the authority check.
     */
    void setVersionSpaceUnprotected( final VersionSpace value ) {
        setVersionSpacePrivate( value );
    }

    @Override
    public VersionSpacesListNode cloneObjectTo( final Session session ) {
        final Page origPage = getPage();
        // Flushing first is meant to let the page seen through the target session reflect changes
        // made through this one.
        origPage.flush();
        final Page clonePage = session.getPage( origPage.getPageId() );
        return new VersionSpacesListNode( clonePage, getSlot() );
    }

    @Override
    protected SerialFrame serializeFields( final DataStreamWriter serializer, SerialFrame stack )
            throws IOException {
        // Resolves the record the same way the getters do before reading its header.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        int end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " +
                                                                  getSlot() + ")" );
        }
        if ( data[ start ] <= (byte) 0x81 ) {
            long refps;
            if ( data[ start ] == (byte) 0x80 ) {
                refps = getPageAndSlot() + getRelDiff( StoredObject.unpackLong( data, start + 1 ) );
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS( refps );
            data = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS( refps );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = StoredObject.getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
        }
        int fs = start;
        int flag = data[ fs ];
        // The header byte is written unchanged, so the reader can tell from its 0x40 bit whether a
        // next link follows.
        serializer.writeByte( (byte) flag );
        fs++;
        if ( ( data[ start ] & (byte) 0x40 ) == 0 ) {

            long d = StoredObject.unpackLong( data, fs );
            // fs advances by the packed width of the decoded value, which puts it on the
            // version-space field.
            fs += StoredObject.packedLongLen( d );
            long diff = getRelDiff( d );
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS( id );
            int idslot = StoredObject.getSlotFromPS( id );
            VersionSpacesListNode next = VersionSpacesListNode.newVersionSpacesListNode( idpage, idslot );

            // The continuation goes onto the stack first and the next node's step last, so the
            // returned top frame is the next node, with this record's continuation beneath it.
            stack = new SerializerContinuationNext( slotpage, start, end, fs, stack );
            stack = new ObjectSerializeStep( next, stack );
            return stack;
        }
        // Without a next link, only the continuation is returned, with fs already on the
        // version-space field.
        stack = new SerializerContinuationNext( slotpage, start, end, fs, stack );
        return stack;
    }

    /**
     * Resumes this record at fs: it reads the packed version-space value, advances fs past it, and
     * then runs serializePostProcess.
     */
    private class SerializerContinuationNext extends FieldSerializerContinuation {
        SerializerContinuationNext( final Page slotpage,
                final int start,
                final int end,
                final int fs,
                final SerialFrame next ) {
            super( slotpage, start, end, fs, next );
        }

        protected SerialFrame serializeStep( final DataStreamWriter serializer, SerialFrame stack )
                throws IOException {
            byte[] data = slotpage.getDataReadOnly();

            long d = StoredObject.unpackLong( data, fs );
            fs += StoredObject.packedLongLen( d );
            serializePostProcess( serializer );
            return stack;
        }
    }

    /**
     * Rebuilds the record from the stream: reads the single header byte, sizes and allocates the
     * record using the current owner's page id, copies the header in, and queues the work for the
     * next link.
     */
    @Override
    protected DeserializeStep deserializeFields( final Deserializer deserializer,
            DeserializeStep stack )
            throws IOException {
        int numflags = 1;
        byte[] flags = new byte[ numflags ];
        for ( int i = 0; i < numflags; i++ ) {
            flags[ i ] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // The length is the header, plus one byte for a next field when the 0x40 bit is clear,
        // plus one byte for the version space; a header with 0x40 set gives len 2, and one with it
        // clear gives len 3.
        int len = 1;
        if ( ( flags[ 0 ] & (byte) 0x40 ) == 0 ) {

            len++;
        }
        len++;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject( session, owner.getPageid(), len );
        Page page = getPageFromPS( session, ps );
        int slot = StoredObject.getSlotFromPS( ps );
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset( data, slot );
        int start = Page.readUnsignedShort( data, offset );
        for ( int i = 0; i < numflags; i++ ) {
            data[ start + i ] = flags[ i ];
        }
        // Binds this object to the new record before any continuation writes into it.
        setPageAndSlot( page, slot );
        if ( ( flags[ 0 ] & (byte) 0x40 ) == 0 ) {

            // A type byte for the next node follows in the stream; a value of 0x80 means no node
            // object follows, so the continuation is given null and writes no link.
            int type = (int) deserializer.readByte();
            if ( type == (byte) 0x80 ) {
                stack = new DeserializerContinuationNext( null, flags, stack );
            } else {
                // Otherwise a node with no page yet is created, and its deserialize step is
                // returned on top, so the continuation beneath can link to it with
                // setNextUnprotected after that step has run.
                VersionSpacesListNode value = VersionSpacesListNode.newVersionSpacesListNode( null, 0, type );
                stack = new DeserializerContinuationNext( value, flags, stack );
                stack = new ObjectDeserializeStep( value, stack );
            }
        } else {
            stack = new DeserializerContinuationNext( null, flags, stack );
        }
        return stack;
    }

    /**
     * The last step for this record links the deserialized next node, when there is one, without
     * the authority check, then runs deserializePostProcess.
     */
    private class DeserializerContinuationNext extends DeserializeStep {

        private final VersionSpacesListNode value;

        private final byte[] flags;

        DeserializerContinuationNext( final VersionSpacesListNode value,
                final byte[] flags,
                final DeserializeStep stack ) {
            super( stack );
            this.value = value;
            this.flags = flags;
        }

        protected DeserializeStep execute( final Deserializer deserializer, DeserializeStep stack )
                throws IOException {
            if ( value != null ) {
                setNextUnprotected( value );
            }
            deserializePostProcess( deserializer );
            return stack;
        }
    }

    @Override
    public void addAllReferences( final Set<Long> seen, final Collection<StoredObject> objectsToProcess ) {
        VersionSpacesListNode next = getNextUnprotected();
        addReference( seen, objectsToProcess, next );

        VersionSpace versionSpace = getVersionSpaceUnprotected();
        addReference( seen, objectsToProcess, versionSpace );
        addNonXodObjectReferences( seen, objectsToProcess );
    }
}
