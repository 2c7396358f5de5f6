/*
 * Subclasses supply the backing PersistentHashMap through getMetadata and createMetadata, and
 * every method fetches it again on each call, so the set always reflects whether the map exists at
 * that moment. Reads on a missing map report nothing, while add creates the map first. The
 * versionable flag and version id fixed at construction are passed to every putValue made by add.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.util.IteratorView;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Entry-set view over a metadata map that may not exist yet; a missing map reads as empty, and add
 * creates it.
 */
abstract class Connection2 extends AbstractSet<Map.Entry<String, String>>
{
    /**
     * Passed unchanged to putValue on every add, so all entries added through this set share one
     * versionability and one version id.
     */
    private final boolean versionable;
    private final int versionId;

    Connection2(boolean versionable, int versionId) {
        this.versionable = versionable;
        this.versionId = versionId;
    }

    protected abstract PersistentHashMap getMetadata();

    protected abstract PersistentHashMap createMetadata();

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // A null map goes straight to MetadataIterator, which gives it a length of 0, so the
        // iterator yields nothing.
        PersistentHashMap md = getMetadata();
        MetadataIterator iterator;
        {
            iterator = new MetadataIterator(md);
        }
        return IteratorView.wrap(iterator);
    }

    @Override
    public int size() {
        PersistentHashMap md = getMetadata();
        return md == null ? 0 : md.getNumEntries();
    }

    @Override
    public boolean contains(Object o) {
        if ( o instanceof Map.Entry) {
            PersistentHashMap md = getMetadata();
            if (md != null)
                return md.containsEntry((Map.Entry)o);
        }
        return false;
    }

    @Override
    public boolean add(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String newValue = entry.getValue();
        PersistentHashMap md = getMetadata();
        if (md==null)
            md = createMetadata();

        // Read before the put so that "unchanged" is reported only when the key already existed:
        // adding (k, v) where k already maps to v returns false, and any other add returns true,
        // as Set.add requires.
        boolean oldContains = md.containsKey(key);
        String oldValue = md.putValue(entry.getKey(), entry.getValue(), md.getOwnerNode(), versionable, versionId);
        boolean equals = oldContains &&
                    (newValue==null ? oldValue==null : newValue.equals(oldValue));
        return !equals;
    }

    @Override
    public boolean remove(Object o) {
        if ( o instanceof Map.Entry) {
            PersistentHashMap md = getMetadata();
            if (md != null)
                return md.removeEntry((Map.Entry)o, md.getOwnerNode());
        }
        return false;
    }
}
