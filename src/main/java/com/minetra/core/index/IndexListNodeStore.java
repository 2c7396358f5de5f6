/*
 * Stores a singly linked list node in a slotted page record holding two references, a next node
 * and an index, and reads, writes, clones and streams them. The record is a flag byte, then a
 * packed next reference present only while flag bit 0x40 is clear, then a packed index reference
 * where zero means null. Every accessor first finds the record through the slot table and follows
 * one forward if the record was moved. Each reference is stored as the target's page-and-slot
 * minus this node's. Serialization and deserialization push continuation frames so the flag, next
 * object and index object pass through the stream in that order.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Public getters and setters check authority and then delegate to a private worker; the
 * Unprotected variants skip the check for internal walks such as reference collection and
 * deserialization.
 */
abstract class IndexListNodeStore extends ListNode<BaseIndex2> {

  IndexListNodeStore(Page page, int slot) {
    super(page, slot);
  }

  public static IndexListNode newIndexListNode(Page page, int slot) {
    return new IndexListNode(page, slot);
  }

  /**
   * Called during deserialization with a null page and slot 0, before the node's stored bytes
   * exist.
   */
  public static IndexListNode newIndexListNode(Page page, int slot, int type) {
    return new IndexListNode(page, slot);
  }

  /**
   * Allocates a record of len bytes, placed using the owner's page id, and writes a flag byte
   * saying the new node has no next field.
   */
  public static IndexListNode createIndexListNode(DomLibraryChild owner) {

    Session session = owner.getSession();

    final int offsetNext = 1;
    final int offsetIndex = offsetNext;
    // offsetIndex equals offsetNext because no next field is stored, so len is the flag byte plus
    // one index byte: 1 + 1 = 2.
    final int len = offsetIndex + 1;
    long pageAndSlot = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, pageAndSlot);
    int slot = getSlotFromPS(pageAndSlot);
    byte[] bytes = page.getDataReadWrite();
    int offset = getOffset(bytes, slot);
    // The slot table entry holds the record's start at offset and its end two bytes earlier, the
    // same layout every accessor below reads.
    int start = Page.readUnsignedShort(bytes, offset);
    // flag byte: bit 0x40 marks the next reference as null
    bytes[start] = 63;
    // The result is 63 | 0x40 = 127, which is above -127, so it is never read as a forward marker.
    bytes[start] |= 0x40;
    return new IndexListNode(page, slot);
  }

  /**
   * Looks up the owner id through the session's page lookup and wraps slot 0 of that page.
   */
  DomLibraryChild getOwnerObject() {
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return DomLibraryChild.newDomLibraryChild(page, 0);
  }

  /**
   * Returns null when flag bit 0x40 says the next field is absent; otherwise decodes the packed
   * relative difference into an absolute page-and-slot.
   */
  private IndexListNode getNextPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // A record whose end is not past its start has been freed, so reading it raises OBJECT_DEAD
    // naming the class, page id and slot.
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // a flag byte of -128 or -127 means the object was moved to another slot
    if (bytes[start] <= -127) {
      // With -128 the new location is a relative difference packed right after the flag byte; with
      // -127 it comes from getForwardedOid. Only one hop is followed, and the asserts check the
      // target record is live.
      long refps =
          bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    if ((bytes[start] & 0x40) != 0)
      return null;
    int fieldPos = start;
    fieldPos++;
    assert fieldPos < end;

    // Decoding is relative to this node's own page-and-slot, not the forwarded record's, matching
    // how setNextPrivate encodes it.
    long encoded = unpackLong(bytes, fieldPos);
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return IndexListNode.newIndexListNode(idpage, idslot);
  }

  IndexListNode getNext() {
    checkReadAuthority();
    return getNextPrivate();
  }

  private IndexListNode getNextUnprotected() {
    return getNextPrivate();
  }

  /**
   * Rewrites the next field in place, inserting, resizing or removing its bytes so the record
   * stays exactly as long as its fields.
   */
  private void setNextPrivate(IndexListNode value) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (bytes[start] <= -127) {
      long refps =
          bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // oldlen stays 0 when no next field is stored, so later steps insert the whole field instead
    // of resizing one. Clearing bit 0x40 lets a non-null value be written at start + 1; a null
    // value sets the bit again below.
    int oldlen = 0;
    int fieldOffset = 0;
    if ((bytes[start] & 0x40) != 0)
      bytes[start] &= ~0x40;
    else {
      int fieldPos = start;
      fieldPos++;
      fieldOffset = fieldPos;
      assert fieldOffset < end;
      oldlen = packedLongLen(bytes, fieldOffset);
    }

    // Null removes the field entirely by shrinking oldlen bytes at its offset and marks absence
    // with bit 0x40; if the field was already absent nothing shrinks.
    if (value == null) {
      bytes[start] |= 0x40;
      if (oldlen != 0)
        shrinkObject(bytes, slot, fieldOffset, oldlen);
      return;
    }

    // The link is stored as a difference from this node and encoded with getAbsDiff; the assert
    // rejects a node pointing at itself.
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert diff != 0L : diff;
    long encoded = getAbsDiff(diff);

    // fieldOffset is still 0 only when the field was absent, so the new field goes directly after
    // the flag byte.
    if (fieldOffset == 0) {
      int fieldPos = start;
      fieldPos++;
      fieldOffset = fieldPos;
    }

    // The size change is len - oldlen: an old 2-byte value replaced by a 1-byte value shrinks by
    // 1, while inserting into an absent field grows by the full len.
    int len = packedLongLen(encoded);
    if (len < oldlen)
      shrinkObject(bytes, slot, fieldOffset, oldlen - len);
    else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len - oldlen)) {
      // When enlarge returns true, bytes, slot and start are treated as stale: the record is
      // looked up again, any forward followed, and fieldOffset rebuilt from its distance past
      // start so the write lands in the current copy.
      int relative = fieldOffset - start;

      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (bytes[start] <= -127) {
        long refps =
            bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }

      fieldOffset = start + relative;
    }
    packLong(bytes, fieldOffset, encoded);
  }

  void setNext(IndexListNode value) {
    checkWriteAuthority();
    setNextPrivate(value);
  }

  /**
   * Used by deserialization to link a node without a write-authority check.
   */
  private void setNextUnprotected(IndexListNode value) {
    setNextPrivate(value);
  }

  /**
   * The index field follows the flag byte directly when the next field is absent and follows the
   * packed next value otherwise; an encoded value of zero means no index.
   */
  private BaseIndex2 getIndexPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (bytes[start] <= -127) {
      long refps =
          bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fieldPos = start;
    fieldPos++;
    // For example, if the next value packs into 3 bytes, the index field starts at start + 4.
    if ((bytes[start] & 0x40) == 0)
      fieldPos += packedLongLen(bytes, fieldPos);
    assert fieldPos < end;

    long encoded = unpackLong(bytes, fieldPos);
    if (encoded == 0)
      return null;
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return BaseIndex2.loadIndex(idpage, idslot);
  }

  BaseIndex2 getIndex() {
    checkReadAuthority();
    return getIndexPrivate();
  }

  private BaseIndex2 getIndexUnprotected() {
    return getIndexPrivate();
  }

  /**
   * Unlike the next field, the index field stays in the record, so null is written as encoded 0
   * rather than by removing bytes; only its packed length changes.
   */
  private void setIndexPrivate(BaseIndex2 value) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (bytes[start] <= -127) {
      long refps =
          bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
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
    int fieldOffset = 0;
    int fieldPos = start;
    fieldPos++;
    if ((bytes[start] & 0x40) == 0)
      fieldPos += packedLongLen(bytes, fieldPos);
    fieldOffset = fieldPos;
    assert fieldOffset < end;
    // oldlen is the current packed length, so shrinking or enlarging by the difference leaves the
    // bytes after the field intact.
    oldlen = packedLongLen(bytes, fieldOffset);

    long encoded;
    if (value == null)
      encoded = 0;
    else {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0L : diff;
      encoded = getAbsDiff(diff);
    }

    int len = packedLongLen(encoded);
    if (len < oldlen)
      shrinkObject(bytes, slot, fieldOffset, oldlen - len);
    else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len - oldlen)) {
      // Same stale-location recovery as in setNextPrivate: the offset is kept relative to start
      // across the possible relocation.
      int relative = fieldOffset - start;

      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (bytes[start] <= -127) {
        long refps =
            bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }

      fieldOffset = start + relative;
    }
    packLong(bytes, fieldOffset, encoded);
  }

  void setIndex(BaseIndex2 value) {
    checkWriteAuthority();
    setIndexPrivate(value);
  }

  /**
   * Called from deserialization once the index object has been read.
   */
  private void setIndexUnprotected(BaseIndex2 value) {
    setIndexPrivate(value);
  }

  /**
   * Builds a view of the same page id and slot in another session after flushing this session's
   * page; no record bytes are copied here.
   */
  @Override
  public IndexListNode cloneObjectTo(Session session) {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new IndexListNode(clonePage, getSlot());
  }

  /**
   * Writes the flag byte, then returns frames instead of writing references directly: when a next
   * node exists, its ObjectSerializeStep is pushed above the continuation that later handles the
   * index.
   */
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
      throws IOException {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (bytes[start] <= -127) {
      long refps =
          bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fieldPos = start;
    int flag = bytes[fieldPos];
    serializer.writeByte((byte) flag);
    fieldPos++;
    if ((bytes[start] & 0x40) == 0) {
      long encoded = unpackLong(bytes, fieldPos);
      fieldPos += packedLongLen(encoded);
      long diff = getRelDiff(encoded);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      IndexListNode nextNode = IndexListNode.newIndexListNode(idpage, idslot);

      // The continuation carries the resolved page and the offset just past the next field, so it
      // reads the index without walking the slot again.
      stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
      stack = new ObjectSerializeStep(nextNode, stack);
    } else {
      stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
    }
    return stack;
  }

  /**
   * Second step: reads the index reference at fs, loads it (null for encoded 0), and pushes the
   * final continuation beneath an ObjectSerializeStep for that index.
   */
  private class SerializerContinuationNext extends FieldSerializerContinuation {
    SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {

      byte[] bytes = slotpage.getDataReadOnly();

      long encoded = unpackLong(bytes, fs);
      fs += packedLongLen(encoded);
      BaseIndex2 value;
      if (encoded == 0)
        value = null;
      else {
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        value = BaseIndex2.loadIndex(idpage, idslot);
      }
      stack = new SerializerContinuationIndex(slotpage, start, end, fs, stack);
      stack = new ObjectSerializeStep(value, stack);
      return stack;
    }
  }

  /**
   * Last step, reached after the index object: finishes the node with serializePostProcess.
   */
  private class SerializerContinuationIndex extends FieldSerializerContinuation {
    SerializerContinuationIndex(Page slotpage, int start, int end, int fs, SerialFrame next) {
      super(slotpage, start, end, fs, next);
    }

    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {

      slotpage.getDataReadOnly();

      serializePostProcess(serializer);
      return stack;
    }
  }

  /**
   * Mirrors serializeFields: reads the flag byte, allocates a record sized for the fields the flag
   * says exist, binds this object to it, and defers each reference until its target object has
   * been read.
   */
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
      throws IOException {

    // (1 + 8 - 1) / 8 is 1, so exactly one flag byte is read; the index (8 - 9 % 8) / 8 used below
    // is (8 - 1) / 8 = 0, selecting that byte.
    byte[] flags = new byte[(1 + 8 - 1) / 8];
    for (int i = 0; i < flags.length; i++) {
      flags[i] = deserializer.readByte();
    }

    Session session = deserializer.getSession();
    // len starts at 1 for the flag byte, adds 1 for the next field when bit 0x40 is clear, and 1
    // for the index field, giving 3 with a next reference and 2 without.
    int len = 1;
    if ((flags[(8 - (8 + 1) % 8) / 8] & 0x40) == 0)
      len++;
    len++;

    StoredObject owner = deserializer.currentOwner();
    long pageAndSlot = StoredObject.allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, pageAndSlot);
    int slot = getSlotFromPS(pageAndSlot);
    byte[] bytes = page.getDataReadWrite();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    for (int i = 0; i < flags.length; i++) {
      bytes[start + i] = flags[i];
    }
    // Binding must come before any continuation runs, since setNextUnprotected and
    // setIndexUnprotected locate the record through this object's page and slot.
    setPageAndSlot(page, slot);
    if ((flags[(8 - (8 + 1) % 8) / 8] & 0x40) == 0) {
      int type = deserializer.readByte();
      // a type byte of -128 stands for a null reference
      if (type == -128) {
        stack = new DeserializerContinuationNext(null, flags, stack);
      } else {
        // A placeholder node with no page yet; its ObjectDeserializeStep is pushed after, so it
        // sits above the continuation that later stores the link.
        IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
        stack = new DeserializerContinuationNext(value, flags, stack);
        stack = new ObjectDeserializeStep(value, stack);
      }
    } else {
      stack = new DeserializerContinuationNext(null, flags, stack);
    }
    return stack;
  }

  /**
   * Runs once the next node has been read: stores the link, then reads the index type byte and
   * schedules the index object the same way.
   */
  private class DeserializerContinuationNext extends DeserializeStep {
    private final IndexListNode value;
    private final byte[] flags;

    DeserializerContinuationNext(IndexListNode value, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
        throws IOException {

      if (value != null) {
        setNextUnprotected(value);
      }

      // The index type byte follows the next object in the stream, matching the order
      // serializeFields produced; -128 again stands for no index.
      int type = deserializer.readByte();
      if (type == -128) {
        stack = new DeserializerContinuationIndex(null, flags, stack);
      } else {
        BaseIndex2 value = BaseIndex2.createIndex(null, 0, type);
        stack = new DeserializerContinuationIndex(value, flags, stack);
        stack = new ObjectDeserializeStep(value, stack);
      }
      return stack;
    }
  }

  /**
   * Final step: stores the index link when one was read, then runs deserializePostProcess.
   */
  private class DeserializerContinuationIndex extends DeserializeStep {
    private final BaseIndex2 value;
    private final byte[] flags;

    DeserializerContinuationIndex(BaseIndex2 value, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
      if (value != null) {
        setIndexUnprotected(value);
      }
      deserializePostProcess(deserializer);
      return stack;
    }
  }

  /**
   * Add all references of this object to the hash set, and add all objects that we know are referenced by this object to the stack.
   *
   * @param hashSet the hash set with pageid's
   * @param stack   the stack with StoredObject's
   */
  public void addAllReferences(Set<Long> hashSet, Collection<StoredObject> stack) {
    {
      // The Unprotected readers skip read-authority checks while collecting references; either
      // reference may be null.
      IndexListNode object = getNextUnprotected();
      addReference(hashSet, stack, object);
    }
    {
      BaseIndex2 object = getIndexUnprotected();
      addReference(hashSet, stack, object);
    }
    addNonXodObjectReferences(hashSet, stack);
  }

}
