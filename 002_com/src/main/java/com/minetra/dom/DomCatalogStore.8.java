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
import com.minetra.kernel.DatabaseRef;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Serialization and deserialization are split into chained continuations, one per reference field.
 * Each continuation pushes the next field's continuation and then an ObjectSerializerContinuation
 * or ObjectDeserializerContinuation for the referenced object. Because the stack is last-in
 * first-out, the referenced object is fully handled before the remaining fields of this record.
 * The push order in every call must therefore stay as it is.
 */
abstract class DomCatalogStore extends DomLibrary {

    private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {
        SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        /**
         * Skips three packed fields and reads the fourth as the index list head reference,
         * carrying the cursor fs forward for the next continuation.
         */
        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            long packed1 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed1);
            long packed2 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed2);
            long packed3 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed3);
            long packed4 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed4);
            IndexListNode value;
            // A packed value of zero encodes a null reference. Any other value is a difference
            // relative to this object's own page-and-slot.
            if (packed4 == 0L) {
                value = null;
            } else {
                long diff = DomCatalogStore.getRelDiff(packed4);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = PersistentObject.getSlotFromPS(id);
                value = IndexListNode.newIndexListNode(idpage, idslot);
            }
            // The next field's continuation is pushed first so that it runs after the referenced
            // object has been serialized.
            stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
            stack = new ObjectSerializerContinuation(value, stack);
            return stack;
        }
    }

    private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {
        SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            long packed1 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed1);
            // The following bytes are copied raw. Their length is taken from the packed encoding
            // itself rather than being decoded.
            assert fs < end;
            int len = DomCatalogStore.packedLongLen(data, fs);
            serializer.writeByteArray(data, fs, len);
            fs += len;
            long packed2 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed2);
            // Bit 0x10 of the second flag byte set means the child segment id string is absent
            // from the record. The deserializer tests the same bit.
            if ((data[start + 1] & 0x10) == 0) {
                assert fs < end;
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert fs <= end;
                // A leading zero byte in a non-empty string marks an 8-byte big-string id stored
                // outside the record. A zero-length string is written inline.
                if (data[fs] == 0 && len1 > 0) {
                    assert len1 == 8;
                    long stringId = DomCatalogStore.getBigStringId(data, fs);
                    DomCatalogStore.serializeBigString(serializer, DomCatalogStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            long packed3 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(packed3);
            VersionSpacesListNode value;
            if (packed3 == 0L) {
                value = null;
            } else {
                long diff = DomCatalogStore.getRelDiff(packed3);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = PersistentObject.getSlotFromPS(id);
                value = VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
            }
            stack = new SerializerContinuationVersionSpacesListHead(slotpage, start, end, fs, stack);
            stack = new ObjectSerializerContinuation(value, stack);
            return stack;
        }
    }

    private class SerializerContinuationVersionSpacesListHead extends FieldSerializerContinuation {
        SerializerContinuationVersionSpacesListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Bit 2 set means the segment id list head is absent, so the cursor does not advance
            // and only the next continuation is pushed.
            if ((data[start + 1] & 2) == 0) {
                long packed = PersistentObject.unpackLong(data, fs);
                fs += PersistentObject.packedLongLen(packed);
                long diff = DomCatalogStore.getRelDiff(packed);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = PersistentObject.getSlotFromPS(id);
                SegmentId value = SegmentId.newSegmentId(idpage, idslot);
                stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
                stack = new ObjectSerializerContinuation(value, stack);
            } else {
                stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    private class SerializerContinuationSegmentIdListHead extends FieldSerializerContinuation {
        SerializerContinuationSegmentIdListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Bit 1 set means the descendant segment id list head is absent.
            if ((data[start + 1] & 1) == 0) {
                long packed = PersistentObject.unpackLong(data, fs);
                fs += PersistentObject.packedLongLen(packed);
                long diff = DomCatalogStore.getRelDiff(packed);
                long id = DomCatalogStore.this.getPageAndSlot() + diff;
                Page idpage = DomCatalogStore.this.getPageFromPS(id);
                int idslot = PersistentObject.getSlotFromPS(id);
                SegmentId value = SegmentId.newSegmentId(idpage, idslot);
                stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
                stack = new ObjectSerializerContinuation(value, stack);
            } else {
                stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    private class SerializerContinuationDescendantSegmentIdListHead extends FieldSerializerContinuation {
        SerializerContinuationDescendantSegmentIdListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Bit 0x80 set means the default catalog item is absent. When present it has no length
            // prefix and runs to the record end, so it must stay the last field.
            if ((data[start + 1] & 0x80) == 0) {
                int len = end - fs;
                assert fs <= end;
                if (data[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = DomCatalogStore.getBigStringId(data, fs);
                    DomCatalogStore.serializeBigString(serializer, DomCatalogStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len);
                }
                fs += len;
            }
            // Post-processing and owner fields are written only after every nested reference has
            // been serialized, because this is the final continuation in the chain.
            DomCatalogStore.this.serializePostProcess(serializer);
            DomCatalogStore.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds this object from the serialized stream into a freshly allocated slot. The read
     * order here must mirror the order the serializer continuations write.
     */
    protected DeserializerContinuation deserializeFields(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
        // The segment id comes first because the new page must be allocated from that segment.
        String segmentId = deserializer.readString();
        SegmentRef segment = deserializer.getSegment(segmentId);
        // Three flag bytes are read. Their bits in flags[1] mark which optional fields are absent,
        // and the same bits are used below and in every continuation.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // Counts the fields in the slot record. Optional fields are counted only when their flag
        // bit is clear, so the record is sized for exactly the fields that will be set.
        int len = 3;
        len++;
        len++;
        if ((flags[1] & 64) == 0) len++;
        if ((flags[1] & 32) == 0) len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 8) == 0) len++;
        if ((flags[1] & 4) == 0) len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 16) == 0) len++;
        len++;
        if ((flags[1] & 2) == 0) len++;
        if ((flags[1] & 1) == 0) len++;
        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        // The new object is always placed in slot 0 of a fresh page.
        byte[] a = initializeOwnerPage(page, len, 3);
        int offset = getOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        // The flags go into the record header before any setter runs. The serializer later reads
        // these same bits from data[start + 1] to decide which fields exist.
        for (int i = 0; i < numflags; i++) {
            a[start + i] = flags[i];
        }
        setPageAndSlot(page, slot);
        // Opens the owner scope. It is closed with endOwner only in the last continuation, after
        // all nested objects have been read.
        deserializer.beginOwner(this);
        long value = deserializer.readLong();
        setIdInternalUnprotected(value);
        int optionsValue = deserializer.readInt();
        setOptionsUnprotected(optionsValue);
        if ((flags[1] & 64) == 0) {
            String nameValue = deserializer.readString();
            setNameInternalUnprotected(nameValue);
        }
        if ((flags[1] & 32) == 0) {
            String descriptionValue = deserializer.readString();
            setDescriptionUnprotected(descriptionValue);
        }
        if ((flags[1] & 8) == 0) {
            int type = deserializer.readByte();
            // The type byte is sign-extended into an int, so it is compared with (byte)0x80, which
            // is -128. Comparing with 0x80 (128) would never match. This marker means a null
            // reference, and no object is read.
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                Metadata metadataValue = Metadata.newMetadata(null, 0, type);
                stack = new DeserializerContinuationMetadataInternal(metadataValue, flags, stack);
                // Pushed on top so that the metadata object is deserialized before the
                // continuation that stores it into this field.
                stack = new ObjectDeserializerContinuation(metadataValue, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }
        return stack;
    }

    private class DeserializerContinuationMetadataInternal extends DeserializerContinuation {
        private final Metadata value;
        private final byte[] flags;

        DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        /**
         * Stores the object read by the previous step, if any, and then starts the permissions
         * field under flag bit 4.
         */
        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (value != null) DomCatalogStore.this.setMetadataInternalUnprotected(value);
            if ((flags[1] & 4) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    PermissionsEntry value = PermissionsEntry.newPermissionsEntry(null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
                    stack = new ObjectDeserializerContinuation(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationPermissionsInternal extends DeserializerContinuation {
        private final PermissionsEntry value;
        private final byte[] flags;

        DeserializerContinuationPermissionsInternal(PermissionsEntry value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            // The index list head has no flag bit, so its type byte is always present in the
            // stream.
            if (value != null) DomCatalogStore.this.setPermissionsInternalUnprotected(value);
            int type = deserializer.readByte();
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationIndexListHead(null, flags, stack);
            } else {
                IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                stack = new DeserializerContinuationIndexListHead(value, flags, stack);
                stack = new ObjectDeserializerContinuation(value, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationIndexListHead extends DeserializerContinuation {
        private final IndexListNode value;
        private final byte[] flags;

        DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (value != null) DomCatalogStore.this.setIndexListHeadUnprotected(value);
            // The last id and the optional child segment id (bit 16) are read between the index
            // list head and the version spaces list head.
            long lastId = deserializer.readLong();
            DomCatalogStore.this.setLastIdUnprotected(lastId);
            if ((flags[1] & 16) == 0) {
                String childSegmentId = deserializer.readString();
                DomCatalogStore.this.setChildSegmentIdInternalUnprotected(childSegmentId);
            }
            int type = deserializer.readByte();
            if (type == (byte)0x80) {
                stack = new DeserializerContinuationVersionSpacesListHead(null, flags, stack);
            } else {
                VersionSpacesListNode value = VersionSpacesListNode.newVersionSpacesListNode(null, 0, type);
                stack = new DeserializerContinuationVersionSpacesListHead(value, flags, stack);
                stack = new ObjectDeserializerContinuation(value, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationVersionSpacesListHead extends DeserializerContinuation {
        private final VersionSpacesListNode value;
        private final byte[] flags;

        DeserializerContinuationVersionSpacesListHead(VersionSpacesListNode value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (value != null) DomCatalogStore.this.setVersionSpacesListHeadUnprotected(value);
            // Bit 2 set means no segment id list head was written, so no type byte is read.
            if ((flags[1] & 2) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationSegmentIdListHead(null, flags, stack);
                } else {
                    SegmentId value = SegmentId.newSegmentId(null, 0, type);
                    stack = new DeserializerContinuationSegmentIdListHead(value, flags, stack);
                    stack = new ObjectDeserializerContinuation(value, stack);
                }
            } else {
                stack = new DeserializerContinuationSegmentIdListHead(null, flags, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationSegmentIdListHead extends DeserializerContinuation {
        private final SegmentId value;
        private final byte[] flags;

        DeserializerContinuationSegmentIdListHead(SegmentId value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (value != null) DomCatalogStore.this.setSegmentIdListHeadUnprotected(value);
            // Bit 1 set means no descendant segment id list head was written.
            if ((flags[1] & 1) == 0) {
                int type = deserializer.readByte();
                if (type == (byte)0x80) {
                    stack = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, stack);
                } else {
                    SegmentId value = SegmentId.newSegmentId(null, 0, type);
                    stack = new DeserializerContinuationDescendantSegmentIdListHead(value, flags, stack);
                    stack = new ObjectDeserializerContinuation(value, stack);
                }
            } else {
                stack = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationDescendantSegmentIdListHead extends DeserializerContinuation {
        private final SegmentId value;
        private final byte[] flags;

        DeserializerContinuationDescendantSegmentIdListHead(SegmentId value, byte[] flags, DeserializerContinuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (value != null) DomCatalogStore.this.setDescendantSegmentIdListHeadUnprotected(value);
            // Bit 128 guards the default catalog item, which is the last field of the record.
            if ((flags[1] & 128) == 0) {
                String defaultCatalogItem = deserializer.readString();
                DomCatalogStore.this.setDefaultCatalogItemUnprotected(defaultCatalogItem);
            }
            // Post-processing and owner fields run only once all nested objects have been read,
            // and just before the owner scope is closed.
            DomCatalogStore.this.deserializePostProcess(deserializer);
            DomCatalogStore.this.deserializeOwnerFields(deserializer);
            deserializer.endOwner();
            return stack;
        }
    }

    /**
     * Adds every persistent object this catalog references so that traversal can reach them. Any
     * getter may return null when its field is absent or unset, and that value is passed to
     * addReference as it is.
     */
    public void addAllReferences(Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
        // Special owner objects are recorded in seen before the regular references are added.
        addSpecialOwnerObjects(seen);
        final DomLibrary ownerLibrary = getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, ownerLibrary);
        final DomLibrary parentLibrary = getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, parentLibrary);
        final DomLibraryChildContext libraryChildContext = getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, libraryChildContext);
        final Metadata metadata = getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, metadata);
        final PermissionsEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);
        final Namebase nameBase = getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, nameBase);
        final DomNode firstChild = getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, firstChild);
        final DomNode lastChild = getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, lastChild);
        final IndexListNode indexListHead = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, indexListHead);
        final DatabaseRef databaseRef = getDatabaseRefUnprotected();
        addReference(seen, objectsToProcess, databaseRef);
        final DomCatalog catalogRef = getCatalogRefUnprotected();
        addReference(seen, objectsToProcess, catalogRef);
        final VersionSpacesListNode versionSpacesListHead = getVersionSpacesListHeadUnprotected();
        addReference(seen, objectsToProcess, versionSpacesListHead);
        final SegmentId segmentIdListHead = getSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, segmentIdListHead);
        final SegmentId descendantSegmentIdListHead = getDescendantSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, descendantSegmentIdListHead);
        // References outside the regular field set are added last, after all the field references
        // above.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
