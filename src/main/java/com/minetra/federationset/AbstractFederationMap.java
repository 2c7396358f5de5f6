/*
 * Builds a complete String-to-String map from two hooks: a backing map used for every read, and a
 * single write method. Reads call getBackingMap on each access, while put, remove, entry-set add
 * and iterator removal all go through putValue, where a null value means removal. Entry iteration
 * walks the backing map's entries but removes through the outer map, so removals always pass
 * through putValue.
 */
package com.minetra.federationset;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of a {@link Map}, which achieve 
 * an implementation by implementing just a few methods in concrete sub-classes. 
 */
abstract class AbstractFederationMap extends AbstractMap<String,String> {

    /**
     * Returns the map holding the entries behind this map.
     */
    abstract Map<String,String> getBackingMap(); 

    /**
     * Abstract method, which puts a key-value pair in the specific implementation.
     * This method has to be implemented in the specific file map.
     * @param key Key for the {@link Map} where the file is stored at.
     * @param file The file the key should map on, or null to remove the key.
     * @return the previous file of the key, or null if there was none.
     */
    abstract String putValue(String key, String file);
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#containsKey(java.lang.Object)
     */
    @Override
    public final boolean containsKey(Object key) {
        return getBackingMap().containsKey(key);
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#get(java.lang.Object)
     */
    @Override
    public final String get(Object key) {
        return getBackingMap().get(key);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public final String put(String key, String value) {
        return putValue(key, value);
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#remove(java.lang.Object)
     */
    @Override
    public final String remove(Object key) {
        // Removal is a put of null; the cast means a key that is not a String fails with
        // ClassCastException instead of returning null.
        return putValue((String)key, null);
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractMap#entrySet()
     */
    @Override
    public final Set<Entry<String,String>> entrySet() {
        // A new view is built on each call; it keeps no state of its own and always reads the
        // current backing map.
        return new EntrySetView();
    }

    /**
     * {@link Set} view of an {@link AbstractFederationMap}.
     */
    private final class EntrySetView extends AbstractSet<Entry<String,String>> {
        /* (non-Javadoc)
         * @see java.lang.Iterable#iterator()
         */
        @Override
        public Iterator<Entry<String,String>> iterator() {
            return new EntryIterator();
        }

        /* (non-Javadoc)
         * @see java.util.AbstractSet#size()
         */
        @Override
        public int size() {
            return getBackingMap().size();
        }

        /* (non-Javadoc)
         * @see java.util.AbstractCollection#add(java.lang.Object)
         */
        @Override
        public boolean add(Entry<String,String> entry) {
            final String newValue = entry.getValue();
            final String oldValue = put(entry.getKey(), newValue);
            // Reports a change only when the stored value really differs: old "a.fed" and new
            // "a.fed" give false, while old null and new "b.fed" give true.
            return (oldValue == null) ? (newValue != null) : !oldValue.equals(newValue);
        }
    }

    /**
     * {@link java.util.Iterator} of the {@link EntrySetView} object. 
     */
    private final class EntryIterator implements Iterator<Entry<String,String>> {
        private final Iterator<Entry<String, String>> iterator;
        /**
         * Key of the entry last returned by next; it is cleared after a removal, so a second
         * remove without a new next throws IllegalStateException.
         */
        private String lastKey;
        
        /**
         * Returns an iterator over the {@link java.util.Map.Entry}s in this object.
         */
        EntryIterator() {
            final Map<String,String> map = getBackingMap();
            // The iterator is taken once here, so it walks whatever map getBackingMap returned
            // when the iteration began.
            this.iterator = map.entrySet().iterator();
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        @Override
        public Entry<String,String> next() {
            final Entry<String, String> entry = this.iterator.next();
            this.lastKey = entry.getKey();
            return entry;
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            if(this.lastKey == null) {
                throw new IllegalStateException();
            }
            // Removes through the outer map so the change is written by putValue rather than only
            // to the map being iterated.
            final String lastfile = AbstractFederationMap.this.remove(this.lastKey);
            this.lastKey = null;
            if(lastfile == null) {
                // A null previous value means the key had already gone from the store since next
                // returned it, which is reported as concurrent modification.
                throw new ConcurrentModificationException();
            }
        }
    }
}
