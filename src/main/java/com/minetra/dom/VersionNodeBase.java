/*
 * Stores a VersionNode in one page slot: a flag byte, an optional packed relative reference to the
 * next node, and a packed relative reference to its VersionSpace. Each accessor finds the slot's
 * bounds and follows a forwarded slot to the real one; readers decode references relative to this
 * node's page-slot, and writers resize the slot to the new packed length, resolving it again when
 * enlarge reports a move. Serialization writes the flag and recurses into the next node through
 * frame steps; deserialization sizes a slot from the flag and links the next node once it is
 * rebuilt.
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
import com.minetra.core.util.ListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.VersionSpace;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * low-level implementation of VersionNode.
 * <p>
 * Slot structure: a flag byte (0x40 set when there is no next node), the packed
 * relative reference to the next node (omitted when 0x40 is set) and the packed
 * relative reference to the VersionSpace (0 when there is none).
 * A flag byte of -128 or -127 marks a forwarded slot.
 */

abstract class VersionNodeBase extends ListNode<VersionSpace> {

	VersionNodeBase(final Page parent, final int parentslot) {
		super(parent, parentslot);
	}

	public static VersionNode fromPageSlot(final Page parent, final int parentslot) {
		return new VersionNode(parent, parentslot);
	}

    public static VersionNode fromPageSlotWithType(final Page parent,
            final int parentslot, final int type) {
        return new VersionNode(parent, parentslot);
    }
	
	/**
	 * Allocate an empty version node in the library.
	 */

	public static VersionNode allocateNode(final DomLibrary owner) {
		final Session session = owner.getSession();
		// Two bytes: the flag byte and a one-byte version-space reference; no bytes are reserved
		// for a next reference.
		final long pageSlot = allocateObject(session, owner.getPageid(), 2);
		final Page p = getPageFromPS(session, pageSlot);
		final int s = getSlotFromPS(pageSlot);
		final byte[] b = p.getDataReadWrite();
		final int offset = getOffset(b, s);
		final int f = Page.readUnsignedShort(b, offset);
		// The flag ends as 0x7f, with the 0x40 bit set, so the new node has no next; the reference
		// byte is not written here.
		b[f] = 0x3f;
		b[f] |= 0x40;
		return new VersionNode(p, s);
	}

	/**
	 * Loads the owner page by id and wraps it as a library at slot 0.
	 */
	DomLibrary getOwnerLibrary() {
		final long id = getOwnerId();
		final Session s = getSession();
		final Page page = s.getPage(id);
		return DomLibrary.newDomLibrary(page, 0);
	}

	private static int getPrefixLength(final byte[] b, final int f) {
		return 0;
	}

	private static boolean isInlineRef(final byte[] b, final int f) {
		return false;
	}

    private boolean hasPendingLink() {
        return false;
    }

	private static int getPrefixSize(final byte[] b, final int f) {
		return 1;
	}

	/**
	 * Read the reference to the next node
	 */

    private VersionNode readLinkedNode() {
		checkInterrupt();
		Page p = getPage();
		byte[] b = p.getDataReadOnly();
		int s = getSlot();
		int offset = getOffset(b, s);
		int f = Page.readUnsignedShort(b, offset);
		// f is the slot start and e, read two bytes earlier in the offset table, its end; an empty
		// or inverted range means a corrupt slot and raises error 104.
		int e = Page.readUnsignedShort(b, offset - 2);
		if (e <= f) {
			throw 
				new MinetraException(104,
									   this.getClass().getName() + 
									   "("+getPageid() + ", " + 
									   getSlot()+")");
		}
		// A flag of -128 or -127 marks a forwarded slot: -128 is followed by a packed relative
		// diff from this node's page-slot, -127 uses the forwarded id. Reading then continues in
		// the target slot.
		if (b[f] <= -127) {
			long pageSlot;
			if (b[f] == -128) {
				pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
			} else {
				pageSlot = getForwardedOid();
			}
			p = getPageFromPS(pageSlot);
			b = p.getDataReadOnly();
			s = getSlotFromPS(pageSlot);
			assert s < Page.readUnsignedShort(b, 27) : s;
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			assert e > f;
		}
        // Bit 0x40 in the flag means no next node.
        if (isInlineRef(b, f) || (b[f] & 0x40) != 0) {
            return null;
        }
		// The next reference follows the one-byte prefix as a packed value; if getRelDiff yields
		// +3 and this node is at page-slot 1000, the next node is at 1003.
		int i = f;
		i += getPrefixSize(b, f);
		assert i < e;
		long nodeOffset = unpackLong(b, i);
		long diff = getRelDiff(nodeOffset);
		long pageSlotOfNext = getPageAndSlot() + diff;
		p = getPageFromPS(pageSlotOfNext);
		s = getSlotFromPS(pageSlotOfNext);
		return VersionNode.fromPageSlot(p,s);
	}
	
