/*
 * Presents a Lucene search as a lazy iterator of result items. The constructor receives a
 * collector already filled by a first search, keeps its total hit count as the size estimate and
 * picks an iterator. The locking iterator is used when the session may write and the index
 * snapshot is concurrent; otherwise the plain TopDocs iterator is used. The plain iterator walks
 * one window of normalized top docs at a time. When a full window is used up and the collector has
 * gathered fewer docs than the total hit count, it replaces the shared topDocCollector field with
 * a new collector and re-runs the query on the shared searcher. Each hit becomes a ResultItem
 * holding the node id, the score, optional returnable field values and optional sort values. The
 * locking iterator also drops unusable or invisible ids and holds the owning transaction's lock
 * before it hands out an item. close releases the searcher.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Page;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.SessionWaitMap;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.ValueDeletedException;
import com.minetra.lucene.executor.IndexSnapshotManager.IndexSnapshot;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneParallelSearcher;
import com.minetra.lucene.executor.ReturnableFieldSet;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.store.CompressionMapping;
import com.minetra.lucene.subpath.SubPathMatcher;
import com.minetra.lucene.subpath.SubPathUtils;
import com.minetra.lucene.subpath.sort.NoSortDocsCollector;
import com.minetra.lucene.subpath.sort.SortedHit;
import com.minetra.lucene.subpath.sort.SortingCollector;
import com.minetra.util.ImmutableTrie;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;

/**
 * Wraps the results of a Lucene Query
 */
public class LuceneQueryResult implements MinetraIndexQueryResultIf {
    private static final Logger LOGGER = Loggers.getQueryLogger();
    /**
     * True whenever the caller passed a returned-types iterable, even an empty one. It decides
     * whether nextItem decodes the stored returnable field of each hit.
     */
    private final boolean typesGiven;
    private final LuceneParallelSearcher searcher;
    private final Query query;
    /**
     * Not final: TopDocsHitIterator replaces it with a fresh collector each time it re-runs the
     * search for the next window. The field always holds the collector of the current window.
     */
    private AbstractSessionCollector<?> topDocCollector;
    private final TopDocsHitIterator items;
    /**
     * Fixed at construction from the first collector. Fetching later windows does not change it.
     */
    private final int size;
    private final TransactionSession session;
    /**
     * Decodes the stored returnable field bytes. Its session also leads to the server whose Lucene
     * settings nextItem reads.
     */
    private final CompressionMapping store;
    /**
     * The value "4.0" makes the iterators read the node id and returnable field through the
     * searcher's doc-value accessors. Any other value makes them load the stored document and read
     * its named fields.
     */
    private final String indexVersion;

    /**
     * creates a lazyHitIterator based query result with the given
     * <code>hitCollector</code>, searcher and <code>query</code>
     *
     * @param searcher
     *            the {@link LuceneParallelSearcher} to execute the query against
     * @param query
     *            the {@link Query} to be executed
     * @param hitCollector
     *            the generated collector for the query
     * @param resultsWindowSize
     *            a suggestion for the initial window size for the TopDocs structure
     * @param returnedTypes
     *            the returnable fields to fetch, or null if none are requested
     */
    public LuceneQueryResult(LuceneParallelSearcher searcher, Query query,
            final AbstractSessionCollector<?> hitCollector,
            int resultsWindowSize, final Iterable<Object> returnedTypes, TransactionSession session,
            CompressionMapping compresMap, String indexVersion) {

        this.typesGiven = returnedTypes != null;
        this.searcher = searcher;
        this.query = query;
        // Must be assigned before items, because the TopDocsHitIterator constructor reads
        // topDocCollector to obtain the first window of hits.
        this.topDocCollector = hitCollector;
        // Page locking happens only when both conditions hold. A read-only session, or a snapshot
        // that is not concurrent, gets the plain iterator, which takes no locks.
        this.items = !session.getReadOnlyMode() && searcher.getLISnapshot()
                .isConcurrent() ? new LockingHitIterator(searcher.getLISnapshot(), returnedTypes, resultsWindowSize,
                        session.getKernelServer()) : new TopDocsHitIterator(returnedTypes, resultsWindowSize);
        // For example, a first collector reporting 250 total hits with a window of 100 gives an
        // estimate of 250, even though only 100 hits are held at first.
        this.size = hitCollector.getTotalHits();
        this.session = session;
        this.store = compresMap;
        this.indexVersion = indexVersion;

    }

