package com.minetra.dom.storage;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Fields are restored by a chain of deserialize steps (ChildDeserializer, HeaderReader,
 * ValueFrame, ElementDeserializer) and written by a chain of serialize steps (LinkSerializer,
 * NodeSerializer, ReferenceSerializer, ElementSerializer). Both chains must keep the same field
 * order, or the reader consumes bytes meant for another field.
 */
abstract class PagedDocument extends DomDocument {

    
    
    
    /**
     * Last deserialization step: assigns the element reference, reads the remaining
     * fields and finishes the owner.
     */
     private class ElementDeserializer extends DeserializeStep {
        /**
         * flags and bytePositions are shared by every step of the chain. A set bit means the
         * matching string was not written, so nothing is read for it.
         */
        private final VersionRootList element;
        private final byte[] flags;
        private final int[] bytePositions;

        ElementDeserializer(VersionRootList value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.element = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // element is null when the type byte was -128 or the flag marked it absent; the
            // reference is then left unset.
            if (element!=null) setChildRefUnchecked(element);
            if ((flags[bytePositions[1]] & 32)==0) {
                String value;
                
                
                // not null, assign value
                value = deserializer.readString();
                
                
                // write value to parent
                setPrefixString(value);
            }
            // Read unconditionally, matching the packed int ElementSerializer always copies after
            // the prefix string.
            int value;
            
            
            // assign value
            value = deserializer.readInt();
            
            
            // write value to parent
            setFlaggedInt(value);
            if ((flags[bytePositions[1]] & 4)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                setTextUnchecked(value0);
            }
            if ((flags[bytePositions[1]] & 2)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                setFlaggedTextUnchecked(value0);
            }
            if ((flags[bytePositions[2]] & 64)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                writeStringValueUnchecked2(value0);
            }
            if ((flags[bytePositions[2]] & 4)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                writeStringUnchecked2(value0);
            }
            // The mask -128 tests the byte's top bit.
            if ((flags[bytePositions[1]] & -128)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                putString(value0);
            }
            // The two packed longs ElementSerializer skips never reach the stream, so nothing is
            // read for them.
            int value0;
            
            
            // assign value
            value0 = deserializer.readInt();
            
            
            // write value to parent
            writeIntFieldUnchecked(value0);
            
            // Post-processing and owner fields follow all slot fields, in the same order as
            // serializePostProcess and serializeOwnerFields on write. popOwner comes after
            // everything belonging to this owner has been read.
            PagedDocument.this.deserializePostProcess(deserializer);
            
            PagedDocument.this.deserializeOwnerFields(deserializer);
            
            deserializer.popOwner();
            
            // Returning the incoming stack without pushing ends the chain for this object.
            return stack;//pop from the stack
        }
    }
    // assigns the index entry, then restores the element reference if present
    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (index!=null) writeIndexEntryUnchecked(index);
            // A set bit means no type byte was written. When the bit is clear, a type byte of -128
            // still denotes null.
            if ((flags[bytePositions[3]] & -128)==0) {
                int type = deserializer.readByte();// read object type flag
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);// null object, parse next
                } else {
                    VersionRootList value = VersionRootList.createOfType(null, 0, type);
                    // ElementDeserializer is pushed before ObjectDeserializeStep, so the stack
                    // restores the object first and only then resumes this document's fields.
                    // Swapping the two pushes would read the object's fields as this document's.
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);// continue with the other fields after the object
                    stack = new ObjectDeserializeStep(value, stack);// restore the object itself
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);// null object, parse next
            }
            return stack;//push new frame on the stack
        }
    }
    // assigns the permissions, reads the packed int and restores the index entry
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader(ShortMapEntry value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            
            if (permissions!=null) setPermissionsInternalUnprotected(permissions);
            
            // Bit 2 mirrors the check NodeSerializer makes before copying the optional packed int.
            if ((flags[bytePositions[2]] & 2)==0) {
                int value0 = deserializer.readInt();
                
                
                // write value to parent
                setPackedIntInternal(value0);
            }
            // No flag guards the index entry, so a type byte is always present, with -128 meaning
            // null. NodeSerializer likewise always pushes an ObjectSerializeStep for it, even when
            // its value is null.
            int type = deserializer.readByte();// read object type flag
            if (type == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);// null object, parse next
            } else {
                IndexLeafNode value0 = IndexLeafNode.createOfType(null, 0, type);
                stack = new ValueFrame(value0, flags, bytePositions, stack);// continue with the other fields after the object
                stack = new ObjectDeserializeStep(value0, stack);// restore the object itself
            }
            return stack;//push new frame on the stack
        }
    }

    // assigns the child document, then restores the permissions if present
    private class ChildDeserializer extends DeserializeStep {
        private final com.minetra.xDB_10_5_11.PersistentHashMap childDocument;
        private final byte[] flags;
        private final int[] bytePositions;

        ChildDeserializer(com.minetra.xDB_10_5_11.PersistentHashMap value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.childDocument = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (childDocument!=null) writeNodeRefInternal(childDocument);
            // A set bit 16 means the permissions are absent and no type byte follows;
            // LinkSerializer tests the same bit.
            if ((flags[bytePositions[2]] & 16)==0) {
                int type = deserializer.readByte();// read object type flag
                if (type == -128) {
                    stack = new HeaderReader(null, flags, bytePositions, stack);// null object, parse next
                } else {
                    ShortMapEntry value = ShortMapEntry.createOfType(null, 0, type);
                    stack = new HeaderReader(value, flags, bytePositions, stack);// continue with the other fields after the object
                    stack = new ObjectDeserializeStep(value, stack);// restore the object itself
                }
            } else {
                stack = new HeaderReader(null, flags, bytePositions, stack);// null object, parse next
            }
            return stack;//push new frame on the stack
        }
    }






    
    // Last serialization step: copies the remaining fields from the page data to the stream.
    private class ElementSerializer extends PageSlotBase {
        ElementSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // When isForwarded is true, every flagsOffset-guarded string is skipped whatever its
            // bit. ElementDeserializer tests the same bits in bytePositions[1].
            if (!(isForwarded(data,start) || (data[start + flagsOffset(data,start)] & 32) != 0x0)) {// the prefix string is not null, copy it
                assert freeSlots < end;
                int len = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len);
                assert freeSlots <= end;
                // a leading zero byte marks a big string stored by id
                if (data[freeSlots]==0&&len>0) {
                    // A big string slot holds an 8-byte id instead of text. The len>0 test matters
                    // because with length 0 data[freeSlots] already belongs to the next field.
                    assert len==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len);
                // Advances by len in both branches, so a big string also consumes its 8 id bytes.
                freeSlots += len;
            }
            // copy packed int
            assert( freeSlots < end );
            int len = packedIntLen( data, freeSlots );
            // Copied as raw packed bytes without decoding; only its length is needed to advance
            // the cursor.
            serializer.writeRawBytes( data, freeSlots, len );// copy entire packed int
            freeSlots += len;
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & 4) != 0x0)) {// the text string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & 2) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            // This packed long is skipped, not written, so ElementDeserializer has no matching
            // read.
            long d = StoredObject.unpackLong(data,freeSlots);//skip packed long
            freeSlots += StoredObject.packedLongLen( d );
            // Strings guarded by valueOffset bits are skipped whenever isVersioned is true. On
            // read they are tested in bytePositions[2].
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 64) != 0x0)) {// the value string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 4) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & -128) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            long d1 = StoredObject.unpackLong(data,freeSlots);//skip packed long
            freeSlots += StoredObject.packedLongLen( d1 );
            // copy packed int
            assert( freeSlots < end );
            int len2 = packedIntLen( data, freeSlots );
            serializer.writeRawBytes( data, freeSlots, len2 );// copy entire packed int
            freeSlots += len2;
            // Only the cursor moves to end here; nothing left in the slot is written.
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 8) != 0x0)) {// skip the remaining bytes of the slot
                int len3 = end - freeSlots;
                assert freeSlots <= end;
                freeSlots += len3;
            }
            
            PagedDocument.this.serializePostProcess(serializer);
            
            PagedDocument.this.serializeOwnerFields(serializer);
            return stack;// pop from the stack
        }
    }
    // serializes the referenced element if present, then the remaining fields
    private class ReferenceSerializer extends PageSlotBase {
        ReferenceSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // Presence is tested on the lengthOffset byte unless isExtended. This is the bit
            // ValueFrame checks at bytePositions[3].
            if (!(isExtended(data,start)||(data[start + lengthOffset(data,start)] & -128) != 0x0)) {// the reference is not null
                long d0 = StoredObject.unpackLong(data,freeSlots);
                freeSlots += StoredObject.packedLongLen(d0);
                // Stored references are relative: the decoded diff is added to this object's own
                // page-and-slot, and the result is split into page and slot.
                long diff = getRelDiff(d0);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS( id );
                VersionRootList value = VersionRootList.create(idpage,idslot);
                // freeSlots is handed on so ElementSerializer resumes right after the packed
                // reference. Pushing it below ObjectSerializeStep writes the element before the
                // remaining fields, the order ValueFrame reads them in.
                stack = new ElementSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
                stack = new ObjectSerializeStep(value, stack);//push new frame on the stack
            } else {// the object is null, continue with the rest of the object
                stack = new ElementSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            }
            return stack;
        }

    }
    // copies the packed int, skips four packed longs and serializes the index entry
    private class NodeSerializer extends PageSlotBase {
        NodeSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 2) != 0x0)) {// the packed int is present, copy it
                assert freeSlots < end;
                int len4 = packedIntLen( data, freeSlots );
                serializer.writeRawBytes( data, freeSlots, len4 );
                freeSlots += len4;
            }
            // Four packed longs are consumed here, but only the fourth is used; the first three
            // are skipped and never written.
            long longValue4 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue4 );
            long longValue5 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue5 );
            long longValue6 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue6 );
            long longValue7 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue7 );
            IndexLeafNode value;
            // A stored 0 means there is no index entry; any other value is a relative reference
            // like the others.
            if (longValue7==0) value=null;
            else {
                long diff0 = getRelDiff( longValue7 );
                long id0 = getPageAndSlot() + diff0;
                Page idpage0 = getPageFromPS( id0 );
                int idslot0 = StoredObject.getSlotFromPS( id0 );
                value = IndexLeafNode.fromPage(idpage0,idslot0);
            }
            // The continuation is pushed first so the index entry is written before the reference
            // and the remaining fields.
            stack = new ReferenceSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            stack = new ObjectSerializeStep(value, stack);//push new frame on the stack
            return stack;
        }

    }
    // serializes the permissions if present, then the remaining fields
    private class LinkSerializer extends PageSlotBase {
        LinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // Permissions are written only when bit 16 is clear and the slot is not versioned.
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 16) != 0x0)) {// the reference is not null
                long d5 = StoredObject.unpackLong(data,freeSlots);
                freeSlots += StoredObject.packedLongLen(d5);
                long diff1 = getRelDiff(d5);
                long id1 = getPageAndSlot() + diff1;
                Page idpage1 = getPageFromPS(id1);
                int idslot1 = StoredObject.getSlotFromPS( id1 );
                ShortMapEntry value1 = ShortMapEntry.create(idpage1,idslot1);
                stack = new NodeSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
                stack = new ObjectSerializeStep(value1, stack);//push new frame on the stack
            } else {// the object is null, continue with the rest of the object
                stack = new NodeSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            }
            return stack;
        }

    }
}
