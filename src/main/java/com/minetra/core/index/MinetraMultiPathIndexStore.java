/*
 * Stores the persistent fields of a multi-path index object inside a single slotted-page record,
 * and reads, writes, serializes and deserializes them byte by byte. Each record starts with three
 * flag bytes. These are followed by an optional name and an optional description, each a packed
 * length plus either text or an 8-byte big-string id. After them come a packed reference to the
 * index implementation, one to the DOM context, a packed options int, a reference to the spec-list
 * head and one to the Lucene configuration document. Every accessor first resolves the record,
 * following a forwarding stub when the first byte holds one, and then skips the variable-length
 * fields before its own. Setters resize the record at the field's offset with shrinkObject or
 * enlarge, and must resolve the record again whenever enlarge moves it.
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
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

/**
 * Holds no Java fields of its own. Every value lives in the page record that is identified by the
 * page and slot passed to MinetraPathIndexBase.
 */
abstract class MinetraMultiPathIndexStore extends MinetraPathIndexBase {

    /**
     * Binds this view to the record at slot s of page p. Nothing is read or checked until an
     * accessor runs.
     */
    MinetraMultiPathIndexStore(Page p, int s)
    {
      super(p, s);
    }

    /**
     * Wraps an existing record without touching its bytes. Each field is decoded from the page
     * only when its getter is called.
     */
    public static MinetraMultiPathIndex newMinetraMultiPathIndex(Page p, int s)
    {
        return new MinetraMultiPathIndex(p, s);
    }

    /**
     * Behaves exactly like the two-argument factory. The extra int plays no part in the result.
     */
    public static MinetraMultiPathIndex newMinetraMultiPathIndex(Page p, int s, int unused)
    {
        return new MinetraMultiPathIndex(p, s);
    }

    /**
     * Sizes, allocates and initialises a new record under the owner's page. The size starts at 3
     * for the flag bytes. A name adds its packed length plus its encoded bytes, or plus 8 bytes
     * for a big-string id. Each of the five trailing fields reserves one byte, and the description
     * reserves none because it starts out null. Example: a name of 10 encoded bytes with a
     * one-byte length prefix gives 3 + 1 + 10 + 5 = 19 bytes.
     */
    public static MinetraMultiPathIndex createMinetraMultiPathIndex(DomLibraryChild owner, int Type, String NameInternal)
    {
     Session session = owner.getSession();
     // len is the running byte count and also the offset within the record where the next field
     // will start.
     int len = 3;
     int offsetNameInternal;
     int lengthNameInternal        = 0;
     boolean bigNameInternal       = false;
     int offsetlengthNameInternal  = len;
     if (NameInternal==null) offsetNameInternal =  len;
     else
     {
      lengthNameInternal =  Page.encodedLength(NameInternal);
      // An encoding longer than a third of the page size goes to separate big-string storage, and
      // the record keeps only an 8-byte id. Example: with a 4096-byte page, anything over 1365
      // bytes is stored this way.
      if (lengthNameInternal > session.getPageSize() / 3)
      {
        bigNameInternal = true;
        lengthNameInternal = 8;
      }
      // The length prefix stores 8 for a big string, so readers see an 8-byte payload whose first
      // byte marks it as an id.
      len += packedIntLen(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
     }
     // The description gets an offset but no bytes, because its null bit is set below. The
     // remaining fields each take one byte, which is enough for a zero reference or a zero options
     // value.
     int offsetDescription =  len;
     int offsetIndexImpl =  len; len++;
     int offsetDomContext =  len; len++;
     int offsetOptionsInternal =  len; len++;
     int offsetSpecListHead =  len; len++;
     int offsetLuceneConfigurationValues =  len; len++;
     // allocateObject returns a combined page-and-slot value, which is split here into the page
     // and the slot number.
     long ps = allocateObject(session, owner.getPageid(), len);
     Page page = getPageFromPS(session, ps);
     int slot = getSlotFromPS(ps);
     byte[] data = page.getDataReadWrite();
     // The slot entry holds the record's start offset as an unsigned short. The record end sits in
     // the two bytes before that entry, and the accessors below read it from there.
     int offset = getOffset(data, slot);
     int start = Page.readUnsignedShort(data, offset);
     // Byte 0 keeps the type in its low seven bits, so a larger type is masked down; for example,
     // 130 is stored as 2.
     data[start + 0] = 0;
     data[start + 0] |= (Type & (int)0x7F) << 0;
     // Byte 1 starts from a fixed value, and the null bits are ORed into it below. Byte 2 is set
     // to -1.
     data[start + 1] = 63;
     data[start + 2] = -1;
     // flag 64 marks a null name, flag 128 a null description
     if (NameInternal == null) data[start + 1] |= 64;
     else
     {
       // The length prefix is written at offset 3, directly after the flag bytes, where every
       // reader expects the name.
       packInt(data, start + offsetlengthNameInternal, lengthNameInternal);
       if (bigNameInternal)
       {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, NameInternal);
        // The buffer is fetched again after packBigString, so the id goes into the page's current
        // read-write buffer.
        data = page.getDataReadWrite();
        setBigStringId(data, start + offsetNameInternal, stringId);
       }
       else Page.writeString(data, start + offsetNameInternal, NameInternal);
     }
     // The description bit is always set here, so a newly created index has a null description
     // until setDescription is called.
     data[start + 1] |= 128;
     // The returned object reads the record just written through the same page and slot.
     return new MinetraMultiPathIndex(page, slot);
   }

