package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.DocumentExtension;
import com.minetra.xDB_10_5_11.DocumentRecord;
import com.minetra.xDB_10_5_11.PersistentHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class DataFile extends IndexedDomNode
{

  /**
   * Checks write authority before storing. assignValue stores the same field without the check and
   * is used only while rebuilding from a stream.
   */
  protected void setValueChecked(String s)
  {
    checkWriteAuthority();
    setOptionalString(s);
  }

  private void assignValue(String value)
  {
    setOptionalString(value);
  }




  public DomDocument cloneIntoSession(Session session)
  {
    Page origPage = getPage();
    // The page is flushed before the target session loads the same page id.
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());

    // The version is carried over only when this object has one.
    if(getVersion() != null)
    {
      return forPageVersion(clonePage, getSlot(), getVersion());
    }
    return forPage(clonePage, getSlot());
  }


  /**
   * Writes the stored record of this object; the fields behind the first
   * referenced object are written by the chain of frames pushed on the stack.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
  {
    // The segment id goes first because deserializeFields reads it before anything else to choose
    // the segment that receives the rebuilt record.
    java_serializer.writeString(getSegmentRef().getId());


    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    // The record's start is stored at offset and its end in the slot-table entry just before it,
    // at offset - 2.
    int start = Page.readUnsignedShort(bytes, offset);
    int prev = Page.readUnsignedShort(bytes, offset - 2);
    int end = prev;
    // An empty or inverted range means the slot holds no record. Error 104 reports the class, page
    // and slot.
    if(end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // the record was moved: follow the forward reference
    if(bytes[start] <= -127)
    {
      // A lead byte of -128 is followed by a packed relative diff. -127 uses getForwardedOid
      // instead. After the jump, slot, start and end are read again on the target page, and every
      // read below uses that page.
      long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refPS);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPS);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      prev = Page.readUnsignedShort(bytes, offset - 2);
      end = prev;
      assert end > start;
    }

    // j is the read cursor. Each field advances it by its encoded length, so fields have to be
    // read in stored order.
    int j = start;

    // Each of the three header bytes is present only when its test says so, and it is copied to
    // the stream unchanged.
    if(!isCompact(bytes, start))
    {
      int i1 = bytes[j];
      java_serializer.writeByte((byte)i1);
      j++;
    }

    if(!isLongValue(bytes, start))
    {
      int k1 = bytes[j];
      java_serializer.writeByte((byte)k1);
      j++;
    }

    if(!hasNoChildren(bytes, start))
    {
      int l1 = bytes[j];
      java_serializer.writeByte((byte)l1);
      j++;
    }

    {
      assert j < end;
      int l1 = packedLongLen(bytes, j);
      java_serializer.writeRawBytes(bytes, j, l1);
      j += l1;
    }

    {
      assert j < end;
      int i2 = packedIntLen(bytes, j);
      java_serializer.writeRawBytes(bytes, j, i2);
      j += i2;
    }

    if(!isLongValue(bytes, start))
    {
      // In the flags byte, a set bit means the field is absent. Bits 64 and 32 gate the two
      // strings that deserializeFields reads back as name and value.
      if((bytes[start + flagsOffset(bytes, start)] & 64) == 0)
      {
        assert j < end;
        int i2 = unpackInt(bytes, j);
        j += packedIntLen(i2);
        assert j <= end;
        // A non-empty string whose first byte is 0 holds an 8-byte big string id. The text is
        // written through serializeBigString rather than copied, but j still advances by the
        // stored 8 bytes.
        if(bytes[j] == 0 && i2 > 0)
        {
          assert i2 == 8;
          long symbolid = getBigStringId(bytes, j);
          serializeBigString(java_serializer, getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, j, i2);
        }
        j += i2;
      }

      if((bytes[start + flagsOffset(bytes, start)] & 32) == 0)
      {
        assert j < end;
        int i2 = unpackInt(bytes, j);
        j += packedIntLen(i2);
        assert j <= end;
        if(bytes[j] == 0 && i2 > 0)
        {
          assert i2 == 8;
          long symbolid = getBigStringId(bytes, j);
          serializeBigString(java_serializer, getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, j, i2);
        }
        j += i2;
      }
    }

    {
      // Three packed longs are stepped over and are not written to the stream.
      long longBoolean1 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean1);

      long longBoolean2 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean2);

      long longBoolean3 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean3);
    }

    // When options bit 64 is clear, a sibling map reference follows. It is stored as a diff
    // relative to this object's page-and-slot.
    if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 64) == 0)
    {
      long longBoolean1 = unpackLong(bytes, j);
      j += packedLongLen(longBoolean1);
      long diff = getRelDiff(longBoolean1);
      long ps = getPageAndSlot() + diff;
      Page page = getPageFromPS(ps);
      int slot_nr = getSlotFromPS(ps);
      PersistentHashMap aProxy = PersistentHashMap.forSlot(page, slot_nr);

      // The continuation frame is pushed beneath the step for the referenced map. The map's data
      // therefore precedes the remaining fields, which is the order deserializeFields expects.
      stack = new CollectionReadFrame(slotpage, start, end, j, stack);

      stack = new ObjectSerializeStep(aProxy, stack);
    }
    else
    {
      stack = new CollectionReadFrame(slotpage, start, end, j, stack);
    }
    return stack;
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
  {
    addSpecialOwnerObjects(seen);
    ChildNodeRef object = getFirstChildRef();
    addReference(seen, objectsToProcess, object);
    ChildNodeRef object1 = getLastChildRef();
    addReference(seen, objectsToProcess, object1);
    ParentRef object2 = getParentRef();
    addReference(seen, objectsToProcess, object2);
    PersistentHashMap object3 = getSiblingRef();
    addReference(seen, objectsToProcess, object3);
    ShortMapEntry object4 = getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, object4);
    DocumentRecord object5 = getDocumentRecord();
    addReference(seen, objectsToProcess, object5);
    LinkedNodeRef object6 = getNextLinkRef();
    addReference(seen, objectsToProcess, object6);
    LinkedNodeRef object7 = getPreviousLinkRef();
    addReference(seen, objectsToProcess, object7);
    IndexLeafNode object8 = getIndexRef();
    addReference(seen, objectsToProcess, object8);
    VersionRootList object9 = getStoredReference();
    addReference(seen, objectsToProcess, object9);
    DocumentExtension object10 = getExtension();
    addReference(seen, objectsToProcess, object10);
    addNonXodObjectReferences(seen, objectsToProcess);
  }

  @Override
  public StoredObject cloneObjectTo(Session session)
  {
    return cloneIntoSession(session);
  }

  /**
   * Writes the permissions entry, present when options bit 32 is clear. ReferenceLinkReader reads
   * it back.
   */
  private class CollectionReadFrame extends PageSlotBase
  {
    CollectionReadFrame(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 32) == 0)
      {
        {
          // freeSlots serves as the read position handed on from the previous frame.
          long longBoolean1 = unpackLong(bytes, freeSlots);
          freeSlots += packedLongLen(longBoolean1);
          long diff = getRelDiff(longBoolean1);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
          int slot_nr = getSlotFromPS(ps);
          ShortMapEntry aProxy = ShortMapEntry.forSlot(page, slot_nr);

          stack = new IndexLinkWriter(slotPage, start, end, freeSlots, stack);
          stack = new ObjectSerializeStep(aProxy, stack);
        }
      }
      else
      {
        stack = new IndexLinkWriter(slotPage, start, end, freeSlots, stack);
      }
      return stack;
    }
  }

  /**
   * Writes the packed int gated by options bit 8, then the index leaf reference. ObjectReadFrame
   * reads both back.
   */
  private class IndexLinkWriter extends PageSlotBase
  {
    IndexLinkWriter(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
      {
        {
          assert freeSlots < end;
          int i3 = packedIntLen(bytes, freeSlots);
          java_serializer.writeRawBytes(bytes, freeSlots, i3);
          freeSlots += i3;
        }
      }

      {
        // The first three longs are stepped over. The fourth is the index leaf reference, where 0
        // means none.
        long longBoolean1 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean1);

        long longBoolean2 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean2);

        long longBoolean3 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean3);

        long longBoolean4 = unpackLong(bytes, freeSlots);
        freeSlots += packedLongLen(longBoolean4);

        IndexLeafNode value;
        if(longBoolean4 != 0)
        {
          long diff = getRelDiff(longBoolean4);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
         int slot_nr = getSlotFromPS(ps);
          value = IndexLeafNode.forSlot(page, slot_nr);
        }
        else
        {
          value = null;
        }

        stack = new ListReadFrame(slotPage, start, end, freeSlots, stack);
        // This step is pushed even when value is null. ObjectReadFrame always reads a type code
        // here, with no flag to skip it, and -128 is read back as no object.
        stack = new ObjectSerializeStep(value, stack);
      }

      return stack;
    }
  }

  /**
   * Writes the version root list when options bit 4 is clear. IndexEntryStep reads it back.
   */
  private class ListReadFrame extends PageSlotBase
  {
    ListReadFrame(Page slotpage, int start, int end, int j, SerialFrame stack)
    {
      super(slotpage, start, end, j, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();

      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 4) == 0)
      {
        {
          long longBoolean1 = unpackLong(bytes, freeSlots);
          freeSlots += packedLongLen(longBoolean1);
          long diff = getRelDiff(longBoolean1);
          long ps = DataFile.this.getPageAndSlot() + diff;
          Page page = DataFile.this.getPageFromPS(ps);
          int slot_nr = getSlotFromPS(ps);
          VersionRootList aProxy = VersionRootList.forSlot(page, slot_nr);

          stack = new FieldsWriter(slotPage, start, end, freeSlots, stack);
          stack = new ObjectSerializeStep(aProxy, stack);
        }
      }
      else
      {
        stack = new FieldsWriter(slotPage, start, end, freeSlots, stack);
      }
      return stack;

    }
  }

  /**
   * Writes the remaining fields in the order OwnerFieldsReader reads them: prefix (flags 128),
   * int, local name (flags 16), uri (flags 8), system id (options 128), public id (options 16).
   */
  private class FieldsWriter extends PageSlotBase
  {
    FieldsWriter(Page slotpage, int start, int end, int freeSlots, SerialFrame stack )
    {
      super(slotpage, start, end, freeSlots, stack);
    }

    @Override
    protected SerialFrame serializeStep(DataStreamWriter java_serializer, SerialFrame stack) throws IOException
    {
      byte[] bytes = slotPage.getDataReadOnly();

      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 128) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      assert freeSlots < end;
      int intSize = packedIntLen(bytes, freeSlots);
      java_serializer.writeRawBytes(bytes, freeSlots, intSize);
      freeSlots += intSize;

      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 16) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0)
      {
        assert freeSlots <  end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // One packed long is stepped over and not written.
      long intSize2 = unpackLong(bytes, freeSlots);
      freeSlots += packedLongLen(intSize2);

      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 128) == 0)
      {
        assert freeSlots < end;
        int stringSize = unpackInt(bytes, freeSlots);
        freeSlots += packedIntLen(stringSize);
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // the last string field runs up to the end of the record
      if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 16) == 0)
      {
        // There is no length prefix here, so this field must stay last in the record. For example,
        // with end 120 and freeSlots 100, the string is 20 bytes.
        int stringSize = end - freeSlots;
        assert freeSlots <= end;
        if(bytes[freeSlots] == 0 && stringSize > 0)
        {
          assert stringSize == 8;
          long symbolid = getBigStringId(bytes, freeSlots);
          serializeBigString(java_serializer, DataFile.this.getSession(), symbolid);
        }
        else
        {
          java_serializer.writeUtf8Bytes(bytes, freeSlots, stringSize);
        }
        freeSlots += stringSize;
      }

      // Same order as in OwnerFieldsReader, which calls deserializePostProcess before
      // deserializeOwnerFields.
      DataFile.this.serializePostProcess(java_serializer);
      DataFile.this.serializeOwnerFields(java_serializer);

      return stack;
    }
  }

  /**
   * Rebuilds the stored record from the stream; the fields behind the first
   * referenced object are read by the chain of steps pushed on the stack.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
          throws IOException
  {
    String seg_id = deserializer.readString();
    SegmentBase segment = deserializer.getNodeById(seg_id);

    byte[] sflags = new byte[3];
    int[] bytepos = new int[3];


    // All three flag bytes are always read. Bits tested on sflags[1] match the flagsOffset tests
    // on the write side, and bits tested on sflags[2] match the optionsOffset tests.
    sflags[bytepos[0] = 0] = deserializer.readByte();
    sflags[bytepos[1] = 1] = deserializer.readByte();
    sflags[bytepos[2] = 2] = deserializer.readByte();

    // number of fields present in the record, as given by the flags
    int byteSize = 3;
    // Eleven unconditional increments give 14 when every tested bit is set. Each of the ten tested
    // bits that is clear adds one, up to 24.
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[1]] & 64) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 32) == 0 ? 1 : 0;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 64) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[2]] & 32) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[2]] & 8) == 0 ? 1 : 0;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 4) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 128) == 0 ? 1 : 0;
    byteSize++;
    byteSize += (sflags[bytepos[1]] & 16) == 0 ? 1 : 0;
    byteSize += (sflags[bytepos[1]] & 8) == 0 ? 1 : 0;
    byteSize++;
    byteSize += (sflags[bytepos[2]] & 128) == 0 ? 1 : 0;

    Session session = deserializer.getSession();
    Page page = session.getFreePage(segment, 3);
    byte[] bytes = initializeOwnerPage(page, byteSize, 4);
    int offset = getOffset(bytes, 0);
    int pos = Page.readUnsignedShort(bytes, offset);

    // The flag bytes lead the new record so that later flag tests on it see the same bits as the
    // stream.
    for(int i = 0; i < 3; i++)
    {
      bytes[pos + i] = sflags[i];
    }

    // The object is bound to slot 0 of the fresh page before any field is set.
    setPageAndSlot(page, 0);


    // The owner stays pushed across the whole step chain. It is popped only by OwnerFieldsReader,
    // the last step.
    deserializer.pushOwner(this);

    long segmentRefOid = deserializer.readLong();
    this.setIdInternal(segmentRefOid);

    int type_code = deserializer.readInt();
    writeIntValue(type_code);

    if((sflags[bytepos[1]] & 64) == 0)
    {
      String name = deserializer.readString();
      writeStringUnchecked2(name);
    }

    if((sflags[bytepos[1]] & 32) == 0)
    {
      String value = deserializer.readString();
      writeNodeValueUnchecked(value);
    }

    if((sflags[bytepos[2]] & 64) == 0)
    {
      // A type code of -128 means no map was written, so no object is created. Otherwise an empty
      // map of that type code is created and filled by ObjectDeserializeStep.
      int typecode = deserializer.readByte();
      if(typecode == -128)
      {
        stack = new ReferenceLinkReader(null, sflags, bytepos, stack);
      }
      else
      {
        PersistentHashMap nl = PersistentHashMap.forDeserialization(null, 0, typecode);
        stack = new ReferenceLinkReader(nl, sflags, bytepos, stack);
        // This step is pushed above the reader, so it fills nl before ReferenceLinkReader assigns
        // it.
        stack = new ObjectDeserializeStep(nl, stack);
      }
    }
    else
    {
      stack = new ReferenceLinkReader(null, sflags, bytepos, stack);
    }
    return stack;
  }

  /**
   * Assigns the index leaf, then reads the version root list when options bit 4 is clear.
   */
  private class IndexEntryStep extends DeserializeStep
  {
    private final IndexLeafNode index;
    private final byte[] flags;
    private final int[] bytePositions;

    IndexEntryStep(IndexLeafNode lnode, byte[] sflags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      index = lnode;
      flags = sflags;
      bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (index != null)
      {
        DataFile.this.setIndexRefUnchecked(index);
      }
      if ((flags[bytePositions[2]] & 4) == 0)
      {
        int typecode = deserializer.readByte();
        if(typecode == -128)
        {
          stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
        }
        else
        {
          VersionRootList lnode = VersionRootList.forDeserialization(null, 0, typecode);
          stack = new OwnerFieldsReader(lnode, flags, bytePositions, stack);
          stack = new ObjectDeserializeStep(lnode, stack);
        }
      }
      else
      {
        stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Assigns the permissions entry, reads the int gated by options bit 8, then always reads the
   * index leaf type code.
   */
  private class ObjectReadFrame extends DeserializeStep
  {
    private final ShortMapEntry permissionsValue;
    private final byte[] flags;
    private final int[] bytePos;

    ObjectReadFrame(ShortMapEntry permlist, byte[] sflags, int [] bytepos, DeserializeStep stack)
    {
      super(stack);
      permissionsValue = permlist;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (permissionsValue != null)
      {
        DataFile.this.setPermissionsInternalUnprotected(permissionsValue);
      }

      if ((flags[bytePos[2]] & 8) == 0)
      {
        int ival = deserializer.readInt();
        DataFile.this.setIntField2(ival);
      }

      int typecode = deserializer.readByte();
      if(typecode == -128)
      {
        stack = new IndexEntryStep(null, flags, bytePos, stack);
      }
      else
      {
        IndexLeafNode lnode = IndexLeafNode.forDeserialization(null, 0, typecode);
        stack = new IndexEntryStep(lnode, flags, bytePos, stack);
        stack = new ObjectDeserializeStep(lnode, stack);
      }
      return stack;
    }
  }

  /**
   * Assigns the sibling map, then reads the permissions entry when options bit 32 is clear.
   */
  private class ReferenceLinkReader extends DeserializeStep
  {
    private final PersistentHashMap refValue;
    private final byte[] flags;
    private final int[] bytePos;

    ReferenceLinkReader(PersistentHashMap nl, byte[] sflags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      refValue = nl;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (refValue != null)
      {
        DataFile.this.setSiblingRef(refValue);
      }

      if ((flags[bytePos[2]] & 32) == 0)
      {
        int typecode = deserializer.readByte();
        if(typecode == -128)
        {
          stack = new ObjectReadFrame(null, flags, bytePos, stack);
        }
        else
        {
          ShortMapEntry permList = ShortMapEntry.forDeserialization(null, 0, typecode);
          stack = new ObjectReadFrame(permList, flags, bytePos, stack);
          stack = new ObjectDeserializeStep(permList, stack);
        }
      }
      else
      {
        stack = new ObjectReadFrame(null, flags, bytePos, stack);
      }
      return stack;
    }
  }

  /**
   * The last step of the chain. It assigns the version root list, reads the trailing scalar fields
   * and closes the owner.
   */
  private class OwnerFieldsReader extends DeserializeStep
  {
    private final VersionRootList linkedValue;
    private final byte[] flags;
    private final int[] bytePos;

    OwnerFieldsReader(VersionRootList lnode, byte[] sflags, int[] bytepos, DeserializeStep stack)
    {
      super(stack);
      linkedValue = lnode;
      flags = sflags;
      bytePos = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
      if (linkedValue != null)
      {
        DataFile.this.storeReference(linkedValue);
      }

      if ((flags[bytePos[1]] & 128) == 0)
      {
        String prefix = deserializer.readString();
        DataFile.this.writePrefixUnchecked(prefix);
      }

      int ival = deserializer.readInt();
      DataFile.this.setIntFieldUnchecked(ival);

      if ((flags[bytePos[1]] & 16) == 0)
      {
        String localName = deserializer.readString();
        DataFile.this.setStringFieldUnchecked(localName);
      }

      if ((flags[bytePos[1]] & 8) == 0)
      {
        String uri = deserializer.readString();
        DataFile.this.writeStringUnchecked(uri);
      }

      if ((flags[bytePos[2]] & 128) == 0)
      {
        String systemId = deserializer.readString();
        DataFile.this.setStringInternal(systemId);
      }

      if ((flags[bytePos[2]] & 16) == 0)
      {
        String publicId = deserializer.readString();
        DataFile.this.assignValue(publicId);
      }

      DataFile.this.deserializePostProcess(deserializer);
      DataFile.this.deserializeOwnerFields(deserializer);
      // Pairs with pushOwner in deserializeFields.
      deserializer.popOwner();
      return stack;
    }
  }

}