    @Override
    public Iterator<? extends Item> getItems() {
        return items;
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return size;
    }

    @Override
    public void close() {
        // The iterators load documents and re-run searches through this searcher, so iteration
        // belongs before close.
        searcher.close();

    }

    /**
     * Holds one hit. keys is null when no returned types were requested, and sortedFieldValues is
     * null unless the first collector was a SortingCollector.
     */
    private static final class ResultItem implements Item {
        private final long value;
        private final double score;
        private final List<Collection<String>> keys;
        private final Object sortedFieldValues;

        /**
         * Creates a Item with value <code>value</code> and score <code>score</code>
         *
         * @param value
         *            the minetra id of the resulting node
         * @param score
         *            the score of the resulting node
         * @param keys
         *            the list of keys constitutes the returnable field values
         * @param sortedFieldValues
         *            stores the computed sorted field values used to sort this result
         *            item
         */
        public ResultItem(long value, double score, List<Collection<String>> keys, Object sortedFieldValues) {
            super();
            this.value = value;
            this.score = score;
            this.keys = keys;
            this.sortedFieldValues = sortedFieldValues;
        }

        @Override
        public long getValue() {
            return value;
        }

        @Override
        public double getScore() {
            return score;
        }

        @Override
        public List<Collection<String>> getIndexPathsValues() {
            return keys;
        }

        @Override
        public Object getSortedFieldsValues() {
            return sortedFieldValues;
        }
    }

    /**
     * Hit list wrapper for a {@link IndexSnapshot} which returns an
     * {@link Iterator} for this hit list. The iterator locks the
     * {@link Page}s for which the node ids are returned by this hit list.
     */
    private class LockingHitIterator extends TopDocsHitIterator {
        /**
         * The hit that hasNext already accepted and locked, waiting to be handed out by nextItem.
         * hasPending marks it as unconsumed, so repeated hasNext calls neither advance nor lock
         * again.
         */
        private ResultItem current;
        private final IndexSnapshot snapshot;
        private final LuceneExternalIndex accessor;
        private final LocalServer server;
        private boolean hasPending;

        /**
         * Creates a locking iterator over the hits of the query
         *
         * @param luceneSnapshot
         *            the LuceneIndexSnapshot created during the query
         * @param returnedTypes
         *            the types of the results
         * @param windowSize
         *            the size of the topdocs
         * @param server
         *            the LocalServer object
         */
        public LockingHitIterator(IndexSnapshot luceneSnapshot, final Iterable<Object> returnedTypes, int windowSize,
                LocalServer server) {
            super(returnedTypes, windowSize);
            this.snapshot = luceneSnapshot;
            this.server = server;
            this.accessor = luceneSnapshot.getIndex();
        }

        @Override
        public boolean hasNext() {
            // All filtering and locking happen in hasNext. Once an item is pending, further calls
            // return at once.
            if (hasPending) {
                return true;
            }
            while (super.hasNext()) {
                // Pulls the raw next hit from the base iterator. The base hasNext on the line
                // above may already have re-run the search for a new window.
                ResultItem item = super.nextItem();
                long value = item.getValue();
                // Ids that BaseIndex2 reports as unusable for this session are dropped before any
                // index read lock or page lock is taken.
                if (BaseIndex2.isUnusable(value, session)) {
                    continue;
                }
                // The session read lock on the index covers the visibility check and the lock
                // attempt. The outer finally releases it on every path, including the continue on
                // the next lines.
                accessor.acquireSessionReadLock(session);
                try {
                    if (snapshot.isInvisible(value)) {
                        continue;
                    }
                    // Fast path: if the owner's lock is granted without waiting, the item becomes
                    // pending while the read lock is still held.
                    if (tryAcquireLock(value)) {
                        current = item;
                        hasPending = true;
                        return true;
                    }
                    // failed to lock node
                    // register as waiter for the index value while waiting for the lock
                    SessionWaitMap.SessionWaitKey key = SessionWaitMap.createRootKey(accessor.getIndexVersion(), value);

                    SessionWaitMap indexValueWaitersMap = server.getSessionWaitMap();
                    // The session is registered as a waiter on this index value before the read
                    // lock is dropped. The blocking wait below must not hold the index read lock.
                    indexValueWaitersMap.addWaiter(key, session);
                    accessor.releaseSessionReadLock();
                    boolean lockWasGranted = true;
                    try {
                        // Blocks until the lock is granted. A ValueDeletedException means the
                        // value was removed while the session waited, so the hit is skipped.
                        acquireLock(value);
                    } catch (ValueDeletedException exception) {
                        lockWasGranted = false;
                    } finally {
                        // The read lock is re-acquired so that the outer finally has one to
                        // release. Whether or not the lock was granted, the waiter entry and the
                        // value-deleted mark are cleared.
                        accessor.acquireSessionReadLock(session);
                        indexValueWaitersMap.removeWaiter(key, session);
                        server.getLockManager().clearValueDeleted(session);
                    }
                    if (!lockWasGranted)
                        continue;
                    hasPending = true;
                    current = item;
                } finally {
                    accessor.releaseSessionReadLock();
                }
                // Reached only after the blocking wait granted the lock.
                return true;
            }
            // No hits remain in any window, so nothing is pending.
            hasPending = false;
            return false;
        }

