package com.minetra.dom;

import com.minetra.core.DeserializationFrame;
import com.minetra.core.Deserializer;
import com.minetra.core.NodePermissions;
import com.minetra.core.ObjectDeserializationFrame;
import com.minetra.core.PageSerializationFrame;
import com.minetra.core.SerializationFrame;
import com.minetra.core.Serializer;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SlotPage;
import com.minetra.xDB_10_5_11.PersistentNode;

import java.io.IOException;

abstract class AbstractSlottedNode extends IndexedDomNode
{
    /**
     * Last of the three deserialization frames. It attaches the owner if one was read, then runs
     * post-processing and reads the owner fields before popping the owner. Post-processing must
     * come before the owner fields are read.
     */
    private class DeserializeBlockFrame extends DeserializationFrame {

        private final Server2 entry;
        private final byte[] flags;
        private final int[] bytePos;
        
        DeserializeBlockFrame(Server2 value, byte[] theFlags, int[] thePos, DeserializationFrame stack) {
            super(stack);
            entry = value;
            flags = theFlags;
            bytePos = thePos;
        }
        
        @Override
        protected DeserializationFrame execute(
            Deserializer deserializer,
            DeserializationFrame stack
        ) throws IOException {
          // entry is null when the stream held no owner object or flag bit 2 marked it as absent.
          if (entry != null) {
              setOwnerRefInternal(entry);
          }
          deserializePostProcess(deserializer);
          deserializeOwnerFields(deserializer);
          deserializer.popOwner();
          return stack;
        }

    }
    
    /**
     * Middle frame. It sets the target read by the previous frame, then reads the owner's type
     * byte unless flag bit 2 is set.
     */
    private class DeserializeHead extends DeserializationFrame {

        private final Server2 entry;
        private final byte[] flags;
        private final int[] bytePos;
        
        DeserializeHead(
            Server2 value,
            byte[] theFlags,
            int[] thePos, 
            DeserializationFrame stack
        )  {
            super(stack);
            entry = value;
            flags = theFlags;
            bytePos = thePos;
        }
        
        @Override
        protected DeserializationFrame execute(
            Deserializer deserializer,
            DeserializationFrame stack
        ) throws IOException {
            if (entry != null) {
                setTargetRefInternal(entry);
            }
            // read type from current deserializer stream
            if ((flags[bytePos[1]] & 2) == 0) {
              int type = deserializer.readByte();
              // A type byte of -128 yields no object, but the block frame is still pushed so
              // post-processing and owner fields are read.
              if (type == -128) {
                stack = new DeserializeBlockFrame(null, flags, bytePos, stack);
              } else {
                Server2 value = Server2.create(null, 0, type);
                stack = new DeserializeBlockFrame(value, flags, bytePos, stack);
                // Pushed on top of the block frame, so the object's contents are read from the
                // stream before the frame below receives it.
                stack = new ObjectDeserializationFrame(value, stack);
              }
            } else {
              stack = new DeserializeBlockFrame(null, flags, bytePos, stack);
            }
            return stack;
        }
        
    }
    
    /**
     * First frame. It stores the child reference it was given, then reads the target's type byte
     * unless flag bit 4 is set.
     */
    private class ChildRefDeserializeFrame extends DeserializationFrame {

        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;
        
        ChildRefDeserializeFrame(VersionNode value, byte[] theFlags, int[] thePos, DeserializationFrame stack)  {
            super(stack);
            childRef = value;
            flags = theFlags;
            bytePos = thePos;
        }
        
