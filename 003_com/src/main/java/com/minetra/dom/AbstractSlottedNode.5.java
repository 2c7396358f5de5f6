package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.NameBase;

import java.io.IOException;

/**
 * Base for nodes whose fields live packed inside a page slot. Every accessor walks the same field
 * sequence, so the skip order in each method must stay identical to the others.
 */
abstract class AbstractSlottedNode extends IndexedDomNode {
    /**
     * Deserialize step that finishes an owner block. It is pushed under the field steps, so it
     * runs after them.
     */
    private class DeserializeBlockFrame extends DeserializeStep {
        private final Server2 entry;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeBlockFrame(Server2 entry, byte[] flags, int[] bytePos, DeserializeStep stack) {
            super(stack);
            this.entry = entry;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A null entry means no owner reference was read for this block, so the current owner
            // ref is left as it is.
            if ( this.entry != null) {
                setOwnerRefInternal(this.entry);
            }
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            // Must stay last. It balances the owner push made when the block started, after
            // post-processing and owner fields have run.
            deserializer.popOwner();
            return stack;
        }
    }    



    private class ChildRefDeserializeFrame extends DeserializeStep {
        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;

        ChildRefDeserializeFrame(VersionNode value, byte[] flags, int[] bytePos, DeserializeStep stack) {
            super(stack);
            this.childRef = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if ( this.childRef != null) {
                storeChildRefDirect(this.childRef);
            }
            // Bit 4 of the current flag byte set means no serialized child object follows, so no
            // type byte is read from the stream.
            if ( (flags[bytePos[1]] & 4) == 0) {
                final int type = deserializer.readByte();
                // A type byte of -128 marks an absent object. The head step still runs, with a
                // null value.
                if ( type == -128) {
                    stack = new DeserializeHead(null, this.flags, this.bytePos, stack);
                } else {
                    Server2 value = Server2.create(null, 0, type);
                    // Steps run last-pushed-first. The object step is pushed after the head, so it
                    // fills the value before the head step consumes it.
                    stack = new DeserializeHead(value, this.flags, this.bytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializeHead(null, this.flags, this.bytePos, stack);
            }
            return stack;
        }
    }

    private class FinishSerialize extends PageSlotBase {
        FinishSerialize(Page slotpage, int slot, int offset, int pos, SerialFrame next) {
            super(slotpage, slot, offset, pos, next);
        }

        @Override protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            this.slotPage.getDataReadOnly();
            // Post-processing runs before the owner fields are written, mirroring the deserialize
            // order in DeserializeBlockFrame.
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
            return stack;
        }
    }

  /**
   * Writes, replaces or deletes the optional packed int field. A value of -1 deletes the field.
   * Ref-flag bit 0x20 set means the field is absent.
   */
  private void setPackedIntValue(int value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // Bounds are kept as unsigned shorts: the record start sits at offset and the end at offset -
    // 2. An end not past the start means there is no record, reported as error 104.
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      // The slot must stay below the unsigned short stored at byte 27 of the target page.
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // oldvalue holds the byte length of the stored packed int, not its value. Zero means nothing
    // is stored yet.
    int oldvalue = 0;
    int fo = 0;
    // Detached records have no ref-flag byte, so for them the optional fields count as present.
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value; skip the fields stored before it
      fo = start;
      fo += this.getIdOffset(data, start);
      // Ref-flag bit 0x40 clear means an extra packed long is stored right after the id.
      if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
        fo += packedLongLen(data, fo);
      }
      fo += packedLongLen(data, fo);
      fo += packedIntLen(data, fo);
      // Searchable bits 0x80 and 0x40 clear each mean a length-prefixed block follows. The skip
      // covers both the length prefix and the stored length. For example, a one-byte prefix
      // holding 12 advances fo by 13.
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
        fo += packedIntLen(data, fo) + unpackInt(data, fo);
      }
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
        fo += packedIntLen(data, fo) + unpackInt(data, fo);
      }
      fo += packedLongLen(data, fo);
      fo += packedLongLen(data, fo);
      fo += packedLongLen(data, fo);
      // Searchable bits 0x10 and 0x08 clear each add one more packed long. Large records always
      // carry all four of these optional fields.
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
        fo += packedLongLen(data, fo);
      }
      if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
        fo += packedLongLen(data, fo);
      }
      // fo is at int
      assert (fo < end);
      oldvalue = packedIntLen(data, fo);
    } else {
      // Relocation may have moved the record since it was first located, so the slot is resolved
      // again before its flag byte is written.
      if (this.needsRelocation()) {
        // re-read the slot location
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      // Marks the int as present before it is inserted, so the layout walk below includes it.
      data[start + this.getRefFlagOffset(data, start)] &= ~0x20;
    }
    // Delete sets the absent bit again. Its bytes are removed only if an int was actually stored.
    if (value == -1) {
      // delete
      data[start + this.getRefFlagOffset(data, start)] |= 0x20;
      if (oldvalue != 0) {
        // delete the old int from the data
        this.shrinkObject(data, slot, fo, oldvalue);
      }
    } else {
      // fo is still 0 when no int was stored. The insertion point is then found with the same walk
      // the readers use.
      if (fo == 0) {
        // locate the position for the value
        fo = start;
        fo += this.getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
          fo += packedLongLen(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedIntLen(data, fo);
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
          fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
          fo += packedIntLen(data, fo) + unpackInt(data, fo);
        }
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        fo += packedLongLen(data, fo);
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
          fo += packedLongLen(data, fo);
        }
        if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
          fo += packedLongLen(data, fo);
        }
        // add the int at fo
      }
      final int len = packedIntLen(value);
      // The record is resized in place so the new packed length fits exactly. For example,
      // replacing a 1-byte int with a 3-byte one enlarges by 2 at fo.
      if (len < oldvalue) {
        this.shrinkObject(data, slot, fo, oldvalue - len);
      } else if (len > oldvalue) {
        // A true result from enlarge means the record may have moved. fo is saved relative to
        // start and rebased on the newly resolved slot.
        if (this.enlarge(data, slot, fo, len - oldvalue)) {
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset  = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          } else if (data[start] <= -127) {
            long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          fo = start + relative;
        }
      }
      packInt(data, fo, value);
    }
  }

  
  /**
   * Checks write authority first. setPackedIntUnchecked skips that check.
   */
  @Override
