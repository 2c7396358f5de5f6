/*
 * Gives one transaction its view of a Lucene-backed external index. A static factory picks a
 * read-only or read-write subclass from the session's read-only mode, and that subclass supplies
 * the reader and the resource cleanup. Queries, full scans and document counts all run against the
 * reader the subclass returns. Warmup reads chosen index files end to end so that later queries
 * find them cached. Per-entry blacklist bitsets are gathered for the transaction and can be copied
 * into the index's shared cache. Closing clears the cached configuration document before the
 * subclass releases its resources, and task control requires a READ_WRITE segment.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.TopDocCollectorBySeg;
import com.minetra.lucene.MinetraIndexQueryResultLuceneImpl;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.lucene.subpath.ImplicitQueryExecutor;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.regex.RegexQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.slf4j.Logger;

/**
 * Subclasses must implement getIndexReader and closeResources. Each instance holds the state of a
 * single transaction: its session, its reader, a cached configuration document and a usable flag.
 */
public abstract class MinetraTransactionalExternalIndexBasicImpl implements MinetraExternalIndexTransactionalIf {
   protected static final Logger LOGGER = Loggers.getIndexingLogger();
   protected final LuceneExternalIndex externalIndex;
   /**
    * Stays null until setExternalIndexReader runs, and after that the first reader built is kept.
    */
   protected LuceneIndexEntryMultiReader externalIndexReader;
   protected LIContext liCtx;
   protected TransactionSession session;

   /**
    * Filled by the four-argument constructor or by setCachedConfigDoc, and set to null by close.
    */
   private MultiPathConfigurationDocument cachedConfigDoc;

   /**
    * Starts true, and only setUnusable changes it; no method here sets it back to true.
    */
   private boolean isUsable = true;
   private final QueryExecutorIf queryExector;
   /**
    * Becomes true only through setCachedConfigDoc; a document passed to the constructor leaves it
    * false.
    */
   private boolean newCachedConfigDocSet;
   /**
    * Blacklist bitsets collected by this transaction, keyed by entry name; they reach the index
    * only through mergeTransactionBlacklistsCacheIntoSharedCache.
    */
   private final Map<String, Pair<BitSet, Long>> filteredDocsMapUpdate = Maps.newHashMap();

   public static MinetraExternalIndexTransactionalIf createMinetraTransactionalExternalIndex(LuceneExternalIndex index, boolean isNew, TransactionSession session, LIContext liCtx) {
      boolean readonly = session.getReadOnlyMode();
      // A read-only session gets MinetraReadOnlyExternalIndexImpl, which ignores isNew; any other
      // session gets the read-write implementation.
      return readonly ? new MinetraReadOnlyExternalIndexImpl(index, session, liCtx) : new MinetraReadWriteExternalIndexImpl(index, isNew, session, liCtx);
   }

   protected MinetraTransactionalExternalIndexBasicImpl(LuceneExternalIndex index, TransactionSession session, LIContext liCtx) {
      externalIndex = index;
      this.liCtx = liCtx;
      this.session = session;
      // The session must be assigned before this line, because the executor takes it through
      // getSession().
      queryExector = new ImplicitQueryExecutor(index.getSubpathFieldManager(), index, getSession());
      // Reads the master segment state for this session, so liCtx must not be null.
      LOGGER.debug("transaction {} opens lucene index {} state: {}", getTransactionId(), externalIndex.getIndexName(), liCtx.getMasterSegment(session).getState());
   }

   protected MinetraTransactionalExternalIndexBasicImpl(LuceneExternalIndex index, TransactionSession session, LIContext liCtx, MultiPathConfigurationDocument cachedConfigDoc) {
      this(index, session, liCtx);
      this.cachedConfigDoc = cachedConfigDoc;
   }
   protected TransactionSession getSession() {
      return session;
   }
   @Override
   public String getName() {
      return externalIndex.getIndexName();
   }


