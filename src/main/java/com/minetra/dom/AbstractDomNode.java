/*
 * Reads and writes the stored record of a DOM node: a type byte, a flags byte, up to five packed
 * relative references to other nodes, and a trailing content string. The content is kept inline,
 * or in a string page referenced by an 8-byte ID when its encoded length exceeds half a page.
 * Methods that read or change an existing record first resolve the slot to start and end offsets
 * and follow one storage forward if the record has moved. They then walk the references in order,
 * because each later reference's position depends on which earlier ones the flags mark as present.
 * The get and set accessors check read or write authority and delegate to private read and write
 * methods that do the byte work; the writers shrink or enlarge the record in place and re-resolve
 * it when enlarging moves it. Serialization writes the type byte, the flags byte with references
 * two to five marked null, and the content, and deserialization builds a fresh record from those
 * bytes before writing the content back.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base node type whose record layout is fixed by the helpers below: the type byte at the object
 * start, the flags byte one past it, and a two-byte header before the first reference. In the
 * flags byte, 0x80 is the read-only bit; 0x08, 0x04, 0x40 and 0x10 mark the second to fifth
 * references as null; and 0x20 marks the fourth reference as the object at the next page-and-slot,
 * so no bytes are stored for it.
 */
abstract class AbstractDomNode extends DomNode
{

/**
 * Wraps the record already present at the given page and slot.
 */
AbstractDomNode(Page page, int slot)
{
  super(page, slot);
}

/**
 * Same as the two-argument form but carries a version context, which the read methods below pass
 * on to every node they return.
 */
AbstractDomNode(Page page, int slot, VersionContext versionContext)
{
  super(page, slot, versionContext);
}

/**
 * Factory for a reference to an existing slot. cloneForSession uses it, or createNodeInContext
 * when a version context must be kept.
 */
public static DomEntityReference createNode(Page page, int slot)
{
  return new DomEntityReference(page, slot);
}

public static DomEntityReference createNodeOfType(Page page, int slot, int type)
{
  return new DomEntityReference(page, slot);
}

public static DomEntityReference createNodeInContext(Page page, int slot, VersionContext versionContext)
{
  return new DomEntityReference(page, slot, versionContext);
}

/**
 * Allocates and fills a new record with the owner document's page ID. The record holds the type
 * byte, a flags byte marking references two to five null, a one-byte first reference, and then the
 * content. The returned reference carries the owner's version context when the owner has one.
 */
public static DomEntityReference createNodeWithContent(DomDocument owner, int type, int nodeType, String content)
{
  Session session = owner.getSession();
  boolean bigContent = false;
  // Content whose encoded length is above half the page size is moved out; for example, with a
  // 4096-byte page, 2049 bytes go to a string page while 2048 stay inline.
  int contentLength = Page.encodedLength(content);
  if (contentLength > session.getPageSize() / 2)
  {
    bigContent = true;
    // Only the 8-byte big-string ID will live in the record, so the size estimate reserves 8 bytes
    // instead of the string's length.
    contentLength = 8;
  }

  // The estimate is two header bytes, one byte for the empty first reference, and the content. A
  // 10-byte encoded string gives 13 bytes; big content gives 2 + 1 + 8 = 11.
  int len = 0; // for size estimation
  len = 2; // type and flags bytes
  len += 1; // for the first reference
  len += contentLength;
  {
    /* get a PageAndSlot to store the node in */
    long ps = allocateObject(session, owner.getPageid(),len);

    // The allocator returns one packed page-and-slot value, which is split here into the page and
    // the slot within it.
    Page page = getPageFromPS(session,ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();

    /* receive offset */
    int offset = getOffset(data,slot);

    /* get the object start */
    int start = Page.readUnsignedShort(data,offset);

    // The type byte is cleared first so that the two ORs below build it from zero rather than from
    // leftover bytes.
    data[start] = 0; // type byte
    // The type byte keeps type's low two bits in bits 7-6 and nodeType's low six bits in bits 5-0.
    // For example, type 1 and nodeType 3 give 0x40 | 0x03 = 0x43.
    data[start] |= (type & 0x03) << (8-2); // two node bits
    data[start] |= (nodeType & 0x3f) << (8-8); // this object requires 6 bits
    // Assigning 0x03 replaces the whole flags byte before the null bits are ORed in below. This
    // leaves the read-only bit 0x80 and the fourth reference's 'is next' bit 0x20 clear.
    data[start + getFlagsOffset(data,start)] = 0x03; // flags byte

    // Mark the second to fifth references as null
    data[start + getFlagsOffset(data,start)] |= 0x08;
    data[start + getFlagsOffset(data,start)] |= 0x04;
    // 0x40 is the fourth reference's null bit, which readFourthRef tests before its 'is next' bit.
    data[start + getFlagsOffset(data,start)] |= 0x40;
    // With 0x10 set as well, no reference after the first takes any bytes, so the content begins
    // right after the first reference.
    data[start + getFlagsOffset(data,start)] |= 0x10;

    // Content is written at start + 3: two header bytes plus the one byte reserved for the first
    // reference.
    if (bigContent)
    {
      long ownerId = owner.getPageid();
      // The string goes to a string page tied to the owner document, and packBigString returns the
      // ID that is stored in the record.
      long stringId = packBigString(session,ownerId,content);
      // The writable array is fetched again after the string-page call, so the ID goes into
      // whatever buffer the page holds at that point.
      data = page.getDataReadWrite();
      setBigStringId(data,start + 3,stringId);
    }
    else
    {
      // Short content is encoded directly into the record; its length was already counted in the
      // allocation size.
      Page.writeString(data,start + 3,content);
    }
    {
      // When the owner has a version context, the new node's reference is built in that same
      // context.
      if (owner.getVersionContext() != null)
      {
        return new DomEntityReference(page,slot,owner.getVersionContext());
      }
    }
    return new DomEntityReference(page, slot);
  }
}

/**
 * Opens the record at slot 0 of the page that the owner ID names. It uses this node's version
 * context when one is set, so the document is read in the same version as the node.
 */
DomDocument getOwningDocument()
{
  long id = getOwnerId();
  Page page = getSession().getPage(id);
  if (getVersionContext() != null)
  {
    return DomDocument.openDocumentInContext(page, 0, getVersionContext());
  }
  return DomDocument.newDomDocument(page, 0);
}

private static int getZeroOffset(byte[] data, int start)
{
  return 0;
}

/**
 * The type byte is treated as present in every record; serializeFields writes it on that basis.
 */
private static boolean isTypeByteOmitted(byte[] data, int start)
{
  return false;
}

private boolean hasExtraFlag()
{
  return false;
}

/**
 * The flags byte sits one byte past the object start, right after the type byte, in every record.
 */
private static int getFlagsOffset(byte[] data, int start)
{
  return 1;
}

/**
 * Every record is treated as having a flags byte, so each reference's presence is decided by its
 * flag bits alone.
 */
private static boolean isFlagsOmitted(byte[] data, int start)
{
  return false;
}

private boolean needsPageReload()
{
  return false;
}

/**
 * Two bytes, type plus flags, come before the first reference in every record.
 */
private static int getHeaderSize(byte[] data, int start)
{
  return 2;
}

/**
 * Resolves the record, following one forward if present, and reports bit 0x80 of its flags byte.
 * No authority or interrupt check is made.
 */
@Override
public boolean getReadOnly()
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    // The slot entry at offset gives the record's start, and the two bytes before it give its end.
    // A record whose end is not above its start is rejected with error 104.
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A first byte of -128 or -127 marks a moved record rather than a type byte. -128 stores a
    // packed relative forward right after the marker, while -127 takes the target from
    // getForwardedOid.
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      // The relative forward is added to this node's own page-and-slot, not to the position of the
      // page it was read from.
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      // Only one hop is followed; the record found at the target is used as it is, with the
      // assertions checking its slot and size.
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    // The flags byte is found from the resolved start, so a moved record's flags are the ones
    // read.
    pos += getFlagsOffset(data,start);

    return (data[pos] & 0x80) != 0;
  }
}

