/*
 * Serves a Lucene Directory whose files are blobs listed in a persistent FileTable, with a
 * name-to-FileInfo map as a cache. The loaded table and the map live in ThreadLocals:
 * restoreDirectory fills them for the calling thread and hands them to the session, and
 * LocalsRegistry can later clear or reinstall captured values on a thread. For that reason file
 * operations first call checkInitialized. Slots freed by deletes sit in freeSlots and are reused
 * before the table grows. Blobs carry reference counts, so a merge directory shares a blob through
 * writeEntry instead of copying bytes, and removeEntry undoes that sharing.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.LuceneIndexListSegment;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * A key-value directory implementation for the Lucene index.
 */

public class MinetraLuceneDirectory extends LIDirectoryAbstract {
    
    public MinetraLuceneDirectory(FileTable obj, Session.LoggingOptions loggingOption, boolean isShallowCopy, ExternalIndexDescriptor liCtx) {
        super(liCtx);
        this.pageAndSlot = obj.getPageAndSlot();
        this.loggingOption = loggingOption;
        this.shallowCopy = isShallowCopy;
        this.size=obj.getSize();
        // Slots already null in the stored table are collected so they are reused before size
        // grows; freeSlots is usable here because field initializers run before the constructor
        // body.
        for (int i = 0; i < size; i++) {
            ElementRef entry = obj.getElement(i);
            if (entry == null) {
                freeSlots.add(i);
            }
        }
        // Only the calling thread gets its locals now; other threads must call restoreDirectory or
        // have them reinstalled before using the directory.
        restoreDirectory(obj.getSession());
    }

    /**
     * Per-thread table loaded for a session; the persistent identity shared by all threads is
     * pageAndSlot.
     */
    private final ThreadLocal<FileTable> dirObjLocal = new ThreadLocal<FileTable>();
    private final long pageAndSlot;
    private final ThreadLocal<Map<String, FileInfo>> dirMapLocal = new ThreadLocal<Map<String, FileInfo>>();
    /**
     * Shared across threads, so every use after construction sits in a synchronized block.
     */
    private final LinkedList<Integer> freeSlots = Lists.newLinkedList();
    /**
     * Count of table slots in use, freed ones included; it only grows, and each growth is written
     * back with setSize.
     */
    private int size;
    private final Session.LoggingOptions loggingOption;
    private final boolean shallowCopy;

    /**
     * Holds file information
     */
    public static class FileInfo {

        FileInfo(Blob file, long lastModified, int slot) {
            this.blob = file;
            this.lastModified = lastModified;
            this.slot = slot;
        }
        Blob blob;
        long lastModified;
        /**
         * Index into the table, used to clear the element when the file is removed.
         */
        int slot;
    }

    public void restoreDirectory(Session session) {
        TransactionSession sess = (TransactionSession) session;
        assert session.isOpen();
        // The table is loaded afresh for the given session by page and slot rather than kept from
        // the constructor.
        FileTable dirObj = SegmentBasedLuceneIndexEntry.loadDirObj(session, pageAndSlot);
        dirObjLocal.set(dirObj);

        Map<String, FileInfo> dirMap = Maps.newHashMap();

        // Only slots below size are scanned; each name maps to the blob, the entry's value as
        // last-modified time, and its slot.
        for (int i = 0; i < size; i++) {
            ElementRef entry = dirObj.getElement(i);
            if (entry != null) {
                FileInfo info = new FileInfo(entry.getReference(), entry.getValue(), i);
                dirMap.put(entry.getName(), info);
            }
        }
        dirMapLocal.set(dirMap);
        // The ThreadLocals are passed after being set, so the values captured are the ones just
        // built.
        sess.captureLocals(dirObjLocal, dirMapLocal);
    }

