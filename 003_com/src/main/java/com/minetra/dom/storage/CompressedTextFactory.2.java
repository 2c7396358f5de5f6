package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

// Reads and writes the text content of stored nodes, including large strings kept apart from their slot.
abstract class CompressedTextFactory extends DomDocument {

  /**
   * Deserialization step that applies the index entry read by the step above it, then reads the
   * element value that follows in the stream.
   */
  private class ValueFrame extends DeserializeStep {

    private final IndexLeafNode index;
    private final byte[] flags;
    private final int[] bytePositions;

    ValueFrame(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
      super(stack);
      this.index = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
      // Null when the header's type byte was -128.
      if (this.index != null) {
        writeIndexEntryUnchecked(this.index);
      }

      // When bit 128 of the flag byte at bytePositions[3] is set, no type byte follows in the
      // stream and the element gets no value object.
      if ((this.flags[this.bytePositions[3]] & 128) != 0) {
        stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
      } else {
        final int type = deserializer.readByte();
        // A type byte of -128 marks a missing object; any other value selects the class to create.
        if (type == -128) {
          stack = new ElementDeserializer(null, this.flags, this.bytePositions, stack);
        } else {
          final VersionRootList value = VersionRootList.createForType(null, 0, type);
          stack = new ElementDeserializer(value, this.flags, this.bytePositions, stack);
          // Pushed last so it sits on top of the stack: the object is read from the stream before
          // the ElementDeserializer that holds it runs.
          stack = new ObjectDeserializeStep(value, stack);
        }
      }
      return stack;
    }

  }

  /**
   * Deserialization step for the node header. It applies the permissions read by the previous
   * step, reads the optional packed int, then reads the index entry that ValueFrame applies.
   */
  private class HeaderReader extends DeserializeStep {

    private final ShortMapEntry permissions;
    private final byte[] flags;
    private final int[] bytePositions;

    HeaderReader(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
      super(stack);
      this.permissions = value;
      this.flags = flags;
      this.bytePositions = bytepos;
    }

    @Override
    protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
      if (this.permissions != null) {
        setPermissionsInternalUnprotected(this.permissions);
      }

      // The int is in the stream only when bit 2 of this flag byte is clear; reading it otherwise
      // would misalign every later read.
      if ((this.flags[this.bytePositions[2]] & 2) == 0) {
        final int value = deserializer.readInt();
        setPackedIntInternal(value);
      }

