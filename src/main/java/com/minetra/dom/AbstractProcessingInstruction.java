/*
 * Stores a processing-instruction node as one variable-length record in a kernel page slot, and
 * reads or rewrites its fields in place. The record holds a header byte, a flags byte, up to three
 * packed link fields (next sibling, previous sibling, owner) whose presence the flags decide, a
 * length-prefixed target, and a value that runs to the record's end. Every accessor resolves the
 * slot, follows a forwarding marker if there is one, then walks the optional fields in that fixed
 * order. Public accessors check read or write authority before calling the private workers; the
 * load and Raw variants skip that check for reference walks and deserialization.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Flag bits used throughout: 128 is read-only, 64 means previous sibling null, 32 means previous
 * sibling at the default diff +1, 16 means owner null, and 8 means next sibling at the default
 * diff -1. A set bit among 64, 32, 16 and 8 means the matching link has no bytes in the record, so
 * the link field order must be walked with these bits in mind.
 */
abstract class AbstractProcessingInstruction extends DomNode {

    // This is a constructor that allows us to [re]create DomProcessingInstruction-objects from information on the kernel page.
    AbstractProcessingInstruction(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Binds the node to a version context as well; every link reader, getOwnerDocument and
     * cloneInSession pass that context on to the nodes they build.
     */
    AbstractProcessingInstruction(Page page, int slot, VersionContext xcc) {
        super(page, slot, xcc);
    }

    /**
     * Factory that wraps an existing record at the given page and slot. createTyped builds the
     * same object and disregards its type argument, and createInContext adds a version context.
     */
    public static DomProcessingInstruction create(Page page, int slot) {
        return new DomProcessingInstruction(page, slot);
    }

    public static DomProcessingInstruction createTyped(Page page, int slot, int type) {
        // type is ignored
        return new DomProcessingInstruction(page, slot);
    }

    public static DomProcessingInstruction createInContext(Page page, int slot, VersionContext xcc) {
        return new DomProcessingInstruction(page, slot, xcc);
    }

    /**
     * Create a new {@code ProcessingInstruction}
     *
     * @param document the document in which to allocate the {@code ProcessingInstruction}
     * @param cLockMode stored in the top two bits of the header byte
     * @param flags stored in the low six bits of the header byte
     * @param target the target of the processing instruction
     * @param value the value of the processing instruction
     * @return the new {@code ProcessingInstruction}
     */
    public static DomProcessingInstruction createProcessingInstruction(DomDocument document, int cLockMode, int flags, String target,
                                                                       String value) {
        // Strings longer than a third of the page size are stored as big strings; only their 8-byte id is kept inline.
        Session session = document.getSession();
        // lengthTarget becomes the number of inline bytes the target needs: its encoded length, or
        // 8 for a big-string id. With a 4096-byte page the cutoff is 4096 / 3 = 1365, so a
        // 1365-byte target stays inline and a 1366-byte one goes out of line.
        boolean bigTarget = false;
        int lengthTarget = Page.encodedLength(target);
        if (lengthTarget > session.getPageSize() / 3) {
            bigTarget = true;
            lengthTarget = 8;
        }
        // The leading 3 bytes are the header, the flags byte, and offset 2, which is left for the
        // nextSibling field because flag bit 8 stays clear. The target's length prefix is written
        // at offset 3, so offsetTarget points just past that prefix.
        int len = 3 + packedIntLen(lengthTarget);
        int offsetTarget = len;
        len += lengthTarget;
        int offsetValue = len;
        boolean bigValue = false;
        int lengthValue = Page.encodedLength(value);
        if (lengthValue > session.getPageSize() / 3) {
            bigValue = true;
            lengthValue = 8;
        }
        // Worked size: a 5-byte target and a 10-byte value give len = 3 + packedIntLen(5) + 5 +
        // 10. The value gets no prefix because readValue takes it to run up to the record's end,
        // so its length is implied by the slot's end.
        len += lengthValue;
        // reserve the [precalculated] room:
        long ps = allocateObject(session, document.getPageid(), len);
        // allocateObject returns the page and slot packed into one long, with the document's page
        // id as the owner page; the two helpers split it back apart.
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);

        // write all fields, also initializing all NULL-references if they absent:

        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        // start comes from the slot entry found by getOffset; every offset computed above is added
        // to it, so the record can sit anywhere in the page.
        int start = Page.readUnsignedShort(bytes, offset);

        // Header byte: cLockMode masked to two bits in bits 6-7, flags masked to six bits in bits
        // 0-5. For example, cLockMode 1 and flags 5 give 0x40 | 0x05 = 0x45. Higher bits in either
        // argument are dropped.
        bytes[start + 0] = 0;
        bytes[start + 0] |= (cLockMode & 3) << 6;
        bytes[start + 0] |= (flags & 63) << 0;

        // Flags byte starts as 7 | 64 | 16. Previous sibling and owner are marked null and take no
        // bytes, bit 8 is clear so the nextSibling field at offset 2 is read as stored, and the
        // read-only bit 128 is clear.
        bytes[start + getFlagsOffset(bytes, start)] = 7;
        bytes[start + getFlagsOffset(bytes, start)] |= 1 << 6;
        bytes[start + getFlagsOffset(bytes, start)] |= 1 << 4;

        // The prefix holds the inline length, so a big target is prefixed with 8. Readers treat a
        // zero first byte together with a non-zero length as a big-string id.
        packInt(bytes, start + 3, lengthTarget);
        if (bigTarget) {
            long ownerId = document.getPageid();
            // packBigString stores the text outside the record under the document's page id. The
            // page's read-write array is fetched again after that call, and only then is the id
            // written into it.
            long stringId = packBigString(session, ownerId, target);
            bytes = page.getDataReadWrite();
            setBigStringId(bytes, start + offsetTarget, stringId);
        } else {
            Page.writeString(bytes, start + offsetTarget, target);
        }
        if (bigValue) {
            long ownerId = document.getPageid();
            long stringId = packBigString(session, ownerId, value);
            bytes = page.getDataReadWrite();
            setBigStringId(bytes, start + offsetValue, stringId);
        } else {
            Page.writeString(bytes, start + offsetValue, value);
        }

        // The returned node carries the document's version context when there is one, so its later
        // link lookups stay in that context.
        if (document.getVersionContext() != null) {
            return new DomProcessingInstruction(page, slot, document.getVersionContext());
        } else {
            return new DomProcessingInstruction(page, slot);
        }
    }

