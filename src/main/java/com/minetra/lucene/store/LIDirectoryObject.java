/*
 * Persistent directory object holding an array of file entries, each pointing to a blob. Every
 * method walks slots 0 to getSize()-1 and skips null entries. delete releases each blob reference
 * and segment parent count, then deletes the owner object, returning the ids of segments queued
 * for deletion. The other methods collect pages, sizes or names.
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

public class LIDirectoryObject extends LIDirectoryStore {

    LIDirectoryObject(Page page, int slotNr) {
        super(page, slotNr);
    }

    static public LIDirectoryObject createLIDirectoryObject(SegmentBase segment) {
        LIDirectoryObject directory = createLIDirectoryObject(segment, false);
        // New directories start with capacity 32, which is separate from the size that counts used
        // slots.
        directory.ensureFileEntriesCapacity(32);
        return directory;
    }

    public Collection<String> delete(Set<String> indexSegmentIds) {
        Collection<String> deletedIds = Lists.newArrayList();
        // delete all blobs
        int arraySize = getSize();

        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = this.getFileEntries(i);
            if (entry != null) {
                // get blob
                LIBlob blob = entry.getFile();
                long pageid = blob.getPageid();
                // check refcount

                int refCount = blob.getRefCount();
                assert refCount > 0;

                // Follows the same ref-count rule as deleteBlobAndFields in LIDirectoryImpl.
                if (refCount == 1) {
                    // delete object and blob
                    entry.getFile().deleteMinetraBlob(true);
 
                } else {
                    refCount--;
                    blob.setRefCount(refCount);
                }

                entry.deletePersistentObject(); // Delete object bytes

              // pageid was read before the blob was deleted, so the segment can still be looked up
              // here.
              Collection<String> ids = handleChildSegment((TransactionSession) getSession(), pageid, indexSegmentIds);
              deletedIds.addAll(ids);
            }
        }
        deleteOwnerObject();
        return deletedIds;
    }

    public static Collection<String> handleChildSegment(TransactionSession session, long blobpageid, Set<String> indexSegmentIds) {
       Collection<String> deletedIds = Lists.newArrayList();
        SegmentBase dirSegmentRef = session.getSegmentRef(blobpageid);
        // Segments belonging to the index itself are skipped, and an empty list is returned.
        if (indexSegmentIds.contains(dirSegmentRef.getId())) return deletedIds;
        LuceneIndexListSegment objRef = session.getSegmentObjRef(dirSegmentRef);

        // The object's int is the parent ref count. For example, 2 becomes 1 and nothing else
        // happens; 1 becomes 0, and if the second int is 1 the segment is queued for deletion and
        // its id returned.
        int parentRefCount = objRef.getInt();
        assert parentRefCount > 0;
        parentRefCount--;
        objRef.setInt(parentRefCount);
        if (parentRefCount == 0 && objRef.getSecondInt() == 1) {
            String id = dirSegmentRef.getId();
            session.addLuceneSegmentDelete(id);
            deletedIds.add(id);
        }
        return deletedIds;
    }

    public void addAllPages(List<Long> lst) {
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = this.getFileEntries(i);
            if (entry != null) {
                entry.getFile().addAllBlobPages(lst);
            }
        }
        // Owner pages are appended after all the blob pages.
        lst.addAll(getAllOwnerPages());
    }

    public long getDirectorySize() {
        long size = 0;
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = this.getFileEntries(i);
            if (entry != null) {
                // Sums the blob sizes only.
                size += entry.getFile().getSize();
            }
        }
        return size;
    }

    /**
     * return map filename->filesize
     */
    public Map<String, Long> getFilesSize(){
        Map<String, Long> result = Maps.newHashMap();
        int arraySize = getSize();
        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = this.getFileEntries(i);
            if (entry != null) {
                long size = entry.getFile().getSize();
                String name = entry.getName();
                // If two entries share a name, the later slot wins.
                result.put(name, size);
            }
        }
        return result;
    }
    
    public Set<String> getFileNames() {
      // Builds a fresh map on each call and returns its key set.
      return getFilesSize().keySet();
    }
}
