/*
 * Reads and writes the persistent fields of a compressed B-tree index record kept in one slot of a
 * page's byte array. The record starts with three flag bytes, followed by packed ints, packed
 * longs and relative references to other stored objects. Every accessor first resolves the slot to
 * the record's bytes, following one forward reference when the first byte marks the record as
 * forwarded. It then skips the packed fields ahead of the target to find that field's offset.
 * Setters grow or shrink the record when a value's packed length changes, and look it up again if
 * enlarging reports true. Serialization and deserialization walk the fields in the same order,
 * using chained continuation frames so each referenced object is handled between fields.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Accessors and implementation of functional methods for CompressedBtreeIndex
 */

abstract class CompressedBtreeIndexStore extends BtreeIndexBase {
    /**
     * Binds the accessor to a page and slot. No accessor below keeps a byte offset from
     * construction: each one looks up start and end from the slot table again on every call,
     * because a setter may move the bytes between calls.
     */
    CompressedBtreeIndexStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing record at the given page and slot, as cloneObjectTo does. The accessors,
     * not this factory's code, throw when the slot's end is at or before its start.
     */
    public static CompressedBtreeIndex newCompressedBtreeIndex(Page page,
                                                               int slot) {
        return new CompressedBtreeIndex(page, slot);
    }

    public static CompressedBtreeIndex newCompressedBtreeIndex(Page page,
                                                               int slot,
                                                               int type) {
        return new CompressedBtreeIndex(page, slot);
    }

    /**
     * Takes a free page from the segment's session and lays out a new record in slot 0: three flag
     * bytes, the packed key type, then one placeholder byte for CONTAINING_INDEX and for each
     * scalar after KEYTYPE. Only TYPE, the two booleans, the absence bits and KEYTYPE get values
     * here. DEPTH, ROOTPAGE and the three counters hold whatever initializeOwnerPage left in their
     * reserved bytes until a setter writes them.
     */
    public static CompressedBtreeIndex createCompressedBtreeIndex(SegmentBase segment,
                                                                  boolean temporary,
                                                                  int Type,
                                                                  int Keytype,
                                                                  boolean HasPosition,
                                                                  boolean HasTextLength) {
        Session session = segment.getSession();
        // The three flag bytes come first. Byte 0 holds TYPE, byte 1 holds the boolean and absence
        // bits, and byte 2 is filled at the end of the flag setup.
        int len = 3; // 3 bytes for the flags.
        // KEYTYPE
        final int offsetKeytype = len;
        // KEYTYPE is sized by its real packed length, so a key type that packs into two bytes
        // pushes every later field one byte further on. With a one-byte key type, DEPTH would
        // begin at start + 4.
        len += packedIntLen(Keytype);
        // DEPTH
        final int offsetDepth = len;
        // DEPTH, ROOTPAGE and the three counters each reserve a single byte here. A later setter
        // whose packed value needs more room calls enlarge to grow the record.
        len++;
        // ROOTPAGE
        final int offsetRootpage = len;
        len++;
        // NUMBER_OF_KEYS
        final int offsetNumberOfKeys = len;
        len++;
        // NUMBER_OF_NODES
        final int offsetNumberOfNodes = len;
        len++;
        // NUMBER_OF_INDEXED_NODES
        final int offsetNumberOfIndexedNodes = len;
        len++;
        // KEY_TYPE_LIST_HEAD
        final int offsetKeyTypeListHead = len;
        // CONTAINING_INDEX
        final int offsetContainingIndex = len;
        // KEY_TYPE_LIST_HEAD shares its offset with CONTAINING_INDEX and adds no byte, because bit
        // 6 of the second flag byte is set below to mark it absent. CONTAINING_INDEX always has a
        // slot and gets the byte added here. PERMISSIONS_INTERNAL likewise gets no byte, since bit
        // 7 marks it absent.
        len++;
        // PERMISSIONS_INTERNAL
        final int offsetPermissionsInternal = len;
        // A temporary index asks for page type 1 and any other asks for page type 3.
        // deserializeFields always uses 3.
        int pagetype = (temporary ? 1 : 3);
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // Reserves len bytes for the record as slot 0 of the new page. The slot's start is then
        // read from the slot table the same way the accessors read it.
        final byte[] data = initializeOwnerPage(page, len, 9);
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Pack TYPE into flags field
        data[start] = 0;
        // TYPE keeps only its low seven bits, so Type 200 is stored as 200 & 127 = 72. Byte 0
        // therefore lies between 0 and 127, which the accessors' first-byte test reads as a record
        // stored in place rather than a forwarded one.
        data[start + 0] |= ((Type & 127) << 0);
        // Pack HAS_POSITION into flags field
        data[start + 1] = (byte) 15;
        data[start + 1] |= (HasPosition ? 1 : 0) << 5;
        // Pack HAS_TEXT_LENGTH into flags field
        data[start + 1] |= (HasTextLength ? 1 : 0) << 4;
        // Pack UNUSED into flags field
        data[start + 2] = (byte) -1;
        // KEYTYPE
        packInt(data, start + offsetKeytype, Keytype);
        // KEY_TYPE_LIST_HEAD
        data[start + 1] |= (1 << 6);
        // PERMISSIONS_INTERNAL
        data[start + 1] |= (1 << 7);
        // The returned accessor sees KEY_TYPE_LIST_HEAD and PERMISSIONS_INTERNAL as absent. Their
        // getters return null until a setter clears bit 6 or bit 7 and inserts the packed
        // reference.
        return new CompressedBtreeIndex(page, slot);
    }

