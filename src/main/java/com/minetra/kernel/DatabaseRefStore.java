/*
 * Stores a database reference as one slot record on an owner page, and serializes it to and from a
 * stream. The record holds two flag bytes, then a length-prefixed name and a packed relative
 * reference to a DomLibrary. Next comes a temporary-data-segment string, present only while bit
 * 0x40 of the first flag byte is clear, and last a packed relative reference to a DomDocument.
 * Every accessor first finds the record, following a forwarding marker if present, then walks the
 * fields in that fixed order to reach its own. Setters resize the record in place and find it
 * again if enlarging moved it, and serialization and deserialization walk the same order through
 * chained continuation frames.
 */
package com.minetra.kernel;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The public and package accessors check read or write authority before delegating; the
 * Unprotected variants skip those checks and are what deserialization and reference walking call.
 */
abstract class DatabaseRefStore extends StoredObject {
   DatabaseRefStore(Page page, int slot) {
      super( page, slot );
   }

   public static DatabaseImpl newDatabaseRef( Page page, int slot ) {
      return new DatabaseImpl( page, slot );
   }

   /**
    * The type argument is ignored; the result is the same as the two-argument overload.
    */
   public static DatabaseImpl newDatabaseRef( Page page, int slot, int type ) {
      return new DatabaseImpl( page, slot );
   }

   /**
    * Allocates a fresh owner page in the segment, sizes slot 0 for an empty record and sets its
    * flag bytes.
    */
   public static DatabaseImpl createDatabaseRef( SegmentBase segment, boolean temporary ) {
      Session session = segment.getSession();
	  
      // Sizing starts with the two flag bytes and adds one byte each for name, root library and
      // user doc, ending at 5. The temporary-data-segment offset shares its value with the
      // user-doc offset because that field starts absent and takes no byte.
      int len = 2;
      final int offsetNameInternal = len++;
      final int offsetRootLibrary = len++;
      final int offsetTemporaryDataSegment = len;
      final int offsetUserDoc = len++;

      // Temporary databases get page type 1 and others type 3; deserialization always asks for
      // type 3.
      int pagetype = temporary ? 1 : 3;
      Page page = session.getFreePage( segment, pagetype );
      final int slot = 0;
      // The record is always placed in slot 0 of the new owner page.
      byte[] data = initializeOwnerPage( page, len, OWNERTYPE_DATABASEREF );

      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      // The two flag bytes get fixed starting values before the absence bit is added.
      data[start] = 31;
      data[start + 1] = (byte)-1;
      // Flag 0x40 marks the temporaryDataSegment field as absent
      data[start] |= 0x40;

      return newDatabaseRef( page, slot );
   }

   /**
    * Reads the name. A small string is decoded straight from the record, and a large one is loaded
    * through its stored big-string id.
    */
   private String getNameInternalPrivate() {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      // A slot whose end does not lie past its start holds no record, so the object is reported
      // dead rather than read.
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      // A first byte of -128 or -127 marks a forwarded record. After -128 comes a packed distance
      // from this object's page-and-slot to the real record, and for -127 the target comes from
      // getForwardedOid(). In both cases page, slot, start and end are re-read at the target, so
      // the field walk below sees the real bytes.
      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int fs = start;

      // Skips the two flag bytes; the name is always the first field after them.
      fs += 2;
      assert fs < end;
      // The name is a packed int length followed by that many bytes, so the string starts after
      // the length's own encoded size.
      int stringlength = unpackInt( data, fs );
      fs += packedIntLen( stringlength );
      int stringend = fs + stringlength;
      assert fs <= end;
      assert stringend <= end;

      // A zero first byte together with a nonzero length is read as an 8-byte big-string id rather
      // than text. An empty name has length 0 and falls to the decode branch.
      if ( data[fs] == 0 && stringend > fs ) {
         assert stringend - fs == 8;
         long stringId = getBigStringId( data, fs );
         return unpackBigString( getSession(), stringId );
      } else {
         return Page.decodeString( data, fs, stringend );
      }
   }

   private String getNameInternal() {
      checkReadAuthority();
      return getNameInternalPrivate();
   }