/**
 * Resolves the record with writable data, following one forward, and sets or clears bit 0x80 of
 * the flags byte. The record's size does not change.
 */
@Override
public void setReadOnly(boolean readOnly)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      // The forward target is fetched writable as well, because the flag must be changed in the
      // moved record rather than in the forwarding stub.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }

    if (needsPageReload())
    {
      // changes above may have invalidated 'data' and pos
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();

      // follow possible storage forward
      offset = getOffset(data,slot);

      {
        start = Page.readUnsignedShort(data,offset);
        end = Page.readUnsignedShort(data,offset - 2);
        if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127)
        {
          /* follow the storage forward further */
          long refPs;
          if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
          else
          {
            refPs = getForwardedOid();
          }
          slotpage = getPageFromPS(refPs);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refPs);
          assert slot < Page.readUnsignedShort(data,27):slot;
          offset = getOffset(data,slot);
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          assert end > start;
        }

      }
    }

    int pos = start; // to increment

    pos += getFlagsOffset(data,start);

    // Only the read-only bit changes; the null and 'is next' bits sharing this byte are kept by
    // the OR and AND-NOT masks.
    if (readOnly)
    {
      data[pos] |= 0x80;
    }
    else
    {
      data[pos] &= ~0x80;
    }
  }
}

/**
 * Decodes the first reference: a packed value right after the two-byte header, where 0 means null
 * and any other value is a relative distance from this node's own page-and-slot.
 */
private DomNode readFirstRef()
{
  // Each reference read starts with checkInterrupt, so a walk that calls these readers repeatedly
  // passes through it at every step.
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    long d;

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    assert pos < end;
    // No flag guards the first reference. Its bytes are present in every record, with packed 0
    // meaning null.
    d = unpackLong(data,pos);
    if (d == 0) return null; // null pointer
    long diff = getRelDiff(d);

    // The distance is applied to this node's own page-and-slot. For example, with this node at
    // 5000 and a decoded diff of -12, the target is 4988, which is then split into page and slot.
    long id = getPageAndSlot() + diff;

    Page refPage = getPageFromPS(id);
    int refSlot = getSlotFromPS(id);

    // The target node is built in the same version context as this node when one is set.
    if (getVersionContext() != null)
    {
      return DomNode.fromSlotInContext(refPage,refSlot,getVersionContext());
    }

    return DomNode.newDomNode(refPage,refSlot);
  }
}

/**
 * Checks read authority before decoding; addAllReferences uses the unchecked variant instead.
 */
DomNode getFirstRef()
{
  checkReadAuthority();
  return readFirstRef();
}

/**
 * Skips the read-authority check; addAllReferences uses it when collecting reachable objects.
 */
private DomNode readFirstRefUnchecked()
{
  return readFirstRef();
}

/**
 * Stores the first reference in place. The packed field is resized when the new encoding is
 * shorter or longer than the old one, and packed 0 is written for null.
 */
