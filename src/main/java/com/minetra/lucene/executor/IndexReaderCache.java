/*
 * Caches open IndexReaders by entry name and records which transaction ids use each entry, so that
 * a reader is closed only when no transaction is registered for it or when the release is forced.
 * openReader first registers the session's transaction, then returns the cached reader or opens
 * and caches a new one. When the cache grows past cacheSize, the least recently read reader is
 * dropped, but only if it is unused. unregisterTransaction and cleanupUnused remove registrations,
 * and release and releaseAll close readers.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;

public class IndexReaderCache {
    private static final Logger LOGGER = Loggers.getQueryLogger();
    private static final float LOAD_FACTOR = 0.75f;
    private final int cacheSize;
    /**
     * Each value pairs a reader with whether its entry was final when it was cached; a true flag
     * exempts the reader from eviction.
     */
    private final Map<String, Pair<IndexReader, Boolean>> readerCache;
    /**
     * Transaction ids per entry name; an entry with a non-empty set counts as in use.
     */
    private final Map<String, HashSet<Long>> transactionsByEntry = Maps.newConcurrentMap();
    private final ExternalIndexDescriptor liCtx;

    IndexReaderCache(ExternalIndexDescriptor ctx, int cacheSize) {
        this.liCtx = ctx;
        this.cacheSize = cacheSize;
        // Sizes the table so that cacheSize entries fit under the load factor without a rehash;
        // for example, cacheSize 10 gives ceil(13.33) = 14.
        final int initialCacheSize = (int) Math.ceil(this.cacheSize / LOAD_FACTOR);
        LOGGER.info("IndexReader cache initial size {}, max entry size: {}", initialCacheSize, this.cacheSize);
        // The true flag orders entries by access, so the eldest entry offered after each put is
        // the one read least recently.
        readerCache = new LinkedHashMap<String, Pair<IndexReader, Boolean>>(initialCacheSize, LOAD_FACTOR, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry<String, Pair<IndexReader, Boolean>> entry) {
                final Pair<IndexReader, Boolean> value = entry.getValue();
                assert value != null;
                // readers of final indexes are never evicted
                if (value.second) {
                    return false;
                }
                final int size = size();
                // Only the single eldest entry is checked on each put, so when it is final or
                // still in use nothing is evicted and the map can stay above cacheSize.
                boolean remove = size > IndexReaderCache.this.cacheSize;
                LOGGER.trace("Current IndexReader cache size is {}", size);
                if (remove) {
                    // The reader is closed here before the map drops the entry.
                    remove = releaseIfUnused(entry.getKey(), value.first);
                }
                return remove;
            }
        };
    }

    IndexReader openReader(Session session, LuceneIndexEntry entry, boolean loadTermIndex) throws IOException {
        IndexReader reader;
        // Registering before the lookup makes the entry count as in use, so a concurrent
        // non-forced release or eviction cannot close the reader about to be returned.
        synchronized (transactionsByEntry) {
            HashSet<Long> transactionSet = transactionsByEntry.get(entry.getEntryName());
            if (transactionSet == null) {
                transactionSet = new HashSet<>();
                transactionSet.add(session.getTransactionId());
                transactionsByEntry.put(entry.getEntryName(), transactionSet);
            } else {
                transactionSet.add(session.getTransactionId());
            }
        }
        synchronized (readerCache) {
            Pair<IndexReader, Boolean> pair = readerCache.get(entry.getEntryName());
            if (pair == null) {
                reader = LuceneIndexEntry.openIndexReader(session, entry, liCtx, loadTermIndex);
                // The final flag is captured once, when the reader is cached.
                readerCache.put(entry.getEntryName(), Pair.of(reader, entry.isFinalIndex()));
            } else {
                reader = pair.first;
            }
            // Runs for both newly opened and cached readers while the cache lock is held.
            LuceneExternalIndex.releaseDirectory(reader, session);
        }
        return reader;
    }

    public void release(String entryName, boolean force) {
        final Pair<IndexReader, Boolean> pair;
        synchronized (readerCache) {
            // Without force, a registered transaction keeps the reader open and cached.
            if (!force && isInUse(entryName)) {
                return;
            }
            pair = readerCache.remove(entryName);
        }
        // The reader is closed outside the lock; an IOException surfaces as a MinetraException.
        if (pair != null) {
            closeReader(pair.first);
        }
    }

    private boolean releaseIfUnused(String entryName, IndexReader reader) {
        if (isInUse(entryName)) {
            return false;
        }
        closeReader(reader);
        return true;
    }

    private void closeReader(IndexReader reader) {
        if (reader == null) {
            return;
        }
        try {
            AbstractExternalIndexTransaction.closeReader(reader);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    void releaseAll() {
        synchronized (readerCache) {
            // Keys are copied first because release removes entries during the loop; the lock is
            // reentrant, so the nested synchronization in release succeeds.
            final ImmutableSet<String> entryNames = ImmutableSet.copyOf(readerCache.keySet());
            for (String name : entryNames) {
                release(name, true);
            }
        }
    }

    void unregisterTransaction(Session session) {
        synchronized (transactionsByEntry) {
            // The map is concurrent, so removing keys while iterating over its key set is allowed.
            for (String entryName : transactionsByEntry.keySet()) {
                if (transactionsByEntry.get(entryName) != null) {
                    transactionsByEntry.get(entryName).remove(session.getTransactionId());
                    if (transactionsByEntry.get(entryName).size() == 0) {
                        transactionsByEntry.remove(entryName);
                    }
                }
            }
        }
    }

    public void cleanupUnused(String entryName) {
        synchronized (transactionsByEntry) {
            HashSet<Long> transSet = transactionsByEntry.get(entryName);
            // This only drops an empty registration and does not touch the cached reader.
            if (transSet == null || transSet.size() == 0) {
                LOGGER.trace("no one uses index entry: {}", entryName);
                transactionsByEntry.remove(entryName);
            }
        }
    }

    public boolean isInUse(String entryName) {
        final HashSet<Long> ts = transactionsByEntry.get(entryName);
        return ts != null && ts.size() > 0;
    }
}
