package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class StoredNode2 extends NodeBase {

  private class ChildLinkReader extends com.minetra.core.DeserializeStep {
    private final com.minetra.xDB_10_3_0.ObjectHashTable linkedNode;
    private final byte[] flags;

    ChildLinkReader( com.minetra.xDB_10_3_0.ObjectHashTable value, byte[] flags, com.minetra.core.DeserializeStep stack ) {
      super( stack );
      linkedNode = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance( com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack ) throws IOException {
      if ( linkedNode != null ) {
        setLinkedNodeInternal( linkedNode );
      }
      // If bit 4 of flags[1] is set, the stream holds no type byte for this entry at all, and the
      // next step gets null.
      if ( ( flags[1] & (byte) 4 ) == (byte) 0 ) {
        final int type = deserializer.readByte();
        // A type byte of -128 means the object is absent. Otherwise the object is created from the
        // type and read before the next step runs.
        if ( type == (byte) -128 ) {
          stack = new PermissionStep( null, flags, stack );
        } else {
          final com.minetra.core.PermissionEntry value = com.minetra.core.PermissionEntry.create( null, 0, type );
          stack = new PermissionStep( value, flags, stack );
          // Pushed after the step that consumes the value, so it runs first and the value is
          // filled before PermissionStep stores it.
          stack = new com.minetra.core.DeserializeObjectStep( value, stack );
        }
      } else {
        stack = new PermissionStep( null, flags, stack );
      }
      return stack;
    }
  }  // ChildLinkReader

  private class PermissionStep extends com.minetra.core.DeserializeStep {
    private final com.minetra.core.PermissionEntry permissions;
    private final byte[] flags;

    PermissionStep( com.minetra.core.PermissionEntry value, byte[] flags, com.minetra.core.DeserializeStep stack ) {
      super( stack );
      permissions = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance( com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack ) throws IOException {
      if ( permissions != null ) {
        setPermissionsInternalUnprotected( permissions );
      }
      final int type = deserializer.readByte();
      if ( type == (byte) -128 ) {
        stack = new IdFrame( null, flags, stack );
      } else {
        final com.minetra.core.index.ChildIndexNode value = com.minetra.core.index.ChildIndexNode.create( null, 0, type );
        stack = new IdFrame( value, flags, stack );
        stack = new com.minetra.core.DeserializeObjectStep( value, stack );
      }
      return stack;
    }
  }  // PermissionStep

  private class IdFrame extends com.minetra.core.DeserializeStep {
    private final com.minetra.core.index.ChildIndexNode index;
    private final byte[] flags;

    IdFrame( com.minetra.core.index.ChildIndexNode value, byte[] flags, com.minetra.core.DeserializeStep stack ) {
      super( stack );
      index = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance( com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack ) throws IOException {
      if ( index != null ) {
        setOwnerLinkRaw( index );
      }
      final long value = deserializer.readLong();
      setLongField( value );
      // Bit 16 set means the string value is null and was not written to the stream. This is the
      // same bit the string accessors test.
      if ( ( flags[1] & (byte) 16 ) == (byte) 0 ) {
        final String text = deserializer.readString();
        storeStringValue( text );
      }
      final int type = deserializer.readByte();
      if ( type == (byte) -128 ) {
        stack = new BigValueStage( null, flags, stack );
      } else {
        final VersionListNode ref = VersionListNode.create( null, 0, type );
        stack = new BigValueStage( ref, flags, stack );
        stack = new com.minetra.core.DeserializeObjectStep( ref, stack );
      }
      return stack;
    }
  }  // IdFrame

  private class FinishStep extends com.minetra.core.DeserializeStep {
    private final BackLink content;
    private final byte[] flags;

    FinishStep( BackLink value, byte[] flags, com.minetra.core.DeserializeStep stack ) {
      super( stack );
      content = value;
      this.flags = flags;
    }

    @Override
    protected com.minetra.core.DeserializeStep advance( com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack ) throws IOException {
      if ( content != null ) {
        writeReferenceUnchecked( content );
      }
      // Bit 0x80 of flags[1] set means this string was not written to the stream.
      if ( ( flags[1] & (byte) -128 ) == (byte) 0 ) {
        final String value = deserializer.readString();
        writeStringUnchecked( value );
      }
      deserializePostProcess( deserializer );
      deserializeOwnerFields( deserializer );
      // Called last, after post-processing and the owner fields, which still need the current
      // owner on the deserializer.
      deserializer.popOwner();
      return stack;
    }
  }  // FinishStep

  private NodeHandle2 readNodeReference() {
    checkInterrupt();
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int pos;
    long oid;
    long ps;
    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    // An end offset at or before the start means the slot holds no record. Error 104 names the
    // class, page id and slot.
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    // A first byte of -128 or -127 marks a forwarded record. With -128 the target follows as a
    // packed relative diff; with -127 getForwardedOid supplies it. All further reads use the
    // target page and slot.
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS( oid );
      // The short at byte 27 of the page header bounds the slot numbers of that page.
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // skip the fields stored in front of the node reference
    pos = start;
    // This skip must match the field order every other accessor here uses: 3 header bytes, a
    // packed long, a packed int, two optional length-prefixed fields (present when bits 64 and 32
    // are clear), three longs, two optional longs (bits 8 and 4), then six longs.
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    assert pos < end;
    // Zero means no reference. Anything else is stored relative to this node's page-and-slot and
    // turned back into a position with getRelDiff.
    oid = unpackLong( data, pos );
    if ( oid == (long) 0 ) {
      return null;
    }
    ps = getRelDiff( oid ) + getPageAndSlot();
    slotpage = getPageFromPS( ps );
    slot = getSlotFromPS( ps );
    return NodeHandle2.fromSlot( slotpage, slot );
  }

  @Override
  NodeHandle2 getNodeReference() {
    // Public access checks read authority. readNodeReferenceRaw skips the check.
    checkReadAuthority();
    return readNodeReference();
  }

  private NodeHandle2 readNodeReferenceRaw() {
    return readNodeReference();
  }

  private void writeNodeReference( NodeHandle2 v ) {
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int pos = 0;
    long oid;
    long ps;
    int oldlen = 0;
    slotpage = getPage();
    data = slotpage.getDataReadWrite();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // skip the fields stored in front of the node reference
    pos = start;
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    offset = pos;
    assert offset < end;
    oldlen = packedLongLen( data, pos );
    if ( v == null ) {
      oid = (long) 0;
    } else {
      // A node cannot point to itself, because a zero difference is reserved for null.
      oid = v.getPageAndSlot() - getPageAndSlot();
      assert oid != (long) 0 : oid;
      oid = getAbsDiff( oid );
    }
    final int len = packedLongLen( oid );
    // The packed reference can change width, so the field is shrunk or grown in place before
    // packLong overwrites it.
    if ( len < oldlen ) {
      shrinkObject( data, slot, offset, oldlen - len );
    } else if ( len > oldlen ) {
      if ( enlarge( data, slot, offset, len - oldlen ) ) {
        // the record may have moved: look it up again
        pos = offset - start;
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset( data, slot );
        start = Page.readUnsignedShort( data, offset );
        end = Page.readUnsignedShort( data, offset - 2 );
        if ( end <= start ) {
          throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
        }
        if ( data[start] <= (byte) -127 ) {
          if ( data[start] == (byte) -128 ) {
            ps = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
          } else {
            ps = getForwardedOid();
          }
          slotpage = getPageFromPS( ps );
          data = slotpage.getDataReadWrite();
          slot = getSlotFromPS( ps );
          assert slot < Page.readUnsignedShort( data, 27 ) : slot;
          offset = getOffset( data, slot );
          start = Page.readUnsignedShort( data, offset );
          end = Page.readUnsignedShort( data, offset - 2 );
          assert end > start;
        }
        offset = start + pos;
      }
    }
    packLong( data, offset, oid );
  }

  @Override
  void setNodeReference( NodeHandle2 value ) {
    checkWriteAuthority();
    writeNodeReference( value );
  }

  @Override
  protected void storeNodeReference( NodeHandle2 v ) {
    // Writes without the write-authority check done in setNodeReference.
    writeNodeReference( v );
  }

  private String readStringValue() {
    checkInterrupt();
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int stringend;
    int stringlength;
    int pos;
    long oid;
    slotpage = getPage();
    data = slotpage.getDataReadOnly();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadOnly();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    if ( ( data[start + 1] & (byte) 16 ) != (byte) 0 ) {
      return null;
    }
    // skip the fields stored in front of the string value
    pos = start;
    pos += 3;
    pos += packedLongLen( data, pos );
    pos += packedIntLen( data, pos );
    if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
      pos += packedIntLen( data, pos ) + unpackInt( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
      pos += packedLongLen( data, pos );
    }
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    pos += packedLongLen( data, pos );
    // This seventh long is the node reference, so the string value sits directly after it.
    // Changing one layout without the other corrupts both.
    pos += packedLongLen( data, pos );
    assert pos < end;
    stringlength = unpackInt( data, pos );
    pos += packedIntLen( stringlength );
    stringend = pos + stringlength;
    assert pos <= end;
    assert stringend <= end;
    // A non-empty value whose first byte is zero holds a big-string id, not inline text. An empty
    // value never takes this branch because stringend equals pos.
    if ( data[pos] == (byte) 0 && stringend > pos ) {
      assert stringend - pos == 8;
      oid = getBigStringId( data, pos );
      return unpackBigString( getSession(), oid );
    }
    return Page.decodeString( data, pos, stringend );
  }

  @Override
  protected String getStringValue() {
    checkReadAuthority();
    return readStringValue();
  }

  private void writeStringValue( String value ) {
    Page slotpage;
    byte[] data;
    int slot;
    int offset;
    int start;
    int end;
    int stringlength;
    int stringlengthlength;
    int stringstart = 0;
    int pos = 0;
    int fieldpos = 0;
    int len;
    long oid;
    int oldlen = 0;
    long oldid = (long) 0;
    boolean bigString = false;
    slotpage = getPage();
    data = slotpage.getDataReadWrite();
    slot = getSlot();
    offset = getOffset( data, slot );
    start = Page.readUnsignedShort( data, offset );
    end = Page.readUnsignedShort( data, offset - 2 );
    if ( end <= start ) {
      throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
    }
    if ( data[start] <= (byte) -127 ) {
      if ( data[start] == (byte) -128 ) {
        oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
      } else {
        oid = getForwardedOid();
      }
      slotpage = getPageFromPS( oid );
      data = slotpage.getDataReadWrite();
      slot = getSlotFromPS( oid );
      assert slot < Page.readUnsignedShort( data, 27 ) : slot;
      offset = getOffset( data, slot );
      start = Page.readUnsignedShort( data, offset );
      end = Page.readUnsignedShort( data, offset - 2 );
      assert end > start;
    }
    // A null value has no field in the record. Clearing the bit here leaves fieldpos and oldlen at
    // 0, so the field is located and inserted below rather than resized.
    if ( ( data[start + 1] & (byte) 16 ) != (byte) 0 ) {
      data[start + 1] &= ~(byte) 16;
    } else {
      // skip the fields stored in front of the string value
      pos = start;
      pos += 3;
      pos += packedLongLen( data, pos );
      pos += packedIntLen( data, pos );
      if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
        pos += packedIntLen( data, pos ) + unpackInt( data, pos );
      }
      if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
        pos += packedIntLen( data, pos ) + unpackInt( data, pos );
      }
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
        pos += packedLongLen( data, pos );
      }
      if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
        pos += packedLongLen( data, pos );
      }
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      pos += packedLongLen( data, pos );
      fieldpos = pos;
      assert fieldpos < end;
      stringlength = unpackInt( data, fieldpos );
      stringlengthlength = packedIntLen( stringlength );
      stringstart = fieldpos + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // Remembers any existing big-string id, so the branches below can reuse it under the same id
      // or delete it.
      if ( data[stringstart] == (byte) 0 && stringlength > 0 ) {
        assert stringlength == 8 : stringlength;
        oldid = getBigStringId( data, stringstart );
      }
    }
    // Null is stored only as bit 16. The whole length prefix and body are removed, and none are
    // left empty.
    if ( value == null ) {
      data[start + 1] |= (byte) 16;
      if ( oldlen != 0 ) {
        shrinkObject( data, slot, fieldpos, oldlen );
      }
    } else {
      // fieldpos 0 means no field existed, so the insert position is found with the same skip as
      // above.
      if ( fieldpos == 0 ) {
        // skip the fields stored in front of the string value
        pos = start;
        pos += 3;
        pos += packedLongLen( data, pos );
        pos += packedIntLen( data, pos );
        if ( ( data[start + 1] & (byte) 64 ) == (byte) 0 ) {
          pos += packedIntLen( data, pos ) + unpackInt( data, pos );
        }
        if ( ( data[start + 1] & (byte) 32 ) == (byte) 0 ) {
          pos += packedIntLen( data, pos ) + unpackInt( data, pos );
        }
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        if ( ( data[start + 1] & (byte) 8 ) == (byte) 0 ) {
          pos += packedLongLen( data, pos );
        }
        if ( ( data[start + 1] & (byte) 4 ) == (byte) 0 ) {
          pos += packedLongLen( data, pos );
        }
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        pos += packedLongLen( data, pos );
        fieldpos = pos;
      }
      len = Page.encodedLength( value );
      // long strings are stored apart; the record then holds only their 8-byte id
      if ( len > getPageSize() / 5 ) {
        bigString = true;
        len = 8;
      }
      stringlength = len;
      stringlengthlength = packedIntLen( stringlength );
      len += stringlengthlength;
      if ( len < oldlen ) {
        shrinkObject( data, slot, fieldpos, oldlen - len );
      } else if ( len > oldlen ) {
        if ( enlarge( data, slot, fieldpos, len - oldlen ) ) {
          // the record may have moved: look it up again
          pos = fieldpos - start;
          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset( data, slot );
          start = Page.readUnsignedShort( data, offset );
          end = Page.readUnsignedShort( data, offset - 2 );
          if ( end <= start ) {
            throw new MinetraException( 104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')' );
          }
          if ( data[start] <= (byte) -127 ) {
            if ( data[start] == (byte) -128 ) {
              oid = getPageAndSlot() + getRelDiff( unpackLong( data, start + 1 ) );
            } else {
              oid = getForwardedOid();
            }
            slotpage = getPageFromPS( oid );
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS( oid );
            assert slot < Page.readUnsignedShort( data, 27 ) : slot;
            offset = getOffset( data, slot );
            start = Page.readUnsignedShort( data, offset );
            end = Page.readUnsignedShort( data, offset - 2 );
            assert end > start;
          }
          fieldpos = start + pos;
        }
      }
      // The length prefix is written first. The body or id then starts right after its packed
      // width.
      packInt( data, fieldpos, stringlength );
      fieldpos += stringlengthlength;
      if ( bigString ) {
        // The old id is kept and only its stored content is replaced. The 8 id bytes in the record
        // stay as they are.
        if ( oldid != (long) 0 ) {
          repackBigString( getSession(), getOwnerId(), oldid, value );
        } else {
          oid = packBigString( getSession(), getOwnerId(), value );
          // The page buffer is fetched again after packBigString instead of reusing data, so the
          // id goes into the buffer the page holds after that call.
          setBigStringId( slotpage.getDataReadWrite(), fieldpos, oid );
        }
      } else {
        // The value now fits inline, so the out-of-line copy under the old id is deleted before
        // the text overwrites the id bytes.
        if ( oldid != (long) 0 ) {
          deleteBigString( getSession(), getOwnerId(), oldid );
          data = slotpage.getDataReadWrite();
        }
        Page.writeString( data, fieldpos, value );
      }
    }
  }

  @Override
  protected void setStringValue( String value ) {
    checkWriteAuthority();
    writeStringValue( value );
  }

  private void storeStringValue( String v ) {
    // Stores without the write-authority check, as deserialization in IdFrame does.
    writeStringValue( v );
  }

}  // StoredNode2