    // HAS_POSITION
    public boolean getHasPosition() {
        // Resolves the record, following one forwarding hop when needed, and tests bit 5 of the
        // second flag byte. No field skipping is needed because the flags sit at fixed offsets
        // from start. Unlike the field getters, this method makes no authority or interrupt check.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        // The slot table entry gives two unsigned shorts: the record's start at offset and its end
        // at offset - 2. Every later read in the method is bounded by this start and end.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // When end is at or before start there are no bytes to read. The call then throws a
        // MinetraException carrying the class name, page id and slot, instead of decoding whatever
        // lies at start.
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        // Only a first byte of -128 or -127 reaches the forwarded branch. Any value from -126 to
        // 127 means the record's fields start right here.
        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            // With -128, the bytes after the marker hold a packed relative difference; getRelDiff
            // decodes it and the result is added to this object's own page-and-slot. With -127,
            // the target comes from getForwardedOid instead.
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            // From here on, the target's page, slot, start and end replace the home values. The
            // target's first byte is not tested again, so exactly one hop is taken.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            // The slot must be below the unsigned short stored at byte 27 of the target page. This
            // check, and the check that end exceeds start, run only when assertions are enabled.
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // Skips flag byte 0, which holds TYPE; both booleans live in byte 1.
        int in = start;
        in++;
        return (data[in] & (1 << 5)) != 0;
    }

    private void setHasPosition(boolean v) {
        // Resolves the record the same way as getHasPosition, but through getDataReadWrite on both
        // the home page and the forwarding target. The bit therefore changes in the same bytes the
        // getter reads. Only bit 5 of byte 1 changes; the record's length and other flags stay as
        // they are.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in++;
        // Setting ORs the bit in and clearing ANDs with its complement. The result does not depend
        // on the bit's previous state, so a repeated call leaves the same byte.
        if (v) {
            data[in] |= (1 << 5);
        } else {
            data[in] &= ~(1 << 5);
        }
    }

    // HAS_TEXT_LENGTH
    public boolean getHasTextLength() {
        // Same lookup as getHasPosition, but tests bit 4 of the second flag byte instead of bit 5.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in++;
        return (data[in] & (1 << 4)) != 0;
    }

    private void setHasTextLength(boolean v) {
        // Writes bit 4 of byte 1 through the read-write view of whichever page holds the record.
        // The other bits and the record length stay as they are.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in++;
        if (v) {
            data[in] |= (1 << 4);
        } else {
            data[in] &= ~(1 << 4);
        }
    }

    // KEYTYPE
    private int getKeytypePrivate() {
        // Checks for interruption before touching the page, then resolves the record and decodes
        // KEYTYPE. KEYTYPE is the first packed field, so it always starts at start + 3, right
        // after the flag bytes. Authority is checked by the caller getKeytype; the unprotected
        // path skips that check.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        // The field must begin inside the record's byte range. Like the other range checks here,
        // this holds only when assertions are enabled.
        assert (in < end) :
                in;
        return unpackInt(data, in);
    }

    @Override
    int getKeytype() {
        // Checks read authority, then delegates. getKeytypeUnprotected performs the same read
        // without that check.
        checkReadAuthority();
        return getKeytypePrivate();
    }

    private int getKeytypeUnprotected() {
        return getKeytypePrivate();
    }

