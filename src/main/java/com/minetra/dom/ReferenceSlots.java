/*
 * Stores a record of one flag byte, up to three relative object references and a packed int count
 * in a page slot, and reads, rewrites, serializes and loads that record. Each accessor first finds
 * the record through the slot table and, when the flag byte holds a forwarding marker, follows it
 * to the record's current page and slot. Fields are laid out as first, second and third reference,
 * then the count, and a null reference takes no bytes, so each accessor skips the earlier stored
 * fields to reach its own. Writers resize the record in place and find it again after an enlarge
 * that moves it. Serializing and loading run as chains of steps, one per field, with the step for
 * each referenced object pushed on top of the step for the next field.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ReferenceDeserializeStep;
import com.minetra.core.ReferenceSerializeStep;
import com.minetra.core.SerializeStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/** Base class for DOM objects whose slot stores up to three
 * references to other objects. Each of these references can
 * be null. Also an int 'refCount' is stored. */
abstract class ReferenceSlots extends StoredObject {

    /**
     * Passes the page and slot to StoredObject; the accessors below read them back through
     * getPage() and getSlot().
     */
    ReferenceSlots(Page fromPage, int slot) {
        super(fromPage, slot);
    }

    /**
     * Each read accessor returns its decoded reference through this factory, wrapping the target's
     * page and slot.
     */
    public static ReferenceSlotsImpl ofSlot(Page page, int slot) {
        return new ReferenceSlotsImpl(page, slot);
    }

    /**
     * The loaders call this with a null page and slot 0 to build the placeholder that is handed to
     * a ReferenceDeserializeStep.
     */
    public static ReferenceSlotsImpl ofSlotTyped(Page page, int slot, int objectType) {
        return new ReferenceSlotsImpl(page, slot);
    }

    /**
     * Creates a record in or near the element's page with all three references marked null;
     * callers then fill fields through the setters.
     */
    public static ReferenceSlotsImpl allocate(DomNode elem) {
        Session session = elem.getSession();
        // allocateObject returns one long that encodes both page and slot; getPageFromPS and
        // getSlotFromPS split it apart.
        long ps = allocateObject(session, elem.getPageid(), 2);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot table entry at offset holds the start of the record's bytes, and the flag byte
        // is written there.
        int start = Page.readUnsignedShort(data, offset);
        // Worked value: 0x0f with 0x40, 0x20 and 0x10 added gives 0x7f, which is 127 as a signed
        // byte, so it is never read as a forwarding marker, since readers treat only values of
        // -127 or less as one.
        data[start] = 0xf;
        data[start] |= 0x40; // firstRef is null
        data[start] |= 0x20; // secondRef is null
        data[start] |= 0x10; // thirdRef is null
        return new ReferenceSlotsImpl(page, slot);
    }

    // Returns the owner of this object.
    DomNode getOwnerElement() {
        // The owner is found through getOwnerId(); the returned node wraps slot 0 of the owner's
        // page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomNode.newDomNode(page, 0);
    }

    private static int nullHeaderLen(byte[] data, int start) {
        return 0;
    }

    /**
     * Reports false for every record, so each accessor goes on to test the individual null bits in
     * the flag byte.
     */
    private static boolean isAbsent(byte[] data, int start) {
        return false;
    }

    /**
     * When this reports true, the writers read the record location again before changing a null
     * bit; here it reports false.
     */
    private boolean hasExtra() {
        return false;
    }

    /**
     * The record begins with a single flag byte, so the first stored field starts at start + 1.
     */
    private static int headerLen(byte[] data, int start) {
        return 1;
    }

    // Gets the first reference
    private ReferenceSlotsImpl readFirstRef() {
        // Finds the record, follows a forwarding marker if present, and returns null when bit 0x40
        // of the flag byte is set; otherwise it decodes the packed long right after the flag byte
        // as a distance from this object.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        // getOffset gives the slot table position; the record's start is stored there and its end
        // two bytes before it.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A record whose end is not past its start has no bytes, which is reported as error 104
        // naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            // As a signed byte only -128 and -127 pass the test above: -128 means a packed long
            // follows the flag byte holding the distance to the record's new place, decoded with
            // getRelDiff and added to this object's page-and-slot value, while -127 takes the new
            // place from getForwardedOid().
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot number is checked against an unsigned short in the target page's header;
            // the check runs only with assertions enabled.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // A set 0x40 bit means the first reference is null, and no bytes are stored for it.
        if (isAbsent(data, start) || (data[start] & 0x40) != 0) {
            return null;
        }
        int cursor = start;
        cursor += headerLen(data, start);
        assert cursor < end;

        // Distances are taken from this object's own page-and-slot value, not from the forwarded
        // location. Example: with this object at 1000 and the target at 1003, the field holds
        // getAbsDiff(3), and reading it gives 1000 + 3.
        long v = unpackLong(data, cursor);
        long diff = getRelDiff(v);
        long id = getPageAndSlot() + diff; // relative to objectstart
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ofSlot(idpage, idslot);
    }

