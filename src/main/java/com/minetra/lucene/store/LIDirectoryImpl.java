/*
 * Implements a Lucene Directory whose files are blobs, each recorded as an entry in a slot array
 * of a persistent directory object. Each thread keeps two values: the directory object reloaded
 * for its session, and a map from file name to BlobInfo built from the non-null slots.
 * setDirectoryLocals must run on a thread before the other operations, or checkLocals throws. The
 * free-slot list and the array size are shared by all threads. Creating a file allocates a blob,
 * claims a slot and records the entry; deleting one either deletes the blob or lowers its ref
 * count, clears the slot and updates the child segment's parent count. LISessionLocals captures
 * thread-local/value pairs so they can later be cleared and restored.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentObjectRef;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.util.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ThreadInterruptedException;

public class LIDirectoryImpl extends LIDirectoryAbstract {
    /**
     * Per-thread directory object, loaded by dirObjId from the session of the thread that last
     * called setDirectoryLocals.
     */
    private final ThreadLocal<LIDirectoryObject> dirObjLocal = new ThreadLocal<LIDirectoryObject>();
    /**
     * Page-and-slot address used to reload the directory object in each session.
     */
    private final long dirObjId;

    /**
     * Per-thread map from file name to blob, timestamp and slot. It is built from the slots in
     * setDirectoryLocals and kept in step by addBlobToDirectory and deleteBlobAndFields.
     */
    private final ThreadLocal<Map<String, BlobInfo>> dirMapLocal = new ThreadLocal<Map<String, BlobInfo>>();
    /**
     * Indexes of empty slots below arraySize. These are reused before the array grows, are shared
     * by all threads and are guarded by synchronizing on this list.
     */
    private final LinkedList<Integer> freeSlots = Lists.newLinkedList();
    /**
     * Number of slots in the persistent array, counting empty ones; it only grows.
     */
    private int arraySize;
    private final Session.LoggingOptions loggingOptions;
    private final boolean isShallowCopy;

    public LIDirectoryImpl(LIDirectoryObject obj, Session.LoggingOptions loggingOption, boolean isShallowCopy, LIContext liCtx) {
        super(liCtx);
        dirObjId = obj.getPageAndSlot();
        this.loggingOptions = loggingOption;
        this.isShallowCopy = isShallowCopy;
        arraySize = obj.getSize();
        // Null entries become free slots, e.g. size 4 with entries only at 0 and 2 gives freeSlots
        // [1, 3].
        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = obj.getFileEntries(i);
            if (entry == null) {
                // add array slot to free
                freeSlots.add(i);
            }
        }
        // Sets the locals for the constructing thread so it can use the directory at once.
        setDirectoryLocals(obj.getSession());
    }

    @Override
    public void setDirectoryLocals(Session session) {
        TransactionSession sess = (TransactionSession) session;
        assert session.isOpen();
        // Reloads the object through the given session so the entries are read in that session,
        // then rebuilds the name map from scratch.
        LIDirectoryObject dirObj = LuceneSegmentIndexEntry.getDirectoryObjectInternal(session, dirObjId);
        dirObjLocal.set(dirObj);

        Map<String, BlobInfo> dirMap = Maps.newHashMap();
        for (int i = 0; i < arraySize; i++) {
            LIFileEntry entry = dirObj.getFileEntries(i);
            if (entry != null) {
                // arrayIndex remembers the slot so delete and touch can reach the persistent entry
                // without scanning.
                BlobInfo info = new BlobInfo(entry.getFile(), entry.getLastModifiedTime(), i);
                dirMap.put(entry.getName(), info);
            }
        }

        dirMapLocal.set(dirMap);
        // Registers both thread locals with the session.
        sess.addLIThreadLocal(dirObjLocal, dirMapLocal);
    }

    private void checkLocals() {
        // Reached from the public operations; a thread whose locals were never set, or were
        // removed, fails here with code 2.
        if (dirObjLocal.get() == null || dirMapLocal.get() == null) throw new MinetraException(2, "dir object local is not initialized");
    }

    @Override
    public IndexOutput createOutput(String name) throws IOException {
        ensureOpen();
        checkLocals();

        LIDirectoryObject dirObj = dirObjLocal.get();

        // The new blob is placed in the segment of the directory object's page.
        SegmentBase segmRef = dirObj.getSession().getSegmentRef(dirObj.getPageid());
        LIBlob blob = LIBlob.createLIBlob(segmRef, loggingOptions);

        // The file is registered before the output is returned, so it is listed at once.
        addBlobToDirectory(blob, name);
        // Storage mode selects the writer: both XDB_PAGES modes write into blob pages, TEMP_FILES
        // uses a temp-file writer, and any other mode uses the debug writer. openInput makes the
        // matching choice.
        if (Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.XDB_PAGES
                || Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION) {
            return new LIIndexOutput(blob, name);
        } else {
            if (Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.TEMP_FILES) {
                return new LIIndexOutputTmpFiles(blob, name);
            } else {
                return new LIIndexOutputDebug(blob, name);
            }
        }
    }

    private void addBlobToDirectory(LIBlob blob, String name) {
        checkLocals();

        LIDirectoryObject dirObj = dirObjLocal.get();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();

        BlobInfo info = dirMap.get(name);
        if (info != null) deleteBlobAndFields(info, name); // If file already exists it is deleted first and its slot freed

        int slot;
        // Synchronized because freeSlots and arraySize are shared. With arraySize 5 and no free
        // slots, the size becomes 6 and slot 5 is used; with freeSlots [2], slot 2 is taken and
        // the size is unchanged.
        synchronized (freeSlots) {
            if (freeSlots.isEmpty()) {
                arraySize++;
                dirObj.setSize(arraySize);
                slot = arraySize - 1;
            } else {
                slot = freeSlots.remove();
            }
        }

        // The same millisecond timestamp goes into both the persistent entry and the map.
        long lastModified = System.currentTimeMillis();
        setBlobFields(slot, blob, name, lastModified);
        dirMap.put(name, new BlobInfo(blob, lastModified, slot));
    }

    @Override
    public void copy(Directory to, String src, String dest) throws IOException {
        ensureOpen();
        checkFileExists(src);

        assert to instanceof LIDirectoryAbstract;
        checkLocals();
        LIDirectoryAbstract toDir = (LIDirectoryAbstract) to;
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        // A shallow-copy target shares the same blob instead of copying its bytes; any other
        // target gets a byte copy from the superclass.
        if (toDir.isShallowCopy()) {// shallow copy
            BlobInfo blobInfo = dirMap.get(src);
            LIBlob blob = blobInfo.file;
            String blobSegmName = getSession().getSegmentRef(blob.getPageid()).getId();
            String liName = toDir.getLIContext().getLIName();

            // shareChildBlob is true when the blob's segment id does not contain the target's
            // index name. In that case shallowCopy also raises that segment's parent ref count.
            boolean shareChildBlob = !blobSegmName.contains(liName);
            toDir.shallowCopy(blobInfo.file, dest, shareChildBlob);
        } else {
            super.copy(to, src, dest);
        }
    }

    @Override
    public void shallowCopy(LIBlob blob, String dest, boolean shareChildBlob) throws IOException {
        // The session is taken from the blob, which may belong to another directory.
        TransactionSession session = (TransactionSession) blob.getSession();

        addBlobToDirectory(blob, dest);
        // The ref count counts the directory entries sharing this blob; deleteBlobAndFields
        // deletes the blob only when the count is 1.
        int refCount = blob.getRefCount() + 1;
        blob.setRefCount(refCount);

        long fromBlobPageid = blob.getPageid();
        SegmentBase fromBlobSegmentRef = session.getSegmentRef(fromBlobPageid);

        // This parent ref count is what LIDirectoryObject.handleChildSegment later decrements.
        if (shareChildBlob) {
            SegmentObjectRef fromObjRef = session.getSegmentObjectRef(fromBlobSegmentRef);
            int parentRefCount = fromObjRef.getParentRefCount();
            parentRefCount++;
            fromObjRef.setParentRefCount(parentRefCount);
        }
    }

    @Override
    public boolean isShallowCopy() {
        return isShallowCopy;
    }

    private void deleteBlobAndFields(BlobInfo info, String name) {
        LIDirectoryObject dirObj = dirObjLocal.get();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        
        //remove the backing lucene file when the blob is not stored in xDB pages and this is its last reference
        if(Server.LUCENE_STORAGE_MODE != Server.LuceneIndexStorageMode.XDB_PAGES
                && Server.LUCENE_STORAGE_MODE != Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION
                && info.file.getRefCount() == 1) {
            dirObj.getSession().getServer().removeLuceneFile(info.file.getPageAndSlot());
        }
        
        LIBlob blob = info.file;
        long blobpageid = blob.getPageid();
        // A count of 1 deletes the blob; a count of 3 becomes 2 and the blob is kept for the other
        // entries.
        int refCount = blob.getRefCount();
        assert refCount > 0;
        if (refCount == 1) info.file.deleteMinetraBlob(true);
        else {
            refCount--;
            blob.setRefCount(refCount);
        }

        // Deletes the entry object; setBlobFields below then nulls the slot.
        LIFileEntry entry = dirObj.getFileEntries(info.arrayIndex);
        entry.deletePersistentObject(); // Delete object bytes
        // set slot as free
        TransactionSession session = (TransactionSession) dirObj.getSession();
        // The index's own segment ids, which handleChildSegment skips, so only segments of other
        // indexes lose a parent reference.
        Set<String> ids = Sets.newHashSet(this.getLIContext().getExternalIndexConfig(session).getIndexSegmentIds());
        LIDirectoryObject.handleChildSegment(session, blobpageid, ids);
        // Returns the slot to the pool; arraySize is not reduced.
        synchronized (freeSlots) {
            freeSlots.add(info.arrayIndex);
        }
        dirMap.remove(name);

        // Clear the slot entry
        setBlobFields(info.arrayIndex, null, null, 0);
    }

    private void setBlobFields(int slot, LIBlob file, String name, long lastModified) {
        LIDirectoryObject dirObj = dirObjLocal.get();

        // Grows the capacity on demand, e.g. slot 40 with capacity 32 calls
        // ensureFileEntriesCapacity(41).
        if (slot + 1 > dirObj.getFileEntriesCapacity()) dirObj.ensureFileEntriesCapacity(slot + 1);
        LIFileEntry entry = null;
        // A null file leaves entry null, marking the slot empty as the constructor and
        // setDirectoryLocals expect.
        if (file != null) {
            entry = LIFileEntryStore.createLIFileEntry(dirObj, lastModified, name);
            entry.setFile(file);
        }

        dirObj.setFileEntries(slot, entry);
    }

    @Override
    public void deleteFile(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkLocals();

        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        BlobInfo info = dirMap.get(name);
        deleteBlobAndFields(info, name);
    }

    @Override
    public boolean fileExists(String name) throws IOException {
        ensureOpen();
        checkLocals();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        return dirMap.containsKey(name);
    }

    @Override
    public long fileLength(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkLocals();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        BlobInfo info = dirMap.get(name);
        // In TEMP_FILES mode the length comes from the server's file for the blob's address; in
        // the other modes it is the blob size.
        if(Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.TEMP_FILES){
            return info.file.getSession().getServer().getLuceneFile(info.file.getPageAndSlot()).length();
        } else {
            return info.file.getSize();    
        }
        
    }

    @Override
    public long fileModified(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);

        checkLocals();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        // Read from the thread's map; touchFile updates both the map and the persistent entry.
        return dirMap.get(name).lastModified;
    }

    @Override
    public String[] listAll() throws IOException {
        ensureOpen();
        checkLocals();
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        // Order follows HashMap iteration and is unspecified.
        return dirMap.keySet().toArray(new String[dirMap.size()]);
    }

    @Override
    public IndexInput openInput(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkLocals();

        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        BlobInfo info = dirMap.get(name);
        if (Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.XDB_PAGES 
                || Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION) {
            // The page-based and debug readers receive this directory; the temp-file reader does
            // not.
            return new LIIndexInput(info.file, name, BufferedIndexInput.BUFFER_SIZE, FSDirectory.DEFAULT_READ_CHUNK_SIZE, this);
        }

        if (Server.LUCENE_STORAGE_MODE == Server.LuceneIndexStorageMode.TEMP_FILES) {
            return new LIIndexInputTmpFiles(info.file, name, BufferedIndexInput.BUFFER_SIZE, FSDirectory.DEFAULT_READ_CHUNK_SIZE);
        }
        
        return new LIIndexInputDebug(info.file, name, BufferedIndexInput.BUFFER_SIZE, FSDirectory.DEFAULT_READ_CHUNK_SIZE, this);
    }

    @Override
    public void touchFile(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkLocals();

        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        LIDirectoryObject dirObj = dirObjLocal.get();
        long ts1 = System.currentTimeMillis();
        long ts2;
        // Waits until the millisecond clock advances, so the new timestamp is strictly later than
        // the one read at the start. An interrupt is rethrown as Lucene's unchecked
        // ThreadInterruptedException.
        do {
            try {
                Thread.sleep(0L, 1);
            } catch (InterruptedException ie) {
                throw new ThreadInterruptedException(ie);
            }
            ts2 = System.currentTimeMillis();
        } while (ts1 == ts2);

        BlobInfo info = dirMap.get(name);
        info.lastModified = ts2;
        // Written to both the map and the persistent entry so a later setDirectoryLocals sees it.
        dirObj.getFileEntries(info.arrayIndex).setLastModifiedTime(ts2);
    }

    @Override
    public void close() {
        // Only clears the flag; later calls that begin with ensureOpen fail, while the locals and
        // the persistent object are left as they are.
        isOpen = false;
    }

    private void checkFileExists(String name) throws FileNotFoundException {
        Map<String, BlobInfo> dirMap = dirMapLocal.get();
        // Needs the thread's map to be set and does not call checkLocals itself.
        if (!dirMap.containsKey(name)) throw new FileNotFoundException(name);
    }

    /**
     * Per-file record in a thread's map: the blob, a millisecond timestamp and the slot index in
     * the persistent array.
     */
    public static class BlobInfo {
        LIBlob file;
        long lastModified;
        int arrayIndex;

        BlobInfo(LIBlob file, long lastModofied, int i) {
            this.file = file;
            this.lastModified = lastModofied;
            this.arrayIndex = i;
        }
    }

    @Override
    public Session getSession() {
        // Returns null rather than throwing when the current thread has no locals.
        if(dirObjLocal.get() == null){
            return null;
        }
        return dirObjLocal.get().getSession();
    }

    @Override
    public DirectoryType getDirectoryType() {
        return DirectoryType.NORNAL_DIR;
    }

    /**
     * Store locals set anf their values
     */
    public static class LISessionLocals {
        // set of two pairs, first pair is dirObjLocal and its value
        // second one is dirMapLocal and its value
        private final Set<Pair<Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject>, Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>>>> luceneLocalAndValues = Sets
                .newHashSet();

        /**
         * Captures each thread local's value on the calling thread at this moment, paired with the
         * local itself.
         */
        public void addLIThreadLocal(ThreadLocal<LIDirectoryObject> dirObjLocal, ThreadLocal<Map<String, BlobInfo>> dirMapLocal) {
            Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject> dirObjPair = new Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject>(dirObjLocal,
                    dirObjLocal.get());

            Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>> dirMapPair = new Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>>(
                    dirMapLocal, dirMapLocal.get());

            luceneLocalAndValues.add(new Pair<Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject>, Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>>>(dirObjPair,
                    dirMapPair));
        }

        public void cleanLuceneLocalsAndValues() {
            // Removes the thread's values first, then forgets the captured pairs.
            cleartLuceneLocals();
            luceneLocalAndValues.clear();
        }

        public void cleartLuceneLocals() {
            for (Pair<Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject>, Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>>> pairOfPairs : luceneLocalAndValues) {
                // Removes only the calling thread's values; the stored values stay so
                // setLuceneLocals can restore them.
                pairOfPairs.first.first.remove();
                pairOfPairs.second.first.remove();
            }
        }

        public void setLuceneLocals() {
            // set locals - it could be than locals are deleted, or set with new values.
            // so clear locals and set them with existing values
            for (Pair<Pair<ThreadLocal<LIDirectoryObject>, LIDirectoryObject>, Pair<ThreadLocal<Map<String, BlobInfo>>, Map<String, BlobInfo>>> pairOfPairs : luceneLocalAndValues) {
                // Values must have been set before addLIThreadLocal captured them.
                assert (pairOfPairs.first.second != null);
                assert (pairOfPairs.second.second != null);
                // Installs the captured values on the calling thread, which need not be the thread
                // that captured them.
                pairOfPairs.first.first.set(pairOfPairs.first.second);
                pairOfPairs.second.first.set(pairOfPairs.second.second);
            }
        }
    }
}
