package com.minetra.lucene.subpath;

import com.minetra.core.Loggers;
import com.minetra.index.interfaces.PathStep;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Cache for field name configurations of full-text contains conditions, keyed by path steps.
 */
public class LuceneFieldNameFtcontainsCache {

    /**  config value. */
    private static final float HASH_TABLE_LOAD_FACTOR = 0.75f;
    /** config value. */
    private static final int DEFAULT_CACHE_SIZE = 100;
    /** cache storage. */
    private LinkedHashMap<IterableKey<PathStep>, Iterable<FieldNameConfigIf>> map;

    private static final Logger LOGGER = Loggers.getQueryLogger();

    /**
     *
     * @param cacheSize Maximum number of cached entries; the least recently used entry is evicted beyond it.
     */
    public LuceneFieldNameFtcontainsCache(final int cacheSize) {
        // Access order (true) makes get() move an entry to the most-recent end, so eviction drops
        // the least recently used entry rather than the oldest insert.
        map =
            new LinkedHashMap<IterableKey<PathStep>, Iterable<FieldNameConfigIf>>(16,
                HASH_TABLE_LOAD_FACTOR, true) {
                @Override
                protected boolean removeEldestEntry(
                    final Map.Entry<IterableKey<PathStep>, Iterable<FieldNameConfigIf>> eldest) {
                    // Called after each insert, so the map holds at most cacheSize entries. With a
                    // cacheSize of 0 or less, the entry just added is removed at once and nothing
                    // is cached.
                    return super.size() > cacheSize;
                }
            };
    }

    /**
     * Construtor: default cache size = 100.
     */
    public LuceneFieldNameFtcontainsCache() {
        this(DEFAULT_CACHE_SIZE);
    }

    /**
     * add new cache entry.
     * @param pathList the path steps used as key
     * @param config the path config
     */
    public synchronized void addFieldName(Iterable<PathStep> pathList, Iterable<FieldNameConfigIf> config) {
        LOGGER.trace("try to set cached view  for fieldName {} {}", pathList, config);
        // The key keeps the caller's iterable itself and caches its hash on first use. If the path
        // steps change afterwards, the entry can no longer be found. A put for an equal key
        // replaces the stored config.
        map.put(new IterableKey<PathStep>(pathList), config);
    }

    /**
     * Get the cache view.
     *
     * @param pathList Query text path steps to use as key.
     * @return The config stored for given path steps, or null
     *     if not cached yet (or evicted).
     */
    public synchronized Iterable<FieldNameConfigIf> getCacheView(
            Iterable<PathStep> pathList) {
        LOGGER.debug("search view cache for {}", pathList);
        // get() reorders an access-ordered map, so lookups must stay synchronized like writes.
        Iterable<FieldNameConfigIf> cached = map.get(new IterableKey<PathStep>(pathList));
        // A stored null config cannot be told apart from a miss.
        if (cached != null) {
            LOGGER.debug("view cache of id {} is hit.", pathList);
            return cached;
        }
        return null;
    }

    /**
     * Clear the cache.
     */
    public synchronized void clear() {
        map.clear();
        LOGGER.trace("clear cache.");
    }

    /**
     * @return the size of cache
     */
    public synchronized int size() {
        return map.size();
    }

    /**
     * Wrapper for generic Iterable key.
     *
     * @param <T>
     */
    private static final class IterableKey<T> {
        private final Iterable<T> iterable;
        private Integer hashCode;

        public IterableKey(final Iterable<T> iterable) {
            this.iterable = iterable;
        }

        @Override
        public int hashCode() {
            // Computed once and cached, since the key iterates the steps. Item hashes are combined
            // with bitwise OR, which ignores order: hashes 0b01 and 0b10 give 0b11 either way.
            // Such keys collide but are still unequal, because equals() compares in order.
            if (hashCode == null) {
                int i = 0;
                if (iterable != null) {
                    for (T item : iterable) {
                        i |= item.hashCode();
                    }
                }
                hashCode = i;
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IterableKey<?>)) {
                return false;
            }
            IterableKey<?> other = (IterableKey<?>) o;
            // Equal keys always have equal hashes, so a mismatch rejects without walking both
            // sequences.
            if (this.hashCode() != other.hashCode()) {
                return false;
            }
            // A null iterable behaves like an empty one: both hash to 0 and compare equal.
            Iterator<T> it1 = iterable == null ? null : iterable.iterator();
            Iterator<?> it2 = other.iterable == null ? null : other.iterable.iterator();
            while (it1 != null && it2 != null && it1.hasNext() && it2.hasNext()) {
                if (!it1.next().equals(it2.next())) {
                    return false;
                }
            }
            // Leftover elements on either side mean different lengths, so a prefix is never equal
            // to the full path.
            if ((it1 != null && it1.hasNext()) || (it2 != null && it2.hasNext())) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return iterable == null ? "null" : iterable.toString();
        }
    }
}