        @Override
        public ResultItem nextItem() {
            // Unlike the base version, this only hands over what hasNext accepted. A caller that
            // skips hasNext gets NoSuchElementException even when hits remain.
            if (!hasPending) {
                throw new NoSuchElementException();
            }
            hasPending = false;
            return current;
        }

        private boolean tryAcquireLock(long value) {
            // The lock is taken on the transaction that owns the page holding the value, not on
            // the node id itself.
            long owner = getLockOwner(value);
            assert owner != 0;
            try {
                // This call is non-blocking. MinetraLockNotGrantedException means another
                // transaction holds the lock.
                server.getLockManager().acquireById(session, owner, 0, 0);
                return true;
            } catch (MinetraLockNotGrantedException e) {
                return false;
            }
        }

        private void acquireLock(long value) {
            long owner = getLockOwner(value);
            assert owner != 0;
            // Blocking counterpart of tryAcquireLock. A ValueDeletedException thrown here is
            // caught by hasNext.
            session.lock(owner, 0);
        }

        /**
         * Get the transaction id of the transaction that modified the page that
         * holds the index value <code>oid</code>.
         * <p/>
         * If the page accessor knows no owner, the owner is read from the page data.
         *
         * @param oid
         *            the id of the index value
         * @return the id of the owning transaction
         */
        long getLockOwner(long oid) {
            // The page id is derived from the value id, so every value on the same page maps to
            // the same owner.
            long pageid = StoredObject.getPageidFromPS(oid);
            // We do not use a lock here.
            long owner = server.getPageAccessor().get(pageid);
            // Zero means the page accessor has no owner recorded. The owner is then read from the
            // page data through the buffer pool; the asserts in the lock methods expect this
            // result to be non-zero.
            if (owner == 0) {
                byte[] data = session.getBufferPool().readPage(server, pageid, session.getContext()).getData();
                owner = Page.getOwnerId(data);
            }
            return owner;
        }

        @Override
        public Object next() {
            // Delegates to the overriding nextItem, so a call to hasNext must come first.
            return nextItem();
        }
    }

    private class TopDocsHitIterator implements Iterator {
        /**
         * The current window of hits. It is replaced after each re-search, and idx is then reset
         * to 0.
         */
        private TopDocs topDocs;
        private int idx;
        /**
         * Serves both as the fullness threshold that decides whether more hits may exist and as
         * the size passed to createCollector.
         */
        private final int window;
        private final Iterable<Object> returnedTypes;
        private boolean sortedHits;

        /**
         * returns an iterator over the top(window) results
         *
         * @param returnedTypes
         *            the return field types
         * @param windowSize
         *            the initial window size of the TopDocs structure
         */
        public TopDocsHitIterator(final Iterable<Object> returnedTypes, int windowSize) {
            // The first window comes from the collector filled before this result was built, so no
            // search runs here.
            this.topDocs = topDocCollector.getNormalizedTopDocs();
            this.idx = 0;
            this.window = windowSize;
            this.returnedTypes = returnedTypes;

            // remember whether the hits carry sorted field values
            if (topDocCollector instanceof SortingCollector)
                sortedHits = true;
        }

