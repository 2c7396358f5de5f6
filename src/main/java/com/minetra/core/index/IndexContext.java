/*
 * Keeps an index definition as one packed record in a page slot, and reads and edits each of its
 * fields in place. The record starts with three header bytes: a type byte, a byte of null-flag
 * bits and a trailing byte. The fields follow in fixed order: NameInternal, Description,
 * IndexImpl, DomContext, OptionsInternal, ElementName, AttributeName, ElementURI and AttributeURI.
 * Each accessor locates the slot, follows a forwarding header if there is one, then steps over the
 * earlier fields, so a field's position depends on the current lengths and null flags of
 * everything before it. Strings longer than a seventh of the page size are handed to packBigString
 * and stand in the record as an 8-byte id. serializeFields writes the record out, and
 * deserializeFields rebuilds it through the same write helpers.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds all field accessors for the record of one page and slot; the objects that createDefinition
 * and cloneObjectTo return are ValueIndex instances built on the same page and slot pair.
 */
abstract class IndexContext extends AbstractElementIndex {

  /**
   * Only binds this object to its page and slot; the record bytes are not read until an accessor
   * runs.
   */
  IndexContext(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Works in two passes. The first pass adds up the record length and remembers each field's
   * offset from the record start. The second pass allocates the slot and writes the header, the
   * null flags, the length prefixes and the string bytes at those offsets. Description has no
   * parameter and always starts out null, and IndexImpl and DomContext get one reserved byte each.
   */
  public static ValueIndex createDefinition(SegmentBackedNode ownerNode, int Type, String NameInternal, int OptionsInternal, String ElementName, String AttributeName, String ElementURI, String AttributeURI) {
    // The owner's session supplies the page size used for the big-string threshold, and it also
    // does the allocation below.
    Session session = ownerNode.getSession();
    int offset;
    // The length starts at 3 for the header bytes, so every offset recorded below counts from the
    // first header byte.
    int len = 3;

    // field: NameInternal
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    // Two offsets are tracked per prefixed string. offsetlength marks where the packed length
    // goes, and offsetNameInternal is moved past that prefix to where the bytes begin. For a null
    // value both stay at len and no bytes are reserved.
    int offsetlengthNameInternal = len;
    if (NameInternal != null) {
      lengthNameInternal = Page.encodedLength(NameInternal);
      // Threshold for moving a string out of the record. With a 4096-byte page it is 4096 / 7 =
      // 585, so a 600-byte name is kept through packBigString and only its id is stored here.
      if (lengthNameInternal > session.getPageSize() / 7) {
        bigNameInternal = true;
        // A big string takes exactly Long.SIZE / Byte.SIZE = 8 bytes for its id, and the length
        // prefix will also hold 8; readers rely on that size when they find a big-string id.
        lengthNameInternal = Long.SIZE / Byte.SIZE;
      }
      // The prefix is packed, so its width depends on the length it holds. It must be sized from
      // the final length (8 for big strings), not from the full encoded size.
      len += packedIntLen(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
    }

    // field: Description
    int offsetDescription = len;

    // field: IndexImpl
    int offsetIndexImpl = len;
    // One byte is reserved for the IndexImpl reference. This method writes nothing there; setIndex
    // later resizes the byte and fills it.
    len++;

    // field: DomContext
    int offsetDomContext = len;
    // One byte is reserved for the DomContext reference, which detach later resizes and fills.
    // Neither reference gets a null-flag bit, because readers treat an unpacked value of 0 as no
    // reference.
    len++;

    // field: OptionsInternal
    int offsetOptionsInternal = len;
    // OptionsInternal always takes a packed int, with no null flag, so its width follows the value
    // passed in.
    len += packedIntLen(OptionsInternal);

    // field: ElementName
    int offsetElementName = len;
    int lengthElementName = 0;
    boolean bigElementName = false;
    int offsetlengthElementName = len;
    if (ElementName != null) {
      lengthElementName = Page.encodedLength(ElementName);
      if (lengthElementName > session.getPageSize() / 7) {
        bigElementName = true;
        lengthElementName = Long.SIZE / Byte.SIZE;
      }
      len += packedIntLen(lengthElementName);
      offsetElementName = len;
      len += lengthElementName;
    }

    // field: AttributeName
    int offsetAttributeName = len;
    int lengthAttributeName = 0;
    boolean bigAttributeName = false;
    int offsetlengthAttributeName = len;
    if (AttributeName != null) {
      lengthAttributeName = Page.encodedLength(AttributeName);
      if (lengthAttributeName > session.getPageSize() / 7) {
        bigAttributeName = true;
        lengthAttributeName = Long.SIZE / Byte.SIZE;
      }
      len += packedIntLen(lengthAttributeName);
      offsetAttributeName = len;
      len += lengthAttributeName;
    }

    // field: ElementURI
    int offsetElementURI = len;
    int lengthElementURI = 0;
    boolean bigElementURI = false;
    int offsetlengthElementURI = len;
    if (ElementURI != null) {
      lengthElementURI = Page.encodedLength(ElementURI);
      if (lengthElementURI > session.getPageSize() / 7) {
        bigElementURI = true;
        lengthElementURI = Long.SIZE / Byte.SIZE;
      }
      len += packedIntLen(lengthElementURI);
      offsetElementURI = len;
      len += lengthElementURI;
    }

    // field: AttributeURI (last field, no length prefix)
    int offsetAttributeURI = len;
    // AttributeURI is the last field and has no length prefix. Readers take its length as the
    // record end minus its start, which is why only its content bytes are counted.
    int lengthAttributeURI = 0;
    boolean bigAttributeURI = false;
    if (AttributeURI != null) {
      lengthAttributeURI = Page.encodedLength(AttributeURI);
      if (lengthAttributeURI > session.getPageSize() / 7) {
        bigAttributeURI = true;
        lengthAttributeURI = Long.SIZE / Byte.SIZE;
      }
      len += lengthAttributeURI;
    }

    // allocateObject returns one combined page-and-slot value for a record of len bytes near the
    // owner's page. The two lines after it split that value into the page and the slot.
    long ps = allocateObject(session, ownerNode.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    offset = getOffset(data, slot);
    // The slot directory entry at offset holds the start of the record's bytes; every write below
    // is relative to this start.
    int start = Page.readUnsignedShort(data, offset);
    // header bytes: type, null flags, trailing marker
    data[start] = 0;
    // Byte 0 keeps only the low 7 bits of Type, so it lies in 0..127. It can never equal -128 or
    // -127, the two values readers take as forwarding markers.
    data[start] |= (Type & 0x7f) << 0;
    // Byte 1 starts at 3, and the null bit of each absent string is ORed into it below. Byte 2 is
    // set to -1.
    data[start + 1] = 3;
    data[start + 2] = -1;

    int fieldPos;
    // field: NameInternal
    if (NameInternal == null) {
      // Bit 0x40 marks NameInternal as null. No space was reserved for it, so the next field
      // starts right after the header.
      data[start + 1] |= 0x40;
    } else {
      // The length prefix is written first, at its own offset. For a big string it holds 8, the
      // size of the id that follows.
      packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
      if (bigNameInternal) {
        long oid = ownerNode.getPageid();
        long lookupSid = packBigString(session, oid, NameInternal);
        // The buffer is fetched again after packBigString, because that call may change pages, and
        // the id is then written with current bytes.
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetNameInternal, lookupSid);
      } else {
        Page.writeString(data, start + offsetNameInternal, NameInternal);
      }
    }

    // field: Description
    data[start + 1] |= 0x80;

    // field: OptionsInternal
    fieldPos = start + offsetOptionsInternal;
    // The Description null bit 0x80 was set just above. OptionsInternal is packed at its
    // precomputed offset, and the reserved IndexImpl and DomContext bytes before it are left
    // untouched.
    packInt(data, fieldPos, OptionsInternal);

    // field: ElementName
    if (ElementName == null) {
      // ElementName null sets bit 0x20. AttributeName, ElementURI and AttributeURI below use 0x10,
      // 8 and 4 in the same way.
      data[start + 1] |= 0x20;
    } else {
      packInt(data, start + offsetlengthElementName, lengthElementName);
      if (bigElementName) {
        long oid = ownerNode.getPageid();
        long lookupSid = packBigString(session, oid, ElementName);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetElementName, lookupSid);
      } else {
        Page.writeString(data, start + offsetElementName, ElementName);
      }
    }

    // field: AttributeName
    if (AttributeName == null) {
      data[start + 1] |= 0x10;
    } else {
      packInt(data, start + offsetlengthAttributeName, lengthAttributeName);
      if (bigAttributeName) {
        long oid = ownerNode.getPageid();
        long lookupSid = packBigString(session, oid, AttributeName);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetAttributeName, lookupSid);
      } else {
        Page.writeString(data, start + offsetAttributeName, AttributeName);
      }
    }

    // field: ElementURI
    if (ElementURI == null) {
      data[start + 1] |= 8;
    } else {
      packInt(data, start + offsetlengthElementURI, lengthElementURI);
      if (bigElementURI) {
        long oid = ownerNode.getPageid();
        long lookupSid = packBigString(session, oid, ElementURI);
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetElementURI, lookupSid);
      } else {
        Page.writeString(data, start + offsetElementURI, ElementURI);
      }
    }

