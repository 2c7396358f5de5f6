package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.SerialWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

abstract class AbstractNode extends SegmentBackedNode {
  // State serialization step when writing owner fields.
  private class OwnerFieldsFrame extends com.minetra.core.SlotPageStep {
    OwnerFieldsFrame(Page slotpage, int from, int to, int flags, WriteTask next) {
      super(slotpage, from, to, flags, next);
    }

    /**
     * The order of these writes must match ContentDeserializeStep, which reads post-process
     * information and then owner fields.
     */
    @Override
    protected WriteTask write(SerialWriter serializer, WriteTask stack)
        throws IOException {
      slotPage.getDataReadOnly();
      // serializing the post-processing information
      serializePostProcess(serializer);

      // serializing owner-document fields
      serializeOwnerFields(serializer);
      return stack;
    }
  }

  // Deserializers used by the segment-backed node serialization machinery.
  private class HeaderReader extends DeserializeStep {
    private final ObjectHashTable owner;
    private final byte[] flags;

    HeaderReader(ObjectHashTable value, byte[] flags, DeserializeStep stack) {
      super(stack);
      owner = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack)
        throws IOException {

      if (owner != null)
        writeLReferenceDirect(owner);

      // Read permissions.
      if ((flags[1] & 8) == 0) {
        int type = deserializer.readByte();
        // A type byte of -128 means no permission object follows.
        if (type == -128) {
          stack = new ContentStep(null, flags, stack);
        } else {
          PermissionEntry value = PermissionEntry.wrapTyped(null, 0, type);
          stack = new ContentStep(value, flags, stack);
          // This step is pushed on top of the ContentStep, so the permission object is read before
          // the ContentStep receives it.
          stack = new DeserializeObjectStep(value, stack);
        }
      } else {
        // Inlined permissions.
        stack = new ContentStep(null, flags, stack);
      }
      return stack;
    }
  }

  private class AttributeDeserializeStep extends DeserializeStep {
    private final VersionListNode attribute;
    private final byte[] flagBytes;

    AttributeDeserializeStep(VersionListNode value, byte[] flags, DeserializeStep stack) {
      super(stack);
      attribute = value;
      flagBytes = flags;
    }