    private void checkInitialized() {
        // Both locals must be set on the current thread; a thread that never ran restoreDirectory,
        // or whose locals were cleared, fails here.
        if (dirObjLocal.get() == null || dirMapLocal.get() == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,"dir object local is not initialized");
        }
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        ensureOpen();
        checkInitialized();
        FileTable dirObj = dirObjLocal.get();
        // The new blob is created in the same segment as the table's page.
        SegmentBase segmRef = dirObj.getSession().getSegmentRef(dirObj.getPageid());
        Blob blob = Blob.createLoggedBlob(segmRef, loggingOption);
        // addFile replaces any file already under this name before the output is returned.
        addFile(blob, name);
        // The output type follows the server-wide storage mode: the two page modes write to the
        // blob, TEMP_FILES uses a temp-file output, and any other mode gets the verifying output.
        if (Server.defaultStorageMode
                == Server.LuceneIndexStorageMode.XDB_PAGES
                || Server.defaultStorageMode
                == Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION) {
            return new BlobIndexOutput(blob, name);
        } else if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.TEMP_FILES) {
            return new TempFileIndexOutput(blob, name);
        } else {
            return new VerifyingBlobIndexOutput(blob, name);
        }
    }

    private void addFile(Blob blob, String name) {
        checkInitialized();
        FileTable dirObj = dirObjLocal.get();
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        // An existing file of the same name is removed first, which frees a slot the allocation
        // below may reuse.
        FileInfo info = dirMap.get(name);
        if (info != null) {
            removeEntry(info, name);
        }
        int slot;
        synchronized (freeSlots) {
            // With no free slot the table grows by one: size 5 becomes 6, setSize stores 6, and
            // the new slot is 5. Otherwise the oldest freed slot is taken from the head of the
            // list.
            if (freeSlots.isEmpty()) {
                size++;
                dirObj.setSize(this.size);
                slot = size - 1;
            } else {
                slot = freeSlots.remove();
            }
        }
        // The same timestamp goes to the persistent record and to the cached FileInfo so they
        // agree.
        long lastModified = System.currentTimeMillis();
        putEntry(slot, blob, name, lastModified);
        dirMap.put(name, new FileInfo(blob, lastModified, slot));
    }

    @Override
    public void copy(Directory to, String src, String dest, IOContext context) throws IOException {
        ensureOpen();
        checkFileExists(src);
        checkInitialized();

        // Only a merge target takes the shared-blob path: no bytes are copied, the target gains a
        // reference to the same blob.
        if ((to instanceof LIDirectoryAbstract) && (((LIDirectoryAbstract)to).isMergeDirectory())) {
            LIDirectoryAbstract toDir = (LIDirectoryAbstract)to;
            Map<String, FileInfo> dirMap = dirMapLocal.get();
            FileInfo blobInfo = dirMap.get(src);

            Blob blob = blobInfo.blob;
            String blobSegmName = getSession().getSegmentRef(blob.getPageid()).getId();
            String liName = toDir.getContext().getLIName();
            // Sharing is flagged when the blob's segment id does not contain the target's index
            // name, so that segment's count must be raised too.
            boolean shareChildBlob = !blobSegmName.contains(liName);
            toDir.writeEntry(blobInfo.blob, dest, shareChildBlob);
        } else {
            super.copy(to, src, dest, context);
        }
    }

    @Override
    public void sync(Collection<String> names) throws IOException {}

    @Override
    public void writeEntry(Blob blob, String dest, boolean shareChildBlob) throws IOException {
        TransactionSession session = (TransactionSession)blob.getSession();
        addFile(blob, dest);
        int refCount = blob.getRefCount();
        refCount++;
        blob.setRefCount(refCount);

        long fromBlobPageid = blob.getPageid();
        SegmentBase fromBlobSegmentRef = session.getSegmentRef(fromBlobPageid);

        if (shareChildBlob) {            
            LuceneIndexListSegment fromObjRef = session.getSegmentObjRef(fromBlobSegmentRef);
            int parentRefCount = fromObjRef.getInt();
            parentRefCount++;
            fromObjRef.setInt(parentRefCount);
        }
    }

    @Override
    public boolean isMergeDirectory() {
        return shallowCopy;
    }

    private void removeEntry(FileInfo info, String name) {
        FileTable dirObj = dirObjLocal.get();
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        //removing reference
        Blob blob = info.blob;
        // Captured before the blob may be deleted, because releaseBlob needs the page id
        // afterwards.
        long blobpageid = blob.getPageid();
        int refCount = blob.getRefCount();
        assert refCount > 0;
        // At the last reference the blob is deleted; otherwise the count drops, e.g. from 2 to 1,
        // and the blob stays for its other holder.
        if (refCount == 1) {
            // Only the non-page storage modes register a node file per blob; the blob's last
            // reference unregisters it.
            if (Server.defaultStorageMode != Server.LuceneIndexStorageMode.XDB_PAGES
                    && Server.defaultStorageMode != Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION) {
                dirObj.getSession().getServer().unregisterNodeFile(info.blob.getPageAndSlot());
            }
            info.blob.deleteObject(true);
        } else {
            refCount--;
            blob.setRefCount(refCount);
        }

        ElementRef entry = dirObj.getElement(info.slot);
        entry.deletePersistentObject();
        TransactionSession session = (TransactionSession)dirObj.getSession();
        // The index's own segment ids decide whether the blob's segment count is lowered; ids of
        // segments queued for deletion are not used here.
        Set<String> ids = Sets.newHashSet(getContext().getConfiguration(session).getIndexSegmentIds());
        FileTable.releaseBlob(session, blobpageid, ids);
        // The slot becomes reusable and the thread's map drops the name, so lookups miss at once.
        synchronized (freeSlots) {
            freeSlots.add(info.slot);
        }
        dirMap.remove(name);
        // Writing null leaves a hole that a later constructor scan also sees as a free slot.
        putEntry(info.slot, null,null,0);

    }

    private void putEntry(int slot, Blob file,String name, long lastModified){

        FileTable dirObj = dirObjLocal.get();
        // Capacity grows only when the slot lies past it, e.g. slot 32 with capacity 32 grows it
        // to 33.
        if (slot + 1 > dirObj.getCapacity()) {
            dirObj.ensureCapacity(slot + 1);
        }
        ElementRef entry = null;
        // A null file clears the slot instead of writing a record.
        if(file != null){
            entry = StoredFileRecord.createWithName(dirObj, lastModified, name);
            entry.setReference(file);            
        }

        dirObj.setElement(slot, entry);

    }

    public void deleteFile(String name) throws IOException {
        ensureOpen();
        // A missing name throws FileNotFoundException before anything is changed.
        checkFileExists(name);
        checkInitialized();

        Map<String, FileInfo> dirMap = dirMapLocal.get();
        FileInfo info = dirMap.get(name);
        
        removeEntry(info, name);
    }

    /**
     * Determines if the file with the given name exists.
     */
    public boolean fileExists(String name) throws IOException {
        ensureOpen();
        checkInitialized();

        Map<String, FileInfo> dirMap = dirMapLocal.get();
        return dirMap.containsKey(name);
    }

    /**
     * Returns the length of the given file.
     */
    @Override
    public long fileLength(String name) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkInitialized();
       
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        FileInfo info = dirMap.get(name);
        // In TEMP_FILES mode the length comes from the registered node file instead of the blob
        // size.
        if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.TEMP_FILES) {
            return info.blob.getSession().getServer().getNodeFile(info.blob.getPageAndSlot()).length();
        } else {
            return info.blob.getSize();
        }
    }

    @Override
    public String[] listAll() throws IOException {
        ensureOpen();
        checkInitialized();
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        // Names come from this thread's map, which addFile and removeEntry update only for the
        // current thread.
        return dirMap.keySet().toArray(new String[dirMap.size()]);      
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        ensureOpen();
        checkFileExists(name);
        checkInitialized();
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        FileInfo info = dirMap.get(name);
        // These sizes go to every input type; the type follows the same storage modes as
        // createOutput.
        int bufferSize = 8192;
        int readBufferSize = 1024;
        if (Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES
                || Server.defaultStorageMode == Server.LuceneIndexStorageMode.XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION) {
            return new BlobIndexInput(info.blob, name, readBufferSize, bufferSize, this);
        } else if(Server.defaultStorageMode == Server.LuceneIndexStorageMode.TEMP_FILES) {
            return new BlobIndexInput2(info.blob, name, readBufferSize, bufferSize);
        } else {
            return new VerifyingIndexInput(info.blob, name, readBufferSize, bufferSize, this);
        }
    }

    /** Closes the store. */
    @Override
    public void close() {
        // Only marks the directory closed; thread locals and the table stay as they are.
        isOpen = false;
    }

    private void checkFileExists(String name) throws FileNotFoundException {
        Map<String, FileInfo> dirMap = dirMapLocal.get();
        if (!dirMap.containsKey(name))
            throw new FileNotFoundException(name);
    }

    public Session getSession() {
        // Returns null on a thread whose table local is not set, instead of throwing like
        // checkInitialized.
        if (dirObjLocal.get() == null) {
            return null;
        }
        return dirObjLocal.get().getSession();
    }

    @Override
    public DirectoryType getDirectoryType() {
        return DirectoryType.NORNAL_DIR;
    }

    /**
     * Remembers each pair of ThreadLocals with the values they held when captured, so
     * cleartLuceneLocals can remove them from the current thread and setLuceneLocals can put the
     * same values back, for example on another thread.
     */
    public static class LocalsRegistry {
        private final Set<Pair<Pair<ThreadLocal<FileTable>, FileTable>, Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>>>> localsSet = Sets.newHashSet();

        public void captureLocals(ThreadLocal<FileTable> dirObjLocal, ThreadLocal<Map<String, FileInfo>> dirMapLocal) {
            Pair<ThreadLocal<FileTable>, FileTable> dirObjPair = new Pair<ThreadLocal<FileTable>, FileTable>(dirObjLocal, dirObjLocal.get());
            Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>> dirMapPair = new Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>>(dirMapLocal, dirMapLocal.get());
            localsSet.add(new Pair<Pair<ThreadLocal<FileTable>, FileTable>, Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>>>(dirObjPair, dirMapPair));
        }

        public void clearLocals() {
            cleartLuceneLocals();
            // Values are removed from the current thread first, then the captured pairs are
            // forgotten, so setLuceneLocals has nothing to restore afterwards.
            localsSet.clear();
        }

        public void cleartLuceneLocals() {
           for (Pair<Pair<ThreadLocal<FileTable>, FileTable>, Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>>> pairOfPairs : localsSet) {
               pairOfPairs.first.first.remove(); //dirObjLocal
               pairOfPairs.second.first.remove(); //dirMapLocal
           }
        }

        public void setLuceneLocals() {
           for (Pair<Pair<ThreadLocal<FileTable>, FileTable>, Pair<ThreadLocal<Map<String, FileInfo>>, Map<String, FileInfo>>> pairOfPairs : localsSet) {
               // A capture taken before a ThreadLocal was set would hold null; these asserts catch
               // that before reinstalling.
               assert pairOfPairs.first.second != null;
               assert pairOfPairs.second.second != null;
               pairOfPairs.first.first.set(pairOfPairs.first.second); //dirObjLocal
               pairOfPairs.second.first.set(pairOfPairs.second.second); // dirMapLocal
           }
        }
    }
}
