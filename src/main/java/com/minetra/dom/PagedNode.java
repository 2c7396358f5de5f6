/*
 * Reads and writes a DOM node record kept in a page slot. The record's bytes are a header byte and
 * a flags byte, then packed fields: an optional parent reference, an optional child map reference,
 * a document reference and an int index. Each accessor first resolves the slot, following a
 * forwarding marker in the header byte to the record's current place, then walks past the earlier
 * fields to reach its own. Setters grow or shrink the record in place and resolve it again when
 * enlarge reports a change. References are stored as differences from the node's own page-and-slot
 * id. Serialization writes every field except the parent and rebuilds the record through chained
 * steps.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.PersistentHashMap;
import com.minetra.xDB_10_5_11.VersionEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no fields of its own: all node state lives in the page bytes at the slot given to DomNode,
 * so every accessor reads the page again instead of caching.
 */
abstract class PagedNode extends DomNode {

	PagedNode(Page page, int slot) {
		super(page, slot);
	}

    PagedNode(Page page, int slot, VersionContext version) {
        super(page, slot, version);
    }

    /**
     * Wraps the given page and slot in a DeletedVersion with no version context.
     */
    public static DeletedVersion forSlot(Page page, int slot) {
        return new DeletedVersion(page, slot);
    }

    /**
     * The type argument is ignored, so the result is the same as forSlot(page, slot).
     */
    public static DeletedVersion forSlotTyped(Page page, int slot, int type) {
        return new DeletedVersion(page, slot);
    }

    /**
     * Like forSlot, but the wrapper carries the given version context.
     */
    public static DeletedVersion forSlotVersioned(Page page, int slot, VersionContext version) {
        DeletedVersion node = new DeletedVersion(page, slot, version);
        return node;
    }

