/*
 * Stores a document type node as one variable-length record in a page slot, and reads and rewrites
 * its fields in place. Every accessor first finds the record through the page's slot table and
 * follows a forwarding stub when the status byte marks one. It then walks the fields in their
 * fixed order, using the flag byte to tell which optional fields are present. Links to the next
 * node and first child are stored as packed differences between page-and-slot ids. Strings longer
 * than a fifth of the page size live outside the record behind an eight-byte id. Public getters
 * and setters check read or write authority and then delegate to private methods without that
 * check, which serialization, deserialization and reference walking call directly.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.DataStreamWriter;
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
 * Record layout: byte 0 is the status byte and byte 1 the flag byte. Then come an optional
 * next-node difference, an optional first-child difference, Name with a packed length prefix,
 * optional SystemId and PublicId each with a prefix, and an optional Notation with no prefix that
 * runs to the record's end. Flag bits used here: 0x80 read-only, 0x40 no next node, 0x20 next node
 * is the adjacent id, 0x10 no first child, 8 no SystemId, 4 no PublicId, 2 no Notation.
 */
abstract class DocumentTypeNode extends DomNode {

    /**
     * Binds the node to an existing record at the given page and slot. The versioned form also
     * carries the version context that link resolution, getDocument and cloneNode pass on.
     */
    DocumentTypeNode(Page page, int slot) {
        super(page, slot);
    }

    DocumentTypeNode(Page page, int slot, VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    /**
     * Wraps a page and slot in a handle without reading the record; cloneNode uses it when the
     * node has no version context.
     */
    public static DomNodeHandle handleFromPage(Page page, int slot) {
        return new DomNodeHandle(page, slot);
    }

    public static DomNodeHandle handleFromPageTyped(Page page, int slot, int type) {
        return new DomNodeHandle(page, slot);
    }

    /**
     * Versioned counterpart that cloneNode uses so the clone keeps this node's version context.
     */
    public static DomNodeHandle handleFromPageInVersion(Page page, int slot, VersionContext versionContext) {
        return new DomNodeHandle(page, slot, versionContext);
    }

    /**
     * Allocates and fills a new record in two passes. The first pass sizes each field and notes
     * its offset relative to the record start; the second writes the header bytes and strings into
     * the allocated slot. A string whose encoded length exceeds a fifth of the session page size
     * is stored through packBigString and takes only an eight-byte id in the record, with its
     * length prefix set to 8. A null optional string takes no bytes and sets its absence flag
     * instead. The new record starts with both links absent.
     */
    public static DomNodeHandle create(DomDocument owner, int Type, int NodeType, String Name, String SystemId, String PublicId, String Notation) {

        // compute members
        Session session = owner.getSession();
        // With a page size of 4096 the limit is 4096 / 5 = 819 encoded bytes, so an 820-byte Name
        // is stored out of line and lengthName becomes 8, the size of its id.
        boolean bigName = false;
        int lengthName = Page.encodedLength(Name);
        if (lengthName > session.getPageSize() / 5) {
            bigName = true;
            lengthName = 8;
        }
        // Fields start at 2, after the status and flag bytes. No link bytes are reserved, because
        // the flag byte written below marks both links absent. Name's length prefix comes first,
        // so offsetName points just past that prefix.
        int len = 2 + packedIntLen(lengthName);
        final int offsetName = len;
        len += lengthName;

        // offsetlengthSystemId is where SystemId's length prefix goes and offsetSystemId is where
        // its bytes start. When SystemId is null, both stay at len and the size does not grow, so
        // PublicId's offsets line up directly after Name.
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        final int offsetlengthSystemId = len;
        if (SystemId != null) {
            lengthSystemId = Page.encodedLength(SystemId);
            if (lengthSystemId > session.getPageSize() / 5) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += packedIntLen(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }

        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        final int offsetlengthPublicId = len;
        if (PublicId != null) {
            lengthPublicId = Page.encodedLength(PublicId);
            if (lengthPublicId > session.getPageSize() / 5) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += packedIntLen(lengthPublicId);
            offsetPublicId = len;
            len += lengthPublicId;
        }

        // Notation is sized last and gets no length prefix, because readers take it to run up to
        // the record's end. Only its encoded bytes are added, or eight bytes for an id when it is
        // too long.
        final int offsetNotation = len;
        boolean bigNotation = false;
        if (Notation != null) {
            final int lengthNotation = Page.encodedLength(Notation);
            if (lengthNotation > session.getPageSize() / 5) {
                bigNotation = true;
                len += 8;
            } else {
                len += lengthNotation;
            }
        }

        // allocate object
        final long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);

        // status byte: type in the top two bits, node type in the low six bits
        data[start] = 0;

        // Both values are masked to their bit widths, so out-of-range input is truncated rather
        // than rejected. Type 1 with NodeType 10 gives (1 << 6) | 10 = 74, while a NodeType of 70
        // (0x46) keeps only its low six bits, 6.
        data[start] |= (Type & 3) << 6;
        data[start] |= (NodeType & 0x3f) << 0;

        // flag byte: no next node and no first child stored yet
        data[start + getFlagOffset(data, start)] = 1;
        // Starting from 1, setting 0x40 and 0x10 gives 0x51. Each null optional string below ORs
        // in its own absence bit, so a node with SystemId, PublicId and Notation all absent ends
        // with 0x5F.
        data[start + getFlagOffset(data, start)] |= 0x40;
        data[start + getFlagOffset(data, start)] |= 0x10;

        // write Name
        long ownerId;
        // Name's length prefix always sits at start + 2, matching how offsetName was computed. For
        // an out-of-line Name the prefix records 8, the size of the id, not the string's length.
        packInt(data, start + 2, lengthName);
        if (bigName) {
            ownerId = owner.getPageid();
            // The external string is registered under the owner document's page id, the same owner
            // id the setters later pass to repackBigString and deleteBigString. data is fetched
            // again from the page before the id is written into the record.
            long stringId = packBigString(session, ownerId, Name);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, Name);
        }

        // write SystemId
        if (SystemId == null) {
            // An absent SystemId writes no bytes and only sets bit 8; readers then skip straight
            // from Name to PublicId.
            data[start + getFlagOffset(data, start)] |= 8;
        } else {
            packInt(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, SystemId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetSystemId, stringId);
            } else {
                Page.writeString(data, start + offsetSystemId, SystemId);
            }
        }

