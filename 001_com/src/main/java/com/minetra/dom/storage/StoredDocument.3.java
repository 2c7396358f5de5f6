package com.minetra.dom.storage;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

/**
 * Represents the stored version of the Document object.
 */
abstract class StoredDocument extends DomDocument 
{
    /**
     * Deserialization step for this document's stored fields. It applies the ref target read so
     * far, then schedules the permissions and, through Frame, the child index.
     */
    private class NodeFrame extends DeserializeStep {

        private final ObjectHashTable refTarget;
        private final byte[] flags;

        NodeFrame(ObjectHashTable value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            refTarget = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deser, DeserializeStep stack)
            throws IOException
        {
            // A null ref target is not written here, so the absent flag is left as stored.
            if (refTarget != null) {
                StoredDocument.this.storeRefTarget(refTarget);
            }

            // flag 0x10 of the third header byte: no permissions stored
            if ((flags[2] & 0x10) == 0) {
                int type = deser.readByte();
                if (type == -128) {
                    // Steps run last-pushed-first, so the DeserializeObjectStep pushed after this
                    // Frame fills val before the Frame runs and applies it as the permissions. A
                    // type byte of -128 marks a null entry, and no object step is pushed.
                    stack = new Frame(null, flags, stack);
                } else {
                    PermissionEntry val = PermissionEntry.create(null, 0, type);
                    stack = new Frame(val, flags, stack);
                    stack = new DeserializeObjectStep(val, stack);
                }
            } else {
                stack = new Frame(null, flags, stack);
            }

            return stack;
        }
    }
    
    /**
     * Second step: applies the permissions produced by the step before it, then schedules the
     * ChildIndexNode and the following NameStep.
     */
    private class Frame extends DeserializeStep {

        private final PermissionEntry permissions;
        private final byte[] flags;

        Frame(PermissionEntry value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            permissions = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deser, DeserializeStep stack)
            throws IOException
        {
            // A null entry leaves the stored permissions untouched.
            if (permissions != null) {
                StoredDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            int type = deser.readByte();
            if (type == -128) {
                stack = new NameStep(null, flags, stack);
            } else {
                ChildIndexNode val = ChildIndexNode.create(null, 0, type);
                stack = new NameStep(val, flags, stack);
                // Same ordering as in NodeFrame: the ChildIndexNode is deserialized first, then
                // NameStep receives it. Unlike the permissions, this type byte is always read,
                // with -128 meaning null.
                stack = new DeserializeObjectStep(val, stack);
            }

            return stack;
        }
    }

    /**
     * Reads the ref target from the page without an authority check. Returns null when flag 0x20
     * of the third header byte is set.
     */
    private ObjectHashTable readRefTarget()
    {
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted byte range means the slot holds no record, and this is reported
        // with the class name and page/slot.
        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                // For a moved object, the packed long after the marker byte is an offset relative
                // to this node's page-and-slot.
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            // The short at byte 27 of the page bounds the valid slot numbers.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag 0x20 of the third header byte: no ref target stored
        if ((data[start + 2] & 0x20) != 0) return null;

        // skip the header and the fields stored before the ref target
        int fieldOffset = start;
        // Field walk: 3 header bytes, a packed long, a packed int, then two length-prefixed fields
        // that are present only while bits 0x10 and 8 of the second header byte are clear, then
        // three packed longs. Example: with start 100, a 2-byte long, a 1-byte int and a present
        // first field with a 1-byte prefix and length 4, the offset reaches 103, 105, 106 and then
        // 111.
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        // After the three packed longs the optional fields follow in a fixed order: ref target
        // (present while 0x20 is clear), permissions (present while 0x10 is clear), the version
        // reference (always present) and then the node reference. Every read and write walks this
        // same order, so a change to the layout must be made in all of them.
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        assert fieldOffset < end;
       
        // The stored value is a relative distance, which is converted back to an absolute
        // page-and-slot against this node's own position.
        long pos = unpackLong(data, fieldOffset);
        long rel = getRelDiff(pos);
       
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
         
        return ObjectHashTable.forSlot(slotpg, slt);
    }

    @Override
    public ObjectHashTable getDocumentRef()
    {
        // Public access requires read authority. The internal variant skips it.
        checkReadAuthority();
        return readRefTarget();
    }

    private ObjectHashTable readRefTargetInternal() 
    {
        return readRefTarget();
    }


