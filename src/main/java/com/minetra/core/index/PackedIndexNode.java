/*
 * Keeps one index path node as a variable-length packed record in a page slot, and reads or
 * rewrites each field in place. Every accessor follows the same path: it looks up the slot's start
 * and end, follows a forward to the moved copy when the first byte is -128 or -127, and then walks
 * the fields before the wanted one, using the absent bits in the two flag bytes to skip what is
 * not stored. Writers compare the old and new packed sizes, shrink or enlarge the record at the
 * field's position, and look the record up again after an enlarge before they write. Strings
 * longer than a third of the page are stored apart, and only an 8-byte id stays in the record.
 * Serialization runs as a chain of serializeFields, TypeSerializeFrame and TailSerializeFrame,
 * with nested object steps for the two references. deserializeFields, TypeDeserializeStep and
 * TailDeserializeStep rebuild the record in the same field order.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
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
 * Index path node kept as one packed record in a page slot. The layout from start is fixed: first
 * flag byte, then second flag byte. Next come FirstChildValue, NextSiblingValue, FirstChildStep
 * and NextSiblingStep, each only when its absent bit is clear. NumNextInStorage is always present.
 * Then the linked object as a packed long, Type, the secondary reference as a packed long,
 * Cardinality, the URI as a packed length plus bytes, and last the Localname, which runs to the
 * end of the record. Every accessor finds its field by walking the present fields before it, so
 * this order must not change.
 */
abstract class PackedIndexNode extends StoredObject {
    /**
     * Binds the handle to an existing page and slot and allocates nothing. create and
     * deserializeFields are the paths that allocate a new record, and each of them ends up with a
     * handle on the slot it filled.
     */
    PackedIndexNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without allocating or writing. peekLinkedObject, serializeFields and
     * cloneToSession use it to turn a page-and-slot they have computed back into a handle. Nothing
     * in the target record is read here, so a dead target shows up only on the first accessor
     * call.
     */
    public static PersistentPathSpec forSlot(Page page, int slot) {
        return new PersistentPathSpec(page, slot);
    }

    /**
     * Called by deserializeFields with a null page, slot 0 and the type byte read from the stream.
     * It creates the handle that the following ObjectDeserializeStep works on before
     * TypeDeserializeStep stores the link.
     */
    public static PersistentPathSpec forTypedSlot(Page page, int slot, int type) {
        return new PersistentPathSpec(page, slot);
    }

    /**
     * Allocates and fills a new record near the owner's page. Int fields passed as 0 and null
     * strings get only an absent bit and no bytes. NumNextInStorage is always stored. The linked
     * object and the secondary reference start absent and are filled in later through their
     * setters.
     */
    public static PersistentPathSpec create(DomLibraryChild owner, boolean IsDescendant, boolean IsSelfAxis, boolean IsAttribute, boolean IsMetadata, int FirstChildValue, int NextSiblingValue, int FirstChildStep, int NextSiblingStep, int NumNextInStorage, int Type, int Cardinality, String URI, String Localname) {
        // The owner's session supplies the page size used for the one-third big-string test, and
        // the same session is passed on to allocateObject and packBigString. All sizes below are
        // measured before any allocation, so the record is allocated once at its final length.
        Session session = owner.getSession();
        // The offsets below are relative to start, and the two flag bytes come first. For example,
        // if only FirstChildValue is set and it packs into one byte, it sits at 2 and
        // NumNextInStorage at 3.
        int len = 2;

        // The size pass visits the fields in the same order in which the readers walk them. Each
        // offset therefore matches what a later walk from start computes. Adding, removing or
        // reordering a field here without the same change in the write pass and in every accessor
        // would shift all later fields and corrupt their reads.
        int offsetFirstChildValue;
        if (FirstChildValue == 0) {
            // -1 is never used as a position. Absent fields only set their bit below.
            offsetFirstChildValue = -1;
        } else {
            offsetFirstChildValue = len;
            // packedIntLen(value) gives the number of bytes packInt will use for this value. The
            // running sum in len becomes the exact record size handed to allocateObject, so every
            // field must add exactly what the write pass writes.
            len += packedIntLen(FirstChildValue);
        }

        int offsetNextSiblingValue;
        if (NextSiblingValue == 0) {
            offsetNextSiblingValue = -1;
        } else {
            // With FirstChildValue absent, NextSiblingValue takes its place at offset 2. With it
            // present, NextSiblingValue sits right after its bytes, which is where the readers
            // look after skipping it.
            offsetNextSiblingValue = len;
            len += packedIntLen(NextSiblingValue);
        }

        int offsetFirstChildStep;
        if (FirstChildStep == 0) {
            offsetFirstChildStep = -1;
        } else {
            offsetFirstChildStep = len;
            len += packedIntLen(FirstChildStep);
        }

        int offsetNextSiblingStep;
        if (NextSiblingStep == 0) {
            offsetNextSiblingStep = -1;
        } else {
            offsetNextSiblingStep = len;
            len += packedIntLen(NextSiblingStep);
        }

        // This field has no absent bit, so its bytes are reserved even for 0.
        int offsetNumNextInStorage = len;
        len += packedIntLen(NumNextInStorage);

        // In the layout, Type comes after the linked object, but create always leaves the linked
        // object absent, so no bytes lie between NumNextInStorage and Type here. For example, with
        // all four optional ints absent and NumNextInStorage packing into one byte, Type starts at
        // offset 3.
        int offsetType;
        if (Type == 0) {
            offsetType = -1;
        } else {
            offsetType = len;
            len += packedIntLen(Type);
        }

        // Cardinality follows the secondary reference, which create also leaves absent. It is
        // therefore placed directly after Type, or after NumNextInStorage when Type is 0 and takes
        // no bytes.
        int offsetCardinality;
        if (Cardinality == 0) {
            offsetCardinality = -1;
        } else {
            offsetCardinality = len;
            len += packedIntLen(Cardinality);
        }

        // For a null URI both variables stay at these defaults, and neither a prefix nor string
        // bytes are reserved.
        int lengthURI = 0;
        boolean bigURI = false;

        int offsetURI;
        int offsetlengthURI;
        if (URI == null) {
            // For a null URI both offsets point at the current end of the size pass. They are
            // never used afterwards, because the write pass only sets bit 32 and skips the URI's
            // bytes.
            offsetlengthURI = offsetURI = len;
        } else {
            offsetlengthURI = len;
            // encodedLength is the number of bytes writeString will produce for this text. That
            // number is compared with a third of the session's page size to choose between inline
            // and separate storage.
            lengthURI = Page.encodedLength(URI);
            // Strings over a third of the page are kept apart, and only an 8-byte id is reserved.
            // For example, with a page size of 4096, over 1365 encoded bytes.
            if (lengthURI > session.getPageSize() / 3) {
                bigURI = true;
                lengthURI = 8;// bigstring object id
            }
            // The URI gets a length prefix so that Localname can be found after it.
            len += packedIntLen(lengthURI);

            // offsetURI skips the prefix. For example, if the prefix starts at 6 and packs into
            // one byte, the URI bytes begin at 7, and Localname begins at 7 plus lengthURI.
            offsetURI = len;
            len += lengthURI;
        }

        int lengthLocalname = 0;
        boolean bigLocalname = false;

        // Localname has no length prefix. Its length is what is left of the record.
        int offsetLocalname = len;
        // A null Localname reserves nothing, so the record ends right after the URI or
        // Cardinality. Readers that find bit 16 set never look past that point.
        if (Localname != null) {
            lengthLocalname = Page.encodedLength(Localname);
            // This is the same one-third test as for the URI. A big Localname occupies exactly 8
            // bytes, and readers later tell an id from inline text by that length together with a
            // zero first byte.
            if (lengthLocalname > session.getPageSize() / 3) {
                bigLocalname = true;
                lengthLocalname = 8;// bigstring objectid
            }
            len += lengthLocalname;
        }

        // len must match the bytes written below exactly, because Localname's size is derived from
        // the record's end.
        long ps = allocateObject(session, owner.getPageid(), len);
        // ps carries page and slot in one long. getPageFromPS and getSlotFromPS split it, and the
        // new record is written through the page obtained here.
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        // The record's position is read from the slot entry rather than assumed, because
        // allocateObject decides where in the page the bytes go. All offsets computed above are
        // added to this start.
        int offset = getOffset(data, slot);
        // The slot entry at offset holds the record's start; the unsigned short just before it
        // holds the end.
        int start = Page.readUnsignedShort(data, offset);

        // two header bytes: axis bits and absent-field bits of the int fields, then the bits of the later fields
        data[start] = 0;
        // First-byte bits: 64 descendant, 32 self axis, 16 attribute. 8, 4, 2 and 1 mark
        // FirstChildValue, NextSiblingValue, FirstChildStep and NextSiblingStep as absent.
        data[start] |= 64 * (IsDescendant ? 1 : 0);
        data[start] |= 32 * (IsSelfAxis ? 1 : 0);
        data[start] |= 16 * (IsAttribute ? 1 : 0);
        // flagOffset gives 1, so flagIndex is start + 1. It is recomputed at each later use
        // instead of being kept in a field.
        int flagIndex = start + flagOffset(data, start);
        // Assignment, not OR, so nothing left over in the second byte survives. 8 is the metadata
        // bit.
        data[flagIndex] = 1;
        data[flagIndex] |= 8 * (IsMetadata ? 1 : 0);

        // Each absent bit is set exactly when the size pass reserved no bytes for that field, so
        // flags and bytes agree. A present field is packed at start plus the offset computed for
        // it, and a reader that skips the earlier present fields arrives at the same position.
        if (FirstChildValue == 0) {
            data[start] |= 8;
        } else {
            packInt(data, start + offsetFirstChildValue, FirstChildValue);
        }

        if (NextSiblingValue == 0) {
            data[start] |= 4;
        } else {
            packInt(data, start + offsetNextSiblingValue, NextSiblingValue);
        }

        if (FirstChildStep == 0) {
            data[start] |= 2;
        } else {
            packInt(data, start + offsetFirstChildStep, FirstChildStep);
        }

        if (NextSiblingStep == 0) {
            data[start] |= 1;
        } else {
            packInt(data, start + offsetNextSiblingStep, NextSiblingStep);
        }

        // Written unconditionally at the position reserved for it. A reader reaches it after
        // skipping only those int fields whose absent bits are clear.
        packInt(data, start + offsetNumNextInStorage, NumNextInStorage);
        flagIndex = start + flagOffset(data, start);
        // Bit 128 of the second byte marks the linked object absent. create has no parameter for
        // it, so no bytes are reserved.
        data[flagIndex] |= 128;
        // A Type of 0 sets bit 64 instead of storing bytes, so peekType later returns 0 for it
        // without reading any field bytes.
        if (Type == 0) {
            flagIndex = start + flagOffset(data, start);
            // Bit 64 marks Type absent.
            data[flagIndex] |= 64;
        } else {
            packInt(data, start + offsetType, Type);
        }

        // Bit 4 marks the secondary reference absent, again with no bytes reserved.
        // setSecondaryReference enlarges the record when one is set.
        data[start + flagOffset(data, start)] |= 4;
        // A Cardinality of 0 is marked absent like Type, so getCardinality reads it back as 0 from
        // the flag alone.
        if (Cardinality == 0) {
            flagIndex = start + flagOffset(data, start);
            // Bit 2 marks Cardinality absent.
            data[flagIndex] |= 2;
        } else {
            packInt(data, start + offsetCardinality, Cardinality);
        }

        // A null URI sets bit 32. peekURI then returns null, and peekLocalname does not step over
        // a URI when it walks to Localname.
        if (URI == null) {
            flagIndex = start + flagOffset(data, start);
            // Bit 32 marks the URI absent.
            data[flagIndex] |= 32;
        } else {
            // For a big URI the prefix written is 8, the size of the id.
            packInt(data, start + offsetlengthURI, lengthURI);
            if (bigURI) {
                long ownerId = owner.getPageid();
                // packBigString stores the text apart under the owner's page id and returns the id
                // that goes into the 8 bytes reserved for it.
                long stringId = packBigString(session, ownerId, URI);
                // The array is fetched again after packBigString, and the id is written through
                // that array.
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetURI, stringId);
            } else {
                // An inline URI is written straight after its prefix and fills exactly the
                // lengthURI bytes that encodedLength measured in the size pass.
                Page.writeString(data, start + offsetURI, URI);
            }
        }

