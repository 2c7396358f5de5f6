package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.DomObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.ChildNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.NameBase;

import java.io.IOException;

abstract class PagedDocument extends DomDocument {

  /**
   * Deserialization step that stores the index entry read before it and then reads the optional child node.
   */
  private class ValueFrame extends DeserializeStep {

    private final IndexLeafNode node;

    private final byte[] flags;

    private final int[] bytePositions;

    ValueFrame(IndexLeafNode node, byte[] flags, int[] pos, DeserializeStep stack) {
      super(stack);
      this.node = node;
      this.flags = flags;
      bytePositions = pos;
    }

    @Override
    protected DeserializeStep execute(Deserializer in, DeserializeStep todo) throws IOException {
      if (node != null) {
        // A null node means the marker byte was -128 and no index entry is written.
        writeIndexEntryUnchecked(node);
      }
      // When bit 0x80 is set, the stream holds no child marker byte at all. The element step then
      // runs without a child.
      if ((flags[bytePositions[3]] & 0x80) == 0) {
        int c = in.readByte();
        if (c == -128) {
          todo = new ElementDeserializer(null, flags, bytePositions, todo);
        }
        else {
          ChildNode child = ChildNode.create(null, 0, c);
          todo = new ElementDeserializer(child, flags, bytePositions, todo);
          // This step runs before the ElementDeserializer pushed under it, so the child is fully
          // read when that step receives it.
          todo = new DomObjectDeserializeStep(child, todo);
        }
      }
      else {
        todo = new ElementDeserializer(null, flags, bytePositions, todo);
      }
      return todo;
    }
  }


  /**
   * Deserialization step that stores the permissions and the packed int, then reads the optional index entry.
   */
  private class HeaderReader extends DeserializeStep {
    private final ShortMapEntry permissions;
    private final byte[] flags;
    private final int[] bytePositions;

    HeaderReader(ShortMapEntry permissions, byte[] flags, int[] pos, DeserializeStep stack) {
      super(stack);
      this.permissions = permissions;
      this.flags = flags;
      bytePositions = pos;
    }

    @Override
    protected DeserializeStep execute(Deserializer in, DeserializeStep todo) throws IOException {
      /* store permissions */
      if (this.permissions != null) {
        // A null permissions entry leaves the current permissions untouched.
        setPermissionsInternalUnprotected(permissions);
      }
      // Bit 2 of this flag byte set means no packed int was serialized, so none is read and the
      // stored field stays as it is.
      if ((flags[bytePositions[2]] & 2) == 0) {
        int i = in.readInt();
        setPackedIntInternal(i);
      }
      // -128 marks an absent index entry. Any other byte is passed to IndexLeafNode.create.
      int c = in.readByte();
      if (c == -128) {
        todo = new ValueFrame(null, flags, bytePositions, todo);
      }
      else {
        IndexLeafNode entry = IndexLeafNode.create(null, 0, c);
        todo = new ValueFrame(entry, flags, bytePositions, todo);
        // This step is pushed after ValueFrame, so it runs first and fills the entry before
        // ValueFrame stores it.
        todo = new DomObjectDeserializeStep(entry, todo);
      }
      return todo;
    }
  }


  @Override
  public int getCount() {
    checkReadAuthority();
    return readPackedInt();
  }

  int getCountInternal() {
    return readPackedInt();
  }