    /**
     * Resolves the owner id to a page in this object's session and wraps slot 0 of that page as
     * the owning library child.
     */
    @Override
    DomLibraryChild getOwnerObject()
    {
      long id;
      id =  getOwnerId();
      Page page;
      page = getSession().getPage(id);

      return DomLibraryChild.newDomLibraryChild(page, 0);
    }


    /**
     * Decodes the name field. It returns null when bit 64 of flag byte 1 is set. Otherwise it
     * reads the packed length at offset 3 and decodes the bytes that follow it. When the payload
     * starts with a 0 byte and its length is non-zero, the payload is an 8-byte big-string id, and
     * the text is loaded from big-string storage instead.
     */
    private String getNameInternalPrivate()
    {
      // Every read accessor calls checkInterrupt before it looks at the page.
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // A record whose end is not past its start is rejected with a MinetraException that names
      // the class, the page id and the slot.
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      // A first byte of -128 (0x80) or -127 marks a forwarding stub rather than field data. With
      // 0x80, the target is this object's page-and-slot plus a relative difference packed after
      // the marker; otherwise getForwardedOid supplies the target. All offsets are then recomputed
      // against the target record.
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        // The unsigned short at byte 27 of the page bounds the valid slot numbers, and the target
        // slot must lie below it.
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      if ((data[start + 1] & 64) != 0)
      {
        return null;
      }
      // Fields start after the three flag bytes, and the name is always the first of them when
      // present.
      int pos = start;
      pos += 3;
      assert pos < end;
      int stringlength =  unpackInt(data, pos);
      pos += packedIntLen(stringlength);
      int stringend = pos + stringlength;
      assert pos <= end;
      assert stringend <= end;
      // An inline string never takes this branch unless its first encoded byte is 0. A stored
      // length of 8 with a leading 0 is read as an id.
      if (data[pos] == 0 && stringend > pos)
      {
        assert stringend - pos == 8;
        long stringId = getBigStringId(data, pos);
        return unpackBigString(getSession(), stringId);
      }
      // Inline text is decoded from the range between the end of the prefix and stringend.
      String result = Page.decodeString(data, pos, stringend);
      return result;
    }

    /**
     * Checks read authority and then delegates. The Unprotected variant skips the check.
     */
    @Override
    String getNameInternal()
    {
      checkReadAuthority();
      return getNameInternalPrivate();
    }


    private String getNameInternalUnprotected()
    {
      return getNameInternalPrivate();
    }

    /**
     * Rewrites the name field in place. It first measures the old field as prefix plus payload
     * (zero when null) and remembers any old big-string id. It then shrinks or grows the record by
     * the size difference at the field's offset, so the later fields move with it, and finally
     * writes the new prefix and the new text or id. A null value sets bit 64 and removes the old
     * bytes entirely.
     */
    private void setNameInternalPrivate(String value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      long wasBigString = 0;
      // The null bit is cleared at the start; the null branch below sets it again.
      if ((data[start + 1] & 64) != 0) data[start + 1] &= ~64;
      else
      {
        int pos = start;
        pos += 3;
        valueOffset = pos;
        assert valueOffset < end;
        int stringlength =  unpackInt(data, valueOffset);
        int stringlengthlength =  packedIntLen(stringlength);
        int stringstart = valueOffset + stringlengthlength;
        // oldlen includes the length prefix. For example, a 5-byte string with a 1-byte prefix
        // occupies 6 bytes.
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // The leading 0 with a non-zero length identifies an existing big string, whose id is kept
        // so its storage can be reused or freed.
        if (data[stringstart] == 0 && stringlength > 0)
        {
          assert stringlength == 8: stringlength;
          wasBigString = getBigStringId(data, stringstart);
        }
      }
      if (value == null)
      {
        data[start + 1] |= 64;
        if (oldlen != 0)
        {
          shrinkObject(data, slot, valueOffset, oldlen);
        }
      }
      else
      {
        // valueOffset is still 0 only when the old name was null, so the insertion point is
        // computed here, right after the flag bytes.
        if (valueOffset == 0)
        {
          int pos = start;
          pos += 3;
          valueOffset = pos;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 3)
        {
          bigString = true;
          len = 8;
        }
        int stringlength = len;
        int stringlengthlength = packedIntLen(stringlength);
        // len now counts prefix plus payload, the same measure as oldlen. Example: an old field of
        // 6 bytes replaced by 2 encoded bytes gives len 3, so 3 bytes are removed at valueOffset.
        len += stringlengthlength;
        if (len < oldlen)
        {
          shrinkObject(data, slot, valueOffset, oldlen - len);
        }
        else if (len > oldlen)
        {
          // enlarge returns true when growing the record relocated it. The field's offset relative
          // to the record start is saved, and the record is resolved again, stub included, so the
          // write lands in the new location.
          if (enlarge(data, slot, valueOffset, len - oldlen))
          {
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end =  Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
              long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data =slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27): slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            valueOffset = start + relative;
          }
        }
        // The prefix goes first; valueOffset then advances past it to where the payload starts.
        packInt(data, valueOffset, stringlength);
        valueOffset += stringlengthlength;
        if (bigString)
        {
          // An existing big string is replaced under its old id, so the 8 id bytes already in the
          // record stay valid.
          if (wasBigString != 0) repackBigString(getSession(), getOwnerId(), wasBigString, value);
          else
          {
           long stringId = packBigString(getSession(), getOwnerId(), value);
           // The id is written through a buffer fetched from slotpage after packBigString has run.
           setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
          }
        }
        else
        {
          if (wasBigString != 0)
          {
           // A change from a big string to inline text frees the old storage first. The buffer is
           // then fetched again before the text is written.
           deleteBigString(getSession(), getOwnerId(), wasBigString);
           data = slotpage.getDataReadWrite();
          }
          Page.writeString(data, valueOffset, value);
        }
      }
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    @Override
    void setNameInternal(String value)
    {
      checkWriteAuthority();
      setNameInternalPrivate(value);
    }


