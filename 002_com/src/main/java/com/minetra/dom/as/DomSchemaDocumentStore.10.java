package com.minetra.dom.as;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializerContinuation;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChildContext;
import com.minetra.dom.DomNode;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;
import com.minetra.versioning.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class DomSchemaDocumentStore extends DomDocument {

    private class SerializerContinuationIndexListHead extends FieldSerializerContinuation {

        SerializerContinuationIndexListHead(Page slotpage,
                                            int start,
                                            int end,
                                            int fs,
                                            SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();

            // A set bit in the slot's flag bytes marks the optional field as absent, and then
            // nothing is stored for it, so fs must not advance. The fields are walked in the order
            // the deserializer reads them, so reordering any block breaks the stream.
            if ((data[start + 1] & (1 << 5)) == 0) {
                assert (fs < end);
                int len = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len);
                assert (fs <= end);
                // A stored string whose first byte is zero and whose length is not zero holds an
                // 8-byte id of a big string stored elsewhere, not inline text. An empty string
                // (len 0) is always written inline.
                if (data[fs] == '\0' && len > 0) {
                    assert (len == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len);
                }
                fs += len;
            }
            assert (fs < end);
            // The configuration settings int is copied in its packed form, byte for byte, without
            // being decoded.
            int len = DomSchemaDocumentStore.packedIntLen(data, fs);
            serializer.writeByteArray(data, fs, len);
            fs += len;
            if ((data[start + 1] & (1 << 2)) == 0) {
                assert (fs < end);
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            if ((data[start + 1] & (1 << 1)) == 0) {
                assert (fs < end);
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            // This long is stepped over but not written. The deserializer reads nothing between
            // the schema id and the input encoding, so writing it would shift every later field.
            long longValue = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(longValue);
            if ((data[start + 2] & (1 << 6)) == 0) {
                assert (fs < end);
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            if ((data[start + 2] & (1 << 2)) == 0) {
                assert (fs < end);
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            if ((data[start + 1] & (1 << 7)) == 0) {
                assert (fs < end);
                int len1 = PersistentObject.unpackInt(data, fs);
                fs += PersistentObject.packedIntLen(len1);
                assert (fs <= end);
                if (data[fs] == '\0' && len1 > 0) {
                    assert (len1 == 8);
                    long stringId = DomSchemaDocumentStore.getBigStringId(data, fs);
                    DomSchemaDocumentStore.serializeBigString(serializer, DomSchemaDocumentStore.this.getSession(), stringId);
                } else {
                    serializer.writeString(data, fs, len1);
                }
                fs += len1;
            }
            // This is a second skipped long, which keeps the stream aligned with the reader in the
            // same way.
            long longValue1 = PersistentObject.unpackLong(data, fs);
            fs += PersistentObject.packedLongLen(longValue1);
            assert (fs < end);
            // The content type int is copied in packed form, as the configuration settings were.
            int len1 = DomSchemaDocumentStore.packedIntLen(data, fs);
            serializer.writeByteArray(data, fs, len1);
            fs += len1;
            // When this bit is clear, the rest of the slot up to end is skipped and never written.
            if ((data[start + 2] & (1 << 3)) == 0) {
                int len2 = end - fs;
                assert (fs <= end);
                fs += len2;
            }
            // The trailing fields follow the fixed slot fields and come in the same order as
            // deserializePostProcess and deserializeOwnerFields.
            DomSchemaDocumentStore.this.serializePostProcess(serializer);
            DomSchemaDocumentStore.this.serializeOwnerFields(serializer);

            return stack;
        }

    }

    @Override
    protected DeserializerContinuation deserializeFields(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
        String segmentId = deserializer.readString();
        SegmentRef segment = deserializer.getSegment(segmentId);
        // These are three flag bytes, read before any field because they decide which optional
        // fields follow in the stream.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) flags[i] = deserializer.readByte();

        // len counts the entries the slot needs: 16 that are always there plus one for each of the
        // 10 optional fields whose absent bit is clear. With all flags zero, len is 26. With every
        // optional bit set, len is 16.
        int len = 3;
        Session session = deserializer.getSession();
        len++;
        len++;
        if ((flags[1] & (1 << 4)) == 0) len++;
        if ((flags[1] & (1 << 3)) == 0) len++;

        len++;
        len++;
        len++;

        if ((flags[2] & (1 << 5)) == 0) len++;
        if ((flags[2] & (1 << 4)) == 0) len++;

        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & (1 << 5)) == 0) len++;
        len++;
        if ((flags[1] & (1 << 2)) == 0) len++;
        if ((flags[1] & (1 << 1)) == 0) len++;
        len++;
        if ((flags[2] & (1 << 6)) == 0) len++;
        if ((flags[2] & (1 << 2)) == 0) len++;
        if ((flags[1] & (1 << 7)) == 0) len++;
        len++;
        len++;

        int pagetype = 3;
        Page page = session.getFreePage(segment, pagetype);
        int slot = 0;
        byte[] data = initializeOwnerPage(page, len, 5);
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags are stored in the slot before any setter runs, so the slot records which
        // fields are absent, as the serializer expects.
        for (int i = 0; i < numflags; ++i) data[start + i] = flags[i];
        setPageAndSlot(page, slot);

        // The owner stays open across the whole continuation chain. endOwner is only called in
        // DeserializerContinuationIndexListHead, after the last field.
        deserializer.beginOwner(this);
        long value = deserializer.readLong();
        setIdInternalUnprotected(value);
        int value1 = deserializer.readInt();
        setOptionsUnprotected(value1);
        if ((flags[1] & (1 << 4)) == 0) {
            String value2 = deserializer.readString();
            setNameInternalUnprotected(value2);
        }
        if ((flags[1] & (1 << 3)) == 0) {
            String value2 = deserializer.readString();
            setDescriptionUnprotected(value2);
        }
        if ((flags[2] & (1 << 5)) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 marks a null reference. No object is created, and the later
            // continuation skips the setter.
            if (type == -128) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                Metadata value2 = Metadata.newMetadata(null, 0, type);
                // The ObjectDeserializerContinuation is pushed last, so it is on top of the stack.
                // The metadata is attached to the document only when the continuation beneath it
                // runs.
                stack = new DeserializerContinuationMetadataInternal(value2, flags, stack);
                stack = new ObjectDeserializerContinuation(value2, stack);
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

        @Override
        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            // A null value means the reference was absent or null in the stream, so the field is
            // left as it was.
            if (this.value != null) setMetadataInternalUnprotected(this.value);
            if ((flags[2] & (1 << 4)) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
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

        @Override
        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            if (this.value != null) setPermissionsInternalUnprotected(this.value);
            {
                // The index list head has no absent flag. Its type byte is always present in the
                // stream, even when it is -128.
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationIndexListHead(null, flags, stack);
                } else {
                    IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                    stack = new DeserializerContinuationIndexListHead(value, flags, stack);
                    stack = new ObjectDeserializerContinuation(value, stack);
                }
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

        @Override
        protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation stack) throws IOException {
            // After the index list head, the remaining scalar fields come straight from the stream
            // in the slot's order. Each optional one uses the same absent bit that the serializer
            // tests.
            if (this.value != null) setIndexListHeadUnprotected(this.value);
            if ((flags[1] & (1 << 5)) == 0) {
                String value = deserializer.readString();
                setEncodingUnprotected(value);
            }
            int value = deserializer.readInt();
            setConfigurationSettingsUnprotected(value);
            if ((flags[1] & (1 << 2)) == 0) {
                String value1 = deserializer.readString();
                setSchemaLocationInternalUnprotected(value1);
            }
            if ((flags[1] & (1 << 1)) == 0) {
                String value1 = deserializer.readString();
                setSchemaIdInternalUnprotected(value1);
            }
            if ((flags[2] & (1 << 6)) == 0) {
                String value1 = deserializer.readString();
                setInputEncodingInternalUnprotected(value1);
            }
            if ((flags[2] & (1 << 2)) == 0) {
                String value1 = deserializer.readString();
                setDocumentUriInternalUnprotected(value1);
            }
            if ((flags[1] & (1 << 7)) == 0) {
                String value1 = deserializer.readString();
                setSystemIdInternalUnprotected(value1);
            }
            // The content type is the last slot field. Post-processing and the owner fields must
            // follow it, matching the serializer's order.
            int value1 = deserializer.readInt();
            setContentTypeUnprotected(value1);

            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.endOwner();
            return stack;
        }

    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<PersistentObject> objectsToProcess) {
        addSpecialOwnerObjects(seen);
        DomLibrary object = getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, object);
        DomLibrary object1 = getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, object1);
        DomLibraryChildContext object2 = getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, object2);
        Metadata object3 = getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, object3);
        PermissionsEntry object4 = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, object4);
        Namebase object5 = getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, object5);
        DomNode object6 = getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, object6);
        DomNode object7 = getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, object7);
        IndexListNode object8 = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, object8);
        Version object9 = getVersionInternalUnprotected();
        addReference(seen, objectsToProcess, object9);
        DomDocumentType object10 = getDocumentTypeParentUnprotected();
        addReference(seen, objectsToProcess, object10);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