        @Override
        protected DeserializationFrame execute(
            Deserializer deserializer,
            DeserializationFrame stack
        ) throws IOException {
          if (childRef != null) {
            storeChildRefDirect(childRef);
          }
          // read type from current deserializer stream
          if ((flags[bytePos[1]] & 4) == 0) {
            int type = deserializer.readByte();
            // As in DeserializeHead, -128 means no object follows, yet the next frame is always
            // pushed.
            if (type == -128) {
              stack = new DeserializeHead(null, flags, bytePos, stack);
            } else {
              Server2 value = Server2.create(null, 0, type);
              stack = new DeserializeHead(value, flags, bytePos, stack);
              // The target object is read before DeserializeHead runs and sets it.
              stack = new ObjectDeserializationFrame(value, stack);
            }
          } else {
            stack = new DeserializeHead(null, flags, bytePos, stack);
          }
          return stack;
        }
        
    }
    /**
     * Final serialization step: post-processing runs before the owner fields are written, in the
     * same order the block frame reads them back.
     */
    private class FinishSerialize
    extends PageSerializationFrame {
        
        FinishSerialize(
            SlotPage slotpage,
            int page, 
            int offset, 
            int psl,
            SerializationFrame next) {
            super(slotpage, page, offset, psl, next);
        }
        
        @Override
        protected SerializationFrame serializeStep(
            Serializer serializer,
            SerializationFrame stack
        ) throws IOException {
            slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
            return stack;
        }
    }
    
