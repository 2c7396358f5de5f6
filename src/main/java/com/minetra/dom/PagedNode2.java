/*
 * Gives a node stored in one page slot read and write access to every packed field, finding each
 * field by walking the fields in front of it on each call. Every accessor first locates the slot's
 * body and follows a forward marker to the page where the body now lives. Writers then resize
 * their field with shrinkObject or enlarge and locate the body again if it moved. Public getters
 * and setters call checkReadAuthority or checkWriteAuthority before a shared raw method, and the
 * unchecked variants call the raw method directly. Serialization walks the same layout through a
 * chain of steps, and deserialization rebuilds the node on a fresh page through matching restorer
 * steps in the same order.
 */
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
import com.minetra.core.VersionContext;
import com.minetra.core.util.Blob;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.PersistentHashMap;
import com.minetra.xDB_10_5_11.Version2;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node stored in one page slot as a three-byte header followed by packed fields in a fixed order:
 * id, options, string value, description, ElementRef, SecondRef, ThirdRef, hash map, permissions,
 * type code, blob, Version2 node and VersionRootList. Bits of the flag byte (header byte 1) mark
 * optional fields absent: 0x80 string, 0x40 description, 0x20 hash map, 0x10 permissions, 0x08
 * Version2 node, 0x04 type code, 0x02 VersionRootList. An absent field takes no bytes, so every
 * offset is found by walking the fields in front of it. Changing the order or a bit means changing
 * every reader, writer, serializer and restorer below together.
 */
abstract class PagedNode2 extends DomBasicLibraryChild {
  /**
   * Hands page and slot to the parent with no version context, so getVersion-based branches such
   * as the one in readHashMapRaw take their plain path unless the parent supplies one.
   */
  PagedNode2(final Page pg, final int s) {
    super(pg, s);
  }

  /**
   * Hands page, slot and version context to the parent. readHashMapRaw and copyInSession test
   * getVersion for null to choose between versioned and plain wrappers.
   */
  PagedNode2(final Page pg, final int s, final VersionContext versionContext) {
    super(pg, s, versionContext);
  }

  /**
   * Only wraps the slot and writes no bytes, so the slot must already hold a node body laid out as
   * the class comment describes, or a forward marker to one.
   */
  public static BlobNode ofSlot(final Page pg, final int s) {
    return new BlobNode(pg, s);
  }

  public static BlobNode ofSlotTyped(final Page pg, final int s, final int clsid) {
    return new BlobNode(pg, s);
  }

  /**
   * Versioned factory used by copyInSession when the source node carries a version context, so the
   * copy keeps the same context.
   */
  public static BlobNode ofSlotVersioned(final Page pg, final int s, final VersionContext versionContext) {
    return new BlobNode(pg, s, versionContext);
  }

  /**
   * Allocates a fresh page and lays out a node in slot 0 with only the always-present fields, plus
   * the type code when one is given. len counts the header, the packed id and options, one byte
   * for each of the three references, the type code unless it is -1, and one byte for the blob
   * reference. For example, if id and options each pack into one byte and no type code is given,
   * len = 3 + 1 + 1 + 3 + 1 = 9.
   */
  public static BlobNode create(final SegmentBase segment, final boolean temporary, final int Type, final int NodeType, final long IdInternal, final int Options, final int NameBaseContentTypeCode) {
    // The session supplies the free page, and the segment and page type passed to getFreePage
    // decide where that page comes from.
    final Session session = segment.getSession();
    int len = 3;
    // packedLongLen gives how many bytes the id takes in packed form, so a small id costs fewer
    // body bytes than a large one.
    len += packedLongLen(IdInternal);
    // The options follow the id directly. This offset holds only for the id length measured above.
    final int offsetOptions = len;
    len += packedIntLen(Options);
    // One byte each for ElementRef, SecondRef and ThirdRef, in that order. A later write of a
    // larger reference grows its byte through enlarge.
    len++;
    len++;
    len++;
    // With string, description, hash map and permissions all absent, the type code sits right
    // after the three reference bytes.
    final int offsetMetadataInternal = len;
    if (NameBaseContentTypeCode != -1) {
      len += packedIntLen(NameBaseContentTypeCode);
    }
    // The blob reference byte is always reserved, whether or not a type code precedes it, because
    // the blob has no absent bit.
    len++;
    // Temporary nodes are allocated on a different page type than persistent ones.
    final int pagetype = temporary ? 1 : 3;
    final Page page = session.getFreePage(segment, pagetype);
    // Reserves a len-byte body in slot 0 of the fresh page. The body's start offset is then read
    // through the slot directory on the next two lines, the same way every accessor finds it.
    final byte[] data = initializeOwnerPage(page, len, 6);
    final int offset = getOffset(data, 0);
    // start is an offset into the whole page array, so each header and field write below adds it
    // to an offset measured from the body start.
    final int start = Page.readUnsignedShort(data, offset);
    // first header byte: kind in the top two bits, node type in the low six bits
    data[start] = 0;
    final byte[] array = data;
    final int n = start;
    // Type keeps only its low two bits, shifted into bits 6 and 7. For example, Type 1 gives 0x40
    // and Type 5 also gives 0x40, since 5 & 0x3 is 1.
    array[n] |= (byte) ((Type & 0x3) << 6);
    final byte[] array2 = data;
    final int n2 = start;
    // NodeType keeps only its low six bits. For example, 0x45 is stored as 0x05.
    array2[n2] |= (byte) ((NodeType & 0x3F) << 0);
    // Bit 0x01 is set first; the absent bits are ORed onto it below.
    data[start + flagIndex(data, start)] = 1;
    // Header byte 2 starts at -1, which is 0xFF. deserializeFields copies this byte from the
    // stream, and no accessor in this class changes it afterwards.
    data[start + typeIndex(data, start)] = -1;
    // start + 3 is the first byte after the header, matching headerLength.
    packLong(data, start + 3, IdInternal);
    // offsetOptions was measured from the body start, so start is added here before packInt writes
    // the options.
    packInt(data, start + offsetOptions, Options);
    // set bits in the flag byte mark optional fields as absent
    final byte[] array3 = data;
    final int n3 = start + flagIndex(data, start);
    // Bits 0x80, 0x40, 0x20 and 0x10 mark the string, description, hash map and permissions
    // absent. This matches len, which reserved no bytes for any of them.
    array3[n3] |= (byte) 128;
    final byte[] array4 = data;
    final int n4 = start + flagIndex(data, start);
    array4[n4] |= (byte) 64;
    final byte[] array5 = data;
    final int n5 = start + flagIndex(data, start);
    array5[n5] |= (byte) 32;
    final byte[] array6 = data;
    final int n6 = start + flagIndex(data, start);
    array6[n6] |= (byte) 16;
    // The type code is the only optional field create can fill; -1 leaves it absent.
    if (NameBaseContentTypeCode == -1) {
      final byte[] array7 = data;
      final int n7 = start + flagIndex(data, start);
      array7[n7] |= 4;
    }
    else {
      // packInt fills exactly the packedIntLen(NameBaseContentTypeCode) bytes counted into len
      // above, so the blob byte that follows keeps its reserved place.
      packInt(data, start + offsetMetadataInternal, NameBaseContentTypeCode);
    }
    final byte[] array8 = data;
    final int n8 = start + flagIndex(data, start);
    // The Version2 node (0x08) and the VersionRootList (0x02) are also marked absent, so a freshly
    // created node carries neither reference and len reserved nothing for them.
    array8[n8] |= 8;
    final byte[] array9 = data;
    final int n9 = start + flagIndex(data, start);
    array9[n9] |= 2;
    // The new node is always slot 0 of its own page.
    return new BlobNode(page, 0);
  }

  private static int headerOffset(final byte[] data, final int start) {
    return 0;
  }

  /**
   * Always false, so serializeFields always writes header byte 0 to the stream.
   */
  private static boolean hasPrefixByte(final byte[] data, final int start) {
    return false;
  }

  private boolean isEmptyFlag() {
    return false;
  }

  /**
   * The flag byte is always header byte 1.
   */
  private static int flagIndex(final byte[] data, final int start) {
    return 1;
  }

  /**
   * Always false, so each hasMiddleByte test below reduces to the flag bit alone.
   */
  private static boolean hasMiddleByte(final byte[] data, final int start) {
    return false;
  }

  /**
   * Always false, so the second slot lookup that writers guard with it does not run.
   */
  private boolean isLegacyLayout() {
    return false;
  }

  /**
   * Header byte 2; create starts it at -1.
   */
  private static int typeIndex(final byte[] data, final int start) {
    return 2;
  }

  /**
   * Always false, so serializeFields always writes header byte 2 to the stream.
   */
  private static boolean hasSuffixByte(final byte[] data, final int start) {
    return false;
  }

  private boolean isCompactLayout() {
    return false;
  }

  /**
   * The header is always three bytes, and the packed id starts right after it.
   */
  private static int headerLength(final byte[] data, final int start) {
    int len = 3;
    return len;
  }