private void writeFirstRef(DomNode value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // get the value, if null, store a zero
    int valuePos = pos;
    assert valuePos < end;
    // oldLen is the current byte length of the stored packed field, read from the data. Comparing
    // it with the new length decides whether bytes must be removed or inserted.
    int oldLen = packedLongLen(data,valuePos);
    long packed;
    int len;
    // Null is written as packed 0, so the field keeps at least one byte and the later fields stay
    // where the readers expect them.
    if (value == null) packed = 0l;
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      // A node pointing at itself would give diff 0, which would read back as null, so this
      // assertion excludes self-references.
      assert diff != 0 : diff;
      // getAbsDiff turns the signed distance into the packed form that getRelDiff decodes on read.
      packed = getAbsDiff(diff);
    }
    len = packedLongLen(packed);
    if (len < oldLen)
    {
      // The surplus bytes are removed at valuePos before the shorter value is written there.
      shrinkObject(data,slot,valuePos,oldLen - len);
    }
    else if (len > oldLen)
    {
      // enlarge inserts the missing bytes at valuePos. When it returns true, the record is
      // re-resolved, because the data array, start and end read earlier no longer describe it.
      if (enlarge(data,slot,valuePos,len - oldLen))
      {
        // rel keeps the field's distance from the record start so it can be applied to the new
        // start. For example, start 120 and valuePos 122 give rel 2, and a new start of 300 then
        // gives valuePos 302.
        int rel = valuePos - start;

        // reload page and start, as enlarging may have moved the object
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);
        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
        valuePos = start + rel;
      }

    }
    // The value is written only after any resize, so it fills exactly the len bytes now reserved
    // at valuePos.
    packLong(data,valuePos,packed);
  }
}

/**
 * Checks write authority, then writes the first reference through writeFirstRef.
 */
void setFirstRef(DomNode value)
{
  checkWriteAuthority();
  writeFirstRef(value);
}

private void writeFirstRefUnchecked(DomNode value)
{
  writeFirstRef(value);
}

/**
 * Decodes the optional second reference, which occupies bytes only when its null bit 0x08 is
 * clear.
 */
private DomNode readSecondRef()
{
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    long d;

    // A null second reference is reported from the flag alone, without reading any reference
    // bytes.
    if (isFlagsOmitted(data,start) || (data[start + getFlagsOffset(data,start)] & 0x08) != 0)
    {
      return null; // null reference
    }

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // The first reference's length comes from its own encoding, so the second reference starts
    // right after it.
    pos += packedLongLen(data,pos); // Skip first ref

    assert pos < end;
    d = unpackLong(data,pos);
    // Unlike the first reference, there is no test for 0 here, because a stored second reference
    // is never null; null is recorded only by the flag.
    long diff = getRelDiff(d);

    long id = getPageAndSlot() + diff;

    Page refPage = getPageFromPS(id);
    int refSlot = getSlotFromPS(id);

    if (getVersionContext() != null)
    {
      return DomNode.fromSlotInContext(refPage,refSlot,getVersionContext());
    }

    return DomNode.newDomNode(refPage,refSlot);
  }
}

DomNode getSecondRef()
{
  checkReadAuthority();
  return readSecondRef();
}

private DomNode readSecondRefUnchecked()
{
  return readSecondRef();
}

/**
 * Updates the optional second reference. It is either absent with null bit 0x08 set, or stored
 * right after the first reference, and its bytes are added or removed to match.
 */
private void writeSecondRef(DomNode value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    // valuePos stays 0 while no bytes are stored. A real position is never 0, because it lies at
    // least two header bytes past the record start.
    int valuePos = 0;

    // oldLen 0 means there are no stored bytes to remove or reuse.
    int oldLen = 0;

    // When the null bit is clear, the reference already has bytes, whose position and length are
    // found so they can be reused or resized.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {

      // The reference is currently stored; find its position and length

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);

      // position of the stored reference
      valuePos = pos;
      assert valuePos < end;
      oldLen = packedLongLen(data,valuePos);
    }
    else
    {
      if (needsPageReload())
      {
        // changes above may have invalidated 'data' and pos
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);

        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
      }
      // The null bit is cleared up front, and the null path below sets it again. So writing null
      // over null leaves the flags as they were and keeps the record's size.
      data[start + getFlagsOffset(data,start)] &= ~(0x08); // Clear 'null' flag
    }

    if (value == null)
    {
      pos = start; // to increment
      pos += getFlagsOffset(data,start);
      data[pos] |= 0x08; // Set 'null' flag
      // Only bytes that were actually stored are removed. If the reference was already null,
      // oldLen is 0 and nothing shrinks.
      if (oldLen != 0)
      {
        shrinkObject(data,slot,valuePos,oldLen);
      }
      return;
    }

    // Store the reference

    long diff = value.getPageAndSlot() - getPageAndSlot();

    // A zero distance would be a self-reference; the assertion keeps it out, as in writeFirstRef.
    assert diff != 0 : diff;

    long packed = getAbsDiff(diff);

    // Reaching here with valuePos 0 means the reference was null before. Its position is right
    // after the first reference, and enlarge inserts the full len bytes there because oldLen is 0.
    if (valuePos == 0)
    {

      pos = start; // to increment

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);

      // position of the stored reference
      valuePos = pos;
    }

    // The new length decides the resize. For example, an old 1-byte value replaced by a 3-byte one
    // enlarges the record by 2 at valuePos.
    int len = packedLongLen(packed);

    if (len < oldLen)
    {
      shrinkObject(data,slot,valuePos,oldLen - len);
    }
    else if (len > oldLen)
    {
      if (enlarge(data,slot,valuePos,len - oldLen))
      {
        // The field's offset from the start is kept so it survives a move of the record during
        // enlarge.
        int rel = valuePos - start;

        // reload page and start, as enlarging may have moved the object
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);
        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
        valuePos = start + rel;
      }

    }
    // The packed distance is written last, into space that now matches its length.
    packLong(data,valuePos,packed);
  }
}

/**
 * Checks write authority, then writes the second reference through writeSecondRef.
 */
void setSecondRef(DomNode value)
{
  checkWriteAuthority();
  writeSecondRef(value);
}

private void writeSecondRefUnchecked(DomNode value)
{
  writeSecondRef(value);
}

/**
 * Decodes the optional third reference (null bit 0x04). It follows the first reference and, when
 * present, the second.
 */
