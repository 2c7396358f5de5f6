package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field storage implementation for
 * {@link MinetraSelectedElementNameIndex}.
 */
abstract class MinetraSelectedElementNameIndexStore extends MinetraElementNameIndex
{
  /**
   * Wraps the object at the given slot of slotpage; no record bytes are read here.
   */
  MinetraSelectedElementNameIndexStore(Page slotpage, int slot) {
    super(slotpage, slot);
  }
  

  public static MinetraSelectedElementNameIndex newMinetraSelectedElementNameIndex(Page slotpage, int slot) {
    return new MinetraSelectedElementNameIndex(slotpage, slot);
  }


  /**
   * The type argument is not used; both factory methods build the same class.
   */
  public static MinetraSelectedElementNameIndex newMinetraSelectedElementNameIndex(Page slotpage, int slot, int type) {
    return new MinetraSelectedElementNameIndex(slotpage, slot);
  }

      
  /**
   * Allocates and fills a new record on the owner's page and returns a wrapper on the new slot. A
   * null name only sets the name's null bit, and the description always starts null.
   */
  public static MinetraSelectedElementNameIndex createMinetraSelectedElementNameIndex(com.minetra.dom.DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal) {
    Session session = owner.getSession();

    // The size starts with the three flag bytes. Added below are the name, one byte each for the
    // index and context references, the packed options, and two bytes for the empty names array
    // (capacity and root).
    int len = 3;
    /** @minetra.type 2 */
    int offsetNameInternal = len; int lengthNameInternal = 0; boolean bigNameInternal = false; int offsetlengthNameInternal = len;
    if (NameInternal != null) {
      lengthNameInternal = Page.encodedLength(NameInternal);
      // A name whose packed form is longer than a third of the page is stored out of line, and
      // only its 8-byte big-string id is kept in the record. With a 4096-byte page the limit is
      // 1365 bytes, so a 1400-byte name costs 8 bytes plus its length prefix.
      if (lengthNameInternal > session.getPageSize() / 3) { bigNameInternal = true; lengthNameInternal = 8; }
      len += packedIntLen(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
    }
    /** @minetra.type 2 */
    int offsetDescription = len;
    /** @minetra.type 3 */
    int offsetIndexImpl = len; len++;
    /** @minetra.type 4 */
    int offsetDomContext = len; len++;
    /** @minetra.type 5 */
    int offsetOptionsInternal = len; len += packedIntLen(OptionsInternal);
    /** @minetra.namesArray */
    len += 2;

    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    /** @minetra.beginFlags */
    data[start] = 0;
    // Masking to seven bits keeps bit 7 clear, so a new record's first byte can never be taken for
    // the 0x80 or 0x81 forward marker that every accessor checks.
    data[start] |= (Type & 0x7f) << 0;
    // In this byte, bit 0x40 marks a null name and bit 0x80 a null description, and the low six
    // bits start set. Both null bits are ORed in below, so this plain store must come first.
    data[start + 1] = (byte) 0x3f;
    data[start + 2] = (byte) 0xff;

    /**
     * @minetra.type 2
     * @minetra.pack 2
     */
    if (NameInternal == null) {
      data[start + 1] |= 0x40;
    } else {
      // The length prefix goes right after the flag bytes; for a big name it holds 8.
      packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
      if (bigNameInternal) {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, NameInternal);
        // The buffer is fetched again after packBigString, so the id goes into the page's current
        // bytes.
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetNameInternal, stringId);
      } else {
        Page.writeString(data, start + offsetNameInternal, NameInternal);
      }
    }
    /**
     * @minetra.type 2
     * @minetra.pack 2
     */
    data[start + 1] |= 0x80;

    /** @minetra.type 5 */
    packInt(data, start + offsetOptionsInternal, OptionsInternal);