    // field: AttributeURI
    if (AttributeURI == null) {
      data[start + 1] |= 4;
    } else if (bigAttributeURI) {
      long oid = ownerNode.getPageid();
      long lookupSid = packBigString(session, oid, AttributeURI);
      data = page.getDataReadWrite();
      setBigStringId(data, start + offsetAttributeURI, lookupSid);
    } else {
      Page.writeString(data, start + offsetAttributeURI, AttributeURI);
    }
    // The new object wraps the page and slot that allocateObject just returned.
    return new ValueIndex(page, slot);
  }

  /**
   * Finds the owner through getOwnerId, loads that page from the session and wraps slot 0 of it.
   * This is a different path from getOwnerNode, which reads the DomContext reference stored in the
   * record.
   */
  @Override
  SegmentBackedNode resolveOwner() {
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return SegmentBackedNode.wrap(page, 0);
  }

  /**
   * Reads NameInternal. The prologue here is shared by every reader. It finds start and end
   * through the slot directory, rejects an empty slot, and follows at most one forwarding step
   * before it parses fields.
   */
  private String readName() {
    // Only the read paths call checkInterrupt; the write helpers do not.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    // The slot directory entry at offset gives the record start, and the two bytes just before it
    // give the exclusive end. The record therefore spans start up to end - 1.
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    // A slot whose end is not past its start has no record, so error 104 is thrown, naming the
    // class, the page id and the slot.
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // A header byte can only be at most -127 if it is -128 or -127. For -128, a packed relative
    // difference follows the header byte and is added to this object's own page-and-slot. For
    // -127, getForwardedOid supplies the target. The code then reads start and end again in the
    // target page.
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // Bit 0x40 in header byte 1 is the NameInternal null flag; when it is set, the field takes no
    // bytes.
    if ((data[start + 1] & 0x40) != 0)
      return null;

    int pos = start;
    // The three header bytes are skipped; NameInternal is the first field, so no other field needs
    // skipping.
    pos += 3;
    assert pos < end;
    // The packed length is read first, then its own width is added, to reach the first content
    // byte.
    int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    int stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    // Inline strings are decoded from the bytes between pos (inclusive) and stringend (exclusive).
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Checks read authority before the raw read; getIndexForRefs and getDomNodeForRefs bypass such
   * checks for other fields.
   */
  @Override
  String getStoredName() {
    checkReadAuthority();
    return readName();
  }

  /**
   * Replaces NameInternal, setting null included. It measures the old span, resizes the record at
   * the field position and then writes the prefix and the content. The big-string id from before
   * is reused, deleted or ignored, depending on whether the old and new values are big.
   */
  private void writeName(String value) {
    Page slotpage = getPage();
    // The read-write buffer is used from the start, because the null flag may be changed before
    // any resizing.
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: NameInternal */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // When the field was null, its flag is cleared at once. oldlen stays 0, and fieldPos stays 0
    // as a "was null" marker. A real field position is at least start + 3, so it is never 0.
    if ((data[start + 1] & 0x40) != 0) {
      // clear the null flag
      data[start + 1] &= ~0x40;
    } else { // was not null
      // When the field was present, fieldPos is its current position, just past the header.
      int pos = start;
      pos += 3;
      fieldPos = pos;

      assert fieldPos < end;
      int stringlength = unpackInt(data, fieldPos);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fieldPos + stringlengthlength;
      // oldlen covers the prefix and the content together. Both shrinking and growing treat that
      // whole span as the old field.
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        // The old id is kept so that repackBigString can reuse it or deleteBigString can remove
        // the external string.
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Setting null raises the flag and cuts out the old span. If the field was already null,
    // oldlen is 0 and the record keeps its size.
    if (value == null) {
      data[start + 1] |= 0x40;
      // shrinkObject removes oldlen bytes starting at fieldPos, so the following fields move down
      // to fill the gap.
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      // fieldPos still 0 means the old value was null, so the insert point is computed here. For
      // NameInternal that is always start + 3.
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      // Same threshold as createDefinition: a value over a seventh of the page size is stored as
      // an 8-byte id.
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      // stringlength is the value the prefix will hold, and len becomes the full new span. For
      // example, with one-byte prefixes, replacing a 3-byte name (oldlen 4) with a 6-byte one (len
      // 7) grows the record by 3 bytes at fieldPos.
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      // Equal spans need no resizing, and the old bytes are simply overwritten below.
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        // enlarge returned true, which means the record moved. The offset from start is saved
        // first, because start changes after the record is found again.
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        // getPage and getSlot are asked again because the record may now live elsewhere. The
        // forwarding check below repeats the prologue, since the new place can again be a stub.
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        // The field position is rebuilt from the saved offset and the new start.
        fieldPos = start + relative;
      }
      // The prefix is written, and fieldPos is moved past it to where the content or the id goes.
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      if (bigString) {
        // Old and new are both big, so both spans were prefix plus 8 and nothing was resized. The
        // old id is still in place at fieldPos, and repackBigString replaces the content behind
        // it.
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          // A new big string gets a fresh id. The buffer is fetched again after packBigString,
          // because that call may touch pages.
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        // A value moving from big to inline first deletes the external string, so its id is not
        // left behind. The buffer is then fetched again before the inline write.
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        // The inline bytes fill exactly stringlength bytes, the space the resize above made.
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Public setter; it checks write authority and then delegates to writeName.
   */
  @Override
  void storeName(String value) {
    checkWriteAuthority();
    writeName(value);
  }

  /**
   * Writes without an authority check. deserializeFields uses it while it rebuilds a record it has
   * just allocated.
   */
  private void restoreName(String value) {
    writeName(value);
  }

  /**
   * Reads Description, the second field. Its flag is 0x80, and NameInternal must be skipped first
   * when present.
   */
  private String readDescription() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // Null Description takes no bytes. createDefinition always leaves this flag set.
    if ((data[start + 1] & 0x80) != 0)
      return null;

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      // Skips a present NameInternal by adding the width of its packed prefix to the length that
      // prefix holds. For example, a 5-byte name with a one-byte prefix advances pos by 6. A big
      // name holds length 8, so its id is skipped the same way.
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    assert pos < end;
    int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    int stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Checks read authority and then reads the Description field.
   */
  @Override
  public String getDescription() {
    checkReadAuthority();
    return readDescription();
  }

  /**
   * Same replacement logic as writeName, applied to the Description field. The field position
   * depends on whether NameInternal is present.
   */
  private void writeDescription(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: Description */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // Clearing 0x80 here does not affect where Description goes; only the NameInternal flag
    // decides that.
    if ((data[start + 1] & 0x80) != 0) {
      // clear the null flag
      data[start + 1] &= ~0x80;
    } else { // was not null
      int pos = start;
      pos += 3;
      // skip NameInternal
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      fieldPos = pos;

      assert fieldPos < end;
      int stringlength = unpackInt(data, fieldPos);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fieldPos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Setting Description to null raises 0x80 again and removes its whole old span, so
    // OptionsInternal and the later fields move down.
    if (value == null) {
      data[start + 1] |= 0x80;
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      // A Description that was null is inserted right after NameInternal, or right after the
      // header when NameInternal is null too.
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        // skip NameInternal
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        // The offset from start is saved before the move so that fieldPos can be rebuilt in the
        // relocated record.
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        fieldPos = start + relative;
      }
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      // The big or inline choice below works as in writeName: an old id is reused, deleted or
      // absent.
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Public setter; it checks write authority first.
   */
  @Override
  public void setDescription(String value) {
    checkWriteAuthority();
    writeDescription(value);
  }

  /**
   * Unchecked write used by deserializeFields.
   */
  private void restoreDescription(String value) {
    writeDescription(value);
  }

  /**
   * Reads IndexImpl with lock type 0 and no authority check of its own; getIndexBase and
   * getIndexForRefs both go through it.
   */
  private IndexBase readIndex() {
    return loadIndex(0);
  }

  /**
   * Decodes the IndexImpl reference, a packed long after the two optional strings. Zero means no
   * index. Otherwise the value decodes to a difference from this record's page-and-slot, and the
   * target page is fetched with the requested lock before it is wrapped.
   */
  private IndexBase loadIndex(int lockType) {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // Steps over the header, then over NameInternal and Description if they are present. IndexImpl
    // has no null flag, so it is always there.
    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    assert pos < end;
    // A stored 0 is the "no index" value, and it is returned as null without touching any other
    // page.
    long encoded = unpackLong(data, pos);
    if (encoded == 0)
      return null;
    // getRelDiff turns the stored value back into a signed difference, and adding it to this
    // record's page-and-slot gives the target. writeIndex stores the reverse through getAbsDiff.
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // Called only to take the lock of the requested type on the target page; the bytes it returns
    // are not used.
    idpage.getDataWithLock(lockType);
    return IndexBase.newIndexBase(idpage, idslot);
  }

  /**
   * Public read of the index reference after a read authority check.
   */
  @Override
  public IndexBase getIndexBase() {
    checkReadAuthority();
    return readIndex();
  }

  /**
   * Used by addAllReferences, so it skips the authority check that getIndexBase makes.
   */
  private IndexBase getIndexForRefs() {
    return readIndex();
  }

  /**
   * Same lookup as readIndex, but the target page is taken with lock type 2 instead of 0.
   */
  @Override
  IndexBase getIndexBaseForRebuild() {
    return loadIndex(2);
  }

  /**
   * Stores the IndexImpl reference as a packed long, or 0 for null. The field is resized when the
   * packed width changes, so every later field shifts.
   */
  private void writeIndex(IndexBase value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: IndexImpl */
    int oldlen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // IndexImpl always exists, so fieldPos is simply the position after the optional strings;
    // there is no "was null" case.
    fieldPos = pos;
    assert fieldPos < end;
    // The old width is read from the packed bytes in place, for example 1 for the single byte
    // reserved by createDefinition.
    oldlen = packedLongLen(data, fieldPos);

    long encoded;
    if (value == null) {
      encoded = 0;
    } else {
      // The reference is stored relative to this record. The assertion rules out a value located
      // at this record's own page and slot.
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      encoded = getAbsDiff(diff);
    }
    // The packed width of the new value decides whether the field shrinks, grows or stays the same
    // size.
    int len = packedLongLen(encoded);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
      // enlarge moved the record, so the offset from start is saved and the record is found again
      // before fieldPos is rebuilt.
      int relative = fieldPos - start;

      // the object was moved; locate it again
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        assert end > start;
      }
      fieldPos = start + relative;
    }
    // The encoded value is written at the possibly rebuilt position; readers recover it with
    // unpackLong and getRelDiff.
    packLong(data, fieldPos, encoded);
  }

  /**
   * Checks write authority and then stores the index reference.
   */
  @Override
  void setIndex(IndexBase value) {
    checkWriteAuthority();
    writeIndex(value);
  }

  /**
   * Reads the DomContext reference, which comes right after IndexImpl. Zero means none. Unlike
   * loadIndex, the target page is wrapped without taking any lock.
   */
  private SegmentBackedNode readDomNode() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // Starts past the header; both optional strings and the IndexImpl long must be stepped over to
    // reach DomContext.
    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl
    pos += packedLongLen(data, pos);
    // IndexImpl is skipped by its packed width alone, since it has no length prefix.
    assert pos < end;
    long encoded = unpackLong(data, pos);
    // A stored 0 means no owner node is recorded.
    if (encoded == 0)
      return null;
    long diff = getRelDiff(encoded);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // The node is wrapped at the decoded slot of the decoded page.
    return SegmentBackedNode.wrap(idpage, idslot);
  }

  /**
   * Returns the DomContext node after a read authority check; resolveOwner takes the owner-id path
   * instead.
   */
  @Override
  public SegmentBackedNode getOwnerNode() {
    checkReadAuthority();
    return readDomNode();
  }

  /**
   * Used by addAllReferences and skips the authority check.
   */
  private SegmentBackedNode getDomNodeForRefs() {
    return readDomNode();
  }

  /**
   * Stores the DomContext reference with the same relative encoding and resize steps as
   * writeIndex; only the position differs, one packed long later.
   */
  private void writeDomNode(SegmentBackedNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: DomContext */
    int oldlen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl
    pos += packedLongLen(data, pos);
    // DomContext sits directly after IndexImpl, whose packed width was just added.
    fieldPos = pos;
    assert fieldPos < end;
    // The old width comes from the bytes in place, so the shift is exactly the change in packed
    // width.
    oldlen = packedLongLen(data, fieldPos);

    long encoded;
    if (value == null) {
      encoded = 0;
    } else {
      // The value is encoded relative to this record, as in writeIndex; readDomNode reverses it
      // with getRelDiff.
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      encoded = getAbsDiff(diff);
    }
    int len = packedLongLen(encoded);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
      int relative = fieldPos - start;

      // the object was moved; locate it again
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        assert end > start;
      }
      fieldPos = start + relative;
    }
    // The value is written at fieldPos, which was rebuilt after any move of the record.
    packLong(data, fieldPos, encoded);
  }

  /**
   * Writes the given node into DomContext after a write authority check. A null value stores 0,
   * which readDomNode then returns as null.
   */
  @Override
  void detach(SegmentBackedNode value) {
    checkWriteAuthority();
    writeDomNode(value);
  }

  /**
   * Reads OptionsInternal, the packed int after both reference longs. It has no null flag, so some
   * value is always returned.
   */
  private int readOptions() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl
    pos += packedLongLen(data, pos);
    // skip DomContext
    pos += packedLongLen(data, pos);
    // Up to here pos has stepped over the header, the optional strings and both references.
    assert pos < end;
    // The packed int is decoded in place and returned as it is.
    return unpackInt(data, pos);
  }

  /**
   * Returns the options value after a read authority check.
   */
  @Override
  int getOptionsValue() {
    checkReadAuthority();
    return readOptions();
  }

  /**
   * Replaces the packed OptionsInternal value, growing or shrinking the record when the packed
   * width of the new value differs from the old one.
   */
  private void writeOptions(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: OptionsInternal */
    int oldlen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl
    pos += packedLongLen(data, pos);
    // skip DomContext
    pos += packedLongLen(data, pos);
    // OptionsInternal always exists, so its position is fixed once the earlier fields are skipped.
    fieldPos = pos;
    assert fieldPos < end;
    // The old width is read from the stored bytes, not from the old value, so the span removed or
    // extended matches what is really there.
    oldlen = packedIntLen(data, fieldPos);

    // The new width comes from the value itself. For example, a small value that takes one byte
    // replacing one that took two shrinks the record by one byte.
    int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
      int relative = fieldPos - start;

      // the object was moved; locate it again
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        assert end > start;
      }
      fieldPos = start + relative;
    }
    // The value is packed at the final position; its width matches the span made above.
    packInt(data, fieldPos, value);
  }

  /**
   * Unchecked write used when deserializeFields rebuilds a record.
   */
  private void restoreOptions(int value) {
    writeOptions(value);
  }

  /**
   * Reads ElementName, the first string after the fixed fields; its null flag is 0x20.
   */
  private String readElementName() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // A null ElementName takes no bytes and is returned as null before any skipping.
    if ((data[start + 1] & 0x20) != 0)
      return null;

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl, DomContext and OptionsInternal
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    // OptionsInternal is skipped by the packed width read from the bytes, leaving pos on
    // ElementName's prefix.
    pos += packedIntLen(data, pos);
    assert pos < end;
    int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    int stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      // A big ElementName must hold exactly the 8-byte id, the same rule the other prefixed
      // strings follow.
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Returns ElementName after a read authority check.
   */
  @Override
  public String getElementName() {
    checkReadAuthority();
    return readElementName();
  }

  /**
   * Replaces ElementName using the same null-flag, resize and big-string steps as writeName. It
   * sits after the fixed fields, so both optional strings and the three packed numbers are skipped
   * first.
   */
  private void writeElementName(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: ElementName */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // Clearing 0x20 does not change the skip logic below, which only checks the flags of earlier
    // fields.
    if ((data[start + 1] & 0x20) != 0) {
      // clear the null flag
      data[start + 1] &= ~0x20;
    } else { // was not null
      int pos = start;
      pos += 3;
      // skip NameInternal
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip Description
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip IndexImpl, DomContext and OptionsInternal
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      fieldPos = pos;

      assert fieldPos < end;
      int stringlength = unpackInt(data, fieldPos);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fieldPos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Setting null raises 0x20 and removes the old span, so AttributeName and the later fields
    // move down.
    if (value == null) {
      data[start + 1] |= 0x20;
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      // A previously null ElementName is inserted right after OptionsInternal.
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        // skip NameInternal
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip Description
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip IndexImpl, DomContext and OptionsInternal
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        fieldPos = pos;
      }
      // Below this point the method follows writeName: threshold test, resize, relocation after a
      // move, then prefix and content.
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        // The offset saved before the move keeps fieldPos inside ElementName in the relocated
        // record.
        fieldPos = start + relative;
      }
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      // An existing id is reused, a new one is created, or an old one is deleted, as in writeName.
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Unchecked write for deserializeFields.
   */
  private void restoreElementName(String value) {
    writeElementName(value);
  }

  /**
   * Reads AttributeName, flag 0x10. It comes after ElementName, so a present ElementName has to be
   * skipped as well.
   */
  private String readAttributeName() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // A null AttributeName returns null before the position is computed.
    if ((data[start + 1] & 0x10) != 0)
      return null;

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl, DomContext and OptionsInternal
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // skip ElementName
    if ((data[start + 1] & 0x20) == 0) {
      // A present ElementName is skipped by its prefix width plus its stored length; a big one
      // counts as 8 bytes.
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // At this point pos is on AttributeName's length prefix.
    assert pos < end;
    int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    int stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Returns AttributeName after a read authority check.
   */
  @Override
  public String getAttributeName() {
    checkReadAuthority();
    return readAttributeName();
  }

  /**
   * Replaces AttributeName. The steps are those of writeName, with ElementName added to the fields
   * skipped before it.
   */
  private void writeAttributeName(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: AttributeName */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // Only bit 0x10 is cleared here; the flags of the earlier fields decide the position.
    if ((data[start + 1] & 0x10) != 0) {
      // clear the null flag
      data[start + 1] &= ~0x10;
    } else { // was not null
      int pos = start;
      pos += 3;
      // skip NameInternal
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip Description
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip IndexImpl, DomContext and OptionsInternal
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      // skip ElementName
      if ((data[start + 1] & 0x20) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // fieldPos now marks AttributeName's prefix, with all preceding present fields stepped over.
      fieldPos = pos;

      assert fieldPos < end;
      int stringlength = unpackInt(data, fieldPos);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fieldPos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      data[start + 1] |= 0x10;
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      // A previously null AttributeName is inserted after ElementName, or right after
      // OptionsInternal when ElementName is null.
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        // skip NameInternal
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip Description
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip IndexImpl, DomContext and OptionsInternal
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // skip ElementName
        if ((data[start + 1] & 0x20) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The insert point is computed after the 0x10 flag was cleared, which is harmless because
        // only earlier flags are checked.
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        fieldPos = start + relative;
      }
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Unchecked write for deserializeFields.
   */
  private void restoreAttributeName(String value) {
    writeAttributeName(value);
  }

  /**
   * Reads ElementURI, flag 8, the last field that has a length prefix.
   */
  private String readElementURI() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // A null ElementURI returns null before the position is computed.
    if ((data[start + 1] & 8) != 0)
      return null;

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl, DomContext and OptionsInternal
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // skip ElementName
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip AttributeName
    if ((data[start + 1] & 0x10) == 0) {
      // A present AttributeName is skipped in the same way as the other prefixed strings.
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // pos now rests on ElementURI's prefix.
    assert pos < end;
    int stringlength = unpackInt(data, pos);
    pos += packedIntLen(stringlength);
    int stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Returns ElementURI after a read authority check.
   */
  @Override
  public String getElementURI() {
    checkReadAuthority();
    return readElementURI();
  }

  /**
   * Replaces ElementURI. The replacement steps are those of writeName, with every earlier present
   * field skipped to reach its prefix.
   */
  private void writeElementURI(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: ElementURI */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // Only bit 8 is cleared here, so the skip logic for ElementName and AttributeName is
    // unchanged.
    if ((data[start + 1] & 8) != 0) {
      // clear the null flag
      data[start + 1] &= ~8;
    } else { // was not null
      int pos = start;
      pos += 3;
      // skip NameInternal
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip Description
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip IndexImpl, DomContext and OptionsInternal
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      // skip ElementName
      if ((data[start + 1] & 0x20) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip AttributeName
      if ((data[start + 1] & 0x10) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // fieldPos is ElementURI's prefix; AttributeURI follows directly after its content.
      fieldPos = pos;

      assert fieldPos < end;
      int stringlength = unpackInt(data, fieldPos);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fieldPos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Setting null raises bit 8 and removes the old span, so AttributeURI moves down and still
    // ends at the record end.
    if (value == null) {
      data[start + 1] |= 8;
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        // skip NameInternal
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip Description
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip IndexImpl, DomContext and OptionsInternal
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // skip ElementName
        if ((data[start + 1] & 0x20) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip AttributeName
        if ((data[start + 1] & 0x10) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // A previously null ElementURI goes after the last present string before it, or right
        // after OptionsInternal.
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        fieldPos = start + relative;
      }
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Unchecked write for deserializeFields.
   */
  private void restoreElementURI(String value) {
    writeElementURI(value);
  }

  /**
   * Reads AttributeURI, flag 4. It has no length prefix, so its bytes run from its start to the
   * record end.
   */
  private String readAttributeURI() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // A null AttributeURI returns null at once.
    if ((data[start + 1] & 4) != 0)
      return null;

    int pos = start;
    pos += 3;
    // skip NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip Description
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl, DomContext and OptionsInternal
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // skip ElementName
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip AttributeName
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip ElementURI
    if ((data[start + 1] & 8) == 0) {
      // After ElementURI is skipped, pos is the first AttributeURI byte; there is no prefix to
      // read.
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // last field: runs up to the end of the object
    int stringend = end;
    // An empty AttributeURI gives pos == end, which the assertion allows.
    assert pos <= end;
    assert stringend <= end;
    // could be a big string
    if (data[pos] == 0 && stringend > pos) {
      // A big AttributeURI is recognised only when the bytes left in the record are exactly the
      // 8-byte id.
      assert stringend - pos == Long.SIZE / Byte.SIZE;
      long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    // Inline content is decoded up to the record end.
    return Page.decodeString(data, pos, stringend);
  }

  /**
   * Returns AttributeURI after a read authority check.
   */
  @Override
  public String getAttributeURI() {
    checkReadAuthority();
    return readAttributeURI();
  }

  /**
   * Replaces AttributeURI. With no prefix, the old span is everything from its start to the record
   * end, and the new span is just the content or the 8-byte id.
   */
  private void writeAttributeURI(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    /* field: AttributeURI */
    int oldlen = 0;
    int fieldPos = 0;
    long wasBigString = 0;
    // Clearing bit 4 leaves the position of AttributeURI unchanged, since only earlier flags
    // decide it.
    if ((data[start + 1] & 4) != 0) {
      // clear the null flag
      data[start + 1] &= ~4;
    } else { // was not null
      int pos = start;
      pos += 3;
      // skip NameInternal
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip Description
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip IndexImpl, DomContext and OptionsInternal
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      // skip ElementName
      if ((data[start + 1] & 0x20) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip AttributeName
      if ((data[start + 1] & 0x10) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      // skip ElementURI
      if ((data[start + 1] & 8) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      fieldPos = pos;
      // The old length comes from the record end, not from a stored prefix. For example, a record
      // ending at 120 with AttributeURI starting at 110 has an old span of 10.
      int stringlength = end - fieldPos;
      int stringstart = fieldPos;
      oldlen = stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // remember an existing big string
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    // Setting null raises bit 4 and removes everything from fieldPos to the end.
    if (value == null) {
      data[start + 1] |= 4;
      if (oldlen != 0)
        shrinkObject(data, slot, fieldPos, oldlen);
    } else {
      // A previously null AttributeURI is appended after the last present field.
      if (fieldPos == 0) { // old value was null
        int pos = start;
        pos += 3;
        // skip NameInternal
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip Description
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip IndexImpl, DomContext and OptionsInternal
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // skip ElementName
        if ((data[start + 1] & 0x20) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip AttributeName
        if ((data[start + 1] & 0x10) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip ElementURI
        if ((data[start + 1] & 8) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        fieldPos = pos;
      }
      // len is the content size alone, or 8 for a big string; no prefix width is added.
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 7) {
        bigString = true;
        len = Long.SIZE / Byte.SIZE;
      }
      // Resizing by the content difference keeps the record end equal to the new content end,
      // which is where the next read expects it.
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen && enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;

        // the object was moved; locate it again
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2); //end exclusive
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2); //end exclusive
          assert end > start;
        }
        fieldPos = start + relative;
      }
      // No prefix is written; an id or the inline bytes start right at fieldPos.
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        // Inline content fills fieldPos up to the record end.
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  /**
   * Unchecked write for deserializeFields.
   */
  private void restoreAttributeURI(String value) {
    writeAttributeURI(value);
  }

  /**
   * Walks every string field once and deletes the external copy behind each big-string id. The
   * record itself is left unchanged: its flags, prefixes and ids stay where they are.
   */
  @Override
  protected void deleteAnyBigStrings() {
    // Only the read-only buffer is taken, because no byte of this record is changed.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    // pos starts at the first field after the three header bytes.
    int pos = start + 3;
    // field: NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      // For a present field, stringstart is moved past the prefix so that the zero-byte test is
      // made on the first content byte.
      int stringstart = pos;
      assert pos < end;
      int stringlength = unpackInt(data, pos);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      // The same test the readers use: a zero first byte with nonzero length is an 8-byte id whose
      // string is deleted.
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    // pos is advanced in a separate step so that it moves past NameInternal whether or not it was
    // big.
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // field: Description
    if ((data[start + 1] & 0x80) == 0) {
      int stringstart = pos;
      assert pos < end;
      int stringlength = unpackInt(data, pos);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // skip IndexImpl, DomContext and OptionsInternal
    pos += packedLongLen(data, pos);
    // The IndexImpl, DomContext and OptionsInternal numbers are skipped by their packed widths;
    // none of them refers to a big string.
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    // field: ElementName
    if ((data[start + 1] & 0x20) == 0) {
      int stringstart = pos;
      assert pos < end;
      int stringlength = unpackInt(data, pos);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // field: AttributeName
    if ((data[start + 1] & 0x10) == 0) {
      int stringstart = pos;
      assert pos < end;
      int stringlength = unpackInt(data, pos);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // field: ElementURI
    if ((data[start + 1] & 8) == 0) {
      int stringstart = pos;
      assert pos < end;
      int stringlength = unpackInt(data, pos);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if ((data[start + 1] & 8) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // field: AttributeURI
    if ((data[start + 1] & 4) == 0) {
      // AttributeURI has no prefix, so its length is what remains up to the record end.
      int stringstart = pos;
      int stringlength = end - stringstart;
      assert stringstart <= end;
      // Only an AttributeURI span of exactly 8 bytes starting with zero is taken as an id.
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == Long.SIZE / Byte.SIZE : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
  }

  /**
   * Gives another session a view of the same record. The page is flushed first, then that session
   * loads the same page id, and the copy is wrapped at the same slot.
   */
  @Override
  public ValueIndex cloneObjectTo(Session session) {
    Page origPage = getPage();
    origPage.flush();
    // The page id is kept, so the copy reads the same slot in the other session's copy of the
    // page.
    Page clonePage = session.getPage(origPage.getPageId());
    return new ValueIndex(clonePage, getSlot());
  }

  /**
   * Writes the record out in field order. The three header bytes go first, then the content of
   * each present string (inline bytes, or the big string read through its id) and the raw packed
   * OptionsInternal bytes. IndexImpl and DomContext are stepped over and not written.
   */
  @Override
  protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2); //end exclusive
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // reference to another object
      long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2); //end exclusive
      assert end > start;
    }

    int pos = start;
    // the three header bytes
    int typeByte = data[pos];
    // The header bytes go out as they are, including the null flags, so the reader learns which
    // strings follow.
    serializer.writeByte((byte) typeByte);
    pos++;
    int flagsByte = data[pos];
    serializer.writeByte((byte) flagsByte);
    pos++;
    int lastHeaderByte = data[pos];
    serializer.writeByte((byte) lastHeaderByte);
    pos++;

    // field NameInternal
    if ((data[start + 1] & 0x40) == 0) {
      assert pos < end;
      int NameInternallen = unpackInt(data, pos);
      pos += packedIntLen(NameInternallen);
      assert pos <= end;
      // A big string is written as its content, fetched through the id, not as the 8-byte id.
      if (data[pos] == 0 && NameInternallen > 0) {
        assert NameInternallen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        // Inline strings are copied as the stored bytes of the given length; the length prefix is
        // read here, not copied.
        serializer.writeUtf8Bytes(data, pos, NameInternallen);
      }
      // pos moves past the content, or past the 8-byte id for a big string.
      pos += NameInternallen;
    }

    // field Description
    if ((data[start + 1] & 0x80) == 0) {
      assert pos < end;
      int Descriptionlen = unpackInt(data, pos);
      pos += packedIntLen(Descriptionlen);
      assert pos <= end;
      if (data[pos] == 0 && Descriptionlen > 0) {
        assert Descriptionlen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, Descriptionlen);
      }
      pos += Descriptionlen;
    }

    // skip IndexImpl and DomContext (references are not written)
    long IndexImpl = unpackLong(data, pos);
    // The references are decoded only to learn their packed widths; references are left out of the
    // serialized form.
    pos += packedLongLen(IndexImpl);
    long DomContext = unpackLong(data, pos);
    pos += packedLongLen(DomContext);

    // field OptionsInternal
    assert pos < end;
    // OptionsInternal is copied as its raw packed bytes, with the width taken from the bytes in
    // place.
    int len1 = packedIntLen(data, pos);
    serializer.writeBytes(data, pos, len1);
    pos += len1;

    // field ElementName
    if ((data[start + 1] & 0x20) == 0) {
      assert pos < end;
      int ElementNamelen = unpackInt(data, pos);
      pos += packedIntLen(ElementNamelen);
      assert pos <= end;
      if (data[pos] == 0 && ElementNamelen > 0) {
        assert ElementNamelen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, ElementNamelen);
      }
      pos += ElementNamelen;
    }

    // field AttributeName
    if ((data[start + 1] & 0x10) == 0) {
      assert pos < end;
      int AttributeNamelen = unpackInt(data, pos);
      pos += packedIntLen(AttributeNamelen);
      assert pos <= end;
      if (data[pos] == 0 && AttributeNamelen > 0) {
        assert AttributeNamelen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, AttributeNamelen);
      }
      pos += AttributeNamelen;
    }

    // field ElementURI
    if ((data[start + 1] & 8) == 0) {
      assert pos < end;
      int ElementURIlen = unpackInt(data, pos);
      pos += packedIntLen(ElementURIlen);
      assert pos <= end;
      if (data[pos] == 0 && ElementURIlen > 0) {
        assert ElementURIlen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, ElementURIlen);
      }
      pos += ElementURIlen;
    }

    // field AttributeURI
    if ((data[start + 1] & 4) == 0) {
      // AttributeURI's length is whatever remains up to the record end, since it has no prefix.
      int AttributeURIlen = end - pos;
      assert pos <= end;
      // As in the reader, a big AttributeURI is exactly the 8-byte id that starts with zero.
      if (data[pos] == 0 && AttributeURIlen > 0) {
        assert AttributeURIlen == Long.SIZE / Byte.SIZE;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, AttributeURIlen);
      }
      pos += AttributeURIlen;
    }

    // Runs the shared post-processing step after the fields, then returns stack unchanged.
    serializePostProcess(serializer);
    return stack;
  }

  /**
   * Rebuilds a record from the serialized form. It reads the header, allocates a small record with
   * one placeholder byte per prefixed or packed field, binds this object to it, then restores each
   * present field through the unchecked write helpers in record order.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    // Reads the three header bytes written by serializeFields; byte 1 holds the null flags that
    // decide which values follow.
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    Session session = deserializer.getSession();
    // one placeholder byte per stored field
    int len = 3;
    // Counts one placeholder byte per present prefixed string plus one each for IndexImpl,
    // DomContext and OptionsInternal. AttributeURI gets none, because it has no prefix. For
    // example, with only Description null, len = 3 + 1 + 3 + 3 = 10.
    if ((flags[1] & 0x40) == 0) {
      len++;
    }
    if ((flags[1] & 0x80) == 0) {
      len++;
    }
    // These three increments reserve the bytes for IndexImpl, DomContext and OptionsInternal,
    // which are always present.
    len++;
    len++;
    len++;
    if ((flags[1] & 0x20) == 0) {
      len++;
    }
    if ((flags[1] & 0x10) == 0) {
      len++;
    }
    if ((flags[1] & 8) == 0) {
      len++;
    }
    StoredObject owner = deserializer.currentOwner();
    // The record is allocated next to the current owner's page, as createDefinition places it next
    // to its owner node.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The header is copied first, so the null flags are in place before any write helper reads
    // them to find field positions.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    // This object must be bound to the new slot before the restores, because each write helper
    // finds the record through getPage and getSlot.
    setPageAndSlot(page, slot);
    // The fields are restored in record order. Each helper finds its place by skipping the earlier
    // fields as they stand, reading the placeholder bytes as existing fields and resizing from
    // there.
    if ((flags[1] & 0x40) == 0) {
      String value = deserializer.readString();
      restoreName(value);
    }
    if ((flags[1] & 0x80) == 0) {
      String value = deserializer.readString();
      restoreDescription(value);
    }
    // OptionsInternal is always read and restored because it has no null flag; serializeFields
    // always writes it.
    int options = deserializer.readInt();
    restoreOptions(options);
    if ((flags[1] & 0x20) == 0) {
      String value = deserializer.readString();
      restoreElementName(value);
    }
    if ((flags[1] & 0x10) == 0) {
      String value = deserializer.readString();
      restoreAttributeName(value);
    }
    if ((flags[1] & 8) == 0) {
      String value = deserializer.readString();
      restoreElementURI(value);
    }
    // AttributeURI had no placeholder, so writeAttributeURI sees an old span of end minus
    // position, 0 here, and grows the record to fit.
    if ((flags[1] & 4) == 0) {
      String value = deserializer.readString();
      restoreAttributeURI(value);
    }
    // Runs the shared post-processing step and returns stack unchanged, so no work is deferred for
    // this record.
    deserializePostProcess(deserializer);
    return stack;
  }

  /**
   * Reports the objects this record points to: the IndexImpl target and the DomContext node, then
   * whatever addNonXodObjectReferences adds. Both lookups bypass authority checks.
   */
  @Override
  public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
      // A null index, when IndexImpl is 0, is passed on to addReference as it is.
      IndexBase indexBase = getIndexForRefs();
      addReference(seen, objectsToProcess, indexBase);

      // The DomContext node is passed on in the same way, and it is null when no node is stored.
      SegmentBackedNode domNode = getDomNodeForRefs();
      addReference(seen, objectsToProcess, domNode);

      // Runs last, after both stored references have been offered to addReference.
      addNonXodObjectReferences(seen, objectsToProcess);
  }
}