   @Override
   public void setIndexState(MinetraSegmentIf.SegmentState oldState, MinetraSegmentIf.SegmentState newState) {
      LOGGER.debug("Tid: {} change state from {} to {}", getTransactionId(), oldState, newState);
      // When both states are equal nothing is forwarded to the index, and only the first debug
      // line is logged.
      if (newState != oldState) {
         LOGGER.debug("change segment state");
         externalIndex.setIndexState(oldState, newState);
      }

   }

   /**
    * This function fetches external index files into the segment cache. This way when the first index query is performed it is faster. Only index
    * files whose extensions are in the extensions collection are fetched; when the collection is null or empty a default set is used.
    *
    * @param extensions A collection of file extension strings. For example; "tis"
    * @param pw         The printwriter where the warmup messages are written to.
    */
   @Override
   public void warmupIndex(Collection<String> extensions, PrintWriter pw) {
      Collection<String> exts = getExtensions(extensions);
      List<LuceneIndexEntry> warmupEntries = selectEntriesForWarmup();
      // One 1 MiB buffer is reused for every file; the bytes are thrown away, since only the act
      // of reading matters.
      byte[] buf = new byte[1024 * 1024];
      pw.println("Warming index name: " + liCtx.getName());
      IndexInput stream;
      try {
         for (LuceneIndexEntry subIndex : warmupEntries) {
            pw.println("\nWarming subIndex name: " + subIndex.getEntryName());
            // Each entry's directory is opened for this session without logging and is closed once
            // its files have been read.
            Directory directory = subIndex.getDirectory(getSession(), externalIndex.getLIContext(), Session.LoggingOptions.NO_LOGGING, false);
            for (String fileName : directory.listAll()) {
               // A compound file is always opened, whatever its own extension; the extension
               // filter applies to the files packed inside it.
               if (IndexFileNames.matchesExtension(fileName, IndexFileNames.COMPOUND_FILE_EXTENSION)) {
                  CompoundFileReader cfr = new CompoundFileReader(directory, fileName);
                  for (String fileNameInCF : cfr.listAll()) {
                     if (matchesExtension(fileNameInCF, exts)) {
                        stream = cfr.openInput(fileNameInCF);
                        // The last argument marks the file as coming from a compound file, which
                        // only affects the printed message.
                        readStream(stream, buf, pw, fileNameInCF, true);
                     }
                  }
                  cfr.close();
               } else if (matchesExtension(fileName, exts)) { // in case the file is not in a compound
                  // format
                  stream = directory.openInput(fileName);
                  readStream(stream, buf, pw, fileName, false);
                  stream.close();
               }
            }
            directory.close();
         }
      } catch (IOException ioe) {
         // Any IOException from listing, opening or reading stops the whole warmup and surfaces as
         // MinetraException 2006.
         throw new MinetraException(2006, ioe);
      }
   }

   private List<LuceneIndexEntry> selectEntriesForWarmup() {
      List<LuceneIndexEntry> warmupEntries = Lists.newArrayList();
      try {
         // The lock is held only while the entry list is copied, and the finally block releases it
         // even if fetching the record throws.
         externalIndex.readLockBoth(null);
         ExternalIndexInfoRecord subIndexes = externalIndex.getLIContext().getExternalIndexInfoRecord(session);
         // Takes a snapshot of the entries not yet merged, so warmup then reads files without
         // holding the lock.
         warmupEntries.addAll(subIndexes.getAllNotMergedEntries());
         return warmupEntries;
      } finally {
         externalIndex.readUnlockBoth();
      }

   }

   private void readStream(IndexInput stream, byte[] buf, PrintWriter pw, String fileName, boolean isCFF) throws IOException {
      // Reads in chunks the size of the buffer: a 2.5 MiB file with a 1 MiB buffer is read as
      // 1048576, 1048576 and then 524288 bytes.
      long len = stream.length();
      long size = len;
      while (len > 0) {
         // The cast is exact because that branch runs only when len is no larger than buf.length.
         int numToRead = len > buf.length ? buf.length : (int) len;
         stream.readBytes(buf, 0, numToRead);
         len -= numToRead;
      }
      pw.println("Loaded lucene index file: " + fileName + " size:" + size + " compound file format: " + isCFF);
   }