        if (Localname == null) {
            flagIndex = start + flagOffset(data, start);
            // Bit 16 marks Localname absent.
            data[flagIndex] |= 16;
        } else if (bigLocalname) {
            // A big Localname is handled like a big URI: the text is stored apart and only its
            // 8-byte id is written at offsetLocalname, where it runs to the record's end.
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Localname);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetLocalname, stringId);
        } else {
            // Localname fills the record up to its end, because len stopped right after its bytes
            // when the record was sized.
            Page.writeString(data, start + offsetLocalname, Localname);
        }

        // The handle refers to the newly allocated page and slot, and every accessor reads from
        // the bytes just written.
        return new PersistentPathSpec(page, slot);
    }

    /**
     * The owner is always taken from slot 0 of the page named by the owner id.
     */
    DomLibraryChild getOwnerObject() {
        // getOwnerId is passed to getPage as a page id; it is not split as a page-and-slot value.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private static int reservedOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returns false for every record. Each test of the form !isFlagAbsent(...) && bit test in the
     * accessors therefore comes down to the bit test on the first flag byte alone.
     */
    private static boolean isFlagAbsent(byte[] data, int start) {
        return false;
    }

    private boolean isRelocated() {
        return false;
    }

    /**
     * The second flag byte always directly follows the first. Its bits: 128 linked object absent,
     * 64 Type absent, 32 URI absent, 16 Localname absent, 8 metadata, 4 secondary reference
     * absent, 2 Cardinality absent.
     */
    private static int flagOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns false for every record, so the presence of the later fields depends only on the bits
     * of the second flag byte at start + flagOffset.
     */
    private static boolean isSecondFlagAbsent(byte[] data, int start) {
        return false;
    }

    private boolean isRelocatedSecondary() {
        return false;
    }

    /**
     * Fields always begin two bytes past start, after both flag bytes.
     */
    private static int headerSize(byte[] data, int start) {
        return 2;
    }

    /**
     * Reads the descendant bit, following a moved record first.
     */
    boolean isDescendant() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        // Every accessor opens with this lookup of start and end. All field positions below are
        // measured from start and must stay below end.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A record needs at least one byte past start. An end at or before start is reported as
        // error 104 with class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            // create and the setters only ever set bits 64 down to 1 in the first flag byte, so a
            // live record's first byte stays in 0..127. A signed value of -128 or -127 can
            // therefore only mark a moved record. With -128 a packed relative distance follows at
            // start + 1; with -127 the target comes from getForwardedOid.
            if (data[start] <= -127) {
                long refps;
                // With -128 the target is stored as a packed distance right after the marker byte.
                // With -127 it comes from getForwardedOid, and no bytes after the marker are read.
                if (data[start] == -128) {
                    // The distance is added to this object's own page-and-slot. The linked object
                    // and the secondary reference use the same relative form.
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                // From here on data, slot, start and end describe the moved copy. Every field
                // position below is measured from this start, not from the original slot.
                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                // The resolved slot is checked against an unsigned short read at byte 27 of the
                // target page. The check runs only when assertions are enabled.
                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int pos = start;
            // pos is the start of the record that holds the data, which is the moved copy when a
            // forward was followed.
            return (data[pos] & 64) != 0;
        }
    }

    /**
     * Sets or clears only bit 64 of the first byte. No other field moves, so no resize is needed.
     */
    private void setDescendant(boolean value) {
        // The lookup uses getDataReadWrite from the first read, because the flag is changed in
        // place on whichever page holds the live record.
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    // The forward is resolved exactly as in isDescendant, so reader and writer
                    // always reach the same copy of the record.
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // When isRelocated reports a move, the record is looked up again from this object's
            // own slot, with any forward followed again. data and start then name the live copy
            // before the bit is changed.
            if (this.isRelocated()) {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            int pos = start;
            if (value) {
                // Only bit 64 changes. The flag byte keeps its place and size, so no shrink or
                // enlarge is needed and no other field moves.
                data[pos] |= 64;
            } else {
                // -65 is ~64, so only the descendant bit is cleared.
                data[pos] &= -65;
            }
        }
    }

    /**
     * Uses the same lookup and forward handling as isDescendant and tests bit 32 of the first flag
     * byte at the resolved start.
     */
    boolean isSelfAxis() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int pos = start;
            return (data[pos] & 32) != 0;
        }
    }

    /**
     * Same structure as setDescendant with mask 32. Setting the bit when it is already set, or
     * clearing it when it is already clear, leaves the byte unchanged.
     */
    private void setSelfAxis(boolean value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (this.isRelocated()) {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            int pos = start;
            if (value) {
                data[pos] |= 32;
            } else {
                // -33 is ~32, so only the self-axis bit is cleared.
                data[pos] &= -33;
            }
        }
    }

    /**
     * Reads bit 16 of the first flag byte after the usual lookup and forward. Only the first byte
     * is read, so no field walk is needed.
     */
    boolean isAttribute() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int pos = start;
            return (data[pos] & 16) != 0;
        }
    }

    /**
     * Changes bit 16 of the first flag byte in place, as setDescendant does for bit 64. The
     * record's size never changes on this path.
     */
    private void setAttribute(boolean value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (this.isRelocated()) {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            int pos = start;
            if (value) {
                data[pos] |= 16;
            } else {
                // -17 is ~16, so only the attribute bit is cleared.
                data[pos] &= -17;
            }
        }
    }

    /**
     * Metadata is the only flag kept in the second byte, as bit 8.
     */
    boolean isMetadata() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int pos = start;

            // The metadata bit lives in the second flag byte.
            pos += flagOffset(data, start);

            return (data[pos] & 8) != 0;
        }
    }

    /**
     * Rewrites bit 8 of the second flag byte. Like the other writers of second-byte fields, it
     * consults isRelocatedSecondary rather than isRelocated before the change.
     */
    private void setMetadata(boolean value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (this.isRelocatedSecondary()) {
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }

            int pos = start;

            // flagOffset is 1, so pos moves from the first to the second flag byte before bit 8 is
            // touched. The other bits of that byte are left as they are.
            pos += flagOffset(data, start);

            if (value) {
                data[pos] |= 8;
            } else {
                // -9 is ~8, so only the metadata bit is cleared.
                data[pos] &= -9;
            }
        }
    }

    /**
     * Public readers check read authority. The peek variants only check for interruption, and the
     * Raw variants are used where no authority check is wanted.
     */
    int getFirstChildValue() {
        this.checkReadAuthority();
        return this.peekFirstChildValue();
    }

    /**
     * Walks no other fields, so this is the cheapest of the int readers. checkInterrupt runs
     * before any page is touched, and no authority check is made, which is why getFirstChildValue
     * adds one.
     */
    private int peekFirstChildValue() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // An absent field reads as 0, so a stored 0 and an absent field cannot be told apart.
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                int pos = start;
                // FirstChildValue is the first field, so nothing has to be skipped before it.
                pos += headerSize(data, start);

                assert pos < end;

                // unpackInt decodes the packed bytes that packInt wrote in create or in
                // writeFirstChildValue. The assertion before it only checks that the position lies
                // inside the record.
                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getFirstChildValueRaw() {
        return this.peekFirstChildValue();
    }

    /**
     * Checks write authority and then delegates. setFirstChildValueRaw skips the check and is the
     * variant deserializeFields calls while it rebuilds a record.
     */
    private void setFirstChildValue(int value) {
        this.checkWriteAuthority();
        this.writeFirstChildValue(value);
    }

    private void setFirstChildValueRaw(int value) {
        this.writeFirstChildValue(value);
    }

    /**
     * Locates the field, measures its old packed size and clears its absent bit, then either marks
     * the field absent for 0 or resizes the record by the size change and packs the value.
     * FirstChildValue is the first field, so its position is always start + 2 and later fields
     * shift by exactly the size change. No offsets are kept anywhere, so nothing else needs
     * updating.
     */
    private void writeFirstChildValue(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            // target 0 means "not located yet". A real field position is at least start + 2, so it
            // can never be 0.
            int target = 0;
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                target = pos;

                assert target < end;

                // The old size is taken from the bytes stored at target, as packedIntLen(data,
                // pos) reads it. The old value itself is never decoded.
                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocated()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // The absent bit is cleared first, and the branch below either fills the field or
                // sets the bit back for a 0. In the second case oldlen is 0, so writing 0 to an
                // absent field changes no bytes.
                data[start] &= -9;
            }

            // Zero is never stored for this field. It is marked absent and any old bytes are cut
            // out of the record, so later fields move down.
            if (value == 0) {
                data[start] |= 8;
                if (oldlen != 0) {
                    // Cutting oldlen bytes at target removes the field completely, and every later
                    // field shifts down by that many bytes. Readers still find them, because they
                    // always walk from start.
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                // target is 0 only when the field was absent. Its position is computed now, after
                // the bit was cleared; for this first field it is start + 2 in either case.
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    target = pos;
                }

                // For example, replacing a value that packed into 3 bytes with one that packs into
                // 1 byte shrinks the record by 2 at target. Going from absent, where oldlen is 0,
                // to a value that packs into 2 bytes enlarges it by 2.
                int len = packedIntLen(value);
                // A packed int's size depends on its value. The record shrinks or grows by the
                // difference at target before the new bytes are packed in place.
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    // enlarge returned true, so the cached array and start are not used further.
                    // The record is looked up again, forward included, and target is rebuilt from
                    // its distance to start.
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                // When no resize was needed, or enlarge returned false, data and target from the
                // first lookup are still in use here. packInt fills exactly the len bytes now
                // available at target, so the next field starts right after them.
                packInt(data, target, value);
            }
        }
    }

    int getNextSiblingValue() {
        this.checkReadAuthority();
        return this.peekNextSiblingValue();
    }

    /**
     * Reads bit 4 of the first byte. For example, if FirstChildValue is present and packs into 2
     * bytes, NextSiblingValue starts at start + 4; if FirstChildValue is absent, it starts at
     * start + 2.
     */
    private int peekNextSiblingValue() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                int pos = start;
                pos += headerSize(data, start);

                // NextSiblingValue comes after FirstChildValue, which is skipped only when
                // present.
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                assert pos < end;

                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getNextSiblingValueRaw() {
        return this.peekNextSiblingValue();
    }

    private void setNextSiblingValue(int value) {
        this.checkWriteAuthority();
        this.writeNextSiblingValue(value);
    }

    private void setNextSiblingValueRaw(int value) {
        this.writeNextSiblingValue(value);
    }

    /**
     * Same scheme as writeFirstChildValue, with bit 4. Its position depends on whether
     * FirstChildValue is present, and any resize here shifts FirstChildStep and everything after
     * it.
     */
    private void writeNextSiblingValue(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            // The old size is measured only when bit 4 is clear. Otherwise oldlen and target stay
            // 0, and the branch below treats the field as new.
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                target = pos;

                assert target < end;

                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocated()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // -5 is ~4, so only this field's absent bit is cleared. The value branch below
                // sets it again when 0 is written.
                data[start] &= -5;
            }

            if (value == 0) {
                // Writing 0 sets bit 4 again and cuts the old bytes, so getNextSiblingValue
                // returns 0 from the bit alone.
                data[start] |= 4;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                // The position is computed after the bit was cleared. It skips FirstChildValue
                // only when bit 8 is clear, and this write does not change bit 8.
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    target = pos;
                }

                // For example, if NextSiblingValue was absent and the new value packs into 1 byte,
                // the record grows by 1 at target and FirstChildStep moves up by one byte.
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                packInt(data, target, value);
            }
        }
    }

    int getFirstChildStep() {
        this.checkReadAuthority();
        return this.peekFirstChildStep();
    }

    /**
     * Reads bit 2. For example, with FirstChildValue in 1 byte, NextSiblingValue absent and
     * FirstChildStep present, the FirstChildStep bytes start at start + 3.
     */
    private int peekFirstChildStep() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // FirstChildStep comes after both value fields, each skipped only when present.
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                assert pos < end;

                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getFirstChildStepRaw() {
        return this.peekFirstChildStep();
    }

    private void setFirstChildStep(int value) {
        this.checkWriteAuthority();
        this.writeFirstChildStep(value);
    }

    private void setFirstChildStepRaw(int value) {
        this.writeFirstChildStep(value);
    }

    /**
     * Same scheme with bit 2. The position walk skips both value fields when they are present, so
     * their absent bits must match their stored bytes for the write to land on the right position.
     */
    private void writeFirstChildStep(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                target = pos;

                assert target < end;

                // oldlen is the size of the bytes now stored. It is what shrinkObject removes if 0
                // is written, and the base for the size difference otherwise.
                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocated()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // -3 is ~2, so only the FirstChildStep absent bit is cleared.
                data[start] &= -3;
            }

            if (value == 0) {
                data[start] |= 2;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    target = pos;
                }

                // For example, if FirstChildStep held a value packed into 2 bytes and the new
                // value packs into 4, the record is enlarged by 2 at target, and NextSiblingStep
                // and all later fields move up by 2.
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                packInt(data, target, value);
            }
        }
    }

    int getNextSiblingStep() {
        this.checkReadAuthority();
        return this.peekNextSiblingStep();
    }

    /**
     * Reads bit 1, the last of the four optional int fields. The three before it are skipped by
     * their own bits, so with all three absent the field starts at start + 2.
     */
    private int peekNextSiblingStep() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // NextSiblingStep comes after the other three int fields.
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                assert pos < end;

                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getNextSiblingStepRaw() {
        return this.peekNextSiblingStep();
    }

    private void setNextSiblingStep(int value) {
        this.checkWriteAuthority();
        this.writeNextSiblingStep(value);
    }

    private void setNextSiblingStepRaw(int value) {
        this.writeNextSiblingStep(value);
    }

    /**
     * Same scheme with bit 1. A resize here moves NumNextInStorage and every field after it, but
     * not the three int fields in front of it.
     */
    private void writeNextSiblingStep(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                target = pos;

                assert target < end;

                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocated()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // -2 is ~1, so only the NextSiblingStep absent bit is cleared.
                data[start] &= -2;
            }

            if (value == 0) {
                data[start] |= 1;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    target = pos;
                }

                // For example, writing a value that packs into 1 byte over one stored in 3 bytes
                // shrinks the record by 2 at target, and NumNextInStorage moves down by 2.
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                packInt(data, target, value);
            }
        }
    }

    /**
     * Returns the stored count, which can be 0, because this field has no absent bit.
     * checkReadAuthority runs before the record is read.
     */
    int getNumNextInStorage() {
        this.checkReadAuthority();
        return this.peekNumNextInStorage();
    }

    /**
     * NumNextInStorage is read unconditionally, after the four optional int fields.
     */
    private int peekNumNextInStorage() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // For example, with only FirstChildValue present and packed into 2 bytes,
            // NumNextInStorage starts at start + 4. The assertion checks that this position is
            // still inside the record.
            int pos = start;
            pos += headerSize(data, start);
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                pos += packedIntLen(data, pos);
            }

            assert pos < end;

            return unpackInt(data, pos);
        }
    }

    private int getNumNextInStorageRaw() {
        return this.peekNumNextInStorage();
    }

    /**
     * Package-visible write with the authority check. The Raw variant without the check is what
     * deserializeFields calls.
     */
    void setNumNextInStorage(int value) {
        this.checkWriteAuthority();
        this.writeNumNextInStorage(value);
    }

    private void setNumNextInStorageRaw(int value) {
        this.writeNumNextInStorage(value);
    }

    /**
     * Unlike the other int fields, 0 is stored as a value here and never becomes an absent bit.
     * Only a resize can happen.
     */
    private void writeNumNextInStorage(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int pos = start;

            pos += headerSize(data, start);
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                pos += packedIntLen(data, pos);
            }

            // The position is found by the same walk as in peekNumNextInStorage. No absent bit is
            // read or changed for this field.
            int target = pos;

            assert target < end;

            // The old size is read from the stored bytes, and the new size comes from the value
            // itself.
            int oldlen = packedIntLen(data, target);
            // For example, changing the count from a value that packs into 1 byte to one that
            // packs into 2 bytes enlarges the record by 1 at target. Type, the references,
            // Cardinality, URI and Localname then all move up by one byte.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, target, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                // The record may have moved during enlarge, so target is rebuilt from its distance
                // to the refreshed start.
                int relative = target - start;
                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = this.getForwardedOid();
                    }

                    slotpage = this.getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                target = start + relative;
            }

            // packInt fills exactly len bytes at target, which now has room for them whether the
            // record shrank, grew or kept its size.
            packInt(data, target, value);
        }
    }

    /**
     * Returns null when no link is stored, and otherwise a handle on the linked page and slot,
     * after the read-authority check.
     */
    PersistentPathSpec getLinkedObject() {
        this.checkReadAuthority();
        return this.peekLinkedObject();
    }

    /**
     * Returns null when bit 128 of the second byte is set. Otherwise it rebuilds the target from
     * the stored relative distance.
     */
    private PersistentPathSpec peekLinkedObject() {
        this.checkInterrupt();
        PersistentPathSpec result;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // Bit 128 of the second byte at start + 1 decides presence. The walk below then
            // reaches the link right after NumNextInStorage.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                int pos = start;

                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // NumNextInStorage has no absent bit and is always stepped over.
                pos += packedIntLen(data, pos);

                assert pos < end;

                long packed = unpackLong(data, pos);
                // getRelDiff undoes the getAbsDiff applied in writeLinkedObject and gives back the
                // page-and-slot difference, which can be negative.
                long diff = getRelDiff(packed);
                // The difference is added to this object's own page-and-slot, not to that of a
                // forwarded copy, because writeLinkedObject also took it from getPageAndSlot. For
                // example, a difference of -4 from a page-and-slot of 100 gives 96.
                long ps = this.getPageAndSlot() + diff;
                Page idpage = this.getPageFromPS(ps);
                int idslot = this.getSlotFromPS(ps);
                // forSlot only wraps the target slot, and nothing in the target record is read
                // here.
                result = PersistentPathSpec.forSlot(idpage, idslot);
                return result;
            } else {
                result = null;
                return result;
            }
        }
    }

    private PersistentPathSpec getLinkedObjectRaw() {
        return this.peekLinkedObject();
    }

    /**
     * Checks write authority and then stores the link. A null value removes it and gives its bytes
     * back to the record.
     */
    void setLinkedObject(PersistentPathSpec value) {
        this.checkWriteAuthority();
        this.writeLinkedObject(value);
    }

    private void setLinkedObjectRaw(PersistentPathSpec value) {
        this.writeLinkedObject(value);
    }

    /**
     * Stores the link as a packed long after NumNextInStorage. The presence test and the clearing
     * of bit 128 act on the second flag byte, and both the old and the new size are measured with
     * the long forms, packedLongLen(data, pos) and packedLongLen(packed).
     */
    private void writeLinkedObject(PersistentPathSpec value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            // Present means bit 128 is clear. The walk then steps over the four optional ints and
            // NumNextInStorage to reach the stored distance.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                target = pos;

                assert target < end;

                // The linked object is a packed long, so its old size is measured with
                // packedLongLen, not packedIntLen.
                oldlen = packedLongLen(data, target);
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // Bit 128 of the second byte marks the linked object absent. Clearing it here is
                // undone below when value is null.
                data[start + flagOffset(data, start)] &= -129;
            }

            if (value == null) {
                int pos = start;

                pos += flagOffset(data, start);
                // A null link sets the absent bit and removes the old packed long, if any.
                data[pos] |= 128;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }

            } else {
                // For example, a target at page-and-slot 205 and this object at 200 give 5, which
                // getAbsDiff turns into the stored form and peekLinkedObject turns back.
                long diff = value.getPageAndSlot() - this.getPageAndSlot();

                // A link has to name a different object. The stored form is getAbsDiff of the
                // page-and-slot difference, which peekLinkedObject turns back with getRelDiff.
                assert diff != 0L : diff;

                long packed = getAbsDiff(diff);
                // When the link was absent, its position is computed now, after bit 128 was
                // cleared. The walk never tests bit 128 itself, so the result is the same position
                // the present case would give.
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    target = pos;
                }

                // As with the int fields, the record is resized by the difference between the old
                // and new packed sizes.
                int len = packedLongLen(packed);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    // Here pos holds the distance from start to target, not a page position, so
                    // target can be rebuilt from the new start after the lookup below.
                    int pos = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + pos;
                }

                // packLong fills the len bytes reserved at target. Type and the later fields
                // already sit after them.
                packLong(data, target, packed);
            }
        }
    }

    /**
     * Returns 0 both for a Type of 0 and for an absent Type, because writeType and create never
     * store a 0.
     */
    int getType() {
        this.checkReadAuthority();
        return this.peekType();
    }

    /**
     * Reads bit 64 of the second byte and walks over the four optional ints, NumNextInStorage and,
     * if present, the linked object.
     */
    private int peekType() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // NumNextInStorage is skipped unconditionally, before the test for the link.
                pos += packedIntLen(data, pos);
                // Type follows the linked object, whose packed long is skipped only when present.
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                assert pos < end;

                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getTypeRaw() {
        return this.peekType();
    }

    private void setType(int value) {
        this.checkWriteAuthority();
        this.writeType(value);
    }

    private void setTypeRaw(int value) {
        this.writeType(value);
    }

    /**
     * Same scheme as the int writers, with the absent bit in the second byte. Type sits after the
     * linked object, so its position changes whenever a link is set or cleared, and the walk is
     * repeated on every write.
     */
    private void writeType(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            // Type is present unless bit 64 of the second byte is set.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                target = pos;

                assert target < end;

                // Type is a packed int, so packedIntLen gives its old size.
                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // -65 is ~64 and is applied to the second flag byte at start + 1, so only the Type
                // absent bit is cleared.
                data[start + flagOffset(data, start)] &= -65;
            }

            // Writing 0 marks Type absent, so a Type of 0 always reads back as 0 without stored
            // bytes.
            if (value == 0) {
                data[start + flagOffset(data, start)] |= 64;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    target = pos;
                }

                // For example, writing a Type that packs into 1 byte where none was stored
                // enlarges the record by 1 at target, and the secondary reference, Cardinality,
                // URI and Localname move up by one byte.
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                packInt(data, target, value);
            }
        }
    }

    /**
     * Returns a DefaultIndexEntry handle or null. The read-authority check runs before the record
     * is touched.
     */
    DefaultIndexEntry getSecondaryReference() {
        this.checkReadAuthority();
        return this.peekSecondaryReference();
    }

    /**
     * Returns null when bit 4 of the second byte is set. Otherwise the target is this object's
     * page-and-slot plus the stored distance.
     */
    private DefaultIndexEntry peekSecondaryReference() {
        this.checkInterrupt();
        DefaultIndexEntry result;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // Bit 4 of the second byte decides presence. The walk skips every field up to and
            // including Type, the last field before this one.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                // Type is skipped by its own bit. The secondary reference starts right after it,
                // or right after the link when Type is absent.
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                assert pos < end;

                // Decoded as in peekLinkedObject: getRelDiff of the packed value is added to this
                // object's page-and-slot.
                long packed = unpackLong(data, pos);
                long diff = getRelDiff(packed);
                long ps = this.getPageAndSlot() + diff;
                Page idpage = this.getPageFromPS(ps);
                int idslot = this.getSlotFromPS(ps);
                // wrap builds the handle from page and slot, and the target record is not read
                // here.
                result = DefaultIndexEntry.wrap(idpage, idslot);
                return result;
            } else {
                result = null;
                return result;
            }
        }
    }

    private DefaultIndexEntry getSecondaryReferenceRaw() {
        return this.peekSecondaryReference();
    }

    /**
     * Same scheme as writeLinkedObject, at the position after Type. Null marks the field absent
     * and removes its packed long.
     */
    private void writeSecondaryReference(DefaultIndexEntry value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            // Presence is bit 4 of the second byte. The walk ends at the first byte after Type.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                target = pos;

                assert target < end;

                // A packed long, so packedLongLen gives its old size.
                oldlen = packedLongLen(data, target);
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // Bit 4 of the second byte marks the secondary reference absent.
                data[start + flagOffset(data, start)] &= -5;
            }

            if (value == null) {
                int pos = start;

                pos += flagOffset(data, start);
                // Setting bit 4 marks the reference absent. When oldlen is nonzero, its packed
                // long is cut out, and Cardinality, URI and Localname move down.
                data[pos] |= 4;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }

            } else {
                // For example, an entry at page-and-slot 300 and this object at 310 give -10,
                // which getAbsDiff turns into the stored form and peekSecondaryReference turns
                // back.
                long diff = value.getPageAndSlot() - this.getPageAndSlot();

                // A secondary reference to this record itself is not allowed.
                assert diff != 0L : diff;

                long packed = getAbsDiff(diff);
                // For an absent reference the position is computed after bit 4 was cleared. The
                // walk does not test bit 4 itself, so clearing it first changes nothing here.
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    target = pos;
                }

                // The new size comes from the packed form. For example, going from absent to a
                // value that packs into 3 bytes enlarges the record by 3 at target.
                int len = packedLongLen(packed);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                // packLong fills the reserved bytes, which completes the write.
                packLong(data, target, packed);
            }
        }
    }

    /**
     * The only non-private writer for the secondary reference. create leaves the field absent, and
     * a call here enlarges the record at the position after Type.
     */
    void setSecondaryReference(DefaultIndexEntry value) {
        this.checkWriteAuthority();
        this.writeSecondaryReference(value);
    }

    private void setSecondaryReferenceRaw(DefaultIndexEntry value) {
        this.writeSecondaryReference(value);
    }

    /**
     * Returns 0 for an absent Cardinality, after the read-authority check.
     */
    int getCardinality() {
        this.checkReadAuthority();
        return this.peekCardinality();
    }

    /**
     * Reads bit 2 of the second byte and walks past every field from the ints through the
     * secondary reference.
     */
    private int peekCardinality() {
        this.checkInterrupt();
        int value;
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // The secondary reference sits between Type and Cardinality and is skipped as a
                // packed long.
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                assert pos < end;

                // Decoded like the other packed ints, from the position after the secondary
                // reference.
                value = unpackInt(data, pos);
                return value;
            } else {
                value = 0;
                return value;
            }
        }
    }

    private int getCardinalityRaw() {
        return this.peekCardinality();
    }

    private void setCardinality(int value) {
        this.checkWriteAuthority();
        this.writeCardinality(value);
    }

    private void setCardinalityRaw(int value) {
        this.writeCardinality(value);
    }

    /**
     * Same scheme as writeType, with bit 2 of the second byte. A resize here moves URI and
     * Localname, which come after Cardinality.
     */
    private void writeCardinality(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            int oldlen = 0;
            int target = 0;
            // Cardinality comes after the secondary reference and before the URI.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                target = pos;

                assert target < end;

                // Cardinality is a packed int, so packedIntLen gives its old size.
                oldlen = packedIntLen(data, target);
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // -3 is ~2, applied to the second flag byte, so only the Cardinality absent bit is
                // cleared.
                data[start + flagOffset(data, start)] &= -3;
            }

            // Writing 0 marks Cardinality absent.
            if (value == 0) {
                data[start + flagOffset(data, start)] |= 2;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    target = pos;
                }

                // For example, changing Cardinality from a value that packs into 2 bytes to one
                // that packs into 1 byte shrinks the record by 1 at target, and URI and Localname
                // move down by one byte.
                int len = packedIntLen(value);
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                packInt(data, target, value);
            }
        }
    }

    /**
     * Returns null for an absent URI, otherwise the inline text or the text loaded from a big
     * string.
     */
    String getURI() {
        this.checkReadAuthority();
        return this.peekURI();
    }

    private String peekURI() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // Bit 32 of the second byte decides presence. The walk passes every field up to and
            // including Cardinality.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                assert pos < end;

                // The URI is prefixed with its stored byte count. For a big string the count is 8,
                // the size of the id.
                int stringlength = unpackInt(data, pos);
                // packedIntLen(stringlength) gives the size of the prefix just read, so pos now
                // points at the first string byte. For example, a prefix packed into 1 byte
                // holding 10 gives string bytes from pos to pos + 10.
                pos += packedIntLen(stringlength);
                int stringend = pos + stringlength;

                // The stored length must not run past the record's end.
                assert pos <= end;
                assert stringend <= end;

                // a zero first byte marks the id of a separately stored big string
                if (data[pos] == 0 && stringend > pos) {
                    // An id is always 8 bytes. Any other length with a zero first byte breaks the
                    // layout.
                    assert stringend - pos == 8;

                    // getBigStringId reads the 8 bytes at pos as the id, and unpackBigString
                    // fetches the text through the session.
                    long stringId = getBigStringId(data, pos);
                    return unpackBigString(this.getSession(), stringId);
                }

                // decodeString reads exactly the bytes from pos up to stringend and never crosses
                // into Localname.
                return Page.decodeString(data, pos, stringend);
            } else {
                return null;
            }
        }
    }

    private String getURIRaw() {
        return this.peekURI();
    }

    /**
     * Rewrites the URI and its length prefix together. Moving between inline and big storage
     * creates, replaces or deletes the separately stored string.
     */
    private void writeURI(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // oldlen, target and wasBigString describe the current URI. They stay 0 when the URI
            // is absent, and the branches below test them against 0.
            int oldlen = 0;
            int target = 0;
            long wasBigString = 0L;
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                target = pos;

                assert target < end;

                // The prefix at target is the stored byte count, which is 8 for a big string.
                int stringlength = unpackInt(data, target);
                int stringlengthlength = packedIntLen(stringlength);
                int stringstart = target + stringlengthlength;
                // The old size counts the prefix plus the stored bytes. For a big string that is
                // prefix + 8.
                oldlen = stringlengthlength + stringlength;

                assert stringlength >= 0;
                assert stringstart <= end;

                // The old big-string id must be read here, before any shrink or enlarge rewrites
                // these bytes. It later decides whether the separately stored string is repacked
                // or deleted.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;

                    wasBigString = getBigStringId(data, stringstart);
                }
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // Bit 32 of the second byte marks the URI absent.
                data[start + flagOffset(data, start)] &= -33;
            }

            if (value == null) {
                // A null URI removes prefix and bytes. A big string stored before is not deleted
                // on this path.
                data[start + flagOffset(data, start)] |= 32;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    target = pos;
                }

                // len starts as the encoded byte count of the new value and is replaced by 8 when
                // the value has to be stored apart.
                int len = Page.encodedLength(value);
                boolean bigString = false;
                // A string longer than a third of the page is stored apart, and only an 8-byte id
                // is kept inline. For example, with a page size of 4096 any value over 1365
                // encoded bytes is stored this way, and its length prefix reads 8.
                if (len > this.getPageSize() / 3) {
                    bigString = true;
                    len = 8;// bigstring object id
                }

                int stringlength = len;
                int stringlengthlength = packedIntLen(stringlength);
                // len now counts the prefix plus the bytes, the same measure as oldlen. For
                // example, a 10-byte name whose length packs into one byte needs 11 bytes.
                len += stringlengthlength;
                // For example, replacing an inline 10-byte URI with a 1-byte prefix, so oldlen 11,
                // by a 4-byte one, so len 5, shrinks the record by 6 at target. Localname moves
                // down by 6 and keeps its bytes.
                if (len < oldlen) {
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                // The prefix is written first, and target then moves to the first string byte.
                packInt(data, target, stringlength);
                // target now points at the string bytes, where the id or the inline text is
                // written.
                target += stringlengthlength;
                if (bigString) {
                    // Both the old and the new value are big, and the length stays 8. So the id
                    // bytes already in the record stay valid and only the string stored behind
                    // that id is replaced.
                    if (wasBigString != 0L) {
                        repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                    } else {
                        // The old value was inline or absent, so a new big string is stored. Its
                        // id is written through a freshly fetched array rather than the cached
                        // data, as in create.
                        long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                        // setBigStringId writes the 8 id bytes into the space reserved for them by
                        // the resize.
                        setBigStringId(slotpage.getDataReadWrite(), target, stringId);
                    }
                } else {
                    // Going from big to inline: the separately stored string is deleted first. The
                    // array is then fetched again before the inline bytes are written over the
                    // former id.
                    if (wasBigString != 0L) {
                        deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                    }

                    // writeString fills the stringlength bytes after the prefix, the count that
                    // encodedLength measured for this value.
                    Page.writeString(data, target, value);
                }
            }
        }
    }

    /**
     * Checks write authority and then rewrites. setURIRaw skips the check and is used during
     * deserialization.
     */
    private void setURI(String value) {
        this.checkWriteAuthority();
        this.writeURI(value);
    }

    private void setURIRaw(String value) {
        this.writeURI(value);
    }

    /**
     * Returns null when bit 16 is set, otherwise the inline or big-string text.
     */
    String getLocalname() {
        this.checkReadAuthority();
        return this.peekLocalname();
    }

    private String peekLocalname() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // Bit 16 decides presence. Every field before Localname is walked, the URI included,
            // because Localname has no fixed position.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 16) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                    // The URI is stepped over as its length prefix plus the stored length. For a
                    // big string that is prefix + 8.
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                // the local name runs to the end of the object
                int stringend = end;

                // pos may equal end, which happens when Localname is present but empty.
                assert pos <= end;
                assert stringend <= end;

                // This is the same zero-byte test as for the URI. It relies on an inline encoded
                // string never beginning with a zero byte. A big string always occupies exactly
                // the 8 id bytes up to end.
                if (data[pos] == 0 && stringend > pos) {
                    assert stringend - pos == 8;

                    long stringId = getBigStringId(data, pos);
                    return unpackBigString(this.getSession(), stringId);
                }

                // The text runs from pos to the record's end, with no prefix involved.
                return Page.decodeString(data, pos, stringend);
            } else {
                return null;
            }
        }
    }

    private String getLocalnameRaw() {
        return this.peekLocalname();
    }

    /**
     * Rewrites Localname, the last field. Its size follows the record's end, so resizing the
     * record is how its length changes.
     */
    private void writeLocalname(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // As in writeURI, these stay 0 when Localname is absent, and the later branches test
            // them against 0.
            int oldlen = 0;
            int target = 0;
            long wasBigString = 0L;
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 16) == 0) {
                int pos = start;
                pos += headerSize(data, start);
                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                    pos += packedIntLen(data, pos);
                }

                pos += packedIntLen(data, pos);
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                    pos += packedIntLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                    pos += packedLongLen(data, pos);
                }

                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                    pos += packedIntLen(data, pos);
                }

                // The URI is stepped over as prefix plus stored length to reach Localname.
                if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                target = pos;
                // Localname has no length prefix. Its size is whatever lies between target and
                // end, which is why it has to stay the last field of the record.
                int stringlength = end - target;
                int stringstart = target;
                oldlen = stringlength;

                assert stringlength >= 0;
                assert stringstart <= end;

                // A nonzero length with a zero first byte is read as a big-string id. An empty
                // Localname has length 0 and is never taken for one.
                if (data[stringstart] == 0 && stringlength > 0) {
                    // An id is always 8 bytes long.
                    assert stringlength == 8 : stringlength;

                    wasBigString = getBigStringId(data, stringstart);
                }
            } else {
                if (this.isRelocatedSecondary()) {
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                }

                // Bit 16 of the second byte marks Localname absent.
                data[start + flagOffset(data, start)] &= -17;
            }

            if (value == null) {
                // A null Localname cuts everything from target to end. A big string stored before
                // is not deleted on this path.
                data[start + flagOffset(data, start)] |= 16;
                if (oldlen != 0) {
                    shrinkObject(data, slot, target, oldlen);
                }
            } else {
                if (target == 0) {
                    int pos = start;
                    pos += headerSize(data, start);
                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    pos += packedIntLen(data, pos);
                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                        pos += packedLongLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                        pos += packedIntLen(data, pos);
                    }

                    if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                        pos += packedIntLen(data, pos) + unpackInt(data, pos);
                    }

                    target = pos;
                }

                // The same one-third rule as in writeURI. A big Localname is stored apart and kept
                // as an 8-byte id.
                int len = Page.encodedLength(value);
                boolean bigString = false;
                if (len > this.getPageSize() / 3) {
                    bigString = true;
                    len = 8;// bigstring object id
                }

                // Unlike writeURI there is no prefix to add, so len is the byte count alone.
                // Resizing moves the record's end, and that end is what readers use as the
                // string's end.
                if (len < oldlen) {
                    // For example, shortening an inline name from 12 to 5 bytes cuts 7 bytes at
                    // target. The record's end moves down by 7, so the name then reads as 5 bytes.
                    shrinkObject(data, slot, target, oldlen - len);
                } else if (len > oldlen && enlarge(data, slot, target, len - oldlen)) {
                    int relative = target - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }

                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                        } else {
                            refps = this.getForwardedOid();
                        }

                        slotpage = this.getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = this.getSlotFromPS(refps);

                        assert slot < Page.readUnsignedShort(data, 27) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }

                    target = start + relative;
                }

                // No length is written: once the record has been resized, its end marks where the
                // name stops.
                if (bigString) {
                    if (wasBigString != 0L) {
                        // Old and new are both big: the id in the record stays, and only the
                        // stored text behind it is replaced.
                        repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                    } else {
                        // The old value was inline or absent, so a new big string is stored, and
                        // its id is written through a freshly fetched array, as in writeURI.
                        long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                        setBigStringId(slotpage.getDataReadWrite(), target, stringId);
                    }
                } else {
                    if (wasBigString != 0L) {
                        // The old big string is deleted before the inline text overwrites its id,
                        // and the array is fetched again afterwards.
                        deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                        data = slotpage.getDataReadWrite();
                    }

                    // The name fills the space from target up to the record's end, which the
                    // resize placed exactly len bytes after target.
                    Page.writeString(data, target, value);
                }
            }
        }
    }

    /**
     * Authority-checked write. The Raw variant is used by TailDeserializeStep.
     */
    private void setLocalname(String value) {
        this.checkWriteAuthority();
        this.writeLocalname(value);
    }

    private void setLocalnameRaw(String value) {
        this.writeLocalname(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        // Deletes the separately stored URI and Localname strings, if either is big, by walking to
        // their fields. The record bytes themselves are not changed.
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // The walk is the same as in peekURI and peekLocalname. It stops first at the URI to
            // check for an id and then continues to Localname.
            int pos = start + headerSize(data, start);
            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                pos += packedIntLen(data, pos);
            }

            pos += packedIntLen(data, pos);
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                pos += packedLongLen(data, pos);
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 64) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 2) == 0) {
                pos += packedIntLen(data, pos);
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                int stringstart = pos;

                assert pos < end;

                // The prefix gives the stored length. A length of 8 together with a zero first
                // byte marks an id.
                int stringlength = unpackInt(data, pos);
                stringstart += packedIntLen(stringlength);

                assert stringstart <= end;

                // A nonzero length with a zero first byte marks a big-string id. A zero length is
                // an empty inline URI.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;

                    long stringId = getBigStringId(data, stringstart);
                    // deleteBigString removes the separately stored text under the owner's page
                    // id. The 8 id bytes in the record are left as they are.
                    deleteBigString(this.getSession(), this.getOwnerId(), stringId);
                }
            }

            // pos is moved past the URI only after its big-string check, so that pos lands on
            // Localname.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 16) == 0) {
                int stringstart = pos;
                // Localname's length is end minus its start, so for a big name it is exactly 8.
                int stringlength = end - stringstart;

                assert stringstart <= end;

                // Localname's length is end minus its start. An empty Localname has length 0 and
                // is never taken for an id.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;

                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(this.getSession(), this.getOwnerId(), stringId);
                }
            }
        }
    }

    public PersistentPathSpec cloneToSession(Session session) {
        Page origPage = this.getPage();
        // The original page is synchronized before the other session fetches the same page id. The
        // clone is a handle on the same slot in that session's copy.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The same slot number is used in the other session's page, so the clone names the same
        // record and not a copy of its bytes.
        return forSlot(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Writes the two flag bytes and the packed int fields as raw bytes. The rest is handed to
        // frames, and the linked object is written as a nested object rather than as its stored
        // difference.
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else {
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1));
                } else {
                    refps = this.getForwardedOid();
                }

                slotpage = this.getPageFromPS(refps);
                data = slotpage.getDataReadOnly();
                slot = this.getSlotFromPS(refps);

                assert slot < Page.readUnsignedShort(data, 27) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            // pos starts at the first flag byte and advances past each byte written.
            int pos = start;
            // Both flag bytes go out first so the reader knows which fields follow.
            if (!PackedIndexNode.isFlagAbsent(data, start)) {
                // The flag bytes are written as stored, with all their bits, so deserializeFields
                // can rebuild the same presence pattern.
                int value = data[pos];
                serializer.writeByte((byte) value);
                pos++;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, start)) {
                int value = data[pos];
                serializer.writeByte((byte) value);
                pos++;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 8) == 0) {
                assert pos < end;

                // packedIntLen(data, pos) gives the size of the stored packed int, and exactly
                // those bytes are copied.
                int len = packedIntLen(data, pos);
                // Raw packed bytes are copied. deserializeFields reads each of these fields back
                // with readInt, so both sides must agree on the packed form.
                serializer.writeBytes(data, pos, len);
                pos += len;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 4) == 0) {
                assert pos < end;

                int len = packedIntLen(data, pos);
                serializer.writeBytes(data, pos, len);
                pos += len;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 2) == 0) {
                assert pos < end;

                int len = packedIntLen(data, pos);
                serializer.writeBytes(data, pos, len);
                pos += len;
            }

            if (!PackedIndexNode.isFlagAbsent(data, start) && (data[start] & 1) == 0) {
                assert pos < end;

                int len = packedIntLen(data, pos);
                serializer.writeBytes(data, pos, len);
                pos += len;
            }

            // After the optional ints pos must still be inside the record, because
            // NumNextInStorage is always present.
            assert pos < end;

            // NumNextInStorage is always written, since it has no absent bit.
            int len = packedIntLen(data, pos);
            serializer.writeBytes(data, pos, len);
            pos += len;
            // The stored relative distance is not copied. The linked object is rebuilt from it and
            // serialized as an object of its own.
            if (!PackedIndexNode.isSecondFlagAbsent(data, start) && (data[start + flagOffset(data, start)] & 128) == 0) {
                // pos is moved past the packed long, so TypeSerializeFrame resumes at Type.
                long packed = unpackLong(data, pos);
                pos += packedLongLen(packed);
                long diff = getRelDiff(packed);
                long id = this.getPageAndSlot() + diff;
                Page idpage = this.getPageFromPS(id);
                int idslot = this.getSlotFromPS(id);
                // The link is written as the object it names. On the receiving side it is read
                // back through an ObjectDeserializeStep.
                PersistentPathSpec value = PersistentPathSpec.forSlot(idpage, idslot);
                // The object step is built with the frame as its successor, so the linked object
                // is written before Type and the later fields. The frame resumes at pos.
                stack = new TypeSerializeFrame(slotpage, start, end, pos, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                // Without a link only the frame is pushed, and serialization continues with Type.
                stack = new TypeSerializeFrame(slotpage, start, end, pos, stack);
            }

            // The returned stack runs from the top, so a pushed object step comes before the
            // frame.
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // flags keeps both header bytes. bytepos holds the index of each byte within flags, 0 and
        // 1, and travels with flags into the later steps.
        byte[] flags = new byte[2];
        int[] bytepos = new int[2];
        byte b1 = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = b1;
        byte b2 = deserializer.readByte();
        bytepos[1] = 1;
        flags[1] = b2;
        // The deserializer's session, not the source session, owns the new record.
        Session session = deserializer.getSession();

        // reserve one byte per present field; the setters below grow the object as needed
        int len = 2;
        // This reserves one byte per present field. For example, with every field present: 2 flag
        // bytes + 4 ints + NumNextInStorage + linked, Type, secondary, Cardinality and URI = 12
        // bytes. Localname gets none; its bytes come from its setter.
        if ((flags[bytepos[0]] & 8) == 0) {
            len++;
        }

        if ((flags[bytepos[0]] & 4) == 0) {
            len++;
        }

        if ((flags[bytepos[0]] & 2) == 0) {
            len++;
        }

        if ((flags[bytepos[0]] & 1) == 0) {
            len++;
        }

        // One byte for NumNextInStorage, which has no absent bit.
        len++;
        if ((flags[bytepos[1]] & 128) == 0) {
            len++;
        }

        if ((flags[bytepos[1]] & 64) == 0) {
            len++;
        }

        if ((flags[bytepos[1]] & 4) == 0) {
            len++;
        }

        if ((flags[bytepos[1]] & 2) == 0) {
            len++;
        }

        if ((flags[bytepos[1]] & 32) == 0) {
            len++;
        }

        // The new record is placed near the deserializer's current owner.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // start is the first byte of the reserved space, and the flags are written there.
        int start = Page.readUnsignedShort(data, offset);

        for (int i = 0; i < 2; i++) {
            // The flags are written before any setter runs, because each setter decides from them
            // whether its field is present and where the earlier fields end.
            data[start + i] = flags[i];
        }

        // This binds the node to the new slot. All Raw setters locate the record through it.
        this.setPageAndSlot(page, slot);
        // Fields are set strictly in layout order, because each setter finds its target by parsing
        // the fields already written before it. The Raw setters skip the write-authority check.
        if ((flags[bytepos[0]] & 8) == 0) {
            // readInt returns the value, and setFirstChildValueRaw stores it at start + 2, the
            // position of the first field.
            int value = deserializer.readInt();
            this.setFirstChildValueRaw(value);
        }

        if ((flags[bytepos[0]] & 4) == 0) {
            int value = deserializer.readInt();
            this.setNextSiblingValueRaw(value);
        }

        if ((flags[bytepos[0]] & 2) == 0) {
            int value = deserializer.readInt();
            this.setFirstChildStepRaw(value);
        }

        if ((flags[bytepos[0]] & 1) == 0) {
            int value = deserializer.readInt();
            this.setNextSiblingStepRaw(value);
        }

        // NumNextInStorage is always read, matching serializeFields, which always writes it.
        int value = deserializer.readInt();
        this.setNumNextInStorageRaw(value);
        // A leading byte of -128 means no linked object. Any other value is passed as the type to
        // forTypedSlot, and that handle goes to the ObjectDeserializeStep pushed on top.
        if ((flags[bytepos[1]] & 128) == 0) {
            // readByte gives the leading byte of the linked object's entry as a signed value.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new TypeDeserializeStep(null, flags, bytepos, stack);
            } else {
                // The type byte read from the stream selects the handle. Its page and slot start
                // as null and 0.
                PersistentPathSpec linked = PersistentPathSpec.forTypedSlot(null, 0, type);
                stack = new TypeDeserializeStep(linked, flags, bytepos, stack);
                stack = new ObjectDeserializeStep(linked, stack);
            }
        } else {
            // The flags mark no link, so nothing is read for it and the next step goes straight to
            // Type.
            stack = new TypeDeserializeStep(null, flags, bytepos, stack);
        }

        // The nested object step comes first. TypeDeserializeStep then stores the link and goes on
        // with Type and the secondary reference, and TailDeserializeStep finishes the record.
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The Raw getters are used, so no read-authority check is made while references are
        // collected. Either reference may be null when its absent bit is set.
        PersistentPathSpec linked = this.getLinkedObjectRaw();
        this.addReference(seen, objectsToProcess, linked);
        DefaultIndexEntry secondary = this.getSecondaryReferenceRaw();
        this.addReference(seen, objectsToProcess, secondary);
        // addNonXodObjectReferences runs after both stored references have been passed to
        // addReference.
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Clones via cloneToSession: the same page id and slot, seen through the given session.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return this.cloneToSession(session);
    }

    /**
     * Last stage of deserialization. It stores the secondary reference, then Cardinality, URI and
     * Localname in layout order, and finally runs the post-processing.
     */
    private class TailDeserializeStep extends DeserializeStep {
        /**
         * Null when the secondary reference is absent or when its leading byte was -128.
         */
        private final DefaultIndexEntry secondaryValue;
        /**
         * The two flag bytes read by deserializeFields, passed unchanged through both steps.
         */
        private final byte[] flags;
        /**
         * Indexes of the first and second flag byte within flags.
         */
        private final int[] bytePositions;

        TailDeserializeStep(DefaultIndexEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.secondaryValue = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The secondary reference is stored before Cardinality so that Cardinality's setter
            // finds it already in place.
            if (this.secondaryValue != null) {
                PackedIndexNode.this.setSecondaryReferenceRaw(this.secondaryValue);
            }

            // Each field is read only when its absent bit is clear, matching what the frames
            // wrote.
            if ((this.flags[this.bytePositions[1]] & 2) == 0) {
                // Read only when bit 2 of the second byte is clear, in the order
                // TailSerializeFrame wrote the fields.
                int value = deserializer.readInt();
                PackedIndexNode.this.setCardinalityRaw(value);
            }

            if ((this.flags[this.bytePositions[1]] & 32) == 0) {
                // readString gives the full text, and setURIRaw applies the one-third rule of this
                // record's page size to choose inline or big storage.
                String value = deserializer.readString();
                PackedIndexNode.this.setURIRaw(value);
            }

            if ((this.flags[this.bytePositions[1]] & 16) == 0) {
                // Localname is read last, and setLocalnameRaw sizes the record's end to fit it.
                String value = deserializer.readString();
                PackedIndexNode.this.setLocalnameRaw(value);
            }

            // Post-processing runs only after every field has been written.
            PackedIndexNode.this.deserializePostProcess(deserializer);
            // The step beneath this one carries on with the deserialization.
            return stack;
        }
    }

    /**
     * Second stage of deserialization. It stores the linked object once that has been read, reads
     * Type, and then reads the secondary reference the same way as the link: a -128 byte means
     * none.
     */
    private class TypeDeserializeStep extends DeserializeStep {
        /**
         * Holds the link handle until its object step has run. It is null when no link is stored.
         */
        private final PersistentPathSpec linkedValue;
        private final byte[] flags;
        private final int[] bytePositions;

        TypeDeserializeStep(PersistentPathSpec value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.linkedValue = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The link is stored only now, after its object step has run. Before that the handle
            // was not yet bound.
            if (this.linkedValue != null) {
                PackedIndexNode.this.setLinkedObjectRaw(this.linkedValue);
            }

            // Type is stored before the secondary reference is read, which keeps the fields in
            // layout order.
            if ((this.flags[this.bytePositions[1]] & 64) == 0) {
                // Read only when bit 64 is clear, matching TypeSerializeFrame.
                int value = deserializer.readInt();
                PackedIndexNode.this.setTypeRaw(value);
            }

            // As with the linked object, a leading -128 byte means no secondary reference.
            if ((this.flags[this.bytePositions[1]] & 4) == 0) {
                // The leading byte of the secondary reference entry, read as a signed value.
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new TailDeserializeStep(null, this.flags, this.bytePositions, stack);
                } else {
                    // wrapTyped gets a null page and slot 0. The ObjectDeserializeStep pushed on
                    // top of the tail step binds the handle before TailDeserializeStep stores it.
                    DefaultIndexEntry value = DefaultIndexEntry.wrapTyped(null, 0, type);
                    stack = new TailDeserializeStep(value, this.flags, this.bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // The flags mark no reference, so nothing is read and the tail step follows
                // directly.
                stack = new TailDeserializeStep(null, this.flags, this.bytePositions, stack);
            }

            return stack;
        }
    }

    /**
     * Last serialization frame. It writes Cardinality as raw packed bytes, then URI and Localname
     * as string bytes, expanding a big string from its id instead of writing the id.
     */
    private class TailSerializeFrame extends PageSlotBase {
        /**
         * Built with the position where TypeSerializeFrame stopped. freeSlots serves below as the
         * running read position.
         */
        TailSerializeFrame(Page slotpage, int start, int end, int pos, SerialFrame next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The page data is read when the frame runs, not when it was built.
            byte[] data = this.slotPage.getDataReadOnly();
            // Cardinality is copied as raw packed bytes, as in serializeFields.
            if (!PackedIndexNode.isSecondFlagAbsent(data, this.start) && (data[this.start + PackedIndexNode.flagOffset(data, this.start)] & 2) == 0) {
                assert this.freeSlots < this.end;

                // The stored packed bytes of Cardinality are copied unchanged.
                int len = PackedIndexNode.packedIntLen(data, this.freeSlots);
                serializer.writeBytes(data, this.freeSlots, len);
                this.freeSlots += len;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, this.start) && (data[this.start + PackedIndexNode.flagOffset(data, this.start)] & 32) == 0) {
                assert this.freeSlots < this.end;

                // The prefix gives the stored length, and freeSlots then moves past the prefix to
                // the string bytes.
                int len = StoredObject.unpackInt(data, this.freeSlots);
                this.freeSlots += StoredObject.packedIntLen(len);

                assert this.freeSlots <= this.end;

                // A zero first byte with a nonzero length marks an 8-byte big-string id. The whole
                // stored string is written in its place.
                if (data[this.freeSlots] == 0 && len > 0) {
                    assert len == 8;

                    long stringId = PackedIndexNode.getBigStringId(data, this.freeSlots);
                    // serializeBigString writes the separately stored text through the session, so
                    // the receiver gets the text and not the id.
                    PackedIndexNode.serializeBigString(serializer, PackedIndexNode.this.getSession(), stringId);
                } else {
                    // writeUtf8Bytes copies the inline bytes as they are.
                    serializer.writeUtf8Bytes(data, this.freeSlots, len);
                }

                // The position moves past the stored bytes (8 for a big string), not past the
                // expanded text.
                this.freeSlots += len;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, this.start) && (data[this.start + PackedIndexNode.flagOffset(data, this.start)] & 16) == 0) {
                // Localname runs from the current position to end.
                int len = this.end - this.freeSlots;

                assert this.freeSlots <= this.end;

                if (data[this.freeSlots] == 0 && len > 0) {
                    assert len == 8;

                    long stringId = PackedIndexNode.getBigStringId(data, this.freeSlots);
                    PackedIndexNode.serializeBigString(serializer, PackedIndexNode.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, this.freeSlots, len);
                }

                this.freeSlots += len;
            }

            // serializePostProcess runs only after every field has been written.
            PackedIndexNode.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Middle serialization frame. It writes Type as raw packed bytes, then the secondary reference
     * as a nested object, followed by a TailSerializeFrame for the remaining fields.
     */
    private class TypeSerializeFrame extends PageSlotBase {
        /**
         * Built by serializeFields with the position just past the linked object, or past
         * NumNextInStorage when there is no link.
         */
        TypeSerializeFrame(Page slotpage, int start, int end, int pos, SerialFrame next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The page data is read fresh when the frame runs.
            byte[] data = this.slotPage.getDataReadOnly();
            // Type is copied as raw packed bytes.
            if (!PackedIndexNode.isSecondFlagAbsent(data, this.start) && (data[this.start + PackedIndexNode.flagOffset(data, this.start)] & 64) == 0) {
                assert this.freeSlots < this.end;

                int len = PackedIndexNode.packedIntLen(data, this.freeSlots);
                serializer.writeBytes(data, this.freeSlots, len);
                this.freeSlots += len;
            }

            if (!PackedIndexNode.isSecondFlagAbsent(data, this.start) && (data[this.start + PackedIndexNode.flagOffset(data, this.start)] & 4) == 0) {
                // The position moves past the stored distance, which is not itself written out.
                long packed = StoredObject.unpackLong(data, this.freeSlots);
                this.freeSlots += StoredObject.packedLongLen(packed);
                long diff = PackedIndexNode.getRelDiff(packed);
                long id = PackedIndexNode.this.getPageAndSlot() + diff;
                Page idpage = PackedIndexNode.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                // wrap builds a handle on the target's page and slot for the nested object step.
                DefaultIndexEntry value = DefaultIndexEntry.wrap(idpage, idslot);
                // As in serializeFields, the object step is chained in front of the tail frame, so
                // the secondary reference is written before Cardinality.
                stack = new TailSerializeFrame(this.slotPage, this.start, this.end, this.freeSlots, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                // With no secondary reference, only the tail frame follows.
                stack = new TailSerializeFrame(this.slotPage, this.start, this.end, this.freeSlots, stack);
            }

            return stack;
        }
    }
}