    /**
     * Writes without an authority check. Deserialization uses it while it rebuilds a record.
     */
    private void setNameInternalUnprotected(String value)
    {
      setNameInternalPrivate(value);
    }


    /**
     * Decodes the description the same way as the name, but tests null bit 128. When the name is
     * present, it first skips over the name field.
     */
    private String getDescriptionPrivate()
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      if ((data[start + 1] & 128) != 0)
      {
        return null;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               // The prefix size plus the payload size moves pos to the byte after the name.
               // Example: a 1-byte prefix with an 8-byte big-string id skips 9 bytes.
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      assert pos < end;
      int stringlength =  unpackInt(data, pos);
      pos += packedIntLen(stringlength);
      int stringend = pos + stringlength;
      assert pos <= end;
      assert stringend <= end;
      if (data[pos] == 0 && stringend > pos)
      {
        assert stringend - pos == 8;
        long stringId = getBigStringId(data, pos);
        return unpackBigString(getSession(), stringId);
      }
      String result = Page.decodeString(data, pos, stringend);
      return result;
    }

    /**
     * Checks read authority before decoding. The Unprotected variant skips the check.
     */
    @Override
    public String getDescription()
    {
      checkReadAuthority();
      return getDescriptionPrivate();
    }


    private String getDescriptionUnprotected()
    {
      return getDescriptionPrivate();
    }