    /**
     * Rewrites KEYTYPE in place, resizing the record when the new value's packed length differs
     * from the stored one. The old length is read from the bytes at the field, and the new one
     * comes from packedIntLen(v). Going from a 1-byte to a 3-byte form asks enlarge for 2 more
     * bytes at the field; going back asks shrinkObject to drop 2. Equal lengths just overwrite.
     * Every later field sits after KEYTYPE, so any resize shifts all of them, which is why getters
     * skip fields instead of using fixed offsets.
     */
    private void setKeytypePrivate(int v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        assert (in < end) :
                in;
        oldLength = packedIntLen(data, in);
        int newLength = packedIntLen(v);
        if (newLength < oldLength) {
            // After shrinking, the code reuses in without looking the record up again.
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            // When enlarge returns true, the page, data, slot and start held here are dropped. The
            // record is looked up afresh, forwarding included, and the field's distance from start
            // is applied to the new start. When enlarge returns false, the existing in is used
            // unchanged for the write.
            if (enlarge(data, slot, in, newLength - oldLength)) {
                // The field's distance from the record start survives the new lookup. For KEYTYPE
                // this is always 3, so in becomes the new start + 3.
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // KEYTYPE
        packInt(data, in, v);
    }

    /**
     * Write path with the authority check. setKeytypeUnprotected performs the same write without
     * it, as deserializeFields does while rebuilding a record.
     */
    private void setKeytype(int v) {
        checkWriteAuthority();
        setKeytypePrivate(v);
    }

    private void setKeytypeUnprotected(int v) {
        setKeytypePrivate(v);
    }

    // DEPTH
    private int getDepthPrivate() {
        // DEPTH is the second packed field, reached by skipping the 3 flag bytes and KEYTYPE's
        // packed length. If KEYTYPE packs into 2 bytes, DEPTH is decoded from start + 5.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        assert (in < end) :
                in;
        return unpackInt(data, in);
    }

    @Override
    int getDepth() {
        checkReadAuthority();
        return getDepthPrivate();
    }

    private int getDepthUnprotected() {
        return getDepthPrivate();
    }

    /**
     * Same resize-and-write steps as setKeytypePrivate, aimed at DEPTH after skipping the flag
     * bytes and KEYTYPE. A resize here shifts ROOTPAGE and everything after it, but leaves the
     * flag bytes and KEYTYPE where they were.
     */
    private void setDepthPrivate(int v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        assert (in < end) :
                in;
        oldLength = packedIntLen(data, in);
        int newLength = packedIntLen(v);
        if (newLength < oldLength) {
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, in, newLength - oldLength)) {
                // With a one-byte KEYTYPE the field sits at start + 4, so off is 4. If enlarge
                // reports true, the new start is found and in becomes that start + 4 before
                // packInt writes the value.
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // DEPTH
        packInt(data, in, v);
    }

    @Override
    void setDepth(int v) {
        // Checks write authority before resizing and writing DEPTH; setDepthUnprotected skips that
        // check.
        checkWriteAuthority();
        setDepthPrivate(v);
    }

    private void setDepthUnprotected(int v) {
        setDepthPrivate(v);
    }

    // ROOTPAGE
    private long getRootpagePrivate() {
        // ROOTPAGE is the first packed long. The walk skips the flag bytes, KEYTYPE and DEPTH,
        // then decodes with unpackLong. With one-byte KEYTYPE and DEPTH, it starts at start + 5.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        assert (in < end) :
                in;
        return unpackLong(data, in);
    }

    @Override
    long getRootpage() {
        checkReadAuthority();
        return getRootpagePrivate();
    }

    private long getRootpageUnprotected() {
        return getRootpagePrivate();
    }

    /**
     * Resizes and rewrites ROOTPAGE using the long forms, packedLongLen and packLong. The record
     * grows or shrinks only by the difference in packed length, so a value with the same packed
     * size leaves every later offset unchanged.
     */
    private void setRootpagePrivate(long v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        assert (in < end) :
                in;
        oldLength = packedLongLen(data, in);
        int newLength = packedLongLen(v);
        if (newLength < oldLength) {
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, in, newLength - oldLength)) {
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // ROOTPAGE
        packLong(data, in, v);
    }

    @Override
    void setRootpage(long v) {
        checkWriteAuthority();
        setRootpagePrivate(v);
    }

    private void setRootpageUnprotected(long v) {
        setRootpagePrivate(v);
    }

    // NUMBER_OF_KEYS
    private long getNumberOfKeysPrivate() {
        // Skips the flag bytes, the two packed ints and ROOTPAGE's packed long. For example,
        // KEYTYPE in 1 byte, DEPTH in 1 byte and ROOTPAGE in 3 bytes put NUMBER_OF_KEYS at start +
        // 3 + 1 + 1 + 3 = start + 8.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        return unpackLong(data, in);
    }

    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
        return getNumberOfKeysPrivate();
    }

    private long getNumberOfKeysUnprotected() {
        return getNumberOfKeysPrivate();
    }

    /**
     * Same steps as setRootpagePrivate, one packed long further on. Widening this counter shifts
     * NUMBER_OF_NODES, NUMBER_OF_INDEXED_NODES and every reference field after it.
     */
    private void setNumberOfKeysPrivate(long v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        oldLength = packedLongLen(data, in);
        int newLength = packedLongLen(v);
        if (newLength < oldLength) {
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, in, newLength - oldLength)) {
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // NUMBER_OF_KEYS
        packLong(data, in, v);
    }

    @Override
    void setNumberOfKeys(long v) {
        checkWriteAuthority();
        setNumberOfKeysPrivate(v);
    }

    private void setNumberOfKeysUnprotected(long v) {
        setNumberOfKeysPrivate(v);
    }

    // NUMBER_OF_NODES
    private long getNumberOfNodesPrivate() {
        // Walks past the flag bytes, both ints, ROOTPAGE and NUMBER_OF_KEYS, then decodes the
        // third packed long.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        return unpackLong(data, in);
    }

    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
        return getNumberOfNodesPrivate();
    }

    private long getNumberOfNodesUnprotected() {
        return getNumberOfNodesPrivate();
    }

    /**
     * Resizes and writes NUMBER_OF_NODES after the same walk as its getter. Fields before it keep
     * their offsets, and later ones move by the change in packed length.
     */
    private void setNumberOfNodesPrivate(long v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        oldLength = packedLongLen(data, in);
        int newLength = packedLongLen(v);
        if (newLength < oldLength) {
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, in, newLength - oldLength)) {
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // NUMBER_OF_NODES
        packLong(data, in, v);
    }

    @Override
    void setNumberOfNodes(long v) {
        checkWriteAuthority();
        setNumberOfNodesPrivate(v);
    }

    private void setNumberOfNodesUnprotected(long v) {
        setNumberOfNodesPrivate(v);
    }

    // NUMBER_OF_INDEXED_NODES
    private long getNumberOfIndexedNodesPrivate() {
        // NUMBER_OF_INDEXED_NODES is the last field present in every record. It ends where
        // KEY_TYPE_LIST_HEAD begins when bit 6 is clear, or where CONTAINING_INDEX begins when bit
        // 6 is set.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        return unpackLong(data, in);
    }