        @Override
        public boolean hasNext() {
            // Checked on every call, so an interrupted session stops iteration between hits.
            session.checkInterrupt();
            if (idx < topDocs.scoreDocs.length) {
                return true;
            } else if (idx < window)
                return false; // if the size of the topdocs is less than the
            // window size, then search is done!
            else {
                // A full window is used up and the collector gathered fewer docs than the total
                // hit count. For example, with 250 hits and 100 collected, a collector for the
                // next window is created and the query runs again.
                if ((topDocCollector.getCollectedDocCount() < topDocs.totalHits)) {
                    idx = 0;
                    topDocCollector = topDocCollector.createCollector(window);
                    try {
                        searcher.search(query, topDocCollector);
                    } catch (NoSortDocsCollector.FullWindowSizeException fwse) {
                        LOGGER.debug("{}", fwse.getMessage());
                    } catch (IOException e) {
                        throw new MinetraException(MinetraException.IO_ERROR, e, "IO error during query");
                    }
                    topDocs = topDocCollector.getNormalizedTopDocs();
                    // True only if the new window holds at least one hit.
                    return idx < topDocs.scoreDocs.length;
                } else {
                    LOGGER.debug("finished consuming all the result hits and the number is {}", topDocs.totalHits);
                    return false;
                }
            }
        }

        /**
         * Builds trace text for one hit. It labels the document with the first r_object_id
         * returnable value when present, otherwise with the Lucene doc number. For index version
         * "4.0" the doc argument is null and goes unused.
         */
        private String explainScore(final Document doc, final ScoreDoc scoreDoc) throws IOException {

            BytesRef storedField = new BytesRef();

            if ("4.0".equals(indexVersion))
                searcher.getReturnableField(scoreDoc.doc, storedField);
            else
                storedField = doc.getBinaryValue("_minetra_stored_returnable_field_");

            // BytesRef can point into a larger shared array, so only its own slice is copied. For
            // example, offset 5 and length 3 copy bytes 5 to 7.
            byte value[] = Arrays.copyOfRange(storedField.bytes, storedField.offset,
                    storedField.offset + storedField.length);
            ReturnableFieldSet returnableField = ReturnableFieldSet.fromBytes(value, store);
            final Map<String, Collection<String>> map = returnableField.getFieldMap();
            final String docId;
            if (map.entrySet() != null) {
                Collection<?> robjid = map.get("/dmftinternal/r_object_id/");
                if (robjid != null && robjid.size() != 0) {
                    final String rObjectId = (String) robjid.iterator().next();
                    docId = rObjectId;
                } else
                    docId = String.valueOf(scoreDoc.doc);
            } else
                docId = String.valueOf(scoreDoc.doc);

            return "please find the score computation for this document " + docId + "\n"
                    + searcher.explain(query, scoreDoc.doc).toString();
        }

