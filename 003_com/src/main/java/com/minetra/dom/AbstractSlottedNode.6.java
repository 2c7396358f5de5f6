package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Base for DOM nodes kept in a page slot. The slot holds a sequence of packed fields, some of them
 * optional. Each reference accessor walks these fields in stored order to find its own field, so
 * every skip sequence below must match the layout written for the slot.
 */
abstract class AbstractSlottedNode extends IndexedDomNode
{
  /**
   * Last deserialization step: stores the second value and finishes the object.
   */
  private class FinishDeserialize extends DeserializeStep
  {
    private final TypedValue value;
    private final byte[] flags;
    private final int[] bytePositions;

    /**
     * The flags and bytePositions arrays are passed along the whole step chain so that later steps
     * can test presence bits.
     */
    FinishDeserialize(TypedValue value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.value = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      // A null value means the second value was absent or flagged as not stored, so the current
      // second value is left as is.
      if (value != null)
      {
        AbstractSlottedNode.this.setSecondValueRaw(value);
      }
      // Post-processing runs before the owner fields are read, and finishObject comes last. The
      // order of FinishSerialize must match this.
      AbstractSlottedNode.this.deserializePostProcess(deserializer);
      AbstractSlottedNode.this.deserializeOwnerFields(deserializer);
      deserializer.finishObject();
      return stack;
    }
  }

  /**
   * Stores the first value and schedules reading of the second one.
   */
  private class FirstValueStep extends DeserializeStep
  {
    private final TypedValue value;
    private final byte[] flags;
    private final int[] bytePositions;