private DomNode readThirdRef()
{
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    long d;

    // As with the second reference, a set null bit returns null without touching the reference
    // bytes.
    if (isFlagsOmitted(data,start) || (data[start + getFlagsOffset(data,start)] & 0x04) != 0)
    {
      return null; // null reference
    }

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    // The second reference's bytes are skipped only when its null bit is clear, since a null
    // second reference takes no space.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }

    assert pos < end;
    d = unpackLong(data,pos);
    // The stored value is turned into a signed distance from this node, as for the other
    // references.
    long diff = getRelDiff(d);

    long id = getPageAndSlot() + diff;

    Page refPage = getPageFromPS(id);
    int refSlot = getSlotFromPS(id);

    if (getVersionContext() != null)
    {
      return DomNode.fromSlotInContext(refPage,refSlot,getVersionContext());
    }

    return DomNode.newDomNode(refPage,refSlot);
  }
}

DomNode getThirdRef()
{
  checkReadAuthority();
  return readThirdRef();
}

private DomNode readThirdRefUnchecked()
{
  return readThirdRef();
}

/**
 * Updates the optional third reference. Its position depends on whether the second reference is
 * present, and its bytes are added or removed to match the new value.
 */
private void writeThirdRef(DomNode value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    int valuePos = 0;

    int oldLen = 0;

    // A clear 0x04 bit means the third reference has stored bytes to locate.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {

      // The reference is currently stored; find its position and length

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      // The second reference is stepped over only if it has bytes, so the third reference's
      // position moves with the second reference's presence.
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }

      // position of the stored reference
      valuePos = pos;
      assert valuePos < end;
      oldLen = packedLongLen(data,valuePos);
    }
    else
    {
      if (needsPageReload())
      {
        // changes above may have invalidated 'data' and pos
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);

        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
      }
      // The null bit is cleared before the new value is handled; the null path below restores it.
      data[start + getFlagsOffset(data,start)] &= ~(0x04); // Clear 'null' flag
    }

    if (value == null)
    {
      pos = start; // to increment
      pos += getFlagsOffset(data,start);
      // Setting null marks the flag and then drops any bytes the reference had, so no stale
      // distance remains between the references.
      data[pos] |= 0x04; // Set 'null' flag
      if (oldLen != 0)
      {
        shrinkObject(data,slot,valuePos,oldLen);
      }
      return;
    }

    // Store the reference

    long diff = value.getPageAndSlot() - getPageAndSlot();

    assert diff != 0 : diff;

    long packed = getAbsDiff(diff);

    // When the third reference had no bytes, its new position is after the first reference and the
    // second when present.
    if (valuePos == 0)
    {

      pos = start; // to increment

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }

      // position of the stored reference
      valuePos = pos;
    }

    int len = packedLongLen(packed);

    if (len < oldLen)
    {
      shrinkObject(data,slot,valuePos,oldLen - len);
    }
    else if (len > oldLen)
    {
      // Growing the field can move the record. In that case the block below re-resolves it and
      // recomputes valuePos from rel.
      if (enlarge(data,slot,valuePos,len - oldLen))
      {
        int rel = valuePos - start;

        // reload page and start, as enlarging may have moved the object
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);
        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
        valuePos = start + rel;
      }

    }
    packLong(data,valuePos,packed);
  }
}

/**
 * Checks write authority, then writes the third reference through writeThirdRef.
 */
void setThirdRef(DomNode value)
{
  checkWriteAuthority();
  writeThirdRef(value);
}

private void writeThirdRefUnchecked(DomNode value)
{
  writeThirdRef(value);
}

/**
 * Decodes the fourth reference, which has three states: null (bit 0x40), 'is next' (bit 0x20), or
 * a stored packed distance after the present first three references. 'Is next' means the object at
 * this node's page-and-slot plus one, with no bytes stored.
 */
private DomNode readFourthRef()
{
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    long d;

    // The null bit is tested first, so a record with 0x40 set reads as null whatever 0x20 says.
    if (isFlagsOmitted(data,start) || (data[start + getFlagsOffset(data,start)] & 0x40) != 0)
    {
      return null; // null reference
    }

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }
    // The third reference is stepped over only when its null bit is clear, just as the second was.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      // Skip third ref
      pos += packedLongLen(data,pos);
    }
    // Bytes are read only when the 'is next' bit is clear; otherwise the target is derived from
    // this node's own position.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {

      assert pos < end;
      d = unpackLong(data,pos);
      long diff = getRelDiff(d);

      long id = getPageAndSlot() + diff;

      Page refPage = getPageFromPS(id);
      int refSlot = getSlotFromPS(id);

      if (getVersionContext() != null)
      {
        return DomNode.fromSlotInContext(refPage,refSlot,getVersionContext());
      }

      return DomNode.newDomNode(refPage,refSlot);
    }
    else
    {
      // the referenced object is stored directly after this one
      if (getVersionContext() != null)
      {
        // For example, a node at page-and-slot 7000 with the 'is next' bit set returns the node at
        // 7001, split into page and slot.
        return DomNode.fromSlotInContext(getPageFromPS(getPageAndSlot() + 1),getSlotFromPS(getPageAndSlot() + 1),getVersionContext());
      }

      return DomNode.newDomNode(getPageFromPS(getPageAndSlot() + 1),getSlotFromPS(getPageAndSlot() + 1));
    }
  }
}

DomNode getFourthRef()
{
  checkReadAuthority();
  return readFourthRef();
}

private DomNode readFourthRefUnchecked()
{
  return readFourthRef();
}

/**
 * Updates the fourth reference. It chooses between the null flag, the 'is next' flag for a target
 * at distance 1, and a stored packed distance, then adds or removes the stored bytes to match.
 */