    /**
     * Public, unlike the other counter getters in this class, which are package-private; it still
     * checks read authority first.
     */
    @Override
    public long getNumberOfIndexedNodes() {
        checkReadAuthority();
        return getNumberOfIndexedNodesPrivate();
    }

    private long getNumberOfIndexedNodesUnprotected() {
        return getNumberOfIndexedNodesPrivate();
    }

    /**
     * Resizes and writes NUMBER_OF_INDEXED_NODES. Any size change moves the reference fields that
     * follow it, whichever of them are present.
     */
    private void setNumberOfIndexedNodesPrivate(long v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        oldLength = packedLongLen(data, in);
        int newLength = packedLongLen(v);
        if (newLength < oldLength) {
            shrinkObject(data, slot, in, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, in, newLength - oldLength)) {
                int off = in - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                in = start + off;
            }
        }
        // NUMBER_OF_INDEXED_NODES
        packLong(data, in, v);
    }

    @Override
    void setNumberOfIndexedNodes(long v) {
        checkWriteAuthority();
        setNumberOfIndexedNodesPrivate(v);
    }

    private void setNumberOfIndexedNodesUnprotected(long v) {
        setNumberOfIndexedNodesPrivate(v);
    }

    // KEY_TYPE_LIST_HEAD
    private BtreeKeyTypeListNode getKeyTypeListHeadPrivate() {
        // Returns null when bit 6 of the second flag byte is set, which is how every record from
        // createCompressedBtreeIndex starts. Otherwise it decodes the packed long after the four
        // longs and turns it into a node accessor.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 6)) != 0) {
            return null;
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        // The stored value is a relative difference. getRelDiff decodes it, the result is added to
        // this object's own page-and-slot, and the sum is split into a page and a slot for the
        // node accessor.
        long keyTypeListHead = unpackLong(data, in);
        long diff = getRelDiff(keyTypeListHead);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
    }

    @Override
    BtreeKeyTypeListNode getKeyTypeListHead() {
        checkReadAuthority();
        return getKeyTypeListHeadPrivate();
    }

    private BtreeKeyTypeListNode getKeyTypeListHeadUnprotected() {
        return getKeyTypeListHeadPrivate();
    }

    /**
     * Sets the optional KEY_TYPE_LIST_HEAD on, off or to a new target. If bit 6 was set the field
     * has no bytes: the bit is cleared and oldLength and fieldOffset stay 0. Otherwise the field's
     * current offset and packed length are measured. A null value then sets bit 6 again and
     * removes any old bytes, so clearing an already absent field leaves the record as it was.
     */
    private void setKeyTypeListHeadPrivate(BtreeKeyTypeListNode v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int fieldOffset = 0;
        int in;
        // Clearing bit 6 here makes the field count as present for every later offset walk,
        // including those in the CONTAINING_INDEX and PERMISSIONS_INTERNAL accessors.
        if ((data[start + 1] & (1 << 6)) != 0) {
            data[start + 1] &= ~(1 << 6);
        } else {
            in = start;
            in += 3;
            in += packedIntLen(data, in);
            in += packedIntLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            fieldOffset = in;
            assert (in < end) :
                    in;
            oldLength = packedLongLen(data, in);
        }
        if (v == null) {
            in = start;
            in++;
            data[in] |= (1 << 6);
            // oldLength is 0 only when the field had no bytes. Otherwise shrinkObject removes
            // exactly the old packed reference at fieldOffset.
            if (oldLength != 0) {
                shrinkObject(data, slot, fieldOffset, oldLength);
            }
            return;
        }
        // The reference is stored as a difference from this object's page-and-slot, encoded by
        // getAbsDiff; getKeyTypeListHeadPrivate reverses it with getRelDiff and the same addition.
        // The node must already have a location. A node at this object's own page-and-slot fails
        // the assertion.
        long ref = v.getPageAndSlot() - getPageAndSlot();
        assert (ref != 0) :
                ref;
        long encVal = getAbsDiff(ref);
        // fieldOffset of 0 means the offset was not yet computed, which happens only when the
        // field was absent. A real offset is never 0 because it is at least start + 3.
        if (fieldOffset == 0) {
            in = start;
            in += 3;
            in += packedIntLen(data, in);
            in += packedIntLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            fieldOffset = in;
        }
        // When the field was absent, oldLength is 0 and the full packed length is requested. For a
        // 2-byte encoding, enlarge is asked for 2 bytes at fieldOffset, and CONTAINING_INDEX and
        // any later field then start 2 bytes further on.
        int newLength = packedLongLen(encVal);
        if (newLength < oldLength) {
            shrinkObject(data, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                int off = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                fieldOffset = start + off;
            }
        }
        // KEY_TYPE_LIST_HEAD
        packLong(data, fieldOffset, encVal);
    }

    @Override
    void setKeyTypeListHead(BtreeKeyTypeListNode v) {
        // Checks write authority before changing the field; setKeyTypeListHeadUnprotected is what
        // deserialization uses.
        checkWriteAuthority();
        setKeyTypeListHeadPrivate(v);
    }

    private void setKeyTypeListHeadUnprotected(BtreeKeyTypeListNode v) {
        setKeyTypeListHeadPrivate(v);
    }

    // CONTAINING_INDEX
    private com.minetra.core.index.MinetraIndex getContainingIndexPrivate() {
        // CONTAINING_INDEX always has bytes. Its offset depends on bit 6, since
        // KEY_TYPE_LIST_HEAD's packed long is skipped only when that field is present. A decoded
        // value of 0 means no containing index and yields null; any other value is a relative
        // difference resolved like KEY_TYPE_LIST_HEAD.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        if ((data[start + 1] & (1 << 6)) == 0) {
            in += packedLongLen(data, in);
        }
        assert (in < end) :
                in;
        long containingIndex = unpackLong(data, in);
        if (containingIndex == 0) {
            return null;
        }
        long diff = getRelDiff(containingIndex);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return MinetraIndex.newMinetraIndex(idpage, idslot);
    }

    @Override
    public com.minetra.core.index.MinetraIndex getContainingIndex() {
        checkReadAuthority();
        return getContainingIndexPrivate();
    }

    private com.minetra.core.index.MinetraIndex getContainingIndexUnprotected() {
        return getContainingIndexPrivate();
    }

    /**
     * Unlike the two flagged references, this field never loses its bytes. null is written as a
     * packed 0, so setting null only resizes the field to the packed length of 0. Its offset is
     * found with the same bit 6 test as the getter, and a resize here shifts PERMISSIONS_INTERNAL
     * when present.
     */
    private void setContainingIndexPrivate(com.minetra.core.index.MinetraIndex v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int fieldOffset = 0;
        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        if ((data[start + 1] & (1 << 6)) == 0) {
            in += packedLongLen(data, in);
        }
        fieldOffset = in;
        assert (in < end) :
                in;
        oldLength = packedLongLen(data, in);
        long encVal;
        if (v == null) {
            encVal = 0;
        } else {
            // The same relative encoding as the key type list head. The target must already have a
            // page-and-slot different from this object's.
            long ref = v.getPageAndSlot() - getPageAndSlot();
            assert (ref != 0) :
                    ref;
            encVal = getAbsDiff(ref);
        }
        int newLength = packedLongLen(encVal);
        if (newLength < oldLength) {
            shrinkObject(data, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                int off = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                fieldOffset = start + off;
            }
        }
        // CONTAINING_INDEX
        packLong(data, fieldOffset, encVal);
    }

    void setContainingIndex(com.minetra.core.index.MinetraIndex v) {
        checkWriteAuthority();
        setContainingIndexPrivate(v);
    }

    private void setContainingIndexUnprotected(com.minetra.core.index.MinetraIndex v) {
        setContainingIndexPrivate(v);
    }

    // PERMISSIONS_INTERNAL
    private ShortMapEntry getPermissionsInternalPrivate() {
        // Returns null when bit 7 is set. Otherwise the walk passes the four longs,
        // KEY_TYPE_LIST_HEAD when bit 6 is clear, and CONTAINING_INDEX, so PERMISSIONS_INTERNAL is
        // always the last field of the record.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 7)) != 0) {
            return null;
        }

        int in = start;
        in += 3;
        in += packedIntLen(data, in);
        in += packedIntLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        in += packedLongLen(data, in);
        if ((data[start + 1] & (1 << 6)) == 0) {
            in += packedLongLen(data, in);
        }
        in += packedLongLen(data, in);
        assert (in < end) :
                in;
        // Decoded the same way as the other references: getRelDiff of the stored value, added to
        // this object's page-and-slot, then split into page and slot for ShortMapEntry.of.
        long permissionsInternal = unpackLong(data, in);
        long diff = getRelDiff(permissionsInternal);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ShortMapEntry.of(idpage, idslot);
    }

    private ShortMapEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    /**
     * Protected hook read without authority checks; addAllReferences uses it to reach the
     * permissions entry.
     */
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }

    /**
     * Mirrors setKeyTypeListHeadPrivate, with bit 7 as the absence marker. A null value sets bit 7
     * and removes any old bytes; a non-null value clears it and inserts or resizes the packed
     * difference. Because this is the last field, a resize here moves no other field.
     */
    private void setPermissionsInternalPrivate(ShortMapEntry v) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        // Unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldLength = 0;
        int fieldOffset = 0;
        int in;
        // Clearing bit 7 first means the field now counts as present; with oldLength 0 and
        // fieldOffset 0, the insert below supplies its bytes.
        if ((data[start + 1] & (1 << 7)) != 0) {
            data[start + 1] &= ~(1 << 7);
        } else {
            in = start;
            in += 3;
            in += packedIntLen(data, in);
            in += packedIntLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            if ((data[start + 1] & (1 << 6)) == 0) {
                in += packedLongLen(data, in);
            }
            in += packedLongLen(data, in);
            fieldOffset = in;
            assert (in < end) :
                    in;
            oldLength = packedLongLen(data, in);
        }
        if (v == null) {
            in = start;
            in++;
            data[in] |= (1 << 7);
            if (oldLength != 0) {
                shrinkObject(data, slot, fieldOffset, oldLength);
            }
            return;
        }
        long ref = v.getPageAndSlot() - getPageAndSlot();
        assert (ref != 0) :
                ref;
        long encVal = getAbsDiff(ref);
        if (fieldOffset == 0) {
            in = start;
            in += 3;
            in += packedIntLen(data, in);
            in += packedIntLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            in += packedLongLen(data, in);
            // The offset walk must pass KEY_TYPE_LIST_HEAD whenever bit 6 is clear, or the new
            // bytes would land inside that reference instead of after CONTAINING_INDEX.
            if ((data[start + 1] & (1 << 6)) == 0) {
                in += packedLongLen(data, in);
            }
            in += packedLongLen(data, in);
            fieldOffset = in;
        }
        int newLength = packedLongLen(encVal);
        if (newLength < oldLength) {
            shrinkObject(data, slot, fieldOffset, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, fieldOffset, newLength - oldLength)) {
                int off = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();

                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + "("
                                    + getPageid() + ", "
                                    + getSlot() + ")"
                    );
                }

                if (data[start] > (byte) -127) {
                    // The object is not forwarded
                } else {
                    // The object is forwarded.
                    final long refps;
                    if (data[start] == (byte) -128) {
                        // Unpack the lowest segment.
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        // Read the foward reference from the forwarded object.
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                fieldOffset = start + off;
            }
        }
        // PERMISSIONS_INTERNAL
        packLong(data, fieldOffset, encVal);
    }

    private void setPermissionsInternal(ShortMapEntry v) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(v);
    }

    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry v) {
        // Write path without authority checks, exposed to the base class as a protected hook.
        setPermissionsInternalPrivate(v);
    }