    /**
     * Mirrors setNameInternalPrivate for the description. Null is tracked by bit 128, and the
     * field starts after the name field instead of directly after the flags.
     */
    private void setDescriptionPrivate(String value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      long wasBigString = 0;
      // As with the name, the null bit is cleared first, and a null value sets it again below.
      if ((data[start + 1] & 128) != 0) data[start + 1] &= ~128;
      else
      {
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 64) == 0)
        {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
        }
        valueOffset = pos;
        assert valueOffset < end;
        int stringlength =  unpackInt(data, valueOffset);
        int stringlengthlength =  packedIntLen(stringlength);
        int stringstart = valueOffset + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0)
        {
          assert stringlength == 8: stringlength;
          wasBigString = getBigStringId(data, stringstart);
        }
      }
      if (value == null)
      {
        data[start + 1] |= 128;
        if (oldlen != 0)
        {
          shrinkObject(data, slot, valueOffset, oldlen);
        }
      }
      else
      {
        // The description was null, so it is inserted after the name field, or directly after the
        // flags when the name is null too.
        if (valueOffset == 0)
        {
          int pos = start;
          pos += 3;
          if ((data[start + 1] & 64) == 0)
          {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
          }
          valueOffset = pos;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 3)
        {
          bigString = true;
          len = 8;
        }
        int stringlength = len;
        int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        if (len < oldlen)
        {
          // Shrinking at valueOffset pulls the reference and options fields back so they follow
          // the new description directly.
          shrinkObject(data, slot, valueOffset, oldlen - len);
        }
        else if (len > oldlen)
        {
          if (enlarge(data, slot, valueOffset, len - oldlen))
          {
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end =  Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127)
            {
              long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
              slotpage = getPageFromPS(refps);
              data =slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27): slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            valueOffset = start + relative;
          }
        }
        packInt(data, valueOffset, stringlength);
        valueOffset += stringlengthlength;
        if (bigString)
        {
          if (wasBigString != 0) repackBigString(getSession(), getOwnerId(), wasBigString, value);
          else
          {
           long stringId = packBigString(getSession(), getOwnerId(), value);
           setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
          }
        }
        else
        {
          if (wasBigString != 0)
          {
           deleteBigString(getSession(), getOwnerId(), wasBigString);
           data = slotpage.getDataReadWrite();
          }
          // Inline text is written after the prefix, which the code above sized to match.
          Page.writeString(data, valueOffset, value);
        }
      }
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    @Override
    public void setDescription(String value)
    {
      checkWriteAuthority();
      setDescriptionPrivate(value);
    }


    private void setDescriptionUnprotected(String value)
    {
      setDescriptionPrivate(value);
    }


    /**
     * Reads with lock type 0. The update-locked getter passes a different lock type.
     */
    private IndexBase getIndexImplPrivate()
    {
      return getIndexImplPrivate(0);
    }
    /**
     * Skips both optional strings to reach the first packed long, a reference stored as an encoded
     * difference between page-and-slot values. A value of 0 means null. Otherwise getRelDiff
     * decodes the difference, and adding it to this object's page-and-slot gives the target. The
     * target page is fetched with the requested lock type before the wrapper is built.
     */
    private IndexBase getIndexImplPrivate(int lockType)
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      assert pos < end;
      long packed = unpackLong(data, pos);
      if (packed == 0) return null;
      // Example: if getRelDiff yields -3, the target is this object's page-and-slot value minus 3.
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      // The call is made for its locking effect; the returned buffer is not kept.
      idpage.getDataWithLock(lockType);
      return IndexBase.newIndexBase(idpage, idslot);
    }

    /**
     * Checks read authority, then reads with lock type 0.
     */
    @Override
    public IndexBase getIndexImpl()
    {
      checkReadAuthority();
      return getIndexImplPrivate();
    }


    private IndexBase getIndexImplUnprotected()
    {
      return getIndexImplPrivate();
    }

    /**
     * Skips the authority check and asks for lock type 2 on the target page.
     */
    @Override
    IndexBase getIndexImplUpdateLocked()
    {
      return getIndexImplPrivate(2);
    }

    /**
     * Stores a reference as getAbsDiff of the target's page-and-slot minus this object's, or 0 for
     * null. The packed width depends on the value, so the record is shrunk or grown at the field's
     * offset before packLong writes it.
     */
    private void setIndexImplPrivate(IndexBase value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      valueOffset = pos;
      assert valueOffset < end;
      // The old width is measured from the stored bytes, because packed longs vary in size.
      oldlen = packedLongLen(data, valueOffset);
      long packed;
      if (value == null)
      {
        packed = 0;
      }
      else
      {
              long diff =  value.getPageAndSlot() - this.getPageAndSlot();
        // A zero difference would be stored as 0 and read back as null, so a record cannot refer
        // to itself through this field.
        assert diff != 0: diff;
        packed = getAbsDiff(diff);
      }
      int len = packedLongLen(packed);
      if (len < oldlen)
      {
        shrinkObject(data, slot, valueOffset, oldlen - len);
      }
      else if (len > oldlen)
      {
        if (enlarge(data, slot, valueOffset, len - oldlen))
        {
          int relative = valueOffset - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end =  Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data =slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          valueOffset = start + relative;
        }
      }
      // The write always follows the resize, so the bytes after the field stay aligned with their
      // new offsets.
      packLong(data, valueOffset, packed);
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    @Override
    void setIndexImpl(IndexBase value)
    {
      checkWriteAuthority();
      setIndexImplPrivate(value);
    }


    private void setIndexImplUnprotected(IndexBase value)
    {
      setIndexImplPrivate(value);
    }


    /**
     * Decodes the second reference, after skipping the strings and the index implementation's
     * packed long. The null and decoding rules match getIndexImplPrivate, but no lock is
     * requested.
     */
    private DomLibraryChild getDomContextPrivate()
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               // The index implementation field is skipped by its packed width alone; its contents
               // are not decoded.
               pos += packedLongLen(data, pos);
      assert pos < end;
      long packed = unpackLong(data, pos);
      if (packed == 0) return null;
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the DOM context.
     */
    @Override
    public DomLibraryChild getDomContext()
    {
      checkReadAuthority();
      return getDomContextPrivate();
    }


    private DomLibraryChild getDomContextUnprotected()
    {
      return getDomContextPrivate();
    }

    /**
     * Updates the DOM context reference with the same encoding and resizing as
     * setIndexImplPrivate, one packed long further into the record.
     */
    private void setDomContextPrivate(DomLibraryChild value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
      valueOffset = pos;
      assert valueOffset < end;
      oldlen = packedLongLen(data, valueOffset);
      long packed;
      if (value == null)
      {
        packed = 0;
      }
      else
      {
              long diff =  value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0: diff;
        // getAbsDiff encodes the signed difference into the form that getRelDiff decodes when the
        // field is read.
        packed = getAbsDiff(diff);
      }
      int len = packedLongLen(packed);
      if (len < oldlen)
      {
        shrinkObject(data, slot, valueOffset, oldlen - len);
      }
      else if (len > oldlen)
      {
        if (enlarge(data, slot, valueOffset, len - oldlen))
        {
          int relative = valueOffset - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end =  Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data =slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          valueOffset = start + relative;
        }
      }
      packLong(data, valueOffset, packed);
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    @Override
    void setDomContext(DomLibraryChild value)
    {
      checkWriteAuthority();
      setDomContextPrivate(value);
    }


    private void setDomContextUnprotected(DomLibraryChild value)
    {
      setDomContextPrivate(value);
    }


    /**
     * Returns the packed int that follows both references. Unlike the reference fields, 0 here is
     * an ordinary value, not null.
     */
    private int getOptionsInternalPrivate()
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
      assert pos < end;
      // The value is returned as unpacked, without further decoding.
      return unpackInt(data, pos);
    }

    /**
     * Checks read authority, then reads the options.
     */
    @Override
     int getOptionsInternal()
    {
      checkReadAuthority();
      return getOptionsInternalPrivate();
    }


    private int getOptionsInternalUnprotected()
    {
      return getOptionsInternalPrivate();
    }

    /**
     * Replaces the options int. The record is resized to packedIntLen(value) first, so a value
     * that needs more bytes than the old one makes room before it is packed.
     */
    private void setOptionsInternalPrivate(int value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
      valueOffset = pos;
      assert valueOffset < end;
      // The old width is read from the stored bytes, while the new width comes from the value
      // itself.
      oldlen = packedIntLen(data, valueOffset);
      int len = packedIntLen(value);
      if (len < oldlen)
      {
        shrinkObject(data, slot, valueOffset, oldlen - len);
      }
      else if (len > oldlen)
      {
        if (enlarge(data, slot, valueOffset, len - oldlen))
        {
          int relative = valueOffset - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end =  Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data =slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          valueOffset = start + relative;
        }
      }
      // Packs the value into the resized field.
      packInt(data, valueOffset, value);
    }

    /**
     * Checks write authority before the update. The method is private, so it can be called only
     * from within this class.
     */
    private void setOptionsInternal(int value)
    {
      checkWriteAuthority();
      setOptionsInternalPrivate(value);
    }


    /**
     * Writes the options without an authority check. Deserialization uses this path.
     */
    private void setOptionsInternalUnprotected(int value)
    {
      setOptionsInternalPrivate(value);
    }


    /**
     * Decodes the fourth field, the spec-list head. It is reached by skipping the strings, two
     * packed longs and the options int. A value of 0 yields null.
     */
    private PISpecNode getSpecListHeadPrivate()
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
      assert pos < end;
      long packed = unpackLong(data, pos);
      if (packed == 0) return null;
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      // The node is wrapped at its resolved page and slot. Nothing about the node is read here.
      return PISpecNode.newPISpecNode(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the spec-list head reference.
     */
    @Override
     PISpecNode getSpecListHead()
    {
      checkReadAuthority();
      return getSpecListHeadPrivate();
    }


    private PISpecNode getSpecListHeadUnprotected()
    {
      return getSpecListHeadPrivate();
    }

    /**
     * Updates the spec-list head reference with the relative encoding and the resize-then-write
     * order used for the other references.
     */
    private void setSpecListHeadPrivate(PISpecNode value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
      valueOffset = pos;
      assert valueOffset < end;
      // The old width is taken from the stored bytes before the record is resized.
      oldlen = packedLongLen(data, valueOffset);
      long packed;
      if (value == null)
      {
        packed = 0;
      }
      else
      {
              long diff =  value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0: diff;
        packed = getAbsDiff(diff);
      }
      int len = packedLongLen(packed);
      if (len < oldlen)
      {
        shrinkObject(data, slot, valueOffset, oldlen - len);
      }
      else if (len > oldlen)
      {
        if (enlarge(data, slot, valueOffset, len - oldlen))
        {
          int relative = valueOffset - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end =  Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data =slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          valueOffset = start + relative;
        }
      }
      packLong(data, valueOffset, packed);
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    void setSpecListHead(PISpecNode value)
    {
      checkWriteAuthority();
      setSpecListHeadPrivate(value);
    }


    private void setSpecListHeadUnprotected(PISpecNode value)
    {
      setSpecListHeadPrivate(value);
    }


    /**
     * Decodes the last field, the Lucene configuration document, after skipping every field that
     * precedes it. A value of 0 yields null.
     */
    private DomDocument getLuceneConfigurationValuesPrivate()
    {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedLongLen(data, pos);
      assert pos < end;
      long packed = unpackLong(data, pos);
      if (packed == 0) return null;
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      // The document is wrapped at the resolved page and slot.
      return DomDocument.newDomDocument(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the Lucene configuration reference.
     */
    public DomDocument getLuceneConfigurationValues()
    {
      checkReadAuthority();
      return getLuceneConfigurationValuesPrivate();
    }


    private DomDocument getLuceneConfigurationValuesUnprotected()
    {
      return getLuceneConfigurationValuesPrivate();
    }

    /**
     * Updates the final reference. Resizing here moves only the bytes after this field, which end
     * the record.
     */
    private void setLuceneConfigurationValuesPrivate(DomDocument value)
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      int oldlen = 0;
      int valueOffset = 0;
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 64) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
               pos += packedIntLen(data, pos) +  unpackInt(data, pos);
      }
               pos += packedLongLen(data, pos);
               pos += packedLongLen(data, pos);
               pos += packedIntLen(data, pos);
               pos += packedLongLen(data, pos);
      valueOffset = pos;
      assert valueOffset < end;
      oldlen = packedLongLen(data, valueOffset);
      long packed;
      if (value == null)
      {
        packed = 0;
      }
      else
      {
              long diff =  value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0: diff;
        packed = getAbsDiff(diff);
      }
      int len = packedLongLen(packed);
      if (len < oldlen)
      {
        shrinkObject(data, slot, valueOffset, oldlen - len);
      }
      else if (len > oldlen)
      {
        if (enlarge(data, slot, valueOffset, len - oldlen))
        {
          int relative = valueOffset - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end =  Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127)
          {
            long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data =slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          valueOffset = start + relative;
        }
      }
      // Packs the reference into the resized field.
      packLong(data, valueOffset, packed);
    }

    /**
     * Checks write authority, then performs the raw update.
     */
    public void setLuceneConfigurationValues(DomDocument value)
    {
      checkWriteAuthority();
      setLuceneConfigurationValuesPrivate(value);
    }


    private void setLuceneConfigurationValuesUnprotected(DomDocument value)
    {
      setLuceneConfigurationValuesPrivate(value);
    }


/**
 * Frees the big-string storage held by the name and the description. Each present field is tested
 * for a leading 0 byte with a non-zero length, the marker of an 8-byte id. Inline strings and null
 * fields need no cleanup, and the record bytes are left unchanged.
 */
@Override
protected void deleteAnyBigStrings()
    {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end =  Page.readUnsignedShort(data, offset - 2);
      if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (data[start] <= -127)
      {
        long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data =slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27): slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      // pos starts at the name field, directly after the three flag bytes.
      int pos = start+3;
      if ((data[start + 1] & 64) == 0)
      {
        int stringstart = pos;
        assert pos <  end;
        int  stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <=  end;
        if (data[stringstart] == 0 && stringlength > 0)
        {
          assert stringlength == 8: stringlength;
          long stringId = getBigStringId(data, stringstart);
          deleteBigString(getSession(), getOwnerId(), stringId);
        }
      }
      // pos moves past the name only after the name has been inspected, so the description check
      // starts at its own offset.
      if ((data[start + 1] & 64) == 0)
      {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 128) == 0)
      {
        int stringstart = pos;
        assert pos <  end;
        int  stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <=  end;
        if (data[stringstart] == 0 && stringlength > 0)
        {
          assert stringlength == 8: stringlength;
          long stringId = getBigStringId(data, stringstart);
          deleteBigString(getSession(), getOwnerId(), stringId);
        }
      }
    }

/**
 * Flushes the page, then wraps the same page id and slot as seen from the given session.
 */
@Override
public MinetraMultiPathIndex cloneObjectTo(Session session)
{
  Page origPage = getPage();
  origPage.flush();
  Page clonePage = session.getPage(origPage.getPageId());
  return new MinetraMultiPathIndex(clonePage, getSlot());
}

/**
 * Writes the three flag bytes first. Each present string follows, either as inline UTF-8 bytes or
 * as the big string's contents, and then the options int's packed bytes unchanged. The two
 * trailing references are not written inline. Instead, frames are pushed: an ObjectSerializeStep
 * for the spec-list head, placed on top of a continuation that resumes at pos to handle the Lucene
 * configuration document.
 */
@Override
protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException
{
  Page slotpage = getPage();
  byte[] data = slotpage.getDataReadOnly();
  int slot = getSlot();
  int offset = getOffset(data, slot);
  int start = Page.readUnsignedShort(data, offset);
  int end =  Page.readUnsignedShort(data, offset - 2);
  if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
  if (data[start] <= -127)
  {
    long refps = data[start] == (byte)0x80 ?  getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
    slotpage = getPageFromPS(refps);
    data =slotpage.getDataReadOnly();
    slot = getSlotFromPS(refps);
    assert slot < Page.readUnsignedShort(data, 27): slot;
    offset = getOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
    assert end > start;
  }
   int pos = start;
  // The flags are copied verbatim so the reader can tell which optional strings follow.
  int flagByte0 = data[pos]; serializer.writeByte((byte)flagByte0); pos++;
  int flagByte1 = data[pos]; serializer.writeByte((byte)flagByte1); pos++;
  int flagByte2 = data[pos]; serializer.writeByte((byte)flagByte2); pos++;
  if((data[start + 1] & 64) == 0)
  {
    assert pos < end;
     int len = unpackInt(data, pos);
     pos += packedIntLen(len);
    assert pos <= end;
    // A big string is expanded into its full contents, so the stream never carries a big-string
    // id.
    if(data[pos] == 0 && len > 0)
    {
      assert len == 8;
      long stringId = getBigStringId(data, pos);
      serializeBigString(serializer, getSession(), stringId);
    }
    else
    {
      serializer.writeUtf8Bytes(data, pos, len);
    }
    // pos advances by the stored payload length, which is 8 for a big-string id.
    pos += len;
  }
  if((data[start + 1] & 128) == 0)
  {
    assert pos < end;
     int len = unpackInt(data, pos);
     pos += packedIntLen(len);
    assert pos <= end;
    if(data[pos] == 0 && len > 0)
    {
      assert len == 8;
      long stringId = getBigStringId(data, pos);
      serializeBigString(serializer, getSession(), stringId);
    }
    else
    {
      serializer.writeUtf8Bytes(data, pos, len);
    }
    pos += len;
  }
  // index impl and dom context are skipped; the options int is copied as raw bytes
  long packed = unpackLong(data, pos); pos += packedLongLen(packed); packed = unpackLong(data, pos); pos += packedLongLen(packed); assert pos < end; int len = packedIntLen(data, pos); serializer.writeRawBytes(data, pos, len); pos += len; packed = unpackLong(data, pos); pos += packedLongLen(packed);
  // At this point, packed holds the spec-list head reference and pos points at the Lucene
  // configuration field.
  PISpecNode specListHead;
  if (packed == 0)
  {
    specListHead = null;
  }
  else
  {
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    specListHead = PISpecNode.newPISpecNode(idpage, idslot);
  } 
  // The continuation saves pos, so the next field is read from the page when that frame runs
  // rather than now.
  stack = new SerializerContinuationSpecListHead(slotpage, start, end, pos, stack);
  stack = new ObjectSerializeStep(specListHead, stack);
  return stack;
}
/**
 * Resumes after the spec-list head has been serialized. It reads the Lucene configuration
 * reference at the saved position fs, pushes the final continuation and then a step for that
 * document.
 */
private class SerializerContinuationSpecListHead extends FieldSerializerContinuation
{
  SerializerContinuationSpecListHead(Page slotpage, int start, int end, int pos, SerialFrame next)
  {
    super(slotpage, start, end, pos, next);
  }
  @Override
  protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException
  {
    byte[] data = slotpage.getDataReadOnly();
    // fs is advanced past the packed long, which leaves it at the end of the last field.
    long packed = unpackLong(data, fs);
    fs += packedLongLen(packed);
    DomDocument value;
    if (packed == 0)
    {
      value = null;
    }
    else
    {
      long diff = getRelDiff(packed);
      long id = getPageAndSlot() + diff;
      Page idpage = getPageFromPS(id);
      int idslot = getSlotFromPS(id);
      value = com.minetra.dom.DomDocument.newDomDocument(idpage, idslot);
    } 
    // The final continuation is pushed below the document's step.
    stack = new SerializerContinuationLuceneConfigurationValues(slotpage, start, end, fs, stack);
    stack = new ObjectSerializeStep(value, stack);
    return stack;
  }
}
/**
 * Final frame. Once the document has been handled, it calls serializePostProcess and returns the
 * remaining stack unchanged.
 */
private class SerializerContinuationLuceneConfigurationValues extends FieldSerializerContinuation
{
  SerializerContinuationLuceneConfigurationValues(Page slotpage, int start, int end, int pos, SerialFrame next)
  {
    super(slotpage, start, end, pos, next);
  }
  @Override
  protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException
  {
    slotpage.getDataReadOnly();
    serializePostProcess(serializer);
    return stack;
  }
}
/**
 * Rebuilds a record from the stream in the order serializeFields wrote it. It reads the flags and
 * allocates a minimal record: three bytes, plus one per present string, plus one per trailing
 * field. It copies the flags in and binds this object to the new slot, and the unprotected setters
 * then grow the record as each value is written. References arrive as a type byte, where -128
 * means null; otherwise a placeholder of that type is created and filled by an
 * ObjectDeserializeStep before the continuation stores it.
 */
@Override
protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException
{
  int numflags = 3;
  byte[] flags = new byte[numflags];
  for (int i = 0; i < numflags; i++) flags[i] = deserializer.readByte();
  Session session = deserializer.getSession();
  int len = 3;
  // Example: with both strings present, the size is 3 + 2 + 5 = 10 bytes before any setter resizes
  // the record.
  if ((flags[1] & 64) == 0) len += 1;
  if ((flags[1] & 128) == 0) len += 1;
  len += 1;
  len += 1;
  len += 1;
  len += 1;
  len += 1;
  // The new record is allocated under the deserializer's current owner.
  StoredObject owner = deserializer.currentOwner();
  long ps = allocateObject(session, owner.getPageid(), len);
  Page page = getPageFromPS(session, ps);
  int slot = getSlotFromPS(ps);
  byte[] data = page.getDataReadWrite();
  int offset = getOffset(data, slot);
  int start = Page.readUnsignedShort(data, offset);
  // The flags are copied before any setter runs, so the setters see the correct null bits when
  // they locate each field.
  for (int i = 0; i < numflags; i++) data[start + i] = flags[i];
    // The setters find the record through this object's page and slot, so this binding has to come
    // before them.
    setPageAndSlot(page, slot);
  if((flags[1] & 64) == 0)
  {
    String value = deserializer.readString();
    // Writing the name grows the one reserved byte to the full prefix plus payload, or to an
    // 8-byte id for a long string.
    setNameInternalUnprotected(value);
  }
  if((flags[1] & 128) == 0)
  {
    String value = deserializer.readString();
    setDescriptionUnprotected(value);
  }
  // The options are read with readInt and written through the setter, which sizes the field to
  // fit.
  int value = deserializer.readInt();
  setOptionsInternalUnprotected(value);
  int type = deserializer.readByte();
  if (type == -128)
  {
    stack = new DeserializerContinuationSpecListHead(null, flags, stack);
  }
  else
  {
    // Creates an unbound placeholder of the stream's type; the ObjectDeserializeStep pushed above
    // the continuation fills it in.
    PISpecNode specListHead = PISpecNode.newPISpecNode(null, 0, type);
    stack = new DeserializerContinuationSpecListHead(specListHead, flags, stack);
    stack = new ObjectDeserializeStep(specListHead, stack);
  }
  return stack;
}
/**
 * Runs after the spec node's own step. It stores the node, then reads the next type byte for the
 * Lucene configuration document using the same -128 null convention.
 */
private class DeserializerContinuationSpecListHead extends DeserializeStep
{
  private final PISpecNode value;
  private final byte[] flags;
  DeserializerContinuationSpecListHead(PISpecNode value, byte[] flags, DeserializeStep stack)
  {
    super(stack);
    this.value = value;
    this.flags = flags;
  }
  @Override
  protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException
  {
    // A null node leaves the field as allocated.
    if (value != null) setSpecListHeadUnprotected(value);
    int type = deserializer.readByte();
    if (type == -128)
    {
      stack = new DeserializerContinuationLuceneConfigurationValues(null, flags, stack);
    }
    else
    {
      // Builds an unbound document placeholder of the stream's type for the ObjectDeserializeStep
      // to fill.
      DomDocument value = com.minetra.dom.DomDocument.newDomDocument(null, 0, type);
      stack = new DeserializerContinuationLuceneConfigurationValues(value, flags, stack);
      stack = new ObjectDeserializeStep(value, stack);
    }
    return stack;
  }
}
/**
 * Final frame. It stores the deserialized document when there is one, then runs
 * deserializePostProcess.
 */
private class DeserializerContinuationLuceneConfigurationValues extends DeserializeStep
{
  private final DomDocument value;
  private final byte[] flags;
  DeserializerContinuationLuceneConfigurationValues(DomDocument value, byte[] flags, DeserializeStep stack)
  {
    super(stack);
    this.value = value;
    this.flags = flags;
  }
  @Override
  protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException
  {
    // The document is stored only after its own step has run, because the continuation sits
    // beneath that step.
    if (value != null) setLuceneConfigurationValuesUnprotected(value);
    deserializePostProcess(deserializer);
    return stack;
  }
}
/**
 * Collects the four stored references without authority checks and passes each one to addReference
 * along with the seen set. A getter returns null for a field holding 0, and that null is passed on
 * unchanged. addNonXodObjectReferences adds any further references at the end.
 */
@Override
public void addAllReferences(java.util.Set<Long> seen, java.util.Collection<StoredObject> objectsToProcess)
{
    IndexBase object = getIndexImplUnprotected();
    addReference(seen, objectsToProcess, object);
    DomLibraryChild object1 = getDomContextUnprotected();
    addReference(seen, objectsToProcess, object1);
    PISpecNode object2 = getSpecListHeadUnprotected();
    addReference(seen, objectsToProcess, object2);
    DomDocument object3 = getLuceneConfigurationValuesUnprotected();
    addReference(seen, objectsToProcess, object3);
    addNonXodObjectReferences(seen, objectsToProcess);
}
}