    /**
     * Builds the owning document from slot 0 of the page named by getOwnerId, and keeps this
     * node's version context when present. The same owner id is handed to the big-string helpers
     * in the writers below.
     */
    DomDocument getOwnerDocument() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        if (getVersionContext() != null) {
            return DomDocument.fromPageInContext(page, 0, getVersionContext());
        } else {
            return DomDocument.newDomDocument(page, 0);
        }
    }

    // offsets in the object
    private static int getTypeOffset(byte[] bytes, int start) {
        return 0;
    }

    /**
     * These fixed answers define the layout for this type. The header is always present at offset
     * 0, the flags byte is always present at offset 1, and link fields start at offset 2. As a
     * result, every isFlagsAbsent test in this class is false and only the flag bits decide, and
     * the isRelocated branches in the writers are not taken.
     */
    private static boolean isHeaderOmitted(byte[] bytes, int start) {
        return false;
    }

    private boolean isLocal() {
        return false;
    }

    private static int getFlagsOffset(byte[] bytes, int start) {
        return 1;
    }

    private static boolean isFlagsAbsent(byte[] bytes, int start) {
        return false;
    }

    private boolean isRelocated() {
        return false;
    }

    private static int getDiffOffset(byte[] bytes, int start) {
        return 2;
    }

    /** The read-only flag is a bit in the flags byte. */
    @Override
    public boolean getReadOnly() {
        // Resolution shared by every accessor: start and end are two 16-bit words of the slot
        // entry, with end two bytes before start's word. end <= start means the slot holds no
        // record, which is reported as MinetraException 104 with the class, page id and slot.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            // Only the local variables move to the forwarded record. The node keeps its own page
            // and slot, which the link readers still use as the base for their diffs.
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += getFlagsOffset(bytes, start);
        // Bit 7 (mask 128) of the flags byte is the read-only flag; createProcessingInstruction
        // leaves it clear.
        return ((bytes[pos] & 128) != 0);
    }

    /** The read-only flag is a bit in the flags byte. */
    @Override
    public void setReadOnly(boolean readOnly) {
        Page slotpage = getPage();
        // Writers take the read-write array, both here and for a forwarded page, so bit changes
        // land in writable page data.
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // isRelocated returns false for this type, so this second lookup from the node's own slot
        // is skipped, and the position found above is the one that gets written.
        if (isRelocated()) {
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName()
                                              + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                long forwardPs;
                if (bytes[start] == -128) {
                    forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                } else {
                    forwardPs = getForwardedOid();
                }
                slotpage = getPageFromPS(forwardPs);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(forwardPs);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
        }
        int pos = start;
        pos += getFlagsOffset(bytes, start);
        // Sets or clears only bit 7, so the null and default bits that share the byte are
        // preserved.
        if (readOnly) {
            bytes[pos] |= 1 << 7;
        } else {
            bytes[pos] &= ~(1 << 7);
        }
    }

    /**
     * Shared worker for getNextSibling and loadNextSibling. checkInterrupt runs before any page
     * access.
     */
    private DomNode readNextSibling() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        long diff;
        // Bit 8 set means the next sibling sits at the default distance, diff -1, with no field
        // bytes. Example: a node at page-and-slot 1000 with bit 8 set yields a target of 999.
        if (isFlagsAbsent(bytes, start) || ((bytes[start + getFlagsOffset(bytes, start)] & 8) != 0)) {
            diff = -1;// =Default;
        } else {
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
            assert pos < end;
            long encoded = unpackLong(bytes, pos);
            // An encoded 0 is the null marker for the next sibling. Unlike the other links there
            // is no null bit, so a null next sibling still occupies a stored field.
            if (encoded == 0L) {
                return null;
            }
            diff = getRelDiff(encoded);
        }
        // The target address is this node's own page-and-slot plus the diff, split into page and
        // slot. The node built there inherits this node's version context, if any.
        long targetPs = getPageAndSlot() + diff;
        Page targetPage = getPageFromPS(targetPs);
        int targetSlot = getSlotFromPS(targetPs);
        if (getVersionContext() != null) {
            return DomNode.fromSlotInContext(targetPage, targetSlot, getVersionContext());
        } else {
            return DomNode.newDomNode(targetPage, targetSlot);
        }
    }

    /**
     * Checks read authority, then reads. loadNextSibling gives the same result without the check
     * and is what addAllReferences uses.
     */
    DomNode getNextSibling() {
        checkReadAuthority();
        return readNextSibling();
    }

    private DomNode loadNextSibling() {
        return readNextSibling();
    }

    /**
     * Rewrites the nextSibling link in place. oldLength and fieldPos stay 0 while no field is
     * stored. 0 works as a sentinel because a real field position is at least start + 2.
     */
    private void writeNextSibling(DomNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldLength = 0; // length of the old field in bytes
        int fieldPos = 0;  // the position of the non-null field that must be changed

        // If bit 8 was set there are no field bytes. The bit is cleared now, so the record
        // describes a stored field, which is inserted below unless the new value again has diff
        // -1.
        if (isFlagsAbsent(bytes, start) || (((bytes[start + getFlagsOffset(bytes, start)]) & 8) != 0)) {
            if (isRelocated()) {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }
            bytes[start + getFlagsOffset(bytes, start)] &= ~8;
        } else {
            // Otherwise the field sits at start + 2, and its current packed length is kept so the
            // record can be resized by the size difference rather than rebuilt.
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
            fieldPos = pos;
            assert fieldPos < end;
            oldLength = packedLongLen(bytes, fieldPos);
        }

        long encoded;
        // Null is encoded as 0 and still written as a field, matching the 0 test in
        // readNextSibling.
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff; // empty next sibling??
            // Diff -1 is the default: bit 8 is set and any old field bytes are removed, so the
            // record shrinks. Example: this node at 1000 and the value at 999 set the bit and
            // store nothing.
            if (diff == -1) {
                int pos = start;
                pos += getFlagsOffset(bytes, start);
                bytes[pos] |= 1 << 3;
                if (oldLength != 0) {
                    shrinkObject(bytes, slot, fieldPos, oldLength);
                }
                return;
            }
            // Other diffs go through getAbsDiff, which readNextSibling reverses with getRelDiff.
            encoded = getAbsDiff(diff);
        }
        if (fieldPos == 0) { //if it was default, we need the field info
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative [to start] position
            fieldPos = pos;
        }
        // The record is resized by the difference in packed length. Example: an old field of 2
        // bytes and a new one of 3 grow the record by 1 at fieldPos; an old 3 and a new 1 shrink
        // it by 2. Equal lengths are overwritten in place.
        int length = packedLongLen(encoded);
        if (length < oldLength) {
            shrinkObject(bytes, slot, fieldPos, oldLength - length);
        } else if (length > oldLength) {
            // When enlarge reports a move, the field's offset within the record is still valid
            // even though its absolute page position is not, so that offset is captured before the
            // lookup is repeated.
            if (enlarge(bytes, slot, fieldPos, length - oldLength)) {
                // we have to recompute fieldpos because it is changed by enlarge
                // because the object has been moved
                // and fieldpos is an absolute position in the page
                int relative = (fieldPos - start);
                // The lookup repeats from the node's own slot and follows a forwarding marker if
                // one is now present, so bytes, slot and start point at the record's current
                // location.
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = (start + relative);
            }
        }
        // packLong writes the new encoding at fieldPos into room that now matches its packed
        // length.
        packLong(bytes, fieldPos, encoded);
    }

    /**
     * Setter with the write-authority check. writeNextSiblingRaw performs the same write without
     * the check.
     */
    void setNextSibling(DomNode value) {
        checkWriteAuthority();
        writeNextSibling(value);
    }

    private void writeNextSiblingRaw(DomNode value) {
        writeNextSibling(value);
    }

    /**
     * Shared worker for getPrevSibling and loadPrevSibling. It runs checkInterrupt first and then
     * resolves and forwards exactly like readNextSibling.
     */
    private DomNode readPrevSibling() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 64 means there is no previous sibling. It is tested before bit 32, so null wins if
        // both bits happen to be set.
        if (isFlagsAbsent(bytes, start) || ((bytes[start + getFlagsOffset(bytes, start)] & 64) != 0)) {
            return null;
        } else {
            long diff;
            // Bit 32 means the default distance +1: a node at 1000 reports its previous sibling at
            // 1001, with no field bytes.
            if (isFlagsAbsent(bytes, start) || ((bytes[start + getFlagsOffset(bytes, start)] & 32) != 0)) {
                diff = +1;// =Default;
            } else {
                int pos = start;
                pos += getDiffOffset(bytes, start);// position of head of previous sibling, the relative position
                // The prevSibling field follows the nextSibling field, so the nextSibling bytes
                // are skipped only when bit 8 says they are stored.
                if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                    pos += packedLongLen(bytes, pos);// skip nextSibling field
                }
                assert pos < end;
                long encoded = unpackLong(bytes, pos);
                diff = getRelDiff(encoded);
            }
            long targetPs = getPageAndSlot() + diff;
            Page targetPage = getPageFromPS(targetPs);
            int targetSlot = getSlotFromPS(targetPs);
            if (getVersionContext() != null) {
                return DomNode.fromSlotInContext(targetPage, targetSlot, getVersionContext());
            } else {
                return DomNode.newDomNode(targetPage, targetSlot);
            }
        }
    }

    /**
     * Checks read authority, then reads. loadPrevSibling omits the check and is used by
     * addAllReferences.
     */
    DomNode getPrevSibling() {
        checkReadAuthority();
        return readPrevSibling();
    }

    private DomNode loadPrevSibling() {
        return readPrevSibling();
    }

    /**
     * Rewrites the previous-sibling link, which has three encodings: null (bit 64), default +1
     * (bit 32), or a stored diff. Any resize and re-resolution follow the same steps as
     * writeNextSibling.
     */
    private void writePrevSibling(DomNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldLength = 0; // length of the old field in bytes
        int fieldPos = 0;  // the position of the non-null field that must be changed

        // Starting states: with 64 and 32 both clear, a stored field exists, so its place and
        // length are remembered. With 32 set, bit 32 is cleared. With 64 set, bit 64 is cleared.
        // The last two have no bytes to remove.
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                int pos = start;
                pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
                if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                    pos += packedLongLen(bytes, pos);
                }
                fieldPos = pos;
                assert fieldPos < end;
                oldLength = packedLongLen(bytes, fieldPos);
            } else {
                if (isRelocated()) {
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName()
                                                      + "(" + getPageid() + ", " + getSlot() + ")");
                    }

                    if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                        long forwardPs;
                        if (bytes[start] == -128) {
                            forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                        } else {
                            forwardPs = getForwardedOid();
                        }
                        slotpage = getPageFromPS(forwardPs);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(forwardPs);
                        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert end > start;
                    }
                }

                bytes[start + getFlagsOffset(bytes, start)] &= ~32;
            }
        } else {
            if (isRelocated()) {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }

            bytes[start + getFlagsOffset(bytes, start)] &= ~64;
        }

        // now setting the value
        if (value == null) {
            // Null sets bit 64 and removes the old field bytes, if any, so no field remains.
            int pos = start;
            pos += getFlagsOffset(bytes, start);
            bytes[pos] |= 1 << 6;
            if (oldLength != 0) {
                shrinkObject(bytes, slot, fieldPos, oldLength);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff; // empty prev sibling ??
        // Diff +1 is stored as bit 32 with no bytes. Example: this node at 1000 and the value at
        // 1001. Any old stored field is removed.
        if (diff == 1) {
            int pos = start;
            pos += getFlagsOffset(bytes, start);
            bytes[pos] |= 1 << 5;
            if (oldLength != 0) {
                shrinkObject(bytes, slot, fieldPos, oldLength);
            }
            return;
        }
        long encoded = getAbsDiff(diff);

        if (fieldPos == 0) { //if it was default, we need the field info again
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
            // The field's position depends on whether a nextSibling field precedes it. With bit 8
            // set, the prevSibling field starts right at start + 2.
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                pos += packedLongLen(bytes, pos);// skip nextSibling field
            }
            fieldPos = pos;
        }
        // Old and new packed lengths decide whether to shrink, enlarge or overwrite in place.
        // After a move, fieldPos is rebuilt from its offset within the record, as in
        // writeNextSibling.
        int length = packedLongLen(encoded);
        if (length < oldLength) {
            shrinkObject(bytes, slot, fieldPos, oldLength - length);
        } else if (length > oldLength) {
            if (enlarge(bytes, slot, fieldPos, length - oldLength)) {
                // we have to recompute fieldpos because it is changed by enlarge
                // because the object has been moved
                // and fieldpos is an absolute position in the page
                int relative = (fieldPos - start);
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = (start + relative);
            }
        }
        packLong(bytes, fieldPos, encoded);
    }

    void setPrevSibling(DomNode value) {
        checkWriteAuthority();
        writePrevSibling(value);
    }

    private void writePrevSiblingRaw(DomNode value) {
        writePrevSibling(value);
    }

    /**
     * Reads the owner link. It takes the same resolve-and-forward steps as the sibling readers and
     * uses the same diff base, this node's own address.
     */
    private DomNode readOwnerLink() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 16 set means there is no owner. Unlike the sibling links there is no default
        // distance, so any non-null owner has a stored field.
        if (isFlagsAbsent(bytes, start) || ((bytes[start + getFlagsOffset(bytes, start)] & 16) != 0)) {
            return null;
        } else {
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the owner link, the relative position
            // Skips the nextSibling bytes if bit 8 is clear, then the prevSibling bytes if 64 and
            // 32 are both clear, leaving pos at the owner field.
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                pos += packedLongLen(bytes, pos);// skip nextSibling field
            }
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
                if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                    pos += packedLongLen(bytes, pos);// skip prevSibling field
                }
            }
            assert pos < end;
            long encoded = unpackLong(bytes, pos);
            long diff = getRelDiff(encoded);
            long targetPs = getPageAndSlot() + diff;
            Page targetPage = getPageFromPS(targetPs);
            int targetSlot = getSlotFromPS(targetPs);
            if (getVersionContext() != null) {
                return DomNode.fromSlotInContext(targetPage, targetSlot, getVersionContext());
            } else {
                return DomNode.newDomNode(targetPage, targetSlot);
            }
        }
    }

    /**
     * Checks read authority, then reads. loadOwnerLink and setOwnerLinkRaw are the unchecked read
     * and write used internally.
     */
    DomNode getOwnerLink() {
        checkReadAuthority();
        return readOwnerLink();
    }

    private DomNode loadOwnerLink() {
        return readOwnerLink();
    }

    private void setOwnerLinkRaw(DomNode value) {
        writeOwnerLink(value);
    }

    private void writeOwnerLink(DomNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldLength = 0; // length of the old field in bytes
        int fieldPos = 0;  // the position of the non-null field that must be changed

        // Only two starting states exist. Either a stored field (bit 16 clear), whose place and
        // length are remembered, or null (bit 16 set), which is cleared now so a field can be
        // inserted after any sibling fields.
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                pos += packedLongLen(bytes, pos);// skip nextSibling field
            }
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
                if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                    pos += packedLongLen(bytes, pos);
                }
            }
            fieldPos = pos;
            assert fieldPos < end;
            oldLength = packedLongLen(bytes, fieldPos);
        } else {
            if (isRelocated()) {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }

            bytes[start + getFlagsOffset(bytes, start)] &= ~16;
        }

        // now setting the value
        if (value == null) {
            int pos = start;
            pos += getFlagsOffset(bytes, start);
            bytes[pos] |= 1 << 4;
            if (oldLength != 0) {
                shrinkObject(bytes, slot, fieldPos, oldLength);
            }
            return;
        }
        // Every non-null owner is written as a field, because there is no default bit. The
        // assertion expects a non-zero diff, since a node cannot own itself.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff; // owner cannot point to myself
        long encoded = getAbsDiff(diff);

        if (fieldPos == 0) { //if it was default, we need the field info again
            int pos = start;
            pos += getDiffOffset(bytes, start);// position of the head of the next field, the relative position
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
                pos += packedLongLen(bytes, pos);// skip nextSibling field
            }
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
                if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                    pos += packedLongLen(bytes, pos);
                }
            }
            fieldPos = pos;
        }
        // The resize and re-resolution here work exactly as in the sibling writers, and the field
        // position is recomputed relative to start if the record moved.
        int length = packedLongLen(encoded);
        if (length < oldLength) {
            shrinkObject(bytes, slot, fieldPos, oldLength - length);
        } else if (length > oldLength) {
            if (enlarge(bytes, slot, fieldPos, length - oldLength)) {
                // we have to recompute fieldpos because it is changed by enlarge
                // because the object has been moved
                // and fieldpos is an absolute position in the page
                int relative = (fieldPos - start);
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = (start + relative);
            }
        }
        packLong(bytes, fieldPos, encoded);
    }

    void setOwnerLink(DomNode value) {
        checkWriteAuthority();
        writeOwnerLink(value);
    }

    /**
     * Reads the target string. It is located after the stored link fields and consists of a packed
     * length followed by that many bytes, or an 8-byte big-string id.
     */
    private String readTarget() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // The target begins after whichever link fields the flags say are stored, in the fixed
        // order next, previous, owner.
        int pos = start;
        pos += getDiffOffset(bytes, start);// position of the head of the target link, the relative position
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            pos += packedLongLen(bytes, pos);// skip nextSibling field
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                pos += packedLongLen(bytes, pos);// skip prevSibling field
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            pos += packedLongLen(bytes, pos);// skip ownerLink field
        }

        assert pos < end;
        // Example: a length of 5 whose prefix takes one byte gives string bytes from pos + 1 to
        // pos + 6 after the prefix skip, and stringend marks that end.
        int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a non-zero length marks an 8-byte big-string id, and the text is
        // fetched through the session. A zero length is decoded directly as an empty range.
        if (bytes[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /**
     * Get target content
     *
     * @return target content
     */
    public String getTarget() {
        // Checks read authority before reading; loadTarget returns the same string without the
        // check.
        checkReadAuthority();
        return readTarget();
    }

    private String loadTarget() {
        return readTarget();
    }

    /**
     * Rewrites the target, possibly moving it between inline text and a big string. The prefix and
     * the text are resized together because the value's start depends on where the target ends.
     */
    private void writeTarget(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // wasBigString stays 0 unless the current target is a big string, so 0 means there is no
        // out-of-line text to reuse or delete.
        long wasBigString = 0L;
        int pos = start;
        pos += getDiffOffset(bytes, start);// position of the head of the target link, the relative position
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            pos += packedLongLen(bytes, pos);// skip nextSibling field
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                pos += packedLongLen(bytes, pos);// skip prevSibling field
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            pos += packedLongLen(bytes, pos);// skip ownerLink field
        }

        int fieldPos = pos;
        assert fieldPos < end;
        // oldlen counts the prefix plus the string bytes, because the whole field is resized as
        // one unit.
        int stringlength = unpackInt(bytes, fieldPos);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fieldPos + stringlengthlength;
        int oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // The current target is big when its first byte is zero and its length non-zero; the
        // assertion expects the 8-byte id size.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(bytes, stringstart);
        }
        // The new size is the encoded length, or 8 for an id when it exceeds a third of the page
        // size, plus its own prefix. Example: a 20-byte target needs 20 + packedIntLen(20) bytes.
        int valueLength = Page.encodedLength(value);
        boolean bigString = false;
        if (valueLength > getPageSize() / 3) {
            bigString = true;
            valueLength = 8;
        }
        int stringlength1 = valueLength;
        int stringlengthlength1 = packedIntLen(stringlength1);
        valueLength += stringlengthlength1;

        // now elongate or shorten the string
        int newlen = (valueLength);
        // Growing or shrinking at fieldPos shifts the value that follows by the same amount, so
        // the value keeps its bytes and only its start moves.
        if (newlen < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - newlen);
        } else if (newlen > oldlen) {
            if (enlarge(bytes, slot, fieldPos, newlen - oldlen)) {
                // we have to recompute fieldpos because it is changed by enlarge
                // because the object has been moved
                // and fieldpos is an absolute position in the page
                int relative = (fieldPos - start);
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = (start + relative);
            }
        }
        // write the length prefix, then the string or its big-string id
        packInt(bytes, fieldPos, stringlength1);
        // fieldPos moves past the prefix just written, so it now points where the text or id
        // belongs.
        fieldPos += stringlengthlength1;
        // Big to big: repackBigString replaces the text under the old id, and the inline id bytes
        // stay untouched because the field kept its size (prefix for 8 plus 8 bytes). Small to
        // big: a new id is created and written. Big to small: the old big string is deleted before
        // the inline text is written.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                setBigStringId(bytes, fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fieldPos, value);
        }
    }

    /**
     * Checks write authority before writing. writeTargetRaw skips the check and is what
     * deserializeFields uses.
     */
    void setTarget(String value) {
        checkWriteAuthority();
        writeTarget(value);
    }

    private void writeTargetRaw(String value) {
        writeTarget(value);
    }

    /**
     * Reads the value, which starts after the target and has no length prefix of its own.
     */
    private String readValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += getDiffOffset(bytes, start);// position of the head of the target link, the relative position
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            pos += packedLongLen(bytes, pos);// skip nextSibling field
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                pos += packedLongLen(bytes, pos);// skip prevSibling field
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            pos += packedLongLen(bytes, pos);// skip ownerLink field
        }
        // The target is skipped as its prefix length plus the length that prefix encodes.
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);// skip target field

        // The value runs from here to the record end, so its length is end - pos. Example: a
        // record end of 60 and a value start of 48 give 12 bytes.
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        if (bytes[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /** Get value content */
    String getValue() {
        // Checks read authority before reading; loadValue returns the same string without the
        // check.
        checkReadAuthority();
        return readValue();
    }

    private String loadValue() {
        return readValue();
    }

    private void writeValue(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        long wasBigString = 0L;
        int pos = start;
        pos += getDiffOffset(bytes, start);// position of the head of the target link, the relative position
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            pos += packedLongLen(bytes, pos);// skip nextSibling field
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                pos += packedLongLen(bytes, pos);// skip prevSibling field
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            pos += packedLongLen(bytes, pos);// skip ownerLink field
        }
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);// skip target field

        int fieldPos = pos;
        // oldlen is everything from the value's start to the record end; there is no prefix to
        // keep or rewrite.
        int stringlength = (end - fieldPos);
        int stringstart = fieldPos;
        int oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(bytes, stringstart);
        }
        int valueLength = Page.encodedLength(value);
        boolean bigString = false;
        if (valueLength > getPageSize() / 3) {
            bigString = true;
            valueLength = 8;
        }
        // newlen is the encoded length, or 8 for an id. Because the value closes the record,
        // resizing at fieldPos is what lets readValue later find the new length from the slot's
        // end.
        int newlen = (valueLength);

        if (newlen < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - newlen);
        } else if (newlen > oldlen) {
            if (enlarge(bytes, slot, fieldPos, newlen - oldlen)) {
                // we have to recompute fieldpos because it is changed by enlarge
                // because the object has been moved
                // and fieldpos is an absolute position in the page
                int relative = (fieldPos - start);
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName()
                                                  + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
                    long forwardPs;
                    if (bytes[start] == -128) {
                        forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    } else {
                        forwardPs = getForwardedOid();
                    }
                    slotpage = getPageFromPS(forwardPs);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPs);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = (start + relative);
            }
        }
        // now setting the value
        if (bigString) {
            // The same three big-string cases as in writeTarget, except that no length prefix is
            // written before the text or id.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                setBigStringId(bytes, fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, fieldPos, value);
        }
    }

    /**
     * Checks write authority before writing. writeValueRaw skips the check and is what
     * deserializeFields uses.
     */
    void setValue(String value) {
        checkWriteAuthority();
        writeValue(value);
    }

    private void writeValueRaw(String value) {
        writeValue(value);
    }

    /**
     * Deletes any out-of-line text for both strings, the target first and then the value, each
     * recognised by a zero first byte with a non-zero length. The record bytes are only read,
     * through the read-only array.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start + getDiffOffset(bytes, start);
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            pos += packedLongLen(bytes, pos);// skip nextSibling field
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                pos += packedLongLen(bytes, pos);// skip prevSibling field
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            pos += packedLongLen(bytes, pos);// skip ownerLink field
        }
        int stringstart = pos;
        assert pos < end;
        int stringlength = unpackInt(bytes, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(bytes, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // Advances past the target's prefix and bytes to the value, whose length is whatever
        // remains up to end.
        pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        int stringstart1 = pos;
        int stringlength1 = end - stringstart1;
        assert stringstart1 <= end;
        if (bytes[stringstart1] == 0 && stringlength1 > 0) {
            assert stringlength1 == 8 : stringlength1;
            long stringId = getBigStringId(bytes, stringstart1);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Returns a node for the same page id and slot in another session, keeping this node's version
     * context.
     */
    public DomProcessingInstruction cloneInSession(Session newSession) {
        Page origPage = getPage();
        // The page is flushed before the other session fetches a page with the same id.
        origPage.flush();
        Page clonePage = newSession.getPage(origPage.getPageId());
        if (getVersionContext() != null) {
            return DomProcessingInstruction.createInContext(clonePage, getSlot(), getVersionContext());
        } else {
            return DomProcessingInstruction.create(clonePage, getSlot());
        }
    }

    /**
     * Writes the header, a rewritten flags byte, then the target and the value. The link fields
     * themselves are skipped and not written.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter stream, SerialFrame stack)
            throws IOException {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName()
                                          + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {// forwarded object: -128 holds a relative diff, otherwise a forwarded oid
            long forwardPs;
            if (bytes[start] == -128) {
                forwardPs = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            } else {
                forwardPs = getForwardedOid();
            }
            slotpage = getPageFromPS(forwardPs);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(forwardPs);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;// The position of the field we need to serialize
        // -write the header:
        if (!isHeaderOmitted(bytes, start)) {
            int value = bytes[pos];
            stream.writeByte((byte) value);
            pos++;
        }
        // The written flags mark the previous sibling and owner as null and the next sibling as
        // stored, while bit 128 and the low bits are kept. Example: a flags byte of 0x28 (bits 32
        // and 8) goes out as 0x50 (bits 64 and 16).
        if (!isFlagsAbsent(bytes, start)) {
            int value = bytes[pos];
            value |= 64;// set prevSibling==null
            value &= ~32;// reset prevSibling==default(+1)
            value |= 16;// set ownerLink==null
            value &= ~8;// reset nextSibling==default(-1)
            stream.writeByte((byte) value);
            pos++;
        }
        // Link fields are skipped using the original flags in the page, not the rewritten value,
        // so pos follows the stored layout.
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 8) == 0)) {
            long encoded = unpackLong(bytes, pos);
            pos += packedLongLen(encoded);
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 64) == 0)) {
            if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 32) == 0)) {
                long encoded = unpackLong(bytes, pos);
                pos += packedLongLen(encoded);
            }
        }
        if (!isFlagsAbsent(bytes, start) && ((bytes[start + getFlagsOffset(bytes, start)] & 16) == 0)) {
            long encoded = unpackLong(bytes, pos);
            pos += packedLongLen(encoded);
        }
        assert pos < end;
        int stringLength = unpackInt(bytes, pos);
        pos += packedIntLen(stringLength);
        assert pos <= end;
        // A big target is streamed as its full text through serializeBigString; otherwise its
        // UTF-8 bytes are copied as stored. In either case pos then moves past the stringLength
        // inline bytes, which is 8 for an id.
        if (bytes[pos] == 0 && stringLength > 0) {
            assert stringLength == 8;
            long stringId = getBigStringId(bytes, pos);
            serializeBigString(stream, getSession(), stringId);
        } else {
            stream.writeUtf8Bytes(bytes, pos, stringLength);
        }
        pos += stringLength;
        // The value's length is whatever remains up to end, the same rule readValue uses.
        int stringLength1 = end - pos;
        assert pos <= end;
        if (bytes[pos] == 0 && stringLength1 > 0) {
            assert stringLength1 == 8;
            long stringId = getBigStringId(bytes, pos);
            serializeBigString(stream, getSession(), stringId);
        } else {
            stream.writeUtf8Bytes(bytes, pos, stringLength1);
        }
        // serializePostProcess runs after both strings; deserializeFields calls
        // deserializePostProcess at the matching point.
        serializePostProcess(stream);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer stream, DeserializeStep stack)
            throws IOException {
        // Should read all fields that serializeFields writes to [keep in step with this one]

        byte[] flags = new byte[2];
        // flags holds the two bytes read from the stream, and bytepos maps each to its index, so
        // flags[bytepos[1]] is the flags byte.
        int[] bytepos = new int[2];

        byte first = stream.readByte();
        bytepos[0] = 0;
        flags[0] = first;
        byte second = stream.readByte();
        bytepos[1] = 1;
        flags[1] = second;
        Session session = stream.getSession();
        // Initial size is two bytes, plus one per stored link field, plus one for the target
        // prefix. For a stream from serializeFields, bit 8 is clear and bits 64 and 16 are set,
        // which gives 2 + 1 + 1 = 4 bytes.
        int length = 2;// always flags1 and flags2;
        if ((flags[bytepos[1]] & 8) == 0) {
            length++;// for nextSibling
        }
        if ((flags[bytepos[1]] & 64) == 0) {
            if ((flags[bytepos[1]] & 32) == 0) {
                length++;// for prevSibling if not default(+1)
            }
        }
        if ((flags[bytepos[1]] & 16) == 0) {
            length++;// for the ownerLink
        }
        length++; // for the target
        // The new record is allocated under the stream's current owner page instead of reusing an
        // existing slot.
        StoredObject owner = stream.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), length);

        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // Both bytes are copied as read, including the lock bits in the header and the read-only
        // bit in the flags.
        for (int i = 0; i < 2; i++) {
            bytes[start + i] = flags[i];
        }

        // The node must be bound to the new slot first, because writeTargetRaw and writeValueRaw
        // locate the record through getPage and getSlot.
        setPageAndSlot(page, slot);

        // Strings are read in the order serializeFields wrote them, target before value. Each Raw
        // write grows the record without an authority check and may move text out of line when it
        // exceeds a third of the page.
        String value = stream.readString();
        writeTargetRaw(value);
        String value1 = stream.readString();
        writeValueRaw(value1);

        deserializePostProcess(stream);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> recursivelyAdded, Collection<StoredObject> addHere) {
        // Calls addReference on all references to other StoredObjects.

        DomNode object = loadNextSibling();
        // Uses the load variants, which skip read-authority checks, and hands every link to
        // addReference, including links that read back as null.
        addReference(recursivelyAdded, addHere, object);
        DomNode object1 = loadPrevSibling();
        addReference(recursivelyAdded, addHere, object1);
        DomNode object2 = loadOwnerLink();
        addReference(recursivelyAdded, addHere, object2);
        addNonXodObjectReferences(recursivelyAdded, addHere);
    }

    @Override
    public StoredObject cloneObjectTo(Session ses) {
        // Delegates to cloneInSession, so the clone names the same page id and slot as this node.
        return cloneInSession(ses);
    }
}
