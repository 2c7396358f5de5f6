/*
 * Gives one transaction its access to an external Lucene index. The static factory picks a
 * read-only or a transactional subclass from the session's read-only mode. The constructor builds
 * the sub-path reader, the query builder and the snapshot manager that the later methods share.
 * Queries and node-id iteration read the snapshot returned by getLISnapshot, and warmup reads
 * index files through each unmerged sub-index directory. A writable transaction registers with the
 * task coordinator when it is built; close, which rollback calls with commit false, unregisters it
 * from the coordinator and the segment tracker before the subclass closes its writer.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.subpath.ExternalIndexQueryBuilder;
import com.minetra.lucene.subpath.SubPathManager;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.Bits;
import org.slf4j.Logger;

public abstract class AbstractExternalIndexTransaction implements MinetraExternalIndexTransactionalIf {

    /**
     * generalLog takes the indexing logger and indexLog the merging logger, so the field names do
     * not match the loggers they hold.
     */
    protected static final Logger generalLog = Loggers.getIndexingLogger();
    protected static final Logger queryLog = Loggers.getQueryLogger();
    protected static final Logger indexLog = Loggers.getMergingLogger();

    private final LuceneExternalIndex luceneIndex;
    private final IndexSnapshotManager stateHolder;
    private final ExternalIndexDescriptor liCtx;
    private final TransactionSession session;
    /**
     * Starts true and only setUnusable changes it; nothing here sets it back to true.
     */
    private boolean isUsable = true;
    private final SubPathManager subPathReader;
    private final ExternalIndexQueryBuilder subPathQuery;

    /**
     * Read-only sessions get a ReadOnlyExternalIndex and ignore isNew; all other sessions get a
     * TransactionalLuceneIndex that receives isNew.
     */
    public static MinetraExternalIndexTransactionalIf create(final LuceneExternalIndex index, boolean isNew, TransactionSession session,
                                                                          ExternalIndexDescriptor liCtx) {
        final boolean readonly = session.getReadOnlyMode();
        return readonly ? new ReadOnlyExternalIndex(index, session, liCtx) :
               new TransactionalLuceneIndex(index ,isNew, session, liCtx);
    }

    protected AbstractExternalIndexTransaction(LuceneExternalIndex index, TransactionSession session,
            ExternalIndexDescriptor liCtx) {
        this.luceneIndex = index;
        this.liCtx = liCtx;
        this.session = session;
        // The sub-path reader is built on a snapshot taken with the session's read-only flag,
        // apart from the snapshots that stateHolder manages.
        this.subPathReader = new SubPathManager(index.getSnapshot(session, session.getReadOnlyMode()));
        this.subPathQuery = new ExternalIndexQueryBuilder(subPathReader, index, session);
        // The snapshot manager gets this transaction plus the blacklists and index info record as
        // read through this session.
        this.stateHolder = new IndexSnapshotManager(luceneIndex, this, liCtx.getBlackLists(session),
                liCtx.getIndexInfoRecord(session));
        // Only writable transactions register with the task coordinator. The session read lock is
        // held during registration and released in finally even if registration throws; close
        // undoes the registration.
        if(!session.getReadOnlyMode()) {
            this.luceneIndex.acquireSessionReadLock(session);
            try {
                this.luceneIndex.getTaskCoordinator().registerTransaction(session, stateHolder);
            }finally {
                this.luceneIndex.releaseSessionReadLock();
            }
        }
        generalLog.debug("transaction {} opens lucene index {} state: {}", getTransactionId(),
                luceneIndex.getLIName(), liCtx.getConfigSegment(session).getState());
    }

    protected TransactionSession getSession() {
        return session;
    }

    ExternalIndexDescriptor getContext() {
        return liCtx;
    }

    @Override
    public String getLIName() {
        return luceneIndex.getLIName();
    }

    protected final SubPathManager getSubPathReader() {
        return subPathReader;
    }

    @Override
    public void setIndexState(MinetraSegmentIf.SegmentState oldState, MinetraSegmentIf.SegmentState newState) {
        // Every call is logged, but the index is only told about a change when the two states
        // differ, so equal states do nothing beyond logging.
        generalLog.debug("Tid: {} change state from {} to {}", new Object[] {getTransactionId(), oldState, newState});
        if(newState != oldState){
            generalLog.debug("change segment state");
            luceneIndex.setIndexState(oldState, newState);
        }
    }

    @Override
    public void warmupIndex(Collection<String> extensions, final PrintWriter pw) {
        // A null or empty collection falls back to fdt, fdx and fnm.
        final Collection<String> exts = withDefaultExtensions(extensions);
        final List<LuceneIndexEntry> warmupEntries = loadSubIndexEntries();
        // One 1 MiB buffer is reused for every file; the bytes read into it are thrown away.
        byte[] buf = new byte[1024*1024];
        pw.println("Warming index name: " + liCtx.getName());
        try {
            for(final LuceneIndexEntry subIndex : warmupEntries) {
                pw.println("\nWarming subIndex name: " + subIndex.getEntryName());
                final Directory directory = subIndex.openDirectory(getSession(), luceneIndex.getIndexContext(),
                        Session.LoggingOptions.NO_LOGGING, false);
                for(final String fileName :directory.listAll()) {
                    // Files ending in .cfs are not matched against the extensions themselves;
                    // their inner files are filtered instead, and names ending in nrm.cfs are
                    // skipped entirely. Example with the defaults: _0.cfs holding _0.fdt, _0.fnm
                    // and _0.tim has _0.fdt and _0.fnm read.
                    if(IndexFileNames.matchesExtension(fileName, "cfs") && ! fileName.endsWith("nrm.cfs")) {
                        final CompoundFileDirectory cfr = new CompoundFileDirectory(directory, fileName, IOContext.READ, false);
                        for(final String fileNameInCF : cfr.listAll()) {
                            if(hasExtension(fileNameInCF, exts)) {
                                final IndexInput stream = cfr.openInput(fileNameInCF, IOContext.READ);
                                loadIndexFile(stream, buf, pw, fileNameInCF, true);
                            }
                        }
                        // The compound directory is closed once all its matching entries have been
                        // read.
                        cfr.close();
                    }else if(hasExtension(fileName, exts)) {
                        final IndexInput stream = directory.openInput(fileName, IOContext.READ);
                        loadIndexFile(stream, buf, pw, fileName, false);
                        stream.close();
                    }
                }
                directory.close();
            }
        } catch (final IOException ioe) {
            // Any IOException stops the remaining warmup at once and is rethrown wrapped as an
            // IO_ERROR.
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Copies the unmerged sub-index entries while the index read locks are held, releasing them in
     * finally; warmup then iterates the copy with no lock held.
     */
    private List<LuceneIndexEntry> loadSubIndexEntries() {
        final List<LuceneIndexEntry> warmupEntries = Lists.newArrayList();
        try{
            this.luceneIndex.acquireReadLocks(null);
            final ExternalIndexInfoRecord subIndexes = this.luceneIndex.getIndexContext().getIndexInfoRecord(session);
            warmupEntries.addAll(subIndexes.listNotMerged());
        }finally{
            this.luceneIndex.releaseReadLocks();
        }
        return warmupEntries;
    }

    // Reads the whole file so that its content is loaded into the cache.
    private void loadIndexFile(final IndexInput stream, byte[] buf, final PrintWriter pw, final String fileName, boolean isCFF) throws IOException {
        long len = stream.length();
        // size keeps the original length for the log line, because len is counted down to zero.
        final long size = len;
        while(len > 0) {
            // The cast to int only happens when len fits in the buffer, so files larger than 2 GiB
            // do not overflow. Example: 2.5 MiB reads 1048576, 1048576, then 524288 bytes.
            final int numToRead = len <= buf.length? (int) len : buf.length;
            stream.readBytes(buf, 0, numToRead);
            len -= numToRead;
        }
        pw.println("Loaded lucene index file: " + fileName + " size:" + size + " compound file format: " + isCFF);
    }

    /**
     * True when the name ends with a dot followed by any of the given extensions, as
     * IndexFileNames.matchesExtension checks; an empty collection gives false.
     */
    private boolean hasExtension(final String filename, final Collection<String> extensions) {
        for(final String ext : extensions) {
            if(IndexFileNames.matchesExtension(filename, ext)) {
                return true;
            }
        }
        return false;
    }

    private Collection<String> withDefaultExtensions(Collection<String> extensions) {
        Collection<String> exts = extensions;
        if(extensions == null || extensions.isEmpty()) {
            exts = Lists.newArrayList();
            exts.add("fdt");
            exts.add("fdx");
            exts.add("fnm");
        }
        return exts;
    }

    /**
     * Compares by identity, so only the very snapshot object the manager holds counts as current.
     */
    boolean isCurrentSnapshot(final IndexSnapshotManager.IndexSnapshot liSnapshot) {
        return liSnapshot == stateHolder.getCurrentSnapshot();
    }

    @Override
    public MinetraIndexQueryResultIf executeExternally(MinetraIndexQueryIf query, ExternalOptimizerDebugIf debug) {
        // The trace names the session, or the transaction id when the session has no name.
        queryLog.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.QUERY_START, (getSession().getSessionName() == null ? getTransactionId() : getSession().getSessionName()), this.luceneIndex.getLIName()));
        // The query runs against the snapshot from getLISnapshot, and the result is returned after
        // the end trace logs its size estimate.
        final MinetraIndexQueryResultIf resultMinetra = subPathQuery.execute(query, getLISnapshot(), debug);
        queryLog.debug("{}", LuceneWriterFactory.formatTrace(LucenePluginLogTraces.LogTraces.QUERY_END, (getSession().getSessionName() == null ? getTransactionId() : getSession().getSessionName()), this.luceneIndex.getLIName(), resultMinetra.getQueryResultSizeEstimation()));
        return resultMinetra;
    }

    @Override
    public long getNumberOfKeys() {
        // Always returns 0 and logs 0; the index is not consulted for a key count.
        queryLog.trace("get the number of keys of {}", this.luceneIndex.getLIName());
        queryLog.trace("the key size: {}", 0L);
        return 0L;
    }

    @Override
    public Iterator<String> getAllValues() {
        // The iterator walks the snapshot's reader; a null reader gives an iterator with no
        // elements.
        return new NodeIdIterator(getLISnapshot().getReader(), this.luceneIndex.getVersion());
    }

    /**
     * Iterates the node ids of all live documents. Indexes of version "4.0" keep the node id
     * in numeric doc values, other versions in a stored field.
     */
    public static class NodeIdIterator implements Iterator<String>{
        private final IndexReader reader;
        private final String version;
        private final Iterator<AtomicReaderContext> leafIterator;
        private Bits liveDocs;
        /**
         * docId starts at Integer.MAX_VALUE with maxDoc at 0, so the first hasNext loads the first
         * leaf.
         */
        private int docId = Integer.MAX_VALUE;
        private int maxDoc;
        private AtomicReader currentReader;
        private NumericDocValues nodeIdValues;
        public NodeIdIterator(IndexReader reader, final String version) {
            this.reader = reader;
            this.version = version;
            if(reader != null) {
                this.leafIterator = reader.getContext().leaves().iterator();
            } else {
                this.leafIterator = null;
            }
        }

        @Override
        public boolean hasNext() {
            if(reader == null) {
                return false;
            }
            // Moves to the next leaf while the current one is exhausted, which also skips leaves
            // with maxDoc 0, and restarts docId at 0 for each leaf loaded.
            while(docId >= maxDoc && leafIterator.hasNext()){
                currentReader = leafIterator.next().reader();
                maxDoc        = currentReader.maxDoc();
                liveDocs      = currentReader.getLiveDocs();
                // Numeric doc values are fetched only for version "4.0"; for other versions
                // nodeIdValues stays null and next uses stored fields.
                if("4.0".equals(version)){
                    try {
                        nodeIdValues  = currentReader.getNumericDocValues("_minetra_node_id_doc_value");
                    } catch (final IOException ioe) {
                        throw new MinetraException(MinetraException.IO_ERROR, ioe);
                    }
                }
                docId = 0;
            }
            // Scans forward to the next live document, where null liveDocs means the leaf has no
            // deletions. Example: maxDoc 3 with docs 0 and 1 deleted leaves docId at 2 and returns
            // true. Repeated calls stay on the same live document, and next relies on a prior
            // hasNext having placed docId there.
            if(docId < maxDoc) {
                while(docId < maxDoc){
                    if(liveDocs == null || liveDocs.get(docId)){
                        return true;
                    }
                    docId++;
                }
                // The leaf ran out during the scan, so the recursive call loads the next leaf or
                // ends the iteration.
                return hasNext();
            }
            // Reached only once every leaf has been consumed.
            return false;
        }

        @Override
        public String next() {
            try{
                // Version "4.0" reads the node id from numeric doc values.
                if("4.0".equals(version)){
                    // The post-increment steps past the returned document, so the next hasNext
                    // starts its scan at the following id.
                    return String.valueOf(nodeIdValues.get(docId++));
                }
                // Other versions read the stored node id with a visitor of their own for each
                // document, as a visitor gathers the fields of every document it reads.
                DocumentStoredFieldVisitor fieldVisitor = new DocumentStoredFieldVisitor("_minetra_node_id_name_");
                currentReader.document(docId,fieldVisitor);
                docId++;
                return fieldVisitor.getDocument().get("_minetra_node_id_name_");
            }catch(final IOException ioe){
                throw new MinetraException(MinetraException.IO_ERROR, ioe);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public long getNumberOfValues() {
        // The document count is taken by the index for this transaction, not from a snapshot held
        // here.
        return this.luceneIndex.getDocCount(this);
    }

    @Override
    public ExternalIndexConsistencyResultIf checkIndexConsistency() {
        return this.luceneIndex.checkConsistency(getSession());
    }

    @Override
    public long getStorageSize() {
        return this.luceneIndex.getTotalSize(getSession());
    }

    @Override
    public void rollback() {
        generalLog.debug("{} rolling back in {} ", getTransactionId(), this.luceneIndex.getLIName());
        // A rollback is a close that does not commit.
        close(false);
    }

    /**
     * Subclasses close their writer here; commit comes from close, and rollback always passes
     * false.
     */
    abstract void closeWriter(boolean commit) throws IOException;

    /**
     * The transaction is unregistered and its segment tracking is cleaned before the writer is
     * closed. Both steps have already run if closeWriter fails, and that IOException is rethrown
     * as MinetraException 2006.
     */
    protected void close(boolean commit) {
        this.luceneIndex.getTaskCoordinator().unregisterTransaction(getSession());
        this.luceneIndex.getSegmentTracker().unregisterTransaction(getSession());
        try {
            closeWriter(commit);
        } catch (IOException e1) {
            throw new MinetraException(MinetraException.IO_ERROR, e1, "failed to close indexwriter during deleting index: " + this.luceneIndex.getLIName());
        }
    }

    /**
     * Drops references until one is left and close releases the last, including references taken
     * by other holders of the reader. Example: a reference count of 3 gives two decRef calls and
     * then close.
     */
    public static void closeReader(final IndexReader r) throws IOException {
        while(r.getRefCount() > 1){
            r.decRef();
        }
        r.close();
    }

    public LuceneExternalIndex getLuceneIndex() {
        return luceneIndex;
    }

    @Override
    public boolean isUsable() {
        return isUsable;
    }

    @Override
    public void setUnusable() {
        isUsable = false;
    }

    /**
     * The transaction id always comes from the session rather than being stored here.
     */
    long getTransactionId() {
        return getSession().getTransactionId();
    }

    @Override
    public MultiPathConfigurationDocument getConfigDoc(DomDocument doc) {
        return this.luceneIndex.getConfigDoc(doc);
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType type, boolean synchronous) {
        // Tasks can only be started or stopped while the segment is READ_WRITE. An interrupt while
        // waiting is rethrown as MinetraException 1901.
        if( liCtx.getState(session) != MinetraSegmentIf.SegmentState.READ_WRITE)
            throw new MinetraException( MinetraException.SEGMENT_NOT_READWRITE, "Cannot start/stop tasks when the segment is not READ_WRITE");
        try {
            return this.luceneIndex.runTask(type, synchronous);
        }catch(InterruptedException e ) {
            throw new MinetraException(MinetraException.INTERRUPTED_EXTERNAL_INDEX_MERGING, e, "interrupted");
        }

    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode stopTask(MinetraMultiPathIndexIf.TaskType type) {
        // Same READ_WRITE check as startTask, read from the descriptor for this session on each
        // call.
        if( liCtx.getState(session) != MinetraSegmentIf.SegmentState.READ_WRITE)
            throw new MinetraException( MinetraException.SEGMENT_NOT_READWRITE, "Cannot start/stop tasks when the segment is not READ_WRITE");
        try {
            return this.luceneIndex.killTask(type);
        }catch(InterruptedException e ) {
            throw new MinetraException(MinetraException.INTERRUPTED_EXTERNAL_INDEX_MERGING, e, "interrupted");
        }
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type){
        // Unlike the start and stop checks, this one throws INTERNAL_ERROR rather than
        // SEGMENT_NOT_READWRITE.
        if( liCtx.getState(session) != MinetraSegmentIf.SegmentState.READ_WRITE)
            throw new MinetraException( MinetraException.INTERNAL_ERROR, "Cannot get task statistics when the segment is not READ_WRITE");
        return this.luceneIndex.getTaskStats(type);
    }


    /**
     * Returns the snapshot manager built in the constructor, the same one a writable transaction
     * registered with the task coordinator.
     */
    public IndexSnapshotManager getStateHolder() {
        return stateHolder;
    }
}
