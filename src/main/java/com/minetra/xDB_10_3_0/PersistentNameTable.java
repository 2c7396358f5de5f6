/*
 * Stores names persistently and gives each one an integer code in the order it was first added. A
 * first packed array maps each code to its NameEntry, and a second array is a hash-bucket table
 * whose entries are chained through their next links. Lookups hash the name to a bucket and walk
 * that chain. Additions go into both arrays, and buckets are split by rehash once the count
 * exceeds the bucket count.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.List;

class PersistentNameTable extends PackedArray {

    PersistentNameTable(Page page, int slot) {
        super(page, slot);
    }

    static PersistentNameTable create(SegmentBackedNode owner, boolean temporary) {
        // The bucket table starts at 32 slots, which matches the smallest mask, 32, that
        // bucketIndex uses.
        PersistentNameTable namebase = PackedArray.create(owner.getSegmentRef(), temporary, true);
        namebase.initNamebase(owner);
        namebase.ensureSecondCapacity(32);
        return namebase;
    }

    @Override
    public SegmentBackedNode getOwner() {
        return getReference();
    }

    @Override
    public long getRootPageId() {
        return getPageid();
    }

    // Maps a hash onto the bucket table: uses the next power-of-two mask and
    // falls back to the smaller mask when the index lies beyond the table length.
    private static int bucketIndex(int hash, int length) {
        // With length 48, mask stays 32 and nextmask is 64; hash 50 gives 50 & 63 = 50, which is
        // at least 48, so it falls back to 50 & 31 = 18, while hash 40 stays in bucket 40.
        int mask = 32;
        int nextmask;
        while ((nextmask = mask << 1) < length) {
            mask = nextmask;
        }
        int code = hash & (nextmask - 1);
        if (code >= length) {
            code = hash & (mask - 1);
        }
        return code;
    }

    private void rehash(int oldlength, int size) {
        ensureSecondCapacity(size);
        int newlength = getSecondCapacity();
        // Only buckets whose entries may move are revisited: with old length 48 and new length 64,
        // startbucket is 48 & 31 = 16 and endbucket is 63 & 31 = 31, so buckets 16 to 31 are
        // split, each entry landing in its old bucket or the one 32 above it.
        int startbucket = bucketIndex(oldlength, oldlength);
        int endbucket = bucketIndex(newlength - 1, oldlength);
        for (int bucket = startbucket; bucket <= endbucket; bucket++) {
            NameEntry entry = getSecondElement(bucket);
            // The bucket is emptied before its chain is reinserted, so entries that stay in it are
            // relinked once instead of being appended to their own old chain.
            setSecondElement(bucket, null);
            NameEntry next;
            while (entry != null) {
                String name = entry.getName();
                // The successor must be read here, because setNext below overwrites the link.
                next = entry.getNext();
                int hash = name.hashCode();
                int index = bucketIndex(hash, newlength);
                NameEntry firstentry = getSecondElement(index);
                entry.setNext(firstentry);
                setSecondElement(index, entry);
                entry = next;
            }
        }
    }

    // Returns the code of the name, -1 for a null name, or -2 if it is missing and not to be assigned.
    @Override
    int findOrAddCode(String name, boolean add) {
        if (name == null) {
            return -1;
        }
        int hash = name.hashCode();
        int namesCapacity = getSecondCapacity();
        int namesIndex = bucketIndex(hash, namesCapacity);
        NameEntry firstentry = getSecondElement(namesIndex);
        for (NameEntry entry = firstentry; entry != null; entry = entry.getNext()) {
            if (entry.getName().equals(name)) {
                return entry.getCode();
            }
        }
        if (!add) {
            return -2;
        }
        // A new name takes the current count as its code, so codes run from 0 to count minus 1 and
        // index the first array directly.
        int code = getCount();
        int size = code + 1;
        setCount(size);
        NameEntry newentry = NameEntry.create(this, code, name);
        // The entry becomes the head of its bucket chain, which was computed with the capacity
        // before any growth.
        newentry.setNext(firstentry);
        ensureFirstCapacity(size);
        setFirstElement(code, newentry);
        setSecondElement(namesIndex, newentry);
        // Growth happens after insertion once the count exceeds the bucket count, keeping no more
        // buckets than one per name below the count.
        if (namesCapacity < size) {
            rehash(namesCapacity, size);
        }
        return code;
    }

    @Override
    public String get(int code) {
        // -1 is the code findOrAddCode returns for a null name, so it maps back to null.
        if (code == -1) {
            return null;
        }
        NameEntry entry = getFirstElement(code);
        if (entry == null) {
            // A code with no stored entry is reported as an out-of-range index.
            throw new ArrayIndexOutOfBoundsException(code);
        }
        return entry.getName();
    }

    @Override
    public int getNumEntries() {
        return getCount();
    }

    @Override
    public void delete() {
        deleteOwnerObject();
    }

    @Override
    public int getPageCount() {
        return getNumberOfObjectPages();
    }

    @Override
    public void markPages(BasicPagesList dbPagesList) {
        markOwnerObjectDataPages(dbPagesList, getOwnerObjectId());
    }

    @Override
    public List<Long> listPages() {
        return getAllOwnerPages();
    }

    @Override
    public boolean checkPages(ReportPrinter pageWriter) {
        return checkOwnerPagesOwner(getPageid(), pageWriter, getOwnerObjectId());
    }

    @Override
    public List<Integer> listSlots() {
        throw new UnsupportedOperationException();
    }
}
