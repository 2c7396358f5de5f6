/*
 * Serves Lucene's merger a directory whose entries are either temporary files written under
 * tmpFilesPath or stored blobs handed in through writeEntry, all tracked by name in one concurrent
 * map. Outputs always go to new temporary files, while openInput picks a blob reader or a chunked
 * file reader from the entry's type. A blob read from a thread other than the one joined to the
 * blob's session goes through a read-only child session for that thread, created on first use and
 * cached with the blobs opened in it. Almost every directory, output and input call first checks
 * the transaction session for interruption. delete() removes the temporary files and then their
 * directory.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.util.Pair;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.BufferedIndexOutput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.slf4j.Logger;

/**
 * <p/>
 * This class is designed to be thread-safe.
 * <p/>
 */
public class LIDirectoryForDeepMerge extends LIDirectoryAbstract {

    /**
     * Shared with the nested FileEntry, which logs deletions it could not perform here.
     */
    static final Logger LOGGER = Loggers.getMergingLogger();

    /**
     * Maps each file name Lucene sees to its temporary file or blob; createOutput and writeEntry
     * replace any entry already stored under the same name.
     */
    private final Map<String, StoreEntry> files = Maps.newConcurrentMap();

    private final String tmpFilesPath;
    private final TransactionSession session;
    /**
     * Per thread, the session used to read blobs and the blobs already opened in it, keyed by page
     * id. writeEntry stores the blob's own session for the writing thread, and getSessionBlob adds
     * read-only child sessions for other threads.
     */
    private final Map<Thread, Pair<Session, Map<Long, Blob>>> threadSessions = Maps.newConcurrentMap();


    /**
     * The given session is the one whose interruption aborts every later call; blob sessions are
     * separate.
     */
    public LIDirectoryForDeepMerge(ExternalIndexDescriptor liCtx, String tmpFilesPath, TransactionSession session) {
        super(liCtx);
        this.tmpFilesPath = tmpFilesPath;
        this.session = session;
    }
    @Override
    public String[] listAll() throws IOException {
        ensureOpen();
        checkInterrupted();
        // The array is a snapshot of the names present at this moment; entries added or removed
        // later are not reflected.
        return files.keySet().toArray(new String[files.size()]);
    }

    @Override
    public boolean fileExists(String name) throws IOException {
        ensureOpen();
        checkInterrupted();
        return files.containsKey(name);
    }

    /**
     * For a blob entry removal does nothing, so only the name disappears; for a file entry the
     * temporary file is deleted and a failed deletion raises an IOException after the name is
     * already gone.
     */
    @Override
    public void deleteFile(String name) throws IOException {
        ensureOpen();
        checkInterrupted();
        ensureFileExists(name);
        StoreEntry file = files.remove(name);
        file.removeFile(true);
    }

    @Override
    public long fileLength(String name) throws IOException {
        ensureOpen();
        checkInterrupted();
        ensureFileExists(name);
        // For a blob this length is read through the calling thread's session blob, which may open
        // a child session.
        StoreEntry file = files.get(name);
        return file.getLength();
    }

    /**
     * Just marks the directory as closed. No stream to close.
     */
    @Override
    public void close() throws IOException {
        isOpen = false;
    }
    
    /**
     * Runs first in nearly every operation, so an interrupted session aborts the merge with
     * MinetraInterruptedException at the next directory, output or input call.
     */
    private void checkInterrupted () {
        if (session.isInterrupted()) {
            throw new MinetraInterruptedException();
        }
    }

