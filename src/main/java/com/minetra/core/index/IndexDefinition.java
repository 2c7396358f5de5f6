/*
 * Stores one index definition as a variable-length record in a page slot: a three-byte header,
 * then Name, Description, an IndexBase reference, an owner reference, packed options, and five
 * more strings ending with AnalyzerClassName. Bits in header byte 1 mark absent strings. Every
 * accessor finds its field the same way: it resolves the slot, follows one forwarding hop, then
 * skips the earlier fields according to those bits. Writers resize the record in place and
 * re-resolve the slot when enlarge moves it. Strings over a ninth of the page size live out of
 * line, and the record holds only their 8-byte id. serializeFields and deserializeFields stream
 * the fields in record order.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Supplies the stored-field accessors for an index definition record, and its factories wrap the
 * record in a FullTextIndex. Public getters and setters add an authority check in front of private
 * readers and writers that do the page work. The Direct and Unchecked variants skip that check.
 */
abstract class IndexDefinition extends ValueIndex
{
  /**
   * Binds the wrapper to an existing page and slot without reading or changing any record bytes.
   */
  IndexDefinition(Page page, int slot)
  {
    super(page, slot);
  }

  /**
   * Wraps a record that already exists at the given page and slot. Nothing is allocated, so the
   * slot must already hold an index definition record for the accessors to decode it.
   */
  public static FullTextIndex create(Page page, int slot)
  {
    return new FullTextIndex(page, slot);
  }

  public static FullTextIndex createTyped(Page page, int slot, int type)
  {
    return new FullTextIndex(page, slot);
  }