public void setPackedIntChecked(int value) {
    checkWriteAuthority();
    setPackedIntValue(value);
  }

  void setPackedIntUnchecked(int value) {
    setPackedIntValue(value);
  }



  /**
   * Reads the first packed reference, which is stored right after the optional int. A stored 0
   * means no reference.
   */
  private NameBase readNodeRef2() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // fo must still lie inside the record, or the field walk disagreed with the stored layout.
    assert (fo < end);
    long d = unpackLong(data, fo);
    if (d == 0L) {
      return null;
    }
    // The stored value is decoded back into a signed page-and-slot offset from this node. For
    // example, a decoded diff of 10 on a node at 990 points at 1000.
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = this.getPageFromPS(id);
    int idslot = this.getSlotFromPS(id);
    return NameBase.loadAt(idpage, idslot);
  }

  private NameBase readNodeRefChecked() {
    checkReadAuthority();
    return readNodeRef2();
  }
  
  @Override
  protected NameBase readNodeRefDirect() {
    return readNodeRef2();
  }

  /**
   * Stores value as an encoded offset from this node, or 0 for null. The field is resized when the
   * encoded length changes.
   */
  private void setNodeRef(NameBase value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // fo should be at refdiff
    assert (fo < end);
    // This is the byte length of the current reference, needed to shrink or enlarge the field in
    // place.
    int oldlen = packedLongLen(data, fo);
    long d;
    if (value == null) {
      d = 0L;
    } else {
      long diff = value.getPageAndSlot() - this.getPageAndSlot();
      // A zero diff would encode as 0, which is reserved for null. A node therefore can never
      // reference itself here.
      assert (diff != 0L): diff;
      d = this.getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen) {
      this.shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // Enlarging may move the record, so fo is rebased as in setPackedIntValue.
      if (this.enlarge(data, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, d);
  }

  @Override
  protected void setNodeRefChecked(NameBase value) {
    checkWriteAuthority();
    setNodeRef(value);
  }

  private void setNodeRefUnchecked(NameBase value) {
    setNodeRef(value);
  }

  /**
   * Reads the second packed reference, which follows the node reference. Only the final skip
   * differs from readNodeRef2.
   */
  private DomNode readAxRef() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // The first reference is skipped even when it is 0, since a 0 still occupies packed bytes.
    fo += packedLongLen(data, fo); // skip the first reference
    assert (fo < end);
    long d = unpackLong(data, fo);
    if (d == 0L) {
      return null;
    }
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = this.getPageFromPS(id);
    int idslot = this.getSlotFromPS(id);
    return DomNode.nodeAt(idpage, idslot);
  }

  protected DomNode readAxRefChecked() {
    checkReadAuthority();
    return readAxRef();
  }
  
  private DomNode readAxRefUnchecked() {
    return readAxRef();
  }
  
  /**
   * Writes the second reference with the same encoding, null rule and resize handling as
   * setNodeRef.
   */
  private void setAxRef(DomNode value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset  = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    } else if (data[start] <= -127) {
      long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)): slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // skip the fields stored before the reference
    int fo = start;
    fo += this.getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x40) == 0) {
      fo += packedLongLen(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedIntLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x80) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x40) == 0) {
      fo += packedIntLen(data, fo) + unpackInt(data, fo);
    }
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    fo += packedLongLen(data, fo);
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x10) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isLarge(data, start) && (data[start + this.getSearchableOffset(data, start)] & 0x8) == 0) {
      fo += packedLongLen(data, fo);
    }
    if (!isDetached(data, start) && (data[start + this.getRefFlagOffset(data, start)] & 0x20) == 0) {
      // there is a (compressed) int value
      fo += packedIntLen(data, fo);
    }
    // fo should be at 1st ref
    fo += packedLongLen(data, fo); // skip the first reference
    // fo should be at refdiff
    assert (fo < end);
    int oldlen = packedLongLen(data, fo);
    long d;
    if (value == null) {
      d = 0L;
    } else {
      long diff = value.getPageAndSlot() - this.getPageAndSlot();
      // The zero diff is reserved for null, as in setNodeRef.
      assert (diff != 0L): diff;
      d = this.getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen) {
      this.shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // The record may have moved after enlarging, so the write position is recomputed from the
      // new start.
      if (this.enlarge(data, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset  = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        } else if (data[start] <= -127) {
          long refps = (data[start] == -128) ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
          slotpage = this.getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = this.getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)): slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, d);
  }

  protected void setAxRefChecked(DomNode value) {
    checkWriteAuthority();
    setAxRef(value);
  }
  
  private void setAxRefUnchecked(DomNode value) {
    setAxRef(value);
  }  
}