    /**
     * Deletions here never throw for file entries, they only log failures, so one stuck file does
     * not stop the rest. File.delete fails on a directory that still holds files, which is why the
     * remaining names are logged.
     */
    public void delete() {
        for(StoreEntry file: files.values()) {
            try {
                file.removeFile(false);
            } catch(IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        }
        if (!new File(tmpFilesPath).delete()) {
            LOGGER.info("could not delete directory {}, files in dir {} ", tmpFilesPath, new File(tmpFilesPath).list());
        }
    }

    private void ensureFileExists(String name) throws FileNotFoundException {
        if (!files.containsKey(name)) throw new FileNotFoundException(name);
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        ensureOpen();
        checkInterrupted();
        // Removing the old entry first means a name is never mapped to two entries; if its file
        // cannot be deleted the IOException leaves the name unmapped.
        StoreEntry existingFile = files.remove(name);
        if (existingFile != null) {
            existingFile.removeFile(true);
        }
        // The entry only records the path; the file itself comes into being when the output below
        // opens it in "rw" mode.
        StoreEntry file = new FileEntry(tmpFilesPath, name);
        files.put(name, file);
        return new TmpFileOutput(tmpFilesPath, name);
    }

    /**
     * Buffered output that writes each flushed chunk straight to the temporary file at the file's
     * current position, checking for interruption before every write.
     */
    private class TmpFileOutput extends BufferedIndexOutput {

        private final RandomAccessSource file;
        private volatile boolean open;

        public TmpFileOutput(String path, String name) throws IOException {
            file = new RandomAccessFileWrapper(new File(path, name), "rw");
            open = true;
        }


        @Override
        public void flushBuffer(byte[] data, int offset, int size) throws IOException {
            checkInterrupted();
            file.write(data, offset, size);
        }

        /**
         * super.close flushes the bytes still buffered; if that fails the file is closed anyway
         * and the original error is rethrown. The open flag makes a second close a no-op.
         */
        @Override
        public void close() throws IOException {
            if(open) {
                try {
                    super.close();
                } catch(Throwable e1) {
                    open = false;
                    try{
                        file.close();
                    }catch(Throwable e2) {}
                    throw e1;
                }
                open = false;
                file.close();
            }
        }

        @Override
        public void seek(long pos) throws IOException {
            checkInterrupted();
            // The superclass seek flushes buffered bytes at the old position first, so the file
            // pointer must move only after it.
            super.seek(pos);
            file.seek(pos);
        }

        @Override
        public long length() throws IOException {
            checkInterrupted();
            return file.length();
        }

        @Override
        public void setLength(long length) throws IOException {
            checkInterrupted();
            file.setLength(length);
        }

    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        ensureOpen();
        checkInterrupted();
        ensureFileExists(name);
        StoreEntry file = files.get(name);
        // Blob entries are read through the calling thread's copy of the blob, so merge threads do
        // not read through a session joined to another thread.
        if (file.getStoreType() == StoreType.BLOB_STORE) {
            Blob childSessBlob = getSessionBlob(((BlobEntry) file).getBlob());
            return new BlobIndexInput(childSessBlob, name, this);
        }
        FileEntry fileStore = (FileEntry) file;
        return new FileIndexInput(name, fileStore.getFullPath());
    }

    /**
     * Returns the blob itself when the current thread is the one joined to its session. Otherwise,
     * e.g. thread T2 reading a blob whose session is joined to T1: the first call opens a
     * read-only child session, begins it, reopens the blob there at the same page and slot and
     * caches it by page id; later calls from T2 for that page return the cached copy, and another
     * page is opened in the same child session.
     */
    Blob getSessionBlob(Blob liBlob) {
        Blob parentSessBlob = liBlob;
        Blob childSessBlob = parentSessBlob;

        Thread thread = Thread.currentThread();
        Session parentSession = parentSessBlob.getSession();
        if(parentSession.getJoinedThread() != thread) {// the blob's session is joined to another thread
            Pair<Session, Map<Long, Blob>> pair = threadSessions.get(thread);
            if(pair == null) {
                Session childSession = createChildSession(parentSession);
                childSession.setReadOnlyMode(true);
                childSession.begin();
                try {
                    childSessBlob = Blob.openBlob(childSession, parentSessBlob.getPageAndSlot());
                    Map<Long, Blob> blobs = Maps.newHashMap();
                    blobs.put(parentSessBlob.getPageid(), childSessBlob);
                    threadSessions.put(thread, new Pair<Session, Map<Long, Blob>>(childSession, blobs));
                } catch(Throwable e1) {
                    if (childSession.isOpen()) {
                        childSession.rollback();
                        childSession.terminate();
                    }
                    throw e1;
                }
            } else {
                Session childSession = pair.first;
                Map<Long, Blob> blobs = pair.second;
                Blob sessionBlob = blobs.get(parentSessBlob.getPageid());
                if(sessionBlob == null) {
                    childSessBlob = Blob.openBlob(childSession, parentSessBlob.getPageAndSlot());
                    blobs.put(parentSessBlob.getPageid(), childSessBlob);
                } else {
                    childSessBlob =sessionBlob;
                }
            }
        }
        return childSessBlob;
    }

    /**
     * Creates a session on the parent's server bound to the parent's database page; its name
     * records both thread names so it can be told apart from other sessions.
     */
    private static Session createChildSession(Session parentSession) {
        Server server = parentSession.getServer();
        Session newSess = server.createSession();
        newSess.setPrimaryDatabaseAndUser(parentSession.getDatabasePage(), 0, null, false, false);
        newSess.setSessionName("lucene parallel merger, thread: "+Thread.currentThread().getName() + " parent thread: "+parentSession.getJoinedThread().getName());
        return newSess;
    }

    @Override
    public void sync(Collection<String> names) throws IOException {
        // nothing to sync
    }

    /**
     * Reads a temporary file in chunks through ChunkedIndexInput; clones share the one
     * SeekableFile, so every positioned read is serialised on it and only the original closes it.
     */
    private class FileIndexInput extends ChunkedIndexInput {

        private final SeekableFile file;
        private boolean cloned;

        /**
         * Keeps the offset of the underlying file pointer so repeated sequential reads skip
         * redundant seeks; the isOpen flag makes close idempotent.
         */
        private class SeekableFile extends RandomAccessFileWrapper {
            private volatile boolean isOpen = true;
            private long position;

            public SeekableFile(File file, String mode) throws IOException {
                super(file, mode);
            }

            @Override
            public void close() throws IOException {
                if (isOpen) {
                    isOpen = false;
                    super.close();
                }
            }
        }

        FileIndexInput(String name, String fullPath) throws IOException {
            super(name, 1024, 8192);
            File f = new File(fullPath);
            if (!f.exists()) throw new FileNotFoundException(fullPath);
            this.file = new SeekableFile(new File(fullPath), "r");
            // The length is fixed when the input is opened; later growth of the file is not seen.
            setLength(file.length());
        }

        @Override
        void seekStream(long position) throws IOException {
            checkInterrupted();
            // After a read the pointer already sits at the end of that read, so the next
            // sequential chunk needs no seek.
            if (position != file.position) {
                file.seek(position);
                file.position = position;
            }
        }

        @Override
        int readStream(byte b[], int offset, int len) throws IOException {
            checkInterrupted();
            // A read may return fewer bytes than asked, so the tracked position advances only by
            // the count actually read; end of file (-1) is turned into an internal error.
            int read = file.read(b, offset, len);
            if (read == -1) throw new MinetraException(MinetraException.INTERNAL_ERROR, "read past EOF");
            file.position += read;
            return read;
        }

        @Override
        protected void readInternal(byte[] b, int offset, int len) throws IOException {
            // Seek and read on the shared file must run as one step, or a clone could move the
            // pointer between them.
            synchronized(file) {
                super.readInternal(b, offset, len);
            }
        }

        @Override
        public void close() throws IOException {
            // Clones share the original's file handle, so closing one must not close it for the
            // original and the other clones.
            if (!cloned) {
                file.close();
            }
        }

        @Override
        public BufferedIndexInput clone() {
            checkInterrupted();
            FileIndexInput clone = (FileIndexInput) super.clone();
            clone.cloned = true;
            return clone;
        }
    }

    @Override
    public void writeEntry(Blob blob, String dest, boolean shareChildBlob) throws IOException {
        ensureOpen();
        checkInterrupted();
        StoreEntry existingFile = files.remove(dest);
        if (existingFile != null) {
            existingFile.removeFile(true);
        }
        long lastModified = System.currentTimeMillis();
        StoreEntry file = new BlobEntry(blob, lastModified);
        files.put(dest, file);
        Map<Long, Blob> map = Maps.newHashMap();
        map.put(blob.getPageid(), blob);
        Pair<Session, Map<Long, Blob>> previous = threadSessions.put(Thread.currentThread(), new Pair<Session, Map<Long, Blob>>(blob.getSession(), map));
        if (previous != null && previous.first != blob.getSession() && previous.first.isOpen()) {
            previous.first.rollback();
            previous.first.terminate();
        }
    }

    @Override
    public boolean isMergeDirectory() {
        return true;
    }

    private static enum StoreType {
        BLOB_STORE, FILE_STORE
    }

    /**
     * Entry for a temporary file; the File object is built lazily from the parent path and name on
     * first use.
     */
    private static class FileEntry implements StoreEntry {

        private final String parentPath;
        private final String fileName;
        private File file;

        FileEntry(String parentPath, String child) {
            this.parentPath = parentPath;
            this.fileName = child;
        }

        /**
         * throwExc chooses between failing with an IOException and only logging when the file
         * cannot be deleted.
         */
        @Override
        public void removeFile(boolean throwExc) throws IOException {
            if (!getFile().delete()) {
                if (throwExc) {
                    throw new IOException("Cannot delete file: " + fileName);
                }
                else {
                    LOGGER.info("Cannot delete file {}", fileName);
                }
            }
        }

        @Override
        public StoreType getStoreType() {
            return StoreType.FILE_STORE;
        }

        @Override
        public long getLength() {
            // File.length reports 0 for a file that does not exist rather than failing.
            return getFile().length();
        }

        String getFullPath() {
            return getFile().getPath();
        }

        @Override
        public long getLastModified() {
            return getFile().lastModified();
        }

        private File getFile() {
            if (file == null) {
                file = new File(parentPath, fileName) ;
            }
            return file;
        }
    }

    /**
     * Entry for a stored blob; the directory never deletes the blob, so removal is a no-op.
     */
    private class BlobEntry implements StoreEntry {

        private final Blob blob;
        private final long lastModified;

        BlobEntry(Blob blob, long lastModified) {
            this.blob = blob;
            this.lastModified = lastModified;
        }

        @Override
        public void removeFile(boolean throwExc) {
        }

        @Override
        public StoreType getStoreType() {
            return StoreType.BLOB_STORE;
        }

        Blob getBlob() {
            return blob;
        }

        @Override
        public long getLength() {
            // The size is read through the calling thread's copy of the blob, for the same reason
            // as openInput.
            Blob sessBlob = getSessionBlob(blob);
            return sessBlob.getSize();
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }
    }

    private interface StoreEntry {
        long getLength();
        long getLastModified();
        void removeFile(boolean throwExc) throws IOException;
        StoreType getStoreType();
    }

    @Override
    public DirectoryType getDirectoryType() {
        return DirectoryType.MERGE_DIR;
    }

    /**
     * Returns the session mapped to the given thread by writeEntry or getSessionBlob, or null when
     * none is.
     */
    public Session getJoinedSession(Thread thread) {
        Pair<Session,Map<Long,Blob>> pair = threadSessions.get(thread);
        return pair == null? null: pair.first;
    }
}