   private boolean matchesExtension(String filename, Collection<String> extensions) {
      // Returns on the first matching extension; an empty collection would match nothing, but
      // getExtensions never returns one.
      for (String ext : extensions) {
         if (IndexFileNames.matchesExtension(filename, ext)) {
            return true;
         }
      }
      return false;
   }

   // falls back to a default set of extensions (3) when none are given
   private Collection<String> getExtensions(Collection<String> extensions) {
      // A non-empty collection from the caller is returned unchanged.
      Collection<String> exts = extensions;
      if (extensions == null || extensions.isEmpty()) {
         exts = Lists.newArrayList();
         exts.add("fdt");
         exts.add("fdx");
         exts.add("fnm");
      }
      return exts;
   }

   /**
    * The source reader for executeExternally, getAllValues and getNumberOfValues; each subclass
    * decides how it is built.
    */
   abstract MultiReader getIndexReader();

   protected void setExternalIndexReader() throws IOException {
      // Later calls keep the existing reader, so blacklists and info records are read only when
      // the reader is first built.
      if (externalIndexReader == null) {
         externalIndexReader =
                 externalIndex.getIndexReader(getTransactionId(), this, liCtx.getExternalIndexBlackLists(getSession()), liCtx.getExternalIndexInfoRecord(getSession()));
      }
   }

   protected boolean isNewCachedConfigDocSet() {
      return newCachedConfigDocSet;
   }