    /**
     * Checks read authority first; peekFirstRef is the form without that check.
     */
    ReferenceSlotsImpl getFirstRef() {
        checkReadAuthority();
        return readFirstRef();
    }

    /**
     * Reads without the authority check; addAllReferences uses it when collecting references.
     */
    private ReferenceSlotsImpl peekFirstRef() {
        return readFirstRef();
    }

    // Sets the first reference
    private void writeFirstRef(ReferenceSlotsImpl value) {
        // Rewrites the first field in place: finds the record, measures the old field, updates bit
        // 0x40, then shrinks or enlarges the record by the length difference before packing the
        // new value.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        // oldLen and fieldPos stay 0 when no field is stored yet; both decide the resize below.
        int cursor, oldLen = 0, fieldPos = 0;
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            fieldPos = cursor;
            assert fieldPos < end;

            // Length of the packed long now stored, which sets how many bytes are removed or
            // added.
            oldLen = packedLongLen(data, fieldPos);
        }
        else {
            // No field is stored yet; when hasExtra() reports true the record location is read
            // again before the bit is changed.
            if (hasExtra()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
            // Clearing the bit first lets the null branch below set it again; if the reference was
            // already null this leaves the flag byte as it was, and with oldLen 0 nothing is
            // resized.
            data[start] &= ~0x40; // mark reference as present
        }
        // Setting null marks the bit and removes exactly the old field's bytes, so the later
        // fields then start where it began.
        if (value == null) {
            cursor = start;
            data[cursor] |= 0x40;
            if (oldLen != 0) {
                shrinkObject(data, slot, fieldPos, oldLen);
            }
            return;
        }

        // The stored value is the distance from this object to the target, encoded with
        // getAbsDiff; a reference to the object itself would give 0, which the assertion rejects
        // when assertions are on.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        long v = getAbsDiff(diff);

        // fieldPos is still 0 only when no field existed, so the new field goes right after the
        // flag byte, ahead of any later fields.
        if (fieldPos == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            fieldPos = cursor;
        }

        // The record is resized by the difference in packed lengths: an old 2-byte value replaced
        // by a 1-byte value shrinks it by 1 at fieldPos, and a field that did not exist grows it
        // by the full new length.
        int len = packedLongLen(v);
        if (len < oldLen) {
            shrinkObject(data, slot, fieldPos, oldLen - len);
        }
        else if (len > oldLen) {
            // enlarge returns true when the record had to move; the field's distance from the
            // record start stays the same, so it is taken before the move and added to the new
            // start after data, slot and start are read again.
            if (enlarge(data, slot, fieldPos, len - oldLen)) {
                // enlarge changed page, slot etc.
                int relative = (fieldPos - start);
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

                fieldPos = start + relative;
            }
        }

        // The value is packed only after the resize, so it fills exactly the room made for it.
        packLong(data, fieldPos, v);
    }

    /**
     * Checks write authority before changing the field; the loaders use storeFirstRef, which skips
     * that check.
     */
    void setFirstRef(ReferenceSlotsImpl value) {
        checkWriteAuthority();
        writeFirstRef(value);
    }

    /**
     * Writes without the authority check, for filling a record loaded from a stream.
     */
    private void storeFirstRef(ReferenceSlotsImpl value) {
        writeFirstRef(value);
    }

    // Gets the second reference
    private ReferenceSlotsImpl readSecondRef() {
        // Same steps as readFirstRef for bit 0x20; a stored first field is skipped by its packed
        // length to reach this one.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        if (isAbsent(data, start) || (data[start] & 0x20) != 0) {
            return null;
        }
        int cursor = start;
        cursor += headerLen(data, start);
        // The first field is skipped only when it is stored, since a null first reference takes no
        // bytes.
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert cursor < end;