/////
// Template methods of persistent object.
/////

    @Override
    public CompressedBtreeIndex cloneObjectTo(Session session) {
        // Builds an accessor on another session's copy of the same page and slot.
        final Page origPage = getPage();
        // The flush runs before the target session fetches the page by id, so this page's pending
        // changes are pushed out first.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        CompressedBtreeIndex index = newCompressedBtreeIndex(clonePage, getSlot());
        return index;
    }

    /**
     * Writes the segment id, the three flag bytes and the six scalar fields as raw packed bytes,
     * then hands the reference fields to a chain of continuation frames. Each referenced object
     * becomes an ObjectSerializeStep linked above the continuation that reads the next field, and
     * the top frame is returned. The continuations carry the page, start, end and read cursor, so
     * they resume at the byte where this method stopped.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,
                                                     SerialFrame stack)
            throws IOException {
// Serialize segment id.
        serializer.writeString(getSegmentRef().getId());

// Serialize flags and owner pages.
// Field flags
        Page slotpage = getPage();
        // Resolves the record like the accessors and follows one forward hop, so a forwarded
        // object serializes the target's bytes.
        byte[] data = slotpage.getDataReadOnly();

// unpack offset.
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                                     getClass().getName() + "("
                                             + getPageid() + ", "
                                             + getSlot() + ")"
            );
        }

        if (data[start] > (byte) -127) {
            // The object is not forwarded
        } else {
            // The object is forwarded.
            final long refps;
            if (data[start] == (byte) -128) {
                // Unpack the lowest segment.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // Read the foward reference from the forwarded object.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

// The three flag bytes.
        int in = start;
        // Flag bytes are written unchanged, so the reader learns from bits 6 and 7 which optional
        // references follow before it reaches them.
        serializer.writeByte(data[in]);
        in++;
        serializer.writeByte(data[in]);
        in++;
        serializer.writeByte(data[in]);
        in++;
// Owner pages.
// KEYTYPE
        assert (in < end) :
                in;
        // Packed ints are copied byte for byte, with their width taken from packedIntLen at the
        // cursor. Nothing is decoded and re-encoded.
        int intlen = packedIntLen(data, in);
        serializer.writeRawBytes(data, in, intlen);
        in += intlen;
// DEPTH
        assert (in < end) :
                in;
        intlen = packedIntLen(data, in);
        serializer.writeRawBytes(data, in, intlen);
        in += intlen;
// ROOTPAGE
        assert (in < end) :
                in;
        // The four longs are copied the same way, with their widths taken from packedLongLen.
        int longlen = packedLongLen(data, in);
        serializer.writeRawBytes(data, in, longlen);
        in += longlen;
// NUMBER_OF_KEYS
        assert (in < end) :
                in;
        longlen = packedLongLen(data, in);
        serializer.writeRawBytes(data, in, longlen);
        in += longlen;
// NUMBER_OF_NODES
        assert (in < end) :
                in;
        longlen = packedLongLen(data, in);
        serializer.writeRawBytes(data, in, longlen);
        in += longlen;
// NUMBER_OF_INDEXED_NODES
        assert (in < end) :
                in;
        longlen = packedLongLen(data, in);
        serializer.writeRawBytes(data, in, longlen);
        in += longlen;
        // KEY_TYPE_LIST_HEAD is visited only when bit 6 is clear. In that case the cursor moves
        // past its packed long, and the referenced node is pushed as its own step above the
        // continuation. When bit 6 is set no step is pushed, matching deserializeFields, which
        // reads a type byte for this field only when the bit is clear.
        if ((data[start + 1] & (1 << 6)) == 0) {
// KEY_TYPE_LIST_HEAD
            long encval = unpackLong(data, in);
            in += packedLongLen(encval);
            long diff = getRelDiff(encval);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            BtreeKeyTypeListNode keyTypeListHead =
                    BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
            // The continuation gets the cursor already past the key type list head, so it starts
            // reading at CONTAINING_INDEX.
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, in, stack);
            stack = new ObjectSerializeStep(keyTypeListHead, stack);
        } else {
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, in, stack);
        }
        return stack;
    }

    /**
     * Continuation for the frames below the key type list head; it reads CONTAINING_INDEX at the
     * cursor fs.
     */
    private class SerializerContinuationKeyTypeListHead
            extends FieldSerializerContinuation {
        SerializerContinuationKeyTypeListHead(Page slotpage, int start, int end, int in,
                                              SerialFrame stack) {
            super(slotpage, start, end, in, stack);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer,
                                              SerialFrame stack)
                throws IOException {
            // The array is fetched again from slotpage instead of being carried over from
            // serializeFields.
            byte[] data = slotpage.getDataReadOnly();
// CONTAINING_INDEX
            long encval = unpackLong(data, fs);
            fs += packedLongLen(encval);
            final MinetraIndex containingIndex;
            // A stored 0 becomes a null index, yet an ObjectSerializeStep is still pushed for it.
            // On the reading side, DeserializerContinuationKeyTypeListHead always reads one type
            // byte for this field and treats -128 as no index.
            if (encval == 0) {
                containingIndex = null;
            } else {
                long diff = getRelDiff(encval);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                containingIndex = MinetraIndex.newMinetraIndex(idpage, idslot);
            }
            stack = new SerializerContinuationContainingIndex(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(containingIndex, stack);
            return stack;
        }
    }

    /**
     * Continuation that follows the containing index; it handles the optional PERMISSIONS_INTERNAL
     * at the cursor fs.
     */
    private class SerializerContinuationContainingIndex
            extends FieldSerializerContinuation {
        SerializerContinuationContainingIndex(Page slotpage, int start, int end, int in,
                                              SerialFrame stack) {
            super(slotpage, start, end, in, stack);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer,
                                              SerialFrame stack)
                throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Only when bit 7 is clear does a permissions step go on the stack; otherwise just the
            // final continuation is pushed, matching the reader's bit 7 test.
            if ((data[start + 1] & (1 << 7)) == 0) {
// PERMISSIONS_INTERNAL
                long encval = unpackLong(data, fs);
                fs += packedLongLen(encval);
                long diff = getRelDiff(encval);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                ShortMapEntry permissionsInternal =
                        ShortMapEntry.of(idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(permissionsInternal, stack);
            } else {
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Final continuation, reached after all three reference fields.
     */
    private class SerializerContinuationPermissionsInternal
            extends FieldSerializerContinuation {
        SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int in,
                                                  SerialFrame stack) {
            super(slotpage, start, end, in, stack);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer,
                                              SerialFrame stack)
                throws IOException {
            slotpage.getDataReadOnly();
            // Post-processing and then owner fields, in that order;
            // DeserializerContinuationPermissionsInternal calls deserializePostProcess and
            // deserializeOwnerFields in the same order.
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
            return stack;
        }
    }

////
// Template methods of owner.
////

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,
                                                         DeserializeStep stack)
            throws IOException {
// Read segment id.
        String segmentId = deserializer.readString();
        // Rebuilds a record in the order serializeFields wrote it: segment id, flag bytes, six
        // scalars, then the reference fields through continuation steps. The segment id is read
        // first and picks the segment whose session supplies the new page.
        SegmentBase segment = deserializer.getNodeById(segmentId);

// Read flags.
// Field flags
        byte[] flags = new byte[3];
        // The flags are kept in a local array and passed to every continuation, because the later
        // steps test bits 6 and 7 after this method has returned.
        for (int i = 0; i < 3; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
// Determine size and create slot.
        int len = 3;
        // KEYTYPE
        len += 1;
        // DEPTH
        len += 1;
        // ROOTPAGE
        len += 1;
        // NUMBER_OF_KEYS
        len += 1;
        // NUMBER_OF_NODES
        len += 1;
        // NUMBER_OF_INDEXED_NODES
        len += 1;
        // len mirrors the create path's one byte per scalar, but reserves the optional reference
        // slots from the flags read off the stream. Flags with bits 6 and 7 both clear give 3 + 6
        // + 1 + 1 + 1 = 12 bytes; with both set, 10.
        if ((flags[1] & (1 << 6)) == 0) {
            len += 1;
        }
        // CONTAINING_INDEX
        len += 1;
        if ((flags[1] & (1 << 7)) == 0) {
            len += 1;
        }
        // Always page type 3, the type createCompressedBtreeIndex uses for a non-temporary index.
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        final byte[] data = initializeOwnerPage(page, len, 9);
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
// Write flags.
        for (int i = 0; i < 3; i++) {
            // The flags are written before any setter runs, because the setters' offset walks test
            // bits 6 and 7 to decide whether the optional reference slots exist.
            data[start + i] = flags[i];
        }

        // The unprotected setters resolve the record through getPage and getSlot, so this accessor
        // is pointed at the new slot before they run.
        setPageAndSlot(page, slot);
        // The owner stays pushed until DeserializerContinuationPermissionsInternal calls popOwner,
        // so it covers every referenced object read in between.
        deserializer.pushOwner(this);
        int keytype = deserializer.readInt();
        // Each scalar starts with one reserved byte, so its setter grows the record when the
        // value's packed form is longer. The setters run in field order, so each walk sees the
        // earlier fields already at their final size.
        setKeytypeUnprotected(keytype);
        int depth = deserializer.readInt();
        setDepthUnprotected(depth);
        long rootpage = deserializer.readLong();
        setRootpageUnprotected(rootpage);
        long numberOfKeys = deserializer.readLong();
        setNumberOfKeysUnprotected(numberOfKeys);
        long numberOfNodes = deserializer.readLong();
        setNumberOfNodesUnprotected(numberOfNodes);
        long numberOfIndexedNodes = deserializer.readLong();
        setNumberOfIndexedNodesUnprotected(numberOfIndexedNodes);
        if ((flags[1] & (1 << 6)) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 is handled as no object. Any other value is passed to
            // newBtreeKeyTypeListNode for a node with a null page and slot 0.
            if (type == -128) {
                stack = new DeserializerContinuationKeyTypeListHead(null, flags,
                                                                    stack);
            } else {
                BtreeKeyTypeListNode keyTypeListHead =
                        BtreeKeyTypeListNode.newBtreeKeyTypeListNode(null, 0, type);
                stack = new DeserializerContinuationKeyTypeListHead(keyTypeListHead, flags,
                                                                    stack);
                // The object step is linked above the continuation that later stores the reference
                // with setKeyTypeListHeadUnprotected.
                stack =
                        new ObjectDeserializeStep(keyTypeListHead, stack);
            }
        } else {
            // With bit 6 set, no type byte is read for this field, matching serializeFields, which
            // pushes no step for an absent list head.
            stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
        }
        return stack;
    }

    /**
     * Step that stores the key type list head, if one was read, and then reads the containing
     * index's type byte.
     */
    private class DeserializerContinuationKeyTypeListHead
            extends DeserializeStep {
        private final BtreeKeyTypeListNode value;
        private final byte[] flags;

        DeserializerContinuationKeyTypeListHead(BtreeKeyTypeListNode value, byte[] flags,
                                                DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                                DeserializeStep stack)
                throws IOException {
            // setKeyTypeListHeadUnprotected computes a difference from value.getPageAndSlot(), so
            // the node needs its location by the time this step runs. A null value skips the
            // write.
            if (value != null) {
                setKeyTypeListHeadUnprotected(value);
            }
            // The containing index always gets a type byte, whatever the flags say.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationContainingIndex(null, flags,
                                                                    stack);
            } else {
                MinetraIndex containingIndex =
                        MinetraIndex.newMinetraIndex(null, 0, type);
                stack = new DeserializerContinuationContainingIndex(containingIndex, flags,
                                                                    stack);
                stack =
                        new ObjectDeserializeStep(containingIndex, stack);
            }
            return stack;
        }
    }

    /**
     * Step that stores the containing index, if one was read, and then handles the optional
     * permissions entry.
     */
    private class DeserializerContinuationContainingIndex
            extends DeserializeStep {
        private final com.minetra.core.index.MinetraIndex value;
        private final byte[] flags;

        DeserializerContinuationContainingIndex(com.minetra.core.index.MinetraIndex value, byte[] flags,
                                                DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                                DeserializeStep stack)
                throws IOException {
            if (value != null) {
                setContainingIndexUnprotected(value);
            }
            // Bit 7 in the flags read from the stream decides whether a permissions type byte
            // follows; -128 again is handled as no entry.
            if ((flags[1] & (1 << 7)) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags,
                                                                            stack);
                } else {
                    ShortMapEntry permissionsInternal =
                            ShortMapEntry.ofTyped(null, 0, type);
                    stack =
                            new DeserializerContinuationPermissionsInternal(permissionsInternal, flags,
                                                                            stack);
                    stack =
                            new ObjectDeserializeStep(permissionsInternal, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags,
                                                                        stack);
            }
            return stack;
        }
    }

    /**
     * Last step of the chain: stores the permissions entry, finishes the owner and pops it.
     */
    private class DeserializerContinuationPermissionsInternal
            extends DeserializeStep {
        private final ShortMapEntry value;
        private final byte[] flags;

        DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags,
                                                    DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                                DeserializeStep stack)
                throws IOException {
            // Like the other continuations, this leaves the field's reserved byte untouched when
            // no value was read.
            if (value != null) {
                setPermissionsInternalUnprotected(value);
            }
            // Post-processing runs before owner fields, the same order serialization used, and
            // popOwner comes last to close the pushOwner from deserializeFields.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Collects the objects this index refers to: special owner objects first, then the key
        // type list head, the containing index and the permissions entry read through the
        // unprotected getters, then addNonXodObjectReferences. Absent references come back null:
        // bit 6 or bit 7 set, or a stored 0 for the containing index. They are passed to
        // addReference as they are. The seen set is shared across calls.
        addSpecialOwnerObjects(seen);
        BtreeKeyTypeListNode KEY_TYPE_LIST_HEAD = getKeyTypeListHeadUnprotected();
        addReference(seen, objectsToProcess, KEY_TYPE_LIST_HEAD);
        MinetraIndex CONTAINING_INDEX = getContainingIndexUnprotected();
        addReference(seen, objectsToProcess, CONTAINING_INDEX);
        ShortMapEntry PERMISSIONS_INTERNAL = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, PERMISSIONS_INTERNAL);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
