/*
 * Stores an index object as a variable-length record inside one slot of a page, and reads or
 * rewrites each of its fields in place. Every accessor first resolves the slot to its record
 * bounds, following a forwarding marker in the first byte to another page and slot when one is
 * present. It then walks the fields in order: three header bytes, optional name, optional
 * description, packed index reference, packed attached-node reference and packed options value.
 * Writers resize a field with shrinkObject or enlarge and, when enlarge reports true, resolve the
 * record again before writing. Public accessors check read or write authority first, while the
 * private ...Internal variants skip that check for deserialization and reference walking.
 */
package com.minetra.core.index;

import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no field values of its own beyond the page and slot passed to the base class, so each
 * accessor re-reads the page data on every call instead of caching.
 */
abstract class AbstractIndex
  extends ElementIndexBase
{
  /**
   * Binds to an existing record without reading it; a freed or forwarded slot is only noticed when
   * an accessor runs.
   */
  AbstractIndex(Page page, final int slot) {
    super(page, slot);
  }

  
  
  
  /**
   * Wraps an already existing page and slot as an IdAttributeIndex without touching page data, for
   * callers that already know where the record lives.
   */
  public static IdAttributeIndex at(final Page newPage, final int newSlot) {
    return new IdAttributeIndex(newPage, newSlot);
  }
  
  
  /**
   * Wraps the page and slot the same way as at.
   */
  public static IdAttributeIndex atTyped(final Page newPage, final int newSlot, final int type) {
    return new IdAttributeIndex(newPage, newSlot);
  }
  
  
  // Record layout: type byte, flags byte, terminator byte, optional name, optional description,
  // index reference, attached node reference, options.
  public static IdAttributeIndex create(final DomLibraryChild owner, final int type, final String nameInternal, final int optionsInternal) {
    // Computes the complete record size before allocating, so allocateObject can reserve the whole
    // record in one call for the owner's page id.
    final Session session = owner.getSession();
    // Three fixed bytes come first: the type byte, the flags byte and a terminator byte, which is
    // written as -1 below.
    int len = 3;
    int nameStart = len;
    int stringLength = 0;
    boolean bigString = false;
    if (nameInternal != null) {
      stringLength = Page.encodedLength(nameInternal);
      // A name whose encoded length exceeds a third of the page size is stored out of line and
      // replaced by an 8-byte id. With a 4096-byte page the limit is 1365, so a 2000-byte name
      // takes only 8 record bytes plus its length prefix.
      if (stringLength > session.getPageSize() / 3) {
        bigString = true;
        stringLength = 8;
      }
      // The length prefix is a packed int whose byte count depends on its value, so nameStart is
      // only known after the prefix size is added.
      len += AbstractIndex.packedIntLen(stringLength);
      nameStart = len;
      len += stringLength;
    }
    // Reserves one byte each for the index reference and the attached-node reference; writeIndex
    // and writeOwnerRef grow them later through enlarge when a packed difference needs more bytes.
    // No description space is counted because the description starts absent.
    len += 2;
    // The options value follows the two references; its offset within the record is kept so it can
    // be packed after the name is in place.
    final int countStart = len;
    len += AbstractIndex.packedIntLen(optionsInternal);
    final long newPageAndSlot = allocateObject(session, owner.getPageid(), len);
    Page newPage = getPageFromPS(session, newPageAndSlot);
    final int newSlot = getSlotFromPS(newPageAndSlot);
    byte[] data = newPage.getDataReadWrite();
    final int offset = getOffset(data, newSlot);
    int newStart = Page.readUnsignedShort(data, offset);
    // Only the low seven bits of type are kept, so this byte can never take the values -128 or
    // -127 that the accessors treat as forwarding markers.
    data[newStart] = 0;
    data[newStart] |= (type & 0x7F) << 0;
    // Seeds the flags byte before the name and description bits are adjusted; the readers treat a
    // set 0x40 bit as an absent name and a set 0x80 bit as an absent description.
    data[newStart + flagsOffset(data, newStart)] = 63;
    data[newStart + terminatorOffset(data, newStart)] = -1;
    // With no name only the 0x40 bit is added, matching the fact that no prefix or string bytes
    // were counted into len.
    if (nameInternal == null) {
      final byte[] array = data;
      final int n = newStart + flagsOffset(data, newStart);
      array[n] = (byte)(array[n] | 64);
    }
    else {
      // Writes the length prefix right after the three header bytes; for a big string the prefix
      // holds 8, the size of the stored id.
      AbstractIndex.packInt(data, newStart + 3, stringLength);
      if (bigString) {
        final long ownerId = owner.getPageid();
        final long nameId = packBigString(session, ownerId, nameInternal);
        // Fetches the page's writable array again after packBigString, which works through the
        // session, so the id goes into the array the page currently returns.
        data = newPage.getDataReadWrite();
        setBigStringId(data, newStart + nameStart, nameId);
      }
      else {
        Page.writeString(data, newStart + nameStart, nameInternal);
      }
    }
    final byte[] array2 = data;
    final int n2 = newStart + flagsOffset(data, newStart);
    // Sets bit 0x80, so a record made by create starts without a description; writeDescription
    // clears the bit and inserts the string later.
    array2[n2] |= -128;
    // countStart was measured from the record start, so the options value lands after the two
    // reserved reference bytes.
    AbstractIndex.packInt(data, newStart + countStart, optionsInternal);
    return new IdAttributeIndex(newPage, newSlot);
  }
  
  @Override
  DomLibraryChild newDocumentNode() {
    final long id = getOwnerId();
    final Page page = getSession().getPage(id);
    return DomLibraryChild.newDomLibraryChild(page, 0);
  }
  
  /**
   * The layout helpers below return constants: the flags byte sits at start+1, the terminator at
   * start+2 and the variable fields begin at start+3. The accessors reach fields only through
   * them, so any layout change must keep them and create in step.
   */
  private static int zeroOffset(final byte[] data, final int start) {
    return 0;
  }
  
  /**
   * Reports false, so serializeFields writes the first header byte; hasSentinel plays the same
   * part for the terminator byte.
   */
  private static boolean hasNoValue(final byte[] data, final int start) {
    return false;
  }
  
  private boolean isDirtyRecord() {
    return false;
  }
  
  private static int flagsOffset(final byte[] data, final int start) {
    return 1;
  }
  
  /**
   * Reports false, so the accessors decide from the flag bits whether the name and description are
   * present.
   */
  private static boolean isFixedLayout(final byte[] data, final int start) {
    return false;
  }
  
  private boolean isLocked() {
    return false;
  }
  
  private static int terminatorOffset(final byte[] data, final int start) {
    return 2;
  }
  
  private static boolean hasSentinel(final byte[] data, final int start) {
    return false;
  }
  
  private boolean isPending() {
    return false;
  }
  
  private static int dataStart(final byte[] data, final int start) {
    return 3;
  }
  
  private String readName() {
    checkInterrupt();
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    // The slot entry gives the record start and the entry two bytes before it gives the end; an
    // end not past the start means the slot was freed, reported as a dead object naming class,
    // page and slot.
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    // A first byte of -128 or -127 marks a moved record: -128 is followed by a packed difference
    // from this object's own page-and-slot, while -127 takes the target from getForwardedOid. The
    // target record is then read in place of this one.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    // A set 0x40 bit means no name is stored, so null is returned without reading any further.
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        int fs = start;
        fs += dataStart(data, start);
        assert fs < end;
        // The length prefix is read as a packed int and skipped; a 5-byte name stored with prefix
        // 5 occupies packedIntLen(5) plus 5 bytes.
        final int stringLength = unpackInt(data, fs);
        fs += packedIntLen(stringLength);
        final int stringEnd = fs + stringLength;
        assert fs <= end;
        assert stringEnd <= end;
        // A zero first byte with a positive length is taken as an 8-byte big-string id and
        // resolved through the session; otherwise the bytes up to stringEnd are decoded in place,
        // and a zero length gives an empty string.
        if (data[fs] == 0 && stringEnd > fs) {
          assert stringEnd - fs == 8;
          final long bigStringId = getBigStringId(data, fs);
          return unpackBigString(this.getSession(), bigStringId);
        }
        return Page.decodeString(data, fs, stringEnd);
      }
    }
    return null;
  }

  @Override
  String fetchName() {

    // Checks read authority before delegating; readNameInternal returns the same value without the
    // check.
    this.checkReadAuthority();
    
    return this.readName();
  }

  
  private String readNameInternal() {
    return this.readName();
  }
  
  private void writeName(final String newValue) {
    // Resolves the record with writable data, following the same forwarding markers as readName,
    // since the name bytes are resized in place.
    Page page = this.getPage();
    byte[] data = page.getDataReadWrite();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    // When no name is stored oldLen and fo stay 0, which tells the code below to compute the
    // insertion point itself and to skip the shrink on a null write.
    int oldLen = 0;
    int fo = 0;
    long oldBigStringId = 0L;
    // Absent name: the 0x40 bit is cleared before the string is inserted; a null newValue sets it
    // again below, so the final flag still matches the stored value.
    if (isFixedLayout(data, start) || (data[start + flagsOffset(data, start)] & 0x40) != 0x0) {
      // When isLocked reports true the record is resolved again from this object's own page and
      // slot before the flag byte is changed.
      if (this.isLocked()) {
        page = this.getPage();
        data = page.getDataReadWrite();
        slot = this.getSlot();
        final int offset3 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset3);
        end = Page.readUnsignedShort(data, offset3 - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
          }
          else {
            refps = this.getForwardedOid();
          }
          page = getPageFromPS(refps);
          data = page.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          final int offset4 = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset4);
          end = Page.readUnsignedShort(data, offset4 - 2);
          assert end > start;
        }
      }
      final byte[] array = data;
      final int n = start + flagsOffset(data, start);
      array[n] &= 0xFFFFFFBF;
    }
    else {
      // Present name: measures the whole old field, prefix plus bytes, and keeps any big-string id
      // so the out-of-line copy can be reused or deleted.
      int fs = start;
      fs += dataStart(data, start);
      fo = fs;
      assert fo < end;
      final int stringLength = unpackInt(data, fo);
      final int stringLengthLength = packedIntLen(stringLength);
      final int stringStart = fo + stringLengthLength;
      // A 10-byte inline name with a one-byte prefix gives oldLen 11.
      oldLen += stringLengthLength + stringLength;
      assert stringLength >= 0;
      assert stringStart <= end;
      if (data[stringStart] == 0 && stringLength > 0) {
        assert stringLength == 8 : stringLength;
        oldBigStringId = getBigStringId(data, stringStart);
      }
    }
    // Null removes the field: the absence bit is set and the old prefix and bytes are cut from the
    // record, leaving the following fields directly after the header.
    if (newValue == null) {
      final byte[] array2 = data;
      final int n2 = start + flagsOffset(data, start);
      array2[n2] |= 64;
      if (oldLen != 0) {
        shrinkObject(data, slot, fo, oldLen);
      }
    }
    else {
      // No old field exists, so the new one is inserted at the first variable offset, right after
      // the header.
      if (fo == 0) {
        int fs2 = start;
        fs2 += dataStart(data, start);
        fo = fs2;
      }
      int len = Page.encodedLength(newValue);
      boolean bigString = false;
      // Same one-third-of-page threshold as create; a big string occupies only its 8-byte id in
      // the record.
      if (len > this.getPageSize() / 3) {
        bigString = true;
        len = 8;
      }
      final int stringLength2 = len;
      final int stringLengthLength2 = packedIntLen(stringLength2);
      len += stringLengthLength2;
      // Resizes by the difference only: with oldLen 11 and a new 4-byte inline name with a
      // one-byte prefix, len is 5 and six bytes are removed at fo; growth goes through enlarge
      // instead.
      if (len < oldLen) {
        shrinkObject(data, slot, fo, oldLen - len);
      }
      else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
        final int relative = fo - start;
        page = this.getPage();
        data = page.getDataReadWrite();
        slot = this.getSlot();
        final int offset5 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset5);
        end = Page.readUnsignedShort(data, offset5 - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
          }
          else {
            refps = this.getForwardedOid();
          }
          page = getPageFromPS(refps);
          data = page.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          final int offset6 = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset6);
          end = Page.readUnsignedShort(data, offset6 - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      // The prefix is written first and fo is moved past it, so the string or id lands directly
      // after the prefix.
      packInt(data, fo, stringLength2);
      fo += stringLengthLength2;
      if (bigString) {
        // Old and new both big: the existing big-string id is repacked with the new text, so the 8
        // id bytes already in the record stay valid and are not rewritten.
        if (oldBigStringId != 0L) {
          repackBigString(this.getSession(), this.getOwnerId(), oldBigStringId, newValue);
        }
        else {
          // Old inline, new big: a fresh big string is stored and its id written into the array
          // fetched again from page.
          final long bigStringId = packBigString(this.getSession(), this.getOwnerId(), newValue);
          setBigStringId(page.getDataReadWrite(), fo, bigStringId);
        }
      }
      else {
        // Old big, new inline: the out-of-line copy is deleted first and the array fetched again
        // before the inline bytes overwrite the old id.
        if (oldBigStringId != 0L) {
          deleteBigString(this.getSession(), this.getOwnerId(), oldBigStringId);
          data = page.getDataReadWrite();
        }
        Page.writeString(data, fo, newValue);
      }
    }
  }
  
  @Override
  void storeName(final String newValue) {
    // Checks write authority; writeNameInternal performs the same write without the check during
    // deserialization.
    this.checkWriteAuthority();
    this.writeName(newValue);
  }
  
  private void writeNameInternal(final String newValue) {
    // Same write as storeName without the write-authority check.
    this.writeName(newValue);
  }
  
  /**
   * Reads the field after the name the same way readName reads the name, resolving forwarded
   * records first.
   */
  private String readDescription() {
    checkInterrupt();
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    if (!isFixedLayout(data, start)) {
      // A set 0x80 bit means no description is stored, giving null.
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        int fs = start;
        fs += dataStart(data, start);
        // The description follows the name, so a present name is skipped first by moving fs over
        // its packed prefix plus the stored length.
        if (!isFixedLayout(data, start)) {
          if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
          }
        }
        assert fs < end;
        final int stringLength = unpackInt(data, fs);
        fs += packedIntLen(stringLength);
        final int stringEnd = fs + stringLength;
        assert fs <= end;
        assert stringEnd <= end;
        // Big-string detection and decoding work as in readName.
        if (data[fs] == 0 && stringEnd > fs) {
          assert stringEnd - fs == 8;
          final long bigStringId = getBigStringId(data, fs);
          return unpackBigString(this.getSession(), bigStringId);
        }
        return Page.decodeString(data, fs, stringEnd);
      }
    }
    return null;
  }
  
  @Override
  public String getDescription() {
    // Checks read authority before delegating; readDescriptionInternal skips the check.
    this.checkReadAuthority();
    return this.readDescription();
  }
  
  private String readDescriptionInternal() {
    return this.readDescription();
  }
  
  /**
   * Mirrors writeName for the field after the name, using bit 0x80 for absence; a present name is
   * skipped by its stored length before the description offset is taken.
   */
  private void writeDescription(final String newValue) {
    Page page = this.getPage();
    byte[] data = page.getDataReadWrite();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fo = 0;
    long oldBigStringId = 0L;
    // Absent description: bit 0x80 is cleared now and set again below if newValue is null.
    if (isFixedLayout(data, start) || (data[start + flagsOffset(data, start)] & 0x80) != 0x0) {
      if (this.isLocked()) {
        page = this.getPage();
        data = page.getDataReadWrite();
        slot = this.getSlot();
        final int offset3 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset3);
        end = Page.readUnsignedShort(data, offset3 - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
          }
          else {
            refps = this.getForwardedOid();
          }
          page = getPageFromPS(refps);
          data = page.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          final int offset4 = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset4);
          end = Page.readUnsignedShort(data, offset4 - 2);
          assert end > start;
        }
      }
      final byte[] array = data;
      final int n = start + flagsOffset(data, start);
      array[n] &= 0xFFFFFF7F;
    }
    else {
      // Present description: the old prefix plus bytes form oldLen, and a big-string id is kept
      // for reuse or deletion.
      int fs = start;
      fs += dataStart(data, start);
      if (!isFixedLayout(data, start)) {
        if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
          fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
      }
      fo = fs;
      assert fo < end;
      final int stringLength = unpackInt(data, fo);
      final int stringLengthLength = packedIntLen(stringLength);
      final int stringStart = fo + stringLengthLength;
      oldLen += stringLengthLength + stringLength;
      assert stringLength >= 0;
      assert stringStart <= end;
      if (data[stringStart] == 0 && stringLength > 0) {
        assert stringLength == 8 : stringLength;
        oldBigStringId = getBigStringId(data, stringStart);
      }
    }
    // Null sets the absence bit and cuts out the old description bytes.
    if (newValue == null) {
      final byte[] array2 = data;
      final int n2 = start + flagsOffset(data, start);
      array2[n2] |= 0x80;
      if (oldLen != 0) {
        shrinkObject(data, slot, fo, oldLen);
      }
    }
    else {
      // With no old description the new one is inserted right after the name, or right after the
      // header when no name is stored.
      if (fo == 0) {
        int fs2 = start;
        fs2 += dataStart(data, start);
        if (!isFixedLayout(data, start)) {
          if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
            fs2 += packedIntLen(data, fs2) + unpackInt(data, fs2);
          }
        }
        fo = fs2;
      }
      int len = Page.encodedLength(newValue);
      boolean bigString = false;
      // A description longer than a third of the page size is stored out of line with an 8-byte id
      // in the record.
      if (len > this.getPageSize() / 3) {
        bigString = true;
        len = 8;
      }
      final int stringLength2 = len;
      final int stringLengthLength2 = packedIntLen(stringLength2);
      len += stringLengthLength2;
      if (len < oldLen) {
        shrinkObject(data, slot, fo, oldLen - len);
      }
      else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
        final int relative = fo - start;
        page = this.getPage();
        data = page.getDataReadWrite();
        slot = this.getSlot();
        final int offset5 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset5);
        end = Page.readUnsignedShort(data, offset5 - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
          }
          else {
            refps = this.getForwardedOid();
          }
          page = getPageFromPS(refps);
          data = page.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          final int offset6 = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset6);
          end = Page.readUnsignedShort(data, offset6 - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(data, fo, stringLength2);
      fo += stringLengthLength2;
      // The same three big-string cases as writeName: repack, pack a new one, or delete the old
      // one before writing inline bytes.
      if (bigString) {
        if (oldBigStringId != 0L) {
          repackBigString(this.getSession(), this.getOwnerId(), oldBigStringId, newValue);
        }
        else {
          final long bigStringId = packBigString(this.getSession(), this.getOwnerId(), newValue);
          setBigStringId(page.getDataReadWrite(), fo, bigStringId);
        }
      }
      else {
        if (oldBigStringId != 0L) {
          deleteBigString(this.getSession(), this.getOwnerId(), oldBigStringId);
          data = page.getDataReadWrite();
        }
        Page.writeString(data, fo, newValue);
      }
    }
  }
  
  @Override
  public void setDescription(final String newValue) {
    // Checks write authority; writeDescriptionInternal writes without the check.
    this.checkWriteAuthority();
    this.writeDescription(newValue);
  }
  
  private void writeDescriptionInternal(final String newValue) {
    this.writeDescription(newValue);
  }
  
  private IndexBase readIndex() {
    // Reads the index reference with lock mode 0.
    return this.readIndexLocked(0);
  }
  
  /**
   * Reads the index reference, which sits after the name and description. lockHow is passed to
   * getDataWithLock on the target page before it is wrapped: readIndex uses 0,
   * loadSerialIndexBase uses 2.
   */
  private IndexBase readIndexLocked(final int lockHow) {
    checkInterrupt();
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    // Skips a present name and a present description to reach the index reference.
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    assert fs < end;
    // A stored 0 means no index; any other value is decoded by getRelDiff into a difference from
    // this object's page-and-slot and added back to find the target.
    long d = unpackLong(data, fs);
    if (d == 0L) {
      return null;
    }
    d = getRelDiff(d);
    d += this.getPageAndSlot();
    page = getPageFromPS(d);
    slot = getSlotFromPS(d);
    // lockHow is applied to the target page before the IndexBase is built on it.
    page.getDataWithLock(lockHow);
    return IndexBase.newIndexBase(page, slot);
  }

  @Override
  public IndexBase loadIndexBase() {

    // Checks read authority before reading with lock mode 0.
    this.checkReadAuthority();
    
    return this.readIndex();
  }

  
  private IndexBase readIndexInternal() {
    return this.readIndex();
  }
  
  @Override
  IndexBase loadSerialIndexBase() {
    // Reads with lock mode 2 and without the read-authority check that loadIndexBase performs.
    return this.readIndexLocked(2);
  }
  
  private void writeIndex(final IndexBase newValue) {
    Page page = this.getPage();
    byte[] data = page.getDataReadWrite();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    // Skips the two optional strings exactly as readIndexLocked does, so both agree on where the
    // reference sits.
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    int fo = fs;
    assert fo < end;
    // The old reference length is measured from the packed bytes in place, so only the size
    // difference is shrunk or enlarged.
    final int oldLen = packedLongLen(data, fo);
    long d;
    if (newValue == null) {
      d = 0L;
    }
    else {
      // Stores the target relative to this object, encoded by getAbsDiff; null is stored as 0,
      // which is why a nonzero difference is asserted, since a reference to itself would read back
      // as null.
      d = newValue.getPageAndSlot() - this.getPageAndSlot();
      assert d != 0L : d;
      d = getAbsDiff(d);
    }
    final int len = packedLongLen(d);
    // A nearer target may pack into fewer bytes: if the old difference took 3 bytes and the new
    // one takes 1, two bytes are cut at fo.
    if (len < oldLen) {
      shrinkObject(data, slot, fo, oldLen - len);
    }
    else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
      final int relative = fo - start;
      page = this.getPage();
      data = page.getDataReadWrite();
      slot = this.getSlot();
      final int offset3 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset3);
      end = Page.readUnsignedShort(data, offset3 - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps2;
        if (data[start] == -128) {
          refps2 = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
        }
        else {
          refps2 = this.getForwardedOid();
        }
        page = getPageFromPS(refps2);
        data = page.getDataReadWrite();
        slot = getSlotFromPS(refps2);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        final int offset4 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset4);
        end = Page.readUnsignedShort(data, offset4 - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(data, fo, d);
  }

  
  @Override
  void assignIndexBase(final IndexBase newValue) {

    // Checks write authority; writeIndexInternal writes without the check.
    this.checkWriteAuthority();
    
    this.writeIndex(newValue);
  }

  
  private void writeIndexInternal(final IndexBase newValue) {
    this.writeIndex(newValue);
  }
  
  private DomLibraryChild readOwnerRef() {
    checkInterrupt();
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    // Skips the packed index reference by its own encoded length to reach the attached-node
    // reference.
    fs += AbstractIndex.packedLongLen(data, fs);
    assert fs < end;
    // 0 means no attached node; any other value is turned back into a page and slot relative to
    // this object, as for the index reference.
    long d = unpackLong(data, fs);
    if (d == 0L) {
      return null;
    }
    d = getRelDiff(d);
    d += this.getPageAndSlot();
    page = getPageFromPS(d);
    slot = getSlotFromPS(d);
    return DomLibraryChild.newDomLibraryChild(page, slot);
  }

  @Override
  public DomLibraryChild getOwnerDocument() {
    // Checks read authority; readOwnerRefInternal returns the same reference without the check.
    this.checkReadAuthority();
    return this.readOwnerRef();
  }

  private DomLibraryChild readOwnerRefInternal() {
    return this.readOwnerRef();
  }

  /**
   * Uses the same relative encoding and resize steps as writeIndex, applied to the reference that
   * follows the index reference.
   */
  private void writeOwnerRef(final DomLibraryChild newValue) {
    Page page = this.getPage();
    byte[] data = page.getDataReadWrite();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    fs += AbstractIndex.packedLongLen(data, fs);
    int fo = fs;
    assert fo < end;
    final int oldLen = packedLongLen(data, fo);
    long d;
    if (newValue == null) {
      d = 0L;
    }
    else {
      // A null node is stored as 0, so a nonzero difference is asserted, as in writeIndex.
      d = newValue.getPageAndSlot() - this.getPageAndSlot();
      assert d != 0L : d;
      d = getAbsDiff(d);
    }
    final int len = packedLongLen(d);
    if (len < oldLen) {
      shrinkObject(data, slot, fo, oldLen - len);
    }
    else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
      final int relative = fo - start;
      page = this.getPage();
      data = page.getDataReadWrite();
      slot = this.getSlot();
      final int offset3 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset3);
      end = Page.readUnsignedShort(data, offset3 - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps2;
        if (data[start] == -128) {
          refps2 = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
        }
        else {
          refps2 = this.getForwardedOid();
        }
        page = getPageFromPS(refps2);
        data = page.getDataReadWrite();
        slot = getSlotFromPS(refps2);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        final int offset4 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset4);
        end = Page.readUnsignedShort(data, offset4 - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(data, fo, d);
  }

  @Override
  void attach(final DomLibraryChild newValue) {

    // Checks write authority before storing the attached-node reference.
    this.checkWriteAuthority();
    
    this.writeOwnerRef(newValue);
  }

  
  private void writeOwnerRefInternal(final DomLibraryChild newValue) {
    this.writeOwnerRef(newValue);
  }
  
  private int readCount() {
    checkInterrupt();
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    // Skips both packed references; the options value is the last field of the record.
    fs += AbstractIndex.packedLongLen(data, fs);
    fs += AbstractIndex.packedLongLen(data, fs);
    assert fs < end;
    return unpackInt(data, fs);
  }

  @Override
  int getRawOptions() {

    // Checks read authority; readCountInternal returns the value without the check.
    this.checkReadAuthority();
    
    return this.readCount();
  }

  
  private int readCountInternal() {
    return this.readCount();
  }
  
  private void writeCount(final int newValue) {
    Page page = this.getPage();
    byte[] data = page.getDataReadWrite();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    fs += AbstractIndex.packedLongLen(data, fs);
    fs += AbstractIndex.packedLongLen(data, fs);
    int fo = fs;
    assert fo < end;
    // Resizes by the difference between the old and new packed int lengths, since a larger value
    // may need more bytes than the field currently holds.
    final int oldLen = packedIntLen(data, fo);
    final int len = packedIntLen(newValue);
    if (len < oldLen) {
      shrinkObject(data, slot, fo, oldLen - len);
    }
    else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
      final int relative = fo - start;
      page = this.getPage();
      data = page.getDataReadWrite();
      slot = this.getSlot();
      final int offset3 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset3);
      end = Page.readUnsignedShort(data, offset3 - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
      }
      if (data[start] <= -127) {
        long refps2;
        if (data[start] == -128) {
          refps2 = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
        }
        else {
          refps2 = this.getForwardedOid();
        }
        page = getPageFromPS(refps2);
        data = page.getDataReadWrite();
        slot = getSlotFromPS(refps2);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        final int offset4 = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset4);
        end = Page.readUnsignedShort(data, offset4 - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packInt(data, fo, newValue);
  }

  @Override
  void setRawOptions(final int newValue) {

    // Checks write authority; writeCountInternal writes without the check during deserialization.
    this.checkWriteAuthority();
    
    this.writeCount(newValue);
  }

  
  private void writeCountInternal(final int newValue) {
    this.writeCount(newValue);
  }
  
  @Override
  protected void deleteAnyBigStrings() {
    // Frees the out-of-line copies of the name and description; inline strings and absent fields
    // are left alone, and the record bytes themselves are not changed.
    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    int fs = start;
    fs += dataStart(data, start);
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        // Inspects the name without moving fs, so fs still points at the name when it is skipped
        // below.
        int stringStart = fs;
        assert fs < end;
        final int stringLength = unpackInt(data, fs);
        stringStart += packedIntLen(stringLength);
        assert stringStart <= end;
        if (data[stringStart] == 0 && stringLength > 0) {
          assert stringLength == 8 : stringLength;
          final long bigStringId = getBigStringId(data, stringStart);
          deleteBigString(this.getSession(), this.getOwnerId(), bigStringId);
        }
      }
    }
    // Skips the name's prefix and bytes to reach the description.
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        int stringStart = fs;
        assert fs < end;
        final int stringLength = unpackInt(data, fs);
        stringStart += packedIntLen(stringLength);
        assert stringStart <= end;
        if (data[stringStart] == 0 && stringLength > 0) {
          assert stringLength == 8 : stringLength;
          final long bigStringId = getBigStringId(data, stringStart);
          deleteBigString(this.getSession(), this.getOwnerId(), bigStringId);
        }
      }
    }
  }
  public IdAttributeIndex copy(final Session newSession) {
    // Flushes the page first so the other session, loading it by the same page id, can see this
    // session's changes, then wraps the same slot there; the record itself is not duplicated.
    final Page origPage = this.getPage();
    origPage.flush();
    final Page clonePage = newSession.getPage(origPage.getPageId());
    return at(clonePage, this.getSlot());
  }
  
  @Override
  protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException {

    Page page = this.getPage();
    byte[] data = page.getDataReadOnly();
    int slot = this.getSlot();
    final int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = this.getPageAndSlot() + getRelDiff(AbstractIndex.unpackLong(data, start + 1));
      }
      else {
        refps = this.getForwardedOid();
      }
      page = getPageFromPS(refps);
      data = page.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      final int offset2 = getOffset(data, slot);
      start = Page.readUnsignedShort(data, offset2);
      end = Page.readUnsignedShort(data, offset2 - 2);
      assert end > start;
    }
    // Copies the three header bytes in record order, since hasNoValue, isFixedLayout and
    // hasSentinel report false here.
    int fs = start;
    if (!hasNoValue(data, start)) {
      final int value = data[fs];
      serializer.writeByte((byte)value);
      ++fs;
    }
    if (!isFixedLayout(data, start)) {
      final int value = data[fs];
      serializer.writeByte((byte)value);
      ++fs;
    }
    if (!hasSentinel(data, start)) {
      final int value = data[fs];
      serializer.writeByte((byte)value);
      ++fs;
    }
    // A present string is written either from big-string storage or as its stored UTF-8 bytes; fs
    // advances by the stored length in both cases, which is 8 for a big-string id.
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x40) == 0x0) {
        assert fs < end;
        final int len = unpackInt(data, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        if (data[fs] == 0 && len > 0) {
          assert len == 8;
          final long bigStringId = getBigStringId(data, fs);
          serializeBigString(serializer, this.getSession(), bigStringId);
        }
        else {
          serializer.writeUtf8Bytes(data, fs, len);
        }
        fs += len;
      }
    }
    if (!isFixedLayout(data, start)) {
      if ((data[start + flagsOffset(data, start)] & 0x80) == 0x0) {
        assert fs < end;
        final int len = unpackInt(data, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        if (data[fs] == 0 && len > 0) {
          assert len == 8;
          final long bigStringId = getBigStringId(data, fs);
          serializeBigString(serializer, this.getSession(), bigStringId);
        }
        else {
          serializer.writeUtf8Bytes(data, fs, len);
        }
        fs += len;
      }
    }
    // The index and attached-node references are passed over and not written to the stream.
    final long d = unpackLong(data, fs);
    fs += packedLongLen(d);
    final long d2 = unpackLong(data, fs);
    fs += packedLongLen(d2);
    assert fs < end;
    // The options value is copied as its raw packed bytes, measured with packedIntLen.
    final int len = packedIntLen(data, fs);
    serializer.writeRawBytes(data, fs, len);
    this.serializePostProcess(serializer);
    return stack;
  }
  
  @Override
  protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException {

    // Reads the three header bytes first, because the flags byte decides which strings follow in
    // the stream.
    final byte[] flags = new byte[3];
    final int[] bytePos = new int[3];
    byte b = deserializer.readByte();
    bytePos[0] = 0;
    flags[0] = b;
    b = deserializer.readByte();
    bytePos[1] = 1;
    flags[1] = b;
    b = deserializer.readByte();
    bytePos[2] = 2;
    flags[2] = b;
    final Session session = deserializer.getSession();
    // Sizes a minimal record: three header bytes, one byte per present string and three more for
    // the two references and the options value, so with both strings present len is 3+1+1+3 = 8.
    // The internal writers below grow fields through enlarge as the real values need.
    int len = 3;
    if ((flags[bytePos[1]] & 0x40) == 0x0) {
      ++len;
    }
    if ((flags[bytePos[1]] & 0x80) == 0x0) {
      ++len;
    }
    ++len;
    ++len;
    ++len;
    final StoredObject owner = deserializer.currentOwner();
    final long newPageAndSlot = allocateObject(session, owner.getPageid(), len);
    final Page newPage = getPageFromPS(session, newPageAndSlot);
    final int newSlot = getSlotFromPS(newPageAndSlot);
    final byte[] data = newPage.getDataReadWrite();
    final int offset = getOffset(data, newSlot);
    final int newStart = Page.readUnsignedShort(data, offset);
    // Copies the header bytes as read, so the flag bits in the new record match the stream before
    // any field is written.
    for (int i = 0; i < 3; ++i) {
      data[newStart + i] = flags[i];
    }
    // Rebinds this object to the new slot, so the internal writers below work on the new record.
    this.setPageAndSlot(newPage, newSlot);
    // Strings are read in the order serializeFields wrote them: name first, then description.
    if ((flags[bytePos[1]] & 0x40) == 0x0) {
      final String value = deserializer.readString();
      this.writeNameInternal(value);
    }
    if ((flags[bytePos[1]] & 0x80) == 0x0) {
      final String value = deserializer.readString();
      this.writeDescriptionInternal(value);
    }
        // Only the options value is read after the strings; no reference values come from the
        // stream.
        final int value2 = deserializer.readInt();
        this.writeCountInternal(value2);
      
      this.deserializePostProcess(deserializer);
    return stack;
  }
  @Override
  public void addAllReferences(final Set<Long> visited, final Collection<StoredObject> list) {

    // Reads both references through the unchecked internal readers and hands each to addReference
    // as read, including null, then adds whatever addNonXodObjectReferences contributes.
    final IndexBase object = this.readIndexInternal();
    this.addReference(visited, list, object);
    final DomLibraryChild object2 = this.readOwnerRefInternal();
    this.addReference(visited, list, object2);
    {
      this.addNonXodObjectReferences(visited, list);
    }
  }
  
  @Override
  public StoredObject cloneObjectTo(final Session session) {
    // Delegates to copy, so the clone in the other session refers to the same page id and slot.
    return this.copy(session);
  }
}