      final int type = deserializer.readByte();
      if (type == -128) {
        stack = new ValueFrame(null, this.flags, this.bytePositions, stack);
      } else {
        final IndexLeafNode value = IndexLeafNode.createForType(null, 0, type);
        stack = new ValueFrame(value, this.flags, this.bytePositions, stack);
        // Same ordering as in ValueFrame: the index entry is read before ValueFrame applies it.
        stack = new ObjectDeserializeStep(value, stack);
      }
      return stack;
    }

  }

  /**
   * Replaces the text field whose absence is marked by flag bit 4. A null value sets the mark and
   * removes the field's bytes. Any other value reuses, shrinks or grows the field in place, and
   * values longer than a tenth of the page size are stored apart with only their id kept in the
   * slot.
   */
  private void writeTextRaw(String value) {
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    // The slot directory keeps the start at offset and the end two bytes before it. An empty or
    // inverted range is reported as error 104 naming page and slot.
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    // Bytes -128 and -127 mark a forwarded slot. -128 is followed by a packed distance added to
    // this node's page-and-slot, while -127 uses the stored forwarded oid. Only one hop is
    // followed.
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps); // dereference right away
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // Bit 4 set means this field has no bytes. oldlen and fo stay 0, so a later value is inserted
    // whole.
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 4) != 0) {
      //the text is marked as null: clear that mark
      if (this.isIndirect()) {
      // the node may have moved: locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        final long refps = data[start] == -128
            ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
            : this.getForwardedOid();
        slotpage = this.getPageFromPS(refps); // dereference right away
        data = slotpage.getDataReadWrite();
        slot = this.getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
        offset = this.getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      }
      // If value is null the mark is set again below, so writing null over an absent field leaves
      // the flag as it was.
      data[start + flagsOffset(data, start)] &= (byte) 0xFB;
    } else {
      //we have a value here:
      //find the string's offset and length by traversing the rest of the header.
      //walk along the header data, starting with the header size
      int fs = start;
      // This walk must match the header layout byte for byte. Packed fields vary in length, and a
      // guarded field is counted only when the header is not forwarded, versioned or extended and
      // its bit is clear. Length-prefixed fields are skipped as prefix plus payload.
      fs += headerSize(data,start);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
        fs += packedIntLen(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedIntLen(data, fs);
      //End of Header
      fo = fs;
      assert fo < end;
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // a big string is stored apart and referenced by its 8-byte id
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      data[start + flagsOffset(data, start)] |= 4;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
    } else {
      // fo == 0 means the field had no bytes, so its position is computed from the current header,
      // which may have been located again above.
      if (fo == 0) {
        //walk along the header data to find where the string goes
        int fs = start;
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
          fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        fo = fs;
      }
      final int len = Page.encodedLength(value);
      boolean bigString = false;
      int stringlength = len;
      // Integer division applies here. With a 4096-byte page the limit is 409, so a value encoding
      // to 410 bytes is stored apart, and the slot keeps only the length prefix for 8 plus the
      // 8-byte id.
      if (stringlength > this.getPageSize()/10) {
        bigString = true;
        stringlength = 8; // only the id of the separately stored string is kept
      }
      final int stringlengthlength = packedIntLen(stringlength);
      final int newlength = stringlength + stringlengthlength;
      // Only the difference is moved: replacing a 12-byte field with a 5-byte one shrinks by 7 at
      // fo. When old and new values are both big strings the lengths match and nothing is resized.
      if (newlength < oldlen) {
        shrinkObject(data, slot, fo, oldlen - newlength);
      } //if the new string is shorter, just shrink in place.
      else if (newlength > oldlen) {
        // if enlarging moved the node, locate it again
        if (enlarge(data, slot, fo, newlength - oldlen)) {
          // Taken from the old start before anything is reloaded, so the field keeps its place
          // relative to the node start after the move.
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = this.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            final long refps = data[start] == -128
                ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
                : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps); // dereference right away
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = this.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
      //write it out
      packInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        // The existing id is reused, so the id bytes already in the slot stay valid and only the
        // separately stored string is replaced.
        if (wasBigString != 0) {
          repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
          // The id is written into the array fetched from slotpage after packBigString has run.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
          // Fetch the page array again after the deletion before writing the inline text into it.
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  /**
   * Write authority is checked before any page is touched; setTextUnchecked writes without that
   * check.
   */
  @Override
  protected void setText(String value) {
    this.checkWriteAuthority();
    this.writeTextRaw(value);
  }

  private void setTextUnchecked(String value) {
    this.writeTextRaw(value);
  }

  /**
   * Reads the field marked by bit 2, which lies after the bit-4 field. Returns null when bit 2 is
   * set or the header is forwarded.
   */
  private String readTextRaw() {
    // The interrupt check comes before any page is read.
    this.checkInterrupt();
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadOnly();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      // dereference right away
      slotpage = this.getPageFromPS(refps);
      data = slotpage.getDataReadOnly();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 2) != 0) {
      //marked as having no value
      return null;
    }
    //walk along the header data, starting with the header size
    int fs = start;
    fs += headerSize(data,start);
    fs += packedLongLen(data, fs);
    fs += packedIntLen(data, fs);
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 16) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 32) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 16) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
      fs += packedIntLen(data, fs);
    }
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    fs += packedLongLen(data, fs);
    if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 128) == 0) {
      fs += packedLongLen(data, fs);
    }
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 32) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    fs += packedIntLen(data, fs);
    // skip the plain text field if present
    if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0) {
      fs += packedIntLen(data, fs) + unpackInt(data, fs);
    }
    //End of Header
    assert fs < end;
    final int stringlength = unpackInt(data, fs);
    fs += packedIntLen(stringlength);
    //read a big string or an ordinary string depending on the data
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    // Same zero-byte rule as on write: the 8 bytes are an id resolved through the session.
    if (data[fs] == 0 && stringend > fs) {
      assert stringend - fs == 8;
      final long stringId = getBigStringId(data, fs);
      return unpackBigString(this.getSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }
  }

  /**
   * Read authority is checked first; readTextUnchecked reads without that check.
   */
  @Override
  protected String getText() {
    this.checkReadAuthority();
    return this.readTextRaw();
  }

  private String readTextUnchecked() {
    return this.readTextRaw();
  }

  /**
   * Same steps as writeTextRaw, but for the field marked by bit 2. This field follows the bit-4
   * field, so the layout walk also skips that field when present.
   */
  private void writeFlaggedText(String value) {
    // locate the node's data, following a forwarding reference if there is one
    Page slotpage = this.getPage();
    byte[] data = slotpage.getDataReadWrite();
    int slot = this.getSlot();
    int offset = this.getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, this.getClass()
          .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      final long refps = data[start] == -128 ? this.getPageAndSlot()
          + this.getRelDiff(unpackLong(data, start + 1)) : this.getForwardedOid();
      slotpage = this.getPageFromPS(refps); // dereference right away
      data = slotpage.getDataReadWrite();
      slot = this.getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    if (isForwarded(data, start) || (data[start + flagsOffset(data, start)] & 2) != 0) {
      //the text is marked as null: clear that mark
      if (this.isIndirect()) {
      // the node may have moved: locate it again
      slotpage = this.getPage();
      data = slotpage.getDataReadWrite();
      slot = this.getSlot();
      offset = this.getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        final long refps = data[start] == -128
            ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
            : this.getForwardedOid();
        slotpage = this.getPageFromPS(refps); // dereference right away
        data = slotpage.getDataReadWrite();
        slot = this.getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
        offset = this.getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
      }
      // Clears bit 2; if value is null it is set again below.
      data[start + flagsOffset(data, start)] &= (byte) 0xFD;
    } else {
      //we have a value here:
      //find the string's offset and length by traversing the rest of the header.
      //walk along the header data, starting with the header size
      int fs = start;
      fs += headerSize(data,start);
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
        fs += packedIntLen(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
        fs += packedLongLen(data, fs);
      }
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedIntLen(data, fs);
      // skip the plain text field if present
      if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 4) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      //End of Header
      fo = fs;
      assert fo < end;
      final int stringlength = unpackInt(data, fo);
      final int stringlengthlength = packedIntLen(stringlength);
      final int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // a big string is stored apart and referenced by its 8-byte id
      if (data[stringstart] == 0 && stringlength > 0) {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(data, stringstart);
      }
    }
    if (value == null) {
      data[start + flagsOffset(data, start)] |= 2;
      if (oldlen != 0) {
        shrinkObject(data, slot, fo, oldlen);
      }
    } else {
      if (fo == 0) {
        //walk along the header data to find where the string goes
        int fs = start;
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x10) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 8) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x02) == 0) {
          fs += packedIntLen(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if (!isExtended(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0) {
          fs += packedLongLen(data, fs);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 0x20) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedIntLen(data, fs);
        // skip the plain text field if present
        if (!isForwarded(data, start) && (data[start + flagsOffset(data,start)] & 4) == 0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fo = fs;
      }
      final int len = Page.encodedLength(value);
      boolean bigString = false;
      int stringlength = len;
      if (stringlength > this.getPageSize()/10) {
        bigString = true;
        stringlength = 8; // only the id of the separately stored string is kept
      }
      final int stringlengthlength = packedIntLen(stringlength);
      final int newlength = stringlength + stringlengthlength;
      if (newlength < oldlen) {
        shrinkObject(data, slot, fo, oldlen - newlength);
      } //if the new string is shorter, just shrink in place.
      else if (newlength > oldlen) {
        // if enlarging moved the node, locate it again
        if (enlarge(data, slot, fo, newlength - oldlen)) {
          final int relative = fo - start;
          slotpage = this.getPage();
          data = slotpage.getDataReadWrite();
          slot = this.getSlot();
          offset = this.getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(104, this.getClass()
                .getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
          }
          if (data[start] <= -127) {
            final long refps = data[start] == -128
                ? this.getPageAndSlot() + this.getRelDiff(unpackLong(data, start + 1))
                : this.getForwardedOid();
            slotpage = this.getPageFromPS(refps); // dereference right away
            data = slotpage.getDataReadWrite();
            slot = this.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = this.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fo = start + relative;
        }
      }
      //write it out
      packInt(data, fo, stringlength);
      fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
        } else {
          final long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
          data = slotpage.getDataReadWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  /**
   * Write authority is checked first; setFlaggedTextUnchecked writes without that check.
   */
  @Override
  protected void setFlaggedText(String value) {
    this.checkWriteAuthority();
    this.writeFlaggedText(value);
  }

  private void setFlaggedTextUnchecked(String value) {
    this.writeFlaggedText(value);
  }

}
