package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

abstract class SlotBackedNode extends DomLibrary {

    /**
     * Last step for this node: it applies the object read under flag 0x01, then the value,
     * post-processed data and owner fields, and finally leaves the owner scope.
     */
    private class DeserializeFinisher extends DeserializeStep {

        private final PageSlotText owner;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinisher(PageSlotText value, byte[] flgs, int[] endbytep, 
                DeserializeStep stack) {
            super(stack);
            owner = value;
            flags = flgs;
            bytePos = endbytep;
        }
        
        @Override
        protected DeserializeStep execute(Deserializer deserializer, 
                DeserializeStep stack) 
                throws IOException {
            if(owner != null) updateReference(owner);
            // The value is read only when the stream's flag byte has 0x80 clear. This matches
            // SerializeFrame, which writes the value only when the stored flag has 0x80 clear.
            if((flags[bytePos[1]] & 0x80) == 0) { // InternalName
                String value = deserializer.readString();
                setInternalName(value);
            }
            // Post-processing and owner fields are read after the value, in the order
            // SerializeFrame writes them. popOwner must come last.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }


    /**
     * Applies the object read under flag 0x02 through setPrimaryReferenceRaw. It then reads the
     * field guarded by 0x01 and hands it to a DeserializeFinisher.
     */
    private class PrimaryReferenceStep extends DeserializeStep {

        private final PageSlotText reference;
        private final byte[] flags;
        private final int[] bytePos;

        PrimaryReferenceStep(PageSlotText value, byte[] flgs, int[] endbytep, 
                DeserializeStep stack) {
            super(stack);
            reference = value;
            flags = flgs;
            bytePos = endbytep;
        }
        
        @Override
        protected DeserializeStep execute(Deserializer deserializer, 
                DeserializeStep stack) 
                throws IOException {
            if (reference != null) setPrimaryReferenceRaw(reference);
            
            // Each step first stores the object read by the step before it, then reads its own
            // field. Steps run last-pushed first, so the ObjectDeserializeStep for value fills it
            // before the step pushed under it receives it.
            if ((flags[bytePos[1]] & 0x01) == 0){ //Reference
                int type = deserializer.readByte();
                // A type byte of -128 means no object follows. The next step then gets null and
                // leaves its reference unchanged.
                if(type == -128) {
                    stack = new DeserializeFinisher(null, flags, bytePos, 
                            stack);
                } else {
                    PageSlotText value = PageSlotText.create(null, 0, type);
                    stack = new DeserializeFinisher(value, flags, bytePos, 
                            stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializeFinisher(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    
    /**
     * Applies the VersionNode it was given, then reads the field guarded by 0x02 and queues a
     * PrimaryReferenceStep for it. The flags byte is read at execute time from flags[bytePos[1]].
     */
    private class ChildDeserializeStep extends DeserializeStep {

        private final VersionNode owner;
        private final byte[] flags;
        private final int[] bytePos;

        ChildDeserializeStep(VersionNode value, byte[] flgs, int[] endbytep, 
                DeserializeStep stack) {
            super(stack);
            owner = value;
            flags = flgs;
            bytePos = endbytep;
        }
        
        @Override
        protected DeserializeStep execute(Deserializer deserializer, 
                DeserializeStep stack) 
                throws IOException {
            if(owner != null) setRefUnchecked(owner);
            if ((flags[bytePos[1]] & 0x02) == 0){ //Reference
                int type = deserializer.readByte();
                if(type == -128) {
                    stack = new PrimaryReferenceStep(null, flags, bytePos, stack);
                } else {
                    PageSlotText value = PageSlotText.create(null, 0, type);
                    stack = new PrimaryReferenceStep(value, flags, bytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new PrimaryReferenceStep(null, flags, bytePos, stack);
            }
            return stack;
        }
    }


    /**
     * Writes this node's value and the fields that follow it. freeSlots serves as the position of
     * the value in the slot and is advanced past it.
     */
    private class SerializeFrame extends PageSlotBase {

        SerializeFrame(Page slotpage, int start, int end, int fs,
                SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }


        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, 
                SerialFrame stack) 
                throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if(!SlotBackedNode.isNullField(data, start)) {
                int flgs = (int) (data[start + SlotBackedNode.getFlagsOffset(data, start)]);
                if((flgs & 0x80) == 0) {
                    int len = end - freeSlots;
                    assert freeSlots <= end;
                    // A boxed big string goes through serializeBigString by its id rather than as
                    // the raw 8 id bytes.
                    if(data[freeSlots] == 0 && len > 0) {
                        // it's a boxed big string
                        assert len == 8;
                        long stringId = SlotBackedNode.getBigStringId(data, freeSlots);
                        SlotBackedNode.serializeBigString(
                                serializer, SlotBackedNode.this.getSession(), stringId);
                    } else {
                        // it's a normal string
                        serializer.writeUtf8Bytes(data, freeSlots, len);
                    }
                    freeSlots += len;
                }
            }
            // Post-processing and owner fields follow the value, in the order DeserializeFinisher
            // reads them.
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }


    // Stores the primary reference as a packed distance from this object's
    // page and slot; a null value sets the reference's null flag instead.
    private void setReference(PageSlotText value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        // The slot directory entry holds the record's start at offset and its end two bytes before
        // it, both as unsigned shorts.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // The range must be non-empty; otherwise the access fails with the class, page id and slot
        // in the message.
        if(end <= start) {
            throw new MinetraException(104, 
                    getClass().getName() + "(" + getPageid() + ", " 
                    + getSlot() + ')');
        }
        // A first byte of -0x80 or -0x7f marks a forwarded record. -0x80 is followed by a packed
        // distance relative to this node's page and slot, while -0x7f takes the target from
        // getForwardedOid. Each access resolves the forward this way before reading fields.
        if(data[start] <= -0x7f) {
            long refps;
            if(data[start] == -0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, 
                        start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, 
                start)] & 0x01) == 0){
            // Walks the record's fields in stored order to find the primary reference. Each
            // optional field is present only while its flag bit is clear: 0x40, 0x20 and 0x10
            // guard fields stored as a packed int length followed by that many bytes, 0x08 and
            // 0x04 guard single packed longs, the terminator's 0x80 bit guards a packed int, and
            // 0x02 guards the long before the reference. The same walk appears in readValue and
            // writeValue and must stay in step with them.
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs); 
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
           if(!isNullField(data, start) && (data[start + 
                   getFlagsOffset(data, start)] & 0x02) == 0) {
               fs += packedLongLen(data, fs);
           } 

            fo = fs;
            assert fo < end;
            // oldlen is the packed size of the present reference, which is replaced in place
            // below.
            oldlen = packedLongLen(data, fo);
        } else {
            // The reference is null here, or the record is a null field, so no reference bytes
            // exist. oldlen and fo stay 0, and the walk below finds the insertion point. The flag
            // is cleared now; a null value sets it again below.
            if (hasPendingValue()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(104, 
                            getClass().getName() + "(" + getPageid() + ", " 
                            + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : 
                        slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[(start + getFlagsOffset(data,start))] &= ~0x01; // now not null	

        }
        // A null reference only sets the flag and removes the old packed bytes, if any; no
        // distance is stored.
        if(value == null) {
            int fs = start;
            fs += getFlagsOffset(data, start);
            data[fs] |= 0x01;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // The reference is stored as a distance between page-and-slot values. A reference to this
        // node itself would give 0, which the assertion excludes.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long absDiff = getAbsDiff(diff);
        // fo is still 0 when no reference bytes existed. The walk then stops just after the field
        // flagged 0x02, which is where the reference is inserted.
        if(fo == 0) {
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            fo = fs;
        }
        int len = packedLongLen(absDiff);
        // Resizes in place so the packed distance fits exactly. A distance that packs into 2 bytes
        // where 3 were used shrinks the record by 1.
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen) {
            // When enlarge returns true, the record is located again through the slot directory,
            // forwarding included. fo is then rebased on the new start, since the old data, start
            // and fo no longer apply. For example, an fo 40 bytes past the old start becomes start
            // + 40.
            if(enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : 
                        slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, absDiff);
    }


    @Override
    void setReferenceChecked(PageSlotText element) {
        checkWriteAuthority();
        setReference(element);
    }

    // Sets the primary reference without an authority check; used during
    // deserialization.
    private void updateReference(PageSlotText value) {
        setReference(value);
    }



    // The value string lies at the end of the record; a long string is
    // stored apart and only its id is kept in the record.
    private String readValue(){
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(104, 
                    getClass().getName() + "(" + getPageid() + ", " 
                    + getSlot() + ')');
        }
        if(data[start] <= -0x7f) {
            long refps;
            if(data[start] == -0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, 
                        start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (!isNullField(data, start) && (data[start + 
                getFlagsOffset(data, start)] & 0x80) == 0) {
            // Same field walk as in setReference, continued past the reference guarded by 0x01; it
            // ends where the value string starts.
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs); 
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            } 
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }


            int stringend = end;
            assert fs <= end;
            assert stringend <= end;
            // The value takes everything from fs to the slot's end. A zero first byte in a
            // non-empty tail means a boxed big string with an 8-byte id. An empty tail, with fs
            // equal to end, is decoded as a normal string.
            if(data[fs] == 0 && stringend > fs) {
                // it's a boxed big string
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                // it's a normal string
                return Page.decodeString(data, fs, stringend);
            }
        }
        return null;
    }



    String getValue(){
        checkReadAuthority();
        return readValue();
    }    
    
    // Reads the value without an authority check.
    private String readValueUnchecked() {
        return readValue();
    }


    /**
     * Replaces the value string at the end of the record. It resizes the record and switches
     * between inline and boxed form as needed; null clears the value.
     */
    private void writeValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(104, 
                    getClass().getName() + "(" + getPageid() + ", " 
                    + getSlot() + ')');
        }
        if(data[start] <= -0x7f) {
            long refps;
            if(data[start] == -0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, 
                        start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if (!isNullField(data, start) && ((data[start + 
                getFlagsOffset(data, start)] & 0x80) == 0)){
            // Same field walk as in readValue; fo ends at the start of the value string, and
            // oldlen is the whole tail.
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs); 
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte in a non-empty tail marks a boxed big string whose 8 bytes are its
            // id. The id is kept so the stored string can be reused or deleted below; otherwise
            // wasBigString stays 0.
            if(data[stringstart] == 0 && stringlength > 0) {
                // it's a boxed big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            if (hasPendingValue()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 
                            27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + getFlagsOffset(data, start)] &= ~0x80; // now not null 
        }
        // A null value sets the 0x80 flag and removes the old tail bytes.
        if(value == null) {
            data[start + getFlagsOffset(data, start)] |= 0x80;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        if(fo == 0) {
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Values whose encoded length exceeds a fifth of the page size are stored apart, and the
        // record keeps only their 8-byte id. With an 8192-byte page the limit is 1638, so a value
        // that encodes to 1700 bytes takes 8 bytes in the record.
        if(len > getPageSize() / 5) {
            bigString = true;
            // only the big string's id is kept in the record
            len = 8; 
        }
        // The record is resized before anything is written, so len must equal the number of bytes
        // Page.writeString or setBigStringId will put at fo.
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen) {
            if(enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + '(' + getPageid() + ", " 
                                + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : 
                        slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        if(bigString) {
            // An existing boxed string is updated under its current id, so the id already in the
            // record stays valid and is not rewritten.
            if(wasBigString != 0) {
                repackBigString(
                        getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(
                        getSession(), getOwnerId(), value);
                // The page's writable data is fetched again after packBigString rather than
                // reusing data.
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            // Going from a boxed value to an inline one deletes the stored big string. The page
            // data is fetched again after deleteBigString and before the inline write; keep that
            // order.
            if(wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }


    void setValue(String value) {
        checkWriteAuthority();
        writeValue(value);
    }    
    
    
    /**
     * Writes through writeValue without an authority check; DeserializeFinisher uses it.
     */
    private void setInternalName(String value) {
        writeValue(value);
    }

    
}
