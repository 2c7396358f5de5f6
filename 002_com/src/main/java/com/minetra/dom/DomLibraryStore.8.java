package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializerContinuation;
import com.minetra.core.ObjectDeserializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.index.IndexInConstructionListNode;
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

abstract class DomLibraryStore extends DomLibraryChild {

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P E R S I S T E N C E   S U P P O R T   M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Deserializes all fields of this object. 
     */
    @Override
    protected DeserializerContinuation deserializeFields(final Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {

        // STEP 1: Read the persisted representation of this object from disk.

        String containingSegmentId = deserializer.readString();
        SegmentRef containingSegment = deserializer.getSegment(containingSegmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        // Exactly three flag bytes follow the segment id. In them a clear bit means the matching
        // field is present.
        for (int i=0; i<numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();

        // STEP 2: allocate space in segment; fields flagged as absent take no slot

        int len = 3;
        if ((flags[2] & 0x40) == 0)
            len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & 0x80) == 0)
            len += 1;
        if ((flags[1] & 0x40) == 0)
            len += 1;
        len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & 0x10) == 0)
            len += 1;
        if ((flags[1] & 8) == 0)
            len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & 0x20) == 0)
            len += 1;
        len += 1;
        if ((flags[1] & 4) == 0)
            len += 1;
        if ((flags[1] & 2) == 0)
            len += 1;

        int pageType = 3;
        Page page = session.getFreePage(containingSegment, pageType);
        int slot = 0;
        byte[] pageBytes = initializeOwnerPage(page, len, 2);
        int offset = getOffset(pageBytes, slot);
        // The slot entry gives the record's start position as a two-byte value.
        int start = Page.readUnsignedShort(pageBytes, offset);
        // Copies the flag bytes to the start of the record, so the stored record carries the same
        // presence bits that sized it.
        for (int i=0; i<numflags; i++) {
            pageBytes[start+i] = flags[i];
        }
        setPageAndSlot(page, slot);

        // The owner scope opens here, stays open across every link of the chain, and is closed
        // only by the last link.
        deserializer.beginOwner(this);

        // STEP 3: and initialize all fields

        long id = deserializer.readLong();
        // Id and options are always present and come before any optional field.
        setIdInternalUnprotected(id);
        int options = deserializer.readInt();

        setOptionsUnprotected(options);
        // Name and description are read only when their flag bit is clear; otherwise their setters
        // are not called.
        if ((flags[1] & 0x80) == 0) {
            String name = deserializer.readString();
            setNameInternalUnprotected(name);
        }
        if ((flags[1] & 0x40) == 0) {
            String description = deserializer.readString();
            setDescriptionUnprotected(description);
        }
        if ((flags[1] & 0x10) == 0) {
            final int type = deserializer.readByte();
            // A type byte of -128 (Byte.MIN_VALUE) marks a null reference. No object is created,
            // but the next link is still queued so the chain goes on to later fields.
            if (type == -128) {
                deserializer_cont = new DeserializerContinuationMetadataInternal(null, flags, deserializer_cont);
            } else {                
                Metadata value = Metadata.newMetadata(null, 0, type);
                deserializer_cont = new DeserializerContinuationMetadataInternal(value, flags, deserializer_cont);
                // The object continuation wraps the metadata continuation and is the one returned,
                // so the nested object is handled first. Setting the field and reading the next
                // field wait in the inner continuation.
                deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
            }
        } else {
            // An absent field still queues the next link. Without it every later field would stay
            // unread and endOwner would never be reached.
            deserializer_cont = new DeserializerContinuationMetadataInternal(null, flags, deserializer_cont);
        }
        return deserializer_cont;

    }

        /**
         * One link of the continuation chain. Each link stores the field read by the link before
         * it, then reads the next field. Stream order is metadata, permissions, index list head,
         * last id and child segment id, version spaces list head, segment id list head, then
         * descendant segment id list head. All links share the same three flag bytes.
         */
        private class DeserializerContinuationMetadataInternal extends DeserializerContinuation {
            private final Metadata value;
            private final byte[] flags;
            DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                // A null value means the type byte was -128 or the field was flagged absent, so
                // the setter is skipped and the field is left as it was.
                if (value != null) {
                    setMetadataInternalUnprotected(value);
                }
                if ((flags[1] & 8) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationPermissionsInternal(null, flags, deserializer_cont);
                    } else {                
                        PermissionsEntry value = PermissionsEntry.newPermissionsEntry(null, 0, type);
                        deserializer_cont = new DeserializerContinuationPermissionsInternal(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationPermissionsInternal(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        private class DeserializerContinuationPermissionsInternal extends DeserializerContinuation {
            private final PermissionsEntry value;
            private final byte[] flags;
            DeserializerContinuationPermissionsInternal(PermissionsEntry value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                if (value != null) {
                    setPermissionsInternalUnprotected(value);
                }
                // The index list head has no flag bit, so its type byte is always present in the
                // stream.
                final int type = deserializer.readByte();
                if (type == -128) {
                    deserializer_cont = new DeserializerContinuationIndexListHead(null, flags, deserializer_cont);
                } else {                
                    IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                    deserializer_cont = new DeserializerContinuationIndexListHead(value, flags, deserializer_cont);
                    deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        private class DeserializerContinuationIndexListHead extends DeserializerContinuation {
            private final IndexListNode value;
            private final byte[] flags;
            DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                if (value != null) {
                    setIndexListHeadUnprotected(value);
                }
                long lastId = deserializer.readLong();
                setLastIdUnprotected(lastId);
                // The child segment id sits between lastId and the version spaces type byte, and
                // is read only when its flag bit is clear.
                if ((flags[1] & 0x20) == 0) {
                    String childSegmentId = deserializer.readString();
                    setChildSegmentIdInternalUnprotected(childSegmentId);
                }
                // The version spaces list head has no flag bit either; its type byte always
                // follows lastId and the optional child segment id.
                final int type = deserializer.readByte();
                if (type == -128) {
                    deserializer_cont = new DeserializerContinuationVersionSpacesListHead(null, flags, deserializer_cont);
                } else {                
                    VersionSpacesListNode value = VersionSpacesListNode.newVersionSpacesListNode(null, 0, type);
                    deserializer_cont = new DeserializerContinuationVersionSpacesListHead(value, flags, deserializer_cont);
                    deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        private class DeserializerContinuationVersionSpacesListHead extends DeserializerContinuation {
            private final VersionSpacesListNode value;
            private final byte[] flags;
            DeserializerContinuationVersionSpacesListHead(VersionSpacesListNode value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                if (value != null) {
                    setVersionSpacesListHeadUnprotected(value);
                }
                if ((flags[1] & 4) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationSegmentIdListHead(null, flags, deserializer_cont);
                    } else {                
                        SegmentId value = SegmentId.newSegmentId(null, 0, type);
                        deserializer_cont = new DeserializerContinuationSegmentIdListHead(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationSegmentIdListHead(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        private class DeserializerContinuationSegmentIdListHead extends DeserializerContinuation {
            private final SegmentId value;
            private final byte[] flags;
            DeserializerContinuationSegmentIdListHead(SegmentId value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                if (value != null) {
                    setSegmentIdListHeadUnprotected(value);
                }
                if ((flags[1] & 2) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, deserializer_cont);
                    } else {                
                        SegmentId value = SegmentId.newSegmentId(null, 0, type);
                        deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializerContinuation(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Last link of the chain, and the only one that finishes the owner: post-processing, the
         * owned objects, then endOwner, which pairs with beginOwner in deserializeFields.
         */
        private class DeserializerContinuationDescendantSegmentIdListHead extends DeserializerContinuation {
            private final SegmentId value;
            private final byte[] flags;
            DeserializerContinuationDescendantSegmentIdListHead(SegmentId value, byte[] flags, DeserializerContinuation deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializerContinuation call(Deserializer deserializer, DeserializerContinuation deserializer_cont) throws IOException {
                if (value != null) {
                    setDescendantSegmentIdListHeadUnprotected(value);
                }

                // STEP 4: give the last object the chance to do post-processing after all fields are read;
                deserializePostProcess(deserializer);

                // now keep on reading and postprocessing all objects "contained" in this one
                deserializeOwnerFields(deserializer);

                // STEP 5: finish up the reading process
                deserializer.endOwner();
                return deserializer_cont;
            }
        }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   G a r b a g e   C o l l e c t i o n   S u p p o r t
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds all objects referenced by this object that have not been seen yet.
     * @param seen a set of object id's that have already been seen.
     * @param objectsToProcess a collection in which all already unseen referenced objects
     *                         should be put into (so that they can be explored later)
     */
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<PersistentObject> objectsToProcess) {

        // first process all special references that this object has, e.g. pointers to extraneous objects
        addSpecialOwnerObjects(seen);

        // compute all references that this object has
        IndexInConstructionListNode indexInConstructionList_ref = getIndexInConstructionListHeadUnprotected();
        // Special owner objects are handled before this point, with only the seen set. From here
        // every persistent reference is passed in turn; one left out is not queued from this
        // object while references are traced.
        addReference(seen, objectsToProcess, indexInConstructionList_ref);
        DomLibrary ownerLibrary_ref = this.getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, ownerLibrary_ref);
        DomLibrary parentLibrary_ref = this.getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, parentLibrary_ref);
        DomLibraryChildContext libraryChildContext_ref = this.getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, libraryChildContext_ref);
        Metadata metadata_ref = this.getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, metadata_ref);
        PermissionsEntry permissions_ref = this.getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions_ref);
        Namebase nameBase_ref = this.getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, nameBase_ref);
        DomNode firstChild_ref = this.getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, firstChild_ref);
        DomNode lastChild_ref = this.getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, lastChild_ref);
        IndexListNode indexListHead_ref = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, indexListHead_ref);
        DatabaseRef databaseRef_ref = getDatabaseRefUnprotected();
        addReference(seen, objectsToProcess, databaseRef_ref);
        DomCatalog catalogRef_ref = getCatalogRefUnprotected();
        addReference(seen, objectsToProcess, catalogRef_ref);
        VersionSpacesListNode versionSpacesListHead_ref = getVersionSpacesListHeadUnprotected();
        addReference(seen, objectsToProcess, versionSpacesListHead_ref);
        SegmentId segmentIdListHead_ref = this.getSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, segmentIdListHead_ref);
        SegmentId descendantSegmentIdListHead_ref = this.getDescendantSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, descendantSegmentIdListHead_ref);


        // also process all non-XOD references by means of a helper method
        addNonXodObjectReferences(seen, objectsToProcess);

    }

}
