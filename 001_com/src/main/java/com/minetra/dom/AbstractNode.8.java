package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.SerialWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.core.index.IndexTreeNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.AbstractSegment;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Serializes and deserializes a node's fields through chains of step objects, and collects
// the node's references.
abstract class AbstractNode extends SegmentBackedNode {

  /**
   * Checks write authority before storing the child reference.
   */
  void setValueChecked(BackLink value) {
    checkWriteAuthority();
    writeChildRef(value);
  }
  /**
   * Skips the write-authority check; used while deserializing, when the node is being rebuilt.
   */
  private void setValueUnchecked(BackLink value) {
    writeChildRef(value);
  }

  @Override
  public NodeBase cloneObjectTo(Session session) {
    // The page is flushed before the other session fetches it by id, so that the clone sees this
    // session's changes to it.
    Page origPage = getPage();
    origPage.flush();

    Page clonePage = session.getPage(origPage.getId());
    return new NodeBase(clonePage, getSlot());
  }

  @Override
  protected WriteTask serializeFields(SerialWriter serializer, WriteTask stack) throws IOException {
    serializer.writeString(getSegmentRef().getId());

    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // An empty or inverted slot range is rejected; the exception names the class, page id and
    // slot.
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A first byte of -128 or -127 marks a forwarding slot. With -128 a packed relative diff to
    // the target follows; with -127 the target comes from getForwardedOid. Everything after this
    // reads the target slot, and the frames are handed its page, so only one forwarding hop is
    // followed.
    if (bytes[start] <= -127) {
      // the slot forwards to another (page, slot) holding the data
      long refps;
      if (bytes[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(PersistentObject.unpackLong(bytes, start + 1));
      } else {
        refps = getForwardedOid();
      }
      slotPage = getPageFromPS(refps);
      bytes = slotPage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int pos = start; // position of unread part of slot
    int value;

    value = bytes[pos];
    serializer.writeByte((byte)value);
    ++pos;

    value = bytes[pos];
    serializer.writeByte((byte)value);
    ++pos;

    value = bytes[pos];
    // Bit 0x40 is forced on in the copy because the packed long it guards is skipped below and
    // never written, so the reader must not expect it. The check below still tests the unmodified
    // byte on the page.
    value |= 0x40;
    serializer.writeByte((byte)value);
    ++pos;

    if ((bytes[start + 2] & 0x40) == 0) {
      long packed = PersistentObject.unpackLong(bytes, pos);
      pos += PersistentObject.packedLongLen(packed);
    }

    // copy a packed long and a packed int as raw bytes
    assert pos < end;
    // These raw bytes are read back by readLong and readInt at the start of deserializeFields, so
    // the order must stay long, then int.
    int len = packedLongLen(bytes, pos);
    serializer.writeBytes(bytes, pos, len);
    pos += len;
    assert pos < end;
    len = packedIntLen(bytes, pos);
    serializer.writeBytes(bytes, pos, len);
    pos += len;

    if ((bytes[start + 1] & 0x80) == 0) {
      assert pos < end;
      int len2 = PersistentObject.unpackInt(bytes, pos);
      pos += PersistentObject.packedIntLen(len2);
      assert pos <= end;
      // A zero first byte with a nonzero length means the field holds the 8-byte id of a big
      // string stored elsewhere, so the string itself is written instead of the id. Either way the
      // reader gets it back through readString.
      if (bytes[pos] == 0 && len2 > 0) {
        assert len2 == 8;
        long stringId = getBigStringId(bytes, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeLengthPrefixedBytes(bytes, pos, len2);
      }
      pos += len2;
    }

    if ((bytes[start + 1] & 0x40) == 0) {
      assert pos < end;
      int len2 = PersistentObject.unpackInt(bytes, pos);
      pos += PersistentObject.packedIntLen(len2);
      assert pos <= end;
      if (bytes[pos] == 0 && len2 > 0) {
        assert len2 == 8;
        long stringId = getBigStringId(bytes, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeLengthPrefixedBytes(bytes, pos, len2);
      }
      pos += len2;
    }

    // skip three packed longs
    long packed = PersistentObject.unpackLong(bytes, pos);
    pos += PersistentObject.packedLongLen(packed);
    packed = PersistentObject.unpackLong(bytes, pos);
    pos += PersistentObject.packedLongLen(packed);
    packed = PersistentObject.unpackLong(bytes, pos);
    pos += PersistentObject.packedLongLen(packed);

    // hash table reference, present unless flag 0x10 is set
    if ((bytes[start + 1] & 0x10) == 0) {
      packed = PersistentObject.unpackLong(bytes, pos);
      pos += PersistentObject.packedLongLen(packed);
      // References are stored as a diff relative to this node's own page-and-slot, so the target
      // id is getPageAndSlot plus the decoded diff.
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idPage = getPageFromPS(id);
      int idSlot = getSlotFromPS(id);
      ObjectHashTable value1 = ObjectHashTable.wrap(idPage, idSlot);
      // The continuation is pushed before the object step, so the hash table is serialized first
      // and the remaining fields follow it. This matches HeaderReader, which reads the permissions
      // only after the table.
      stack = new LinkFieldsFrame(slotPage, start, end, pos, stack);
      stack = new SerializeObjectStep(value1, stack);
    } else {
      stack = new LinkFieldsFrame(slotPage, start, end, pos, stack);
    }
    return stack;
  }

  /**
   * Serialization continuation for the permissions reference.
   */
  private class LinkFieldsFrame extends SlotPageStep {
    LinkFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      if ((bytes[start + 1] & 0x08) == 0) {
        long packed = PersistentObject.unpackLong(bytes, freeSpace);
        freeSpace += PersistentObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = PersistentObject.getSlotFromPS(id);
        PermissionEntry value = PermissionEntry.wrap(idPage, idSlot);
        stack = new IndexFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new IndexFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Serialization continuation for the index reference.
   */
  private class IndexFieldsFrame extends SlotPageStep {
    IndexFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      long packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);
      ChildIndexNode value;
      // A zero reference still pushes a step with null. This field has no flag bit, and
      // ContentStep always reads a type byte for it, where -128 means absent.
      if (packed == 0) {
        value = null;
      } else {
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = PersistentObject.getSlotFromPS(id);
        value = ChildIndexNode.fromSlot(idPage, idSlot);
      }
      stack = new StringFieldsFrame(slotPage, start, end, freeSpace, stack);
      stack = new SerializeObjectStep(value, stack);
      return stack;
    }
  }

  /**
   * Serialization continuation for the string field and the version list reference.
   */
  private class StringFieldsFrame extends SlotPageStep {
    StringFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      // skip long value
      long packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);

      // copy a packed long as raw bytes
      assert freeSpace < end;
      // This raw packed long is the one IdStep reads with readLong and hands to setPackedLong. The
      // longs before and after it stay on the page only.
      int len = AbstractNode.packedLongLen(bytes, freeSpace);
      serializer.writeBytes(bytes, freeSpace, len);
      freeSpace += len;
      packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);

      if ((bytes[start + 1] & 0x20) == 0) {
        assert freeSpace < end;
        int len2 = PersistentObject.unpackInt(bytes, freeSpace);
        freeSpace += PersistentObject.packedIntLen(len2);
        assert freeSpace <= end;
        if (bytes[freeSpace] == 0 && len2 > 0) {
          assert len2 == 8;
          long stringId = getBigStringId(bytes, freeSpace);
          serializeBigString(serializer, getSession(), stringId);
        } else {
          serializer.writeLengthPrefixedBytes(bytes, freeSpace, len2);
        }
        freeSpace += len2;
      }
      packed = PersistentObject.unpackLong(bytes, freeSpace);
      freeSpace += PersistentObject.packedLongLen(packed);
      VersionListNode value;
      // Like the index, the version list has no flag bit and IdStep always reads a type byte for
      // it, so a null step is pushed for a zero reference.
      if (packed == 0) {
        value = null;
      } else {
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = PersistentObject.getSlotFromPS(id);
        value = VersionListNode.ofSlot(idPage, idSlot);
      }
      stack = new ReferenceFieldsFrame(slotPage, start, end, freeSpace, stack);
      stack = new SerializeObjectStep(value, stack);
      return stack;
    }
  }

  /**
   * Serialization continuation for the parent reference.
   */
  private class ReferenceFieldsFrame extends SlotPageStep {
    ReferenceFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      if ((bytes[start + 1] & 0x04) == 0) {
        long packed = PersistentObject.unpackLong(bytes, freeSpace);
        freeSpace += PersistentObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = PersistentObject.getSlotFromPS(id);
        BackLink value = BackLink.ofSlot(idPage, idSlot);
        stack = new SetFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new SetFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Serialization continuation for the child reference.
   */
  private class SetFieldsFrame extends SlotPageStep {
    SetFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      byte[] bytes = slotPage.getDataReadOnly();
      if ((bytes[start + 1] & 0x02) == 0) {
        long packed = PersistentObject.unpackLong(bytes, freeSpace);
        freeSpace += PersistentObject.packedLongLen(packed);
        long diff = AbstractNode.getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = PersistentObject.getSlotFromPS(id);
        BackLink value = BackLink.ofSlot(idPage, idSlot);
        stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
        stack = new SerializeObjectStep(value, stack);
      } else {
        stack = new OwnerFieldsFrame(slotPage, start, end, freeSpace, stack);
      }
      return stack;
    }
  }

  /**
   * Serialization continuation for post processing and owner only field writing.
   */
  private class OwnerFieldsFrame extends SlotPageStep {
    OwnerFieldsFrame(Page slotPage, int start, int end, int fs, WriteTask next) {
      super(slotPage, start, end, fs, next);
    }
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
      slotPage.getDataReadOnly();
      // Post-processing precedes the owner fields, the same order in which deserializePostProcess
      // and deserializeOwnerFields read them.
      serializePostProcess(serializer);
      serializeOwnerFields(serializer);
      return stack;
    }
  }

  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    String segmentId = deserializer.readString();
    AbstractSegment segment = deserializer.getNodeById(segmentId);
    // The counts below mirror, field by field, the slot layout that serializeFields and its frames
    // walk. Optional fields are counted only when their flag bit is clear, so adding or moving a
    // field means changing both sides together.
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    Session session = deserializer.getSession();

    int len = 3;
    // serializeFields always sets 0x40 in this flag byte, so this increment only applies to input
    // where that bit is clear.
    if ((flags[2] & 0x40) == 0) {
      len++;
    }

    ++len;

    ++len;

    if ((flags[1] & 0x80) == 0) {
      ++len;
    }
    if ((flags[1] & 0x40) == 0) {
      ++len;
    }
    ++len;

    ++len;
    ++len;

    if ((flags[1] & 0x10) == 0) {
      ++len;
    }
    // possibly store permissions
    if ((flags[1] & 0x08) == 0) {
      ++len;
    }
    // These seven plain increments stand for the four packed longs read by IndexFieldsFrame and
    // the three read by StringFieldsFrame before its string.
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    ++len;
    if ((flags[1] & 0x20) == 0) {
      ++len;
    }
    ++len;
    if ((flags[1] & 0x04) == 0) {
      ++len;
    }
    if ((flags[1] & 0x02) == 0) {
      ++len;
    }
    int pagetype = 3;
    // The node is rebuilt in slot 0 of a fresh page of type 3, in the segment named by the stream.
    Page page = session.getFreePage(segment, pagetype);
    int slot = 0;
    byte[] bytes = initializeOwnerPage(page, len, 2);
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    // Flags go into the slot before any field is set, since they decide which optional fields the
    // slot was sized for.
    for (int i = 0; i < numflags; i++) {
      bytes[start + i] = flags[i];
    }
    setPageAndSlot(page, slot);
    // The owner stays pushed across every continuation step. It is popped only in
    // ContentDeserializeStep, after the child reference and owner fields are read.
    deserializer.pushOwner(this);
    long value = deserializer.readLong();
    setLongValueUnchecked(value);
    int value1 = deserializer.readInt();
    setIntValueUnchecked(value1);

    if ((flags[1] & 0x80) == 0) {
      String value2 = deserializer.readString();
      storeString(value2);
    }

    if ((flags[1] & 0x40) == 0) {
      String value2 = deserializer.readString();
      storeDescription(value2);
    }

    if ((flags[1] & 0x10) == 0) {
      int type = deserializer.readByte();
      // A type byte of -128 means no hash table was written even though the flag is clear.
      // Otherwise an unplaced table is created, filled by DeserializeObjectStep, and stored by
      // HeaderReader once that step has run.
      if (type == -128) {
        stack = new HeaderReader(null, flags, stack);
      } else {
        ObjectHashTable value2 = ObjectHashTable.wrapWithType(null, 0, type);
        stack = new HeaderReader(value2, flags, stack);
        stack = new DeserializeObjectStep(value2, stack);
      }
    } else {
      stack = new HeaderReader(null, flags, stack);
    }
    return stack;
  }