    /**
     * Writes or clears the ref target in place and keeps the record's byte length in step with the
     * packed size of the new value.
     */
    private void writeRefTarget(ObjectHashTable value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // valueOffset stays 0 while the field is absent. A real field offset is always at least
        // start + 3, so 0 cannot be confused with a located field.
        int oldlen = 0;
        
        int fieldOffset;
        int valueOffset = 0;
        
        // flag 0x20 of the third header byte: no ref target stored
        if ((data[start + 2] & 0x20) != 0) {
            
            // Clearing the flag first marks the field as present. The bytes for it are inserted
            // below through enlarge, starting from oldlen 0.
            data[start + 2] &= ~0x20;

        } else {

            fieldOffset = start;
            fieldOffset += 3;
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedIntLen(data, fieldOffset);
            if ((data[start + 1] & 0x10) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            if ((data[start + 1] & 8) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            
            valueOffset = fieldOffset;
            assert valueOffset < end;
           
            oldlen = packedLongLen(data, valueOffset);
        }
        
        // Null sets the absent flag and removes the old bytes entirely. If the field was already
        // absent, oldlen is 0 and nothing is removed.
        if (value == null) {
            fieldOffset = start;
            fieldOffset += 2; 
            data[fieldOffset] |= 0x20;
            if (oldlen != 0) shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }
        
        long rel = value.getPageAndSlot() - getPageAndSlot(); 
        
        // The reference is stored relative to this node, and a node may not refer to itself.
        assert rel != 0 : rel;
        
        long diff = getAbsDiff(rel);
        
        // The field was absent, so its insertion point is where it would sit: right after the
        // three packed longs.
        if (valueOffset == 0) {
        
            fieldOffset = start;
            fieldOffset += 3;
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedIntLen(data, fieldOffset);
            if ((data[start + 1] & 0x10) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            if ((data[start + 1] & 8) == 0) {
                fieldOffset += packedIntLen(data, fieldOffset)
                    + unpackInt(data, fieldOffset);
            }
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            fieldOffset += packedLongLen(data, fieldOffset);
            
            valueOffset = fieldOffset;
        }
        
        int len = packedLongLen(diff);
        // The packed form can change size. Example: an old 2-byte entry that becomes 1 byte
        // shrinks the record by 1; one that becomes 3 bytes grows it by 1 at valueOffset before
        // packLong writes it.
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen
            && enlarge(data, slot, valueOffset, len - oldlen)) {
            // the object was moved while enlarging it, so locate it again
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
    
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid()
                                             + ", " + getSlot() + ")");
    
    
            // if this element is a forwarding object, we have to retry at the other location
            if (data[start] <= -127) { 
                
                long ps;
                
                // case of moved object
                if (data[start] == -128) {
                    ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                // case of forwarded object (relocated object)
                else {
                    ps = getForwardedOid();
                }
                
                slotpage = getPageFromPS(ps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(ps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
    
            // Example: valueOffset 118 with start 100 gives relative 18. If the record now starts
            // at 40, the value is written at 58.
            valueOffset = start + relative;
        }
        
        packLong(data, valueOffset, diff);
    }


    @Override
    public void setRefTarget(ObjectHashTable value)
    {
        // Public writes require write authority. storeRefTarget, used during deserialization,
        // skips it.
        checkWriteAuthority();
        
        writeRefTarget(value);
    }


    // does not use authority check
    private void storeRefTarget(ObjectHashTable value)
    {
        writeRefTarget(value);
    }

	// does not use authority check
	private PermissionEntry readPermissionsInternal() {
		// Reads permissions without an authority check. Returns null when flag 0x10 is set.
		checkInterrupt();

		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		int offset;
		int start;
		int end;

		// get data for this slot
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");
		}

		// if this element is a forwarding object, we have to retry at the
		// other location
		if (data[start] <= -127) {

			long pgslt;

			// case of moved object
			if (data[start] == -128) {
				pgslt = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			}
			// case of forwarded object (relocated object)
			else {
				pgslt = getForwardedOid();
			}

			slotpage = getPageFromPS(pgslt);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(pgslt);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// flag 0x10 of the third header byte: no permissions stored
		if ((data[start + 2] & 0x10) != 0)
			return null;

		int fieldOffset = start;
		fieldOffset += 3;
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedIntLen(data, fieldOffset);
		if ((data[start + 1] & 0x10) == 0) {
			fieldOffset += packedIntLen(data, fieldOffset)
					+ unpackInt(data, fieldOffset);
		}
		if ((data[start + 1] & 8) == 0) {
			fieldOffset += packedIntLen(data, fieldOffset)
					+ unpackInt(data, fieldOffset);
		}
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedLongLen(data, fieldOffset);
		fieldOffset += packedLongLen(data, fieldOffset);

		// skip the ref target, if stored
		if ((data[start + 2] & 0x20) == 0)
			fieldOffset += packedLongLen(data, fieldOffset);

		assert fieldOffset < end;

		long pos = unpackLong(data, fieldOffset);
		long rel = getRelDiff(pos);

		long pgslt = getPageAndSlot() + rel;

		Page slotpg = getPageFromPS(pgslt);
		int slt = getSlotFromPS(pgslt);

		return PermissionEntry.forSlot(slotpg, slt);
	}

	@Override
	protected PermissionEntry getPermissionsInternalUnprotected() {
		return readPermissionsInternal();
	}

	/**
	 * Writes or clears the permissions in place, adjusting the record's size the same way as
	 * writeRefTarget.
	 */
	private void writePermissions(PermissionEntry value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		int offset;
		int start;
		int end;

		// get data for this slot
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);
		end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start)
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", "
							+ getSlot() + ")");

		// if this element is a forwarding object, we have to retry at the
		// other location
		if (data[start] <= -127) {

			long pgslt;

			// case of moved object
			if (data[start] == -128) {
				pgslt = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			}
			// case of forwarded object (relocated object)
			else {
				pgslt = getForwardedOid();
			}

			slotpage = getPageFromPS(pgslt);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(pgslt);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int oldlen = 0;

		int fieldOffset;
		int valueOffset = 0;

		// flag 0x10 of the third header byte: no permissions stored
		if ((data[start + 2] & 0x10) != 0) {

			// Clearing the flag marks the permissions as present. Their insertion point below
			// depends only on the 0x20 flag, so clearing 0x10 first does not move it.
			data[start + 2] &= ~0x10;

		} else {

			fieldOffset = start;
			fieldOffset += 3;
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedIntLen(data, fieldOffset);
			if ((data[start + 1] & 0x10) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			if ((data[start + 1] & 8) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);

			if ((data[start + 2] & 0x20) == 0)
				fieldOffset += packedLongLen(data, fieldOffset);

			valueOffset = fieldOffset;
			assert valueOffset < end;

			oldlen = packedLongLen(data, valueOffset);
		}

		// Null sets flag 0x10 and drops the old bytes. A field that was already absent has oldlen
		// 0 and is left as it is.
		if (value == null) {
			fieldOffset = start;
			fieldOffset += 2;
			data[fieldOffset] |= 0x10;
			if (oldlen != 0)
				shrinkObject(data, slot, valueOffset, oldlen);
			return;
		}

		long rel = value.getPageAndSlot() - getPageAndSlot();
		assert rel != 0 : rel;
		long diff = getAbsDiff(rel);

		if (valueOffset == 0) {

			fieldOffset = start;
			fieldOffset += 3;
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedIntLen(data, fieldOffset);
			if ((data[start + 1] & 0x10) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			if ((data[start + 1] & 8) == 0) {
				fieldOffset += packedIntLen(data, fieldOffset)
						+ unpackInt(data, fieldOffset);
			}
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);
			fieldOffset += packedLongLen(data, fieldOffset);

			// Permissions follow the ref target, so its bytes are skipped only when it is stored.
			if ((data[start + 2] & 0x20) == 0)
				fieldOffset += packedLongLen(data, fieldOffset);

			valueOffset = fieldOffset;
		}

		int len = packedLongLen(diff);
		if (len < oldlen) {
			shrinkObject(data, slot, valueOffset, oldlen - len);
		} else if (len > oldlen
				&& enlarge(data, slot, valueOffset, len - oldlen)) {
			// the object was moved while enlarging it, so locate it again
			int relative = valueOffset - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			if (end <= start)
				throw new MinetraException(104,
						getClass().getName() + "(" + getPageid() + ", "
								+ getSlot() + ")");

			// if this element is a forwarding object, we have to retry at the
			// other location
			if (data[start] <= -127) {

				long ps;

				// case of moved object
				if (data[start] == -128) {
					ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				}
				// case of forwarded object (relocated object)
				else {
					ps = getForwardedOid();
				}

				slotpage = getPageFromPS(ps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(ps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}

			valueOffset = start + relative;
		}

		packLong(data, valueOffset, diff);
	}

	@Override
	protected void setPermissionsInternalUnprotected(PermissionEntry value) {
		writePermissions(value);
	}

    /**
     * Reads the version reference without an authority check, both directly and through
     * getVersionRef.
     */
    private Namebase readVersionRef()
    {
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        // The version reference follows whichever of the ref target and permissions are stored.
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        assert fieldOffset < end;
       
        // The version reference is always stored; a zero entry means none.
        long pos = unpackLong(data, fieldOffset);
        
        // a zero entry means no version reference
        if (pos == 0) return null;
        
        long rel = getRelDiff(pos);
        
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
        
        return Namebase.forSlot(slotpg, slt);
    }


    @Override
    protected Namebase getVersionRef()
    {
        return readVersionRef();
    }


    @Override
    protected void setVersionRef(Namebase value)
    {
        // Reading the version reference is unchecked, but setting it requires write authority.
        checkWriteAuthority();

        writeVersionRef(value);
    }
    
    /**
     * Overwrites the always-present version reference, resizing it to the packed width of the new
     * value.
     */
    private void writeVersionRef(Namebase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        
        int fieldOffset;
        int valueOffset = 0;
        
        fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        valueOffset = fieldOffset;
        assert valueOffset < end;
       
        // The version field never disappears, so there is no flag to toggle. Only its width
        // changes between the old and new values.
        oldlen = packedLongLen(data, valueOffset);
        
        // null is stored as a zero entry
        long rel = (value == null) ? 0 : value.getPageAndSlot() - getPageAndSlot(); 
        
        assert value == null || rel != 0 : rel;
        
        // Null is written as a zero entry, which readVersionRef turns back into null. A non-null
        // value is relative to this node and must not be this node.
        long diff = (value == null) ? 0 : getAbsDiff(rel);
        
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen
            && enlarge(data, slot, valueOffset, len - oldlen)) {
            // the object was moved while enlarging it, so locate it again
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
    
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid()
                                             + ", " + getSlot() + ")");
    
    
            // if this element is a forwarding object, we have to retry at the other location
            if (data[start] <= -127) { 
                
                long ps;
                
                // case of moved object
                if (data[start] == -128) {
                    ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                // case of forwarded object (relocated object)
                else {
                    ps = getForwardedOid();
                }
                
                slotpage = getPageFromPS(ps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(ps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
    
            valueOffset = start + relative;
        }
        
        packLong(data, valueOffset, diff);
    }
    
    /**
     * Reads the node reference stored after the version reference.
     */
    private DomNode readNodeRef()
    {
        checkInterrupt();
        
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        
        int offset;
        int start;
        int end;
        
        // get data for this slot
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104,
                                  getClass().getName() + "(" + getPageid()
                                      + ", " + getSlot() + ")");


        // if this element is a forwarding object, we have to retry at the other location
        if (data[start] <= -127) { 
            
            long pgslt;
            
            // case of moved object
            if (data[start] == -128) {
                pgslt = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            // case of forwarded object (relocated object)
            else {
                pgslt = getForwardedOid();
            }
            
            slotpage = getPageFromPS(pgslt);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pgslt);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldOffset = start;
        fieldOffset += 3;
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedIntLen(data, fieldOffset);
        if ((data[start + 1] & 0x10) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        if ((data[start + 1] & 8) == 0) {
            fieldOffset += packedIntLen(data, fieldOffset)
                + unpackInt(data, fieldOffset);
        }
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the ref target and the permissions, if stored
        if ((data[start+2] & 0x20) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        if ((data[start+2] & 0x10) == 0) fieldOffset += packedLongLen(data, fieldOffset);
        
        // skip the version reference, which is always stored
        fieldOffset += packedLongLen(data, fieldOffset);
        
        assert fieldOffset < end;
       
        // Node reference: the field after the always-present version reference. Zero means none.
        long pos = unpackLong(data, fieldOffset);
        
        if (pos == 0) return null;
        
        long rel = getRelDiff(pos);
        
        long pgslt = getPageAndSlot() + rel;
        
        Page slotpg = getPageFromPS(pgslt);
        int slt = getSlotFromPS(pgslt);
        
        return DomNode.forSlot(slotpg, slt);
    }

    @Override
    protected DomNode getNodeRef()
    {
        // The public getter requires read authority. readNodeRefInternal skips it.
        checkReadAuthority();
        return readNodeRef();
    }
    
    private DomNode readNodeRefInternal() 
    {
        return readNodeRef();
    }
    
}