private void writeFourthRef(DomNode value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    int valuePos = 0;

    int oldLen = 0;

    // A clear null bit means the reference is either stored or 'is next'; the inner test separates
    // the two.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0))
    {

      // The reference is currently set; find its position and length

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
      {
        // Skip third ref
        pos += packedLongLen(data,pos);
      }

      // Only a reference that is neither null nor 'is next' has stored bytes whose position and
      // length must be found.
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
      {

        // position of the stored reference
        valuePos = pos;
        assert valuePos < end;
        oldLen = packedLongLen(data,valuePos);
      }
      else
      {
        if (needsPageReload())
        {
          // changes above may have invalidated 'data' and pos
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();

          // follow possible storage forward
          offset = getOffset(data,slot);

          {
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
              /* follow the storage forward further */
              long refPs;
              if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
              else
              {
                refPs = getForwardedOid();
              }
              slotpage = getPageFromPS(refPs);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refPs);
              assert slot < Page.readUnsignedShort(data,27):slot;
              offset = getOffset(data,slot);
              start = Page.readUnsignedShort(data,offset);
              end = Page.readUnsignedShort(data,offset - 2);
              assert end > start;
            }

          }
        }
        // Leaving the 'is next' state clears 0x20. The code below then sets the null flag, sets
        // 'is next' again, or inserts stored bytes, depending on the new value.
        data[start + getFlagsOffset(data,start)] &= ~(0x20); // Clear 'is next' flag
      }

    }
    else
    {
      if (needsPageReload())
      {
        // changes above may have invalidated 'data' and pos
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);

        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
      }
      // Leaving the null state clears only 0x40; the distance check below decides whether 'is
      // next' or stored bytes apply.
      data[start + getFlagsOffset(data,start)] &= ~(0x40); // Clear 'null' flag
    }

    if (value == null)
    {
      pos = start; // to increment
      pos += getFlagsOffset(data,start);
      // Setting null also drops any stored bytes. An 'is next' bit from before was already cleared
      // above.
      data[pos] |= 0x40; // Set 'null' flag
      if (oldLen != 0)
      {
        shrinkObject(data,slot,valuePos,oldLen);
      }
      return;
    }

    // Store the reference

    long diff = value.getPageAndSlot() - getPageAndSlot();

    assert diff != 0 : diff;

    // Check for 'is next' reference
    if (diff == 1)
    {
      // The reference is the object stored after this one, so no reference needs
      // to be stored, update flags instead

      pos = start; // to increment
      pos += getFlagsOffset(data,start);
      // With diff 1, for example this node at 7000 and the target at 7001, the flag replaces the
      // packed bytes, and any previously stored bytes are removed.
      data[pos] |= 0x20; // Set 'is next' flag
      if (oldLen != 0)
      {
        shrinkObject(data,slot,valuePos,oldLen);
      }
      return;
    }

    // Any other distance is stored as packed bytes, just as for the other references.
    long packed = getAbsDiff(diff);

    // valuePos 0 here means the reference was null or 'is next' before. Its position is therefore
    // after the present first three references, and the full len bytes are inserted.
    if (valuePos == 0)
    {

      pos = start; // to increment

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
      {
        // Skip third ref
        pos += packedLongLen(data,pos);
      }

      // position of the stored reference
      valuePos = pos;
    }

    int len = packedLongLen(packed);

    if (len < oldLen)
    {
      shrinkObject(data,slot,valuePos,oldLen - len);
    }
    else if (len > oldLen)
    {
      if (enlarge(data,slot,valuePos,len - oldLen))
      {
        // The field's offset from the record start is kept across a possible move by enlarge.
        int rel = valuePos - start;

        // reload page and start, as enlarging may have moved the object
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);
        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
        valuePos = start + rel;
      }

    }
    packLong(data,valuePos,packed);
  }
}

/**
 * Checks write authority, then writes the fourth reference through writeFourthRef.
 */
void setFourthRef(DomNode value)
{
  checkWriteAuthority();
  writeFourthRef(value);
}

private void writeFourthRefUnchecked(DomNode value)
{
  writeFourthRef(value);
}

/**
 * Decodes the optional fifth reference (null bit 0x10), which follows whichever of references one
 * to four have bytes.
 */
private DomNode readFifthRef()
{
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    long d;

    if (isFlagsOmitted(data,start) || (data[start + getFlagsOffset(data,start)] & 0x10) != 0)
    {
      return null; // null reference
    }

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      // Skip third ref
      pos += packedLongLen(data,pos);
    }
    // The fourth reference has bytes only when it is neither null nor 'is next', so both bits must
    // be clear before it is skipped.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {
      // Skip fourth ref
      pos += packedLongLen(data,pos);
    }

    assert pos < end;
    d = unpackLong(data,pos);
    // The fifth reference is read as a signed distance from this node, like the others.
    long diff = getRelDiff(d);

    long id = getPageAndSlot() + diff;

    Page refPage = getPageFromPS(id);
    int refSlot = getSlotFromPS(id);

    if (getVersionContext() != null)
    {
      return DomNode.fromSlotInContext(refPage,refSlot,getVersionContext());
    }

    return DomNode.newDomNode(refPage,refSlot);
  }
}

DomNode getFifthRef()
{
  checkReadAuthority();
  return readFifthRef();
}

private DomNode readFifthRefUnchecked()
{
  return readFifthRef();
}

/**
 * Updates the optional fifth reference, the last one before the content. Its bytes are inserted or
 * removed so that the content keeps following it directly.
 */