   @Override
   public MinetraIndexQueryResultIf executeExternally(MinetraIndexQueryIf query, final ExternalOptimizerDebugIf debug) {
      LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.QUERY_START, getTransactionId(), externalIndex.getIndexName()));
      // The executor receives the subclass's reader; debug may be null, as it is when this is
      // called from query.
      MinetraIndexQueryResultIf resultMinetra = queryExector.query(query, getIndexReader(), debug);
      LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.QUERY_END, getTransactionId(), externalIndex.getIndexName(), resultMinetra.getQueryResultSizeEstimation()));
      return resultMinetra;
   }

   @Override
   public MinetraIndexQueryResultIf query(MinetraIndexQueryIf query) {
      return executeExternally(query, null);
   }

   /*
      * This function is not supported and will always return zero.
      */
   @Override
   public long getNumberOfKeys() {
      LOGGER.trace("get the number of keys of {}", externalIndex.getIndexName());
      long res = 0;
      LOGGER.trace("the key size: {}", res);
      return res;
   }

   @Override
   public Iterator<? extends MinetraIndexQueryResultIf.Item> getAllValues() {
      // Scans every document through a regex ".*" on the node-id field, which matches each
      // document that has a term in that field.
      IndexSearcher searcher = new LIIndexSearcher(getIndexReader(), getSession());
      LuceneProperties props = getSession().getServer().getLuceneProperties();
      int resultsWindowSize = props.getQueryResultsWindowSize();
      // The collector is sized by the configured results window, and the same size is passed to
      // the result wrapper.
      TopDocCollectorBySeg topDocCollector = new TopDocCollectorBySeg(resultsWindowSize, getSession());
      Query rQuery = new RegexQuery(new Term("_minetra_node_id_name_", ".*"));
      try {
         searcher.search(rQuery, topDocCollector);
         MinetraIndexQueryResultIf resultMinetra =
                 new MinetraIndexQueryResultLuceneImpl(searcher, rQuery, topDocCollector, resultsWindowSize, null, getSession(), liCtx.getExternalIndexCompressMapping(getSession()));
         return resultMinetra.getItems();
      } catch (IOException e) {
         throw new MinetraException(2006, e, "failed to retrieve all index values");
      }
   }

   @Override
   public long getNumberOfValues() {
      // Counts the documents visible through the current reader, as LIIndexSearcher reports them.
      return new LIIndexSearcher(getIndexReader(), getSession()).numDocs();
   }

   @Override
   public ExternalIndexConsistencyResultIf checkIndexConsistency() {
      return externalIndex.checkIndexConsistency(getSession());
   }

   @Override
   public long getStorageSize() {
      return externalIndex.getStorageSize(getSession());
   }

   @Override
   public void rollback() {
      LOGGER.debug("{} rolling back in {} ", getTransactionId(), externalIndex.getIndexName());
      // A rollback is close without commit, so the subclass releases its resources with commit
      // false.
      close(false);
   }

   /**
    * Receives true or false from close and does the subclass-specific release, such as closing
    * writers or readers.
    */
   abstract void closeResources(boolean commit) throws IOException;

   /*
      * To clean up cache (resources) for this transaction which is no longer needed.
      */
   protected void close(boolean commit) {
      // Cleared before closeResources so the cached document is dropped even if closing fails. An
      // IOException is rethrown as MinetraException 2006.
      cachedConfigDoc = null;
      try {
         closeResources(commit);
      } catch (IOException e) {
         throw new MinetraException(2006, e, "failed to close indexwriter during deleting index: " + externalIndex.getIndexName());
      }
   }

   public static void closeIndexReaderSafely(IndexReader r) throws IOException {
      // Brings the reference count down to one and then lets close drop the last reference: with a
      // count of 3, two decRef calls run before close.
      while (r.getRefCount() > 1) {
         r.decRef();
      }
      r.close();
   }

   public LuceneExternalIndex getExternalIndex() {
      return externalIndex;
   }

   @Override
   public boolean isUsable() {
      return isUsable;
   }

   @Override
   public void setUnusable() {
      isUsable = false;
   }

   long getTransactionId() {
      return getSession().getTransactionId();
   }

   public MultiPathConfigurationDocument getCachedConfigDoc() {
      return cachedConfigDoc;
   }

   public void setCachedConfigDoc(MultiPathConfigurationDocument configDoc) {
      // Also raises the flag read by isNewCachedConfigDocSet, which tells a document set here
      // apart from one passed to the constructor.
      cachedConfigDoc = configDoc;
      newCachedConfigDocSet = true;
   }
   void addEntryBlackListCache(String entryName, Pair<BitSet, Long> cache){
      // A later call for the same entry name replaces the earlier pair.
      filteredDocsMapUpdate.put(entryName, cache);
   }

   void mergeTransactionBlacklistsCacheIntoSharedCache(){
      // Copies every collected pair into the index's shared cache; the local map is not cleared,
      // so a second call puts the same pairs again.
      for (Map.Entry<String, Pair<BitSet, Long>> entry : filteredDocsMapUpdate.entrySet()) {
         String entryName = entry.getKey();
         Pair<BitSet, Long> newCache = entry.getValue();
         externalIndex.putBitSetCacheByEntryName(entryName, newCache);
      }

   }

   @Override
   public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType type, boolean synchronous) {
      // Tasks may only be started or stopped while the index segment is READ_WRITE. An interrupt
      // while waiting is rethrown as MinetraException 1901.
      if (liCtx.getIndexState(session) != MinetraSegmentIf.SegmentState.READ_WRITE) {
         throw new MinetraException(9123, "Cannot start/stop tasks when the segment is not READ_WRITE");
      }
      try {
         return externalIndex.startLITask(type, synchronous);
      } catch (InterruptedException e) {
         throw new MinetraException(1901, e, "interrupted");
      }
   }

   @Override
   public MinetraMultiPathIndexIf.TaskOpCode stopTask(MinetraMultiPathIndexIf.TaskType type) {
      // Stopping follows the same rule as starting: outside READ_WRITE it throws 9123, and an
      // interrupt becomes 1901.
      if (liCtx.getIndexState(session) != MinetraSegmentIf.SegmentState.READ_WRITE) {
         throw new MinetraException(9123, "Cannot start/stop tasks when the segment is not READ_WRITE");
      }
      try {
         return externalIndex.stopLITask(type);
      } catch (InterruptedException e) {
         throw new MinetraException(1901, e, "interrupted");
      }
   }

   @Override
   public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType type) {
      // Uses error code 2 rather than 9123, and has no interrupt handling because getTaskStats is
      // called directly.
      if (liCtx.getIndexState(session) != MinetraSegmentIf.SegmentState.READ_WRITE) {
         throw new MinetraException(2, "Cannot get task statistics when the segment is not READ_WRITE");
      }
      return externalIndex.getTaskStats(type);
   }

}
