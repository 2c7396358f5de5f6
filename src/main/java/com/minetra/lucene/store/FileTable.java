/*
 * Keeps a persistent array of named file records, each pointing at a Blob, to back one Lucene
 * directory. Lookups, size sums and page collection walk slots 0 to getSize()-1 and skip null
 * slots, which mark freed entries. Removing the whole table lowers each blob's reference count and
 * deletes the blob at its last reference. It then calls releaseBlob, which lowers the count kept
 * on the blob's segment when that segment is outside the given index segment ids and collects
 * segments that reach zero for deletion.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.LuceneIndexListSegment;
import com.minetra.kernel.SegmentBase;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the Lucene's files in the persistent way in Minetra
 */
public class FileTable extends PackedObjectArray {
    FileTable(Page page, int slot) {
        super(page, slot);
    }

    public static FileTable createForSegment(SegmentBase segment) {
        // New tables start with room for 32 slots; later stores grow the capacity as needed.
        FileTable directory = PackedObjectArray.createInSegment(segment, false);
        directory.ensureCapacity(32);
        return directory;
    }

    /**
     * Frees every live entry the same way MinetraLuceneDirectory.removeEntry does, then deletes the
     * table itself. Returns the ids of segments scheduled for deletion.
     */
    public Collection<String> removeBlobs(Set<String> indexSegmentIds) {
                Collection<String> deletedIds = Lists.newArrayList();
                int arraySize = getSize();
                for (int i = 0; i < arraySize; i++) {
                    ElementRef entry = getElement(i);
                    if ( entry != null ) {
                                                Blob blob = entry.getReference();
                                                // The page id is read before the blob may be
                                                // deleted, because releaseBlob still needs it to
                                                // find the blob's segment.
                                                long pageid = blob.getPageid();
                                                int refCount = blob.getRefCount();

                                                assert refCount > 0;

                                                // A blob shared by several entries is deleted only
                                                // at its last reference; a count of 3 becomes 2 and
                                                // the blob stays.
                                                if (refCount == 1) {
                                                        entry.getReference().deleteObject(true);
                                                } else {
                                                        refCount--;
                                                        blob.setRefCount(refCount);
                                                }

                        entry.deletePersistentObject();
                                                Collection<String> ids = FileTable.releaseBlob((TransactionSession) getSession(), pageid, indexSegmentIds);
                                                deletedIds.addAll(ids);
                    }
                }
                // The owner object is deleted only after every entry is released, so the loop
                // still reads live elements.
                deleteOwnerObject();
                return deletedIds;
        }

        /**
         * Segments whose id is in indexSegmentIds keep their count; for any other segment, the int
         * on its list segment object drops by one. The id is queued on the session for deletion
         * and returned only when that count reaches 0 and the object's second int is 1, so the
         * result holds zero or one id.
         */
        public static Collection<String> releaseBlob(TransactionSession session, long blobpageid, Set<String> indexSegmentIds){
                        Collection<String> deletedIds = Lists.newArrayList();
                        SegmentBase dirSegmentRef = session.getSegmentRef(blobpageid);
            if (!indexSegmentIds.contains(dirSegmentRef.getId())) {
                LuceneIndexListSegment objRef = session.getSegmentObjRef(dirSegmentRef);
                int parentRefCount = objRef.getInt();
                assert parentRefCount > 0;
                parentRefCount--;
                objRef.setInt(parentRefCount);
                if (parentRefCount == 0 && objRef.getSecondInt() == 1) {
                    String id = dirSegmentRef.getId();
                    session.addLuceneSegmentDelete(id);
                    deletedIds.add(id);
                }
            }
                        return deletedIds;
        }
   
    public void collectPages(List<Long> lst) {
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            ElementRef entry = getElement(i);
            if (entry != null) {
                entry.getReference().collectPageIds(lst);
            }
        }

        // Owner pages follow the blob pages, so the list covers both file contents and the table's
        // own storage.
        lst.addAll(getAllOwnerPages());
    }

    /**
     * Returns the total size of all files, for index information/statistics.
     */
    public long getTotalSize() {
        long size = 0;
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            ElementRef entry = getElement(i);
            if (entry != null) {
                size += entry.getReference().getSize();
            }
        }
        return size;
    }
    
    /**
     * Returns the size of all files, for index information/statistics.
     */
    public Map<String, Long> getFilesSize() {
        Map<String, Long> result = Maps.newHashMap();
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            ElementRef entry = getElement(i);
            if (entry != null) {
                long size = entry.getReference().getSize();
                // Entries sharing a name collapse to one key, with the size from the higher slot
                // winning.
                String name = entry.getName();
                result.put(name,size);
            }
        }
        return result;
    }

    /**
     * Returns a set of all names.
     */
    public Set<String> getFileNames() {
        // The set is backed by a freshly built map, so changing it does not touch the table.
        return getFilesSize().keySet();
    }
}