        long v = unpackLong(data, cursor);
        long diff = getRelDiff(v);
        long id = getPageAndSlot() + diff; // relative to objectstart
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ofSlot(idpage, idslot);
    }

    /**
     * Checks read authority first; peekSecondRef reads without it.
     */
    ReferenceSlotsImpl getSecondRef() {
        checkReadAuthority();
        return readSecondRef();
    }

    private ReferenceSlotsImpl peekSecondRef() {
        return readSecondRef();
    }

    // Sets the second reference
    private void writeSecondRef(ReferenceSlotsImpl value) {
        Page slotpage;
        byte[] data;
        int offset, start, end, slot;
        // Same steps as writeFirstRef using bit 0x20; the field position is found by skipping the
        // flag byte and any stored first field.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        int cursor, oldLen = 0, fieldPos = 0;
        if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            // Example: with the first reference stored as a 2-byte packed long, this field starts
            // at start + 3.
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            fieldPos = cursor;
            assert fieldPos < end;

            oldLen = packedLongLen(data, fieldPos);
        }
        else {
            if (hasExtra()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
            // As in writeFirstRef, the bit is cleared here and set again below if the new value is
            // null.
            data[start] &= ~0x20; // mark reference as present
        }
        if (value == null) {
            cursor = start;
            data[cursor] |= 0x20;
            if (oldLen != 0) {
                shrinkObject(data, slot, fieldPos, oldLen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        long v = getAbsDiff(diff);

        // No second field existed, so its position is worked out now, after the flag byte and any
        // stored first field.
        if (fieldPos == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            fieldPos = cursor;
        }

        int len = packedLongLen(v);
        if (len < oldLen) {
            shrinkObject(data, slot, fieldPos, oldLen - len);
        }
        else if (len > oldLen) {
            // Same handling as in writeFirstRef: the field keeps its distance from the record
            // start across the move.
            if (enlarge(data, slot, fieldPos, len - oldLen)) {
                // enlarge changed page, slot etc.
                int relative = (fieldPos - start);
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

                fieldPos = start + relative;
            }
        }

        packLong(data, fieldPos, v);
    }

    /**
     * Checks write authority first; storeSecondRef is the unchecked form used by the loaders.
     */
    void setSecondRef(ReferenceSlotsImpl value) {
        checkWriteAuthority();
        writeSecondRef(value);
    }

    private void storeSecondRef(ReferenceSlotsImpl value) {
        writeSecondRef(value);
    }

    // Gets the third reference
    private ReferenceSlotsImpl readThirdRef() {
        // Returns null when bit 0x10 is set; otherwise skips the flag byte and the stored first
        // and second fields to decode the third.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        if (isAbsent(data, start) || (data[start] & 0x10) != 0) {
            return null;
        }
        int cursor = start;
        cursor += headerLen(data, start);
        // Example: with the first reference stored and the second null, the cursor moves past the
        // first field's length and moves no further for the second.
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        assert cursor < end;

        long v = unpackLong(data, cursor);
        long diff = getRelDiff(v);
        long id = getPageAndSlot() + diff; // relative to objectstart
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ofSlot(idpage, idslot);
    }

    /**
     * Checks read authority first; peekThirdRef reads without it.
     */
    ReferenceSlotsImpl getThirdRef() {
        checkReadAuthority();
        return readThirdRef();
    }

    private ReferenceSlotsImpl peekThirdRef() {
        return readThirdRef();
    }

    // Sets the third reference
    private void writeThirdRef(ReferenceSlotsImpl value) {
        Page slotpage;
        byte[] data;
        int offset, start, end, slot;
        // Same pattern as the other writers with bit 0x10; both earlier fields are skipped when
        // stored to find this one.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        int cursor, oldLen = 0, fieldPos = 0;
        if (!isAbsent(data, start) && (data[start] & 0x10) == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            fieldPos = cursor;
            assert fieldPos < end;

            oldLen = packedLongLen(data, fieldPos);
        }
        else {
            if (hasExtra()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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
            // Bit 0x10 is cleared here and set again below when the new value is null, which
            // leaves a null reference unchanged.
            data[start] &= ~0x10; // mark reference as present
        }
        if (value == null) {
            cursor = start;
            data[cursor] |= 0x10;
            if (oldLen != 0) {
                shrinkObject(data, slot, fieldPos, oldLen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        long v = getAbsDiff(diff);

        // A new third field goes after every stored earlier field, at the end of the references
        // and before the count.
        if (fieldPos == 0) {
            cursor = start;
            cursor += headerLen(data, start);
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            fieldPos = cursor;
        }

        int len = packedLongLen(v);
        if (len < oldLen) {
            shrinkObject(data, slot, fieldPos, oldLen - len);
        }
        else if (len > oldLen) {
            // Same handling as the other writers: the field keeps its distance from the record
            // start across the move.
            if (enlarge(data, slot, fieldPos, len - oldLen)) {
                // enlarge changed page, slot etc.
                int relative = (fieldPos - start);
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

                fieldPos = start + relative;
            }
        }

        packLong(data, fieldPos, v);
    }

    /**
     * Checks write authority first; storeThirdRef is the unchecked form used by ThirdRefLoader.
     */
    void setThirdRef(ReferenceSlotsImpl value) {
        checkWriteAuthority();
        writeThirdRef(value);
    }

    private void storeThirdRef(ReferenceSlotsImpl value) {
        writeThirdRef(value);
    }

    // Gets the reference count
    private int readRefCount() {
        // The count follows the reference fields, so each stored reference is skipped by its
        // packed length and the int is unpacked from the remaining position.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        int cursor = start;
        cursor += headerLen(data, start);
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        // Example: flags 0x7f mark all three references null, so nothing is skipped and the count
        // sits at start + 1, right after the flag byte.
        if (!isAbsent(data, start) && (data[start] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        assert cursor < end;

        return unpackInt(data, cursor);
    }

    /**
     * Checks read authority first; peekRefCount reads without it.
     */
    int getRefCount() {
        checkReadAuthority();
        return readRefCount();
    }

    private int peekRefCount() {
        return readRefCount();
    }

    // Sets the reference count
    private void writeRefCount(int value) {
        Page slotpage;
        byte[] data;
        int offset, start, end, slot;
        // Finds the count after the stored references and resizes the record when the new value
        // packs to a different number of bytes; the count has no null bit, so it is rewritten in
        // place each time.
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        int cursor = start;
        cursor += headerLen(data, start);
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isAbsent(data, start) && (data[start] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }

        int fieldPos = cursor;
        assert fieldPos < end;

        // The old and new packed lengths decide the resize; if the old packing takes 1 byte and
        // the new one 2, the record grows by 1 at fieldPos.
        int oldLen = packedIntLen(data, fieldPos);
        int len = packedIntLen(value);
        if (len < oldLen) {
            shrinkObject(data, slot, fieldPos, oldLen - len);
        }
        else if (len > oldLen) {
            // Same handling as the reference writers: the count keeps its distance from the record
            // start across the move.
            if (enlarge(data, slot, fieldPos, len - oldLen)) {
                // enlarge changed page, slot etc.
                int relative = (fieldPos - start);
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

                fieldPos = start + relative;
            }
        }

        // The int is packed only after the record has its new size.
        packInt(data, fieldPos, value);
    }

    /**
     * Checks write authority first; storeRefCount is the unchecked form used by ThirdRefLoader.
     */
    void setRefCount(int value) {
        checkWriteAuthority();
        writeRefCount(value);
    }

    private void storeRefCount(int value) {
        writeRefCount(value);
    }

    /**
     * Flushes this object's page before the other session loads the page with the same id, and
     * returns a wrapper for the same slot number in that session.
     */
    public ReferenceSlotsImpl cloneIn(Session newsession) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = newsession.getPage(origPage.getPageId());
        return ofSlot(clonePage, getSlot());
    }

    // ReferenceSlots support methods
    @Override
    protected SerializeStep serializeFields(DataStreamWriter serializer, SerializeStep stack) throws IOException {
        // Writes the flag byte directly and builds the first link of the serialization chain;
        // later fields are written by the pushed steps, each starting at the position its
        // predecessor left in freeSlots.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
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

        int cursor = start;
        // The flag byte is copied as stored, so the reader gets the same null bits that decide
        // which fields follow.
        if (!isAbsent(data, start)) {
            int value = data[cursor];
            serializer.writeByte((byte)value);
            cursor++;
        }
        // For a stored first reference the target is decoded and its ReferenceSerializeStep is
        // pushed above the step for the second field, so it sits on top of the returned stack.
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            long v = unpackLong(data, cursor);
            // cursor is moved past this field before being handed on, so the next step starts at
            // the second field.
            cursor += packedLongLen(v);
            long diff = getRelDiff(v);
            long id = getPageAndSlot() + diff; // relative to objectstart
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ReferenceSlotsImpl value = ofSlot(idpage, idslot);
            stack = new SecondRefSerializer(slotpage, start, end, cursor, stack);
            stack = new ReferenceSerializeStep(value, stack);
        }
        else {
            // With no first field stored, the second-field step starts right after the flag byte.
            stack = new SecondRefSerializer(slotpage, start, end, cursor, stack);
        }
        return stack;
    }

    /**
     * Reads the flag byte, allocates a record sized for the fields it marks present, binds this
     * object to that record, and pushes the loader chain that fills the references and count in
     * order.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // The flag byte is kept in a one-element array shared by every loader, so each tests the
        // same null bits; bytePos[0] stays 0 and indexes that byte.
        final byte[] flags = new byte[1];
        final int[] bytePos = new int[1];
        byte firstFlag = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = firstFlag;
        // first allocate enough space to fit all slots we're possibly going to write
        Session session = deserializer.getSession();
        // len counts one for the flag byte, one for each reference the flags mark present and one
        // for the count; for flags 0x50, with first and third null, it is 1 + 1 + 1 = 3.
        int len = 1;
        if ((flags[bytePos[0]] & 0x40) == 0) {
            len++;
        }
        if ((flags[bytePos[0]] & 0x20) == 0) {
            len++;
        }
        if ((flags[bytePos[0]] & 0x10) == 0) {
            len++;
        }
        len++;
        StoredObject owner = deserializer.currentOwner();
        // The record is allocated in the page of the object the deserializer reports as the
        // current owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flag byte is copied into the new record so the writers called by the loaders see
        // which fields are present.
        for (int i = 0; i < 1; i++) {
            data[start + i] = flags[i];
        }
        // Binding this object to the new record must come before any loader runs, because the
        // store methods find the record and compute distances through it.
        setPageAndSlot(page, slot);
        if ((flags[bytePos[0]] & 0x40) == 0) {
            // Each reference the flags mark present is preceded in the stream by a type byte; a
            // byte equal to (byte)0x80 gives a loader with no value, so nothing is stored for that
            // field.
            int type = deserializer.readByte();
            if (type == (byte)0x80) {
                stack = new FirstRefLoader(null, flags, bytePos, stack);
            }
            else {
                // Otherwise a placeholder is made and a ReferenceDeserializeStep for it is pushed
                // above the loader, so that step is on top of the returned stack and the loader
                // stores the placeholder after it.
                ReferenceSlotsImpl value = ofSlotTyped(null, 0, (int)type);
                stack = new FirstRefLoader(value, flags, bytePos, stack);
                stack = new ReferenceDeserializeStep(value, stack);
            }
        }
        else {
            // A null first reference reads nothing from the stream; the loader still runs to
            // handle the later fields.
            stack = new FirstRefLoader(null, flags, bytePos, stack);
        }
        return stack;
    }

    /**
     * Reports the three referenced objects, read without the authority check, then hands the same
     * seen set and work list to addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        ReferenceSlotsImpl first = peekFirstRef();
        addReference(seen, objectsToProcess, first);
        ReferenceSlotsImpl second = peekSecondRef();
        addReference(seen, objectsToProcess, second);
        ReferenceSlotsImpl third = peekThirdRef();
        addReference(seen, objectsToProcess, third);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Delegates to cloneIn for the given session.
        return cloneIn(session);
    }

    // ReferenceSlots support classes
    private class RefCountSerializer extends SlotSerializeStep {

        /**
         * Last step of the serialization chain; fs is the position of the count in the record.
         */
        RefCountSerializer(Page slotpage, int start, int end, int fs, SerializeStep next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializeStep serializeStep(DataStreamWriter serializer, SerializeStep stack) throws IOException {
            // The packed int is copied byte for byte rather than decoded and encoded again.
            byte[] data = slotPage.getDataReadOnly();
            assert (freeSlots < end);
            int len = packedIntLen(data, freeSlots);
            serializer.writeRawBytes(data, freeSlots, len);
            freeSlots += len;
            // serializePostProcess runs only after all fields of this record have been written.
            ReferenceSlots.this.serializePostProcess(serializer);
            return stack;
        }
    }

    private class ThirdRefSerializer extends SlotSerializeStep {

        /**
         * Third step of the chain; fs points just past any stored second field.
         */
        ThirdRefSerializer(Page slotpage, int start, int end, int fs, SerializeStep next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializeStep serializeStep(DataStreamWriter serializer, SerializeStep stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            // Same pattern as serializeFields: a stored third reference pushes its
            // ReferenceSerializeStep above the count step, and a null one pushes only the count
            // step.
            if (!isAbsent(data, start) && (data[start] & 0x10) == 0) {
                long v = unpackLong(data, freeSlots);
                freeSlots += packedLongLen(v);
                long diff = getRelDiff(v);
                // The distance is added to the outer object's page-and-slot value, the same base
                // the writers used.
                long id = ReferenceSlots.this.getPageAndSlot() + diff; // relative to objectstart
                Page idpage = ReferenceSlots.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                ReferenceSlotsImpl value = ofSlot(idpage, idslot);
                stack = new RefCountSerializer(slotPage, start, end, freeSlots, stack);
                stack = new ReferenceSerializeStep(value, stack);
            }
            else {
                stack = new RefCountSerializer(slotPage, start, end, freeSlots, stack);
            }
            return stack;
        }
    }

    private class SecondRefSerializer extends SlotSerializeStep {

        /**
         * Second step of the chain; fs points just past any stored first field.
         */
        SecondRefSerializer(Page slotpage, int start, int end, int fs, SerializeStep next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializeStep serializeStep(DataStreamWriter serializer, SerializeStep stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            // A stored second reference pushes its ReferenceSerializeStep above the third-field
            // step; a null one pushes only the third-field step.
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                long v = unpackLong(data, freeSlots);
                freeSlots += packedLongLen(v);
                long diff = getRelDiff(v);
                long id = ReferenceSlots.this.getPageAndSlot() + diff; // relative to objectstart
                Page idpage = ReferenceSlots.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                ReferenceSlotsImpl value = ofSlot(idpage, idslot);
                stack = new ThirdRefSerializer(slotPage, start, end, freeSlots, stack);
                stack = new ReferenceSerializeStep(value, stack);
            }
            else {
                stack = new ThirdRefSerializer(slotPage, start, end, freeSlots, stack);
            }
            return stack;
        }
    }

    private class FirstRefLoader extends DeserializeStep {

        /**
         * value is the placeholder handed to the ReferenceDeserializeStep pushed above this
         * loader, or null when nothing is to be stored.
         */
        private final ReferenceSlotsImpl value;
        private final byte[] flags;
        private final int[] bytePos;

        FirstRefLoader(ReferenceSlotsImpl value, byte[] flags, int[] bytePos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The first reference is stored before the second field's type byte is read, so fields
            // are written in record order.
            if (value != null) {
                storeFirstRef(value);
            }
            // Same decision as in deserializeFields, made for bit 0x20 and the second reference.
            if ((flags[bytePos[0]] & 0x20) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new SecondRefLoader(null, flags, bytePos, stack);
                }
                else {
                    ReferenceSlotsImpl value = ofSlotTyped(null, 0, (int)type);
                    stack = new SecondRefLoader(value, flags, bytePos, stack);
                    stack = new ReferenceDeserializeStep(value, stack);
                }
            }
            else {
                stack = new SecondRefLoader(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    private class SecondRefLoader extends DeserializeStep {

        private final ReferenceSlotsImpl value;
        private final byte[] flags;
        private final int[] bytePos;

        SecondRefLoader(ReferenceSlotsImpl value, byte[] flags, int[] bytePos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Stores the second reference before reading the third field's type byte.
            if (value != null) {
                storeSecondRef(value);
            }
            // Same decision again, for bit 0x10 and the third reference.
            if ((flags[bytePos[0]] & 0x10) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new ThirdRefLoader(null, flags, bytePos, stack);
                }
                else {
                    ReferenceSlotsImpl value = ofSlotTyped(null, 0, (int)type);
                    stack = new ThirdRefLoader(value, flags, bytePos, stack);
                    stack = new ReferenceDeserializeStep(value, stack);
                }
            }
            else {
                stack = new ThirdRefLoader(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    private class ThirdRefLoader extends DeserializeStep {

        private final ReferenceSlotsImpl value;
        private final byte[] flags;

        private final int[] bytePos;

        ThirdRefLoader(ReferenceSlotsImpl value, byte[] flags, int[] bytePos, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {

            // The last loader stores the third reference, then reads the count from the stream
            // whatever the flag bits say.
            if (value != null) {
                storeThirdRef(value);
            }
            int refCount = deserializer.readInt();
            storeRefCount(refCount);
            // deserializePostProcess runs only after every field of the record has been stored.
            ReferenceSlots.this.deserializePostProcess(deserializer);
            return stack;
        }
    }
}