    return new MinetraSelectedElementNameIndex(page, slot);
  }


  /**
   * @minetra.owner
   */
  @Override
  DomLibraryChild getOwnerObject() {
    // The owner is taken to be the object in slot 0 of the owner's page.
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return DomLibraryChild.newDomLibraryChild(page, 0);
  }
  
  
  /**
   * @minetra.type 2
   * @minetra.pack 2
   */
  private String getNameInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The two-byte entries at offset and offset - 2 give the record's start and end. A record that
    // does not end after it starts cannot be read and raises error 104, naming the class, page and
    // slot.
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    // Flag byte 0 holds the type in its low seven bits, so a live record reads 0 to 127 there. The
    // signed values -128 and -127 (0x80 and 0x81) can only mean the slot is a forward. For 0x80
    // the target is stored inline as a packed relative diff at start + 1; otherwise
    // getForwardedOid() supplies it. All field reads below then use the target's bytes.
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    // A null name has no bytes at all, so the null bit must be tested before any length is read.
    if ((data[start + 1] & 0x40) != 0) {
      return null;
    }
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    int stringlength;
    int stringend;
    int stringstart;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    assert pos < end;
    // The name is a packed length prefix followed by that many payload bytes; stringend is the end
    // of the field.
    stringlength = unpackInt(data, pos); stringstart = pos + packedIntLen(stringlength); pos = stringend = stringstart + stringlength;
    assert stringstart <= end;
    assert stringend <= end;
    // A zero first payload byte with a nonzero length marks the 8-byte id written by
    // setBigStringId. An empty string has length 0 and is read inline.
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringend - stringstart == 8;
      long stringId = getBigStringId(data, stringstart);
      return unpackBigString(getSession(), stringId);
    } else {
      return Page.decodeString(data, stringstart, stringend);
    }
  }

  
  /**
   * Gets the XML name of the
   * {@minetra.link #MinetraSelectedElementNameIndex optimal element index} that this object
   * contains, <code>null</code> if it has no name specified.
   */
  //access: default:nothrowpriv:read
  @Override
  String getNameInternal() {
    // Authority is checked only here; the Unprotected and Private variants skip the check for
    // internal callers such as deserializeFields.
    checkReadAuthority();
    return getNameInternalPrivate();
  }
  
  
  private String getNameInternalUnprotected() {
    return getNameInternalPrivate();
  }
  
  
  /**
   * @minetra.type 2
   * @minetra.pack 2
   */
  private void setNameInternalPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    // Writes must go to the forwarded target, so the target page's read-write buffer replaces the
    // one taken above.
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    // When the name was null, fieldPos and oldlen stay 0, meaning there are no old bytes to
    // resize. wasBigString keeps the old out-of-line id so it can be reused or deleted.
    int fieldPos = 0;
    int oldlen = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 0x40) != 0) {
      // field was null, clear the null bit
      data[start + 1] &= ~0x40;
    } else {
      int pos = start;
      int stringlength;
      int stringlengthlength;
      int stringstart;
      /**
       * @minetra.BeginFlags
       */
      pos += 3;
      /**
       * @minetra.Type 2
       * @minetra.pack 2
       */
      assert pos < end; fieldPos = pos; stringlength = unpackInt(data, pos); stringlengthlength = packedIntLen(stringlength); stringstart = pos + stringlengthlength; pos += stringlengthlength + stringlength;
      oldlen = pos - fieldPos;
      assert stringlength >= 0;
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      // store nullbit
      data[start + 1] |= 0x40;
      // Setting null removes the whole field, prefix and payload, and leaves only the null bit.
      if (oldlen != 0) {
        shrinkObject(data, slot, fieldPos, oldlen);
      }
    } else {
      // store value
      if (fieldPos == 0) {
        int pos = start;
        /**
         * @minetra.BeginFlags
         */
        pos += 3;
        /**
         * @minetra.Type 2
         * @minetra.pack 2
         */
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      // At this point len counts only the payload (8 for a big-string id). The length prefix is
      // added next so that len can be compared with oldlen, which includes its own prefix. For
      // example, with one-byte prefixes, replacing a 12-byte name with a 5-byte one gives oldlen
      // 13 and len 6, so 7 bytes are removed at fieldPos.
      if (len > getPageSize() / 3) { bigString = true; len = 8; }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen) {
        // A true result from enlarge means the record may now sit elsewhere. Page, slot, start and
        // any forward are therefore resolved again, and fieldPos is rebuilt from its offset
        // relative to the old start. Writing through the earlier data or fieldPos after this would
        // touch bytes that no longer belong to this field.
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
          int relative = fieldPos - start;
          { // scope for pos
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
              throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            }
            if (data[start] <= -127) {
              // retrieve the forwarded oid if this friend is a forward
              long refps =
                (data[start] == (byte) 0x80
                  ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid());
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              // check if the slot of the forward is still in bounds
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              // set pos and end to the friend's forwarded begin and end.
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fieldPos = start + relative;
          }
        }
      }
      // The length prefix is written before the payload; for big strings it is always 8.
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      if (bigString) {
        // An existing big string is rewritten under its old id, so the 8 id bytes already in the
        // record are left as they are.
        if (wasBigString != 0L) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          // A fresh buffer is taken after packBigString before the new id is stored.
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          // Going from a big string to an inline value releases the old out-of-line string. The
          // buffer is then reloaded before the inline bytes are written.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  
  /**
   * Sets the XML qualified name of the
   * {@minetra.link #MinetraElementNameIndex optimal element index}, see {@link #getNameInternal}
   * for more details.
   *
   * Sets the XML name of the
   * {@minetra.link #MinetraSelectedElementNameIndex optimal element index} that this object
   * contains, <code>null</code> if it has no name specified.
   */
  //access: default:privwrite
  @Override
  void setNameInternal(String value) {
    checkWriteAuthority();
    setNameInternalPrivate(value);
  }
  
  
  private void setNameInternalUnprotected(String value) {
    setNameInternalPrivate(value);
  }
  
  
  /**
   * @minetra.type 2
   * @minetra.pack 2
   */
  private String getDescriptionPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    // The description's null bit is 0x80 of flag byte 1; a null description has no bytes.
    if ((data[start + 1] & 0x80) != 0) {
      return null;
    }
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    int stringlength;
    int stringend;
    int stringstart;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    assert pos < end;
    stringlength = unpackInt(data, pos); stringstart = pos + packedIntLen(stringlength); pos = stringend = stringstart + stringlength;
    assert stringstart <= end;
    assert stringend <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringend - stringstart == 8;
      long stringId = getBigStringId(data, stringstart);
      return unpackBigString(getSession(), stringId);
    } else {
      return Page.decodeString(data, stringstart, stringend);
    }
  }

  
  //access: default:publicread
  @Override
  public String getDescription() {
    checkReadAuthority();
    return getDescriptionPrivate();
  }
  
  
  private String getDescriptionUnprotected() {
    return getDescriptionPrivate();
  }
  
  
  /**
   * @minetra.type 2
   * @minetra.pack 2
   */
  private void setDescriptionPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int fieldPos = 0;
    int oldlen = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 0x80) != 0) {
      // field was null, clear the null bit
      data[start + 1] &= ~0x80;
    } else {
      int pos = start;
      int stringlength;
      int stringlengthlength;
      int stringstart;
      /**
       * @minetra.BeginFlags
       */
      pos += 3;
      /**
       * @minetra.Type 2
       * @minetra.pack 2
       */
      if ((data[start + 1] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      /**
       * @minetra.Type 2
       * @minetra.pack 2
       */
      assert pos < end; fieldPos = pos; stringlength = unpackInt(data, pos); stringlengthlength = packedIntLen(stringlength); stringstart = pos + stringlengthlength; pos += stringlengthlength + stringlength;
      oldlen = pos - fieldPos;
      assert stringlength >= 0;
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      // store nullbit
      data[start + 1] |= 0x80;
      if (oldlen != 0) {
        shrinkObject(data, slot, fieldPos, oldlen);
      }
    } else {
      // store value
      if (fieldPos == 0) {
        int pos = start;
        /**
         * @minetra.BeginFlags
         */
        pos += 3;
        /**
         * @minetra.Type 2
         * @minetra.pack 2
         */
        if ((data[start + 1] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        fieldPos = pos;
      }
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 3) { bigString = true; len = 8; }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen) {
        shrinkObject(data, slot, fieldPos, oldlen - len);
      } else if (len > oldlen) {
        if (enlarge(data, slot, fieldPos, len - oldlen)) {
          int relative = fieldPos - start;
          { // scope for pos
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
              throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            }
            if (data[start] <= -127) {
              // retrieve the forwarded oid if this friend is a forward
              long refps =
                (data[start] == (byte) 0x80
                  ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                  : getForwardedOid());
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              // check if the slot of the forward is still in bounds
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              // set pos and end to the friend's forwarded begin and end.
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            fieldPos = start + relative;
          }
        }
      }
      packInt(data, fieldPos, stringlength);
      fieldPos += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0L) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0L) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  
  //access: default:privwrite
  @Override
  public void setDescription(String value) {
    checkWriteAuthority();
    setDescriptionPrivate(value);
  }
  
  
  private void setDescriptionUnprotected(String value) {
    setDescriptionPrivate(value);
  }
  
  
  /**
   * @minetra.type 3
   */
  private IndexBase getIndexImplPrivate() {
    // Plain reads pass lock type 0; getIndexImplUpdateLocked is the caller that passes a different
    // one.
    return getIndexImplPrivate(0);
  }

    
  private IndexBase getIndexImplPrivate(int lockType) {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    long packedValue;
    assert pos < end;
    packedValue = unpackLong(data, pos);
  
    // A stored 0 means no index. Any other value is a diff that is turned back into an absolute
    // page-and-slot by adding this object's own position.
    if (packedValue == 0L) {
      return null;
    } else {
      long diff = getRelDiff(packedValue);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      // The target page is locked with lockType before the wrapper is returned, and for
      // getIndexImplUpdateLocked the caller is left holding that lock.
      idpage.getDataWithLock(lockType);
      return IndexBase.newIndexBase(idpage, idslot);
    }
  }
  
  
  /**
   * Returns the implementation of this index.
   */
  //access: default:nothrowpriv:read
  @Override
  public IndexBase getIndexImpl() {
    checkReadAuthority();
    return getIndexImplPrivate();
  }
  
  
  private IndexBase getIndexImplUnprotected() {
    return getIndexImplPrivate();
  }


  /**
   * Returns the implementation of this index (internal method, use with
   * care, leaves the retrieved page locked with an update lock).
   */
  //access: default:nothrowpriv
  @Override
  IndexBase getIndexImplUpdateLocked() {
    // Leaves the index's page held with lock type 2 after returning.
    return getIndexImplPrivate(2);
  }
  
  
  /**
   * @minetra.type 3
   */
  private void setIndexImplPrivate(IndexBase value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int fieldPos = 0;
    int oldlen = 0;
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    assert pos < end; fieldPos = pos; oldlen = packedLongLen(data, pos);
    long packedValue;
    if (value == null) {
      packedValue = 0L;
    } else {
      // References are stored as a diff from this object's page-and-slot. A diff of 0 would read
      // back as null, hence the assertion.
      long diff = (value.getPageAndSlot() - getPageAndSlot());
      assert diff != 0L : diff;
      packedValue = getAbsDiff(diff);
    }
    // The packed size depends on the value, so changing the reference can grow or shrink the field
    // in place.
    int len = packedLongLen(packedValue);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;
        { // scope for pos
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
          }
          if (data[start] <= -127) {
            // retrieve the forwarded oid if this friend is a forward
            long refps =
              (data[start] == (byte) 0x80
                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // check if the slot of the forward is still in bounds
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            // set pos and end to the friend's forwarded begin and end.
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fieldPos = start + relative;
        }
      }
    }
    packLong(data, fieldPos, packedValue);
  }

  
  /**
   * Sets the implementation of this index.
   */
  //access: default:privwrite
  @Override
  void setIndexImpl(IndexBase value) {
    checkWriteAuthority();
    setIndexImplPrivate(value);
  }
  
  
  private void setIndexImplUnprotected(IndexBase value) {
    setIndexImplPrivate(value);
  }
  
  
  /**
   * @minetra.type 4
   */
  private DomLibraryChild getDomContextPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    long packedValue;
    assert pos < end;
    packedValue = unpackLong(data, pos);
  
    if (packedValue == 0L) {
      return null;
    } else {
      long diff = getRelDiff(packedValue);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }
  }
  
  
  /** @minetra.nonxod
   * @minetra.batch exclude:none
   * @minetra.replicate none
   * @minetra.prefetchInternalChildren none
   * @minetra.prefetchInternal none
   * @minetra.prefetchWhenAccessed none
   * @minetra.prefetchById none
   * @minetra.warning methodgen:read nosuchobjectcheck
   */
  //access: default:privread
  @Override
  public DomLibraryChild getDomContext() {
    checkReadAuthority();
    return getDomContextPrivate();
  }
  
  
  private DomLibraryChild getDomContextUnprotected() {
    return getDomContextPrivate();
  }
  
  
  /**
   * @minetra.type 4
   */
  private void setDomContextPrivate(DomLibraryChild value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int fieldPos = 0;
    int oldlen = 0;
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    assert pos < end; fieldPos = pos; oldlen = packedLongLen(data, pos);
    long packedValue;
    if (value == null) {
      packedValue = 0L;
    } else {
      long diff = (value.getPageAndSlot() - getPageAndSlot());
      assert diff != 0L : diff;
      packedValue = getAbsDiff(diff);
    }
    int len = packedLongLen(packedValue);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;
        { // scope for pos
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
          }
          if (data[start] <= -127) {
            // retrieve the forwarded oid if this friend is a forward
            long refps =
              (data[start] == (byte) 0x80
                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // check if the slot of the forward is still in bounds
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            // set pos and end to the friend's forwarded begin and end.
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fieldPos = start + relative;
        }
      }
    }
    packLong(data, fieldPos, packedValue);
  }
  
  
  /**
   * @minetra.nonxod
   * @minetra.batch exclude:none
   * @minetra.replicate none
   * @minetra.prefetchInternalChildren none
   * @minetra.prefetchInternal none
   * @minetra.prefetchWhenAccessed none
   * @minetra.prefetchById none
   * @minetra.warning methodgen:write nosuchobjectcheck
   */
  //access: default:privwrite
  @Override
  void setDomContext(DomLibraryChild value) {
    checkWriteAuthority();
    setDomContextPrivate(value);
  }
  
  
  private void setDomContextUnprotected(DomLibraryChild value) {
    setDomContextPrivate(value);
  }
  
  
  /**
   * @minetra.type 5
   */
  private int getOptionsInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    assert pos < end;
    // Options follow the two packed references.
    return unpackInt(data, pos);
  }
  
  
  /** @minetra.nonxod */
  //access: default:privread
  @Override
  int getOptionsInternal() {
    checkReadAuthority();
    return getOptionsInternalPrivate();
  }
  
  
  private int getOptionsInternalUnprotected() {
    return getOptionsInternalPrivate();
  }
  
  
  /**
   * @minetra.type 5
   */
  private void setOptionsInternalPrivate(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int fieldPos = 0;
    int oldlen = 0;
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    assert pos < end; fieldPos = pos; oldlen = packedIntLen(data, pos);
    int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldPos, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, fieldPos, len - oldlen)) {
        int relative = fieldPos - start;
        { // scope for pos
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
          }
          if (data[start] <= -127) {
            // retrieve the forwarded oid if this friend is a forward
            long refps =
              (data[start] == (byte) 0x80
                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // check if the slot of the forward is still in bounds
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            // set pos and end to the friend's forwarded begin and end.
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fieldPos = start + relative;
        }
      }
    }
    packInt(data, fieldPos, value);
  }
  
  
  /** @minetra.nonxod */
  //access: default:privwrite
  private void setOptionsInternal(int value) {
    checkWriteAuthority();
    setOptionsInternalPrivate(value);
  }
  
  
  private void setOptionsInternalUnprotected(int value) {
    setOptionsInternalPrivate(value);
  }
  
  
  /** @minetra.nonxod */
  //access: default:privread
  int getNamesCapacity() {
    // Capacity is the packed int right after the options, and the root diff follows it.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    /**
     * @minetra.namesArray
     */
    return unpackInt(data, pos);
  }
  
  
  /** @minetra.nonxod */
  private void extendNamesCapacity() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    int capacity = unpackInt(data, pos);
    int capacitylen = packedIntLen(data, pos);
    long rootdiff = unpackLong(data, pos + capacitylen);
    long root = (rootdiff == 0L ? 0L : getPageAndSlot() + getRelDiff(rootdiff));
    // Names capacity grows in fixed steps of 32: 0 to 32, then 64, and so on.
    int newcapacity = capacity + 32;
    // extendArrayCapacity is followed by a fresh lookup of the record, so pos is kept as an offset
    // from start and rebuilt afterwards.
    int rel = pos - start;
    long newroot = extendArrayCapacity(capacity, root);
    { // scope for pos
      slotpage = getPage();
      data = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
      }
      if (data[start] <= -127) {
        // retrieve the forwarded oid if this friend is a forward
        long refps =
          (data[start] == (byte) 0x80
            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
            : getForwardedOid());
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        // check if the slot of the forward is still in bounds
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        // set pos and end to the friend's forwarded begin and end.
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      pos = start + rel;
    }
    // The new root is stored like the other references, as a diff from this object's
    // page-and-slot.
    long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
    // Capacity and root are resized together as one span starting at pos.
    int oldlen = capacitylen + packedLongLen(rootdiff);
    int newcapacitylen = packedLongLen(newcapacity);
    int len = newcapacitylen + packedLongLen(newrootdiff);
    if (len < oldlen) {
      shrinkObject(data, slot, pos, oldlen - len);
    } else if (len > oldlen) {
      if (enlarge(data, slot, pos, len - oldlen)) {
        int relative = pos - start;
        { // scope for pos
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
          }
          if (data[start] <= -127) {
            // retrieve the forwarded oid if this friend is a forward
            long refps =
              (data[start] == (byte) 0x80
                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // check if the slot of the forward is still in bounds
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            // set pos and end to the friend's forwarded begin and end.
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          pos = start + relative;
        }
      }
    }
    // Capacity is written before the root, matching the order in which every reader unpacks them.
    packInt(data, pos, newcapacity);
    packLong(data, pos + newcapacitylen, newrootdiff);
  }
  
  
  /** @minetra.nonxod */
  //access: default:public:write
  void ensureNamesCapacity(int capacity) {
    // Each pass adds 32 slots, so a request of 40 against capacity 0 takes two passes and leaves
    // 64. A capacity at or below the current one does nothing.
    while (getNamesCapacity() < capacity) {
      extendNamesCapacity();
    }
  }
  
  
  /** @minetra.nonxod */
  SelectedNameIndex getNames(int index) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    /**
     * @minetra.namesArray
     */
    int capacity = unpackInt(data, pos);
    pos += packedIntLen(data, pos);assert pos < end;
    long root = unpackLong(data, pos);
    // A root of 0 means no array nodes exist yet; otherwise it is a diff from this object's
    // page-and-slot.
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    long id = getPackedArrayEntry(capacity, root, index);
    // An empty entry has id 0 and is returned as null.
    if (id == 0L) {
      return null;
    } else {
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return SelectedNameIndex.newSelectedNameIndex(idpage, idslot);
    }
  }
  
  
  /** @minetra.nonxod */
  //access: default:privwrite
  void setNames(int index, SelectedNameIndex value) {
    // The record's bytes are only read here, to find capacity and root; the entry itself is
    // written through setPackedArrayEntry.
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    /**
     * @minetra.namesArray
     */
    int capacity = unpackInt(data, pos);
    pos += packedIntLen(data, pos);assert pos < end;
    long root = unpackLong(data, pos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    // A null value clears the entry by storing id 0, the same marker getNames reads as empty.
    long id = (value == null ? 0L : value.getPageAndSlot());
    setPackedArrayEntry(capacity, root, index, id);
  }
  
  
  /** @minetra.nonxod */
  private void deleteArrayNodesOfNames() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    /**
     * @minetra.namesArray
     */
    int capacity = unpackInt(data, pos);
    pos += packedIntLen(data, pos);assert pos < end;
    long root = unpackLong(data, pos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    deleteArrayNodes(capacity, root);
  }
  
  
  /**
   * @minetra.pack 2
   */
  @Override
  protected void deleteAnyBigStrings() {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start + 3;
    if ((data[start + 1] & 0x40) == 0) {
      int stringlength;
      int stringstart = pos;
      /**
       * @minetra.pack 2
       */
      assert pos < end; stringlength = unpackInt(data, pos); stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      // Only out-of-line strings need deleting here.
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if ((data[start + 1] & 0x40) == 0) {
      /**
       * @minetra.pack 2
       */
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    // The description is handled the same way when its null bit is clear.
    if ((data[start + 1] & 0x80) == 0) {
      int stringlength;
      int stringstart = pos;
      /**
       * @minetra.pack 2
       */
      assert pos < end; stringlength = unpackInt(data, pos); stringstart += packedIntLen(stringlength); pos = stringstart + stringlength;
      assert stringstart <= end;
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(data, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
  }

    
  /**
   * @minetra.namesArray
   */
  @Override
  protected void deleteAnyArrayNodes() {
    // The names array is the only array whose nodes this object deletes.
    deleteArrayNodesOfNames();
  }
  

  /** @minetra.persistent none */
  //access: public:batch
  @Override
  public MinetraSelectedElementNameIndex cloneObjectTo(Session session) {
    Page origPage = getPage();
    // Pending writes on this page are flushed before the same page number is opened through the
    // other session; the clone keeps the original slot.
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new MinetraSelectedElementNameIndex(clonePage, getSlot());
  }
  
  
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    // The flag bytes are written first, so the reader knows which strings follow and can size the
    // new record before reading them.
    int flag0 = data[pos];
    serializer.writeByte((byte) flag0);
    pos++;
    int flag1 = data[pos];
    serializer.writeByte((byte) flag1);
    pos++;
    int flag2 = data[pos];
    serializer.writeByte((byte) flag2);
    pos++;
    if ((data[start + 1] & 0x40) == 0) {
      assert pos < end;
      int len = unpackInt(data, pos);
      pos += packedIntLen(len);
      assert pos <= end;
      // Big strings are written by value, never as their id.
      if (data[pos] == 0 && len > 0) {
        assert len == 8;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, len);
      }
      pos += len;
    }
    if ((data[start + 1] & 0x80) == 0) {
      assert pos < end;
      int len = unpackInt(data, pos);
      pos += packedIntLen(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        assert len == 8;
        long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeUtf8Bytes(data, pos, len);
      }
      pos += len;
    }
    // The index and context references are stepped over and not written to the serializer.
    long packedValue = unpackLong(data, pos);
    pos += packedLongLen(packedValue);
    long packedValue1 = unpackLong(data, pos);
    pos += packedLongLen(packedValue1);
    assert pos < end;
    int len = packedIntLen(data, pos);
    // Options are copied as their packed bytes.
    serializer.writeRawBytes(data, pos, len);
    pos += len;
    int capacity = unpackInt(data, pos);
    pos += packedIntLen(capacity);
    long rootdiff = unpackLong(data, pos);
    pos += packedLongLen(rootdiff);
    long root = (rootdiff == 0L ? 0L : getPageAndSlot() + getRelDiff(rootdiff));
    // The names array is written as its capacity followed by one object per slot, empty slots
    // included.
    serializer.writeInt(capacity);
    for (int i = 0; i < capacity; i++) {
      long id = getPackedArrayEntry(capacity, root, i);
      SelectedNameIndex nameIndex;
      if (id == 0L) {
        nameIndex = null;
      } else {
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        nameIndex = SelectedNameIndex.newSelectedNameIndex(idpage, idslot);
      }
      serializer.writeObject(nameIndex);
    }
    serializePostProcess(serializer);
    return stack;
  }
  
  
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }
    Session session = deserializer.getSession();
  
    // This is the minimum size: the flag bytes, one byte per present string, one each for the two
    // references and the options, and two for the names array. The setters below enlarge each
    // field to its real size.
    int len = 3;
    if ((flags[1] & 0x40) == 0) { len++; }
    if ((flags[1] & 0x80) == 0) { len++; }
    len++;
    len++;
    len++;
    len+=2;
  
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
  
    byte[] data = page.getDataReadWrite();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
  
    // The flags are copied before any setter runs, because the setters locate fields through the
    // null bits.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    // The new slot must be bound to this object before the setters run, since they all work
    // through getPage() and getSlot().
    setPageAndSlot(page, slot);
    if ((flags[1] & 0x40) == 0) {
      String value = deserializer.readString();
      setNameInternalUnprotected(value);
    }
    if ((flags[1] & 0x80) == 0) {
      String value = deserializer.readString();
      setDescriptionUnprotected(value);
    }
    {
      int value = deserializer.readInt();
      setOptionsInternalUnprotected(value);
    }
    int capacity = deserializer.readInt();
    // Capacity grows in steps of 32, so it may end above the count read here; the extra slots stay
    // empty.
    ensureNamesCapacity(capacity);
    for (int i = 0; i < capacity; i++) {
      int type = deserializer.readByte();
      // A type byte of -128 marks an empty slot, which is left at id 0.
      if (type == -128) continue;
      // The entry's type comes from the stream, and readObject fills the object before it is
      // stored in the array.
      SelectedNameIndex nameIndex = SelectedNameIndex.newSelectedNameIndex(null, 0, type);
      deserializer.readObject(nameIndex);
      setNames(i, nameIndex);
    }
    deserializePostProcess(deserializer);
    return stack;
  }

    
  //access: default:nothrowpriv
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    // Both references may be null. They are gathered before the record is parsed for the names
    // array.
    IndexBase indexImpl = getIndexImplUnprotected(); addReference(seen, objectsToProcess, indexImpl);
    DomLibraryChild domContext = getDomContextUnprotected(); addReference(seen, objectsToProcess, domContext);
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
    }
    if (data[start] <= -127) {
      // retrieve the forwarded oid if this friend is a forward
      long refps =
        (data[start] == (byte) 0x80
          ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
          : getForwardedOid());
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // check if the slot of the forward is still in bounds
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      // set pos and end to the friend's forwarded begin and end.
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
  
    int pos = start;
    /**
     * @minetra.BeginFlags
     */
    pos += 3;
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 2
     * @minetra.pack 2
     */
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    /**
     * @minetra.Type 3
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 4
     */
    pos += packedLongLen(data, pos);
    /**
     * @minetra.Type 5
     */
    pos += packedIntLen(data, pos);
    /**
     * @minetra.namesArray
     */
    int capacity = unpackInt(data, pos);
    pos += packedIntLen(data, pos);assert pos < end;
    long root = unpackLong(data, pos);
    if (root != 0L) {
      root = getPageAndSlot() + getRelDiff(root);
    }
    // The array's own nodes are added, as well as the objects each entry points to.
    addPackedArrayNodes(seen, capacity, root);
    for (int i = 0; i < capacity; i++) {
      // getNames resolves the record again for every slot; empty slots give null.
      SelectedNameIndex nameIndex = getNames(i);
      addReference(seen, objectsToProcess, nameIndex);
    }
    addNonXodObjectReferences(seen, objectsToProcess);
  }


}