    FirstValueStep(TypedValue value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.value = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (value != null)
      {
        AbstractSlottedNode.this.setFirstValueRaw(value);
      }
      // Bit 2 of this flag byte set means no second value was serialized, so no type byte follows
      // in the stream.
      if ((flags[bytePositions[1]] & 2) == 0)
      {
        int type = deserializer.readByte();
        // -128 marks an absent value
        if (type == -128)
        {
          stack = new FinishDeserialize(null, flags, bytePositions, stack);
        }
        else
        {
          TypedValue next = TypedValue.create(null, 0, type);
          stack = new FinishDeserialize(next, flags, bytePositions, stack);
          // Steps run last-in first-out, so the object step is pushed after FinishDeserialize.
          // That way the value is fully read before FinishDeserialize stores it.
          stack = new ObjectDeserializeStep(next, stack);
        }
      }
      else
      {
        stack = new FinishDeserialize(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Stores the attachment and schedules reading of the first value.
   */
  private class AttachmentStep extends DeserializeStep
  {
    private final NodeAttachment attachment;
    private final byte[] flags;
    private final int[] bytePositions;

    AttachmentStep(NodeAttachment value, byte[] flags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      this.attachment = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep deserializeStep(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (attachment != null)
      {
        AbstractSlottedNode.this.setAttachmentRaw(attachment);
      }
      // Bit 4 of the same flag byte set means no first value was serialized. Attachment, first
      // value, second value and finish must be read in this order.
      if ((flags[bytePositions[1]] & 4) == 0)
      {
        int type = deserializer.readByte();
        // -128 marks an absent value
        if (type == -128)
        {
          stack = new FirstValueStep(null, flags, bytePositions, stack);
        }
        else
        {
          // Creates an empty value of the read type. The ObjectDeserializeStep pushed next fills
          // it before FirstValueStep runs.
          TypedValue next = TypedValue.create(null, 0, type);
          stack = new FirstValueStep(next, flags, bytePositions, stack);
          stack = new ObjectDeserializeStep(next, stack);
        }
      }
      else
      {
        stack = new FirstValueStep(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Last serialization frame. It writes post-process data and then owner fields, the same order
   * FinishDeserialize reads them in.
   */
  private class FinishSerialize extends PageSlotBase
  {
    FinishSerialize(Page slotpage, int offset, int len, int fs, SerialFrame next)
    {
      super(slotpage, offset, len, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
      slotPage.getDataReadOnly();
      AbstractSlottedNode.this.serializePostProcess(serializer);
      AbstractSlottedNode.this.serializeOwnerFields(serializer);
      return stack;
    }

  }

  /** 
   * Reads a <code>DomNode</code> reference.
   */
  private DomNode decodeRef()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // The slot directory entry holds the start at offset and the end two bytes before it. An empty
    // or inverted range means the slot is broken, and the exception names the class, page id and
    // slot.
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // A first byte of -128 or -127 marks a forwarder. With -128 a packed relative diff follows the
    // marker and is added to this node's page-and-slot. With -127 getForwardedOid() supplies the
    // target. Only one hop is followed.
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The forwarded slot number must be below the short stored at offset 27 of the target page.
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    // Optional fields are present only when their flag bit is clear. Detached nodes have no
    // reference-flag byte to test, so they always have these fields.
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    // These are length-prefixed fields. The skip covers the packed length plus that many payload
    // bytes. Large nodes always have them.
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    // The DomNode reference is the field right after the two longs above.
    assert fs < end;
    long encoded = unpackLong(data, fs);
    // A stored 0 means no reference.
    if (encoded == 0)
      return null;

    // The reference is stored relative to this node's own page-and-slot, even when the body is
    // forwarded. For example, if this node is at 1000 and the target at 1003, writeRef stores
    // getAbsDiff(3), and reading adds getRelDiff of that back to 1000. So the two functions must
    // invert each other.
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.fromSlot(idpage, idslot);
  }

  /**
   * Checks read authority before decoding.
   */
  protected DomNode getRef()
  {
    checkReadAuthority();
    return decodeRef();
  }

  /**
   * Same as getRef but without the authority check, for internal callers.
   */
  private DomNode peekRef()
  {
    // Does not check authority;
    return decodeRef();
  }

  /** 
   * Writes a <code>DomNode</code> reference.
   */
  private void writeRef(DomNode value)
  {
    // The page is taken for writing up front, so the forwarded page is writable too.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    int fo = fs;
    assert fo < end;
    // The old field width decides whether the slot must shrink or grow. Packed longs vary in width
    // with their magnitude.
    final int oldlen = packedLongLen(data, fo);
    final long packed;
    if (value == null)
    {
      packed = 0;
    }
    else
    {
      // The diff is taken against this node's page-and-slot, matching what decodeRef adds it back
      // to.
      long diff = value.getPageAndSlot() - getPageAndSlot();
      // A node cannot refer to itself.
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }

    final int len = packedLongLen(packed);
    // Shrinking happens in place at fo, so fo stays valid.
    if (len < oldlen)
    {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      // enlarge() may move this slot, so be prepared for this.
      if (enlarge(data, slot, fo, len - oldlen))
      {
        // The field's offset relative to the slot start survives the move, so it is saved before
        // re-resolving.
        int relative = fo - start;
        // re-aquire new postion
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        // If enlarge returns false, the old fo is still used, because the slot did not move.
        fo = start + relative;
      }
    }
    packLong(data, fo, packed);
  }

  /**
   * Checks write authority, then writes.
   */
  protected void setRef(DomNode value)
  {
    checkWriteAuthority();
    writeRef(value);
  }

  /**
   * Writes without an authority check.
   */
  private void setRefRaw(DomNode value)
  {
    writeRef(value);
  }

  // -------------------------
  // IndexLeafNode reference
  // -------------------------

  /** 
   * Reads an <code>IndexLeafNode</code> reference.
   */
  private IndexLeafNode decodeIndexRef()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    // This extra skip passes over the DomNode reference field. The IndexLeafNode reference comes
    // right after it.
    fs += packedLongLen(data, fs);

    assert fs < end;
    long encoded = unpackLong(data, fs);
    if (encoded == 0)
      return null;

    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return IndexLeafNode.fromSlot(idpage, idslot);
  }

  /**
   * Checks read authority before decoding.
   */
  @Override
  public IndexLeafNode getIndexRef()
  {
    checkReadAuthority();
    return decodeIndexRef();
  }

  private IndexLeafNode peekIndexRef()
  {
    // Does not check authority;
    return decodeIndexRef();
  }

  /** 
   * Writes an <code>IndexLeafNode</code> reference.
   */
  private void writeIndexRef(IndexLeafNode value)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    // Skips the DomNode reference, so that writeIndexRef uses the same position as decodeIndexRef.
    fs += packedLongLen(data, fs);

    int fo = fs;
    assert fo < end;
    final int oldlen = packedLongLen(data, fo);
    final long packed;
    if (value == null)
    {
      packed = 0;
    }
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }

    final int len = packedLongLen(packed);
    if (len < oldlen)
    {
      shrinkObject(data, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      // enlarge() may move this slot, so be prepared for this.
      if (enlarge(data, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        // re-aquire new postion
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
    }
    packLong(data, fo, packed);
  }

  @Override
  public void setIndexRef(IndexLeafNode value)
  {
    checkWriteAuthority();
    writeIndexRef(value);
  }

  private void writeIndexRefRaw(IndexLeafNode value)
  {
    writeIndexRef(value);
  }

  /** 
   * Reads a <code>DatabaseImpl</code> reference.
   */
  private DatabaseImpl decodeKernelRef()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      // the object lives in another slot
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    // skip the fields stored before the reference
    fs += getIdOffset(data, start);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0)
    {
      fs += packedLongLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);

    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x40) == 0)
      fs += packedIntLen(data, fs) + unpackInt(data, fs);

    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x08) == 0)
      fs += packedLongLen(data, fs);
    if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x20) == 0)
    {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    // This fourth skip passes over the DomNode and IndexLeafNode reference fields. The
    // DatabaseImpl reference follows them.
    fs += packedLongLen(data, fs);

    assert fs < end;
    long encoded = unpackLong(data, fs);
    if (encoded == 0)
      return null;

    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DatabaseImpl.fromSlot(idpage, idslot);
  }

  /**
   * Checks read authority. peekKernelRef is the unchecked variant.
   */
  DatabaseImpl getKernelRef()
  {
    checkReadAuthority();
    return decodeKernelRef();
  }

  /**
   * Same decode without the authority check. It is also visible to subclasses.
   */
  protected DatabaseImpl peekKernelRef()
  {
    // Does not check authority;
    return decodeKernelRef();
  }
}