   private String getNameInternalUnprotected() {
      return getNameInternalPrivate();
   }

   /**
    * Rewrites the name in place: it measures the old field, resizes the record by the difference
    * and writes the new length and either inline text or a big-string id. Any old big string is
    * reused, replaced or deleted as needed.
    */
   private void setNameInternalPrivate( String value ) {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      // oldlen covers both the length prefix and the stored bytes, so it is the full field size to
      // compare with the new one.
      int oldlen = 0;
      int fo = 0;
      long wasBigString = 0;

      {
         int fs = start;

         fs += 2;

         fo = fs;
         assert fo < end;
         int stringlength = unpackInt( data, fo );
         int stringlengthlength = packedIntLen( stringlength );
         int stringstart = fo + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert stringlength >= 0;
         assert stringstart <= end;

         // Remembers an existing big-string id so it can be overwritten or deleted instead of left
         // behind.
         if ( data[stringstart] == 0 && stringlength > 0 ) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId( data, stringstart );
         }
      }

      boolean bigString = false;

      // BigString evaluation
      int len = Page.encodedLength( value );

      // Strings longer than a third of a page go out of line and keep only an 8-byte id here. If
      // getPageSize() returned 4096, the limit would be 1365 encoded bytes, so a 2000-byte name
      // would take 8 bytes plus its length prefix.
      if ( len > getPageSize() / 3 ) {
         bigString = true;
         len = 8;
      }

      int stringlength = len;
      int stringlengthlength = packedIntLen( stringlength );
      len += stringlengthlength;