private void writeFifthRef(DomNode value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    int valuePos = 0;

    int oldLen = 0;

    // A clear 0x10 bit means the fifth reference has stored bytes to locate.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x10) == 0))
    {

      // The reference is currently stored; find its position and length

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
      {
        // Skip third ref
        pos += packedLongLen(data,pos);
      }
      // The same two-bit test as in readFifthRef decides whether the fourth reference occupies
      // bytes.
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
      {
        // Skip fourth ref
        pos += packedLongLen(data,pos);
      }

      // position of the stored reference
      valuePos = pos;
      assert valuePos < end;
      oldLen = packedLongLen(data,valuePos);
    }
    else
    {
      if (needsPageReload())
      {
        // changes above may have invalidated 'data' and pos
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);

        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
      }
      // The null bit is cleared before the value is handled; the null path below sets it again.
      data[start + getFlagsOffset(data,start)] &= ~(0x10); // Clear 'null' flag
    }

    if (value == null)
    {
      pos = start; // to increment
      pos += getFlagsOffset(data,start);
      // A null fifth reference drops its stored bytes, so the content then starts right after the
      // fourth reference's position.
      data[pos] |= 0x10; // Set 'null' flag
      if (oldLen != 0)
      {
        shrinkObject(data,slot,valuePos,oldLen);
      }
      return;
    }

    // Store the reference

    long diff = value.getPageAndSlot() - getPageAndSlot();

    assert diff != 0 : diff;

    long packed = getAbsDiff(diff);

    // When the fifth reference had no bytes, its position is after all present earlier references,
    // which is also where the content began.
    if (valuePos == 0)
    {

      pos = start; // to increment

      pos += getHeaderSize(data,start);

      // Skip first ref
      pos += packedLongLen(data,pos);
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
      {
        // Skip second ref
        pos += packedLongLen(data,pos);
      }
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
      {
        // Skip third ref
        pos += packedLongLen(data,pos);
      }
      if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
      {
        // Skip fourth ref
        pos += packedLongLen(data,pos);
      }

      // position of the stored reference
      valuePos = pos;
    }

    int len = packedLongLen(packed);

    if (len < oldLen)
    {
      shrinkObject(data,slot,valuePos,oldLen - len);
    }
    else if (len > oldLen)
    {
      // Enlarging can move the record; the block below re-resolves it and restores valuePos
      // through rel.
      if (enlarge(data,slot,valuePos,len - oldLen))
      {
        int rel = valuePos - start;

        // reload page and start, as enlarging may have moved the object
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();

        // follow possible storage forward
        offset = getOffset(data,slot);
        {
          start = Page.readUnsignedShort(data,offset);
          end = Page.readUnsignedShort(data,offset - 2);
          if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            /* follow the storage forward further */
            long refPs;
            if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            else
            {
              refPs = getForwardedOid();
            }
            slotpage = getPageFromPS(refPs);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data,27):slot;
            offset = getOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            assert end > start;
          }

        }
        valuePos = start + rel;
      }

    }
    packLong(data,valuePos,packed);
  }
}

/**
 * Checks write authority, then writes the fifth reference through writeFifthRef.
 */
void setFifthRef(DomNode value)
{
  checkWriteAuthority();
  writeFifthRef(value);
}

private void writeFifthRefUnchecked(DomNode value)
{
  writeFifthRef(value);
}

/**
 * Returns the node's content, which fills the record from just after the last present reference to
 * the record's end.
 */
private String readContent()
{
  // Starts with the same interrupt check as the reference readers.
  checkInterrupt();
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }

    int pos = start; // to increment

    pos += getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      // Skip third ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {
      // Skip fourth ref
      pos += packedLongLen(data,pos);
    }
    // After the fifth reference is stepped over, pos is the first content byte.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x10) == 0))
    {
      // Skip fifth ref
      pos += packedLongLen(data,pos);
    }

    // the string to return
    int stringEnd = end;

    // decode the string
    assert pos <= end;
    assert stringEnd <= end;
    // A zero first byte with a non-empty range marks an 8-byte big-string ID. An empty range, with
    // stringEnd equal to pos, is decoded as an inline string instead.
    if (data[pos] == 0 && (stringEnd > pos))
    {
      // This must be a 'big-string' reference;
      // the string is saved externally in a string-page
      // and referenced by an 8-byte ID
      // see below, writeContent for instructions how
      // to save and find the ID
      assert stringEnd - pos == 8;
      // The ID read from the record is resolved through the session's string pages to get the full
      // string.
      long stringId = getBigStringId(data,pos);
      return unpackBigString(getSession(),stringId);
    }
    else
    {
      // Inline content is decoded from the bytes between pos and the record end.
      return Page.decodeString(data,pos,stringEnd);
    }
  }
}

/**
 * Checks read authority, then decodes the content through readContent.
 */
String getContent()
{
  checkReadAuthority();
  return readContent();
}

private String readContentUnchecked()
{
  return readContent();
}

/**
 * Replaces the content. The inline area is resized, and the value moves into or out of a string
 * page as its encoded length crosses half the page size.
 */