  /**
   * Creates a new record on the owner's page and returns its wrapper. A sizing pass computes each
   * string's offset and encoded length, one allocateObject call reserves the whole record, and a
   * write pass fills the header, flags and fields at the precomputed offsets. A null string sets
   * its flag bit and takes no bytes. For example, Name "idx", every other string null, and options
   * 0 give len = 3 + packedIntLen(3) + 3 + 1 + 1 + packedIntLen(0). With one-byte packed values
   * that is 10.
   */
  public static FullTextIndex allocate(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal, String ElementName, String AttributeName, String ElementURI, String AttributeURI, String AnalyzerClassName, String SerializedConfiguration)
  {
    // The session supplies the page size, which decides which strings become big strings.
    // owner.getPageid() names the page that receives both the record and any big strings.
    Session session = owner.getSession();
    // Record layout: three header bytes, Name, Description, index reference, owner reference,
    // options, ElementName, AttributeName, ElementURI, AttributeURI, SerializedConfiguration
    // and AnalyzerClassName, which has no length prefix and runs to the end of the record.
    // A null field is marked by a flag in the second header byte and takes no space.
    int len = 3;
    // When Name is null, the offset stays 3, the first byte after the header, and nothing is
    // stored there.
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    if (NameInternal != null)
    {
      lengthNameInternal = Page.encodedLength(NameInternal);
      // A string longer than pageSize / 9 encoded bytes goes out of line. With 4096-byte pages the
      // limit is 455, so a 456-byte name is stored elsewhere, only its 8-byte id occupies the
      // record, and the length prefix records 8.
      if (lengthNameInternal > session.getPageSize() / 9)
      {
        bigNameInternal = true;
        lengthNameInternal = 8;
      }
      // The prefix is sized from the stored length, so a big string costs packedIntLen(8) plus 8
      // bytes however long its text is.
      len += packedIntLen(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
    }
    // empty index and owner references
    len += 1;
    len += 1;
    // Options are always present. Their packed width depends on the value, so a larger option
    // value can make the record longer.
    int offsetOptionsInternal = len;
    len += packedIntLen(OptionsInternal);
    int offsetElementName = len;
    int lengthElementName = 0;
    boolean bigElementName = false;
    // offsetlengthElementName keeps where the length prefix goes, while offsetElementName moves
    // past the prefix to where the text starts. The write pass needs both, and the later string
    // fields repeat this pattern.
    int offsetlengthElementName = len;
    if (ElementName != null)
    {
      lengthElementName = Page.encodedLength(ElementName);
      if (lengthElementName > session.getPageSize() / 9)
      {
        bigElementName = true;
        lengthElementName = 8;
      }
      len += packedIntLen(lengthElementName);
      offsetElementName = len;
      len += lengthElementName;
    }
    int offsetAttributeName = len;
    int lengthAttributeName = 0;
    boolean bigAttributeName = false;
    int offsetlengthAttributeName = len;
    if (AttributeName != null)
    {
      lengthAttributeName = Page.encodedLength(AttributeName);
      if (lengthAttributeName > session.getPageSize() / 9)
      {
        bigAttributeName = true;
        lengthAttributeName = 8;
      }
      len += packedIntLen(lengthAttributeName);
      offsetAttributeName = len;
      len += lengthAttributeName;
    }
    int offsetElementURI = len;
    int lengthElementURI = 0;
    boolean bigElementURI = false;
    // Each field's offset is taken from the running len, so the order of these blocks fixes the
    // order of the fields in the record. Every reader's skip chain must follow that same order.
    int offsetlengthElementURI = len;
    if (ElementURI != null)
    {
      lengthElementURI = Page.encodedLength(ElementURI);
      if (lengthElementURI > session.getPageSize() / 9)
      {
        bigElementURI = true;
        lengthElementURI = 8;
      }
      len += packedIntLen(lengthElementURI);
      offsetElementURI = len;
      len += lengthElementURI;
    }
    int offsetAttributeURI = len;
    int lengthAttributeURI = 0;
    boolean bigAttributeURI = false;
    int offsetlengthAttributeURI = len;
    if (AttributeURI != null)
    {
      lengthAttributeURI = Page.encodedLength(AttributeURI);
      if (lengthAttributeURI > session.getPageSize() / 9)
      {
        bigAttributeURI = true;
        lengthAttributeURI = 8;
      }
      len += packedIntLen(lengthAttributeURI);
      offsetAttributeURI = len;
      len += lengthAttributeURI;
    }
    // SerializedConfiguration comes before AnalyzerClassName in the record, although its flag bit
    // (1) is lower than AnalyzerClassName's (2). Bit values do not follow field order.
    int offsetSerializedConfiguration = len;
    int lengthSerializedConfiguration = 0;
    boolean bigSerializedConfiguration = false;
    int offsetlengthSerializedConfiguration = len;
    if (SerializedConfiguration != null)
    {
      lengthSerializedConfiguration = Page.encodedLength(SerializedConfiguration);
      if (lengthSerializedConfiguration > session.getPageSize() / 9)
      {
        bigSerializedConfiguration = true;
        lengthSerializedConfiguration = 8;
      }
      len += packedIntLen(lengthSerializedConfiguration);
      offsetSerializedConfiguration = len;
      len += lengthSerializedConfiguration;
    }
    // Only the text, or the 8-byte id, is added to len here. Readers recover this field's size as
    // the record end minus its offset, so nothing may ever be placed after it.
    int offsetAnalyzerClassName = len;
    boolean bigAnalyzerClassName = false;
    if (AnalyzerClassName != null)
    {
      int lengthAnalyzerClassName = Page.encodedLength(AnalyzerClassName);
      if (lengthAnalyzerClassName > session.getPageSize() / 9)
      {
        bigAnalyzerClassName = true;
        lengthAnalyzerClassName = 8;
      }
      len += lengthAnalyzerClassName;
    }
    // ps packs the page and slot of the new record. Both are split out below, and the slot table
    // then yields the record's start offset.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    // The page's writable array is fetched here and again after every packBigString call. That
    // call goes through the session, and each write must land in the page's current array.
    byte[] buf = page.getDataReadWrite();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    buf[start] = 0;
    // Masking Type to seven bits keeps byte 0 in the range 0..127. A new record is therefore never
    // mistaken for the forwarding markers -128 and -127 that every reader tests.
    buf[start] |= (Type & 0x7F) << 0;
    // The flag byte starts at zero, meaning every field is present. The code below ORs in one bit
    // per null field, plus 0x80 because the Description starts absent.
    buf[start + IndexDefinition.getFlagOffset(buf, start)] = 0;
    // Byte 2 is set to 0xFF, and none of the accessors here change it afterwards.
    buf[start + IndexDefinition.getSecondOffset(buf, start)] = (byte) 0xFF;
    if (NameInternal == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x40;
    else
    {
      // start + 3 is where the Name prefix begins. offsetNameInternal already points past that
      // prefix, to where the text goes.
      packInt(buf, start + 3, lengthNameInternal);
      if (bigNameInternal)
      {
        long ownerId = owner.getPageid();
        // packBigString stores the text out of line under the owner page and returns an id.
        // setBigStringId then writes that 8-byte id where the inline text would have been.
        long stringId = packBigString(session, ownerId, NameInternal);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetNameInternal, stringId);
      }
      else
        Page.writeString(buf, start + offsetNameInternal, NameInternal);
    }
    // no description yet
    buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x80;
    // The two one-byte reference slots between Description and the options are left as allocated.
    // readIndex and readOwnerElement treat a decoded 0 as no reference.
    packInt(buf, start + offsetOptionsInternal, OptionsInternal);
    if (ElementName == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x20;
    else
    {
      packInt(buf, start + offsetlengthElementName, lengthElementName);
      if (bigElementName)
      {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, ElementName);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetElementName, stringId);
      }
      else
        Page.writeString(buf, start + offsetElementName, ElementName);
    }
    if (AttributeName == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x10;
    else
    {
      packInt(buf, start + offsetlengthAttributeName, lengthAttributeName);
      if (bigAttributeName)
      {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, AttributeName);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetAttributeName, stringId);
      }
      else
        Page.writeString(buf, start + offsetAttributeName, AttributeName);
    }
    if (ElementURI == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 8;
    else
    {
      packInt(buf, start + offsetlengthElementURI, lengthElementURI);
      if (bigElementURI)
      {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, ElementURI);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetElementURI, stringId);
      }
      else
        Page.writeString(buf, start + offsetElementURI, ElementURI);
    }
    if (AttributeURI == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 4;
    else
    {
      packInt(buf, start + offsetlengthAttributeURI, lengthAttributeURI);
      if (bigAttributeURI)
      {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, AttributeURI);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetAttributeURI, stringId);
      }
      else
        Page.writeString(buf, start + offsetAttributeURI, AttributeURI);
    }
    if (SerializedConfiguration == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 1;
    else
    {
      packInt(buf, start + offsetlengthSerializedConfiguration, lengthSerializedConfiguration);
      if (bigSerializedConfiguration)
      {
        long ownerId = owner.getPageid();
        long stringId = packBigString(session, ownerId, SerializedConfiguration);
        buf = page.getDataReadWrite();
        setBigStringId(buf, start + offsetSerializedConfiguration, stringId);
      }
      else
        Page.writeString(buf, start + offsetSerializedConfiguration, SerializedConfiguration);
    }
    // The last field gets no prefix. Its extent is later taken from the record end, so the bytes
    // written here must fill the record exactly to that end.
    if (AnalyzerClassName == null)
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 2;
    else if (bigAnalyzerClassName)
    {
      long ownerId = owner.getPageid();
      long stringId = packBigString(session, ownerId, AnalyzerClassName);
      buf = page.getDataReadWrite();
      setBigStringId(buf, start + offsetAnalyzerClassName, stringId);
    }
    else
      Page.writeString(buf, start + offsetAnalyzerClassName, AnalyzerClassName);
    // Returns a FullTextIndex over the newly allocated page and slot.
    return new FullTextIndex(page, slot);
  }

  /**
   * Looks up the page named by getOwnerId() and wraps its slot 0 as a DomLibraryChild. The slot of
   * this record plays no part.
   */
  @Override
  DomLibraryChild newDocumentNode()
  {
    long id_ = getOwnerId();
    Page page = getSession().getPage(id_);
    return DomLibraryChild.newDomLibraryChild(page, 0);
  }

  // fixed offsets and flags of the three-byte record header
  private static final int getFirstOffset(byte[] buf, int start)
  {
    return 0;
  }

  /**
   * Returns false for every record, so serializeFields copies header byte 0 to the stream in every
   * case.
   */
  private static boolean isFlagZero(byte[] buf, int start)
  {
    return false;
  }

  private boolean hasNameFlag()
  {
    return false;
  }

  /**
   * Byte 1 of the header holds the absence bits; a bit is set when its field is null. The bits are
   * 0x80 Description, 0x40 Name, 0x20 ElementName, 0x10 AttributeName, 8 ElementURI, 4
   * AttributeURI, 2 AnalyzerClassName and 1 SerializedConfiguration.
   */
  private static int getFlagOffset(byte[] buf, int start)
  {
    return 1;
  }

  /**
   * Returns false for every record, so each "!isNullRef && flag" guard in this class reduces to a
   * test of the flag bit alone.
   */
  private static boolean isNullRef(byte[] buf, int start)
  {
    return false;
  }

  private boolean hasPendingRef()
  {
    return false;
  }

  /**
   * Byte 2 of the header, which allocate fills with 0xFF.
   */
  private static final int getSecondOffset(byte[] buf, int start)
  {
    return 2;
  }

  /**
   * Returns false for every record, so serializeFields copies header byte 2 in every case.
   */
  private static boolean isFlagSet(byte[] buf, int start)
  {
    return false;
  }

  private boolean hasPendingBig()
  {
    return false;
  }

  /**
   * Fields start three bytes after the record start, and every skip chain begins by adding this
   * length.
   */
  private static final int getHeaderLength(byte[] buf, int start)
  {
    return 3;
  }

  /**
   * Name is the first field, so it sits directly after the header and needs no skipping. The
   * method resolves the slot and follows one forwarding hop. It returns null when bit 0x40 is set,
   * and otherwise decodes either the inline text or the big string that its 8-byte id names.
   */
  private String readName()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    // The slot's end offset is stored two bytes before its start offset. An end that is not past
    // start means the slot has no record, and that raises MinetraException 104.
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    // a forwarded record: continue at the slot it points to
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      // The target slot number is checked against the unsigned short at offset 27 of the target
      // page before that page's slot table is used.
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // Name is absent when its bit is set in header byte 1, and no bytes are skipped for it.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      assert fs < end;
      // The prefix gives the byte count. Once fs moves past the prefix, stringend is one past the
      // last text byte.
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af Name = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      // A leading zero byte with a non-zero length is read as an 8-byte big-string id, and the
      // text is fetched with unpackBigString. Otherwise the bytes up to stringend are decoded in
      // place. A stored length of 0 takes the decode path.
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then performs the unchecked read.
   */
  @Override
  String fetchName()
  {
    checkReadAuthority();
    return readName();
  }

  /**
   * Performs the same read as fetchName without the authority check.
   */
  private String readNameDirect()
  {
    return readName();
  }
  /**
   * Replaces Name in place. It first measures the old field, prefix plus payload, if the field is
   * present. A null value sets bit 0x40 and cuts out the old bytes. Any other value resizes the
   * field at its offset to fit the new prefix and payload, then writes the prefix followed by
   * either the text or a big-string id. An old big string is rewritten, deleted, or replaced to
   * match the new value.
   */
  private void writeName(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      // The forwarding target is taken writable as well, because the field is changed there and
      // not at the original slot.
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // oldlen is the number of bytes the field now occupies, and stays 0 when the field is absent.
    // fo is the offset of its length prefix, still 0 until found. wasBigString keeps the old
    // out-of-line id, or 0.
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      // For example, a five-byte inline name behind a one-byte prefix gives oldlen 6.
      oldlen = stringlengthlength + stringlength;
      //--- Type af Name = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        // A big-string payload is exactly the 8 bytes that setBigStringId wrote.
        assert stringlength == 8 : stringlength;
        // The old id is kept so that its big string can be rewritten in place, or deleted if the
        // new value is null or short enough to store inline.
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      // Clearing the bit marks the field present before its bytes exist. When the new value is
      // null the bit is set again straight away, so an absent field written with null stays absent
      // and its bytes are unchanged.
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~0x40;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x40;
      // shrinkObject removes oldlen bytes at fo, taking out both prefix and payload so that the
      // later fields move up.
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      // The out-of-line text is deleted only after the record has stopped referring to it.
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      // fo is still 0 only when the field was absent. The insertion point is then found by
      // skipping the header, and for later fields, every present field before them.
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        fo = fs;
      }
      //--- Type af Name = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      // The threshold is the same as in allocate. Above pageSize / 9 bytes the field holds an
      // 8-byte id, so len becomes 8 before the prefix width is added.
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      // The field is resized only by the difference. For example, oldlen 6 and a new 3-byte value
      // with a one-byte prefix (len 4) shrinks it by 2, while a new 9-byte value (len 10) enlarges
      // it by 4.
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        // fo is saved relative to the record start so it can be rebased onto the moved record at
        // the same distance.
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      // The prefix always holds the stored length, which is 8 for a big string.
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          // Reusing the old id leaves the 8 id bytes in the record unchanged, so only the
          // out-of-line text is rewritten.
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          // A fresh id is written at fo, which now points past the prefix. The array is fetched
          // again because packBigString works through the session.
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          // The old out-of-line text is freed before the inline bytes overwrite its id, and buf is
          // fetched again after that session call.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then performs the unchecked Name write.
   */
  @Override
  void storeName(String name)
  {
    checkWriteAuthority();
    writeName(name);
  }

  /**
   * Writes Name without an authority check. deserializeFields calls it while rebuilding a record.
   */
  private void writeNameDirect(String value)
  {
    writeName(value);
  }
  /**
   * Description follows Name, so this method skips the Name field when bit 0x40 is clear. It
   * returns null when bit 0x80 is set, and otherwise decodes exactly as readName does.
   */
  private String readDescription()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      // packedIntLen(buf, fs) reads the prefix width from the stored bytes, and unpackInt gives
      // the text length. Their sum is the whole Name field.
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af Description = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority before readDescription.
   */
  @Override
  public String getDescription()
  {
    checkReadAuthority();
    return readDescription();
  }

  private String readDescriptionDirect()
  {
    return readDescription();
  }
  /**
   * Performs the same in-place replace as writeName, for the Description under bit 0x80. Its
   * offset is found by first skipping Name when Name is present.
   */
  private void writeDescription(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af Description = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      // From this point the Description counts as present. The null branch below sets the bit
      // again.
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~0x80;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x80;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      // An absent Description is inserted right after Name, or right after the header when Name is
      // absent too.
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af Description = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then performs the Description write.
   */
  @Override
  public void setDescription(String description)
  {
    checkWriteAuthority();
    writeDescription(description);
  }

  /**
   * Writes the Description without an authority check. deserializeFields calls it.
   */
  private void writeDescriptionDirect(String value)
  {
    writeDescription(value);
  }
  private IndexBase readIndexAtZero()
  {
    return readIndex(0);
  }
  /**
   * Returns the IndexBase the record points to, or null. It skips Name and Description and decodes
   * the packed reference that follows. It then turns that reference into an absolute page-and-slot
   * and locks the target page with the given mode before wrapping it.
   */
  private IndexBase readIndex(int mode)
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    assert fs < end;
    // The reference is stored as a packed long, and a value of 0 means there is no IndexBase.
    long d = unpackLong(buf, fs);
    if (d == 0)
      return null;
    long diff = getRelDiff(d);
    // getRelDiff turns the stored value into a signed difference, which is added to this object's
    // own page-and-slot. The difference is relative to the object, not to any forwarding target.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // The target page is fetched with the caller's lock mode before the IndexBase wrapper is
    // built. loadIndexBase passes 0 and loadSerialIndexBase passes 2.
    idpage.getDataWithLock(mode);
    return IndexBase.newIndexBase(idpage, idslot);
  }

  /**
   * Checks read authority, then reads with lock mode 0.
   */
  @Override
  public IndexBase loadIndexBase()
  {
    checkReadAuthority();
    return readIndexAtZero();
  }

  /**
   * Reads the IndexBase without an authority check. addAllReferences uses it to walk references.
   */
  private IndexBase readIndexDirect()
  {
    return readIndexAtZero();
  }
  /**
   * Same as loadIndexBase except for lock mode 2 and the missing read-authority check.
   */
  @Override
  IndexBase loadSerialIndexBase()
  {
    return readIndex(2);
  }
  /**
   * Stores the IndexBase reference as a packed relative difference, with 0 for null. The field is
   * resized when the packed width of the new value differs from the old one.
   */
  private void writeIndex(IndexBase value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    int fo = fs; //varptr
    assert fo < end;
    // VarOffset in this object
    int oldlen = packedLongLen(buf, fo);
    long d;
    if (value == null)
      d = 0;
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      // A zero difference would point the object at itself. The assertion rules that out, since a
      // stored 0 is read back as null.
      assert diff != 0 : diff;
      d = getAbsDiff(diff);
    }
    // Bytes move only when the packed width changes. A nearby target may fit in fewer bytes than a
    // distant one.
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(buf, slot, fo, oldlen - len);
    else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
    {
      int relative = fo - start;
      slotpage = getPage();
      buf = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (buf[start] <= -127)
      {
        long refps;
        if (buf[start] == -128)
          refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
        else
          refps = getForwardedOid();
        slotpage = getPageFromPS(refps);
        buf = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(buf, 27) : slot;
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    // The value is written after any resize, at fo, which may have been rebased onto a moved
    // record.
    packLong(buf, fo, d);
  }

  /**
   * Checks write authority before the reference write.
   */
  @Override
  void assignIndexBase(IndexBase value)
  {
    checkWriteAuthority();
    writeIndex(value);
  }

  private void writeIndexDirect(IndexBase value)
  {
    writeIndex(value);
  }
  /**
   * Returns the owner DomLibraryChild, stored as the second packed reference right after the
   * IndexBase one. A stored 0 gives null.
   */
  private DomLibraryChild readOwnerElement()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    // The IndexBase reference is skipped by its own packed width, read from the bytes.
    fs += packedLongLen(buf, fs); //Index
    assert fs < end;
    long d = unpackLong(buf, fs);
    if (d == 0)
      return null;
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // Unlike readIndex, this method takes no lock on the target page before wrapping it.
    return DomLibraryChild.newDomLibraryChild(idpage, idslot);
  }

  /**
   * Checks read authority, then reads the owner reference.
   */
  @Override
  public DomLibraryChild getOwnerDocument()
  {
    checkReadAuthority();
    return readOwnerElement();
  }

  /**
   * Reads the owner without an authority check, for addAllReferences.
   */
  private DomLibraryChild readOwnerElementDirect()
  {
    return readOwnerElement();
  }
  /**
   * Uses the same relative encoding and resize steps as writeIndex, applied one field later, after
   * the IndexBase reference.
   */
  private void writeOwnerElement(DomLibraryChild value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    fs += packedLongLen(buf, fs); //Index
    int fo = fs; //varptr
    assert fo < end;
    // VarOffset in this object
    int oldlen = packedLongLen(buf, fo);
    long d;
    if (value == null)
      d = 0;
    else
    {
      long diff = value.getPageAndSlot() - getPageAndSlot();
      assert diff != 0 : diff;
      d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen)
      shrinkObject(buf, slot, fo, oldlen - len);
    else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
    {
      int relative = fo - start;
      slotpage = getPage();
      buf = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (buf[start] <= -127)
      {
        long refps;
        if (buf[start] == -128)
          refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
        else
          refps = getForwardedOid();
        slotpage = getPageFromPS(refps);
        buf = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(buf, 27) : slot;
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(buf, fo, d);
  }

  /**
   * Checks write authority, then stores the owner reference.
   */
  @Override
  void attach(DomLibraryChild element)
  {
    checkWriteAuthority();
    writeOwnerElement(element);
  }

  private void writeOwnerElementDirect(DomLibraryChild value)
  {
    writeOwnerElement(value);
  }
  /**
   * Options sit after the two references, and the packed int is returned as stored.
   */
  private int readNumber()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    fs += packedLongLen(buf, fs); //Index
    fs += packedLongLen(buf, fs); //Element
    assert fs < end;
    return unpackInt(buf, fs);
  }

  /**
   * Checks read authority, then returns the stored options value.
   */
  @Override
  int getRawOptions()
  {
    checkReadAuthority();
    return readNumber();
  }

  private int readNumberDirect()
  {
    return readNumber();
  }
  /**
   * Replaces the options value. The field is resized when the new value's packed width differs
   * from the old one.
   */
  private void writeNumber(int value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    fs += packedLongLen(buf, fs); //Index
    fs += packedLongLen(buf, fs); //Element
    int fo = fs; //varptr
    assert fo < end;
    // VarOffset in this object
    int oldlen = packedIntLen(buf, fo);
    int len = packedIntLen(value);
    if (len < oldlen)
      shrinkObject(buf, slot, fo, oldlen - len);
    else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
    {
      int relative = fo - start;
      slotpage = getPage();
      buf = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      if (end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      if (buf[start] <= -127)
      {
        long refps;
        if (buf[start] == -128)
          refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
        else
          refps = getForwardedOid();
        slotpage = getPageFromPS(refps);
        buf = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(buf, 27) : slot;
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packInt(buf, fo, value);
  }

  /**
   * Checks write authority, then writes the options.
   */
  @Override
  void setRawOptions(int rawOptions)
  {
    checkWriteAuthority();
    writeNumber(rawOptions);
  }

  /**
   * Writes the options without an authority check. deserializeFields calls it.
   */
  private void writeNumberDirect(int value)
  {
    writeNumber(value);
  }
  /**
   * ElementName follows the options. The method returns null under bit 0x20. Otherwise it skips
   * Name, Description, both references and the options, then decodes as readName does.
   */
  private String readElementName()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // The absence test comes before any skipping, so an absent field costs no walk through the
    // record.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af ElementName = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then reads ElementName.
   */
  @Override
  public String getElementName()
  {
    checkReadAuthority();
    return readElementName();
  }

  private String readElementNameDirect()
  {
    return readElementName();
  }
  /**
   * Performs the same in-place replace as writeName, for ElementName under bit 0x20. The skip
   * chain reaches past the options to find it.
   */
  private void writeElementName(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af ElementName = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~0x20;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x20;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        fo = fs;
      }
      //--- Type af ElementName = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then writes ElementName.
   */
  private void setElementName(String value)
  {
    checkWriteAuthority();
    writeElementName(value);
  }

  /**
   * Writes ElementName without an authority check. deserializeFields calls it.
   */
  private void writeElementNameDirect(String value)
  {
    writeElementName(value);
  }
  /**
   * AttributeName follows ElementName, so the skip chain adds an ElementName step when bit 0x20 is
   * clear. The method returns null when bit 0x10 is set.
   */
  private String readAttributeName()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // AttributeName is absent when bit 0x10 is set.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      // ElementName is stepped over only when present, using its stored prefix width and length.
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af AttributeName = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then reads AttributeName.
   */
  @Override
  public String getAttributeName()
  {
    checkReadAuthority();
    return readAttributeName();
  }

  private String readAttributeNameDirect()
  {
    return readAttributeName();
  }
  /**
   * Performs the same in-place replace as writeName, for AttributeName under bit 0x10. Its
   * position depends on whether ElementName is present.
   */
  private void writeAttributeName(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af AttributeName = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~0x10;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 0x10;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af AttributeName = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then writes AttributeName.
   */
  private void setAttributeName(String value)
  {
    checkWriteAuthority();
    writeAttributeName(value);
  }

  /**
   * Writes AttributeName without an authority check. deserializeFields calls it.
   */
  private void writeAttributeNameDirect(String value)
  {
    writeAttributeName(value);
  }
  /**
   * ElementURI follows AttributeName and is marked absent by bit 8. The chain skips each present
   * earlier string by its own bit.
   */
  private String readElementURI()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // ElementURI is absent when bit 8 is set.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af ElementURI = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then reads ElementURI.
   */
  @Override
  public String getElementURI()
  {
    checkReadAuthority();
    return readElementURI();
  }

  private String readElementURIDirect()
  {
    return readElementURI();
  }
  /**
   * Performs the same in-place replace as writeName, for ElementURI under bit 8.
   */
  private void writeElementURI(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af ElementURI = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~8;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 8;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af ElementURI = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then writes ElementURI.
   */
  private void setElementURI(String value)
  {
    checkWriteAuthority();
    writeElementURI(value);
  }

  /**
   * Writes ElementURI without an authority check. deserializeFields calls it.
   */
  private void writeElementURIDirect(String value)
  {
    writeElementURI(value);
  }
  /**
   * AttributeURI follows ElementURI and is marked absent by bit 4. Its skip chain also passes over
   * ElementURI when bit 8 is clear.
   */
  private String readAttributeURI()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // AttributeURI is absent when bit 4 is set.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af AttributeURI = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then reads AttributeURI.
   */
  @Override
  public String getAttributeURI()
  {
    checkReadAuthority();
    return readAttributeURI();
  }

  private String readAttributeURIDirect()
  {
    return readAttributeURI();
  }
  /**
   * Performs the same in-place replace as writeName, for AttributeURI under bit 4.
   */
  private void writeAttributeURI(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af AttributeURI = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~4;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 4;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af AttributeURI = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority, then writes AttributeURI.
   */
  private void setAttributeURI(String value)
  {
    checkWriteAuthority();
    writeAttributeURI(value);
  }

  /**
   * Writes AttributeURI without an authority check. deserializeFields calls it.
   */
  private void writeAttributeURIDirect(String value)
  {
    writeAttributeURI(value);
  }
  /**
   * SerializedConfiguration comes after AttributeURI and is marked absent by bit 1. Its skip chain
   * therefore ends with the AttributeURI step under bit 4.
   */
  private String loadSerializedConfiguration()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // Bit 1, not bit 2, marks this field absent.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      //--- Type af SerializedConfiguration = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Package-private getter that performs the read-authority check.
   */
  String getSerializedConfiguration()
  {
    checkReadAuthority();
    return loadSerializedConfiguration();
  }

  private String readSerializedConfiguration()
  {
    return loadSerializedConfiguration();
  }
  /**
   * Checks write authority before the store.
   */
  private void storeSerializedConfiguration(String configuration)
  {
    checkWriteAuthority();
    storeSerializedConfigurationUnchecked(configuration);
  }

  /**
   * Stores the configuration with no authority check. deserializeFields calls it.
   */
  private void setSerializedConfiguration(String value)
  {
    storeSerializedConfigurationUnchecked(value);
  }

  /**
   * Performs the same in-place replace as writeName for SerializedConfiguration under bit 1. The
   * prefix and big-string handling are the same.
   */
  private void storeSerializedConfigurationUnchecked(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    // When present, the field's offset is reached by skipping every prefixed string before it as
    // well as the references and options.
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(buf, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      //--- Type af SerializedConfiguration = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~1;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 1;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af SerializedConfiguration = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      packInt(buf, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }
  /**
   * Reads the last field of the record, AnalyzerClassName, which is absent when bit 2 is set. The
   * skip chain passes over every earlier field, including SerializedConfiguration under bit 1. The
   * decode uses the record end as stringend, so no prefix is read.
   */
  private String readAnalyzerClassName()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    if (IndexDefinition.isNullRef(buf, start))
      return null;
    // Bit 2 marks AnalyzerClassName absent.
    if ((buf[start + IndexDefinition.getFlagOffset(buf, start)] & 2) != 0)
      return null;
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      // the last field has no length prefix and runs to the end of the record
      int stringend = end;
      //--- Type af AnalyzerClassName = Utf8Lob    
      assert fs <= end;
      assert stringend <= end;
      // A big analyzer class name leaves exactly 8 bytes between fs and end, and the first of them
      // is 0.
      if (buf[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(buf, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
        return Page.decodeString(buf, fs, stringend);
    }
  }
  /**
   * Checks read authority, then reads AnalyzerClassName.
   */
  @Override
  public String getAnalyzerClassName()
  {
    checkReadAuthority();
    return readAnalyzerClassName();
  }

  private String readAnalyzerClassNameDirect()
  {
    return readAnalyzerClassName();
  }
  /**
   * Replaces the last field with no authority check. Its old size is end minus its offset, and its
   * new size is the encoded text length or 8. Since there is no prefix to write, the resize alone
   * fixes where the record ends.
   */
  private void storeAnalyzerClassName(String value)
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int oldlen = 0;
    int fo = 0; //varptr
    long wasBigString = 0;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 2) == 0)
    {
      int fs = start;
      fs += IndexDefinition.getHeaderLength(buf, start);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fs += packedLongLen(buf, fs); //Index
      fs += packedLongLen(buf, fs); //Element
      fs += packedIntLen(buf, fs); //Options
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
        fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
      fo = fs;
      // Without a prefix, the old size is whatever lies between the field start and the record
      // end.
      int stringlength = end - fo;
      int stringstart = fo;
      oldlen = stringlength;
      //--- Type af AnalyzerClassName = Utf8Lob    
      assert stringlength >= 0;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(buf, stringstart);
      }
    }
    else
    {
      if (hasPendingRef())
      {
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
      }
      buf[start + IndexDefinition.getFlagOffset(buf, start)] &= ~2;
    }
    if (value == null)
    {
      buf[start + IndexDefinition.getFlagOffset(buf, start)] |= 2;
      if (oldlen != 0)
        shrinkObject(buf, slot, fo, oldlen);
      if (wasBigString != 0)
        deleteBigString(getSession(), getOwnerId(), wasBigString);
    }
    else
    {
      if (fo == 0)
      {
        int fs = start;
        fs += IndexDefinition.getHeaderLength(buf, start);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fs += packedLongLen(buf, fs); //Index
        fs += packedLongLen(buf, fs); //Element
        fs += packedIntLen(buf, fs); //Options
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
          fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
        fo = fs;
      }
      //--- Type af AnalyzerClassName = Utf8Lob    
      int len = Page.encodedLength(value);
      boolean bigString = false;
      if (len > getPageSize() / 9)
      {
        bigString = true;
        len = 8;
      }
      // No prefix bytes are counted. For example, replacing a 10-byte class name with a 6-byte one
      // shrinks the record by exactly 4.
      if (len < oldlen)
        shrinkObject(buf, slot, fo, oldlen - len);
      else if (len > oldlen && enlarge(buf, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        buf = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(buf, slot);
        start = Page.readUnsignedShort(buf, offset);
        end = Page.readUnsignedShort(buf, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (buf[start] <= -127)
        {
          long refps;
          if (buf[start] == -128)
            refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
          else
            refps = getForwardedOid();
          slotpage = getPageFromPS(refps);
          buf = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(buf, 27) : slot;
          offset = getOffset(buf, slot);
          start = Page.readUnsignedShort(buf, offset);
          end = Page.readUnsignedShort(buf, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      if (bigString)
      {
        if (wasBigString != 0)
        {
          repackBigString(getSession(), getOwnerId(), wasBigString, value);
        }
        else
        {
          long stringId = packBigString(getSession(), getOwnerId(), value);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          buf = slotpage.getDataReadWrite();
        }
        Page.writeString(buf, fo, value);
      }
    }
  }

  /**
   * Checks write authority before storing the analyzer class name.
   */
  void setAnalyzerClassName(String analyzerClassName)
  {
    checkWriteAuthority();
    storeAnalyzerClassName(analyzerClassName);
  }

  /**
   * Stores the analyzer class name without an authority check. deserializeFields calls it.
   */
  private void storeAnalyzerClassNameUnchecked(String analyzerClassName)
  {
    storeAnalyzerClassName(analyzerClassName);
  }

  /**
   * Deletes every out-of-line string the record refers to, walking the fields in record order. For
   * each present string it reads the prefix, deletes the big string when the payload is an 8-byte
   * id, then skips the field. The record is only read here, so the ids stay in its bytes after
   * their strings are gone.
   */
  @Override
  protected void deleteAnyBigStrings()
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += IndexDefinition.getHeaderLength(buf, start);
    // Each string is first inspected and then skipped by a separately guarded step, so fs stays at
    // the field start while the field is examined.
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
    {
      //--- Type af Name = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
    {
      //--- Type af Description = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    // The references and options hold no big strings and are only stepped over by their packed
    // widths.
    fs += packedLongLen(buf, fs); //Index
    fs += packedLongLen(buf, fs); //Element
    fs += packedIntLen(buf, fs); //Options
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
    {
      //--- Type af ElementName = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
    {
      //--- Type af AttributeName = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
    {
      //--- Type af ElementURI = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
    {
      //--- Type af AttributeURI = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
    {
      //--- Type af SerializedConfiguration = Utf8Lob    
      int stringstart = fs;
      assert fs < end;
      int stringlength = unpackInt(buf, fs);
      stringstart += packedIntLen(stringlength);
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
      fs += packedIntLen(buf, fs) + unpackInt(buf, fs);
    // The final string's size is taken as end minus its start, as in readAnalyzerClassName.
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 2) == 0)
    {
      //--- Type af AnalyzerClassName = Utf8Lob    
      int stringstart = fs;
      int stringlength = end - stringstart;
      assert stringstart <= end;
      if (buf[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        long stringId = getBigStringId(buf, stringstart);
        deleteBigString(getSession(), getOwnerId(), stringId);
      }
    }
  }
  /**
   * Builds a wrapper over the same record as seen through another session. The original page is
   * flushed before that session fetches the same page id, and the same slot is then wrapped.
   */
  public FullTextIndex cloneFor(Session session)
  {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return (create(clonePage, getSlot()));
  }

  /**
   * Writes the record to the stream: the three header bytes, the present Name and Description, the
   * raw packed options, then the remaining present strings in record order. The two references are
   * stepped over and not written. Big strings are expanded through serializeBigString instead of
   * being written as ids.
   */
  @Override
  protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
          throws IOException
  {
    Page slotpage = getPage();
    byte[] buf = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset);
    int end = Page.readUnsignedShort(buf, offset - 2);
    if (end <= start)
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    if (buf[start] <= -127)
    {
      long refps;
      if (buf[start] == -128)
        refps = getPageAndSlot() + getRelDiff(unpackLong(buf, start + 1));
      else
        refps = getForwardedOid();
      slotpage = getPageFromPS(refps);
      buf = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(buf, 27) : slot;
      offset = getOffset(buf, slot);
      start = Page.readUnsignedShort(buf, offset);
      end = Page.readUnsignedShort(buf, offset - 2);
      assert end > start;
    }
    // start of content
    int fs = start;
    // isFlagZero is false for every record, so header byte 0 is always copied. The next two guards
    // likewise always copy bytes 1 and 2.
    if (!IndexDefinition.isFlagZero(buf, start))
    {
      int value = (buf[fs]);
      serializer.writeByte((byte) value);
      fs += 1;
    }
    if (!IndexDefinition.isNullRef(buf, start))
    {
      int value = (buf[fs]);
      serializer.writeByte((byte) value);
      fs += 1;
    }
    if (!IndexDefinition.isFlagSet(buf, start))
    {
      int value = (buf[fs]);
      serializer.writeByte((byte) value);
      fs += 1;
    }
    // Present strings are copied in record order. Each is guarded by its own absence bit, so the
    // receiver can tell from the header which values follow.
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x40) == 0)
    {
      assert fs < end;
      int len = unpackInt(buf, fs);
      fs += packedIntLen(len);
      assert fs <= end;
      // A big string goes to the stream as its text, so the receiving side never sees the id.
      if (buf[fs] == 0 && len > 0)
      {
        assert len == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        // Inline text is copied as its stored UTF-8 bytes, with its length as read from the
        // prefix.
        serializer.writeUtf8Bytes(buf, fs, len);
      }
      fs += len;
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x80) == 0)
    {
      assert fs < end;
      int len = unpackInt(buf, fs);
      fs += packedIntLen(len);
      assert fs <= end;
      if (buf[fs] == 0 && len > 0)
      {
        assert len == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len);
      }
      fs += len;
    }
    // The two references are decoded only to learn their widths. Their values are not part of the
    // stream.
    long d = unpackLong(buf, fs);
    fs += packedLongLen(d);
    long d1 = unpackLong(buf, fs);
    fs += packedLongLen(d1);
    assert fs < end;
    // The options go out as their packed bytes, with the width taken from the buffer.
    int len = packedIntLen(buf, fs);
    serializer.writeRawBytes(buf, fs, len);
    fs += len;
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x20) == 0)
    {
      assert fs < end;
      int len1 = unpackInt(buf, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
      fs += len1;
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 0x10) == 0)
    {
      assert fs < end;
      int len1 = unpackInt(buf, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
      fs += len1;
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 8) == 0)
    {
      assert fs < end;
      int len1 = unpackInt(buf, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
      fs += len1;
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 4) == 0)
    {
      assert fs < end;
      int len1 = unpackInt(buf, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
      fs += len1;
    }
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 1) == 0)
    {
      assert fs < end;
      int len1 = unpackInt(buf, fs);
      fs += packedIntLen(len1);
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
      fs += len1;
    }
    // The final string is copied from fs to the record end.
    if (!IndexDefinition.isNullRef(buf, start) && (buf[start + IndexDefinition.getFlagOffset(buf, start)] & 2) == 0)
    {
      int len1 = end - fs;
      assert fs <= end;
      if (buf[fs] == 0 && len1 > 0)
      {
        assert len1 == 8;
        long stringId = getBigStringId(buf, fs);
        serializeBigString(serializer, getSession(), stringId);
      }
      else
      {
        serializer.writeUtf8Bytes(buf, fs, len1);
      }
    }
    // serializePostProcess runs after all fields, and the incoming frame is returned unchanged.
    serializePostProcess(serializer);
    return (stack);
  }

  /**
   * Rebuilds a record from the stream that serializeFields produces. It reads the three header
   * bytes, allocates a minimal record on the current owner's page, and copies the header in. It
   * then binds this object to the new slot and stores each present field through the unchecked
   * writers, in stream order.
   */
  @Override
  protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
          throws IOException
  {
    // bytepos maps header positions to indexes in flags. The mapping is the identity here, so
    // flags[bytepos[1]] is the absence byte.
    byte[] flags = new byte[3];
    int bytepos[] = new int[3];
    byte b = deserializer.readByte();
    bytepos[0] = 0;
    flags[0] = b;
    byte b1 = deserializer.readByte();
    bytepos[1] = 1;
    flags[1] = b1;
    byte b2 = deserializer.readByte();
    bytepos[2] = 2;
    flags[2] = b2;
    Session session = deserializer.getSession();
    // minimal record size for the present fields; the setters below enlarge it
    int len = 3;
    // One byte is counted per present prefixed string. For example, a stream with only Name and
    // Description present gives 3 + 1 + 1 + 3 = 8 bytes before allocation.
    if ((flags[bytepos[1]] & 0x40) == 0)
    {
      len += 1;
    }
    if ((flags[bytepos[1]] & 0x80) == 0)
    {
      len += 1;
    }
    // These three bytes cover the IndexBase reference, the owner reference and the options.
    len += 1;
    len += 1;
    len += 1;
    if ((flags[bytepos[1]] & 0x20) == 0)
    {
      len += 1;
    }
    if ((flags[bytepos[1]] & 0x10) == 0)
    {
      len += 1;
    }
    if ((flags[bytepos[1]] & 8) == 0)
    {
      len += 1;
    }
    if ((flags[bytepos[1]] & 4) == 0)
    {
      len += 1;
    }
    // AnalyzerClassName gets no byte here, because its writer measures the field from the record
    // end and inserts its bytes there.
    if ((flags[bytepos[1]] & 1) == 0)
    {
      len += 1;
    }
    // The new record goes on the page of the object the deserializer is currently filling, in the
    // same way that allocate uses the owner's page.
    StoredObject owner = deserializer.currentOwner();
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] buf = page.getDataReadWrite();
    int offset0 = getOffset(buf, slot);
    int start = Page.readUnsignedShort(buf, offset0);
    // The header is copied before any field is written, so every writer sees which fields are
    // present and skips them correctly.
    for (int i = 0; i < 3; i++)
      buf[start + i] = flags[i];
    // setPageAndSlot binds this object to the new slot. The Direct writers find the record only
    // through getPage and getSlot.
    setPageAndSlot(page, slot);
    // Fields are read in the order serializeFields wrote them. Reordering these blocks would pair
    // stream values with the wrong fields.
    if ((flags[bytepos[1]] & 0x40) == 0)
    {
      String value = deserializer.readString();
      writeNameDirect(value);
    }
    if ((flags[bytepos[1]] & 0x80) == 0)
    {
      String value = deserializer.readString();
      writeDescriptionDirect(value);
    }
    // Options are always present, so an int is read unconditionally between Description and
    // ElementName.
    int value = deserializer.readInt();
    writeNumberDirect(value);
    if ((flags[bytepos[1]] & 0x20) == 0)
    {
      String value1 = deserializer.readString();
      writeElementNameDirect(value1);
    }
    if ((flags[bytepos[1]] & 0x10) == 0)
    {
      String value1 = deserializer.readString();
      writeAttributeNameDirect(value1);
    }
    if ((flags[bytepos[1]] & 8) == 0)
    {
      String value1 = deserializer.readString();
      writeElementURIDirect(value1);
    }
    if ((flags[bytepos[1]] & 4) == 0)
    {
      String value1 = deserializer.readString();
      writeAttributeURIDirect(value1);
    }
    if ((flags[bytepos[1]] & 1) == 0)
    {
      String value1 = deserializer.readString();
      setSerializedConfiguration(value1);
    }
    if ((flags[bytepos[1]] & 2) == 0)
    {
      String value1 = deserializer.readString();
      storeAnalyzerClassNameUnchecked(value1);
    }
    deserializePostProcess(deserializer);
    return (stack);
  }

  /**
   * Adds the IndexBase and the owner element this record points to, reading both without authority
   * checks. It then lets addNonXodObjectReferences add the rest. When a stored reference is 0,
   * addReference receives null.
   */
  @Override
  public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
  {
    IndexBase object = readIndexDirect();
    addReference(seen, objectsToProcess, object);
    DomLibraryChild object1 = readOwnerElementDirect();
    addReference(seen, objectsToProcess, object1);
    addNonXodObjectReferences(seen, objectsToProcess);
  }

  /**
   * Both clone entry points return cloneFor, which wraps the same page id and slot in the given
   * session.
   */
  @Override
  public ValueIndex cloneTo(Session session)
  {
    return cloneFor(session);
  }

  /**
   * Gives the same result as cloneTo, typed as a StoredObject.
   */
  @Override
  public StoredObject cloneObjectTo(Session session)
  {
    return cloneFor(session);
  }

}
