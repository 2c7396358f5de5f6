/*
 * Stores a node's links in a variable-length slot record: one flag byte, then a packed parent
 * reference unless flag 0x40 is set, then a packed next-sibling reference unless flag 0x20 is set,
 * then a packed library tree node reference that is always present and reads as null when it
 * unpacks to zero. Each reference is stored as a diff from this object's own page-and-slot value.
 * Every accessor first finds the record, follows a forwarding pointer when the first byte is -128
 * or -127, and then skips whichever earlier fields are present. Serialization and deserialization
 * run as chains of stack steps, one per field and in the same field order.
 */
package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Getters check read authority, setters check write authority, peek methods skip the read check
 * for reference traversal, and Raw setters skip the write check for use by the deserialization
 * steps.
 */
abstract class AbstractNodeLinks extends StoredObject
{
  AbstractNodeLinks(Page page, int slot) {
    super(page,slot);
  }

  /**
   * Wraps an existing slot without reading or validating its contents.
   */
  public static LibraryContext fromSlot(Page page, int slot) {
    return new LibraryContext(page, slot);
  }

  /**
   * The offsets collapse to a two-byte record, datalen 2: one flag byte and one byte for the tree
   * node field, because a new node starts with both optional references null and so reserves no
   * bytes for them.
   */
  public static LibraryContext create(DomLibrary owner) {
    Session session = owner.getSession();
    final int
      offsetNextSibling =	1,
      offsetPreviousSibling =	offsetNextSibling,
      offsetLibraryTreeNode =	offsetPreviousSibling,
      datalen =			offsetLibraryTreeNode+1;
    // The record is allocated against the owner's page id.
    long PSS = allocateObject(session, owner.getPageid(), datalen);
    Page PAGE = getPageFromPS(session,  PSS);
    int SLOT = getSlotFromPS(PSS);
    byte[] DATA = PAGE.getDataReadWrite();
    int offset = getOffset(DATA, SLOT);

    // The slot's offset entry holds the start of the record, and the flag byte is written there.
    int p = Page.readUnsignedShort(DATA, offset);

    // Both null flags must be set, otherwise the readers would try to unpack parent and sibling
    // values from bytes that were never reserved.
    DATA[p] = 0x1F;
    DATA[p] |= 0x40; //NullParentRef
    DATA[p] |= 0x20; // NullSiblingRef

    // library tree node can always be null

    return new LibraryContext(PAGE, SLOT);
  }

  //--------------------------------------------------------------
  // parent ref
  //--------------------------------------------------------------

  private DomBasicLibraryChild readParentRef() {
    // The record's start comes from the slot entry at offset and its end from the entry two bytes
    // below it, and an empty or inverted range raises error 104.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      // A first byte of -128 means the target is stored as a packed relative diff right after it,
      // and -127 means the target comes from getForwardedOid; every later access in this method
      // then uses the target page, slot and bounds.
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    // When the parent flag is set no parent bytes exist, so the value at start+1 belongs to a
    // later field and must not be read.
    if ((data[start] & 0x40) != 0) {
      return null; // reference is null
    }
    int p = start+1; // skip flags
    assert p<end;
    // The stored value is decoded relative to this object's page-and-slot, not the forwarding
    // target's; for example, with this object at 1000 and a diff of 5, the parent is built from
    // page-and-slot 1005.
    long encoded = unpackLong(data, p);
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
  }

  /**
   * Get the parent reference of the node.
   */
  DomBasicLibraryChild getParentRef() {
    checkReadAuthority();
    return readParentRef();
  }

  /**
   * Used by addAllReferences, where the traversal must not depend on the caller's read authority.
   */
  private DomBasicLibraryChild peekParentRef() {
    // reads without an authority check.
    return readParentRef();
  }