    /**
     * Stores the reference as a difference from this node's page-and-slot. A null value sets flag
     * bit 16 and drops any stored bytes. The field's byte length can change, so the record may
     * shrink or grow in place.
     */
    private void setReference(PersistentNode value) {
        SlotPage slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = SlotPage.readUnsignedShort(data, offset);
        int end = SlotPage.readUnsignedShort(data, offset - 2);
        // The slot table holds the record's start at offset and its end at offset - 2. Empty or
        // inverted bounds raise error 104 instead of reading past the record.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int fs = start;
        // A first byte of -128 or -127 marks a forwarded record. With -128 the target is a packed
        // relative difference starting at the next byte; otherwise it comes from getForwardedOid.
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
              refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
            } else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = SlotPage.readUnsignedShort(data, offset);
            end = SlotPage.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        int oldlen = 0;
        int fo = 0;
        // Bit 16 set means no reference bytes are stored. In that case, and for large records, fo
        // and oldlen stay 0, so the whole new value is inserted later.
        if (isLarge(data, start) || ((data[start + getSearchableOffset(data, start)] & 16) != 0)) { // isNull|isLarge
            // The record is looked up afresh, following forwarding again, so the flag is cleared
            // at the record's current location.
            if (needsSearchableCopy()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = SlotPage.readUnsignedShort(data, offset);
                end = SlotPage.readUnsignedShort(data, offset - 2);
                
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                      refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
                    } else {
                      refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = SlotPage.readUnsignedShort(data, offset);
                    end = SlotPage.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            } 
            
            // clear the flag isNull
            data[start + getSearchableOffset(data, start)] &= ~16;
        } else {
        
          // skip the preceding fields to reach the stored reference
          fs = start;
          // This walk must match the record layout in every method that reads these fields. The
          // order is: the id prefix; an extra long when the node is not detached and ref-flag bit
          // 64 is clear; a long; an int; two length-prefixed blocks, present only for non-large
          // records with searchable bits 128 and 64 clear; then three longs.
          fs += getIdOffset(data, start);
          if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
              fs += packedLongLen(data, fs);
          }
          fs += packedLongLen(data, fs);
          fs += packedIntLen(data, fs);
          if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
              // Skips both the length prefix and the number of bytes it announces.
              fs += packedIntLen(data, fs) + unpackInt(data, fs);
          }
          if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
              fs += packedIntLen(data, fs) + unpackInt(data, fs);
          }
          fs += packedLongLen(data, fs);
          fs += packedLongLen(data, fs);
          fs += packedLongLen(data, fs);
          fo = fs;
          // oldlen is the packed size of the current reference and is never 0 on this path.
          assert fo < end;
          oldlen = packedLongLen(data, fo);
        }
        // A null value keeps the field offset but removes its bytes, so later fields move up.
        if (value == null) {
            // store null reference
            fs = start;
            fs += getSearchableOffset(data, start);
            data[fs] |= 16;
            if (oldlen != 0) {
                // remove value
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // determine difference
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A node never references its own page-and-slot.
        assert diff != 0 : diff;

        // If this node is at page-and-slot 1000 and value at 1005, diff is 5. The readers reverse
        // it as 1000 + getRelDiff(d) = 1005.
        long d = getAbsDiff(diff);

        // get offset fo of the stored reference
        if (fo == 0) {
          // fo is still 0 only when no reference was stored. The walk runs after the null flag is
          // cleared and lands where the new bytes must be inserted.
          fs = start;
          fs += getIdOffset(data, start);
          if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
              fs += packedLongLen(data, fs);
          }
          fs += packedLongLen(data, fs);
          fs += packedIntLen(data, fs);
          if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
              fs += packedIntLen(data, fs) + unpackInt(data, fs);
          }
          if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
              fs += packedIntLen(data, fs) + unpackInt(data, fs);
          }
          fs += packedLongLen(data, fs);
          fs += packedLongLen(data, fs);
          fs += packedLongLen(data, fs);
          fo = fs;
        }
        // Compares the packed size of the new difference with the stored one. For example, if the
        // old value packed to 1 byte and the new one to 3, the record grows by 2; in the reverse
        // case it shrinks by 2.
        int len = packedLongLen(d);
        if (len < oldlen) {
            // shrink
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge
            if (enlarge(data, slot, fo, len - oldlen)) {
                // reget offset of the stored reference:
                int relative = fo - start;
                // When enlarge returns true the record must be located again. fo was kept as an
                // offset from start, so it still points at the reference after the move.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = SlotPage.readUnsignedShort(data, offset);
                end = SlotPage.readUnsignedShort(data, offset - 2);
                
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                      refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
                    } else {
                      refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = SlotPage.readUnsignedShort(data, offset);
                    end = SlotPage.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Rebuilds the absolute offset from the record's new start.
                fo = start + relative;
            }
        }
        // store difference as AbsDiff with sign-bit:
        packLong(data, fo, d);
    }
    
    @Override
    public void setReferenceWithAuth(PersistentNode value) {
        checkWriteAuthority();
        setReference(value);
    }

    /**
     * Skips the authority check and is meant for internal callers.
     */
    private void setReferenceInternal(PersistentNode value) {
        setReference(value);
    }

    /**
     * Returns null for large records or when flag bit 8 is set. The permissions field follows the
     * reference, which is skipped only while its null bit 16 is clear.
     */
    private NodePermissions readPermissions() {
        checkInterrupt();
        SlotPage slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = SlotPage.readUnsignedShort(data, offset);
        int end = SlotPage.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = SlotPage.readUnsignedShort(data, offset);
            end = SlotPage.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if (isLarge(data, start) || ((data[start + getSearchableOffset(data, start)] & 8) != 0)) { // isNull|isLarge
            return null;
        }

        // skip the preceding fields to reach the permissions reference
        fs = start;
        fs += getIdOffset(data, start);
        if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The reference occupies bytes only when its null bit is clear.
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
            fs += packedLongLen(data, fs);
        }

        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        // Reverses the encoding in writePermissions: this node's page-and-slot plus the relative
        // difference.
        long id = getPageAndSlot() + diff;
        SlotPage idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return NodePermissions.of(idpage, idslot);

    }

    /**
     * Checks read authority before decoding the field.
     */
    private NodePermissions readPermissionsWithAuth() {
        checkReadAuthority();
        return readPermissions();
    }

    @Override
    protected NodePermissions getPermissionsInternalUnprotected() {
        return readPermissions();
    }

    /**
     * Same scheme as setReference, but for the permissions field, which uses null flag bit 8. The
     * field sits after the reference, so the reference's null bit decides whether it is skipped.
     */
    private void writePermissions(NodePermissions value) {
        SlotPage slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = SlotPage.readUnsignedShort(data, offset);
        int end = SlotPage.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = SlotPage.readUnsignedShort(data, offset);
            end = SlotPage.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fo = 0;
        // Bit 8 set means no permissions bytes are stored. fo stays 0 and the full value is
        // inserted after the flag is cleared.
        if (isLarge(data, start) || ((data[start + getSearchableOffset(data, start)] & 8) != 0)) { // isNull|isLarge
            if (needsSearchableCopy()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = SlotPage.readUnsignedShort(data, offset);
                end = SlotPage.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = SlotPage.readUnsignedShort(data, offset);
                    end = SlotPage.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // clear the flag isNull
            data[start + getSearchableOffset(data, start)] &= ~8;
        } else {

            // skip the preceding fields to reach the permissions reference
            fs = start;
            fs += getIdOffset(data, start);
            if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
                fs += packedLongLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
                fs += packedLongLen(data, fs); // reference
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if (value == null) {
            // store null reference
            fs = start;
            fs += getSearchableOffset(data, start);
            data[fs] |= 8;
            if (oldlen != 0) {
                // remove value
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // determine difference
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        long d = getAbsDiff(diff);

        // get offset fo of the permissions reference
        if (fo == 0) {
            fs = start;
            fs += getIdOffset(data, start);
            if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
                fs += packedLongLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
                fs += packedLongLen(data, fs); // reference
            }
            fo = fs;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            // shrink
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge
            if (enlarge(data, slot, fo, len - oldlen)) {
                // reget offset of 'permissions':
                int relative = fo - start;
                // enlarge reported a move, so the record is resolved again. fo is restored from
                // its offset relative to start.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = SlotPage.readUnsignedShort(data, offset);
                end = SlotPage.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                fs = start;
                if (data[fs] <= -127) {
                    // this node is forwarded, use to forwarded page
                    long refps;
                    if (data[fs] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = SlotPage.readUnsignedShort(data, offset);
                    end = SlotPage.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // store difference as AbsDiff with sign-bit:
        packLong(data, fo, d);
    }

    private void writePermissionsWithAuth(NodePermissions value) {
        checkWriteAuthority();
        writePermissions(value);
    }

    @Override
    protected void setPermissionsInternalUnprotected(NodePermissions value) {
        writePermissions(value);
    }
    
    /**
     * Returns -1 when the node is detached or ref-flag bit 32 is set; in those cases no count is
     * stored. Otherwise the count follows the reference and the permissions field.
     */
    private int readCount() {
        checkInterrupt();
        SlotPage slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // follow forwarding to get offset of node in forwarded page:
        int start = SlotPage.readUnsignedShort(data, offset);
        int end = SlotPage.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int fs = start;
        if (data[fs] <= -127) {
            // this node is forwarded, use to forwarded page
            long refps;
            if (data[fs] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, fs + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < SlotPage.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = SlotPage.readUnsignedShort(data, offset);
            end = SlotPage.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // no count stored
        if (isDetached(data, start) || ((data[start + getRefFlagOffset(data, start)] & 32) != 0)) {
            return -1;
        }

        // skip the preceding fields to reach the count
        fs = start;
        fs += getIdOffset(data, start);
        if (!isDetached(data, start) && ((data[start + getRefFlagOffset(data, start)] & 64) == 0)) {
            fs += packedLongLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 128) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 64) == 0)) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 16) == 0)) {
            fs += packedLongLen(data, fs);
        }
        // Permissions bytes exist only when null bit 8 is clear and the record is not large.
        if (!isLarge(data, start) && ((data[start + getSearchableOffset(data, start)] & 8) == 0)) {
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        // The count is read as a packed int directly after the skipped fields.
        return unpackInt(data, fs);
    }

    @Override
    public int getCount() {
        checkReadAuthority();
        return readCount();
    }

    int getCountInternal() {
        return readCount();
    }
}