    /**
     * Allocates a fresh record by passing the owner's page id to allocateObject. Its length is 3
     * plus the packed size of the index: one byte each for the header, the flags and the document
     * reference, then the index. The flags mark both parent and child as absent, so the record
     * holds no reference fields for them.
     */
    public static DeletedVersion allocate(NodeOwner owner, int Type, int NodeType, int VersionIdInternal) {
        Session session = owner.getSession();
        // header, flags and an empty document reference, followed by the index
        int len = 3 + packedIntLen(VersionIdInternal);

        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);


        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);

        // Only the low two bits of Type and the low six bits of NodeType are kept; for Type 1 and
        // NodeType 5 the header is 0x40 | 0x05 = 0x45.
        bytes[start] = 0;
        bytes[start] |= (Type & 0x3 /* 00000011 */) << 6;
        bytes[start] |= (NodeType & 0x3f /* 00111111 */) << 0;

        // These three writes leave the flags byte at 0xff, so PARENT_FLAG and CHILD_FLAG are both
        // set and the parent and child fields take no bytes.
        bytes[start + PagedNode.flagOffset(bytes, start)] = 0x3f; /* 00111111 */
        bytes[start + PagedNode.flagOffset(bytes, start)] |= 0x80 /* 10000000 */;
        bytes[start + PagedNode.flagOffset(bytes, start)] |= 0x40 /* 01000000 */;

        // The index goes at start+3, right after the single document byte at start+2.
        packInt(bytes, start + 3, VersionIdInternal);

        // The new node takes on the owner's version context when the owner has one.
        if (owner.getVersion() != null) {
            return new DeletedVersion(page, slot, owner.getVersion());
        } else {
            return new DeletedVersion(page, slot);
        }
    }

    /**
     * Looks up the page named by getOwnerId and wraps slot 0 of that page as the owner, passing on
     * this node's version context if it is set.
     */
    NodeOwner resolveOwner() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);

        if (getVersion() != null) {
            return NodeOwner.fromSlotVersioned(page, 0, getVersion());
        } else {
            return NodeOwner.fromSlot(page, 0);
        }
    }

    /**
     * Set in the flags byte when the record holds no parent reference; every reader then skips the
     * parent field.
     */
    private static final int PARENT_FLAG = 0x80;
    /**
     * Set in the flags byte when the record holds no child reference.
     */
    private static final int CHILD_FLAG = 0x40;

    /**
     * The layout helpers below return fixed values. The flags byte is always at start+1 and the
     * first reference field at start+2, and no record counts as inline, type-inlined or deferred,
     * so each branch that tests these takes only one path.
     */
    private static int headerLength(byte[] bytes, int start) {
        return 0;
    }

    private static int flagOffset(byte[] pageBytes, int start) {
        return 1;
    }

    private static int refOffset(byte[] pageBytes, int start) {
        return 2;
    }

    private boolean hasVersion() {
        return false;
    }

    private static boolean isTypeInlined(byte[] pageBytes, int start) {
        return false;
    }

    private static boolean isInline(byte[] pageBytes, int start) {
        return false;
    }

    private boolean isDeferred() {
        return false;
    }

	/**
	 * Returns the parent node, or null when PARENT_FLAG is set. It reads through getDataReadOnly,
	 * unlike the store methods, which need the writable view.
	 */
	private DomNode loadParent() {
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// A slot whose end offset does not exceed its start offset holds no record bytes; this is
		// reported as error 104, naming the class, page id and slot.
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		// follow a forwarded object to its current location
		if (bytes[start] <= (byte)-127) {
			long refps;
			// Only header values -128 and -127 pass the test above. With -128 a packed relative
			// difference follows the header and is added to this node's id; with -127 the target
			// comes from getForwardedOid.
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			// Checks the forwarded slot against the unsigned short stored at byte 27 of the target
			// page.
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}
		// isInline is always false, so only PARENT_FLAG decides whether a parent field exists.
		if (this.isInline(bytes, start) || ((bytes[start+PagedNode.flagOffset(bytes,start)] & 0x80) != 0)) {
			return null;
		}
		int pos = start;
		pos += PagedNode.refOffset(bytes, start);

		assert(pos < end);
		long packed = this.unpackLong(bytes, pos);
		long diff = this.getRelDiff(packed);
		// The decoded difference is taken from this node's own id, not from the forwarded
		// location; a node at id 1000 with a decoded difference of -3 points at id 997.
		long id = this.getPageAndSlot() + diff;
		Page idpage = this.getPageFromPS(id);
		int idslot = this.getSlotFromPS(id);
		// A versioned node hands its version context to the parent it returns.
		if (this.getVersion() != null) {
			return DomNode.fromSlotVersioned(idpage, idslot, this.getVersion());
		} else {
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Checks read authority before reading; peekParent skips that check.
	 */
	DomNode getParent() {
		this.checkReadAuthority();
		return this.loadParent();
	}

    /**
     * Used by addAllReferences, which collects references without a read-authority check.
     */
    private DomNode peekParent() {
		return this.loadParent();
	}

	/**
	 * Writes or removes the parent reference. Null sets PARENT_FLAG and deletes the field's bytes;
	 * a non-null value stores the packed difference, resizing the field to its new packed length.
	 * The later fields shift with each resize, which is why readers find every field by walking
	 * forward from start+2.
	 */
	private void storeParent(DomNode value) {
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
            if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}
		int oldlen = 0;
		int valuePos = 0;
		// When no parent field exists, oldlen and valuePos stay 0. The flag is cleared here and
		// set again below if value is null, so a null store over an absent parent changes nothing.
		if (this.isInline(bytes, start) || ((bytes[start+PagedNode.flagOffset(bytes, start)] & 0x80) != 0)) {
            if (this.isDeferred()) {
				slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (bytes[start] <= (byte)-127) {
                    long refps;
					if (bytes[start]==(byte)-128) {
						long diff = this.unpackLong(bytes, start+1);
						refps = this.getPageAndSlot() + this.getRelDiff(diff);
					} else {
						refps = this.getForwardedOid();
					}
					slotpage = this.getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert(end>start);
				}
			}
			bytes[start+PagedNode.flagOffset(bytes, start)] &= ~PagedNode.PARENT_FLAG;
		} else {
            {
                int pos = start;
                pos += PagedNode.refOffset(bytes, start);
                valuePos = pos;
            }
            assert(valuePos<end);
			// oldlen is the byte count of the parent difference now packed at start+2.
			oldlen = packedLongLen(bytes, valuePos);
        }
		if (value==null) {
            {
                int pos = start;
                pos += PagedNode.flagOffset(bytes, start);
                bytes[pos] |= 0x80 /* 10000000 */;
            }
			// Deletes the whole old field; with no old field nothing is shrunk.
			if (oldlen != 0) {
				shrinkObject(bytes, slot, valuePos, oldlen);
            }
		} else {
			// The stored value is getAbsDiff of the target id minus this id. A zero difference
			// would be a self-reference, which the assertion rules out.
			long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert(diff != 0) : diff;
			long packed = this.getAbsDiff(diff);
            {
                // valuePos is still 0 only when no parent field existed, so the new field is
                // inserted at start+2.
                if (valuePos == 0) {
                    int pos = start;
                    pos += PagedNode.refOffset(bytes, start);
                    valuePos = pos;
                }
            }
			// Resizes by the difference between the new and old packed lengths. For example, an
			// old 2-byte value replaced by a 3-byte one enlarges the record by 1 at valuePos;
			// equal lengths are overwritten in place.
			int len = packedLongLen(packed);
			if (len < oldlen) {
				shrinkObject(bytes, slot, valuePos, oldlen-len);
			} else if ((len > oldlen)
				&& enlarge(bytes, slot, valuePos, len-oldlen)) {
				// A true result from enlarge is handled as a possible move: the field's offset
				// within the record is kept, the node's slot is resolved again with forwarding,
				// and valuePos is rebuilt from the new start.
				int relative = valuePos - start;
				slotpage = this.getPage();
				bytes = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (bytes[start] <= (byte)-127) {
                    long refps;
					if (bytes[start]==(byte)-128) {
						long diff2 = this.unpackLong(bytes, start+1);
						refps = this.getPageAndSlot() + this.getRelDiff(diff2);
					} else {
						refps = this.getForwardedOid();
					}
					slotpage = this.getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert(end>start);
				}
				valuePos = start + relative;
			}
			this.packLong(bytes, valuePos, packed);
		}
	}

	/**
	 * Checks write authority first; resetParent stores without that check.
	 */
	void setParent(DomNode value) {
		this.checkWriteAuthority();
		this.storeParent(value);
	}

    private void resetParent(DomNode value) {
        this.storeParent(value);
	}

	/**
	 * Returns the child map, or null when CHILD_FLAG is set. The child field follows the parent
	 * field, so the parent's packed length is skipped first when PARENT_FLAG is clear.
	 */
	private PersistentHashMap loadChild() {
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}
		if (this.isInline(bytes, start) || ((bytes[start+PagedNode.flagOffset(bytes,start)] & 0x40) != 0)) {
			return null;
		}

		int pos = start;
		pos += PagedNode.refOffset(bytes, start);
		if (!this.isInline(bytes, start) && (bytes[start+PagedNode.flagOffset(bytes,start)]&0x80)==0) {
			pos += packedLongLen(bytes, pos);
		}
		assert(pos < end);
		long packed = this.unpackLong(bytes, pos);
		long diff = this.getRelDiff(packed);
		long id = this.getPageAndSlot() + diff;
		Page idpage = this.getPageFromPS(id);
		int idslot = this.getSlotFromPS(id);
		// A versioned node opens the map with its version context; otherwise the map is opened
		// plain.
		if (this.getVersion() != null) {
			return PersistentHashMap.fromSlotVersioned(idpage, idslot, this.getVersion());
		} else {
			return PersistentHashMap.fromSlot(idpage, idslot);
		}
	}

	/**
	 * Public read path with an authority check; peekChild is the unchecked variant used by
	 * addAllReferences.
	 */
	public PersistentHashMap getChild() {
		this.checkReadAuthority();
		return this.loadChild();
	}

    private PersistentHashMap peekChild() {
		return this.loadChild();
	}

	/**
	 * Same procedure as storeParent, but for the child field and CHILD_FLAG, with the field placed
	 * after any parent field. For example, with flags 0x00 and a 2-byte parent at start+2, the
	 * child field begins at start+4.
	 */
	private void storeChild(PersistentHashMap value) {
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end > start);
		}
		int oldlen = 0;
		int valuePos = 0;
		if (this.isInline(bytes, start) || ((bytes[start+PagedNode.flagOffset(bytes, start)] & 0x40) != 0)) {
            if (this.isDeferred()) {
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (bytes[start] <= (byte)-127) {
					long refps;
                    if (bytes[start]==(byte)-128) {
						long diff = this.unpackLong(bytes, start+1);
						refps = this.getPageAndSlot() + this.getRelDiff(diff);
					} else {
						refps = this.getForwardedOid();
					}
					slotpage = this.getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = this.getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert(end>start);
				}
			}
			// Clearing the flag first makes the parent-skip logic below place the new field right
			// after any parent; a null value sets the flag again.
			bytes[start+PagedNode.flagOffset(bytes, start)] &= ~PagedNode.CHILD_FLAG;
        } else {
            {
                int pos = start;
                pos += PagedNode.refOffset(bytes, start);
                if (!this.isInline(bytes, start)) {
                    if ((bytes[start + PagedNode.flagOffset(bytes, start)] & 0x80) == 0) {
                        pos += packedLongLen(bytes, pos);
                    }
                }
                valuePos = pos;
            }
            assert(valuePos<end);
			oldlen = packedLongLen(bytes, valuePos);
		}
		if (value==null) {
			{
				int pos = start;
				pos += PagedNode.flagOffset(bytes, start);
				// Setting CHILD_FLAG makes readers skip the child, so the old bytes must also be
				// deleted just below to keep the later fields aligned.
				bytes[pos] |= CHILD_FLAG;
			}

			if (oldlen != 0) {
				shrinkObject(bytes, slot, valuePos, oldlen);
			}
		} else {
			long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert (diff != 0) : diff;
			long packed = this.getAbsDiff(diff);
            {
                // Only reached with valuePos 0 when no child existed; the insertion point is after
                // the parent field, if there is one.
                if (valuePos == 0) {
                    int pos = start;
                    pos += PagedNode.refOffset(bytes, start);
                    if (!this.isInline(bytes, start)) {
                        if ((bytes[start + PagedNode.flagOffset(bytes, start)] & 0x80) == 0) {
                            pos += packedLongLen(bytes, pos);
                        }
                    }
                    valuePos = pos;
                }
            }
			int len = packedLongLen(packed);
			if (len < oldlen) {
				shrinkObject(bytes, slot, valuePos, oldlen-len);
			} else if ((len > oldlen)
				&& enlarge(bytes, slot, valuePos, len-oldlen)) {
				int relative = valuePos - start;
				slotpage = this.getPage();
				bytes = slotpage.getDataReadWrite();
				slot = this.getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				if (bytes[start] <= (byte)-127) {
                    long refps;
					if (bytes[start]==(byte)-128) {
						long diff2 = this.unpackLong(bytes, start+1);
						refps = this.getPageAndSlot() + this.getRelDiff(diff2);
					} else {
						refps = this.getForwardedOid();
					}
					slotpage = this.getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = this.getSlotFromPS(refps);
					assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert(end>start);
				}
				valuePos = start + relative;
			}
			this.packLong(bytes, valuePos, packed);
		}
	}

	/**
	 * Checks write authority; assignChild is the unchecked variant used while deserializing.
	 */
	public void setChild(PersistentHashMap value) {
		this.checkWriteAuthority();

        this.storeChild(value);
	}

    private void assignChild(PersistentHashMap value) {
		this.storeChild(value);
	}

	/**
	 * The document field is always present, after the optional parent and child fields, and a
	 * stored value of 0 means no document. The result comes from VersionEntry.loadVersion and does
	 * not take this node's version context.
	 */
	private VersionEntry loadDocument() {
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start]==(byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}

        int pos = start;
        pos += PagedNode.refOffset(bytes, start);
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes, start)]&0x80)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes,start)]&0x40)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }

		assert(pos < end);
		long packed = this.unpackLong(bytes, pos);
		// Packed 0 is reserved for no document; storeDocument writes it for null and asserts a
		// non-zero difference otherwise.
		if (packed == 0) {
			return null;
		} else {
			long diff = this.getRelDiff(packed);
			long id = this.getPageAndSlot() + diff;
			Page idpage = this.getPageFromPS(id);
			int idslot = this.getSlotFromPS(id);
			return VersionEntry.loadVersion(idpage, idslot);
		}
	}

	/**
	 * Public read path with an authority check; peekDocument skips it.
	 */
	public VersionEntry getDocument() {
		this.checkReadAuthority();
		return this.loadDocument();
	}

    private VersionEntry peekDocument() {
		return this.loadDocument();
	}

	/**
	 * Unlike parent and child, the document field is never removed: null is stored as packed 0,
	 * and the field is only resized to fit the new packed length.
	 */
	private void storeDocument(VersionEntry value) {
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}

		int valuePos = 0;
		int pos = start;
		pos += PagedNode.refOffset(bytes, start);
		if (!this.isInline(bytes, start)) {
			if ((bytes[start+PagedNode.flagOffset(bytes, start)]&0x80)==0) {
				pos += packedLongLen(bytes, pos);
			}
		}
		if (!this.isInline(bytes, start)) {
			if ((bytes[start+PagedNode.flagOffset(bytes, start)]&0x40)==0) {
				pos += packedLongLen(bytes, pos);
			}
		}
		valuePos = pos;
		assert(valuePos < end);
		int oldlen = packedLongLen(bytes, valuePos);
		long packed;
		// A null document still keeps the field, stored as packed 0, so loadIndex can always skip
		// one packed long before the index.
		if (value == null) {
			packed = 0;
		} else {
			long diff = value.getPageAndSlot() - this.getPageAndSlot();
			assert(diff != 0) : diff;
			packed = this.getAbsDiff(diff);
		}
		int len = packedLongLen(packed);
		if (len < oldlen) {
			shrinkObject(bytes, slot, valuePos, oldlen-len);
		} else if ((len > oldlen)
			&& enlarge(bytes, slot, valuePos, len-oldlen)) {
			int relative = valuePos - start;
			slotpage = this.getPage();
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			if (bytes[start] <= (byte)-127) {
                long refps;
				if (bytes[start]==(byte)-128) {
					long diff2 = this.unpackLong(bytes, start+1);
					refps = this.getPageAndSlot() + this.getRelDiff(diff2);
				} else {
					refps = this.getForwardedOid();
				}
				slotpage = this.getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = this.getSlotFromPS(refps);
				assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				assert(end>start);
			}
			valuePos = start + relative;
		}
		this.packLong(bytes, valuePos, packed);
	}

	/**
	 * Checks write authority; assignDocument stores without it.
	 */
	public void setDocument(VersionEntry value) {
		this.checkWriteAuthority();
		this.storeDocument(value);
	}

    private void assignDocument(VersionEntry value) {
        this.storeDocument(value);
    }

	/**
	 * The index is the last field: after walking past the parent, child and always-present
	 * document reference, it is read as a packed int.
	 */
	private int loadIndex() {
		this.checkInterrupt();
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start]==(byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}

        int pos = start;
        pos += PagedNode.refOffset(bytes, start);
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes, start)]&0x80)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes,start)]&0x40)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }

		// Skips the document reference, which always occupies at least one packed value.
		pos += packedLongLen(bytes, pos);
		assert(pos < end);
		return this.unpackInt(bytes, pos);
	}

    /**
     * Package-private read with an authority check; peekIndex skips it.
     */
    int getIndex() {
		this.checkReadAuthority();
		return this.loadIndex();
	}

    private int peekIndex() {
		return this.loadIndex();
    }

	/**
	 * Uses the same walk as loadIndex. The packed int is resized from its old to its new packed
	 * length before it is written, so an index that needs more bytes may move the record, as in
	 * storeParent.
	 */
	private void storeIndex(int value) {
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}

        int pos = start;
        pos += PagedNode.refOffset(bytes, start);
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes, start)]&0x80)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }
        if (!this.isInline(bytes, start)) {
            if ((bytes[start+PagedNode.flagOffset(bytes,start)]&0x40)==0) {
                pos += packedLongLen(bytes, pos);
            }
        }

		pos += packedLongLen(bytes, pos);
		int valuePos = pos;
		assert(valuePos < end);
		// oldlen is measured from the bytes in the record, so the placeholder bytes written at
		// allocation are replaced at their actual size.
		int oldlen = packedIntLen(bytes, valuePos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(bytes, slot, valuePos, oldlen-len);
		} else if ((len > oldlen)
			&& enlarge(bytes, slot, valuePos, len-oldlen)) {
			int relative = valuePos - start;
			slotpage = this.getPage();
			bytes = slotpage.getDataReadWrite();
			slot = this.getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			if (end<=start) throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			if (bytes[start] <= (byte)-127) {
                long refps;
				if (bytes[start]==(byte)-128) {
					long diff2 = this.unpackLong(bytes, start+1);
					refps = this.getPageAndSlot() + this.getRelDiff(diff2);
				} else {
					refps = this.getForwardedOid();
				}
				slotpage = this.getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = this.getSlotFromPS(refps);
				assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				assert(end>start);
			}
			valuePos = start + relative;
		}
		this.packInt(bytes, valuePos, value);
	}

	/**
	 * Checks write authority; assignIndex is the unchecked variant.
	 */
	void setIndex(int value) {
		this.checkWriteAuthority();
		this.storeIndex(value);
	}

    private void assignIndex(int value) {
        this.storeIndex(value);
    }

	/**
	 * Flushes the page first so that the other session's copy of the same page id sees this node's
	 * current bytes. It then wraps the same slot in that session and keeps the version context.
	 */
	public DeletedVersion cloneInSession(Session newSession) {
		Page origPage = this.getPage();
		// Without this flush the new session could read older bytes for the same page id.
		origPage.flush();
		Page clonePage = newSession.getPage(origPage.getPageId());
        if (this.getVersion() != null) {
            return PagedNode.forSlotVersioned(clonePage, this.getSlot(), this.getVersion());
        } else {
            return PagedNode.forSlot(clonePage, this.getSlot());
        }
    }

	/**
	 * Writes the header byte, then the flags byte with PARENT_FLAG forced on, because the parent
	 * is not written. The parent's bytes are skipped. If a child exists, its map is chained as an
	 * ObjectSerializeStep in front of a ChildSerialization frame whose position points at the
	 * document field; otherwise only the ChildSerialization frame is chained.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer,
										  SerialFrame stack) throws IOException {
		Page slotpage = this.getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = this.getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) { throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")"); }
		if (bytes[start] <= (byte)-127) {
			long refps;
			if (bytes[start] == (byte)-128) {
				long diff = this.unpackLong(bytes, start+1);
				refps = this.getPageAndSlot() + this.getRelDiff(diff);
			} else {
				refps = this.getForwardedOid();
			}
			slotpage = this.getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = this.getSlotFromPS(refps);
			assert(slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert(end>start);
		}
		int pos = start;
		// isTypeInlined is always false, so the header byte is always written.
		if (!PagedNode.isTypeInlined(bytes, start)) {
			int value = bytes[pos];
			serializer.writeByte((byte)value);
            pos++;
        }
		if (!this.isInline(bytes, start)) {
			// the parent is never serialized
			int value = bytes[pos] | (byte)0x80 /* 10000000 */;
			// (byte)0x80 widens to 0xffffff80, but the cast back to byte keeps the flags with bit
			// 0x80 set; flags 0x00, for example, are written as 0x80.
			serializer.writeByte((byte)value);
            pos++;
		}
		// Only the position moves here; nothing of the parent reaches the stream.
		if (!this.isInline(bytes, start) && (bytes[start+PagedNode.flagOffset(bytes,start)]&0x80)==0) {
			// skip the parent
			long packed = this.unpackLong(bytes, pos);
			pos += packedLongLen(packed);
		}
		if (!this.isInline(bytes, start) && (bytes[start+PagedNode.flagOffset(bytes,start)]&0x40)==0) {
			long packed = this.unpackLong(bytes, pos);
			pos += packedLongLen(packed);
			long diff = this.getRelDiff(packed);
			long id = this.getPageAndSlot() + diff;
			Page idpage = this.getPageFromPS(id);
			int idslot = this.getSlotFromPS(id);
			// The child map is opened with fromSlot even when this node has a version context.
			PersistentHashMap value = PersistentHashMap.fromSlot(idpage, idslot);
			// pos now points at the document reference, which ChildSerialization skips before it
			// copies the index.
			stack = new ChildSerialization(slotpage, start, end, pos, stack);
			stack = new ObjectSerializeStep(value, stack);
		} else {
			stack = new ChildSerialization(slotpage, start, end, pos, stack);
		}
		return stack;
	}

    /**
     * Finishes serialization after the child. From the position stored in freeSlots it skips the
     * document reference, copies the packed index bytes as they are, then calls
     * serializePostProcess on the enclosing node.
     */
    private class ChildSerialization extends PageSlotBase {

        ChildSerialization(Page slotpage, int start, int end, int fs, SerialFrame nextstack) {
            super(slotpage, start, end, fs, nextstack);
        }

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer,
											SerialFrame stack)
			throws IOException {
			byte[] bytes = this.slotPage.getDataReadOnly();
			// skip the document reference
			long packed = StoredObject.unpackLong(bytes, freeSlots);
			freeSlots += StoredObject.packedLongLen(packed);
			assert (freeSlots < end);
			// serialize the index
			int len = PagedNode.packedIntLen(bytes, freeSlots);
			// The index goes out as its raw packed bytes, with the length taken from the packed
			// form itself.
			serializer.writeRawBytes(bytes, freeSlots, len);
			freeSlots += len;
            PagedNode.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Runs after the child map, if any, has been read. It stores the child through assignChild,
	 * reads the index as an int and stores it through assignIndex, then calls
	 * deserializePostProcess; the assign methods skip the write-authority check.
	 */
	private class ChildDeserialization extends DeserializeStep {

		/**
		 * Null when the flags marked no child or the child type byte was -128; the child field is
		 * then left as allocated.
		 */
		private final PersistentHashMap pendingChild;
        private final byte[] flags;
		private final int[] bytePos;

		ChildDeserialization(PersistentHashMap value,
							 byte[] flags, int[] pos,
							 DeserializeStep stack) {
			super(stack);
			this.pendingChild = value;
			this.flags = flags;
			this.bytePos = pos;
		}

		/**
		 * Each assign call works on this node's page and slot, which deserializeFields has already
		 * bound, and may resize the record.
		 */
		@Override
		protected DeserializeStep execute(Deserializer deserializer,
										  DeserializeStep stack)
			throws IOException {
			if (this.pendingChild != null) {
                PagedNode.this.assignChild(this.pendingChild);
			}

			// deserialize the index
			int value = deserializer.readInt();
			PagedNode.this.assignIndex(value);
			PagedNode.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Reads the header and flags bytes, allocates a record sized from the flags and copies both
	 * bytes into it. It binds this node to the new slot before any field is stored, because
	 * assignChild and assignIndex write through this node's page and slot.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		byte[] flags = new byte[2];
		int[] bytepos = new int[2];
		// deserialize header
		int i = 0;
		byte firstFlag = deserializer.readByte();
		bytepos[0]=i;
		flags[i++]=firstFlag;

		// deserialize flags
		byte secondFlag = deserializer.readByte();
		bytepos[1]=i;
		flags[i++]=secondFlag;


		// The size estimate starts at 2 for the header and flags, adds 1 for each reference marked
		// present, and then adds two more bytes; flags 0x80 give 2 + 1 + 2 = 5. Fields stored
		// later resize the record through enlarge or shrinkObject as needed.
		int len = 2;
		Session session = deserializer.getSession();
		// Check for the parent flag: if it is not set
		// then the serialized value contains the parent.
		if ((flags[bytepos[1]] & 0x80) == 0) {
			len += 1;
		}
		// Check for the child flag: if it is not set
		// then the serialized value contains the child.
		if ((flags[bytepos[1]] & 0x40) == 0) {
			len += 1;
		}
		len++;
		len++;

		// The allocation passes the page id of the deserializer's current owner.
		StoredObject owner = deserializer.currentOwner();
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);

		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// Only the header and flags are copied; the field bytes are filled later by the assign
		// calls in ChildDeserialization.
		for (i=0;i<2;i++) {
			bytes[start+i] = flags[i];
		}
		this.setPageAndSlot(page, slot);


        // When the child flag is clear, a type byte follows. A value of -128 means no child. Any
        // other value creates a map of that type with no page, which is handed to an
        // ObjectDeserializeStep chained in front of ChildDeserialization.
        if ((flags[bytepos[1]] & 0x40) == 0) {
			int type = deserializer.readByte();
			if (type == -128) {
                stack = new ChildDeserialization(null, flags, bytepos, stack);
			} else {
				PersistentHashMap value = PersistentHashMap.fromSlotTyped(null, 0, type);
				stack = new ChildDeserialization(value, flags, bytepos, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
		} else {
			stack = new ChildDeserialization(null, flags, bytepos, stack);
		}
		return stack;
	}

    /**
     * Collects the parent, child and document referenced by this record through the peek loaders,
     * so no read-authority check runs, then adds the references from addNonXodObjectReferences. A
     * null result from a loader is passed to addReference as it is.
     */
    @Override
    public void addAllReferences(Set<Long> activeUids, Collection<StoredObject> toLoad) {
        DomNode parent = peekParent();
        addReference(activeUids, toLoad, parent);
        PersistentHashMap child = peekChild();
        addReference(activeUids, toLoad, child);
        VersionEntry document = peekDocument();
        addReference(activeUids, toLoad, document);
        addNonXodObjectReferences(activeUids, toLoad);
    }

    /**
     * Cloning into another session is the same as cloneInSession.
     */
    @Override
    public StoredObject cloneObjectTo(Session newSession) {
        return cloneInSession(newSession);
    }
}