      // Only the difference in field size is removed or inserted at the field's position; nothing
      // changes when the sizes match.
      if ( len < oldlen ) {
         shrinkObject( data, slot, fo, oldlen - len );
      } else if ( len > oldlen ) {
         // When enlarge returns true, the record is found again from scratch, because the old
         // page, slot and offsets can no longer be relied on.
         if ( enlarge( data, slot, fo, len - oldlen ) ) {
            // The field's distance from the record start is kept so fo can be rebuilt on the new
            // location.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if ( end <= start ) {
               throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
            }

            if ( data[start] <= -127 ) {
               long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
                     data,
                     start + 1 ) ) : getForwardedOid();
               slotpage = getPageFromPS( refps );
               data = slotpage.getDataReadWrite();
               slot = getSlotFromPS( refps );
               assert slot < Page.readUnsignedShort( data, 27 ) : slot;
               offset = getOffset( data, slot );
               start = Page.readUnsignedShort( data, offset );
               end = Page.readUnsignedShort( data, offset - 2 );
               assert end > start;
            }

            fo = start + relative;
         }
      }

      // The length is written first and the content after it, matching the layout the readers
      // expect.
      packInt( data, fo, stringlength );
      fo += stringlengthlength;

      if ( bigString ) {
         // Reusing the old id means the 8 id bytes already in the record stay valid, since the
         // field size did not change.
         if ( wasBigString != 0 ) {
            repackBigString( getSession(), getOwnerId(), wasBigString, value );
         } else {
            long stringId = packBigString( getSession(), getOwnerId(), value );
            // The new id is written into the writable page buffer right after the length prefix.
            setBigStringId( slotpage.getDataReadWrite(), fo, stringId );
         }
      } else {
         // A formerly large name that now fits inline has its out-of-line copy deleted. The
         // writable buffer is fetched again after that call before the text is written.
         if ( wasBigString != 0 ) {
            deleteBigString( getSession(), getOwnerId(), wasBigString );
            data = slotpage.getDataReadWrite();
         }

         Page.writeString( data, fo, value );
      }
   }

   private void setNameInternal( String value ) {
      checkWriteAuthority();
      setNameInternalPrivate( value );
   }

   private void setNameInternalUnprotected( String value ) {
      setNameInternalPrivate( value );
   }

   /**
    * Reads the root library reference: it skips the flags and the whole name field, then decodes a
    * packed long. Zero means no library.
    */
   private DomLibrary getRootLibraryPrivate() {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int fs = start;

      fs += 2;
      // Skips the name by adding the size of its length prefix to the length itself, which works
      // for both inline and big-string names.
      fs += packedIntLen( data, fs ) + unpackInt( data, fs );
      assert fs < end;
      long d = unpackLong( data, fs );

      if ( d == 0 ) {
         return null;
      }

      {
         // A nonzero value is a signed distance between page-and-slot ids, so the target is found
         // relative to this object. The same library therefore resolves correctly wherever the
         // pair sits.
         long diff = getRelDiff( d );
         long id = getPageAndSlot() + diff;
         Page idpage = getPageFromPS( id );
         int idslot = getSlotFromPS( id );
         return DomLibrary.newDomLibrary( idpage, idslot );
      }
   }

   DomLibrary getRootLibrary() {
      checkReadAuthority();
      return getRootLibraryPrivate();
   }

   private DomLibrary getRootLibraryUnprotected() {
      return getRootLibraryPrivate();
   }

   /**
    * Stores a root library reference as a packed relative distance, resizing the record when the
    * packed size changes.
    */
   private void setRootLibraryPrivate( DomLibrary value ) {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;

      {
         int fs = start;

         fs += 2;
         fs += packedIntLen( data, fs ) + unpackInt( data, fs );
         fo = fs;
         assert fo < end;
         // The old size is taken from the stored packed long itself, since packed longs vary in
         // width.
         oldlen = packedLongLen( data, fo );
      }

      long d;

      // Null is stored as 0, which is why a real reference must never produce a zero distance.
      if ( value == null ) {
         d = 0;
      } else {
         // The distance is the target's page-and-slot minus this object's. An object cannot refer
         // to itself, because the result would collide with the null marker.
         long diff = value.getPageAndSlot() - getPageAndSlot();
         assert diff != 0 : diff;
         d = getAbsDiff( diff );
      }

      int len = packedLongLen( d );

      if ( len < oldlen ) {
         shrinkObject( data, slot, fo, oldlen - len );
      } else if ( len > oldlen ) {
         if ( enlarge( data, slot, fo, len - oldlen ) ) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if ( end <= start ) {
               throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
            }

            if ( data[start] <= -127 ) {
               long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
                     data,
                     start + 1 ) ) : getForwardedOid();
               slotpage = getPageFromPS( refps );
               data = slotpage.getDataReadWrite();
               slot = getSlotFromPS( refps );
               assert slot < Page.readUnsignedShort( data, 27 ) : slot;
               offset = getOffset( data, slot );
               start = Page.readUnsignedShort( data, offset );
               end = Page.readUnsignedShort( data, offset - 2 );
               assert end > start;
            }

            fo = start + relative;
         }
      }

      // The value is written only after any resize, at the possibly relocated field position.
      packLong( data, fo, d );
   }

   void setRootLibrary( DomLibrary value ) {
      checkWriteAuthority();
      setRootLibraryPrivate( value );
   }

   private void setRootLibraryUnprotected( DomLibrary value ) {
      setRootLibraryPrivate( value );
   }

   /**
    * Reads the optional temporary data segment. It returns null when the absence bit is set;
    * otherwise it skips the name and root library and decodes the string like the name.
    */
   private String getTemporaryDataSegmentPrivate() {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      {
         // Field absent: flag 0x40 is set
         if ( (data[start] & 0x40) != 0 ) {
            return null;
         }
      }

      int fs = start;

      fs += 2;
      fs += packedIntLen( data, fs ) + unpackInt( data, fs );
      // The root library field is skipped by the encoded width of its packed long.
      fs += packedLongLen( data, fs );
      assert fs < end;
      int stringlength = unpackInt( data, fs );
      fs += packedIntLen( stringlength );
      int stringend = fs + stringlength;
      assert fs <= end;
      assert stringend <= end;

      if ( data[fs] == 0 && stringend > fs ) {
         assert stringend - fs == 8;
         long stringId = getBigStringId( data, fs );
         return unpackBigString( getSession(), stringId );
      } else {
         return Page.decodeString( data, fs, stringend );
      }
   }

   public String getTemporaryDataSegment() {
      checkReadAuthority();
      return getTemporaryDataSegmentPrivate();
   }

   private String getTemporaryDataSegmentUnprotected() {
      return getTemporaryDataSegmentPrivate();
   }

   /**
    * Sets or clears the optional temporary data segment, adding or removing the field's bytes and
    * keeping the absence bit in step.
    */
   private void setTemporaryDataSegmentPrivate( String value ) {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;
      long wasBigString = 0;

      // If the field is absent, the bit is cleared and oldlen and fo stay 0, so a later non-null
      // write inserts the whole field. A null write sets the bit again with nothing to remove.
      if ( (data[start] & 0x40) != 0 ) {
         data[start] &= ~0x40;
      } else {
         int fs = start;

         fs += 2;
         fs += packedIntLen( data, fs ) + unpackInt( data, fs );
         fs += packedLongLen( data, fs );
         fo = fs;
         assert fo < end;
         int stringlength = unpackInt( data, fo );
         int stringlengthlength = packedIntLen( stringlength );
         int stringstart = fo + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert stringlength >= 0;
         assert stringstart <= end;

         if ( data[stringstart] == 0 && stringlength > 0 ) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId( data, stringstart );
         }
      }

      // Setting null removes every byte of the existing field; an absent field has oldlen 0 and
      // nothing is shrunk.
      if ( value == null ) {
         // Mark the field as absent and drop its storage
         data[start] |= 0x40;

         if ( oldlen != 0 ) {
            shrinkObject( data, slot, fo, oldlen );
         }
      } else {
         // fo is still 0 only when the field was absent, so its insertion point is computed here,
         // right after the root library field.
         if ( fo == 0 ) {
            int fs = start;

            fs += 2;
            fs += packedIntLen( data, fs ) + unpackInt( data, fs );
            fs += packedLongLen( data, fs );
            fo = fs;
         }

         boolean bigString = false;

         // BigString evaluation
         int len = Page.encodedLength( value );

         if ( len > getPageSize() / 3 ) {
            bigString = true;
            len = 8;
         }

         int stringlength = len;
         int stringlengthlength = packedIntLen( stringlength );
         len += stringlengthlength;

         // Going from absent to present has oldlen 0, so enlarge inserts the full length-prefixed
         // field.
         if ( len < oldlen ) {
            shrinkObject( data, slot, fo, oldlen - len );
         } else if ( len > oldlen ) {
            if ( enlarge( data, slot, fo, len - oldlen ) ) {
               int relative = fo - start;
               slotpage = getPage();
               data = slotpage.getDataReadWrite();
               slot = getSlot();
               offset = getOffset( data, slot );
               start = Page.readUnsignedShort( data, offset );
               end = Page.readUnsignedShort( data, offset - 2 );

               if ( end <= start ) {
                  throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
               }

               if ( data[start] <= -127 ) {
                  long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
                        data,
                        start + 1 ) ) : getForwardedOid();
                  slotpage = getPageFromPS( refps );
                  data = slotpage.getDataReadWrite();
                  slot = getSlotFromPS( refps );
                  assert slot < Page.readUnsignedShort( data, 27 ) : slot;
                  offset = getOffset( data, slot );
                  start = Page.readUnsignedShort( data, offset );
                  end = Page.readUnsignedShort( data, offset - 2 );
                  assert end > start;
               }

               fo = start + relative;
            }
         }

         packInt( data, fo, stringlength );
         fo += stringlengthlength;

         if ( bigString ) {
            if ( wasBigString != 0 ) {
               repackBigString( getSession(), getOwnerId(), wasBigString, value );
            } else {
               long stringId = packBigString( getSession(), getOwnerId(), value );
               setBigStringId( slotpage.getDataReadWrite(), fo, stringId );
            }
         } else {
            if ( wasBigString != 0 ) {
               deleteBigString( getSession(), getOwnerId(), wasBigString );
               data = slotpage.getDataReadWrite();
            }

            Page.writeString( data, fo, value );
         }
      }
   }

   public void setTemporaryDataSegment( String value ) {
      checkWriteAuthority();
      setTemporaryDataSegmentPrivate( value );
   }

   private void setTemporaryDataSegmentUnprotected( String value ) {
      setTemporaryDataSegmentPrivate( value );
   }

   /**
    * Reads the user doc reference. It has to look at the absence bit to know whether the
    * temporary-data-segment field sits before it.
    */
   private DomDocument getUserDocPrivate() {
      checkInterrupt();
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int fs = start;

      fs += 2;
      fs += packedIntLen( data, fs ) + unpackInt( data, fs );
      fs += packedLongLen( data, fs );

      {
         // Skip temporaryDataSegment only when present
         if ( (data[start] & 0x40) == 0 ) {
            // Adds that field's length prefix size plus its length only when the field is stored.
            fs += packedIntLen( data, fs ) + unpackInt( data, fs );
         }
      }

      assert fs < end;
      // Zero means no user doc; any other value is a relative distance decoded as in
      // getRootLibraryPrivate.
      long d = unpackLong( data, fs );

      if ( d == 0 ) {
         return null;
      }

      {
         long diff = getRelDiff( d );
         long id = getPageAndSlot() + diff;
         Page idpage = getPageFromPS( id );
         int idslot = getSlotFromPS( id );
         return DomDocument.newDomDocument( idpage, idslot );
      }
   }

   DomDocument getUserDoc() {
      checkReadAuthority();
      return getUserDocPrivate();
   }

   DomDocument getUserDocUnprotected() {
      return getUserDocPrivate();
   }

   /**
    * Stores the user doc reference as a packed relative distance. It uses the same walk as the
    * reader and the same resize steps as setRootLibraryPrivate.
    */
   private void setUserDocPrivate( DomDocument value ) {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadWrite();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadWrite();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int oldlen = 0;
      int fo = 0;

      {
         int fs = start;

         fs += 2;
         fs += packedIntLen( data, fs ) + unpackInt( data, fs );
         fs += packedLongLen( data, fs );

         {
            if ( (data[start] & 0x40) == 0 ) {
               fs += packedIntLen( data, fs ) + unpackInt( data, fs );
            }
         }

         // fo lands on the user doc field whether or not the temporary-data-segment field is
         // present.
         fo = fs;
         assert fo < end;
         oldlen = packedLongLen( data, fo );
      }

      long d;

      if ( value == null ) {
         d = 0;
      } else {
         // As for the root library, a zero distance is ruled out because 0 means null.
         long diff = value.getPageAndSlot() - getPageAndSlot();
         assert diff != 0 : diff;
         d = getAbsDiff( diff );
      }

      int len = packedLongLen( d );

      if ( len < oldlen ) {
         shrinkObject( data, slot, fo, oldlen - len );
      } else if ( len > oldlen ) {
         if ( enlarge( data, slot, fo, len - oldlen ) ) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );

            if ( end <= start ) {
               throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
            }

            if ( data[start] <= -127 ) {
               long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
                     data,
                     start + 1 ) ) : getForwardedOid();
               slotpage = getPageFromPS( refps );
               data = slotpage.getDataReadWrite();
               slot = getSlotFromPS( refps );
               assert slot < Page.readUnsignedShort( data, 27 ) : slot;
               offset = getOffset( data, slot );
               start = Page.readUnsignedShort( data, offset );
               end = Page.readUnsignedShort( data, offset - 2 );
               assert end > start;
            }

            fo = start + relative;
         }
      }

      packLong( data, fo, d );
   }

   void setUserDoc( DomDocument value ) {
      checkWriteAuthority();
      setUserDocPrivate( value );
   }

   void setUserDocUnprotected( DomDocument value ) {
      setUserDocPrivate( value );
   }

   /**
    * The clone points to the same page id and slot in another session, so it reads the same stored
    * record.
    */
   @Override
   public DatabaseImpl cloneObjectTo( Session session ) {
      // Use the page and slot of *this* DatabaseImpl, *not* the owner
      // page of this object.
      Page origPage = getPage();
      // The page is flushed first so the other session's copy of the page reflects this session's
      // changes.
      origPage.flush();
      Page clonePage = session.getPage( origPage.getPageId() );
      return new DatabaseImpl( clonePage, getSlot() );
   }

   /**
    * Writes the segment id, the raw flag bytes and the name. It then returns a stack with the root
    * library step on top of a continuation that resumes the field walk after it.
    */
   @Override
   protected SerialFrame serializeFields(
      DataStreamWriter serializer,
      SerialFrame stack
   ) throws IOException {
      // The segment id comes first so deserialization can pick the segment before allocating the
      // new page.
      serializer.writeString( getSegmentRef().getId() );

      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();
      int offset = getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );
      int end = Page.readUnsignedShort( data, offset - 2 );

      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")" );
      }

      if ( data[start] <= -127 ) {
         long refps = (data[start] == -128) ? getPageAndSlot() + getRelDiff( unpackLong(
               data,
               start + 1 ) ) : getForwardedOid();
         slotpage = getPageFromPS( refps );
         data = slotpage.getDataReadOnly();
         slot = getSlotFromPS( refps );
         assert slot < Page.readUnsignedShort( data, 27 ) : slot;
         offset = getOffset( data, slot );
         start = Page.readUnsignedShort( data, offset );
         end = Page.readUnsignedShort( data, offset - 2 );
         assert end > start;
      }

      int fs = start;
      {
         // The flag bytes go out unchanged, because deserialization needs bit 0x40 to size the
         // record and to know whether a temporary-data-segment string follows.
         int flag1 = data[fs];
         serializer.writeByte( (byte)flag1 );
         fs++;
         int flag2 = data[fs];
         serializer.writeByte( (byte)flag2 );
         fs++;
      }
      assert fs < end;
      {
         int len = unpackInt( data, fs );
         fs += packedIntLen( len );
         assert fs <= end;

         // Big-string names are written through serializeBigString, and inline names as raw bytes
         // of the stored length.
         if ( data[fs] == 0 && len > 0 ) {
            assert len == 8;
            long stringId = getBigStringId( data, fs );
            serializeBigString( serializer, getSession(), stringId );
         } else {
            serializer.writeUtf8Bytes( data, fs, len );
         }

         // fs moves past the stored bytes, which are 8 for a big-string id, to reach the root
         // library field.
         fs += len;
      }
      {
         long d = unpackLong( data, fs );
         fs += packedLongLen( d );
         DomLibrary rootLibrary;

         if ( d == 0 ) {
            rootLibrary = null;
         } else {
            long diff = getRelDiff( d );
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS( id );
            int idslot = getSlotFromPS( id );
            rootLibrary = DomLibrary.newDomLibrary( idpage, idslot );
         }

         // The continuation keeps the page and the start, end and current offsets. When it runs it
         // re-reads the page buffer and reuses these offsets.
         stack = new SerializerContinuationRootLibrary( slotpage, start, end, fs, stack );
         // The object step is the head of the returned stack, above the continuation, so the root
         // library is handled before the remaining fields.
         stack = new ObjectSerializeStep( rootLibrary, stack );
      }

      return stack;
   }

   /**
    * Resumes serialization after the root library: it writes the temporary data segment when
    * present, then reads the user doc reference and queues it ahead of the final continuation.
    */
   private class SerializerContinuationRootLibrary extends FieldSerializerContinuation {
      SerializerContinuationRootLibrary(
         Page slotpage,
         int start,
         int end,
         int fs,
         SerialFrame next
      ) {
         super( slotpage, start, end, fs, next );
      }

      @Override
      protected SerialFrame serializeStep(
         DataStreamWriter serializer,
         SerialFrame stack
      ) throws IOException {
         byte[] data = slotpage.getDataReadOnly();
         {
            // temporaryDataSegment is only stored when flag 0x40 is clear
            if ( (data[start] & 0x40) == 0 ) {
               assert fs < end;
               int len = StoredObject.unpackInt( data, fs );
               fs += StoredObject.packedIntLen( len );
               assert fs <= end;

               if ( data[fs] == 0 && len > 0 ) {
                  assert len == 8;
                  long stringId = DatabaseRefStore.getBigStringId( data, fs );
                  DatabaseRefStore.serializeBigString( serializer, DatabaseRefStore.this.getSession(), stringId );
               } else {
                  serializer.writeUtf8Bytes( data, fs, len );
               }

               fs += len;
            }
         }
         {
            long d = StoredObject.unpackLong( data, fs );
            fs += StoredObject.packedLongLen( d );
            DomDocument userDoc;

            if ( d == 0 ) {
               userDoc = null;
            } else {
               long diff = DatabaseRefStore.getRelDiff( d );
               long id = DatabaseRefStore.this.getPageAndSlot() + diff;
               Page idpage = DatabaseRefStore.this.getPageFromPS( id );
               int idslot = StoredObject.getSlotFromPS( id );
               userDoc = DomDocument.newDomDocument( idpage, idslot );
            }

            // Same stacking as for the root library: the user doc step sits above the continuation
            // that writes the trailing fields.
            stack = new SerializerContinuationUserDoc( slotpage, start, end, fs, stack );
            stack = new ObjectSerializeStep( userDoc, stack );
         }

         return stack;
      }
   }

   /**
    * Last serialization frame: after the user doc, it writes the post-process data and owner
    * fields.
    */
   private class SerializerContinuationUserDoc extends FieldSerializerContinuation {
      SerializerContinuationUserDoc(
         Page slotpage,
         int start,
         int end,
         int fs,
         SerialFrame next
      ) {
         super( slotpage, start, end, fs, next );
      }

      @Override
      protected SerialFrame serializeStep(
         DataStreamWriter serializer,
         SerialFrame stack
      ) throws IOException {
         slotpage.getDataReadOnly();

         {
            {
               // These two calls must stay in this order to match deserializePostProcess then
               // deserializeOwnerFields.
               DatabaseRefStore.this.serializePostProcess( serializer );
               DatabaseRefStore.this.serializeOwnerFields( serializer );
            }
         }

         return stack;
      }
   }

   /**
    * Rebuilds the record from the stream in the order serializeFields wrote it. It allocates a new
    * owner page in the named segment and sizes the record from the flag bytes.
    */
   @Override
   protected DeserializeStep deserializeFields(
      Deserializer deserializer,
      DeserializeStep stack
   ) throws IOException {
      String segmentId = deserializer.readString();
      SegmentBase segment = deserializer.getNodeById( segmentId );
      // Both flag bytes are read before any allocation because the first one decides the record
      // size.
      int numflags = 2;
      byte[] flags = new byte[numflags];

      for ( int i = 0; i < numflags; i++ ) {
         flags[i] = deserializer.readByte();
      }

      Session session = deserializer.getSession();
      // Two flag bytes plus one byte for the name and one for the root library.
      int len = 2;

      len += 1;
      len++;

      {
         // One byte is reserved for the temporary-data-segment field only when the stored flag
         // says it is present. This keeps the record layout consistent with the copied flags.
         if ( (flags[0] & 0x40) == 0 ) {
            len++;
         }
      }

      // One more byte for the user doc; with the segment present the total is 6, otherwise 5.
      len++;
      // The copy is always placed on a type 3 page, even if the source was created as temporary.
      int pagetype = 3;
      Page page = session.getFreePage( segment, pagetype );
      final int slot = 0;
      byte[] data = initializeOwnerPage( page, len, OWNERTYPE_DATABASEREF );
      int offset = StoredObject.getOffset( data, slot );
      int start = Page.readUnsignedShort( data, offset );

      // Copying the flag bytes into the record sets the absence bit before any field is written.
      for ( int i = 0; i < numflags; i++ ) {
         data[start + i] = flags[i];
      }

      // The page and slot must be set before the name setter runs, because it locates the record
      // through them.
      setPageAndSlot( page, slot );
      // Paired with popOwner in DeserializerContinuationUserDoc, which runs after the last field.
      deserializer.pushOwner( this );
      String name = deserializer.readString();
      // The unprotected setter skips the write-authority check and enlarges the one-byte name
      // field to fit.
      setNameInternalUnprotected( name );
      int type = deserializer.readByte();

      // A type byte of -128 means no root library was stored, so only the continuation is queued.
      if ( type == -128 ) {
         stack = new DeserializerContinuationRootLibrary( null, flags, stack );
      } else {
         // Creates the library without a page yet, and stacks its read step above the
         // continuation. The continuation stores the reference only after the library has been
         // read.
         DomLibrary rootLibrary = com.minetra.dom.DomLibrary.newDomLibrary( null, 0, type );
         stack = new DeserializerContinuationRootLibrary( rootLibrary, flags, stack );
         stack = new ObjectDeserializeStep( rootLibrary, stack );
      }

      return stack;
   }

   /**
    * Runs after the root library object is read: it stores that reference, reads the optional
    * temporary data segment and queues the user doc the same way.
    */
   private class DeserializerContinuationRootLibrary extends DeserializeStep {
      private final DomLibrary value;
      private final byte[] flags;

      DeserializerContinuationRootLibrary(
         DomLibrary value,
         byte[] flags,
         DeserializeStep stack
      ) {
         super( stack );
         this.value = value;
         this.flags = flags;
      }

      @Override
      protected DeserializeStep execute(
         Deserializer deserializer,
         DeserializeStep stack
      ) throws IOException {
         // value is null when the stream had no library; the field is then left as created.
         if ( value != null ) {
            DatabaseRefStore.this.setRootLibraryUnprotected( value );
         }

         {
            // The string is read only when the absence bit is clear, mirroring
            // SerializerContinuationRootLibrary.
            if ( (flags[0] & 0x40) == 0 ) {
               String temporaryDataSegment = deserializer.readString();
               DatabaseRefStore.this.setTemporaryDataSegmentUnprotected( temporaryDataSegment );
            }
         }
         {
            int type = deserializer.readByte();

            // -128 again means no object; otherwise the user doc is read before
            // DeserializerContinuationUserDoc stores it.
            if ( type == -128 ) {
               stack = new DeserializerContinuationUserDoc( null, flags, stack );
            } else {
               DomDocument userDoc = DomDocument.newDomDocument( null, 0, type );
               stack = new DeserializerContinuationUserDoc( userDoc, flags, stack );
               stack = new ObjectDeserializeStep( userDoc, stack );
            }
         }

         return stack;
      }
   }

   /**
    * Final deserialization frame: it stores the user doc, reads the trailing data and owner
    * fields, then pops this owner.
    */
   private class DeserializerContinuationUserDoc extends DeserializeStep {
      private final DomDocument value;
      private final byte[] flags;

      DeserializerContinuationUserDoc(
         DomDocument value,
         byte[] flags,
         DeserializeStep stack
      ) {
         super( stack );
         this.value = value;
         this.flags = flags;
      }

      @Override
      protected DeserializeStep execute(
         Deserializer deserializer,
         DeserializeStep stack
      ) throws IOException {
         if ( value != null ) {
            DatabaseRefStore.this.setUserDocUnprotected( value );
         }

         {
            {
               // Must match serializePostProcess then serializeOwnerFields in
               // SerializerContinuationUserDoc.
               DatabaseRefStore.this.deserializePostProcess( deserializer );
               DatabaseRefStore.this.deserializeOwnerFields( deserializer );
            }
         }

         // Closes the pushOwner from deserializeFields now that every field of this record has
         // been read.
         deserializer.popOwner();
         return stack;
      }
   }

   /**
    * Passes this record's outgoing references to the walk. It reads both stored references through
    * the unprotected getters, so no authority check is made, and adds the owner's special and
    * non-Xod references around them.
    */
   @Override
   public void addAllReferences(
      java.util.Set<Long> seen,
      java.util.Collection<StoredObject> objectsToProcess
   ) {
      addSpecialOwnerObjects( seen );
      {
         DomLibrary object = getRootLibraryUnprotected();
         // A null library or document is passed on as well; addReference receives whatever the
         // stored field decodes to.
         addReference( seen, objectsToProcess, object );
      }

      {
         DomDocument object = getUserDocUnprotected();
         addReference( seen, objectsToProcess, object );
      }
      addNonXodObjectReferences( seen, objectsToProcess );
   }

}