        // write PublicId
        if (PublicId == null) {
            data[start + getFlagOffset(data, start)] |= 4;
        } else {
            packInt(data, start + offsetlengthPublicId, lengthPublicId);
            if (bigPublicId) {
                ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, PublicId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetPublicId, stringId);
            } else {
                Page.writeString(data, start + offsetPublicId, PublicId);
            }
        }

        // write Notation
        if (Notation == null) {
            data[start + getFlagOffset(data, start)] |= 2;
        } else {
            // The out-of-line case stores the id at offsetNotation. Readers recognise it by a zero
            // first byte with the record ending exactly eight bytes later.
            if (bigNotation) {
                ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, Notation);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNotation, stringId);
            } else {
                Page.writeString(data, start + offsetNotation, Notation);
            }
        }

        // The handle inherits the owner's version context when it has one, so the new node
        // resolves its links within that same version.
        if (owner.getVersionContext() != null) {
            return new DomNodeHandle(page, slot, owner.getVersionContext());
        } else {
            return new DomNodeHandle(page, slot);
        }
    }

    /**
     * Loads the owning document from the page named by getOwnerId, always at slot 0. It passes
     * along this node's version context when one is set.
     */
    DomDocument getDocument() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        DomDocument doc;
        if (getVersionContext() != null) {
            doc = DomDocument.documentFromPageInVersion(page, 0, getVersionContext());
        } else {
            doc = DomDocument.documentFromPage(page, 0);
        }
        return (doc);
    }

    // record layout: status byte, flag byte, then the fields
    private static int getBaseOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * The status byte is always present for this type, so serializeFields always writes it.
     */
    private static boolean hasNoStatusByte(byte[] data, int start) {
        return false;
    }

    private boolean statusNeedsRefetch() {
        return false;
    }

    /**
     * The flag byte sits at a fixed offset of 1. Every flag test and update in this class indexes
     * start + getFlagOffset.
     */
    private static int getFlagOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns false, so each hasNoFlagByte condition in this class reduces to testing the flag
     * bits themselves.
     */
    private static boolean hasNoFlagByte(byte[] data, int start) {
        return false;
    }

    // records of this type never have to be re-read before a flag update
    private boolean needsRefetch() {
        return false;
    }

    /**
     * Fields begin at offset 2, straight after the status and flag bytes; the next-node
     * difference, when stored, is the first of them.
     */
    private static int getFirstFieldOffset(byte[] data, int start) {
        return 2;
    }

    /**
     * Reports the read-only bit 0x80 of the flag byte, reading through any forwarding stub to the
     * real record. The same record-locating sequence opens every accessor below.
     */
    @Override
    public boolean getReadOnly() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot entry at offset gives the record's start, and the two bytes below it give its
        // end. An end that is not above the start is rejected with MinetraException, whose message
        // carries the class name, page id and slot.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        // A status byte of -128 or -127 marks a forwarding stub. For -128 the target is this
        // node's page-and-slot plus the relative difference packed right after the status byte;
        // for -127 the target comes from getForwardedOid. The record is then read from the target
        // page and slot. For example, a node at 500 whose stub decodes to a difference of 3 is
        // read from 503.
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The assert checks the target slot against a bound read from the target page before
            // its slot entry is used.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += getFlagOffset(data, start);
        // The mask is applied to the signed byte, so the result is true exactly when the byte's
        // top bit is set.
        return ((data[pos] & 0x80) != 0);
    }

    /**
     * Sets or clears only bit 0x80 of the flag byte, on the forwarded record if there is one. No
     * field moves, so no resizing is needed.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (needsRefetch()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
        }
        int pos = start;

        pos += getFlagOffset(data, start);
        // OR sets the bit and AND with its complement clears it, leaving the link and absence bits
        // as they were.
        if (readOnly) {
            data[pos] |= 0x80;
        } else {
            data[pos] &= ~0x80;
        }
    }

    /**
     * Decodes the next-node link. It returns null when bit 0x40 is set, the id just after this
     * node's when bit 0x20 is set, and otherwise the node at a packed difference stored first
     * among the fields. The difference is added to this node's own page-and-slot, matching how
     * writeNextNode computes it. For a node at 1000, the adjacent flag yields 1001, and a stored
     * value that getRelDiff turns into 7 yields 1007.
     */
    private DomNode resolveNextNode() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no next node stored
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            return (null);
        }

        // Bit 0x20 is the adjacency shortcut: no bytes are stored and the difference is taken as
        // 1.
        long diff;
        if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            diff = 1;
        } else {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            assert pos < end;
            long packed = unpackLong(data, pos);
            diff = getRelDiff(packed);
        }

        // The target is wrapped with the same version context as this node, if any, so traversal
        // stays within one version.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        if (getVersionContext() != null) {
            return (DomNode.fromPageInVersion(idpage, idslot, getVersionContext()));
        } else {
            return (DomNode.newDomNode(idpage, idslot));
        }
    }

    /**
     * Entry point with the read-authority check; readNextNode runs the same lookup without the
     * check, for reference walking.
     */
    DomNode getNextNode() {
        checkReadAuthority();

        return (resolveNextNode());
    }

    private DomNode readNextNode() {
        return (resolveNextNode());
    }

    /**
     * Rewrites the next-node link in place. It first notes where any stored difference sits and
     * how long it is. It then clears the absence or adjacency bit, so the flags match the new
     * state before one of three encodings is chosen. Null sets 0x40 and drops any stored bytes. An
     * id exactly one above this node sets 0x20 and drops them. Any other id stores getAbsDiff of
     * the difference, shrinking or growing the field to its packed length.
     */
    private void writeNextNode(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and valuePos stay 0 when no difference is stored; a valuePos of 0 means the field
        // position has not been computed yet.
        int oldlen = 0;
        int valuePos = 0;

        // A stored difference exists only when both 0x40 and 0x20 are clear. In that case its
        // position and packed length are measured so it can be resized or removed.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) == 0) {
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x20) == 0) {

                // calculate current position and size
                int pos = start;

                pos += getFirstFieldOffset(data, start);
                valuePos = pos;
                assert valuePos < end;
                oldlen = packedLongLen(data, valuePos);
            } else {
                if (needsRefetch()) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw (new MinetraException(104, (getClass().getName() + "("
                                + getPageid() + ", " + getSlot() + ")")));
                    }
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128 ? getPageAndSlot()
                                                                + getRelDiff(unpackLong(data, start + 1))
                                                          : getForwardedOid());
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }
                // An adjacent link has no bytes to measure, so only its bit is cleared here.
                data[start + getFlagOffset(data, start)] &= ~0x20;
            }
        } else {
            if (needsRefetch()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(104, (getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")")));
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot()
                                                            + getRelDiff(unpackLong(data, start + 1))
                                                      : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clearing 0x40 briefly marks the link present with no bytes. Each branch below then
            // sets a bit or writes the field before returning.
            data[start + getFlagOffset(data, start)] &= ~0x40;
        }
        // Null clears the link: 0x40 is set again, and any previously stored difference is handed
        // to shrinkObject, because readers will no longer skip a field there.
        if (value == null) {
            int pos = start;

            pos += getFlagOffset(data, start);
            data[pos] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }

            return;
        }

        long diff = (value).getPageAndSlot() - getPageAndSlot();
        // The assert rejects a link from a node to itself.
        assert diff != 0 : diff;
        if (diff == 1) {
            // adjacent next node: only a flag, no stored field
            int pos = start;

            pos += getFlagOffset(data, start);
            data[pos] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }

            return;
        }

        // Other differences are stored packed at start + 2, the first field position, because the
        // next-node field precedes all others. A node at 1000 linking to 1005 has diff 5, and
        // getAbsDiff(5) is what gets packed.
        long packed = getAbsDiff(diff);
        if (valuePos == 0) {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            valuePos = pos;
        }
        // The field is resized by the difference between the new and old packed lengths. A shorter
        // value shrinks it, a longer one grows it, and an equal length is overwritten in place.
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        // At this point valuePos has exactly len bytes reserved for the packed difference.
        packLong(data, valuePos, packed);
    }

    /**
     * Entry point to writeNextNode with the write-authority check.
     */
    void setNextNode(DomNode value) {
        checkWriteAuthority();

        writeNextNode(value);
    }

    private void writeNextNodeDirect(DomNode value) {
        writeNextNode(value);
    }

    /**
     * Returns null when bit 0x10 is set. Otherwise the first-child difference follows the
     * next-node field, so the walk skips that field only when it is stored. Unlike the next node,
     * the first child has no adjacency shortcut and is always a packed difference added to this
     * node's page-and-slot.
     */
    private DomNode resolveFirstChild() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no first child stored
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            return (null);
        }

        int pos = start;

        pos += getFirstFieldOffset(data, start);
        // The empty branches are the two cases with no next-node bytes: bit 0x40, meaning no next
        // node, and bit 0x20, meaning an adjacent next node. Only otherwise is a stored difference
        // skipped. The same three-way walk recurs in every later accessor.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        // pos now points at the first child's packed difference; getRelDiff converts it back into
        // a signed offset.
        assert pos < end;
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        if (getVersionContext() != null) {
            return (DomNode.fromPageInVersion(idpage, idslot, getVersionContext()));
        } else {
            return (DomNode.newDomNode(idpage, idslot));
        }
    }

    /**
     * Entry point with the read-authority check; readFirstChild skips it for addAllReferences.
     */
    DomNode getFirstChild() {
        checkReadAuthority();

        return (resolveFirstChild());
    }

    private DomNode readFirstChild() {
        return (resolveFirstChild());
    }

    /**
     * Uses the same in-place scheme as writeNextNode, but the field sits after any stored
     * next-node difference, and every non-null child is stored as a packed difference, even an
     * adjacent one. Bit 0x10 is cleared first and set again only for null.
     */
    private void writeFirstChild(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;

        // An existing child field is measured at its position after the next-node field, so it can
        // later be resized or dropped.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) == 0) {

            // calculate current position and size
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        } else {
            if (needsRefetch()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(104, (getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")")));
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot()
                                                            + getRelDiff(unpackLong(data, start + 1))
                                                      : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // A previously absent child only has its bit cleared here; its bytes are inserted
            // further down.
            data[start + getFlagOffset(data, start)] &= ~0x10;
        }
        // Null sets 0x10 and removes the old difference's bytes, if any, so Name's prefix moves up
        // to where readers now look.
        if (value == null) {
            int pos = start;

            pos += getFlagOffset(data, start);
            data[pos] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }

            return;
        }

        // For a node at 1000 and a child at 1001 the difference is 1. It is still packed and
        // stored here, since only the next-node link uses the adjacency bit.
        long diff = (value).getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);
        // When no child was stored, the insertion point is where the child field belongs. That is
        // right after any stored next-node difference, which is also where Name's prefix currently
        // begins.
        if (valuePos == 0) {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            valuePos = pos;
        }
        // Resizing, and the re-location after enlarge returns true, follow the same steps as in
        // writeNextNode.
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packLong(data, valuePos, packed);
    }

    /**
     * Entry point to writeFirstChild with the write-authority check.
     */
    void setFirstChild(DomNode value) {
        checkWriteAuthority();

        writeFirstChild(value);
    }

    private void writeFirstChildDirect(DomNode value) {
        writeFirstChild(value);
    }

    /**
     * Name is mandatory, so there is no absence test. The walk skips the optional next-node and
     * first-child differences and reads Name's packed length prefix. A zero first byte with a
     * nonzero length marks an out-of-line string, whose eight-byte id goes to unpackBigString.
     * Otherwise the bytes up to stringend are decoded in place.
     */
    private String readName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        pos += getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        // First-child bytes exist only when 0x10 is clear, and then they are always a packed
        // difference.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        assert pos < end;
        // The prefix gives Name's stored byte count, which is 8 for an out-of-line Name.
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // An empty Name has stringend equal to pos, so it is decoded in place and never read as an
        // id.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return (unpackBigString(getSession(), stringId));
        } else {
            return (Page.decodeString(data, pos, stringend));
        }
    }

    /**
     * Entry point with the read-authority check.
     */
    String getName() {
        checkReadAuthority();

        return (readName());
    }

    private String readNameUnchecked() {
        return (readName());
    }

    /**
     * Replaces Name in place. The old field spans its prefix plus its bytes (oldlen), and any
     * eight-byte id found there is kept in wasBigString. The new field is sized the same way, with
     * an over-limit value reduced to an eight-byte id. The record is shrunk or grown by the
     * difference before the new prefix and content are written.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // wasBigString stays 0 unless the current Name is stored out of line.
        long wasBigString = 0;

        // calculate current position and size
        int pos = start;

        pos += getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        int valuePos = pos;
        assert valuePos < end;
        // oldlen covers both the prefix and the content, so a resize shifts every later field by
        // the full change.
        final int oldStringlength = unpackInt(data, valuePos);
        final int oldStringlengthlength = packedIntLen(oldStringlength);
        final int stringstart = valuePos + oldStringlengthlength;
        final int oldlen = oldStringlengthlength + oldStringlength;
        assert oldStringlength >= 0;
        assert stringstart <= end;
        // As in readName, a zero first byte with a nonzero length identifies an out-of-line
        // string. Its id is kept so the old external copy can be reused or deleted.
        if (data[stringstart] == 0 && oldStringlength > 0) {
            assert oldStringlength == 8 : oldStringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        // getPageSize() / 5 is the same limit that create uses. For a page size of 4096, a
        // 900-byte value goes out of line and the field becomes the prefix plus 8 bytes.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        final int stringlength = len;
        final int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        // Example: replacing a 10-byte Name with a 3-byte one, both with one-byte prefixes, gives
        // oldlen 11 and len 4. So 7 bytes are removed at valuePos and the later fields move up.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName()
                        + "(" + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // After a relocating enlarge, valuePos is recomputed relative to the re-read start, as
            // in writeNextNode.
            valuePos = start + relative;
        }
        // The prefix records 8 for an out-of-line value, which is how readers know the id's span.
        packInt(data, valuePos, stringlength);

        {
            final int pos1 = valuePos + stringlengthlength;
            if (bigString) {
                // Big to big: old and new fields are both prefix 8 plus eight bytes, so no resize
                // happened and the record still holds wasBigString. repackBigString is given that
                // id with the new value.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // Small to big: a new external string is created, and its id is written into
                    // the page's current writable array at pos1.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), pos1, stringId);
                }
            } else {
                // Big to small: the external copy is deleted first, and data is fetched again from
                // the page before the bytes are written in place.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, pos1, value);
            }
        }
    }

    /**
     * Entry point to writeName with the write-authority check.
     */
    void setName(String value) {
        checkWriteAuthority();

        writeName(value);
    }

    private void writeNameDirect(String value) {
        writeName(value);
    }

    /**
     * Returns null when bit 8 is set. Otherwise SystemId follows Name, so the walk steps over Name
     * by its prefix size plus its recorded length; an out-of-line Name counts 8 here.
     */
    private String readSystemIdRaw() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no system id stored
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
            return (null);
        }

        int pos = start;

        pos += getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        // packedIntLen(data, pos) is the size of Name's prefix and unpackInt(data, pos) is the
        // byte count that follows it.
        pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        assert pos < end;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // The out-of-line test matches readName: a zero first byte with eight bytes recorded.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return (unpackBigString(getSession(), stringId));
        } else {
            return (Page.decodeString(data, pos, stringend));
        }
    }

    /**
     * Public entry point with the read-authority check.
     */
    public String getSystemId() {
        checkReadAuthority();

        return (readSystemIdRaw());
    }

    private String readSystemIdUnchecked() {
        return (readSystemIdRaw());
    }

    /**
     * Handles three transitions for the optional field. Absent to present clears bit 8 and inserts
     * a new field right after Name. Present to present resizes the field as writeName does.
     * Present to absent sets bit 8, removes the field and deletes any external copy.
     */
    private void writeSystemId(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;

        // When SystemId is present, its position, size and any external id are captured before
        // anything changes.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) == 0) {

            // calculate current position and size
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            valuePos = pos;
            assert valuePos < end;
            final int stringlength = unpackInt(data, valuePos);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            if (needsRefetch()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(104, (getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")")));
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot()
                                                            + getRelDiff(unpackLong(data, start + 1))
                                                      : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // A previously absent SystemId only has its bit cleared here; its bytes are inserted
            // below.
            data[start + getFlagOffset(data, start)] &= ~8;
        }
        // For null, the field's bytes are removed before the external string is deleted. With
        // oldlen 0 nothing is removed, so clearing an absent SystemId only sets the bit again.
        if (value == null) {
            data[start + getFlagOffset(data, start)] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }

            return;
        }

        // For a newly present SystemId the insertion point is right after Name, where PublicId or
        // else Notation currently begins. enlarge then opens len bytes there, since oldlen is 0.
        if (valuePos == 0) {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            valuePos = pos;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        final int stringlength = len;
        final int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        // Example: inserting a 20-byte SystemId with a one-byte prefix grows the record by 21
        // bytes at valuePos, pushing PublicId and Notation along.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packInt(data, valuePos, stringlength);

        {
            final int pos1 = valuePos + stringlengthlength;
            // External-string handling matches writeName: the old id is reused, a new one is
            // created, or the old one is deleted before writing in place.
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), pos1, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, pos1, value);
            }
        }
    }

    void setSystemId(String value) {
        checkWriteAuthority();

        writeSystemId(value);
    }

    private void writeSystemIdDirect(String value) {
        writeSystemId(value);
    }

    /**
     * Returns null when bit 4 is set. Otherwise the walk also steps over SystemId's prefix and
     * bytes, but only when bit 8 says SystemId is present.
     */
    private String readPublicIdRaw() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no public id stored
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) != 0) {
            return (null);
        }

        int pos = start;

        pos += getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        // SystemId is skipped only when stored; an absent one takes no bytes, so PublicId then
        // follows Name directly.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
        } else {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }
        assert pos < end;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // The out-of-line test matches readName: a zero first byte with eight bytes recorded.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return (unpackBigString(getSession(), stringId));
        } else {
            return (Page.decodeString(data, pos, stringend));
        }
    }

    public String getPublicId() {
        checkReadAuthority();

        return (readPublicIdRaw());
    }

    private String readPublicIdUnchecked() {
        return (readPublicIdRaw());
    }

    /**
     * Same transitions as writeSystemId, keyed on bit 4. The field sits after SystemId when that
     * is present and otherwise straight after Name.
     */
    private void writePublicId(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) == 0) {

            // calculate current position and size
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // SystemId, when present, lies between Name and PublicId, so it is skipped the same
            // way as Name.
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 8) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            final int stringlength = unpackInt(data, valuePos);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            if (needsRefetch()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(104, (getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")")));
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot()
                                                            + getRelDiff(unpackLong(data, start + 1))
                                                      : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + getFlagOffset(data, start)] &= ~4;
        }
        // For null, bit 4 is set, the old bytes are removed and then any external copy is deleted,
        // in that order.
        if (value == null) {
            data[start + getFlagOffset(data, start)] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }

            return;
        }

        // For a newly present PublicId the insertion point is where Notation, if any, currently
        // begins.
        if (valuePos == 0) {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 8) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
        }
        // Sizing, resizing and external-string handling are the same as in writeName.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        final int stringlength = len;
        final int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packInt(data, valuePos, stringlength);

        {
            final int pos1 = valuePos + stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), pos1, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, pos1, value);
            }
        }
    }

    void setPublicId(String value) {
        checkWriteAuthority();

        writePublicId(value);
    }

    private void writePublicIdDirect(String value) {
        writePublicId(value);
    }

    /**
     * Returns null when bit 2 is set. Otherwise every earlier field is skipped according to its
     * flags, and Notation spans from pos to end. An out-of-line Notation is recognised when it
     * begins with a zero byte and the span, checked by the assert, is exactly eight bytes.
     */
    private String readNotationRaw() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no notation stored
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 2) != 0) {
            return (null);
        }

        int pos = start;

        pos += getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
        } else {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }
        // PublicId is skipped only when bit 4 is clear, like SystemId above it.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) != 0) {
        } else {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }
        // the notation runs to the end of the record
        final int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        // A present but empty Notation has stringend equal to pos, so decodeString is given an
        // empty range.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return (unpackBigString(getSession(), stringId));
        } else {
            return (Page.decodeString(data, pos, stringend));
        }
    }

    /**
     * Entry point with the read-authority check.
     */
    String getNotation() {
        checkReadAuthority();

        return (readNotationRaw());
    }

    private String readNotationUnchecked() {
        return (readNotationRaw());
    }

    /**
     * Same transitions as the other optional strings, keyed on bit 2. The difference is that the
     * old size is everything from valuePos to the record's end, and the new size has no prefix.
     * With a stored 12-byte Notation and a new 5-byte one, 7 bytes are removed at valuePos, which
     * moves the record's end so readers see the shorter span.
     */
    private void writeNotation(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 2) == 0) {

            // calculate current position and size
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 8) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 4) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
            // Because Notation is the last field, its old size is simply end - valuePos.
            final int stringlength = end - valuePos;
            final int stringstart = valuePos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            if (needsRefetch()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw (new MinetraException(104, (getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")")));
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot()
                                                            + getRelDiff(unpackLong(data, start + 1))
                                                      : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + getFlagOffset(data, start)] &= ~2;
        }
        // For null, bit 2 is set, the trailing bytes are removed and then any external copy is
        // deleted.
        if (value == null) {
            data[start + getFlagOffset(data, start)] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }

            return;
        }

        // For a newly present Notation the insertion point is the current record end, after every
        // stored field.
        if (valuePos == 0) {
            int pos = start;

            pos += getFirstFieldOffset(data, start);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
            } else if (hasNoFlagByte(data, start)
                    || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 8) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (!hasNoFlagByte(data, start)
                    && (data[start + getFlagOffset(data, start)] & 4) != 0) {
            } else {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
        }
        // the notation has no length prefix
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }

        // Resizing and re-location follow writeName, with len being the raw content size or 8.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            final int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw (new MinetraException(104, (getClass().getName() + "("
                        + getPageid() + ", " + getSlot() + ")")));
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot()
                                                        + getRelDiff(unpackLong(data, start + 1))
                                                  : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }

        // External-string handling mirrors writeName, except that the id is written at valuePos
        // itself.
        if (bigString) {
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, valuePos, value);
        }
    }

    void setNotation(String value) {
        checkWriteAuthority();

        writeNotation(value);
    }

    private void writeNotationDirect(String value) {
        writeNotation(value);
    }

    /**
     * Walks every string field in layout order and deletes the external copy of each one stored
     * out of line. The record's own bytes are left untouched. Name is always checked; SystemId,
     * PublicId and Notation are checked only when their absence bits are clear.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The walk to Name skips the link differences exactly as the readers do.
        int pos = start + getFirstFieldOffset(data, start);
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        int stringstart = pos;
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        // The out-of-line test matches readName: a zero first byte and a recorded length of 8.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }

        // pos moves past Name by its prefix size plus its recorded length; stringstart is only a
        // scratch position for each check.
        pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
        } else {
            stringstart = pos;
            assert pos < end;
            stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }

        }

        // pos moves past SystemId only after its check above, so PublicId's prefix is read from
        // the right place.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
        } else {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) != 0) {
        } else {
            stringstart = pos;
            assert pos < end;
            stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) != 0) {
        } else {
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));
        }

        // Notation has no prefix, so its span is measured to the record end, and an out-of-line
        // one is exactly eight bytes.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 2) != 0) {
        } else {
            stringstart = pos;
            stringlength = end - stringstart;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Flushes this node's page, then opens the page with the same id through the given session. It
     * returns a handle at the same slot, with this node's version context if it has one.
     */
    public DomNodeHandle cloneNode(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        if (getVersionContext() != null) {
            return (DocumentTypeNode.handleFromPageInVersion(clonePage, getSlot(), getVersionContext()));
        } else {
            return (DocumentTypeNode.handleFromPage(clonePage, getSlot()));
        }
    }

    /**
     * Writes the status byte, then a flag byte rewritten so both links read as absent, then Name,
     * SystemId, PublicId and Notation in layout order. Field positions are still found with the
     * record's real flag bits, because any stored link differences must be skipped. Each string is
     * written either from its external copy through serializeBigString or straight from the page
     * as UTF-8 bytes.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
                                   throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw (new MinetraException(104, (getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")")));
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot()
                                                    + getRelDiff(unpackLong(data, start + 1))
                                              : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;

        // The status byte is copied unchanged, so the type and node type survive the round trip.
        if (!hasNoStatusByte(data, start)) {
            int value = data[pos];
            serializer.writeByte((byte) value);
            pos++;
        }
        if (!hasNoFlagByte(data, start)) {
            // node links are not serialized
            int value = data[pos];
            // Setting 0x40 and 0x10 and clearing 0x20 turns a stored flag of 0x21 into 0x51. The
            // other bits, including read-only and the string absence bits, pass through unchanged.
            value |= 0x40;
            value &= ~0x20;
            value |= 0x10;
            serializer.writeByte((byte) value);

            pos++;
        }

        // These tests read the record's own flag byte, not the rewritten value, so stored link
        // bytes are skipped correctly.
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x40) != 0) {
        } else if (hasNoFlagByte(data, start)
                || (data[start + getFlagOffset(data, start)] & 0x20) != 0) {
        } else {
            long packed = unpackLong(data, pos);
            pos += packedLongLen(packed);
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 0x10) != 0) {
        } else {
            long packed = unpackLong(data, pos);
            pos += packedLongLen(packed);
        }

        assert pos < end;
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        assert pos <= end;
        // A zero first byte with a nonzero length marks an out-of-line Name, whose content comes
        // from the external copy rather than from the page.
        if (data[pos] == 0 && len > 0) {
            assert len == 8;
            long stringId = getBigStringId(data, pos);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, pos, len);
        }

        // pos advances by len, which is 8 for an out-of-line Name, so the next field's prefix is
        // found next.
        pos += len;
        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 8) != 0) {
        } else {
            assert pos < end;
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }

            pos += len;
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 4) != 0) {
        } else {
            assert pos < end;
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }

            pos += len;
        }

        if (!hasNoFlagByte(data, start)
                && (data[start + getFlagOffset(data, start)] & 2) != 0) {
        } else {
            // Notation is everything left up to end, so its length comes from the record bounds
            // rather than from a prefix.
            len = end - pos;
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
        }

        serializePostProcess(serializer);
        return (stack);
    }

    /**
     * Rebuilds a record from a stream in serializeFields' order: status byte, flag byte, then the
     * strings the flags mark present. It allocates a small record under the current owner and
     * binds this node to it. The private write methods then resize each field to its real size.
     * They must run in layout order, because each one finds its position by skipping the fields
     * before it.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
                                         throws IOException {
        // bytepos maps index 0 to the status byte and index 1 to the flag byte, so
        // flags[bytepos[1]] is always the flag byte.
        final byte[] flags = new byte[2];
        final int[] bytepos = new int[2];
        {
            byte _flags = deserializer.readByte();
            bytepos[0] = 0;
            flags[0] = _flags;
        }
        {
            byte _flags = deserializer.readByte();
            bytepos[1] = 1;
            flags[1] = _flags;
        }
        Session session = deserializer.getSession();
        // Starting from the 2 header bytes, one byte is added per link field the flags mark
        // present, one for Name, and one each for a present SystemId or PublicId. Notation needs
        // none: with no prefix, its old size is end - valuePos, zero in the fresh record. With
        // both links absent and only SystemId present, len is 2 + 1 + 1 = 4.
        int len = 2;
        if ((flags[bytepos[1]] & 0x40) == 0
                && (flags[bytepos[1]] & 0x20) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 0x10) == 0) {
            len++;
        }

        len++;
        if ((flags[bytepos[1]] & 8) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 4) == 0) {
            len++;
        }

        StoredObject owner = deserializer.currentOwner();
        // The record is allocated against the current owner's page id, as create allocates against
        // the owner document.
        final long pageSlot = DomNode.allocateObject(session, owner.getPageid(), len);
        Page page = DomNode.getPageFromPS(session, pageSlot);
        int slot = DomNode.getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = DomNode.getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Both header bytes are copied verbatim, so the new record keeps the stream's type, node
        // type and flag bits before any field is written.
        for (int i = 0; i < 2; i++) {
            data[start + i] = flags[i];
        }

        // This must come before the writes, because writeNameDirect and the others locate the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);
        // Name is read unconditionally, matching serializeFields, which always writes it.
        String value = deserializer.readString();
        writeNameDirect(value);

        if ((flags[bytepos[1]] & 8) == 0) {
            String value1 = deserializer.readString();
            writeSystemIdDirect(value1);
        }

        if ((flags[bytepos[1]] & 4) == 0) {
            String value1 = deserializer.readString();
            writePublicIdDirect(value1);
        }

        // Notation is written last, after all prefixed fields, since it runs to the record end.
        if ((flags[bytepos[1]] & 2) == 0) {
            String value1 = deserializer.readString();
            writeNotationDirect(value1);
        }

        deserializePostProcess(deserializer);
        return (stack);
    }

    /**
     * Reports the next node and first child through addReference, using the unchecked read paths,
     * then calls addNonXodObjectReferences. Either link is null when its absence bit is set.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        DomNode object;
        object = readNextNode();
        addReference(seen, objectsToProcess, object);
        object = readFirstChild();
        addReference(seen, objectsToProcess, object);

        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Delegates to cloneNode, so the result is a handle on the same page id and slot opened
     * through the given session.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return (cloneNode(session));
    }

}
