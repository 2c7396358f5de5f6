package com.minetra.xDB_10_5_11;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;

import java.util.List;

/**
 * NameTable maps name to a code that refers back to the string of this name. The codes are assigned by creation order
 * and newly created NameTable is empty.
 *
 */
class NameCodeTable extends ReferenceArrayBase {

    NameCodeTable(Page page, int slot) {
        super(page, slot);
    }

    static NameCodeTable createForOwner(DomLibraryChild owner, boolean temporary) {
        NameCodeTable namebase = createArrayInSegment(owner.getSegmentRef(), temporary, true);
        namebase.setRootObject(owner);
        // bucketIndex needs at least 32 buckets.
        namebase.ensureSecondCapacity(32);
        return namebase;
    }

    @Override
    public DomLibraryChild getOwner() {
        return getRootObject();
    }

    @Override
    public long getOwnerPageId() {
        return getPageid();
    }

    /**
     * Maps a hash to a bucket when the table length need not be a power of two. The length must be
     * at least 32. nextmask becomes the smallest power of two that is at least length, and never
     * less than 64. With length 48, nextmask is 64 and mask is 32, so hash 50 gives 50 & 63 = 50,
     * which is 48 or more, and falls back to 50 & 31 = 18. Both masks are positive, so a negative
     * hash still gives a non-negative bucket.
     */
    private static int bucketIndex(int hash, int length) {
        int mask;
        int nextmask;
        mask = 32;
        while (true) {
            nextmask = mask << 1;
            if (nextmask < length) {
                mask = nextmask;
            } else {
                break;
            }
        }
        int code = hash & (nextmask - 1);
        if (code >= length) {
            /* The code is indexing outside the current table size. */
            code = hash & (mask - 1);
        }
        return code;
    }

    /**
     * Grows the bucket array to the given size and moves the entries of the buckets that may now belong elsewhere.
     *
     * @param oldlength the bucket count before growing
     * @param size the requested bucket count
     */
    private void rehash(int oldlength, int size) {
        ensureSecondCapacity(size);
        int newlength = readSecondCapacity();
        // Only buckets into which bucketIndex folded indexes from the grown range can hold entries
        // that now move. With oldlength 48 and newlength 64, start is bucketIndex(48, 48) = 16 and
        // end is bucketIndex(63, 48) = 31. Buckets 16 to 31 are redistributed, partly into 48 to
        // 63.
        int startbucket = bucketIndex(oldlength, oldlength);
        int endbucket = bucketIndex(newlength - 1, oldlength);
        for (int bucket = startbucket; bucket <= endbucket; bucket++) {
            ObjectRef entry = getSecondReference(bucket);
            // The bucket is emptied first because each entry is relinked from scratch and may land
            // in this same bucket.
            setSecondReference(bucket, null);
            while (entry != null) {
                String name = entry.getName();
                ObjectRef next = entry.getNext();
                int hash = name.hashCode();
                int index = bucketIndex(hash, newlength);
                ObjectRef firstentry = getSecondReference(index);
                entry.setNext(firstentry);
                setSecondReference(index, entry);
                entry = next;
            }
        }
    }

    /**
     * @return the code associated with the name or creates an code and associates it. This code is guaranteed to stay
     * the same for the whole lifetime of this name table.
     */
    @Override
    int getOrAssignCode(String name, boolean assignWhenMissingWithCheck, boolean forceNoSet) {
        // A null name maps to -1, and get(-1) turns that back into null.
        if (name == null) {
            return -1;
        }
        int hash = name.hashCode();
        int namesCapacity = readSecondCapacity();
        int namesIndex = bucketIndex(hash, namesCapacity);
        ObjectRef firstentry = getSecondReference(namesIndex);
        ObjectRef entry = firstentry;
        while (entry != null) {
            if (entry.getName().equals(name)) {
                return entry.getCode();
            }
            entry = entry.getNext();
        }
        if (!assignWhenMissingWithCheck) {
            // -2 means the name is absent. Nothing is stored.
            return -2;
        }
        // assign a name to a code
        int code = peekStoredInt();
        int size = code + 1;
        setStoredInt(size);
        ObjectRef newentry = ObjectRef.create(this, code, name);
        newentry.setNext(firstentry);
        ensureCapacity(size);
        setReference(code, newentry);
        // The new entry is linked before a possible rehash, so the rehash relocates it with the
        // others.
        setSecondReference(namesIndex, newentry);
        // Keeps the bucket count at least equal to the entry count.
        if (namesCapacity < size) {
            rehash(namesCapacity, size);
        }
        return code;
    }

    @Override
    public String get(int code) {
        if (code == -1) {
            return null;
        }
        ObjectRef entry = getReference(code);
        // A code that was never assigned has no entry.
        if (entry == null) {
            throw new ArrayIndexOutOfBoundsException(code);
        }
        return entry.getName();
    }

    @Override
    public int getNumEntries() {
        return peekStoredInt();
    }

    @Override
    public int getCapacity() {
        return readSecondCapacity();
    }

    @Override
    public void deleteOwner() {
        deleteOwnerObject();
    }

    @Override
    public int getNumberOfPages() {
        return getNumberOfObjectPages();
    }

    @Override
    public void markPages(BasicPagesList dbPagesList) {
        markOwnerObjectDataPages(dbPagesList, getOwnerObjectId());
    }

    @Override
    public List<Long> getAllPageIds() {
        return getAllOwnerPages();
    }

    @Override
    public boolean checkPages(ReportPrinter reportPrinter) {
        return checkOwnerPagesOwner(getPageid(), reportPrinter, getOwnerObjectId());
    }

    @Override
    public List<Integer> getSlotIds() {
        throw new UnsupportedOperationException();
    }
}