        /**
         * No bounds check: idx must be below the window length, which a preceding true hasNext
         * ensures.
         */
        public ResultItem nextItem() {

            session.checkInterrupt();

            // Settings are read on every hit. They choose between exact and pattern matching of
            // returned field names.
            final LuceneSettings props = store.getSession().getServer().getLuceneSettings();

            final ScoreDoc scoreDoc = topDocs.scoreDocs[idx];
            // idx advances before the try, so a hit that fails to load is not retried on the next
            // call.
            idx++;
            try {
                final float score = scoreDoc.score;
                Document doc = null;

                long minetraId;
                if ("4.0".equals(indexVersion))
                    minetraId = searcher.getNodeIdDocValue(scoreDoc.doc);
                else {
                    doc = searcher.doc(scoreDoc.doc);
                    IndexableField field = doc.getField("_minetra_node_id_name_");
                    // For non-"4.0" indexes the node id is stored as decimal text in the document
                    // and parsed here.
                    minetraId = Long.parseLong(field.stringValue());
                }
                // A final copy is needed so the anonymous object below can capture the document,
                // which stays null for "4.0" indexes.
                final Document docRef = doc;

                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("{}", new Object() {
                        @Override
                        public String toString() {
                            try {
                                return explainScore(docRef, scoreDoc);
                            } catch (IOException e) {
                                throw new MinetraException(MinetraException.IO_ERROR, e,
                                        "IO error while fetching score computation");
                            }
                        }
                    });

                // Stays null when no returned types were requested.
                List<Collection<String>> storedValues = null;
                if (typesGiven) {

                    storedValues = Lists.newArrayList();
                    BytesRef storedField = new BytesRef();

                    if ("4.0".equals(indexVersion))
                        searcher.getReturnableField(scoreDoc.doc, storedField);
                    else
                        storedField = doc.getBinaryValue("_minetra_stored_returnable_field_");

                    byte value[] = Arrays.copyOfRange(storedField.bytes, storedField.offset,
                            storedField.offset + storedField.length);
                    ReturnableFieldSet returnableField = ReturnableFieldSet.fromBytes(value, store);
                    final Map<String, Collection<String>> map = returnableField.getFieldMap();

                    if (map.entrySet() != null) {
                        Iterator<Map.Entry<String, Collection<String>>> iterator = map.entrySet().iterator();
                        // The first element fixes the mode. String elements are field names to
                        // look up, while Integer elements take every stored field.
                        Object firstType = returnedTypes.iterator().next();
                        if (firstType instanceof String) // named fields are
                        // given
                        {
                            // Exact lookup adds one entry per requested name, including null for
                            // absent fields, so positions line up with returnedTypes.
                            if (!props.isFacetPathPatternMatch()) {
                                for (Object ret : returnedTypes) {
                                    storedValues.add(map.get(ret));
                                }
                            } else { // field name pattern match
                                // All stored field names are parsed into path steps and inserted
                                // into a trie, using a comparator that ignores positions.
                                ImmutableTrie<PathStep, Void> trie = new ImmutableTrie<>(null);
                                while (iterator.hasNext()) {

                                    Map.Entry<String, Collection<String>> entry = iterator.next();
                                    String fieldName = entry.getKey();
                                    trie = trie.insertPathWithComparator(SubPathMatcher.nonPositionalComparator,
                                            SubPathUtils.parseFieldSteps(fieldName));

                                }

                                for (Object returnedPath : returnedTypes) {
                                    // One requested path can match several stored fields, and each
                                    // match adds its own entry. A path with no match adds a single
                                    // null. For example, "/a/b" matching two stored fields adds
                                    // two entries, so the list length can differ from the number
                                    // of requested paths.
                                    Iterator<String> paths = SubPathMatcher.matchPath((String) returnedPath, trie,
                                            SubPathMatcher.nonPositionalComparator,
                                            SubPathMatcher.getStringNoPositionSerializer(), false);
                                    if (paths.hasNext()) {
                                        while (paths.hasNext()) {
                                            String path = paths.next();
                                            storedValues.add(map.get(path));
                                        }
                                    } else {
                                        storedValues.add(null);
                                    }

                                }

                            }
                        } else if (firstType instanceof Integer) {
                            // In Integer mode, the values of every stored field are added in map
                            // iteration order; the integers themselves are not consulted.
                            while (iterator.hasNext()) {
                                Map.Entry<String, Collection<String>> entry = iterator.next();
                                storedValues.add(entry.getValue());
                            }
                        }
                    } else {
                        LOGGER.warn("no returnable fields found");
                    }

                }
                LOGGER.trace("return query node: {} values: {}", minetraId, storedValues);

                Object sortedValue = null;
                if (sortedHits) {
                    /**
                     * cast the scoredoc to the Hit-sorted type since it holds the sorted field
                     * values
                     */
                    SortedHit sortScoreDoc = (SortedHit) scoreDoc;
                    sortedValue = sortScoreDoc.getValues();

                }

                return new ResultItem(minetraId, score, storedValues, sortedValue);
            } catch (IOException e) {
                // IO failures from loading the document or returnable field surface as unchecked
                // MinetraException IO errors.
                throw new MinetraException(MinetraException.IO_ERROR, e, "IO error while fetching the result document");
            }
        }

        @Override
        public void remove() {
            // Hits come from a search snapshot, so removal is not supported.
            throw new UnsupportedOperationException("cannot deleteExternalIndex the element from a hit list");
        }

        @Override
        public Object next() {
            return nextItem();
        }
    }

}