	/**
	 * Checks read authority, then decodes; peekNextNode decodes without the check.
	 */
	VersionNode readNextNode() {
		checkReadAuthority();
		return readLinkedNode();
	}

	private VersionNode peekNextNode() {
	    return readLinkedNode();
	}

    private void writeNextNode(final VersionNode value) {
		Page p = getPage();
		byte[] b = p.getDataReadWrite();
		int s = getSlot();
		int offset = getOffset(b, s);
		int f = Page.readUnsignedShort(b, offset);
		int e = Page.readUnsignedShort(b, offset - 2);
		if (e <= f) {
			throw 
				new MinetraException(104,
									   this.getClass().getName() + 
									   "("+getPageid() + ", " + 
									   getSlot()+")");
		}
		if (b[f] <= -127) {
			long pageSlot;
			if (b[f] == -128) {
				pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
			} else {
				pageSlot = getForwardedOid();
			}
			p = getPageFromPS(pageSlot);
			b = p.getDataReadWrite();
			s = getSlotFromPS(pageSlot);
			assert s < Page.readUnsignedShort(b, 27) : s;
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			assert e > f;
		}
		// i and oldlen stay 0 when no next reference is stored yet; otherwise they locate and size
		// the existing one.
		int i = 0;
		int oldlen = 0;
		if (isInlineRef(b, f) || (b[f] & 0x40) != 0) {
			if (hasPendingLink()) {
				p = getPage();
				b = p.getDataReadWrite();
				s = getSlot();
				offset = getOffset(b, s);
				f = Page.readUnsignedShort(b, offset);
				e = Page.readUnsignedShort(b, offset - 2);
				if (e <= f) {
					throw 
						new MinetraException(104,
											   this.getClass().getName() + 
											   "("+getPageid() + ", " + 
											   getSlot()+")");
				}
				if (b[f] <= -127) {
					long pageSlot;
					if (b[f] == -128) {
						pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
					} else {
						pageSlot = getForwardedOid();
					}
					p = getPageFromPS(pageSlot);
					b = p.getDataReadWrite();
					s = getSlotFromPS(pageSlot);
					assert s < Page.readUnsignedShort(b, 27) : s;
					offset = getOffset(b, s);
					f = Page.readUnsignedShort(b, offset);
					e = Page.readUnsignedShort(b, offset - 2);
					assert e > f;
				}
			}
			// When value is null this is undone below, so writing null over an empty link leaves
			// the flag as it was.
			b[f] &= ~0x40;
		} else {
			i = f;
			i += getPrefixSize(b, f);
			assert i < e;
			oldlen = packedLongLen(b, i);
		}
		// Null sets the no-next bit and removes the old reference bytes, if there were any.
		if (value == null) {
			b[f] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(b, s, i, oldlen);
			}
			return;
		}
		// Stored relative to this node's page-slot; the assert rejects a link to itself, whose
		// diff would be 0.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long nodeOffset = getAbsDiff(diff);
		if (i == 0) {
			i = f;
			i += getPrefixSize(b, f);
		}
		// Resizes in place to the new packed length; for example a 1-byte old reference replaced
		// by a 3-byte one enlarges the slot by 2.
		int newlen = packedLongLen(nodeOffset);
		if (newlen < oldlen) {
			shrinkObject(b, s, i, oldlen-newlen);
		} else if (newlen > oldlen 
				   && enlarge(b, s, i, newlen-oldlen)) 
		{
			// When enlarge returns true the slot may have moved, so the page and slot are resolved
			// again, forwarding included, and i is restored from its distance r to the slot start.
			int r = i - f;
			p = getPage();
			b = p.getDataReadWrite();
			s = getSlot();
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			if (e <= f) {
				throw 
					new MinetraException(104,
										   this.getClass().getName() + 
										   "("+getPageid() + ", " + 
										   getSlot()+")");
			}
			if (b[f] <= -127) {
				long pageSlot;
				if (b[f] == -128) {
					pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
				} else {
					pageSlot = getForwardedOid();
				}
				p = getPageFromPS(pageSlot);
				b = p.getDataReadWrite();
				s = getSlotFromPS(pageSlot);
				assert s < Page.readUnsignedShort(b, 27) : s;
				offset = getOffset(b, s);
				f = Page.readUnsignedShort(b, offset);
				e = Page.readUnsignedShort(b, offset - 2);
				assert e > f;
			}
			i = f + r;
		}
		packLong(b, i, nodeOffset);
    }

	/**
	 * Checks write authority first; updateNextNode writes without the check and is used when
	 * deserialization links the next node.
	 */
	void setNextNode(final VersionNode value) {
		checkWriteAuthority();
		writeNextNode(value);
	}

	private void updateNextNode(final VersionNode value) {
		writeNextNode(value);
	}

	private VersionSpace readVersionSpaceRef() {
		checkInterrupt();
		Page p = getPage();
		byte[] b = p.getDataReadOnly();
		int s = getSlot();
		int offset = getOffset(b, s);
		int f = Page.readUnsignedShort(b, offset);
		int e = Page.readUnsignedShort(b, offset - 2);
		if (e <= f) {
			throw 
				new MinetraException(104,
									   this.getClass().getName() + 
									   "("+getPageid() + ", " + 
									   getSlot()+")");
		}
		if (b[f] <= -127) {
			long pageSlot;
			if (b[f] == -128) {
				pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
			} else {
				pageSlot = getForwardedOid();
			}
			p = getPageFromPS(pageSlot);
			b = p.getDataReadOnly();
			s = getSlotFromPS(pageSlot);
			assert s < Page.readUnsignedShort(b, 27) : s;
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			assert e > f;
		}
		int i = f;
		i += getPrefixSize(b, f);
		// The version-space reference follows the next reference, which is skipped only when
		// present.
		if (!isInlineRef(b, f) && (b[f] & 0x40) == 0) {
			i += packedLongLen(b, i);
		}
		assert i < e;
		long nodeOffset = unpackLong(b, i);
		// A stored 0 means no version space.
		if (nodeOffset == 0) {
			return null;
		}
		final long diff = getRelDiff(nodeOffset);
		final long pageSlotOfNext = getPageAndSlot() + diff;
		p = getPageFromPS(pageSlotOfNext);
		s = getSlotFromPS(pageSlotOfNext);		
		return VersionSpace.fromPage(p, s);
    }
	
	VersionSpace readVersionSpace() {
		checkReadAuthority();
		return readVersionSpaceRef();
	}
	
	private VersionSpace peekVersionSpace() {
		return readVersionSpaceRef();
	}

    private void writeVersionSpace(final VersionSpace value) {
		Page p = getPage();
		byte[] b = p.getDataReadWrite();
		int s = getSlot();
		int offset = getOffset(b, s);
		int f = Page.readUnsignedShort(b, offset);
		int e = Page.readUnsignedShort(b, offset - 2);
		if (e <= f) {
			throw 
				new MinetraException(104,
									   this.getClass().getName() + 
									   "("+getPageid() + ", " + 
									   getSlot()+")");
		}
		if (b[f] <= -127) {
			long pageSlot;
			if (b[f] == -128) {
				pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
			} else {
				pageSlot = getForwardedOid();
			}
			p = getPageFromPS(pageSlot);
			b = p.getDataReadWrite();
			s = getSlotFromPS(pageSlot);
			assert s < Page.readUnsignedShort(b, 27) : s;
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			assert e > f;
		}
		int i = f;
		i += getPrefixSize(b, f);
		if (!isInlineRef(b, f) && (b[f] & 0x40) == 0) {
			i += packedLongLen(b, i);
		}
		assert i < e;
		int oldlen = packedLongLen(b, i);
		long nodeOffset;
		// Null is stored as 0, which readVersionSpaceRef reads back as null.
		if (value == null) {
            nodeOffset = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			nodeOffset = getAbsDiff(diff);
		}
		int newlen = packedLongLen(nodeOffset);
		// Same resize and re-resolve steps as writeNextNode, since the packed length can change.
		if (newlen < oldlen) {
			shrinkObject(b, s, i, oldlen-newlen);
		} else if (newlen > oldlen 
				   && enlarge(b, s, i, newlen-oldlen)) 
		{
			int r = i - f;
			p = getPage();
			b = p.getDataReadWrite();
			s = getSlot();
			offset = getOffset(b, s);
			f = Page.readUnsignedShort(b, offset);
			e = Page.readUnsignedShort(b, offset - 2);
			if (e <= f) {
				throw 
					new MinetraException(104,
										   this.getClass().getName() + 
										   "("+getPageid() + ", " + 
										   getSlot()+")");
			}
			if (b[f] <= -127) {
				long pageSlot;
				if (b[f] == -128) {
					pageSlot = getPageAndSlot() + getRelDiff(unpackLong(b, f+1));
				} else {
					pageSlot = getForwardedOid();
				}
				p = getPageFromPS(pageSlot);
				b = p.getDataReadWrite();
				s = getSlotFromPS(pageSlot);
				assert s < Page.readUnsignedShort(b, 27) : s;
				offset = getOffset(b, s);
				f = Page.readUnsignedShort(b, offset);
				e = Page.readUnsignedShort(b, offset - 2);
				assert 
					e > f;
			}
			i = f + r;
		}
		packLong(b, i, nodeOffset);
	}

	void setVersionSpace(final VersionSpace value) {
		checkWriteAuthority();
		writeVersionSpace(value);
	}
	
	/**
	 * Writes without the write-authority check.
	 */
	void writeVersionSpaceRaw(final VersionSpace value) {
		writeVersionSpace(value);
	}
	
	/**
	 * Flushes this page before fetching the page with the same id through sess; the result uses
	 * the same slot.
	 */
	public VersionNode cloneNode(final Session sess) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = sess.getPage(origPage.getPageId());
		return 
			fromPageSlot(clonePage, getSlot());
	}
	
	/**
	 * Resumes after the next node has been handled: freeSlots holds the read position, so this
	 * step unpacks the version-space field there, advances past it and runs post-processing.
	 */
	private class SerializeFrame extends PageSlotBase {
        SerializeFrame(final Page p, final int slot, final int length, 
                       final int freeSlots, final SerialFrame next) {
            super(p, slot, length, freeSlots, next);
        }
        
		@Override
        protected SerialFrame continueSerialization(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
            final byte[] b = slotPage.getDataReadOnly();
            final long nodeOffset = unpackLong(b, freeSlots);
            freeSlots += packedLongLen(nodeOffset);
            serializePostProcess(serializer);
            return stack;
        }
    }

	@Override
	protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotPage = getPage();
        byte[] b = slotPage.getDataReadOnly();
        int s = getSlot();
        int offset = getOffset(b, s);
        int f = Page.readUnsignedShort(b, offset);
        int e = Page.readUnsignedShort(b, offset - 2);
        if (e <= f) {
            throw 
                new MinetraException(104,
                                   this.getClass().getName() + 
                                   "("+getPageid() + ", " + 
                                   getSlot()+")");
        }
        if (b[f] <= -127) {
            long pageSlot;
            if (b[f] == -128) {
                pageSlot =
                    getPageAndSlot() + getRelDiff(unpackLong(b, f + 1));
            } else {
                pageSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(pageSlot);
            b = slotPage.getDataReadOnly();
            s = getSlotFromPS(pageSlot);
            assert 
                s < Page.readUnsignedShort(b, 27) : s;
            offset = getOffset(b, s);
            f = Page.readUnsignedShort(b, offset);
            e = Page.readUnsignedShort(b, offset - 2);
            assert 
                e > f;
        }
        // The flag byte is written to the stream first.
        int i = f;
        if (!isInlineRef(b, f)) {
            byte prefix;
            prefix = b[i];
            serializer.writeByte(prefix);
            i++;
        }
        // With no next node only the resume frame is pushed.
        if (isInlineRef(b, f) || (b[f] & 0x40) != 0) {
            stack = new SerializeFrame(slotPage, f, e, i, stack);
            return stack;
        }
        final long nodeOffset = unpackLong(b,i);
        i += packedLongLen(nodeOffset);
        final long diff = getRelDiff(nodeOffset);
        final long pageSlotOfNext = getPageAndSlot() + diff;
        final Page pOfNext = getPageFromPS(pageSlotOfNext);
        final int sOfNext = getSlotFromPS(pageSlotOfNext);        
        final VersionNode value = VersionNode.fromPageSlot(pOfNext,sOfNext);
        // The frame is pushed first and the next node's step on top of it, so the next node is
        // handled before this slot's remaining fields resume.
        stack = new SerializeFrame(slotPage, f, e, i, stack);
        stack =  new ObjectSerializeStep(value, stack);
        return stack;
    }

	/**
	 * Runs after the next node, if any, has been deserialized, so its page-slot is known and the
	 * link can be written.
	 */
	private class PostDeserializeFrame extends DeserializeStep {
        private final VersionNode value;
        private final byte[] flags;
                private final int[] bytePositions;

        PostDeserializeFrame(final VersionNode value,
                             final byte[] flags, final int[] bytePositions,
                             final DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
                        this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(final Deserializer deserializer,
                                   DeserializeStep stack)
        throws IOException {
            if (this.value != null) {
                updateNextNode(this.value);
            }
            deserializePostProcess(deserializer);
            return stack;
        }
    }

	@Override
	protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException {
        int t;
        int len;
        byte[] flags = new byte[1];
                final int[] bytePositions = new int[1];
        int i = 0;
        flags[i] = deserializer.readByte();
                bytePositions[i] = i;
        i++;
        final Session session = deserializer.getSession();
        // Slot length is one flag byte, one more for the next reference when 0x40 is clear, and
        // one for the version-space reference; a flag of 0x7f gives 2.
        len = 1;
        if ((flags[bytePositions[0]] & 0x40) == 0) {
            len++;
        }
        len++;
        final StoredObject owner = deserializer.currentOwner();
        final long pageSlot = allocateObject(session, owner.getPageid(), len);
        final Page p = getPageFromPS(session, pageSlot);
        final int s = getSlotFromPS(pageSlot);
        byte[] b = p.getDataReadWrite();
        final int offset = getOffset(b, s);
        final int f = Page.readUnsignedShort(b, offset);
        for (i = 0; i < 1; i++) {
            b[f+bytePositions[i]] = (byte)flags[i];
        }
        // This object is pointed at its new slot before the later steps write into it.
        setPageAndSlot(p, s);
        if ((flags[bytePositions[0]] & 0x40) == 0) {
            t = deserializer.readByte();
            // A type byte of -128 means no next object follows, and no link is written.
            if (t == -128)
            {
                stack = new PostDeserializeFrame(null, flags, bytePositions, stack);
            }
            else {
                // Created without a page; the ObjectDeserializeStep pushed on top deserializes it
                // before the post frame writes the link.
                final VersionNode value = VersionNode.fromPageSlotWithType(null, 0, t);
                stack = new PostDeserializeFrame(value, flags, bytePositions, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = new PostDeserializeFrame(null, flags, bytePositions, stack);
        }
        return stack;
    }

	/**
	 * Uses the peek reads, which skip read-authority checks, to add the next node and the version
	 * space to the reachable set.
	 */
	@Override
	public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> gcps) {
	    final VersionNode next = peekNextNode();
	    addReference(seen, gcps, next);
	    final VersionSpace versionSpace = peekVersionSpace();
	    addReference(seen, gcps, versionSpace);
	    addNonXodObjectReferences(seen, gcps);
	}

	@Override
	public StoredObject cloneObjectTo(final Session sess) {
	    return cloneNode(sess);
	}

	
}
