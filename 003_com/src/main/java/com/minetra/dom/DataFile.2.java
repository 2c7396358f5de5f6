package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node stored in a page slot. After its fixed header the slot holds optional
 * fields: a label string, a description string and two node references.
 * <p/>
 * flags layout:<ul>
 * <li>0x40 - label is null</li>
 * <li>0x20 - description is null</li>
 * </ul>
 */
abstract class DataFile extends IndexedDomNode {

    /**
     * Deserialization step that attaches a leaf index entry to this node and then queues the
     * readers for the owner fields. The flag bytes and byte positions go unchanged to those
     * readers.
     */
    private class IndexEntryStep extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        IndexEntryStep(
          IndexLeafNode newindexentry,
          byte[] flagData,
          int[] positions,
          DeserializeStep next)
        {
            super(next);
            this.index = newindexentry;
            this.flags = flagData;
            this.bytePositions = positions;
        }

        @Override
        protected DeserializeStep execute(
          Deserializer in,
          DeserializeStep next)
          throws IOException
        {
            // A null index leaves the node's index reference untouched.
            if (index != null)
                DataFile.this.setIndexRefUnchecked(index);
            // When bit 4 of the flag byte at bytePositions[2] is clear, one version-root byte
            // follows in the stream. When the bit is set, no byte is read and no version root list
            // is created.
            if ((flags[bytePositions[2]] & 4) == 0) {
                int vrfd = in.readByte();
                // -128 marks an absent version root list. Any other value is passed to
                // VersionRootList.create.
                if (vrfd == -128) {
                    next =
                      new OwnerFieldsReader(
                        null,
                        flags,
                        bytePositions,
                        next);
                } else {
                    VersionRootList versionrootlist =
                      VersionRootList.create(null, 0, vrfd);
                    next =
                      new OwnerFieldsReader(
                        versionrootlist,
                        flags,
                        bytePositions,
                        next);
                    // The object step is chained in front of the owner-fields reader, so the
                    // version root list is read from the stream before the reader that receives it
                    // runs.
                    next = new ObjectDeserializeStep(versionrootlist, next);
                }
            } else {
                next =
                  new OwnerFieldsReader(
                    null,
                    flags,
                    bytePositions,
                    next);
            }
            return next;
        }
    }

    /**
     * Rewrites the label field in place and resizes the slot by the difference. The slot holds
     * header fields, a packed long, a packed int, the label (when 0x40 is clear), the description
     * (when 0x20 is clear), the owner reference and the second reference. Any change in label
     * length shifts every later field, so all readers must skip the same fields in this order.
     */
    private void writeLabel(String label) {
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset);  // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        // A limit at or below the start means the slot holds no data. This raises error 104 naming
        // the class, page id and slot.
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        // A first byte of -128 means a packed relative distance to the node's real slot follows. A
        // first byte of -127 means the target comes from getForwardedOid. All later work uses the
        // target slot's page, slot and offsets.
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj = (data[dataStart] == -128)
              ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
              : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the label null flag
        int oldlen = 0;
        int dataoffset = 0;
        long oldbigstring = 0;
        // A long value has no label field. It is handled like a null label, and its flag byte is
        // not read here.
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)] & 0x40)
          == 0) {
            int curPos = dataStart;
            curPos += dataOffset(data, dataStart);
            // Skip the packed long and the packed int that sit in front of the label.
            curPos += packedLongLen(data, curPos);
            curPos += packedIntLen(data, curPos);
            dataoffset = curPos;
            assert dataoffset < dataLimit;
            // Measure the current label
            int stringlength = unpackInt(data, dataoffset);
            int lengthlen = packedIntLen(stringlength);
            int stringoffset = dataoffset + lengthlen;
            // oldlen counts the length prefix plus the content. For example, a 10-byte label with
            // a 1-byte prefix gives 11 bytes to remove or replace.
            oldlen = lengthlen + stringlength;
            assert stringlength >= 0;
            assert stringoffset <= dataLimit;
            // A non-empty field whose first content byte is 0 holds an 8-byte big-string id, not
            // text. The id is kept so the external data can be reused or deleted below.
            if (data[stringoffset] == 0 && stringlength > 0) {
                // old label is a big string
                assert stringlength == 8 : stringlength;
                oldbigstring = getBigStringId(data, stringoffset);
            }
        } else {
            // Label is null
            if (isRelocated()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset); // data start
                dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      (data[dataStart] == -128)
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset); // data start
                    dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                    assert dataLimit > dataStart;
                }
            }
            // Reset the label null flag
            data[dataStart + flagsOffset(data, dataStart)] &= ~0x40;
        }
        if (label == null) {
            // New label is null
            data[dataStart + flagsOffset(data, dataStart)] |= 0x40;
            // Remove the whole old field, prefix included, only if one existed. A label that was
            // already null has nothing to remove.
            if (oldlen != 0)
                shrinkObject(data, slot, dataoffset, oldlen);
        } else {
            // New label is not null
            if (dataoffset == 0) {
                // previous label was null
                int curPos = dataStart;
                curPos += dataOffset(data, dataStart);
                curPos += packedLongLen(data, curPos);
                curPos += packedIntLen(data, curPos);
                dataoffset = curPos;
            }
            int newlen = Page.encodedLength(label);
            boolean isbigstring = false;
            // Labels whose encoded length exceeds an eighth of the page go to big-string storage
            // and keep only an 8-byte id in the slot. With an 8192-byte page, a 1025-byte encoding
            // becomes a big string and a 1024-byte one stays inline.
            if (newlen > getPageSize() / 8) {
                isbigstring = true;
                newlen = 8;
            }
            int stringlength = newlen;
            int lengthlen = packedIntLen(stringlength);
            newlen += lengthlen;
            // Only the size difference is applied. Equal sizes are overwritten in place.
            if (newlen < oldlen) {
                shrinkObject(data, slot, dataoffset, oldlen - newlen);
            } else if (newlen > oldlen
              && enlarge(data, slot, dataoffset, newlen - oldlen)) {
                int relpos = dataoffset - dataStart;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset);
                    dataLimit = Page.readUnsignedShort(data, offset - 2);
                    assert dataLimit > dataStart;
                }
                dataoffset = dataStart + relpos;
            }
            // For a big string the stored length is 8, the size of the id.
            packInt(data, dataoffset, stringlength);
            dataoffset += lengthlen;
            if (isbigstring) {
                // new label is a big string
                if (oldbigstring != 0) {
                    // reuse previous big string data
                    repackBigString(getSession(), getOwnerId(), oldbigstring, label);
                } else {
                    // write new big string data
                    long newbigstring =
                      packBigString(
                        getSession(),
                        getOwnerId(),
                        label);
                    // The page buffer is fetched again after the big-string call rather than
                    // reusing data.
                    setBigStringId(page.getDataReadWrite(), dataoffset, newbigstring);
                }
            } else {
                // New label is a small string
                if (oldbigstring != 0) {
                    // Old data was a big string, so cleanup old big string data
                    deleteBigString(getSession(), getOwnerId(), oldbigstring);
                    // The buffer is fetched again after deleting the external big string, before
                    // the inline text is written.
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, dataoffset, label);
            }
        }
    }

    @Override
    protected void setLabel(final String label) {
        this.checkWriteAuthority();
        this.writeLabel(label);
    }

    /**
     * Same as setLabel without the write authority check.
     */
    private void setLabelUnchecked(final String label) {
        writeLabel(label);
    }

    /**
     * Reads the description, which follows the label when one is present. Returns null for a long
     * value or when flag 0x20 is set.
     */
    private String readDescription() {
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the description null flag
        if (isLongValue(data, dataStart)
          || ((data[dataStart + flagsOffset(data, dataStart)] & 0x20)
          != 0))
            return null;
        int curPos = dataStart;
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        // Skip the label field, its length prefix plus its content, only when the label is
        // present.
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos); // advance past label
        // Read the description
        assert curPos < dataLimit;
        int stringlength = unpackInt(data, curPos);
        curPos += packedIntLen(stringlength);
        int stringend = curPos + stringlength;

        assert curPos <= dataLimit;
        assert stringend <= dataLimit;
        // A non-empty description starting with a 0 byte is an 8-byte big-string id and is loaded
        // from big-string storage.
        if (data[curPos] == 0 && stringend > curPos) {
            // big string description
            assert stringend - curPos == 8;
            long bigstring = getBigStringId(data, curPos);
            return unpackBigString(getSession(), bigstring);
        }
        // small string description
        return Page.decodeString(data, curPos, stringend);
    }

    /**
     * Get the description string for this node.
     *
     * @return The description of this node, or null if none is set.
     */
    @Override
    public String getDescription() {
        // Read authority is checked here. getDescriptionUnchecked skips the check.
        this.checkReadAuthority();
        return readDescription();
    }

    private String getDescriptionUnchecked() {
        return readDescription();
    }

    /**
     * Same steps as writeLabel for the description field. Its offset depends on whether a label
     * precedes it, so the label must be skipped whenever its flag is clear.
     */
    private void writeDescription(String desc) {
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Deal with the description null flag
        int oldlen = 0;
        int dataoffset = 0;
        long oldbigstring = 0;
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)] & 0x20)
          == 0) {
            int curPos = dataStart;
            curPos += dataOffset(data, dataStart);
            curPos += packedLongLen(data, curPos);
            curPos += packedIntLen(data, curPos);
            // Skip the label when present so dataoffset lands on the description.
            if (!isLongValue(data, dataStart)
              && (data[dataStart + flagsOffset(data, dataStart)]
              & 0x40)
              == 0)
                curPos += packedIntLen(data, curPos) + unpackInt(data, curPos); // advance past label
            dataoffset = curPos;
            assert dataoffset < dataLimit;
            // Measure the current description
            int stringlength = unpackInt(data, dataoffset);
            int lengthlen = packedIntLen(stringlength);
            int stringoffset = dataoffset + lengthlen;
            oldlen = lengthlen + stringlength;
            assert stringlength >= 0;
            assert stringoffset <= dataLimit;
            // The old description is a big-string id when non-empty and starting with 0. It is
            // reused, deleted or left alone depending on the new value.
            if (data[stringoffset] == 0 && stringlength > 0) {
                // old description is a big string
                assert stringlength == 8 : stringlength;
                oldbigstring = getBigStringId(data, stringoffset);
            }
        } else {
            // Description is null
            if (isRelocated()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset); // data start
                dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset); // data start
                    dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
                    assert dataLimit > dataStart;
                }
            }
            // Reset the description null flag
            data[dataStart + flagsOffset(data, dataStart)] &= ~0x20;
        }
        if (desc == null) {
            // New description is null
            data[dataStart + flagsOffset(data, dataStart)] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, dataoffset, oldlen);
        } else {
            // New description is not null
            if (dataoffset == 0) {
                // previous description was null
                int curPos = dataStart;
                curPos += dataOffset(data, dataStart);
                curPos += packedLongLen(data, curPos);
                curPos += packedIntLen(data, curPos);
                if (!isLongValue(data, dataStart)
                  && (data[dataStart + flagsOffset(data, dataStart)]
                  & 0x40)
                  == 0)
                    curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
                dataoffset = curPos;
            }
            int newlen = Page.encodedLength(desc);
            boolean isbigstring = false;
            // Same big-string threshold as labels: more than an eighth of the page size.
            if (newlen > getPageSize() / 8) {
                isbigstring = true;
                newlen = 8;
            }
            int stringlength = newlen;
            int lengthlen = packedIntLen(stringlength);
            newlen += lengthlen;
            if (newlen < oldlen) {
                shrinkObject(data, slot, dataoffset, oldlen - newlen);
            } else if (newlen > oldlen
              && enlarge(data, slot, dataoffset, newlen - oldlen)) {
                int relpos = dataoffset - dataStart;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                if (dataLimit <= dataStart)
                    throw new MinetraException(
                      104,
                      getClass().getName() + "(" + getPageid()
                      + ", " + getSlot()
                      + ")");
                if (data[dataStart] <= -127) {
                    // it's a relocated data node
                    long obj =
                      data[dataStart] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                        : getForwardedOid();
                    page = getPageFromPS(obj);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(obj);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    dataStart = Page.readUnsignedShort(data, offset);
                    dataLimit = Page.readUnsignedShort(data, offset - 2);
                    assert dataLimit > dataStart;
                }
                dataoffset = dataStart + relpos;
            }
            packInt(data, dataoffset, stringlength);
            dataoffset += lengthlen;
            if (isbigstring) {
                // new description is a big string
                if (oldbigstring != 0) {
                    // reuse previous big string data
                    repackBigString(getSession(), getOwnerId(), oldbigstring, desc);
                } else {
                    // write new big string data
                    long newbigstring =
                      packBigString(
                        getSession(),
                        getOwnerId(),
                        desc);
                    // The id is written into a freshly fetched page buffer.
                    setBigStringId(page.getDataReadWrite(), dataoffset, newbigstring);
                }
            } else {
                // New description is a small string
                if (oldbigstring != 0) {
                    // Old data was a big string, so cleanup old big string data
                    deleteBigString(getSession(), getOwnerId(), oldbigstring);
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, dataoffset, desc);
            }
        }
    }

    /**
     * Set the description string for this node.
     *
     * @param desc The description value to apply to this node (null to clear).
     */
    @Override
    public void setDescription(final String desc) {
        this.checkWriteAuthority();
        writeDescription(desc);
    }

    /**
     * Same as setDescription without the write authority check.
     */
    private void setDescriptionUnchecked(final String desc) {
        writeDescription(desc);
    }

    /**
     * The owner reference is a packed long that follows the label and the description. A stored 0
     * means no owner. Any other value is decoded into a distance from this node's page-and-slot.
     */
    private LatchManager readOwner() {
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int curPos = dataStart;
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        // The label and the description are each skipped only when their null flags are clear and
        // the slot is not a long value. This must match the order used by the writers.
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);

        assert curPos < dataLimit;

        long ud = unpackLong(data, curPos);
        if (ud == 0) return null;
        long obj = getRelDiff(ud);
        // For example, a node at page-and-slot 1000 with a decoded distance of -3 refers to 997.
        long target = getPageAndSlot() + obj;
        Page destPage = getPageFromPS(target);
        int destSlot = getSlotFromPS(target);
        return LatchManager.fromPageSlot(destPage, destSlot);
    }

    /**
     * Read authority is checked. getOwnerUnchecked reads the same field without the check.
     */
    public LatchManager getOwner() {
        this.checkReadAuthority();
        return readOwner();
    }

    @Override
    public LatchManager getOwnerUnchecked() {
        return readOwner();
    }

    /**
     * Stores the owner as a distance from this node, or 0 for null. The packed width of the
     * reference depends on its value, so the slot may shrink or grow.
     */
    private void writeOwnerReference(LatchManager owner) {
        Page page = getPage();
        byte data[] = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset);
            dataLimit = Page.readUnsignedShort(data, offset - 2);
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int off = dataStart;
        off += dataOffset(data, dataStart);
        off += packedLongLen(data, off);
        off += packedIntLen(data, off);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            off += packedIntLen(data, off) + unpackInt(data, off);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            off += packedIntLen(data, off) + unpackInt(data, off);
        int dataoffset = off;
        assert dataoffset < dataLimit;

        // oldlen is the packed width of the current reference, not its value.
        int oldlen = packedLongLen(data, dataoffset);
        long ol;
        if (owner == null)
            ol = 0;
        else {
            long dist = owner.getPageAndSlot() - getPageAndSlot();
            // An owner at this node's own page and slot would give distance 0, which must not
            // occur.
            assert dist != 0 : dist;
            ol = getAbsDiff(dist);
        }
        int newlen = packedLongLen(ol);
        if (newlen < oldlen)
            shrinkObject(data, slot, dataoffset, oldlen - newlen);
        else if (newlen > oldlen
          && enlarge(data, slot, dataoffset, newlen -
          oldlen)) {
            // enlarge may move the node, so the offset is kept relative to dataStart and rebuilt
            // after the slot is resolved again.
            int relstart = dataoffset - dataStart;
            page = getPage();
            data = page.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset);
            dataLimit = Page.readUnsignedShort(data, offset - 2);
            if (dataLimit <= dataStart)
                throw new MinetraException(
                  104,
                  getClass().getName() + "(" + getPageid()
                  + ", " + getSlot()
                  + ")");
            if (data[dataStart] <= -127) {
                // it's a relocated data node
                long obj =
                  data[dataStart] == -128
                    ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, dataStart + 1))
                    : getForwardedOid();
                page = getPageFromPS(obj);
                data = page.getDataReadWrite();
                slot = getSlotFromPS(obj);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                dataStart = Page.readUnsignedShort(data, offset);
                dataLimit = Page.readUnsignedShort(data, offset - 2);
                assert dataLimit > dataStart;
            }
            dataoffset = dataStart + relstart;
        }
        packLong(data, dataoffset, ol);
    }

    @Override
    protected void setOwnerChecked(LatchManager owner) {
        this.checkWriteAuthority();
        writeOwnerReference(owner);
    }

    /**
     * Unlike setOwnerChecked, this does not check write authority.
     */
    public void setOwner(LatchManager owner) {
        writeOwnerReference(owner);
    }

    /**
     * The second reference sits directly after the owner reference and uses the same encoding. A
     * stored 0 means null, and any other value is a distance from this node's page-and-slot.
     */
    private LatchManager readSecondReference() {
        this.checkInterrupt();
        Page page = getPage();
        byte data[] = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int dataStart = Page.readUnsignedShort(data, offset); // data start
        int dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
        if (dataLimit <= dataStart)
            throw new MinetraException(
              104,
              getClass().getName() + "(" + getPageid()
              + ", " + getSlot()
              + ")");
        if (data[dataStart] <= -127) {
            // it's a relocated data node
            long obj =
              data[dataStart] == -128
                ? getPageAndSlot() + getRelDiff(unpackLong(data, dataStart + 1))
                : getForwardedOid();
            page = getPageFromPS(obj);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(obj);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            dataStart = Page.readUnsignedShort(data, offset); // data start
            dataLimit = Page.readUnsignedShort(data, offset - 2); // data limit
            assert dataLimit > dataStart;
        }
        // Skip the label and the description
        int curPos = dataStart;
        curPos += dataOffset(data, dataStart);
        curPos += packedLongLen(data, curPos);
        curPos += packedIntLen(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x40)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);
        if (!isLongValue(data, dataStart)
          && (data[dataStart + flagsOffset(data, dataStart)]
          & 0x20)
          == 0)
            curPos += packedIntLen(data, curPos) + unpackInt(data, curPos);

        // The owner reference is always present, even when it is 0, so its packed width is always
        // skipped.
        curPos += packedLongLen(data, curPos); // advance past owner ref
        assert curPos < dataLimit;

        long ud = unpackLong(data, curPos);
        if (ud == 0) return null;
        long obj = getRelDiff(ud);
        long target = getPageAndSlot() + obj;
        Page destPage = getPageFromPS(target);
        int destSlot = getSlotFromPS(target);
        return LatchManager.fromPageSlot(destPage, destSlot);
    }

    /**
     * Read authority is checked here. getSecondReferenceUnchecked skips the check.
     */
    private LatchManager getSecondReference() {
        this.checkReadAuthority();
        return readSecondReference();
    }

    @Override
    protected LatchManager getSecondReferenceUnchecked() {
        return readSecondReference();
    }


}