  private void writePackedInt(int value) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // The slot table holds the record start at offset and its end two bytes below it. An empty or
    // inverted range is reported as error 104, with the class, page id and slot.
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    // A first byte of -128 or -127 marks a redirected record. For -128, a packed relative distance
    // follows the marker and is added to this object's page-and-slot. For -127, the target comes
    // from getForwardedOid. Every later offset refers to the target record.
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    // In this branch the packed int is treated as absent (oldlen 0), and any later write inserts
    // it.
    if (isVersioned(bytes, start) || (bytes[start + valueOffset(bytes, start)] & 2) != 0) {
      // When hasPrefix holds, the record is looked up again from the object's own page and slot
      // before the flag byte is changed.
      if (hasPrefix()) {
        slotpage = getPage();
        bytes = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
          long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          bytes = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(bytes, 27) : slot;
          offset = getOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }
      }
      // The packed int becomes present. Bit 2 is cleared before the insertion below. Its offset
      // does not depend on this bit, because bit 2 only controls the packed int itself.
      bytes[start + valueOffset(bytes, start)] &= ~2;
    }
    else {
      // skip the fields stored before the packed int
      int fs = start;
      fs += headerSize(bytes, start);
      fs += packedLongLen(bytes, fs);
      fs += packedIntLen(bytes, fs);
      if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
        // Each block is stored as its packed length followed by that many bytes, so both are
        // skipped.
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
      }
      if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
      }
      fs += packedLongLen(bytes, fs);
      fs += packedLongLen(bytes, fs);
      fs += packedLongLen(bytes, fs);
      if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
        fs += packedLongLen(bytes, fs);
      }
      if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
        fs += packedLongLen(bytes, fs);
      }
      fo = fs;
      assert fo < end;
      oldlen = packedIntLen(bytes, fo);
    }
    // -1 is never stored. It sets bit 2, so readers skip the field, and any existing bytes are
    // removed. When the field was already absent, oldlen is 0 and nothing shrinks.
    if (value == -1) {
      bytes[start + valueOffset(bytes, start)] |= 2;
      if (oldlen != 0) {
        shrinkObject(bytes, slot, fo, oldlen);
      }
    }
    else {
      // The field was absent, so fo still holds 0. The offset is computed now, and oldlen 0 makes
      // the code below insert len fresh bytes.
      if (fo == 0) {
        int fs = start;
        fs += headerSize(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0) {
          fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
          fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
          fs += packedLongLen(bytes, fs);
        }
        if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
          fs += packedLongLen(bytes, fs);
        }
        fo = fs;
      }
      // The stored width follows the value, so the record grows or shrinks in place. For example,
      // an old width of 3 and a new width of 1 removes 2 bytes at fo before the value is packed.
      int len = packedIntLen(value);
      if (len < oldlen) {
        shrinkObject(bytes, slot, fo, oldlen - len);
      }
      else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
          long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          bytes = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(bytes, 27) : slot;
          offset = getOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(bytes, fo, value);
    }
  }



  @Override
  public void setPackedInt(int value) {
    checkWriteAuthority();
    writePackedInt(value);
  }

  void setPackedIntInternal(int value) {
    writePackedInt(value);
  }

  private NameBase readReference() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // skip the fields stored before the reference
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    // The packed int is only present when bit 2 is clear. Skipping it here matches writePackedInt,
    // which sets bit 2 when it removes the field.
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    assert fs < end;
    // References are stored as a distance from this object's own page-and-slot, and 0 means no
    // reference.
    long packed = unpackLong(bytes, fs);
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return NameBase.load(idpage, idslot);
  }


  private NameBase getReferenceChecked() {
    checkReadAuthority();
	return readReference();
  }

  @Override
  protected NameBase getReference() {
    return readReference();
  }


  private void writeReference(NameBase ref) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    int fo = fs;
    assert fo < end;
    // The old width is taken from the bytes now stored, so a shorter distance shrinks the record
    // and a longer one enlarges it.
    int oldlen = packedLongLen(bytes, fo);
    long diff = 0L;
    // null is written as distance 0. A non-null reference therefore can never point at this object
    // itself, which the assertion guards.
    if (ref == null) {
      diff = 0;
    }
    else {
      diff = ref.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      // getAbsDiff is the inverse of the getRelDiff that readReference applies on load.
      diff = getAbsDiff(diff);
    }
    int len = packedLongLen(diff);
    if (len < oldlen) {
      shrinkObject(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
      }
      if (bytes[start] <= -127) {
        long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(bytes, fo, diff);
  }



  @Override
  protected void setReference(NameBase imp) {
    checkWriteAuthority();
    writeReference(imp);
  }

  private void setReferenceInternal(NameBase ref) {
      writeReference(ref);
  }


  private DomNode readNodeReference2() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // The node reference follows the NameBase reference, so that field is skipped first.
    fs += packedLongLen(bytes, fs);
    assert fs < end;
    long packed = unpackLong(bytes, fs);
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.load(idpage, idslot);
  }


  @Override
  protected DomNode getNodeReference() {
    checkReadAuthority();
    return readNodeReference2();
  }

  private DomNode getNodeReferenceInternal() {
    return readNodeReference2();
  }


  private void writeNodeReference(DomNode ref) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // The fields are skipped in the same way as in readNodeReference2. Both methods must locate
    // the same offset.
    fs += packedLongLen(bytes, fs);
    int fo = fs;
    assert fo < end;
    int oldlen = packedLongLen(bytes, fo);
    long diff = 0L;
    if (ref == null) {
      diff = 0;
    }
    else {
      diff = ref.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      diff = getAbsDiff(diff);
    }
    int len = packedLongLen(diff);
    if (len < oldlen) {
      shrinkObject(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
      }
      if (bytes[start] <= -127) {
        long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(bytes, fo, diff);
  }


  @Override
  protected void setNodeReference(DomNode imp) {
    checkWriteAuthority();
    writeNodeReference(imp);
  }

  private void setNodeReferenceInternal(DomNode ref) {
      writeNodeReference(ref);
  }


  private DomNode readElementReference() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // The element reference comes after both the NameBase reference and the node reference.
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    assert fs < end;
    long packed = unpackLong(bytes, fs);
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.load(idpage, idslot);
  }


  @Override
  protected DomNode getElementReferenceChecked() {
    checkReadAuthority();
	return readElementReference();
  }
  
  private DomNode getElementReferenceInternal() {
      return readElementReference();
  }


}