private void writeContent(String value)
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadWrite();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    int oldLen; // previous length of the stored string
    int valuePos; // start of string, at end of other refs

    // Nonzero when the current content is a big-string ID, so that its string-page entry can be
    // updated or deleted.
    long wasBigString = 0;

    // The header and every present reference are stepped over, using the same flag tests as
    // readContent, to reach the content.
    pos += getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      // Skip third ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {
      // Skip fourth ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x10) == 0))
    {
      // Skip fifth ref
      pos += packedLongLen(data,pos);
    }

    valuePos = pos;

    // The content runs to the record end, so its old length is end - valuePos. For example, end
    // 200 and valuePos 180 give 20 bytes.
    oldLen = end - valuePos;

    // old string
    int stringLength = oldLen;
    int stringStart = valuePos;
    assert stringLength >= 0;
    assert stringStart <= end;
    // The same zero-first-byte test as readContent detects a big-string ID already in place.
    if (data[stringStart] == 0 && (stringLength > 0))
    {
      // This is a 'big-string' reference;
      // the string is saved externally in a string-page
      // and referenced by an 8-byte ID
      assert stringLength == 8:stringLength;
      wasBigString = getBigStringId(data,stringStart);
    }

    int len;
    {
      len = Page.encodedLength(value);
      boolean bigString = false;
      // For example, with a 4096-byte page, an encoded length of 2049 goes to a string page and
      // takes 8 bytes, while 2048 stays inline.
      if (len > getPageSize() / 2)
      {
        bigString = true;
        // Store the string in a separate page,
        // referenced by an ID;
        // the reference is stored in 8 octets
        len = 8;
      }

      // The area is resized at valuePos, the content start, before any bytes are written.
      // Replacing one big string with another keeps 8 bytes and needs no resize.
      if (len < oldLen)
      {
        shrinkObject(data,slot,valuePos,oldLen - len);
      }
      else if (len > oldLen)
      {
        // If enlarge moves the record, the block below re-resolves it and recomputes valuePos from
        // the content's offset within the record.
        if (enlarge(data,slot,valuePos,len - oldLen))
        {
          int rel = valuePos - start;

          // reload page and start, as enlarging may have moved the object
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();

          // follow possible storage forward
          offset = getOffset(data,slot);
          {
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset - 2);
            if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
              /* follow the storage forward further */
              long refPs;
              if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
              else
              {
                refPs = getForwardedOid();
              }
              slotpage = getPageFromPS(refPs);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refPs);
              assert slot < Page.readUnsignedShort(data,27):slot;
              offset = getOffset(data,slot);
              start = Page.readUnsignedShort(data,offset);
              end = Page.readUnsignedShort(data,offset - 2);
              assert end > start;
            }

          }
          valuePos = start + rel;
        }

      }

      // valuePos contains the position of the string in the data array
      if (bigString)
      {
        // Keeping the existing ID means only the string page changes; the 8 bytes in the record
        // stay as they are.
        if (wasBigString != 0)
        {
          // This string was formerly added to a string-page
          // and its ID is already stored here, so only the string-page is updated
          repackBigString(getSession(),getOwnerId(),wasBigString,value);
        }
        else
        {
          // A new entry is made in the owner's string page, and the writable array is fetched
          // again to store its ID at valuePos.
          long stringId = packBigString(getSession(),getOwnerId(),value);
          setBigStringId(slotpage.getDataReadWrite(),valuePos,stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          // This string was formerly added to a string-page,
          // but now it's stored in the original location;
          // so delete it from the string-page before overwriting the reference
          deleteBigString(getSession(),getOwnerId(),wasBigString);
          // The array is fetched again after the string-page deletion, so the inline write goes to
          // the page's current writable buffer.
          data = slotpage.getDataReadWrite();
        }
        // The inline string fills exactly the len bytes reserved by the resize above.
        Page.writeString(data,valuePos,value);
      }
    }
  }
}

/**
 * Checks write authority, then replaces the content through writeContent.
 */
void setContent(String value)
{
  checkWriteAuthority();
  writeContent(value);
}

/**
 * Bypasses the write-authority check; deserializeFields uses it to fill a freshly allocated
 * record.
 */
private void writeContentUnchecked(String value)
{
  writeContent(value);
}

/**
 * Frees the content's string-page entry when the content is a big-string ID. Inline content needs
 * no cleanup, and the record itself is left unchanged.
 */
@Override
protected void deleteAnyBigStrings()
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    // The header size is added directly to start so that pos begins at the first reference.
    int pos = start + getHeaderSize(data,start);

    // Skip first ref
    pos += packedLongLen(data,pos);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      // Skip second ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      // Skip third ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {
      // Skip fourth ref
      pos += packedLongLen(data,pos);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x10) == 0))
    {
      // Skip fifth ref
      pos += packedLongLen(data,pos);
    }

    // the string to delete
    int stringStart = pos;
    // The content runs from stringStart to the record end, so its length decides whether an ID can
    // be present.
    int stringLength = end - stringStart;
    assert stringStart <= end;

    // check if this is a 'big-string' reference;
    // the string is saved externally in a string-page
    // and referenced by an 8-byte ID
    // see writeContent for instructions how
    // to save and find the ID
    if (data[stringStart] == 0 && (stringLength > 0))
    {
      // A big-string reference always takes exactly 8 bytes; the assertion checks that before the
      // ID is read and the entry is deleted.
      assert stringLength == 8:stringLength;
      long stringId = getBigStringId(data,stringStart);
      deleteBigString(getSession(),getOwnerId(),stringId);
    }
  }
}

/**
 * Builds a reference to the same page ID and slot in another session, keeping the version context
 * when one is set.
 */
public DomEntityReference cloneForSession(Session session)
{
  Page origPage = getPage();
  // The page is flushed before the other session loads it by ID, so that load happens after this
  // session's flush.
  origPage.flush();
  Page clonePage = session.getPage(origPage.getPageId());

  if (getVersionContext() != null)
  {
    return createNodeInContext(clonePage,getSlot(),getVersionContext());
  }
  return createNode(clonePage,getSlot());
}

/**
 * Writes the type byte, a flags byte with references two to five forced to null, and the content.
 * The packed references themselves are stepped over and not written.
 */
