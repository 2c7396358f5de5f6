package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializerContinuation;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializerContinuation;
import com.minetra.core.ObjectSerializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;
import com.minetra.versioning.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Copies a document's fields between its slot on a page and a serializer stream, in both
 * directions. Both directions use the same field order and the same null flag bits in the three
 * flag bytes at the start of the slot.
 */
abstract class DomDocumentStore extends DomLibraryChild {

  private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation {

    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs,
        SerializerContinuation next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack)
        throws IOException {
      byte[] data = slotpage.getDataReadOnly();
      // Third flag byte, bit 0x20 set means there are no permissions. In that case no bytes are
      // stored for them, so fs is not advanced before the index list head is read.
      if ((data[start + 2] & 0x20) == 0) {
        long packed = PersistentObject.unpackLong(data, fs);

        fs += PersistentObject.packedLongLen(packed);

        // A stored reference is an offset from this object's own page-and-slot. For example, an
        // own position of 1000 and a diff of 24 give 1024.
        long diff = DomDocumentStore.getRelDiff(packed);
        long id = DomDocumentStore.this.getPageAndSlot() + diff;

        Page idpage = DomDocumentStore.this.getPageFromPS(id);
        int idslot = PersistentObject.getSlotFromPS(id);
        PermissionsEntry value = PermissionsEntry.newPermissionsEntry(idpage, idslot);

        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
        // The object continuation is pushed last so that it runs before the remaining fields,
        // matching the order in which the deserializer reads them.
        stack = new ObjectSerializerContinuation(value, stack);
      } else {
        stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
      }

      return stack;
    }
  }

  private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {

    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs,
        SerializerContinuation next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack)
        throws IOException {
      byte[] data = slotpage.getDataReadOnly();
      // Skips three packed values that are not written to the stream. The fourth packed value is
      // the index list head reference, and 0 means none.
      long packed = PersistentObject.unpackLong(data, fs);

      fs += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(data, fs);

      fs += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(data, fs);

      fs += PersistentObject.packedLongLen(packed);
      packed = PersistentObject.unpackLong(data, fs);

      fs += PersistentObject.packedLongLen(packed);

      IndexListNode value;
      if (packed == 0) {
        value = null;
      } else {
        long diff = DomDocumentStore.getRelDiff(packed);
        long id = DomDocumentStore.this.getPageAndSlot() + diff;

        Page idpage = DomDocumentStore.this.getPageFromPS(id);
        int idslot = PersistentObject.getSlotFromPS(id);
        value = IndexListNode.newIndexListNode(idpage, idslot);
      }

      stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
      stack = new ObjectSerializerContinuation(value, stack);

      return stack;
    }
  }

  private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {

    SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs,
        SerializerContinuation next) {
      super(slotpage, start, end, fs, next);
    }

    @Override
    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack)
        throws IOException {
      byte[] data = slotpage.getDataReadOnly();
      // A string field is a packed length followed by its bytes. If the length is nonzero and the
      // first byte is 0, the 8 bytes hold the id of a big string stored elsewhere. A length of 0
      // writes an empty string.
      if ((data[start + 1] & 0x80) == 0) {
        assert fs < end;
        int len = PersistentObject.unpackInt(data, fs);

        fs += PersistentObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeString(data, fs, len);
        }

        fs += len;
      }

      assert fs < end;

      // Copies the configuration settings as their packed bytes, unchanged, so fs advances by
      // exactly the packed length.
      int arrayLen = packedIntLen(data, fs);
      serializer.writeByteArray(data, fs, arrayLen);
      fs += arrayLen;

      if ((data[start + 1] & 0x10) == 0) {
        assert fs < end;
        int len = PersistentObject.unpackInt(data, fs);

        fs += PersistentObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeString(data, fs, len);
        }

        fs += len;
      }

      if ((data[start + 1] & 0x08) == 0) {
        assert fs < end;
        int len = PersistentObject.unpackInt(data, fs);

        fs += PersistentObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeString(data, fs, len);
        }

        fs += len;
      }

      // The version reference is skipped and is not written to the stream. The deserializer does
      // not read one either.
      long packed = PersistentObject.unpackLong(data, fs);

      fs += PersistentObject.packedLongLen(packed);
      if ((data[start + 2] & 0x80) == 0) {
        assert fs < end;
        int len = PersistentObject.unpackInt(data, fs);

        fs += PersistentObject.packedIntLen(len);

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeString(data, fs, len);
        }

        fs += len;
      }

      if ((data[start + 2] & 0x10) == 0) {
        // the last field takes the rest of the slot
        int len = end - fs;

        assert fs <= end;

        if (data[fs] == 0 && len > 0) {
          assert len == 8;

          long stringId = DomDocumentStore.getBigStringId(data, fs);
          serializeBigString(serializer, DomDocumentStore.this.getSession(), stringId);
        } else {
          serializer.writeString(data, fs, len);
        }

        fs += len;
      }

      serializePostProcess(serializer);
      serializeOwnerFields(serializer);

      return stack;
    }

  }

  /**
   * Rebuilds a document from the stream. It reads the segment id, then three flag bytes, then
   * allocates slot 0 sized for the fields the flags say are present, then reads the fields. The
   * continuations below read the rest in the same order as the serializer writes them.
   */
  @Override
  protected DeserializerContinuation deserializeFields(Deserializer deserializer,
      DeserializerContinuation stack) throws IOException {
    String segmentId = deserializer.readString();

    SegmentRef segment = deserializer.getSegment(segmentId);

    int numflags = 3;
    byte[] flags = new byte[numflags];

    for (int i = 0; i < numflags; i++) {
      flags[i] = deserializer.readByte();
    }

    Session session = deserializer.getSession();

    // count the slot fields; an optional field counts only when its null flag is clear
    int len = 3;
    len++; // id

    len++;
    // name may be null
    if ((flags[1] & 0x40) == 0) {
      len++;
    }

    if ((flags[1] & 0x20) == 0) {
      len++;
    }

    len++;
    len++;
    len++;

    if ((flags[2] & 0x40) == 0) {
      len++;
    }

    if ((flags[2] & 0x20) == 0) {
      len++;
    }

    len++;

    len++;
    len++;
    len++;

    if ((flags[1] & 0x80) == 0) {
      len++; // encoding
    }

    len++;
    if ((flags[1] & 0x10) == 0) {
      len++; // schemalocationinternal
    }

    if ((flags[1] & 0x08) == 0) {
      len++; // schemaidinternal
    }

    len++; // versionref
    if ((flags[2] & 0x80) == 0) {
      len++; // docinputencoding
    }

    int pagetype = 3;
    Page page = session.getFreePage(segment, pagetype);

    int slot = 0;
    // The slot must exist before any setter runs, so the field count has to be complete by this
    // point.
    byte[] data = initializeOwnerPage(page, len, 4);

    int offset = getOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    for (int i = 0; i < numflags; i++) {
      // The flag bytes go into the slot header, where the serializer later tests them to decide
      // which fields are present.
      data[start + i] = flags[i];
    }

    // The setters below need this page and slot bound.
    setPageAndSlot(page, slot);

    // Paired with endOwner, which is called after the last field, in
    // DeserializerContinuationIndexListHead.
    deserializer.beginOwner(this);

    long id = deserializer.readLong();

    setIdInternalUnprotected(id);

    int options = deserializer.readInt();
    setOptionsUnprotected(options);

    if ((flags[1] & 0x40) == 0) {
      String name = deserializer.readString();
      setNameInternalUnprotected(name);
    }

    if ((flags[1] & 0x20) == 0) {
      String description = deserializer.readString();
      setDescriptionUnprotected(description);
    }

    if ((flags[2] & 0x40) == 0) {
      int type = deserializer.readByte();
      // A type byte of -128 marks a null object. Any other value selects what to create; its
      // contents are read by the ObjectDeserializerContinuation pushed above it.
      if (type == -128) {
        stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
      } else {
        Metadata metadata = Metadata.newMetadata(null, 0, type);
        stack = new DeserializerContinuationMetadataInternal(metadata, flags, stack);
        stack = new ObjectDeserializerContinuation(metadata, stack);
      }
    } else {
      // When the null flag is set, the stream holds no type byte for metadata.
      stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
    }

    return stack;
  }

  /**
   * Named after the field it finishes. It stores the metadata read just before it, then reads the
   * permissions.
   */
  private class DeserializerContinuationMetadataInternal extends DeserializerContinuation {

    private final Metadata value;

    private final byte[] flags;

    DeserializerContinuationMetadataInternal(Metadata value, byte[] flags,
        DeserializerContinuation stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializerContinuation call(Deserializer deserializer,
        DeserializerContinuation stack) throws IOException {
      if (value != null) {
        setMetadataInternalUnprotected(value);
      }

      if ((flags[2] & 0x20) == 0) {
        int type = deserializer.readByte();
        if (type == -128) {
          stack =
              new DeserializerContinuationPermissionsInternal(null, flags, stack);
        } else {
          PermissionsEntry permissions = PermissionsEntry.newPermissionsEntry(null, 0, type);
          stack =
              new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
          stack = new ObjectDeserializerContinuation(permissions, stack);
        }
      } else {
        stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
      }

      return stack;
    }
  }

  /**
   * Stores the permissions, then reads the index list head. The index list head has no null flag,
   * so a type byte is always present, with -128 meaning null.
   */
  private class DeserializerContinuationPermissionsInternal extends DeserializerContinuation {

    private final PermissionsEntry value;

    private final byte[] flags;

    DeserializerContinuationPermissionsInternal(PermissionsEntry value, byte[] flags,
        DeserializerContinuation stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializerContinuation call(Deserializer deserializer,
        DeserializerContinuation stack) throws IOException {
      if (value != null) {
        setPermissionsInternalUnprotected(value);
      }

      int type = deserializer.readByte();
      if (type == -128) {
        stack = new DeserializerContinuationIndexListHead(null, flags, stack);
      } else {
        IndexListNode indexlisthead = IndexListNode.newIndexListNode(null, 0, type);
        stack = new DeserializerContinuationIndexListHead(indexlisthead, flags, stack);
        stack = new ObjectDeserializerContinuation(indexlisthead, stack);
      }

      return stack;
    }
  }

  /**
   * Stores the index list head, then reads the remaining scalar and string fields. Each optional
   * one is present only when its flag bit is clear.
   */
  private class DeserializerContinuationIndexListHead extends DeserializerContinuation {

    private final IndexListNode value;

    private final byte[] flags;

    DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags,
        DeserializerContinuation stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }

    @Override
    protected DeserializerContinuation call(Deserializer deserializer,
        DeserializerContinuation stack) throws IOException {
      if (value != null) {
        setIndexListHeadUnprotected(value);
      }

      if ((flags[1] & 0x80) == 0) {
        String encoding = deserializer.readString();
        setEncodingUnprotected(encoding);
      }

      int configurationsettings = deserializer.readInt();
      setConfigurationSettingsUnprotected(configurationsettings);

      if ((flags[1] & 0x10) == 0) {
        String schemalocationinternal = deserializer.readString();
        setSchemaLocationInternalUnprotected(schemalocationinternal);
      }

      if ((flags[1] & 0x08) == 0) {
        String schemaidinternal = deserializer.readString();
        setSchemaIdInternalUnprotected(schemaidinternal);
      }

      if ((flags[2] & 0x80) == 0) {
        String inputEncoding = deserializer.readString();

        setInputEncodingInternalUnprotected(inputEncoding);
      }

      // The document URI is the last field. In the slot it has no stored length and takes whatever
      // remains.
      if ((flags[2] & 0x10) == 0) {
        String documentUri = deserializer.readString();

        setDocumentUriInternalUnprotected(documentUri);
      }

      deserializePostProcess(deserializer);
      deserializeOwnerFields(deserializer);

      deserializer.endOwner();

      return stack;
    }
  }

  /**
   * Hands every persistent object this document refers to to addReference, using the shared seen
   * set. A new reference field must also be added here, or it will be left out of the traversal.
   */
  @Override
  public void addAllReferences(Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
    DomLibrary object;
    DomLibrary object1;
    DomLibraryChildContext object2;
    Metadata object3;
    PermissionsEntry object4;
    Namebase object5;
    DomNode object6;
    DomNode object7;
    IndexListNode object8;
    Version object9;

    addSpecialOwnerObjects(seen);

    object = getOwnerDomLibraryUnprotected();
    addReference(seen, objectsToProcess, object);

    object1 = getParentLibraryRefUnprotected();
    addReference(seen, objectsToProcess, object1);

    object2 = getLibraryChildContextUnprotected();
    addReference(seen, objectsToProcess, object2);

    object3 = getMetadataInternalUnprotected();
    addReference(seen, objectsToProcess, object3);

    object4 = getPermissionsInternalUnprotected();
    addReference(seen, objectsToProcess, object4);

    object5 = getNameBaseInternalUnprotected();
    addReference(seen, objectsToProcess, object5);

    object6 = getFirstChildRefUnprotected();
    addReference(seen, objectsToProcess, object6);

    object7 = getLastChildRefUnprotected();
    addReference(seen, objectsToProcess, object7);

    object8 = getIndexListHeadUnprotected();
    addReference(seen, objectsToProcess, object8);

    object9 = getVersionInternalUnprotected();
    addReference(seen, objectsToProcess, object9);

    addNonXodObjectReferences(seen, objectsToProcess);
  }
}
