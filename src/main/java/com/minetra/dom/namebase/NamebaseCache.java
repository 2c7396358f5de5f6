/*
 * Hands out one cache object per namebase store; each is made on first request and kept until
 * clear. Both methods lock this object, so all threads share one set of caches.
 */
package com.minetra.dom.namebase;

import java.util.HashMap;
import java.util.Map;

/**
 * A server's caches of its concurrent namebases: one CachedNamebase for each namebase store, known
 * by its root page and its creation LSN, so a root page that a later namebase reuses gets a cache
 * of its own.
 */
public final class NamebaseCache {

    private final Map<Long, Map<Long, CachedNamebase>> caches = new HashMap<Long, Map<Long, CachedNamebase>>();

    /**
     * The cache of the namebase store with the given root page and creation LSN; an empty one is
     * made on first use.
     */
    synchronized CachedNamebase get(long rootpage, long creationLSN) {
        // A root page reused with a new creation LSN shares this inner map but gets a cache of its
        // own.
        Map<Long, CachedNamebase> byLSN = caches.get(rootpage);
        if (byLSN == null) {
            byLSN = new HashMap<Long, CachedNamebase>();
            caches.put(rootpage, byLSN);
        }
        CachedNamebase cache = byLSN.get(creationLSN);
        if (cache == null) {
            cache = new CachedNamebase();
            byLSN.put(creationLSN, cache);
        }
        return cache;
    }

    /**
     * Forgets every cache, as when the namebases may have changed behind this server's back.
     */
    public synchronized void clear() {
        // Holders of caches already handed out keep them; later get calls start fresh, empty ones.
        caches.clear();
    }
}