  /**
   * Reads the id, the first field after the header. Every raw reader and writer below locates the
   * body the same way: getOffset finds the slot's directory entry, the unsigned short there is the
   * body start, and the one two bytes before it is the body end.
   */
  private long readPackedLong() {
    // Raw readers call checkInterrupt before touching the page; the raw writers in this class do
    // not.
    checkInterrupt();
    Page slotpage = this.getPage();
    // Readers take the read-only array and writers take getDataReadWrite, and the forwarded target
    // page is fetched the same way. Reading therefore never asks for write access.
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The end offset comes from the directory two bytes before the start entry. Field walks assert
    // against it, and no reader reads past it when the layout is consistent.
    int end = Page.readUnsignedShort(data, offset - 2);
    // An entry whose end does not exceed its start holds no body; the exception names the class,
    // page id and slot.
    if (end <= start) {
      // Thrown with error code 104 before any field is read, so a caller never sees a value
      // decoded from a body whose end does not exceed its start.
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    // the slot may only hold a forward reference to where the object now lives
    if (data[start] <= -127) {
      long refps;
      // -128 stores the target inline, as a packed difference after the marker relative to this
      // node's own page-and-slot. -127 leaves the target to getForwardedOid.
      if (data[start] == -128) {
        // The packed value after the marker is turned back into a signed difference by getRelDiff
        // and added to this node's own page-and-slot, the same rule every stored reference uses.
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      // From here on, page, array, slot, start and end all describe the forwarded body, so every
      // field offset below is measured from the forwarded start.
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    // headerLength is always 3, so the id starts at start + 3 in both the original and the
    // forwarded case.
    pos += headerLength(data, start);
    assert (pos < end);
    // The id's stored length is whatever packedLongLen(data, pos) reports, and every later field
    // walk adds that same length to reach the options.
    return unpackLong(data, pos);
  }

  private long readLongChecked() {
    checkReadAuthority();
    return readPackedLong();
  }

  @Override
  protected long getIdInternalUnchecked() {
    return readPackedLong();
  }

  /**
   * Rewrites the id and resizes its packed form first. Surplus bytes are removed at valuePos, or
   * room is inserted there, so packLong always writes into exactly the space it needs. For
   * example, an id that packed into 1 byte and now needs 3 enlarges the body by 2.
   */
  private void writePackedLong(final long value) {
    Page slotpage = this.getPage();
    // Writers fetch a writable array up front, because the id may be resized and rewritten in this
    // array.
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    // Same forward test as the readers. The writable array of the target page is fetched, so the
    // resize and the write land in the forwarded body.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    // valuePos is both where shrinkObject or enlarge resizes and where packLong writes, so it must
    // point at the first byte of the id.
    int valuePos = pos;
    assert (valuePos < end);
    // The old length is measured from the stored bytes and the new one from the value, so no
    // resize is done when both pack to the same size. For example, replacing id 5 with 7 stays in
    // place if both take one byte.
    final int oldlen = packedLongLen(data, valuePos);
    final int len = packedLongLen(value);
    if (len < oldlen) {
      // shrinkObject removes oldlen - len bytes at valuePos. The code does not look the body up
      // again afterwards, so start and valuePos are used as they are.
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      // enlarging may move the object, so locate it again
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        // The offset inside the body survives a move, because only bytes from valuePos onward
        // changed size; it is re-applied to the new start below.
        final int relative = valuePos - start;
        // The lookup starts again from this node's own page and slot, because after a move the old
        // array, start and end may no longer describe the body.
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        // The enlarge may have forwarded the body even if it was not forwarded before, so the
        // marker is checked again.
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        // The same distance from the body start is applied to the new start. For example, an id at
        // start + 3 in the old body is at newStart + 3 in the moved one.
        valuePos = start + relative;
      }
    }
    // packLong writes exactly len bytes into the space the resize made, so the options that follow
    // are neither overwritten nor left with a gap.
    packLong(data, valuePos, value);
  }

  @Override
  protected void setIdInternal(final long value) {
    // Authority is checked before any byte is touched, so a refused write leaves the body
    // unchanged.
    checkWriteAuthority();
    writePackedLong(value);
  }

  @Override
  protected void setIdInternalUnchecked(final long value) {
    // Same write without checkWriteAuthority. deserializeFields uses it to fill the id of a
    // freshly allocated node.
    writePackedLong(value);
  }

  /**
   * The options follow the packed id, whose length must be skipped first.
   */
  private int readOptionsRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      // The slot number now belongs to the forwarded page, so the options are read from the body
      // there, not from the slot this node was created with.
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    // packedLongLen(data, pos) measures the stored id, so the options offset follows it exactly.
    // For example, a 2-byte id puts the options at start + 5.
    pos += packedLongLen(data, pos);
    assert (pos < end);
    // The options are a packed int, decoded with unpackInt. Their length is what later walks skip
    // with packedIntLen.
    return unpackInt(data, pos);
  }

  @Override
  public int getOptions() {
    // The public getter checks read authority; readOptionsUnchecked below reaches the same raw
    // reader without it.
    checkReadAuthority();
    return readOptionsRaw();
  }

  /**
   * Protected access to the options without checkReadAuthority.
   */
  protected int readOptionsUnchecked() {
    return readOptionsRaw();
  }

  /**
   * Same resize-then-write pattern as writePackedLong, one field further on.
   */
  private void writeOptionsRaw(final int value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is written through its own page's writable array, so the options change
      // lands where readers will look.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    // The id is skipped by its stored length, so the options position is correct whatever size the
    // id currently has.
    pos += packedLongLen(data, pos);
    int valuePos = pos;
    assert (valuePos < end);
    // oldlen uses packedIntLen because the options are an int, unlike the id, which is measured
    // with packedLongLen.
    final int oldlen = packedIntLen(data, valuePos);
    final int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      // The code takes a true result from enlarge to mean the body may have moved. On false it
      // keeps data, start and valuePos as they are.
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        final int relative = valuePos - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        // The options keep the same distance from the body start after a move, so valuePos is
        // rebuilt from the new start.
        valuePos = start + relative;
      }
    }
    // Written last, after any relocation, so the bytes land in the array and position of the
    // body's current location.
    packInt(data, valuePos, value);
  }

  @Override
  protected void setOptions(final int value) {
    // The public setter path checks write authority before any resize.
    checkWriteAuthority();
    writeOptionsRaw(value);
  }

  /**
   * Used by deserializeFields to restore the options without an authority check, right after the
   * id.
   */
  protected void writeOptionsUnchecked(final int value) {
    writeOptionsRaw(value);
  }

  /**
   * Returns null when bit 0x80 marks the string absent. The field is a packed length followed by
   * that many bytes: either the encoded string, or the 8-byte id of a string stored outside the
   * slot.
   */
  private String readStringValue() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded string is read from the target page's read-only array, and any out-of-line
      // copy is fetched through the session below.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x80) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    // The id, then the options, are skipped by their stored lengths to reach the string field.
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    assert (pos < end);
    // The string field opens with its packed payload length, which counts only the bytes after the
    // prefix.
    final int stringlength = unpackInt(data, pos);
    // pos moves past the length prefix to the first payload byte.
    pos += packedIntLen(stringlength);
    // stringend is exclusive: it is one past the last payload byte and is passed as the end bound
    // to decodeString.
    final int stringend = pos + stringlength;
    assert (pos <= end);
    assert (stringend <= end);
    // a leading zero byte marks an id of a string stored outside the slot
    if (data[pos] == 0 && stringend > pos) {
      // An out-of-line reference always takes exactly 8 payload bytes, which the writers guarantee
      // by setting len to 8.
      assert (stringend - pos == 8);
      // getBigStringId reads the 8-byte id, and unpackBigString loads the full text through this
      // node's session.
      final long objectId = getBigStringId(data, pos);
      return unpackBigString(getSession(), objectId);
    }
    // An empty string has stringend equal to pos, so it fails the id test above and decodeString
    // gets an empty range.
    return Page.decodeString(data, pos, stringend);
  }

  private String readStringChecked() {
    checkReadAuthority();
    return readStringValue();
  }

  /**
   * Reads the string value without checkReadAuthority.
   */
  @Override
  protected String getStringValueUnchecked() {
    return readStringValue();
  }

  /**
   * Stores, replaces or removes the string value. An absent field has its 0x80 bit cleared first
   * and counts as zero bytes long, so the resize inserts the whole new field. A null value sets
   * the bit again and removes all oldlen bytes. The out-of-line copy is kept in step: an existing
   * id is repacked in place, a new one is created, or the old one is deleted when the new value
   * fits inline.
   */
  private void writeStringRaw(final String value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // The forwarded body's writable array is used, so the flag change and the resize both act on
      // the body readers see.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // oldlen and valuePos stay 0 when the field was absent, and wasBigString stays 0 when there is
    // no out-of-line copy. The branches below key off these zeros.
    int oldlen = 0;
    int valuePos = 0;
    long wasBigString = 0l;
    // Clearing the bit before the field is located is harmless, because a field's offset depends
    // only on the flags of fields in front of it.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x80) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 127 clears only bit 0x80.
      array[n] &= (byte) 127;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      // valuePos points at the length prefix, not at the payload. Resizing there grows or shrinks
      // the prefix and the payload together.
      valuePos = pos;
      assert (valuePos < end);
      // The stored payload length is read before anything changes, so oldlen reflects the field
      // exactly as it is on the page.
      final int stringlength = unpackInt(data, valuePos);
      final int stringlengthlength = packedIntLen(stringlength);
      // stringstart is where the payload or the 8-byte id begins, one prefix length past valuePos.
      final int stringstart = valuePos + stringlengthlength;
      // oldlen covers the length prefix plus the payload. For example, a 5-byte payload with a
      // 1-byte prefix gives 6.
      oldlen = stringlengthlength + stringlength;
      assert (stringlength >= 0);
      assert (stringstart <= end);
      // An existing out-of-line string is remembered so it can be repacked or deleted below.
      if (data[stringstart] == 0 && stringlength > 0) {
        // Only an 8-byte payload starting with a zero byte is taken as an out-of-line id, so
        // inline text never triggers a delete or repack below.
        assert (stringlength == 8) : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // If the field was already absent, the bit cleared above is set again and nothing is shrunk. A
    // null value on an absent string therefore leaves the body as it was.
    if (value == null) {
      final byte[] array2 = data;
      final int n2 = start + flagIndex(data, start);
      // Byte.MIN_VALUE is 0x80 as a byte, the string's absent bit.
      array2[n2] |= Byte.MIN_VALUE;
      if (oldlen != 0) {
        // All oldlen bytes go, prefix included, so the description and every later field move up
        // to where the string started.
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // valuePos is still 0 only when the field was absent. The string is the first optional
      // field, so it goes right after the options.
      if (valuePos == 0) {
        // The position is walked after the bit was cleared, which does not matter because the
        // string's offset depends only on the id and options in front of it.
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        valuePos = pos;
      }
      // The field is sized by Page.encodedLength, the same measure the inline payload is written
      // with below, so prefix and payload agree.
      int len = Page.encodedLength(value);
      boolean bigString = false;
      // long strings are stored separately and only their id is kept in the slot
      if (len > getPageSize() / 3) {
        // From this point the text is kept out of line, and the slot payload will be an 8-byte id
        // whatever the text length.
        bigString = true;
        // The slot keeps only the 8-byte id. For example, with a page size of 8192, strings over
        // 2730 encoded bytes are stored out of line.
        len = 8;
      }
      // stringlength is 8 for an out-of-line string and the encoded length otherwise. It is the
      // value written into the prefix.
      final int stringlength = len;
      final int stringlengthlength = packedIntLen(stringlength);
      // len now counts prefix plus payload, the same measure as oldlen.
      len += stringlengthlength;
      // For example, replacing a 6-byte field (1 prefix + 5 payload) with a 3-byte one (1 + 2)
      // shrinks the body by 3 at valuePos.
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        // Adding a whole new field always takes this branch, because oldlen is 0 and len is at
        // least one prefix byte.
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          // valuePos is rebuilt from the new start so the prefix lands at the same distance into
          // the moved body.
          valuePos = start + relative;
        }
      }
      // The length prefix is written first, and the payload or the id follows it.
      packInt(data, valuePos, stringlength);
      final int stringstart = valuePos + stringlengthlength;
      // From here valuePos is the payload start, where either the id or the encoded text goes.
      valuePos = stringstart;
      if (bigString) {
        if (wasBigString != 0l) {
          // The existing id stays valid, so only the stored string is replaced and the slot bytes
          // are left as they are.
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else {
          // packBigString stores the text outside the slot under this node's owner and returns the
          // id that fills the 8 reserved payload bytes.
          final long objectId = this.packBigString(getSession(), this.getOwnerId(), value);
          // The page array is fetched again after the out-of-line store changes, before writing
          // into it.
          setBigStringId(slotpage.getDataReadWrite(), valuePos, objectId);
        }
      }
      else {
        // The new text fits inline, so the old out-of-line copy is dropped before the payload
        // overwrites its id bytes.
        if (wasBigString != 0l) {
          this.deleteBigString(getSession(), getOwnerId(), wasBigString);
          // The array is fetched again after deleting the out-of-line copy, before the inline
          // string is written.
          data = slotpage.getDataReadWrite();
        }
        // writeString fills the stringlength bytes reserved above, starting right after the
        // prefix.
        Page.writeString(data, valuePos, value);
      }
    }
  }

  @Override
  protected void setStringValue(final String value) {
    // The public setter checks write authority first, so an unauthorized caller changes neither
    // the slot nor any out-of-line copy.
    checkWriteAuthority();
    writeStringRaw(value);
  }

  private void writeStringUnchecked(final String value) {
    writeStringRaw(value);
  }

  /**
   * Returns null when bit 0x40 marks the description absent. A present string value, prefix plus
   * payload, is skipped first.
   */
  private String readDescriptionRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded description is read from the target page, with all offsets taken from the
      // forwarded start.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent description returns null before any offset is walked, so no field bytes are read.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x40) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // A present string is skipped as prefix plus payload. For example, a 1-byte prefix and 5
    // payload bytes move pos on by 6.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    assert (pos < end);
    // The description uses the same prefix-plus-payload form as the string value, including the
    // 8-byte out-of-line id.
    final int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    final int stringend = pos + stringlength;
    assert (pos <= end);
    assert (stringend <= end);
    // An out-of-line description follows the same rule as the string value: a leading zero byte in
    // a non-empty payload marks an id.
    if (data[pos] == 0 && stringend > pos) {
      assert (stringend - pos == 8);
      final long objectId = getBigStringId(data, pos);
      return unpackBigString(getSession(), objectId);
    }
    // Inline descriptions are decoded directly from the page bytes between pos and stringend.
    return Page.decodeString(data, pos, stringend);
  }

  @Override
  public String getDescription() {
    // The public getter checks read authority before reading.
    checkReadAuthority();
    return readDescriptionRaw();
  }

  private String readDescriptionUnchecked() {
    return readDescriptionRaw();
  }

  /**
   * Same scheme as writeStringRaw, using bit 0x40 for the description and skipping a present
   * string value to find its place.
   */
  private void writeDescriptionRaw(final String value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page, so the resize and the text write act on the body
      // readers see.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // Same zero defaults as writeStringRaw: zeros mean the description was absent and had no
    // out-of-line copy.
    int oldlen = 0;
    int valuePos = 0;
    long wasBigString = 0l;
    // Clearing 0x40 leaves bit 0x80 alone, so the string value in front keeps its presence and
    // still sets the description's offset.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x40) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 191 clears only bit 0x40.
      array[n] &= (byte) 191;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      // Whether the string value is skipped depends on its own bit, not on the description's bit
      // changed above.
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      valuePos = pos;
      assert (valuePos < end);
      final int stringlength = unpackInt(data, valuePos);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = valuePos + stringlengthlength;
      // oldlen counts prefix plus payload. For example, an 8-byte out-of-line id with a 1-byte
      // prefix gives 9.
      oldlen = stringlengthlength + stringlength;
      assert (stringlength >= 0);
      assert (stringstart <= end);
      if (data[stringstart] == 0 && stringlength > 0) {
        assert (stringlength == 8) : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // A null value on an absent description sets 0x40 back and removes nothing, leaving the body
    // as it was.
    if (value == null) {
      final byte[] array2 = data;
      final int n2 = start + flagIndex(data, start);
      // 64 is 0x40, the description's absent bit.
      array2[n2] |= 64;
      if (oldlen != 0) {
        // The whole old description goes, so the element reference and the fields after it move up
        // to where it started.
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // Only an absent description reaches here with valuePos still 0, so its place is walked now,
      // after any present string.
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      // Same threshold as the string value: text whose encoded length exceeds a third of the page
      // size is stored out of line.
      if (len > getPageSize() / 3) {
        bigString = true;
        len = 8;
      }
      final int stringlength = len;
      final int stringlengthlength = packedIntLen(stringlength);
      // len now counts prefix plus payload, the same measure as oldlen, so the difference is
      // exactly the bytes to add or remove.
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        // enlarge may move the body, so the block below locates it again before writing the
        // prefix.
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          valuePos = start + relative;
        }
      }
      // The prefix is written first, and the payload or id follows it.
      packInt(data, valuePos, stringlength);
      final int stringstart = valuePos + stringlengthlength;
      valuePos = stringstart;
      if (bigString) {
        if (wasBigString != 0l) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else {
          // The id returned for the new out-of-line description is written into a freshly fetched
          // writable array at the payload start.
          final long objectId = this.packBigString(getSession(), this.getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), valuePos, objectId);
        }
      }
      else {
        // An old out-of-line description is deleted when the new text fits inline, and the array
        // is fetched again before the text is written.
        if (wasBigString != 0l) {
          this.deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, valuePos, value);
      }
    }
  }

  @Override
  public void setDescription(final String value) {
    // The public setter checks write authority before anything changes.
    checkWriteAuthority();
    writeDescriptionRaw(value);
  }

  private void writeDescriptionUnchecked(final String value) {
    writeDescriptionRaw(value);
  }

  /**
   * The element reference has no flag bit and always occupies at least one byte after the optional
   * strings. A stored 0 means null. Any other value is a difference from this node's own
   * page-and-slot, so references stay valid when the body is forwarded.
   */
  private DomLibrary readElementRefRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded reference is read from the target body, but the target itself is later
      // resolved against this node's own page-and-slot.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // The string value is skipped only when its absent bit is clear, and the description below
    // follows the same rule with 0x40.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    assert (pos < end);
    // The reference is packed as a long like the id, so its length varies with the size of the
    // stored value.
    final long raw = unpackLong(data, pos);
    if (raw == 0l) {
      return null;
    }
    // references are stored relative to this object's page and slot
    final long diff = getRelDiff(raw);
    // The target is this node's own page-and-slot plus the difference. For example, own 1000 and a
    // difference of -3 give 997.
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // newDomLibrary wraps the target page and slot.
    return DomLibrary.newDomLibrary(idpage, idslot);
  }

  public DomLibrary readElementRef() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readElementRefRaw();
  }

  @Override
  public DomLibrary getElementRefUnchecked() {
    return this.readElementRefRaw();
  }

  /**
   * Null is stored as 0, because this field has no absent bit. The difference is always taken from
   * this node's own page-and-slot, never from a forwarded location, matching what readers add it
   * back to.
   */
  private void writeElementRefRaw(final DomLibrary value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // The forwarded page's writable array is used, so the new reference is stored in the body
      // that readers resolve.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    int valuePos = pos;
    assert (valuePos < end);
    // oldlen is the stored byte count of the current reference, even when it holds 0 for null.
    final int oldlen = packedLongLen(data, valuePos);
    long raw;
    if (value == null) {
      raw = 0l;
    }
    else {
      // The target's page-and-slot minus this node's gives the signed difference. For example,
      // target 997 from 1000 gives -3.
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      // A node cannot reference itself; a zero difference is ruled out.
      assert (diff != 0l) : diff;
      // getAbsDiff turns the signed difference into the stored form, and getRelDiff on read
      // reverses it. The two must stay paired.
      raw = StoredObject.getAbsDiff(diff);
    }
    // A null value is stored as 0, and its packed length decides whether the field shrinks or
    // grows.
    final int len = packedLongLen(raw);
    if (len < oldlen) {
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        final int relative = valuePos - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        // The reference keeps its distance from the body start after a move, so valuePos is
        // rebuilt from the new start.
        valuePos = start + relative;
      }
    }
    // packLong writes exactly len bytes into the space the resize made.
    packLong(data, valuePos, raw);
  }

  @Override
  protected void setElementRef(final DomLibrary value) {
    // Checks write authority before storing the element reference.
    checkWriteAuthority();
    this.writeElementRefRaw(value);
  }

  /**
   * Public, and stores the element reference without checkWriteAuthority.
   */
  public void writeElementRef(final DomLibrary value) {
    this.writeElementRefRaw(value);
  }

  /**
   * Second reference, directly after the element reference. The same null and relative rules
   * apply.
   */
  private DomLibrary readSecondRefRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // The forwarded body is read from its own page's read-only array.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // The element reference is stepped over by its stored length, so the second reference is found
    // whatever size the first one has.
    pos += packedLongLen(data, pos);
    assert (pos < end);
    // A stored 0 means null, just as for the element reference.
    final long raw = unpackLong(data, pos);
    if (raw == 0l) {
      return null;
    }
    final long diff = getRelDiff(raw);
    // Resolved against this node's own page-and-slot, not the forwarded location.
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    return DomLibrary.newDomLibrary(idpage, idslot);
  }

  private DomLibrary readSecondRefChecked() {
    checkReadAuthority();
    return readSecondRefRaw();
  }

  @Override
  protected DomLibrary getSecondRefUnchecked() {
    return readSecondRefRaw();
  }

  /**
   * Same as writeElementRefRaw, one packed long further on.
   */
  private void writeSecondRefRaw(final DomLibrary value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page, so the rewrite lands in the current body.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // valuePos lands on the second reference once the element reference has been skipped by its
    // stored length.
    pos += packedLongLen(data, pos);
    int valuePos = pos;
    assert (valuePos < end);
    // oldlen is the current stored length of the second reference, including a stored 0.
    final int oldlen = packedLongLen(data, valuePos);
    long raw;
    if (value == null) {
      raw = 0l;
    }
    else {
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      // Stored through getAbsDiff, the form readSecondRefRaw turns back with getRelDiff.
      raw = StoredObject.getAbsDiff(diff);
    }
    final int len = packedLongLen(raw);
    if (len < oldlen) {
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        final int relative = valuePos - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        // After a move, valuePos keeps its distance from the new start.
        valuePos = start + relative;
      }
    }
    // The packed value fills exactly the bytes the resize left for it.
    packLong(data, valuePos, raw);
  }

  @Override
  public void setSecondRef(final DomLibrary value) {
    // Checks write authority before storing the second reference.
    checkWriteAuthority();
    writeSecondRefRaw(value);
  }

  private void writeSecondRefUnchecked(final DomLibrary value) {
    writeSecondRefRaw(value);
  }

  /**
   * Third reference, after the first two; the result is a LibraryContextNode.
   */
  private LibraryContextNode readThirdRefRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from the target page's read-only array.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // The element and second references are skipped by their stored lengths to reach the third.
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    assert (pos < end);
    // A stored 0 means null here too.
    final long raw = unpackLong(data, pos);
    if (raw == 0l) {
      return null;
    }
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // LibraryContextNode.ofSlot wraps the resolved target page and slot.
    return LibraryContextNode.ofSlot(idpage, idslot);
  }

  public LibraryContextNode readThirdRef() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readThirdRefRaw();
  }

  @Override
  protected LibraryContextNode getThirdRefUnchecked() {
    return readThirdRefRaw();
  }

  /**
   * Same as writeElementRefRaw, two packed longs further on.
   */
  private void writeThirdRefRaw(final LibraryContextNode value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    // The third reference sits after two packed longs, each skipped by its current stored length.
    pos += packedLongLen(data, pos);
    int valuePos = pos;
    assert (valuePos < end);
    // Current stored length of the third reference, used to decide between shrink and enlarge.
    final int oldlen = packedLongLen(data, valuePos);
    long raw;
    if (value == null) {
      raw = 0l;
    }
    else {
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      // Stored through getAbsDiff, matching the getRelDiff in readThirdRefRaw.
      raw = StoredObject.getAbsDiff(diff);
    }
    final int len = packedLongLen(raw);
    if (len < oldlen) {
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        final int relative = valuePos - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        // Relative position re-applied to the moved body.
        valuePos = start + relative;
      }
    }
    // Written after any resize or relocation.
    packLong(data, valuePos, raw);
  }

  @Override
  public void setThirdRef(final LibraryContextNode value) {
    // Checks write authority before storing the third reference.
    checkWriteAuthority();
    writeThirdRefRaw(value);
  }

  private void writeThirdRefUnchecked(final LibraryContextNode value) {
    writeThirdRefRaw(value);
  }

  /**
   * Optional field with bit 0x20. A present value is not tested for 0, unlike the always-present
   * references.
   */
  private PersistentHashMap readHashMapRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent map returns null without reading any reference bytes.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x20) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // All three references always come before the map, whether or not they hold 0.
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    assert (pos < end);
    // The stored value goes through getRelDiff and this node's page-and-slot like the other
    // references.
    final long raw = unpackLong(data, pos);
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // A versioned node hands its version context on to the map.
    if (this.getVersion() != null) {
      return PersistentHashMap.ofSlotVersioned(idpage, idslot, this.getVersion());
    }
    // Without a version context the plain wrapper is returned.
    return PersistentHashMap.ofSlot(idpage, idslot);
  }

  @Override
  public PersistentHashMap getHashMap() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readHashMapRaw();
  }

  /**
   * Reads the map without checkReadAuthority; addAllReferences uses this path.
   */
  private PersistentHashMap readHashMapUnchecked() {
    return readHashMapRaw();
  }

  /**
   * Same scheme as the other optional fields with bit 0x20: the bit is cleared on set and set on
   * null, and the field is resized at its position.
   */
  private void writeHashMapRaw(final PersistentHashMap value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // oldlen and valuePos stay 0 when the map was absent, and the code below uses that to decide
    // whether to walk to a new position.
    int oldlen = 0;
    int valuePos = 0;
    // Whether or not the map is present, this branch decides between clearing the absent bit and
    // measuring the existing field.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x20) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 223 clears only bit 0x20.
      array[n] &= (byte) 223;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      // valuePos is the map reference, found after the three references.
      valuePos = pos;
      assert (valuePos < end);
      // Current stored length of the map reference, removed in full on null or resized on
      // replacement.
      oldlen = packedLongLen(data, valuePos);
    }
    // On null the flag byte is reached through start + flagIndex, the same header byte 1 used
    // everywhere else.
    if (value == null) {
      int pos = start;
      pos += flagIndex(data, start);
      final byte[] array2 = data;
      final int n2 = pos;
      // 32 is 0x20, the map's absent bit.
      array2[n2] |= 32;
      if (oldlen != 0) {
        // Removes every byte of the old map reference, so the permissions and later fields move
        // up.
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // The difference depends only on page-and-slot values, not on the body, so it can be
      // computed before valuePos is known.
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      final long raw = StoredObject.getAbsDiff(diff);
      // For an absent map the position is walked with 0x20 already cleared. The map's own bit does
      // not move its own offset, so this is still correct.
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
      }
      final int len = packedLongLen(raw);
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        // enlarge may move the body, so it is located again before the reference is written.
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          // valuePos is rebuilt from the new start after a move.
          valuePos = start + relative;
        }
      }
      // Writes the stored form of the difference, which readHashMapRaw turns back with getRelDiff.
      packLong(data, valuePos, raw);
    }
  }

  @Override
  public void setHashMap(final PersistentHashMap value) {
    // The public setter checks write authority first.
    checkWriteAuthority();
    writeHashMapRaw(value);
  }

  /**
   * Stores the map without checkWriteAuthority; LinkRestorer uses this path during
   * deserialization.
   */
  private void writeHashMapUnchecked(final PersistentHashMap value) {
    writeHashMapRaw(value);
  }

  /**
   * Optional field with bit 0x10. Its offset also depends on whether the hash map (0x20) is
   * present.
   */
  private ShortMapEntry readPermissionsRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent permissions field returns null without reading any reference bytes.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x10) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    // The map reference is skipped only when bit 0x20 is clear, so the permissions offset shifts
    // by one packed long when a map is present.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    assert (pos < end);
    // Resolved through getRelDiff against this node's own page-and-slot.
    final long raw = unpackLong(data, pos);
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // ShortMapEntry.of wraps the resolved target page and slot.
    return ShortMapEntry.of(idpage, idslot);
  }

  private ShortMapEntry readPermissionsChecked() {
    checkReadAuthority();
    return readPermissionsRaw();
  }

  @Override
  protected ShortMapEntry getPermissionsInternalUnprotected() {
    // Reads permissions without an authority check; addAllReferences uses this path.
    return readPermissionsRaw();
  }

  /**
   * Stores, replaces or removes the permissions reference under bit 0x10. It uses the same steps
   * as writeHashMapRaw: clear the bit or measure the field, then resize at the field's position
   * and write. Its offset moves one map reference further on when the map is present.
   */
  private void writePermissionsRaw(final ShortMapEntry value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // Zeros mark an absent field; valuePos is walked below only when a value is stored into such a
    // field.
    int oldlen = 0;
    int valuePos = 0;
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x10) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 239 clears only bit 0x10.
      array[n] &= (byte) 239;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      valuePos = pos;
      assert (valuePos < end);
      // Current stored length of the permissions reference.
      oldlen = packedLongLen(data, valuePos);
    }
    // Null sets 0x10 and removes the old bytes, or changes nothing beyond the flag if the field
    // was already absent.
    if (value == null) {
      int pos = start;
      pos += flagIndex(data, start);
      final byte[] array2 = data;
      final int n2 = pos;
      // 16 is 0x10, the permissions absent bit.
      array2[n2] |= 16;
      if (oldlen != 0) {
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // Difference from this node's page-and-slot; the assert rules out a zero difference, as for
      // every reference.
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      final long raw = StoredObject.getAbsDiff(diff);
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The same map test as in readPermissionsRaw, so the writer and the reader agree on the
        // offset.
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        valuePos = pos;
      }
      final int len = packedLongLen(raw);
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          valuePos = start + relative;
        }
      }
      // Written after any resize or relocation.
      packLong(data, valuePos, raw);
    }
  }

  private void writePermissionsChecked(final ShortMapEntry value) {
    checkWriteAuthority();
    writePermissionsRaw(value);
  }

  @Override
  protected void setPermissionsInternalUnprotected(final ShortMapEntry value) {
    writePermissionsRaw(value);
  }

  /**
   * Returns -1 when bit 0x04 marks the type code absent, so -1 can never be stored as a value.
   */
  private int readTypeCodeRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent type code returns -1 before any offset is walked.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x4) != 0) {
      return -1;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    // The permissions reference is skipped only when bit 0x10 is clear.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    assert (pos < end);
    // The type code is a packed int, decoded with unpackInt.
    return unpackInt(data, pos);
  }

  @Override
  public int getTypeCode() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readTypeCodeRaw();
  }

  /**
   * Package-visible read of the type code without checkReadAuthority.
   */
  int readTypeCodeUnchecked() {
    return readTypeCodeRaw();
  }

  /**
   * Stores or removes the type code under bit 0x04, with the same steps as the other optional
   * writers. The field is measured with packedIntLen because it is an int.
   */
  private void writeTypeCodeRaw(final int value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int valuePos = 0;
    // An absent type code has its bit cleared here, so a stored value turns the field present.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x4) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 251 clears only bit 0x04.
      array[n] &= (byte) 251;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
        pos += packedLongLen(data, pos);
      }
      valuePos = pos;
      assert (valuePos < end);
      // oldlen uses packedIntLen to match how the type code was packed.
      oldlen = packedIntLen(data, valuePos);
    }
    // -1 is the absent marker and is not written as a value.
    if (value == -1) {
      final byte[] array2 = data;
      final int n2 = start + flagIndex(data, start);
      // 4 is 0x04, the type code's absent bit.
      array2[n2] |= 4;
      if (oldlen != 0) {
        // Removing the type code moves the blob reference and every later field up by oldlen
        // bytes.
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // Only an absent type code reaches here with valuePos still 0. Its place is right after the
      // permissions, or earlier when those are absent.
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
          pos += packedLongLen(data, pos);
        }
        valuePos = pos;
      }
      // For example, replacing a code that packs into 1 byte with one that needs 2 enlarges the
      // body by 1 at valuePos.
      final int len = packedIntLen(value);
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          valuePos = start + relative;
        }
      }
      // packInt writes exactly the packedIntLen(value) bytes reserved.
      packInt(data, valuePos, value);
    }
  }

  @Override
  public void setTypeCode(final int value) {
    // The public setter checks write authority first.
    checkWriteAuthority();
    writeTypeCodeRaw(value);
  }

  /**
   * Package-visible write without an authority check; PermissionsRestorer uses it to restore the
   * type code.
   */
  void writeTypeCodeUnchecked(final int value) {
    writeTypeCodeRaw(value);
  }

  /**
   * The blob reference has no flag bit and always follows the type code position. A stored 0 means
   * null.
   */
  private Blob readBlobRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    // The type code is skipped by its packed int length only when present.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
      pos += packedIntLen(data, pos);
    }
    assert (pos < end);
    // Packed as a long like the other references.
    final long raw = unpackLong(data, pos);
    // A stored 0 means the node has no blob.
    if (raw == 0l) {
      return null;
    }
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // Blob.ofSlot wraps the resolved target page and slot.
    return Blob.ofSlot(idpage, idslot);
  }

  public Blob getBlob() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readBlobRaw();
  }

  /**
   * Reads the blob without checkReadAuthority; addAllReferences uses this path.
   */
  private Blob readBlobUnchecked() {
    return readBlobRaw();
  }

  /**
   * Same as writeElementRefRaw, at the blob position.
   */
  private void writeBlobRaw(final Blob value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    // Skips the type code only when present, so the blob reference is found right after it or
    // right after the permissions.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
      pos += packedIntLen(data, pos);
    }
    int valuePos = pos;
    assert (valuePos < end);
    // Current stored length of the blob reference, including a stored 0.
    final int oldlen = packedLongLen(data, valuePos);
    long raw;
    if (value == null) {
      raw = 0l;
    }
    else {
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      // Stored through getAbsDiff, the form readBlobRaw turns back with getRelDiff.
      raw = StoredObject.getAbsDiff(diff);
    }
    final int len = packedLongLen(raw);
    if (len < oldlen) {
      shrinkObject(data, slot, valuePos, oldlen - len);
    }
    else if (len > oldlen) {
      if (enlarge(data, slot, valuePos, len - oldlen)) {
        final int relative = valuePos - start;
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        valuePos = start + relative;
      }
    }
    // Written after any resize or relocation.
    packLong(data, valuePos, raw);
  }

  public void setBlob(final Blob value) {
    // Checks write authority before storing the blob reference.
    checkWriteAuthority();
    writeBlobRaw(value);
  }

  private void writeBlobUnchecked(final Blob value) {
    writeBlobRaw(value);
  }

  /**
   * Optional field with bit 0x08, directly after the blob reference.
   */
  private Version2 readNodeRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent Version2 node returns null without reading its reference.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x8) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
      pos += packedIntLen(data, pos);
    }
    // The blob reference is always present, so it is always skipped.
    pos += packedLongLen(data, pos);
    assert (pos < end);
    final long raw = unpackLong(data, pos);
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // Version2.loadVersion builds the node from the resolved target page and slot.
    return Version2.loadVersion(idpage, idslot);
  }

  @Override
  public Version2 getVersionNode() {
    // The public reader checks read authority first.
    checkReadAuthority();
    return readNodeRaw();
  }

  /**
   * Reads the Version2 node without checkReadAuthority; addAllReferences uses this path.
   */
  private Version2 readNodeUnchecked() {
    return readNodeRaw();
  }

  /**
   * Stores or removes the Version2 node reference under bit 0x08, right after the blob reference.
   * create marks this field absent, and serializeFields marks it absent in the stream, so
   * deserialization never restores it.
   */
  private void writeNodeRaw(final Version2 value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int valuePos = 0;
    // An absent node has bit 0x08 cleared here, so a later stored value makes the field present.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x8) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 247 clears only bit 0x08.
      array[n] &= (byte) 247;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
        pos += packedLongLen(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
        pos += packedIntLen(data, pos);
      }
      // The blob reference is always skipped before the Version2 field.
      pos += packedLongLen(data, pos);
      valuePos = pos;
      assert (valuePos < end);
      // Current stored length of the Version2 reference.
      oldlen = packedLongLen(data, valuePos);
    }
    if (value == null) {
      int pos = start;
      pos += flagIndex(data, start);
      final byte[] array2 = data;
      final int n2 = pos;
      // 8 is 0x08, the Version2 node's absent bit.
      array2[n2] |= 8;
      if (oldlen != 0) {
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // Difference from this node's own page-and-slot; the assert rules out pointing at itself.
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      final long raw = StoredObject.getAbsDiff(diff);
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
          pos += packedLongLen(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
          pos += packedIntLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        valuePos = pos;
      }
      final int len = packedLongLen(raw);
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          valuePos = start + relative;
        }
      }
      // Written after any resize or relocation.
      packLong(data, valuePos, raw);
    }
  }

  @Override
  protected void setVersionNode(final Version2 value) {
    // The protected setter checks write authority first.
    checkWriteAuthority();
    writeNodeRaw(value);
  }

  @Override
  public void setVersionNodeUnchecked(final Version2 value) {
    writeNodeRaw(value);
  }

  /**
   * Last field, with bit 0x02. Its offset depends on every optional bit in front of it.
   */
  private VersionRootList readTypedRaw() {
    checkInterrupt();
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is read from its own page.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // An absent list returns null before any offset is walked.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x2) != 0) {
      return null;
    }
    int pos = start;
    pos += headerLength(data, start);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
      pos += packedIntLen(data, pos);
    }
    // The blob reference is always skipped.
    pos += packedLongLen(data, pos);
    // The Version2 reference is skipped only when present, because bit 0x08 can remove it.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x8) == 0) {
      pos += packedLongLen(data, pos);
    }
    assert (pos < end);
    final long raw = unpackLong(data, pos);
    final long diff = getRelDiff(raw);
    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    // VersionRootList.ofSlot wraps the resolved target page and slot.
    return VersionRootList.ofSlot(idpage, idslot);
  }

  @Override
  public VersionRootList getTyped() {
    checkReadAuthority();
    return readTypedRaw();
  }

  /**
   * Reads the list without checkReadAuthority; addAllReferences uses this path.
   */
  private VersionRootList readTypedUnchecked() {
    return readTypedRaw();
  }

  /**
   * Stores or removes the VersionRootList reference under bit 0x02, the last field in the body.
   * Resizing it therefore moves no later field within the body.
   */
  private void writeTypedRaw(final VersionRootList value) {
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // Writable array of the forwarded page.
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int valuePos = 0;
    // An absent list has bit 0x02 cleared here, so a stored value makes it present.
    if (hasMiddleByte(data, start) || (data[start + flagIndex(data, start)] & 0x2) != 0) {
      if (isLegacyLayout()) {
        slotpage = this.getPage();
        data = slotpage.getDataReadWrite();
        slot = this.getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
          }
          else {
            refps = getForwardedOid();
          }
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = StoredObject.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
      }
      final byte[] array = data;
      final int n = start + flagIndex(data, start);
      // 253 clears only bit 0x02.
      array[n] &= (byte) 253;
    }
    else {
      int pos = start;
      pos += headerLength(data, start);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
        pos += packedLongLen(data, pos);
      }
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
        pos += packedIntLen(data, pos);
      }
      pos += packedLongLen(data, pos);
      if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x8) == 0) {
        pos += packedLongLen(data, pos);
      }
      // valuePos is the last field position, after every present optional field.
      valuePos = pos;
      assert (valuePos < end);
      // Current stored length of the list reference.
      oldlen = packedLongLen(data, valuePos);
    }
    if (value == null) {
      int pos = start;
      pos += flagIndex(data, start);
      final byte[] array2 = data;
      final int n2 = pos;
      // 2 is 0x02, the list's absent bit.
      array2[n2] |= 2;
      if (oldlen != 0) {
        shrinkObject(data, slot, valuePos, oldlen);
      }
    }
    else {
      // Difference from this node's own page-and-slot, stored through getAbsDiff below.
      final long diff = value.getPageAndSlot() - this.getPageAndSlot();
      assert (diff != 0l) : diff;
      final long raw = StoredObject.getAbsDiff(diff);
      if (valuePos == 0) {
        int pos = start;
        pos += headerLength(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x10) == 0) {
          pos += packedLongLen(data, pos);
        }
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x4) == 0) {
          pos += packedIntLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x8) == 0) {
          pos += packedLongLen(data, pos);
        }
        valuePos = pos;
      }
      final int len = packedLongLen(raw);
      if (len < oldlen) {
        shrinkObject(data, slot, valuePos, oldlen - len);
      }
      else if (len > oldlen) {
        if (enlarge(data, slot, valuePos, len - oldlen)) {
          final int relative = valuePos - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
              refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
              refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          valuePos = start + relative;
        }
      }
      // Written after any resize or relocation.
      packLong(data, valuePos, raw);
    }
  }

  @Override
  public void setTyped(final VersionRootList value) {
    // The public setter checks write authority first.
    checkWriteAuthority();
    writeTypedRaw(value);
  }

  /**
   * Public write without checkWriteAuthority; TypedLinkRestorer uses it to store the restored
   * list.
   */
  public void setTypedUnchecked(final VersionRootList value) {
    writeTypedRaw(value);
  }

  /**
   * Flushes this page before the other session fetches the same page id. Wraps the same slot and
   * keeps the version context.
   */
  public BlobNode copyInSession(final Session session) {
    final Page origPage = this.getPage();
    // The flush happens before the lookup so that the page fetched in the other session reflects
    // this node's bytes.
    origPage.flush();
    // The page id is looked up in the given session, and the slot number is reused unchanged.
    final Page clonePage = session.getPage(origPage.getPageId());
    // A version context carries over to the copy through ofSlotVersioned.
    if (this.getVersion() != null) {
      return ofSlotVersioned(clonePage, this.getSlot(), this.getVersion());
    }
    return ofSlot(clonePage, this.getSlot());
  }

  /**
   * Writes the segment id, the three header bytes, the id and options as raw packed bytes, and
   * present strings as UTF-8 or through serializeBigString. Each later part runs in its own step:
   * PermissionsSerializer, then SecondLinkSerializer, then OwnerSerializeTail. Each step is pushed
   * beneath the ObjectSerializeStep of the linked object it follows, so that object is written
   * first. deserializeFields reads everything back in exactly this order.
   */
  @Override
  protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
    // The segment id comes first so deserializeFields can find the segment to allocate in.
    serializer.writeString(this.getSegmentRef().getId());
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
      }
      else {
        refps = getForwardedOid();
      }
      slotpage = getPageFromPS(refps);
      // A forwarded body is serialized from its target page, with every offset measured from the
      // forwarded start.
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = StoredObject.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // pos walks the body in step with the stream, and each field is either written or stepped over
    // in layout order.
    int pos = start;
    // Each header byte is written once, and pos moves past all three.
    if (!hasPrefixByte(data, start)) {
      int len = 1;
      // Header byte 0, holding the kind and node type bits, is copied as it is.
      int value = data[pos + 0];
      serializer.writeByte((byte)value);
      pos += len;
    }
    if (!hasMiddleByte(data, start)) {
      int len = 1;
      // Header byte 1 is the flag byte, which tells the reader which optional fields follow.
      int value = data[pos + 0];
      // The Version2 node is not serialized, so its absent bit is set in the written copy of the
      // flag byte. deserializeFields then reserves no byte for it, and no writer fills it.
      value |= 0x8;
      serializer.writeByte((byte)value);
      pos += len;
    }
    if (!hasSuffixByte(data, start)) {
      int len = 1;
      // Header byte 2 is copied as it is.
      int value = data[pos + 0];
      serializer.writeByte((byte)value);
      pos += len;
    }
    assert (pos < end);
    int len = packedLongLen(data, pos);
    // The id's packed bytes are copied as they are, without unpacking.
    serializer.writeRawBytes(data, pos, len);
    pos += len;
    assert (pos < end);
    int len1 = packedIntLen(data, pos);
    // The options follow as raw packed bytes, the same way the id was written.
    serializer.writeRawBytes(data, pos, len1);
    pos += len1;
    // The string value is sent only when 0x80 is clear, which the flag byte written above already
    // tells the reader.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x80) == 0) {
      assert (pos < end);
      final int len2 = unpackInt(data, pos);
      // pos skips the length prefix, and the stream gets either the UTF-8 payload or the full
      // out-of-line text.
      pos += packedIntLen(len2);
      assert (pos <= end);
      // Out-of-line strings are written in full through serializeBigString, not as their id.
      if (data[pos] == 0 && len2 > 0) {
        assert (len2 == 8);
        final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      }
      else {
        // Inline text is written as the payload's UTF-8 bytes.
        serializer.writeUtf8Bytes(data, pos, len2);
      }
      // pos moves by the stored payload length, 8 for an out-of-line id, whatever was written to
      // the stream.
      pos += len2;
    }
    // The description follows with the same rule under bit 0x40.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x40) == 0) {
      assert (pos < end);
      final int len2 = unpackInt(data, pos);
      pos += packedIntLen(len2);
      assert (pos <= end);
      if (data[pos] == 0 && len2 > 0) {
        assert (len2 == 8);
        final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      }
      else {
        serializer.writeUtf8Bytes(data, pos, len2);
      }
      pos += len2;
    }
    // The three always-present references are stepped over and not written to the stream.
    final long raw1 = unpackLong(data, pos);
    pos += packedLongLen(raw1);
    final long raw2 = unpackLong(data, pos);
    pos += packedLongLen(raw2);
    final long raw3 = unpackLong(data, pos);
    pos += packedLongLen(raw3);
    // Only a present map is queued, after its reference has been read and pos moved past it.
    if (!hasMiddleByte(data, start) && (data[start + flagIndex(data, start)] & 0x20) == 0) {
      // The map's difference is resolved against this node's own page-and-slot before the map is
      // handed to ObjectSerializeStep.
      final long raw4 = unpackLong(data, pos);
      pos += packedLongLen(raw4);
      final long diff = getRelDiff(raw4);
      final long id = getPageAndSlot() + diff;
      final Page idpage = getPageFromPS(id);
      final int idslot = getSlotFromPS(id);
      // The map is wrapped without a version context, even when the node has one.
      final PersistentHashMap value = PersistentHashMap.ofSlot(idpage, idslot);
      // The continuation is pushed first and the map on top, so the map is serialized before the
      // permissions and the fields after them.
      stack = new PermissionsSerializer(slotpage, start, end, pos, stack);
      stack = new ObjectSerializeStep(value, stack);
    }
    else {
      // Without a map the permissions step still runs, starting right after the three references.
      stack = new PermissionsSerializer(slotpage, start, end, pos, stack);
    }
    // The new top of the step chain is returned, so the queued steps run after this method ends.
    return stack;
  }

  /**
   * Mirrors serializeFields. It reads the segment id and the three header bytes, allocates a slot
   * sized from the flags, and copies the header in. It then fills the fields in layout order
   * through the unchecked writers, which grow each field as needed. Each linked object is read by
   * an ObjectDeserializeStep before the restorer that stores it runs. The pushOwner here is
   * matched by popOwner in TypedLinkRestorer at the end of the chain.
   */
  @Override
  protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException {
    final String segmentId = deserializer.readString();
    // The segment id that serializeFields wrote first names the segment the new node is created
    // in.
    final SegmentBase segment = deserializer.getNodeById(segmentId);
    // flags holds the three header bytes as read, and bytepos their indices 0, 1 and 2, so
    // flags[bytepos[1]] is always the flag byte.
    final byte[] flags = new byte[3];
    final int[] bytepos = new int[3];
    byte byte0 = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = byte0;
    byte byte1 = deserializer.readByte();
    bytepos[1] = 1;
    flags[1] = byte1;
    byte byte2 = deserializer.readByte();
    bytepos[2] = 2;
    flags[2] = byte2;
    // The session of the deserializer supplies the free page, as in create.
    final Session session = deserializer.getSession();
    // minimal size estimate, fields grow when they are written below
    int len = 3;
    len++;
    len++;
    // One byte is reserved for each present string. The string writers below resize it, and the
    // enlarge inside them supplies any room beyond it.
    if ((flags[bytepos[1]] & 0x80) == 0) {
      len++;
    }
    if ((flags[bytepos[1]] & 0x40) == 0) {
      len++;
    }
    len++;
    len++;
    len++;
    // The map and permissions each get one reserved byte when present; their restorer steps write
    // the real values later.
    if ((flags[bytepos[1]] & 0x20) == 0) {
      len++;
    }
    if ((flags[bytepos[1]] & 0x10) == 0) {
      len++;
    }
    // The type code gets one reserved byte when present; PermissionsRestorer writes it later.
    if ((flags[bytepos[1]] & 0x4) == 0) {
      len++;
    }
    len++;
    if ((flags[bytepos[1]] & 0x8) == 0) {
      len++;
    }
    if ((flags[bytepos[1]] & 0x2) == 0) {
      len++;
    }
    // For example, with every optional bit set len stays 9, and with all of them clear it reaches
    // 16. Allocates the same page type that create uses for non-temporary nodes.
    final Page page = session.getFreePage(segment, 3);
    // Slot 0 of the new page gets a len-byte body, as in create.
    final byte[] pageData = initializeOwnerPage(page, len, 6);
    final int offset = getOffset(pageData, 0);
    final int start = Page.readUnsignedShort(pageData, offset);
    // The three header bytes are copied as read, so the flag bits decide which fields the writers
    // below treat as present.
    for (int i = 0; i < 3; ++i) {
      pageData[start + i] = (byte)flags[i];
    }
    // The writers below locate the body through this node's page and slot, so the node must be
    // attached before any of them runs.
    this.setPageAndSlot(page, 0);
    deserializer.pushOwner(this);
    // Id and options are written before the strings because each writer walks over the fields in
    // front of its own to find its offset.
    long value = deserializer.readLong();
    // setIdInternalUnchecked resizes the reserved id byte to the packed length of the value read.
    this.setIdInternalUnchecked(value);
    int value2 = deserializer.readInt();
    // The options are restored right after the id, because every later writer walks past both to
    // find its own offset.
    this.writeOptionsUnchecked(value2);
    // Strings are read only when their absent bit is clear, matching what serializeFields sent.
    if ((flags[bytepos[1]] & 0x80) == 0) {
      final String value3 = deserializer.readString();
      // writeStringUnchecked sizes the field and stores long text out of line, with the same
      // threshold as a normal set.
      this.writeStringUnchecked(value3);
    }
    if ((flags[bytepos[1]] & 0x40) == 0) {
      final String value3 = deserializer.readString();
      // The description is restored after the string value, so its walk can skip a string that is
      // already present.
      this.writeDescriptionUnchecked(value3);
    }
    // The map branch reads a type byte only when bit 0x20 is clear, matching serializeFields,
    // which queued the map only in that case.
    if ((flags[bytepos[1]] & 0x20) == 0) {
      // A type byte comes before each linked object. Byte.MIN_VALUE means there is none, and the
      // restorer then stores nothing.
      final int type = deserializer.readByte();
      if (type == Byte.MIN_VALUE) {
        stack = new LinkRestorer(null, flags, bytepos, stack);
      }
      else {
        // The map is created unattached and filled by ObjectDeserializeStep, which runs before
        // LinkRestorer writes the link.
        final PersistentHashMap value4 = PersistentHashMap.ofType(null, 0, type);
        stack = new LinkRestorer(value4, flags, bytepos, stack);
        // ObjectDeserializeStep is pushed on top, so it reads the map's contents before
        // LinkRestorer stores the link.
        stack = new ObjectDeserializeStep(value4, stack);
      }
    }
    else {
      // With no map the chain still continues through LinkRestorer to the permissions and later
      // steps.
      stack = new LinkRestorer(null, flags, bytepos, stack);
    }
    return stack;
  }

  /**
   * Visits every stored reference. Absent optional fields and zero references come back as null.
   */
  @Override
  public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
    // Owner-specific objects are added before the field references.
    this.addSpecialOwnerObjects(seen);
    // The unchecked readers are used so the walk needs no read authority, and absent or zero
    // references come back as null.
    final DomLibrary object = this.getElementRefUnchecked();
    this.addReference(seen, objectsToProcess, object);
    final DomLibrary object2 = this.getSecondRefUnchecked();
    this.addReference(seen, objectsToProcess, object2);
    final LibraryContextNode object3 = this.getThirdRefUnchecked();
    this.addReference(seen, objectsToProcess, object3);
    final PersistentHashMap object4 = this.readHashMapUnchecked();
    this.addReference(seen, objectsToProcess, object4);
    final ShortMapEntry object5 = this.getPermissionsInternalUnprotected();
    this.addReference(seen, objectsToProcess, object5);
    final Blob object6 = this.readBlobUnchecked();
    this.addReference(seen, objectsToProcess, object6);
    final Version2 object7 = this.readNodeUnchecked();
    this.addReference(seen, objectsToProcess, object7);
    final VersionRootList object8 = this.readTypedUnchecked();
    this.addReference(seen, objectsToProcess, object8);
    // References outside the slot's fields are added after all the field references.
    this.addNonXodObjectReferences(seen, objectsToProcess);
  }

  @Override
  public StoredObject cloneObjectTo(final Session session) {
    // Cloning goes through copyInSession, so it wraps the same slot in the given session without
    // copying bytes.
    return this.copyInSession(session);
  }

  /**
   * Third deserialize step. It stores the permissions read just before it, reads the type code,
   * and queues the VersionRootList with TypedLinkRestorer beneath it.
   */
  private class PermissionsRestorer extends DeserializeStep
  {
    /**
     * Permissions object filled by the ObjectDeserializeStep pushed above this step, or null when
     * the field was absent or the stream held no object.
     */
    private final ShortMapEntry permissions;
    /**
     * Header bytes of the node being rebuilt, passed from step to step so every step tests the
     * same flag byte.
     */
    private final byte[] flags;
    /**
     * Indices into flags; index 1 gives the flag byte.
     */
    private final int[] bytePositions;

    PermissionsRestorer(final ShortMapEntry value, final byte[] flags, final int[] bytepos, final DeserializeStep stack) {
      super(stack);
      this.permissions = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack) throws IOException {
      // Null means there is nothing to store, so the permissions field keeps what
      // deserializeFields reserved for it.
      if (this.permissions != null) {
        PagedNode2.this.setPermissionsInternalUnprotected(this.permissions);
      }
      // The type code is read only when bit 0x04 is clear, at the point where SecondLinkSerializer
      // writes it.
      if ((this.flags[this.bytePositions[1]] & 0x4) == 0) {
        // Read at this point because SecondLinkSerializer writes the type code after the
        // permissions object in the stream.
        final int value = deserializer.readInt();
        PagedNode2.this.writeTypeCodeUnchecked(value);
      }
      // The list is read only when bit 0x02 is clear, matching SecondLinkSerializer, which queues
      // the list only in that case.
      if ((this.flags[this.bytePositions[1]] & 0x2) == 0) {
        final int type = deserializer.readByte();
        if (type == Byte.MIN_VALUE) {
          stack = new TypedLinkRestorer(null, this.flags, this.bytePositions, stack);
        }
        else {
          // Created unattached and filled by ObjectDeserializeStep, which is pushed on top and so
          // runs before TypedLinkRestorer.
          final VersionRootList value2 = VersionRootList.ofType(null, 0, type);
          stack = new TypedLinkRestorer(value2, this.flags, this.bytePositions, stack);
          stack = new ObjectDeserializeStep(value2, stack);
        }
      }
      else {
        // With no list, TypedLinkRestorer still runs to finish the node and pop the owner.
        stack = new TypedLinkRestorer(null, this.flags, this.bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Second deserialize step. It stores the hash map read just before it and queues the permissions
   * object with PermissionsRestorer beneath it.
   */
  private class LinkRestorer extends DeserializeStep
  {
    /**
     * Map filled by the ObjectDeserializeStep pushed above this step, or null when there is
     * nothing to store.
     */
    private final PersistentHashMap link;
    /**
     * Shared header bytes of the node being rebuilt.
     */
    private final byte[] flags;
    /**
     * Indices into flags; index 1 is the flag byte.
     */
    private final int[] bytePositions;

    LinkRestorer(final PersistentHashMap value, final byte[] flags, final int[] bytepos, final DeserializeStep stack) {
      super(stack);
      this.link = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(final Deserializer deserializer, DeserializeStep stack) throws IOException {
      // The link is stored only now, after the map object has been read.
      if (this.link != null) {
        PagedNode2.this.writeHashMapUnchecked(this.link);
      }
      // The permissions object follows in the stream only when bit 0x10 is clear, matching
      // PermissionsSerializer.
      if ((this.flags[this.bytePositions[1]] & 0x10) == 0) {
        final int type = deserializer.readByte();
        if (type == Byte.MIN_VALUE) {
          stack = new PermissionsRestorer(null, this.flags, this.bytePositions, stack);
        }
        else {
          // Created unattached; the ObjectDeserializeStep pushed on top fills it before
          // PermissionsRestorer stores it.
          final ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
          stack = new PermissionsRestorer(value, this.flags, this.bytePositions, stack);
          stack = new ObjectDeserializeStep(value, stack);
        }
      }
      else {
        // With no permissions, PermissionsRestorer still runs and goes on to the type code.
        stack = new PermissionsRestorer(null, this.flags, this.bytePositions, stack);
      }
      return stack;
    }
  }

  /**
   * Last deserialize step. It stores the VersionRootList, runs post-processing and the owner
   * fields, and pops the owner pushed in deserializeFields. Owner fields come last to match
   * OwnerSerializeTail.
   */
  private class TypedLinkRestorer extends DeserializeStep
  {
    /**
     * List filled by the ObjectDeserializeStep pushed above this step, or null when there is
     * nothing to store.
     */
    private final VersionRootList typedLink;
    private final byte[] flags;
    private final int[] bytePositions;

    TypedLinkRestorer(final VersionRootList value, final byte[] flags, final int[] bytepos, final DeserializeStep stack) {
      super(stack);
      this.typedLink = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException {
      // The list link is stored only after the list object has been read.
      if (this.typedLink != null) {
        PagedNode2.this.setTypedUnchecked(this.typedLink);
      }
      // Post-processing runs after every field has been restored, matching serializePostProcess in
      // OwnerSerializeTail.
      PagedNode2.this.deserializePostProcess(deserializer);
      PagedNode2.this.deserializeOwnerFields(deserializer);
      // Balances the pushOwner in deserializeFields, and runs only once the whole chain for this
      // node has finished.
      deserializer.popOwner();
      // The stack is returned unchanged, so nothing more is queued for this node.
      return stack;
    }
  }

  /**
   * Final serialize step: post-processing and owner fields, matching TypedLinkRestorer on the read
   * side.
   */
  private class OwnerSerializeTail extends PageSlotBase
  {
    OwnerSerializeTail(final Page pg, final int start, final int end, final int fs, final SerialFrame next) {
      // start and end bound the body; the fs argument is the position where serializing resumes,
      // held as freeSlots.
      super(pg, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
      this.slotPage.getDataReadOnly();
      // Post-processing and owner fields are written last, matching the order TypedLinkRestorer
      // reads them back.
      PagedNode2.this.serializePostProcess(serializer);
      PagedNode2.this.serializeOwnerFields(serializer);
      // Nothing more is queued, so this step ends the node's part of the stream.
      return stack;
    }
  }

  /**
   * Continues at the type code. It writes the type code raw, steps over the blob and Version2
   * references, and queues the VersionRootList before the tail.
   */
  private class SecondLinkSerializer extends PageSlotBase
  {
    SecondLinkSerializer(final Page pg, final int start, final int end, final int fs, final SerialFrame next) {
      // Receives the position just past the permissions reference from PermissionsSerializer.
      super(pg, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // Page data is read again here because other steps ran in between. start, end and freeSlots
      // are offsets into it.
      final byte[] data = this.slotPage.getDataReadOnly();
      // The type code is written as raw packed bytes only when present, so the reader's readInt in
      // PermissionsRestorer follows the same flag test.
      if (!PagedNode2.hasMiddleByte(data, this.start) && (data[this.start + PagedNode2.flagIndex(data, this.start)] & 0x4) == 0) {
        assert (this.freeSlots < this.end);
        final int len = PagedNode2.packedIntLen(data, this.freeSlots);
        serializer.writeRawBytes(data, this.freeSlots, len);
        this.freeSlots += len;
      }
      // The blob reference is stepped over and not written.
      final long raw = StoredObject.unpackLong(data, this.freeSlots);
      this.freeSlots += StoredObject.packedLongLen(raw);
      // The Version2 node is skipped here because serializeFields marked it absent in the stream.
      if (!PagedNode2.hasMiddleByte(data, this.start) && (data[this.start + PagedNode2.flagIndex(data, this.start)] & 0x8) == 0) {
        final long raw2 = StoredObject.unpackLong(data, this.freeSlots);
        this.freeSlots += StoredObject.packedLongLen(raw2);
      }
      // The list is queued only when bit 0x02 is clear, so the stream carries it exactly when
      // PermissionsRestorer expects it.
      if (!PagedNode2.hasMiddleByte(data, this.start) && (data[this.start + PagedNode2.flagIndex(data, this.start)] & 0x2) == 0) {
        final long raw2 = StoredObject.unpackLong(data, this.freeSlots);
        this.freeSlots += StoredObject.packedLongLen(raw2);
        // Resolved against this node's own page-and-slot, the same way readTypedRaw resolves it.
        final long diff = PagedNode2.getRelDiff(raw2);
        final long id = PagedNode2.this.getPageAndSlot() + diff;
        final Page idpage = PagedNode2.this.getPageFromPS(id);
        final int idslot = StoredObject.getSlotFromPS(id);
        final VersionRootList value = VersionRootList.ofSlot(idpage, idslot);
        // The tail is pushed first and the list on top, so the list is written before the owner
        // fields.
        stack = new OwnerSerializeTail(this.slotPage, this.start, this.end, this.freeSlots, stack);
        stack = new ObjectSerializeStep(value, stack);
      }
      else {
        // Without a list, the tail follows directly.
        stack = new OwnerSerializeTail(this.slotPage, this.start, this.end, this.freeSlots, stack);
      }
      return stack;
    }
  }

  /**
   * Runs after the hash map object. It queues the permissions object, then SecondLinkSerializer
   * continuing at the position just past the permissions reference.
   */
  private class PermissionsSerializer extends PageSlotBase
  {
    /**
     * Receives the position just past the map reference, or past the three references when the map
     * is absent.
     */
    PermissionsSerializer(final Page pg, final int start, final int end, final int fs, final SerialFrame next) {
      super(pg, start, end, fs, next);
    }

    @Override
    protected SerialFrame serializeStep(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
      // The array is fetched again because the map object was serialized in between and freeSlots
      // is an offset into it.
      final byte[] data = this.slotPage.getDataReadOnly();
      // freeSlots carries the read position between steps. It is advanced past the reference
      // before being passed on, so the next step starts at the type code.
      if (!PagedNode2.hasMiddleByte(data, this.start) && (data[this.start + PagedNode2.flagIndex(data, this.start)] & 0x10) == 0) {
        final long raw = StoredObject.unpackLong(data, this.freeSlots);
        this.freeSlots += StoredObject.packedLongLen(raw);
        final long diff = PagedNode2.getRelDiff(raw);
        final long id = PagedNode2.this.getPageAndSlot() + diff;
        final Page idpage = PagedNode2.this.getPageFromPS(id);
        final int idslot = StoredObject.getSlotFromPS(id);
        // ShortMapEntry.of wraps the resolved target so ObjectSerializeStep can write it.
        final ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
        // SecondLinkSerializer is pushed first and the permissions object on top, so the object is
        // written before the type code.
        stack = new SecondLinkSerializer(this.slotPage, this.start, this.end, this.freeSlots, stack);
        stack = new ObjectSerializeStep(value, stack);
      }
      else {
        // Without permissions, the chain goes straight on to the type code.
        stack = new SecondLinkSerializer(this.slotPage, this.start, this.end, this.freeSlots, stack);
      }
      return stack;
    }
  }
}