  /**
   * Replaces the parent value in place, resizing the record by the difference between the old and
   * new packed lengths so that the sibling and tree node fields that follow keep their relative
   * order.
   */
  private void writeParentRef(DomBasicLibraryChild value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    // p stays 0 and oldlen stays 0 when no parent bytes exist yet; clearing the flag here means
    // the later sibling and tree node offset scans will expect parent bytes, which the code below
    // inserts.
    int oldlen=0,p=0;
    if ((data[start] & 0x40) != 0) {
      // relation was null.
      data[start] &= ~0x40;
    } else {
      // skip flags
      p=start+1;
      assert p<end;
      oldlen=packedLongLen(data,p);
    }
    // Setting the flag again and removing the old bytes restores the layout in which the sibling
    // field begins directly after the flag byte; if the parent was already null, the flag is
    // cleared and then set again, leaving the record unchanged.
    if (value == null) {
      // Clear parent ref
      data[start] |= 0x40;
      if (oldlen!=0) shrinkObject(data,slot,p,oldlen);
      return;
    }
    // A diff of zero would make the node its own parent, which the assertion rules out.
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert (diff != 0) : diff;
    long encoded = getAbsDiff(diff);
    if (p==0) p=start+1;
    int len=packedLongLen(encoded);
    // Only the byte count changes before packLong overwrites the field; for example, an old 3-byte
    // value replaced by a 1-byte one removes 2 bytes at p.
    if (len<oldlen) {  // shrink?
      shrinkObject(data,slot,p,oldlen-len);
    } else if (len>oldlen) {// enlarge??
      // The code treats a true result from enlarge as meaning the record may have moved, so p is
      // saved relative to start and the page, array, slot and bounds are resolved again.
      if (enlarge(data,slot,p,len-oldlen)) {
        p = p-start;// relative to start
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data,slot);
        start = Page.readUnsignedShort(data,offset);
        end = Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104,
                                                 getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // If this is a forwarding pointer, then get the target.
        if (data[start]<=-127) {
          long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid()
                        );
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data,27) : slot;
          offset = getOffset(data,slot);
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset-2);
          assert end>start;
        }
        // The saved relative position is turned back into an absolute one: with the old start at
        // 200 and p at 201, the relative value is 1, and a new start of 480 gives p = 481.
        p=start+p;
      }
    }
    // At this point exactly len bytes are reserved at p, so the packed value fits without touching
    // the next field.
    packLong(data,p,encoded);
  }

  /**
   * Set the parent reference of the node.
   */
  void setParentRef(DomBasicLibraryChild value) {
    // Authority is checked before any bytes are located or changed.
    checkWriteAuthority();
    writeParentRef(value);
  }

  // used while deserializing.
  private void setParentRefRaw(DomBasicLibraryChild value) {
    // Skips the write authority check because the object is still being rebuilt from a stream.
    writeParentRef(value);
  }

  //--------------------------------------------------------------
  // sibling ref
  //--------------------------------------------------------------

  private DomBasicLibraryChild readSiblingRef() {
    // The record is located and forwarded in the same way as in readParentRef.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    if ((data[start] & 0x20) != 0) {
      return null; // reference is null
    }
    // The sibling value begins after the flag byte plus the parent's packed length when a parent
    // is present; for example, a 2-byte parent puts it at start+3.
    int p = start+1;
    if ((data[start] & 0x40) == 0) {
      p+=packedLongLen(data,p);
    }
    assert p<end;
    long encoded = unpackLong(data, p);
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
  }

  /**
   * Get the next sibling of the node.
   */
  DomBasicLibraryChild getSiblingRef() {
    checkReadAuthority();
    return readSiblingRef();
  }

  private DomBasicLibraryChild peekSiblingRef() {
    // reads without an authority check.
    return readSiblingRef();
  }

  /**
   * Mirrors writeParentRef for the sibling field, using flag 0x20, and also skips over the parent
   * bytes when computing the field position.
   */
  private void writeSiblingRef(DomBasicLibraryChild value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    int oldlen=0,p=0;
    // Clearing 0x20 while no sibling bytes exist leaves p at 0, so the field position is computed
    // below after the parent bytes.
    if ((data[start] & 0x20) != 0) {
      // relation was null.
      data[start] &= ~0x20;
    } else {
      // skip flags and parent ref
      p=start+1;
      if ((data[start] & 0x40) == 0) {
        p+=packedLongLen(data,p);
      }
      assert p<end;
      oldlen=packedLongLen(data,p);
    }
    if (value == null) {
      // Clear sibling ref
      data[start] |= 0x20;
      // Removing the bytes keeps the tree node field directly after the parent field or the flag
      // byte.
      if (oldlen!=0) shrinkObject(data,slot,p,oldlen);
      return;
    }
    long diff = value.getPageAndSlot() - getPageAndSlot();
    assert (diff != 0) : diff;
    long encoded = getAbsDiff(diff);
    // This branch runs only when the sibling was null before, and the insertion point is after the
    // parent bytes.
    if (p==0) {
      p=start+1;
      if ((data[start] & 0x40) == 0) {
        p+=packedLongLen(data,p);
      }
    }
    int len=packedLongLen(encoded);
    if (len<oldlen) {  // shrink?
      shrinkObject(data,slot,p,oldlen-len);
    } else if (len>oldlen) {
      // A moved record is resolved again exactly as in writeParentRef, keeping p relative to start
      // while the record moves.
      if (enlarge(data,slot,p,len-oldlen)) {
        p = p-start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data,slot);
        start = Page.readUnsignedShort(data,offset);
        end = Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104,
                                                 getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // If this is a forwarding pointer, then get the target.
        if (data[start]<=-127) {
          long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid()
                        );
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data,27) : slot;
          offset = getOffset(data,slot);
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset-2);
          assert end>start;
        }
        p=start+p;
      }
    }
    packLong(data,p,encoded);
  }

  /**
   * Set the next sibling of the node.
   */
  void setSiblingRef(DomBasicLibraryChild value) {
    checkWriteAuthority();
    writeSiblingRef(value);
  }

  // used while deserializing.
  private void setSiblingRefRaw(DomBasicLibraryChild value) {
    writeSiblingRef(value);
  }

  //--------------------------------------------------------------
  // tree node
  //--------------------------------------------------------------

  private NodeRef readLibraryTreeNode() {
    // Retrieve field LibraryTreeNode
    checkInterrupt();
    // The tree node field has no flag, so it is reached by skipping the parent bytes and the
    // sibling bytes that are present.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    int p = start+1;
    if ((data[start] & 0x40) == 0) {
      p+=packedLongLen(data,p);
    }
    if ((data[start] & 0x20) == 0) {
      p+=packedLongLen(data,p);
    }
    assert p<end;
    long encoded = unpackLong(data, p);
    // A packed zero is the null marker, which create relies on by reserving one byte for this
    // field.
    if (encoded==0) return null;
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return NodeRef.fromSlot(idpage, idslot);
  }

  /**
   * Get the library tree node.
   */
  NodeRef getLibraryTreeNode() {
    checkReadAuthority();
    return readLibraryTreeNode();
  }

  /**
   * Reads without a read authority check for use by addAllReferences.
   */
  private NodeRef peekLibraryTreeNode() {
    // reads without an authority check.
    return readLibraryTreeNode();
  }

  /**
   * Unlike the parent and sibling fields, the tree node bytes are never removed: null is written
   * as a packed zero in the same position.
   */
  private void writeLibraryTreeNode(NodeRef value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data,slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");
    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }
    // skip flags
    int oldlen=0,p=start+1;
    if ((data[start] & 0x40) == 0) {
      p+=packedLongLen(data,p);
    }
    if ((data[start] & 0x20) == 0) {
      p+=packedLongLen(data,p);
    }
    // p contains offset of rest
    assert p<end;
    oldlen=packedLongLen(data,p);
    // oldlen contains the length of the packed old value.
    long encoded;
    // Passing null stores 0 rather than setting a flag, which matches the zero check in
    // readLibraryTreeNode.
    if (value==null) {
      encoded=0;
    } else {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert (diff != 0) : diff;
      encoded = getAbsDiff(diff);
    }
    // The field is resized from oldlen to the packed length of the new value before writing, so
    // the same shrink, enlarge and relocation rules apply as for the parent.
    int len=packedLongLen(encoded);
    if (len<oldlen) {  // shrink?
      shrinkObject(data,slot,p,oldlen-len);
    } else if (len>oldlen) {
      if (enlarge(data,slot,p,len-oldlen)) {
        p = p-start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data,slot);
        start = Page.readUnsignedShort(data,offset);
        end = Page.readUnsignedShort(data,offset-2);
        if (end<=start) throw new MinetraException(104,
                                                 getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // If this is a forwarding pointer, then get the target.
        if (data[start]<=-127) {
          long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                        : getForwardedOid()
                        );
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data,27) : slot;
          offset = getOffset(data,slot);
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset-2);
          assert end>start;
        }
        p=start+p;
      }
    }
    packLong(data,p,encoded);
  }

  /**
   * Set the library tree node.
   */
  void setLibraryTreeNode(NodeRef value) {
    checkWriteAuthority();
    writeLibraryTreeNode(value);
  }

  // used while deserializing.
  private void setLibraryTreeNodeRaw(NodeRef value) {
    // Used by LibraryTreeRefReader when the object is rebuilt from a stream.
    writeLibraryTreeNode(value);
  }

  //--------------------------------------------------------------
  // clone
  //--------------------------------------------------------------

  @Override
  public LibraryContext cloneObjectTo(Session session) {
    // The page is flushed before the target session fetches the page with the same id, and the
    // clone keeps the same slot number on that page.
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new LibraryContext(clonePage, getSlot());
  }

  //--------------------------------------------------------------
  // serialization
  //--------------------------------------------------------------

  private class ParentRefWriter extends SlotPageStep {
    /**
     * fieldOffset is the position just after the parent bytes, and this step continues reading
     * from there as freeSpace.
     */
    ParentRefWriter(Page slotpage, int start, int end, int fieldOffset, WriteTask next) {
      super(slotpage,start,end,fieldOffset, next);
    }

    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] data = slotPage.getDataReadOnly();
      // Write sibling ref if it wasn't null
      if ((data[start]&0x20)==0) {
        // The sibling is decoded at freeSpace, and freeSpace then moves past its packed length so
        // the next step starts at the tree node field.
        long encoded = unpackLong(data, freeSpace);
        freeSpace+=packedLongLen(encoded);
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        DomBasicLibraryChild value = DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
        // The sibling writer is pushed before the sibling's SerializeObjectStep, so the sibling
        // object is serialized first and the writer runs after it.
        stack = new SiblingRefWriter(slotPage,start,end,freeSpace,stack);
        stack = new SerializeObjectStep(value,stack);
      } else {
        stack = new SiblingRefWriter(slotPage,start,end,freeSpace,stack);
      }
      return stack;
    }
  }

  /**
   * Handles the tree node field, which is always present in the record and is therefore always
   * passed on to serialization, even when null.
   */
  private class SiblingRefWriter extends SlotPageStep {
    SiblingRefWriter(Page slotpage, int start, int end, int fieldOffset, WriteTask next) {
      super(slotpage,start,end,fieldOffset, next);
    }

    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      byte[] data = slotPage.getDataReadOnly();
      // Write library tree node ref
      long encoded = unpackLong(data, freeSpace);
      // freeSpace is advanced past the tree node value, but no field follows it in this record.
      freeSpace+=packedLongLen(encoded);
      NodeRef value;
      if (encoded==0) {
        value = null;
      } else {
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        value = NodeRef.fromSlot(idpage, idslot);
      }
      // The post-process step is pushed under the tree node's serialize step, so
      // serializePostProcess runs only after all three references have been handled.
      stack = new PostProcessWriter(slotPage,start,end,freeSpace,stack);
      stack = new SerializeObjectStep(value,stack);
      return stack;
    }
  }

  /**
   * Last step in the write chain, after the flags and every reference have been emitted.
   */
  private class PostProcessWriter extends SlotPageStep {
    PostProcessWriter(Page slotpage, int start, int end, int fieldOffset, WriteTask next) {
      super(slotpage,start,end,fieldOffset, next);
    }

    @Override
    protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
      slotPage.getDataReadOnly();
      // Any output written by serializePostProcess follows all the link data, matching
      // deserializePostProcess being called last on the read side.
      serializePostProcess(serializer);
      return stack;
    }
  }

  /**
   * Writes the flag byte directly and leaves the references to stacked steps, so the reader knows
   * which optional fields follow before it reads any reference.
   */
  @Override
  protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
    throws IOException
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,
                                             getClass().getName()+"("+getPageid()+", "+getSlot()+")");

    // If this is a forwarding pointer, then get the target.
    if (data[start]<=-127) {
      long refps = ((data[start]==(byte)-128/*(byte)0x80*/)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1))
                    : getForwardedOid()
                    );
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data,27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset-2);
      assert end>start;
    }

    // Fields are read from the forwarded record when there is one, and the same slotpage, start
    // and end are passed to every later step.
    int p = start;

    // Write flags.
    int flag = data[p];
    // The raw flags are written unchanged, including bits this class does not interpret, and
    // deserializeFields copies them back into the new record.
    serializer.writeByte((byte)flag);
    p++;

    // Write parent ref if it wasn't null
    if ((data[start]&0x40)==0) {
      // p is advanced past the parent's packed bytes so that ParentRefWriter starts at the sibling
      // field.
      long encoded = unpackLong(data, p);
      p+=packedLongLen(encoded);
      long diff = getRelDiff(encoded);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      DomBasicLibraryChild parent = DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
      // The parent is pushed last so it is serialized first, and then ParentRefWriter continues
      // with the sibling.
      stack = new ParentRefWriter(slotpage,start,end,p,stack);
      stack = new SerializeObjectStep(parent,stack);
    } else {
      stack = new ParentRefWriter(slotpage,start,end,p,stack);
    }
    return stack;
  }

  /**
   * Applies the already deserialized parent, if any, and then schedules reading of the sibling.
   */
  private class ParentRefReader extends DeserializeStep {
    private final DomBasicLibraryChild parentRef;// optional
    private final byte flags[];

    ParentRefReader(DomBasicLibraryChild parentRef, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.parentRef= parentRef;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // The parent must be written before the sibling, because writeSiblingRef finds its position
      // by skipping the parent's packed bytes.
      if (parentRef!=null) setParentRefRaw(parentRef);
      // The shared flags array, not the record, decides whether a sibling follows in the stream,
      // because it matches what the writer emitted.
      if ((flags[0] & 0x20)==0) {
        // sibling ref follows
        int type = deserializer.readByte();
        // A type byte of -128 means no object follows for this reference, so nothing is set and no
        // object step is pushed.
        if (type==-128) {
          stack = new SiblingRefReader(null, flags, stack);
        } else {
          // An empty instance of the given type is created with no page and slot 0, and
          // DeserializeObjectStep fills it before this reader runs.
          DomBasicLibraryChild value = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
          stack = new SiblingRefReader(value, flags, stack);
          stack = new DeserializeObjectStep(value,stack);
        }
      } else {
        stack = new SiblingRefReader(null, flags, stack);
      }
      return stack;
    }
  }

  /**
   * Applies the sibling and then always reads a type byte for the tree node, because the tree node
   * field is always present.
   */
  private class SiblingRefReader extends DeserializeStep {
    private final DomBasicLibraryChild siblingRef; // optional
    private final byte flags[];

    SiblingRefReader(DomBasicLibraryChild siblingRef, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.siblingRef= siblingRef;
      this.flags = flags;
    }

    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (siblingRef!=null) setSiblingRefRaw(siblingRef);
      // -128 leaves the tree node unset, so it keeps whatever value is in the byte that
      // deserializeFields reserved.
      int type = deserializer.readByte();
      if (type==-128) {
        stack = new LibraryTreeRefReader(null, flags, stack);
      } else {
        NodeRef value = NodeRef.createForType(null, 0, type);
        stack = new LibraryTreeRefReader(value, flags, stack);
        stack = new DeserializeObjectStep(value,stack);
      }
      return stack;
    }
  }

  /**
   * Final reader: sets the tree node and calls deserializePostProcess, matching PostProcessWriter
   * at the end of the write chain.
   */
  private class LibraryTreeRefReader extends DeserializeStep {
    private final NodeRef libraryTreeRef; // optional
    private final byte flags[];

    LibraryTreeRefReader(NodeRef libraryTreeRef, byte[] flags, DeserializeStep stack) {
      super(stack);
      this.libraryTreeRef= libraryTreeRef;
      this.flags=flags;
    }

    @Override
    protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (libraryTreeRef!=null) setLibraryTreeNodeRaw(libraryTreeRef);
      // Runs only after all three references have been applied.
      deserializePostProcess(deserializer);
      return stack;
    }
  }

  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
    throws IOException
  {
    // The record format has one flag byte, and the loops below are written for that single byte.
    int numflags = 1;
    byte[] flags = new byte[numflags];
    for (int i=0; i<numflags; ++i) {
      flags[i] = deserializer.readByte();
    }

    Session session = deserializer.getSession();

    // One byte is reserved for each present reference and one for the tree node; for example, with
    // both refs present the offsets are 1, 2, 3, 4 and datalen is 4, and with both null they are
    // 1, 1, 1, 2 and datalen is 2.
    final int
      offsetFlags =		1,
      offsetParentRef =		(flags[0] & 0x40)==0 ? offsetFlags+1 : offsetFlags, // !NullParentRef
      offsetSiblingRef =	(flags[0] & 0x20)==0 ? offsetParentRef+1 : offsetParentRef, // !NullSiblingRef
      offsetLibraryTreeNode =	offsetSiblingRef+1,
      datalen =			offsetLibraryTreeNode;
    // The new record goes on the current owner's page, and any ref that packs longer than one byte
    // is expanded later by the write methods.
    long PSS = allocateObject(session, deserializer.currentOwner().getPageid(), datalen);
    Page PAGE =	getPageFromPS(session,  PSS);
    int SLOT =		getSlotFromPS(PSS);
    byte[] DATA =	PAGE.getDataReadWrite();
    int offset =	getOffset(DATA, SLOT);

    int p = Page.readUnsignedShort(DATA, offset);

    // The flags must be in place first, because every write method uses them to find its field's
    // offset.
    for (int i=0; i<numflags; ++i) {
      DATA[p+i] = flags[i];
    }

    // This object is bound to the new slot before any reader steps call the Raw setters, since
    // those setters address the record through getPage and getSlot.
    setPageAndSlot(PAGE,SLOT);

    // read parent ref
    if ((flags[0] & 0x40)==0) {
      // parent ref follows
      int type = deserializer.readByte();
      // As in the sibling and tree node readers, -128 means there is no object in the stream for
      // this reference.
      if (type==-128) {
        stack = new ParentRefReader(null,flags,stack);
      } else {
        // The DeserializeObjectStep is pushed on top so the parent object is read from the stream
        // before ParentRefReader runs.
        DomBasicLibraryChild value = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
        stack = new ParentRefReader(value,flags,stack);
        stack = new DeserializeObjectStep(value,stack);
      }
    } else {
      stack = new ParentRefReader(null,flags,stack);
    }
    return stack;
  }

  //--------------------------------------------------------------
  // other
  //--------------------------------------------------------------

  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // parent ref
    DomBasicLibraryChild parentref = peekParentRef();
    // References are gathered in field order with the peek readers, so no read authority check is
    // made during traversal.
    addReference(seen,objectsToProcess, parentref);
    // next sibling ref
    DomBasicLibraryChild siblingref = peekSiblingRef();
    addReference(seen,objectsToProcess, siblingref);
    // library tree node ref
    NodeRef treeref = peekLibraryTreeNode();
    addReference(seen,objectsToProcess, treeref);
    // After the three link fields, the remaining references are added through
    // addNonXodObjectReferences.
    addNonXodObjectReferences(seen,objectsToProcess);
  }
}