@Override
protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();

  // follow possible storage forward
  int offset = getOffset(data,slot);
  {
    int start = Page.readUnsignedShort(data,offset);
    int end = Page.readUnsignedShort(data,offset - 2);
    if (end <= start) throw new MinetraException(104,getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127)
    {
      /* follow the storage forward further */
      long refPs;
      if (data[start] == -128) refPs = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
      else
      {
        refPs = getForwardedOid();
      }
      slotpage = getPageFromPS(refPs);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refPs);
      assert slot < Page.readUnsignedShort(data,27):slot;
      offset = getOffset(data,slot);
      start = Page.readUnsignedShort(data,offset);
      end = Page.readUnsignedShort(data,offset - 2);
      assert end > start;
    }
    int pos = start; // to increment

    long d;
    if (!isTypeByteOmitted(data,start))
    {
      // The type byte is copied unchanged, so node type bits survive the round trip.
      int value = data[pos]; // type byte
      serializer.writeByte((byte) value);
      pos += 1;
    }

    if (!isFlagsOmitted(data,start))
    {
      // Rewrites the flags so that only the read-only bit and the low bits pass through. For
      // example, 0x83 becomes 0xDF: 0x40, 0x10, 0x08 and 0x04 are set and 0x20 is cleared.
      int value = data[pos]; // flags byte
      value |= (0x40); // Set fourth ref null flag
      value &= ~(0x20); // Clear fourth ref points to next flag
      value |= (0x10); // Set fifth ref null flag
      value |= 0x08; // Set  second ref null flag
      value |= 0x04; // Set  third ref null flag
      serializer.writeByte((byte) value);
      pos += 1;
    }

    // Each reference's length is taken from its decoded value, and pos is advanced past it until
    // it reaches the content.
    d = unpackLong(data,pos); // first ref
    pos += packedLongLen(d);
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x08) == 0))
    {
      long p = unpackLong(data,pos); // second ref
      pos += packedLongLen(p);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x04) == 0))
    {
      long p = unpackLong(data,pos); // third ref
      pos += packedLongLen(p);
    }
    // The fourth reference is skipped only when it has bytes, using the record's own flags rather
    // than the rewritten ones.
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x40) == 0) && ((data[start + getFlagsOffset(data,start)] & 0x20) == 0))
    {
      long p = unpackLong(data,pos); // fourth ref
      pos += packedLongLen(p);
    }
    if (!isFlagsOmitted(data,start) && ((data[start + getFlagsOffset(data,start)] & 0x10) == 0))
    {
      long p = unpackLong(data,pos); // fifth ref
      pos += packedLongLen(p);
    }

    // the string length
    int len = end - pos;
    // decode the string
    assert pos <= end;
    // A big string is written through serializeBigString; inline content is copied as its raw
    // bytes between pos and end.
    if (data[pos] == 0 && (len) > 0)
    {
      // This must be a 'big-string' reference;
      // the string is saved externally in a string-page
      // and referenced by an 8-byte ID
      // see writeContent for instructions how
      // to save and find the ID
      assert len == 8;
      long stringId = getBigStringId(data,pos);
      serializeBigString(serializer,getSession(),stringId);

    }
    else
    {

      serializer.writeUtf8Bytes(data,pos,len);

    }

    // serializePostProcess runs after all fields, and the stack frame is returned as received.
    serializePostProcess(serializer);

    return stack;
  }
}

/**
 * Rebuilds a node from the stream written by serializeFields: the type and flags bytes first, then
 * the content string, in that order.
 */
@Override
protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
{

  // The two leading bytes are kept in flags, with their indexes in bytepos: index 0 holds the type
  // byte and index 1 the flags byte.
  byte[] flags = new byte[2];
  int[] bytepos = new int[2];
  byte b;
  bytepos[0] = 0;
  b = deserializer.readByte();
  flags[bytepos[0]] = b;
  bytepos[1] = 1;
  b = deserializer.readByte();
  flags[bytepos[1]] = b;

  Session session = deserializer.getSession();

  // The size estimate is two header bytes, one for the first reference, and one more for each
  // reference the flags mark as present. Flags from serializeFields mark references two to five
  // null, so the estimate is 3.
  int len = 2; // for size estimation
  len += 1; // for the first reference

  if ((flags[bytepos[1]] & 0x08) == 0) len += 1;
  if (((flags[bytepos[1]] & 0x04) == 0)) len += 1;
  // The fourth reference counts only when neither its null bit nor its 'is next' bit is set.
  if (((flags[bytepos[1]] & 0x40) == 0) && ((flags[bytepos[1]] & 0x20) == 0)) len += 1;
  if (((flags[bytepos[1]] & 0x10) == 0)) len += 1;

  {
    // The new record is allocated with the page ID of the deserializer's current owner.
    StoredObject owner = deserializer.currentOwner();

    /* get a PageAndSlot to store the node in */
    long ps = allocateObject(session,owner.getPageid(),len);

    Page page = getPageFromPS(session,ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();

    /* receive offset */
    int offset = getOffset(data,slot);

    /* get the object start */
    int start = Page.readUnsignedShort(data,offset);

    // The type and flags bytes are copied verbatim to the record start.
    for (int i = 0; i < 2; i++)
    {
      data[start + i] = flags[i];
    }

    // Binding this object to the new slot must come before writeContentUnchecked, which finds the
    // record through getPage and getSlot.
    setPageAndSlot(page,slot);
    String str;
    str =

    deserializer.readString();

    // The content goes through the normal write path, so the record is resized to fit the string,
    // and a long string is moved to a string page.
    writeContentUnchecked(str);
    // deserializePostProcess runs after the content is in place, and the stack is returned as
    // received.
    deserializePostProcess(deserializer);

    return stack;
  }
}

/**
 * Passes each of the five references to addReference, reading them without authority checks. Null
 * results for absent references are passed on too, and addNonXodObjectReferences is called last.
 */
@Override
public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
{
  DomNode object = readFirstRefUnchecked();
  addReference(seen,objectsToProcess,object);
  object = readSecondRefUnchecked();
  addReference(seen,objectsToProcess,object);
  object = readThirdRefUnchecked();
  addReference(seen,objectsToProcess,object);
  object = readFourthRefUnchecked();
  addReference(seen,objectsToProcess,object);
  object = readFifthRefUnchecked();
  addReference(seen,objectsToProcess,object);
  addNonXodObjectReferences(seen,objectsToProcess);
}

/**
 * Cloning to a session yields a reference to the same stored record through cloneForSession; no
 * record bytes are copied here.
 */
@Override
public StoredObject cloneObjectTo(Session session)
{
  return cloneForSession(session);
}

}
