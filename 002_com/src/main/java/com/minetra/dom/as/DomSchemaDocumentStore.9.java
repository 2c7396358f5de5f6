package com.minetra.dom.as;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.metadata.Metadata;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

abstract class DomSchemaDocumentStore extends DomDocument {

  private void setContentTypePrivate(int value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    // The record is found through the slot entry at offset. The 2-byte value there gives the
    // record start and the one two bytes before it gives the end. An empty or inverted range
    // raises error 104.
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // A first byte of -128 or -127 marks a forwarded record. With -128 a packed relative offset
    // follows and is added to this object's page-and-slot; with -127 getForwardedOid() gives the
    // target. The real record is then looked up on the target page the same way.
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int fieldpos = 0;

    // Skip the fields stored before the content type
    int pos = start;
    // Three header bytes come first, and bits in the second and third say which optional fields
    // are absent. A present optional string field is skipped whole: a packed-int length followed
    // by that many bytes. This walk must match the record layout exactly and is repeated in every
    // accessor, so a layout change has to be made in all of them.
    pos += 3;
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 8) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if ((data[start + 2] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 2) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 2] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    // The content type is the packed int directly after the last packed long.
    fieldpos = pos;

    assert fieldpos < end;
    // A packed int's width depends on its value, so a new content type can need more or fewer
    // bytes than the old one.
    oldlen = packedIntLen(data, fieldpos);
    final int len = packedIntLen(value);
    if (len < oldlen) {
      shrinkObject(data, slot, fieldpos, oldlen - len);
    } else if (len > oldlen) {
      // As with the cached DTD string, a true result means the record may have moved, and the
      // field is found again by its offset from start.
      if (enlarge(data, slot, fieldpos, len - oldlen)) {
        final int relative = fieldpos - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
          final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }
        fieldpos = start + relative;
      }
    }
    packInt(data, fieldpos, value);
  }


  private void setContentType(int value) {
    // Write authority is checked here; the Unprotected variant skips the check.
    checkWriteAuthority();
    setContentTypePrivate(value);
  }

  private void setContentTypeUnprotected(int value) {
    setContentTypePrivate(value);
  }

  private String getCachedDtdStringPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // Flag set: no cached DTD string is stored
    if ((data[start + 2] & 8) != 0) return null;

    // Skip the fields stored before the cached DTD string
    int pos = start;
    pos += 3;
    pos += packedLongLen(data, pos);
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 0x10) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 8) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x20) == 0) {
      pos += packedLongLen(data, pos);
    }
    if ((data[start + 2] & 0x10) == 0) {
      pos += packedLongLen(data, pos);
    }
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    pos += packedLongLen(data, pos);
    if ((data[start + 1] & 0x20) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedIntLen(data, pos);
    if ((data[start + 1] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 2) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    if ((data[start + 2] & 0x40) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 2] & 4) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      pos += packedIntLen(data, pos) + unpackInt(data, pos);
    }
    pos += packedLongLen(data, pos);
    // This skips the content type; everything after it up to end is the cached DTD string.
    pos += packedIntLen(data, pos);

    final int stringend = end;
    assert pos <= end;
    assert stringend <= end;
    // A first byte of 0 in a non-empty value marks an 8-byte big-string id. Otherwise the bytes up
    // to end hold the string itself.
    if (data[pos] == 0 && stringend > pos) {
      assert stringend - pos == 8;
      final long stringId = getBigStringId(data, pos);
      return unpackBigString(getSession(), stringId);
    }
    return Page.unpackString(data, pos, stringend);
  }

  String getCachedDtdString() {
    // Read authority is checked here; the Unprotected variant skips the check.
    checkReadAuthority();
    return getCachedDtdStringPrivate();
  }

  private String getCachedDtdStringUnprotected() {
    return getCachedDtdStringPrivate();
  }

  private void setCachedDtdStringPrivate(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int oldlen = 0;
    int fieldpos = 0;
    long wasBigString = 0;

    // Bit 8 of the third header byte means no cached DTD string is stored. Clearing it here leaves
    // oldlen and fieldpos at 0. Every field lies at least three bytes past start, so fieldpos 0
    // never names a real field and means the position is not yet computed.
    if ((data[start + 2] & 8) != 0) {
      data[start + 2] &= ~8;
    } else {
      // Skip the fields stored before the cached DTD string
      int pos = start;
      pos += 3;
      pos += packedLongLen(data, pos);
      pos += packedIntLen(data, pos);
      if ((data[start + 1] & 0x10) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 8) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if ((data[start + 2] & 0x20) == 0) {
        pos += packedLongLen(data, pos);
      }
      if ((data[start + 2] & 0x10) == 0) {
        pos += packedLongLen(data, pos);
      }
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      pos += packedLongLen(data, pos);
      if ((data[start + 1] & 0x20) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedIntLen(data, pos);
      if ((data[start + 1] & 4) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 2) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      if ((data[start + 2] & 0x40) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 2] & 4) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      if ((data[start + 1] & 0x80) == 0) {
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
      }
      pos += packedLongLen(data, pos);
      // The cached DTD string is the last field and has no length prefix. It runs from here to the
      // record end, so its old length is end minus fieldpos.
      pos += packedIntLen(data, pos);
      fieldpos = pos;
      final int stringlength = end - fieldpos;
      final int stringstart = fieldpos;
      oldlen = stringlength;
      assert (stringlength >= 0);
      assert stringstart <= end;
      // A non-empty value whose first byte is 0 is the 8-byte id of a separately stored big
      // string. The id is kept so the string can be rewritten or deleted below.
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }

    // Null sets the absent flag and removes the stored bytes. When the flag was already set,
    // oldlen is 0 and nothing is shrunk.
    if (value == null) {
      data[start + 2] |= 8;
      if (oldlen != 0) shrinkObject(data, slot, fieldpos, oldlen);
    } else {
      // fieldpos is still 0 only when no string was stored before, so the position is computed now
      // that a value will be written.
      if (fieldpos == 0) {
        // Skip the fields stored before the cached DTD string
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0) {
          pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & 0x10) == 0) {
          pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 4) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & 4) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
          pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        fieldpos = pos;
      }

      // With a 4096-byte page, a string whose packed length exceeds 409 bytes goes to big-string
      // storage.
      int len = Page.packedLength(value);
      boolean bigString = false;
      // Strings larger than a tenth of a page are stored separately, referenced by an 8-byte id
      if (len > getPageSize() / 10) {
        bigString = true;
        len = 8;
      }
      // Resizing comes before writing so the new value never overwrites the bytes after it.
      // Replacing a 20-byte inline string with a big string shrinks the field by 12, down to the 8
      // id bytes.
      if (len < oldlen) {
        shrinkObject(data, slot, fieldpos, oldlen - len);
      } else if (len > oldlen) {
        // When enlarge returns true the record may have moved to another page or become forwarded.
        // The record is then resolved again, and the field is found again by its offset from
        // start.
        if (enlarge(data, slot, fieldpos, len - oldlen)) {
          final int relative = fieldpos - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          fieldpos = start + relative;
        }
      }
      if (bigString) {
        // An existing big string is rewritten under its old id, so the 8 id bytes already in the
        // record stay valid. Only a new big string needs its id stored.
        if (wasBigString != 0) {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fieldpos, stringId);
        }
      } else {
        // Going from a big string to an inline one frees the separately stored string.
        if (wasBigString != 0) {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite(); // Re-read the page data after deleting the big string
        }
        Page.packString(data, fieldpos, value);
      }
    }
  }

  void setCachedDtdString(String value) {
    checkWriteAuthority();
    setCachedDtdStringPrivate(value);
  }

  private void setCachedDtdStringUnprotected(String value) {
    setCachedDtdStringPrivate(value);
  }


  @Override
  public com.minetra.dom.as.DomSchemaDocument cloneObjectTo(Session session) {
    final Page origPage = getPage();
    // Pending changes are flushed first so the other session's copy of the same page number holds
    // the current bytes. The clone keeps the same slot.
    origPage.flushIfWritable();
    final Page clonePage = session.getPage(origPage.getNumber());
    return new DomSchemaDocument(clonePage, getSlot());
  }

  @Override
  protected SerializerContinuation serializeFields(Serializer serializer, SerializerContinuation stack) throws IOException {
    // The segment id is written ahead of the record bytes.
    serializer.writeString(getSegmentRef().getId());
    Page slotpage = getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    int pos = start;
    int value = data[pos];
    serializer.writeByte((byte) value); pos++;
    value = data[pos];
    serializer.writeByte((byte) value); pos++;

    value = data[pos];
    // Setting bit 8 of the third header byte marks the cached DTD string as absent, so the
    // serialized record never carries it.
    value |= 8;
    serializer.writeByte((byte) value); pos++;
    // The first packed long and packed int are copied as raw packed bytes.
    assert pos < end; int len = packedLongLen(data, pos);
    serializer.writeByteArray(data, pos, len); pos += len;
    assert pos < end; len = packedIntLen(data, pos);
    serializer.writeByteArray(data, pos, len); pos += len;

    if ((data[start + 1] & 0x10) == 0) {
      assert pos < end; len = unpackInt(data, pos); pos += packedIntLen(len);
      assert pos <= end;
      // A big string is serialized from its separate storage, not as its id.
      if (data[pos] == 0 && len > 0) {
        assert len == 8; final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeString(data, pos, len);
      }
      pos += len;
    }
    if ((data[start + 1] & 8) == 0) {
      assert pos < end; len = unpackInt(data, pos); pos += packedIntLen(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        assert len == 8; final long stringId = getBigStringId(data, pos);
        serializeBigString(serializer, getSession(), stringId);
      } else {
        serializer.writeString(data, pos, len);
      }
      pos += len;
    }

    // These three references are skipped and not serialized here.
    long ref = unpackLong(data, pos);
    pos += packedLongLen(ref);
    ref = unpackLong(data, pos);
    pos += packedLongLen(ref);
    ref = unpackLong(data, pos);
    pos += packedLongLen(ref);

    // A clear bit 0x20 means a metadata reference is present, stored relative to this object's
    // page-and-slot. The continuation stack is last-in first-out, so the metadata object pushed
    // last is serialized before the remaining fields resume at pos.
    if ((data[start + 2] & 0x20) == 0) {
      ref = unpackLong(data, pos);
      pos += packedLongLen(ref);
      final long diff = getRelDiff(ref);
      final long id = getPageAndSlot() + diff;
      final Page idpage = getPageFromPS(id);
      final int idslot = getSlotFromPS(id);
      final Metadata value0 = Metadata.newMetadata(idpage, idslot);
      stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
      stack = new ObjectSerializerContinuation(value0, stack);
    } else
      stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
    return stack;
  }

  /**
   * This continuation resumes after the metadata field. A permissions reference is present when
   * bit 16 of the third header byte is clear, and that object is serialized before the fields
   * after it.
   */
  private class SerializerContinuationMetadataInternal
    extends FieldSerializerContinuation
  {
    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
      final byte[] data = slotpage.getDataReadOnly();
      if ((data[start + 2] & 16) == 0) {
        final long ref = PersistentObject.unpackLong(data, fs); fs += PersistentObject.packedLongLen(ref);
        final long diff = DomSchemaDocumentStore.getRelDiff(ref);
        final long id = DomSchemaDocumentStore.this.getPageAndSlot() + diff;
        final Page idpage = DomSchemaDocumentStore.this.getPageFromPS(id);
        final int idslot = PersistentObject.getSlotFromPS(id);
        final com.minetra.core.PermissionsEntry value = PermissionsEntry.newPermissionsEntry(idpage, idslot);
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
        stack = new ObjectSerializerContinuation(value, stack);
      } else {
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
      }
      return stack;
    }
  }

  /**
   * This continuation resumes after the permissions field. Of the next four packed longs only the
   * last is used: a relative index list reference, where 0 means none and a null object is pushed.
   * The index-list head continuation then resumes after these four longs.
   */
  private class SerializerContinuationPermissionsInternal
    extends FieldSerializerContinuation
  {
    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
      final byte[] data = slotpage.getDataReadOnly();
      long ref = PersistentObject.unpackLong(data, fs); fs += PersistentObject.packedLongLen(ref);
      ref = PersistentObject.unpackLong(data, fs); fs += PersistentObject.packedLongLen(ref);
      ref = PersistentObject.unpackLong(data, fs); fs += PersistentObject.packedLongLen(ref);
      ref = PersistentObject.unpackLong(data, fs); fs += PersistentObject.packedLongLen(ref);
      final com.minetra.core.index.IndexListNode value;
      if (ref == 0) {
        value = null;
      } else {
        final long diff = DomSchemaDocumentStore.getRelDiff(ref);
        final long id = DomSchemaDocumentStore.this.getPageAndSlot() + diff;
        final Page idpage = DomSchemaDocumentStore.this.getPageFromPS(id);
        final int idslot = PersistentObject.getSlotFromPS(id);
        value = IndexListNode.newIndexListNode(idpage, idslot);
      }
      stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
      stack = new ObjectSerializerContinuation(value, stack);
      return stack;
    }
  }
}