  /**
   * Deserialization continuation after the hash table; reads the permissions.
   */
  private class HeaderReader extends DeserializeStep {
    private final ObjectHashTable owner;
    private final byte[] flags;
    HeaderReader(ObjectHashTable value, byte[] flags, DeserializeStep stack) {
      super(stack);
      owner = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // The table is attached only here, after its own deserialization has completed; the same
      // pattern holds for each later reference step.
      if (owner != null) {
        writeHashTableDirect(owner);
      }
      if ((flags[1] & 0x08) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack = new ContentStep(null, flags, stack);
        } else {
          PermissionEntry value = PermissionEntry.wrapTyped(null, 0, type);
          stack = new ContentStep(value, flags, stack);
          stack = new DeserializeObjectStep(value, stack);
        }
      } else {
        stack = new ContentStep(null, flags, stack);
      }
      return stack;
    }
  }

  /**
   * Deserialization continuation after the permissions; reads the index reference.
   */
  private class ContentStep extends DeserializeStep {
    private final PermissionEntry permissions;
    private final byte[] flags;
    ContentStep(PermissionEntry value, byte[] flags, DeserializeStep stack) {
      super(stack);
      permissions = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (permissions != null) {
        setPermissionsInternalUnprotected(permissions);
      }
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new IdStep(null, flags, stack);
      } else {
        ChildIndexNode value = ChildIndexNode.fromSlotWithType(null, 0, type);
        stack = new IdStep(value, flags, stack);
        stack = new DeserializeObjectStep(value, stack);
      }
      return stack;
    }
  }

  /**
   * Deserialization continuation after the index reference; reads the long and string
   * fields and the version list reference.
   */
  private class IdStep extends DeserializeStep {
    private final ChildIndexNode index;
    private final byte[] flags;
    IdStep(ChildIndexNode value, byte[] flags, DeserializeStep stack) {
      super(stack);
      index = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (index != null) {
        writeIndexRefUnchecked(index);
      }
      long value = deserializer.readLong();
      setPackedLong(value);
      if ((flags[1] & 0x20) == 0) {
        String value1 = deserializer.readString();
        setStringValueInternal(value1);
      }
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new AttributeDeserializeStep(null, flags, stack);
      } else {
        VersionListNode value1 = VersionListNode.ofSlotWithType(null, 0, type);
        stack = new AttributeDeserializeStep(value1, flags, stack);
        stack = new DeserializeObjectStep(value1, stack);
      }
      return stack;
    }
  }

  /**
   * Deserialization continuation after the version list reference; reads the parent reference.
   */
  private class AttributeDeserializeStep extends DeserializeStep {
    private final VersionListNode attribute;
    private final byte[] flagBytes;
    AttributeDeserializeStep(VersionListNode value, byte[] flags, DeserializeStep stack) {
      super(stack);
      attribute = value;
      flagBytes = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (attribute != null) {
        setReferenceInternal(attribute);
      }
      if ((flagBytes[1] & 0x04) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack = new AttributeStep(null, flagBytes, stack);
        } else {
          BackLink value = BackLink.ofSlotWithType(null, 0, type);
          stack = new AttributeStep(value, flagBytes, stack);
          stack = new DeserializeObjectStep(value, stack);
        }
      } else {
        stack = new AttributeStep(null, flagBytes, stack);
      }
      return stack;
    }
  }

  /**
   * Deserialization continuation after the parent reference; reads the child reference.
   */
  private class AttributeStep extends DeserializeStep {
    private final BackLink child;
    private final byte[] flags;
    AttributeStep(BackLink value, byte[] flags, DeserializeStep stack) {
      super(stack);
      child = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (child != null) {
        setParentRefInternal(child);
      }
      if ((flags[1] & 0x02) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack = new ContentDeserializeStep(null, flags, stack);
        } else {
          BackLink value = BackLink.ofSlotWithType(null, 0, type);
          stack = new ContentDeserializeStep(value, flags, stack);
          stack = new DeserializeObjectStep(value, stack);
        }
      } else {
        stack = new ContentDeserializeStep(null, flags, stack);
      }
      return stack;
    }
  }

  /**
   * Deserialization continuation after the child reference; finishes the owner.
   */
  private class ContentDeserializeStep extends DeserializeStep {
    private final BackLink valueRef;
    private final byte[] flags;
    ContentDeserializeStep(BackLink value, byte[] flags, DeserializeStep stack) {
      super(stack);
      valueRef = value;
      this.flags = flags;
    }
    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (valueRef != null) {
        setValueUnchecked(valueRef);
      }
      deserializePostProcess(deserializer);
      deserializeOwnerFields(deserializer);
      deserializer.popOwner();
      return stack;
    }
  }

  @Override
  public void addAllReferences(Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
    // Special owner objects are added first and non-Xod references last. Every other reference
    // goes through addReference with the same seen set.
    addSpecialOwnerObjects(seen);

    IndexTreeNode indexTree=readReferenceUnchecked();
    addReference(seen, objectsToProcess, indexTree);

    NodeBase nodeBase=getNodeRef();
    addReference(seen, objectsToProcess, nodeBase);
    NodeBase nodeRefInternal=getNodeRefInternal();
    addReference(seen, objectsToProcess, nodeRefInternal);
    LibraryContext libraryContext=getLibraryContext();
    addReference(seen, objectsToProcess, libraryContext);
    ObjectHashTable hashTable=readHashTableDirect();
    addReference(seen, objectsToProcess, hashTable);
    PermissionEntry permission=getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, permission);
    Namebase namebase=createNamebase();
    addReference(seen, objectsToProcess, namebase);
    DomNode domNode=readOwner();

    addReference(seen, objectsToProcess, domNode);
    DomNode refNode=readRefUnchecked();
    addReference(seen, objectsToProcess, refNode);
    ChildIndexNode childIndex=readIndexRefUnchecked();
    addReference(seen, objectsToProcess, childIndex);
    DatabaseImpl database=getReferencedNodeUnchecked();
    addReference(seen, objectsToProcess, database);
    NodeHandle2 nodeHandle=getLinkedDomNodeUnchecked();
    addReference(seen, objectsToProcess, nodeHandle);
    VersionListNode versionList=getReferenceUnchecked();
    addReference(seen, objectsToProcess, versionList);
    BackLink parentBackLink=readParentRefInternal();
    addReference(seen, objectsToProcess, parentBackLink);
    BackLink childBackLink=readChildRefInternal();
    addReference(seen, objectsToProcess, childBackLink);
    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