    @Override
    protected DeserializeStep advance(
        Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (attribute != null)
        setReferenceInternal(attribute);

      // Bit 4 of the second flag byte means no back link follows in the stream. Otherwise a type
      // byte of -128 means null.
      if ((flagBytes[1] & 4) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack = new AttributeStep(null,flagBytes, stack);
        } else {
          BackLink value = BackLink.wrapTyped(null, 0, type);
          stack = new AttributeStep(value, flagBytes, stack);
          stack = new DeserializeObjectStep(value, stack);
        }
      } else {
        stack = new AttributeStep(null, flagBytes, stack);
      }
      return stack;
    }
  }

  private class ContentDeserializeStep extends DeserializeStep {
    private final BackLink valueRef;
    private final byte[] flags;

    ContentDeserializeStep(BackLink value, byte[] flags, DeserializeStep stack) {
      super(stack);
      valueRef = value;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep advance(
        Deserializer deserializer, DeserializeStep stack) throws IOException {

      if (valueRef != null)
        setValueUnchecked(valueRef);

      // deserializing the post-processing information
      deserializePostProcess(deserializer);

      // deserializing owner-document fields
      deserializeOwnerFields(deserializer);

      // The owner pushed for this node is popped only after both field groups have been read.
      deserializer.popOwner();
      return stack;
    }
  }

  // Accessors for permissions and other persistent references stored in node data.

  private PermissionEntry loadPermissions() {
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // An empty or inverted byte range for the slot is reported as error 104, with the class name,
    // page id and slot.
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    // A first byte of -128 or -127 marks a redirect record. For -128, the target is this node's
    // page-and-slot plus a relative diff packed just after the marker byte. For -127, it is the
    // forwarded oid. All reads below then use the target record.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The target slot must be below the value stored at page offset 27.
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // permissions are inlined
    if ((data[start+1] & 8) != 0)
      return null;
    // Skip the fixed fields to reach the permission reference. The walk is the same in every
    // accessor: 3 header bytes, a long that is present only when bit 0x40 of byte 2 is clear, a
    // long, an int, length-prefixed blocks gated by bits 0x80 and 0x40 of byte 1, three longs, and
    // a long gated by bit 0x10.
    int fs = start;
    fs += 3;

    if ((data[start+2] & 0x40) == 0)
      fs += packedLongLen(data,fs);
    fs += packedLongLen(data,fs);

    fs += packedIntLen(data,fs);
    if ((data[start+1] & 0x80) == 0) {
      fs += packedIntLen(data,fs) + unpackInt(data,fs);
    }
    if ((data[start+1] & 0x40) == 0) {
      fs += packedIntLen(data,fs) + unpackInt(data,fs);
    }

    fs += packedLongLen(data,fs);

    fs += packedLongLen(data,fs);

    fs += packedLongLen(data,fs);

    if ((data[start+1] & 0x10) == 0) {
      fs += packedLongLen(data,fs);
    }
    assert fs < end;

    // The stored value is a packed diff relative to this node's page-and-slot, not an absolute id.
    long packed = unpackLong(data,fs);
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return PermissionEntry.fromSlot(idpage,idslot);
  }

  @Override
  protected PermissionEntry getPermissionsInternalUnprotected() {
    return loadPermissions();
  }

  private void storePermissions(PermissionEntry value) {
    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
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
    int fo = 0;
    // If permissions were inlined, the record has no field yet. The flag is cleared, oldlen and fo
    // stay 0, and the field is inserted below. A null value sets the flag again and leaves the
    // record unchanged.
    if ((data[start+1] & 8) != 0) {
      data[start + 1] &= ~8;
    } else {
      int fs = start;
      fs += 3;

      if ((data[start + 2] & 0x40) == 0)
        fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      fs += packedIntLen(data, fs);
      if ((data[start + 1] & 0x80) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 0x40) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      if ((data[start + 1] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      fo = fs;
      assert fo < end;
      oldlen = packedLongLen(data, fo);
    }

    // Null is stored by setting the inlined flag and removing the packed field, never by writing
    // 0.
    if (value == null) {
      int fs = start;
      fs++;
      data[fs] |= 8;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
      return;
    }

    long diff = value.getPageAndSlot() - getPageAndSlot();
    // A node never references itself, so a zero diff would be an error.
    assert diff != 0: diff;
    long packed = getAbsDiff(diff);

    // An fo of 0 means no field existed, so the insertion point is computed with the same walk as
    // above.
    if (fo == 0) {
      int fs = start;
      fs += 3;

      if ((data[start + 2] & 0x40) == 0)
        fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      fs += packedIntLen(data, fs);
      if ((data[start + 1] & 0x80) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 0x40) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      fs += packedLongLen(data, fs);

      if ((data[start + 1] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      fo = fs;
    }
    int len;
    len = packedLongLen(packed);

    // The slot is resized to the new packed length before packLong writes, so the bytes after the
    // field stay aligned.
    if (len < oldlen) {
      // shrink
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // When enlarge returns true, the page data, slot and record start are read again, including
      // any redirect. fo is rebuilt from its distance to the record start. For example, start 100
      // and fo 118 give relative 18; a new start of 40 gives fo 58.
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        // initialize data again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
            104,
            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
          } else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
    }
    // Written last, after any shrink or enlarge, into a field now exactly len bytes long.
    packLong(data, fo, packed);
  }

  /**
   * Updates permissions for the node
   * handles inlining permissions
   * @param value the new permissions
   */
  @Override
  protected void setPermissionsInternalUnprotected(
    PermissionEntry value) {
    storePermissions(value);
  }

  private Namebase loadReference() {
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    if ((data[start+1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    // skip the permissions unless they are inlined
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);
    assert fs < end;

    long packed = unpackLong(data,fs);
    // For the namebase reference, a packed value of 0 stands for null.
    if (packed == 0L)
      return null;
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return Namebase.fromSlot(idpage, idslot);
  }


  @Override
  protected Namebase createNamebase() {
    return loadReference();
  }

  private void storeReference(Namebase value) {
    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }

    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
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
    int fo = 0;
    int fs = start;
    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    if ((data[start + 1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    // skip the permissions unless they are inlined
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);

    fo = fs;
    assert fo < end;
    oldlen = packedLongLen(data, fo);

    long packed;
    int len;
    long diff;
    // Null is encoded as packed 0. packLong writes it into the existing field, which is shrunk or
    // enlarged to fit.
    if (value == null)
      packed = 0L;
    else {
      diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      packed = getAbsDiff(diff);
    }
    len = packedLongLen(packed);

    if (len < oldlen) {
      // shrink
      shrinkObject(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, fo, len - oldlen)) {
        int relative = fo - start;
        // initialize data again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(
            104,
            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
          } else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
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

  /**
   * Checks write authority and stores the namebase reference of the node.
   * @param value the new reference
   */
  @Override
  protected void initNamebase(Namebase value) {
    // Unlike setPermissionsInternalUnprotected, this path checks write authority before storing.
    checkWriteAuthority();
    storeReference(value);
  }

  private DomNode loadOwner() {
    checkInterrupt();

    byte[] data;
    Page slotpage = getPage();
    data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104,
        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start+1));
      } else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start;

    fs += 3;

    if ((data[start + 2] & 0x40) == 0)
      fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);

    fs += packedIntLen(data, fs);
    if ((data[start + 1] & 0x80) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if ((data[start + 1] & 0x40) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    fs += packedLongLen(data, fs);

    if ((data[start+1] & 0x10) == 0)
      fs += packedLongLen(data, fs);
    if ((data[start + 1] & 8) == 0)
      fs += packedLongLen(data, fs);
    // The namebase reference is skipped. The owner reference follows it.
    fs += packedLongLen(data, fs);
    assert fs < end;

    long packed = unpackLong(data,fs);
    // For the owner reference, a packed value of 0 stands for null.
    if (packed == 0L)
      return null;
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.fromSlot(idpage,idslot);
  }

  /**
   * This is the checked accessor. readOwner reads the same field without the read-authority check.
   */
  protected DomNode getOwner() {
    checkReadAuthority();
    return loadOwner();
  }

  private DomNode readOwner() {
    return loadOwner();
  }

}
