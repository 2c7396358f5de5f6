/*
 * Presents the metadata of one version of a library child as a mutable String map. The head
 * version reads and writes the library child's own metadata. An older version's map is rebuilt
 * from the head metadata by applying, one version at a time going backwards, the edit list each
 * version stores, and the results are kept in a per-session MetadataCache. Writes to an older
 * version rewrite the edit lists on that version and on its successor so the chain stays
 * consistent. The static entry points first resolve the session's cache, and rebase and
 * discardVersion drop cached maps that a change to the chain has made stale.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.FluentMap;
import com.minetra.core.util.PersistentTreeMap;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The metadata map of a version.
 * </p>
 * <p>
 * When the {@code nextVersion} field is null (i.e. this version is the head of the library
 * child) then the operations are performed directly on the metadata of the library
 * child. Otherwise the metadata is computed from the head metadata by applying the edits
 * stored in the versions, and cached per session.
 * </p>
 */
final class VersionMetadata extends AbstractMap<String, String> {

    /**
     * One MetadataCache per session, created on first use by cacheFor, so every cached map and
     * VersionMetadata instance belongs to a single session.
     */
    private static final SessionLocal<MetadataCache> SESSION_CACHE = SessionLocal.newSessionLocal();

    private final MetadataCache cache;
    private final DomBasicLibraryChild headLibraryChild;
    /**
     * Successor of thisVersion, or null when thisVersion is the head. It is not final because
     * MetadataCache.relink and discard reassign it when the chain changes, which switches this map
     * between reading the head metadata directly and reading the cached reconstruction.
     */
    private NumericFilter nextVersion;
    private final NumericFilter thisVersion;
    /**
     * Predecessor within the same library, or null for the oldest version; when null, update
     * records no edit on thisVersion.
     */
    private final PiNameUtil prevVersion;

    private VersionMetadata(MetadataCache cache, DomBasicLibraryChild headLibraryChild, NumericFilter nextVersion, NumericFilter thisVersion, PiNameUtil prevVersion) {
        this.cache = cache;
        this.headLibraryChild = headLibraryChild;
        this.nextVersion = nextVersion;
        this.thisVersion = thisVersion;
        this.prevVersion = prevVersion;
    }

    /**
     * Static method to create and return the metadata for a version.
     */
    static Map<String, String> metadataOf(NumericFilter version) {
        // Within one session, repeated calls for the same version return the same instance,
        // because metadataFor stores every instance it creates.
        Session session = version.getSession();
        MetadataCache cache = cacheFor(session);
        return cache.metadataFor(version);
    }

    /**
     * Static method to link the metadata of {@code oldVersion} to its new successor
     * {@code newVersion}.
     */
    static void rebase(PiNameUtil oldVersion, NumericFilter newVersion) {
        Session session = oldVersion.getSession();
        MetadataCache cache = cacheFor(session);
        cache.relink(oldVersion, newVersion);
    }

    /**
     * Static method called when a version is destroyed.
     */
    static void discardVersion(PiNameUtil version) {
        Session session = version.getSession();
        MetadataCache cache = cacheFor(session);
        cache.discard(version);
    }

    /**
     * Static method called to record metadata changes in the cached metadata of the
     * preceding versions. When {@code add} is true, entry {@code key:value} is added
     * otherwise it is removed.
     */
    static void recordChange(PiNameUtil version, String key, String value, boolean add) {
        Session session = version.getSession();
        MetadataCache cache = cacheFor(session);
        cache.propagate(version, key, value, add);
    }

    /**
     * Creates and registers the cache the first time a session needs one.
     */
    private static MetadataCache cacheFor(Session session) {
        MetadataCache cache = SESSION_CACHE.getValue(session);
        if (cache == null) {
            cache = new MetadataCache();
            SESSION_CACHE.setValue(session, cache);
        }
        return cache;
    }

    /**
     * Returns the number of key-value mappings in this map.
     */
    @Override
    public int size() {
        return currentMetadata().size();
    }

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified key.
     */
    @Override
    public boolean containsKey(Object key) {
        return currentMetadata().containsKey(key);
    }

    /**
     * Returns the value to which the specified key is mapped, or {@code null} if this map
     * contains no mapping for the key.
     */
    @Override
    public String get(Object key) {
        return currentMetadata().get(key);
    }

    /**
     * Associates the specified value with the specified key in this map. If the map
     * previously contained a mapping for the key, the old value is replaced.
     */
    @Override
    public String put(String key, String value) {
        return update(key, value, true);
    }

    /**
     * Removes the mapping for a key from this map if it is present.
     */
    @Override
    public String remove(Object o) {
        // Keys that are not Strings are answered with null and leave the map unchanged.
        if (!(o instanceof String)) {
            return null;
        }
        String key = (String) o;
        return update(key, null, false);
    }

    /**
     * Returns a set view of the mappings contained in this map.
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return new EntrySet();
    }

    /**
     * The head reads the library child's metadata live; any other version goes through the cache,
     * which may rebuild its map on first access.
     */
    private Map<String, String> currentMetadata() {
        if (nextVersion == null) {
            return headMetadata();
        }
        return cache.metadataAt(thisVersion);
    }

    private Map<String, String> headMetadata() {
        return headLibraryChild.getMetadata();
    }

    //
    // modification methods
    // The change is recorded as an edit on this version (relative to the previous
    // version) and on the next version; an edit is removed when the value equals the
    // value of the version it is relative to.
    //
    private String update(String key, String value, boolean add) {
        if (prevVersion != null) {
            Map<String, String> prevMetadata = cache.metadataAt(prevVersion);
            String prevValue = prevMetadata.get(key);
            boolean prevContains = prevValue != null || prevMetadata.containsKey(key);
            // Checks whether the new state equals the predecessor's, in which case no edit is
            // needed. A put of null (value null, add true) matches only a key that is present and
            // maps to null. A removal (value null, add false) matches only an absent key.
            if (value == null ? prevValue == null && prevContains == add : value.equals(prevValue)) {
                removeEdit(thisVersion, key);
            } else {
                // Stores the predecessor's value and flags it deleted when the predecessor lacks
                // the key, so replaying this edit restores the predecessor's state.
                setEdit(thisVersion, key, prevValue, !prevContains);
            }
        }
        String oldValue;
        if (nextVersion == null) {
            // allows the head metadata to be modified directly
            thisVersion.setUpdatingMetadata(true);
            if (add) {
                oldValue = headMetadata().put(key, value);
            } else {
                oldValue = headMetadata().remove(key);
            }
            // The flag is cleared right after the single put or remove, so only this one write
            // runs in that mode.
            thisVersion.setUpdatingMetadata(false);
        } else {
            // Stores a new cached map for thisVersion and returns the key's value from before the
            // change.
            oldValue = cache.updateAt(thisVersion, key, value, add);
            Map<String, String> nextMetadata;
            // When the successor is the head, its metadata lives on the library child, not in the
            // cache.
            if (nextVersion.equals(headLibraryChild.getVersion())) {
                nextMetadata = headMetadata();
            } else {
                nextMetadata = cache.metadataAt(nextVersion);
            }
            String nextValue = nextMetadata.get(key);
            boolean nextContains = nextValue != null || nextMetadata.containsKey(key);
            if (value == null ? nextValue == null && nextContains == add : value.equals(nextValue)) {
                removeEdit(nextVersion, key);
            } else {
                // The successor's edit must now produce the value just written, or a deletion when
                // this call was a removal.
                setEdit(nextVersion, key, value, !add);
            }
        }
        return oldValue;
    }

    /**
     * Keeps at most one edit per key. An existing edit for the key is overwritten in place;
     * otherwise a new edit is pushed onto the front of the version's list.
     */
    private void setEdit(NumericFilter version, String key, String value, boolean del) {
        NodeSetResult firstEdit = version.getFirstMetadataEdit();
        for (NodeSetResult edit = firstEdit; edit != null; edit = edit.getNextEdit()) {
            if (key.equals(edit.getKeyString())) {
                edit.setValueString(value);
                edit.setDeleted(del);
                return;
            }
        }
        NodeSetResult newEdit = NodeSetResult.create(headLibraryChild, key, value, del, firstEdit);
        version.setFirstMetadataEdit(newEdit);
    }

    /**
     * Unlinks the edit for key from the singly linked list, updating either the version's
     * first-edit pointer or the link of the edit before it, then deletes the edit's persistent
     * object. An absent key leaves the list unchanged.
     */
    private void removeEdit(NumericFilter version, String key) {
        NodeSetResult prev = null;
        NodeSetResult edit = version.getFirstMetadataEdit();
        while (edit != null) {
            NodeSetResult next = edit.getNextEdit();
            if (key.equals(edit.getKeyString())) {
                if (prev == null) {
                    version.setFirstMetadataEdit(next);
                } else {
                    prev.setNextEdit(next);
                }
                edit.deletePersistentObject();
                return;
            }
            prev = edit;
            edit = next;
        }
    }

    //
    // Private support classes.
    //

    /**
     * This helper class implements the Set as view to the Map.
     */
    private final class EntrySet extends AbstractSet<Map.Entry<String, String>> {

        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return VersionMetadata.this.size();
        }

        @Override
        public boolean contains(Object o) {
            // An entry is contained only when its key is present and its value equals the map's
            // value; a null value matches only a null mapping.
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> entry = (Map.Entry) o;
                Object key = entry.getKey();
                if (containsKey(key)) {
                    Object value = entry.getValue();
                    String valueString = VersionMetadata.this.get(key);
                    return value == null ? valueString == null : value.equals(valueString);
                }
            }
            return false;
        }

        @Override
        public boolean add(Map.Entry<String, String> entry) {
            // Returns true unless the key was already present with an equal value, so the result
            // reports whether the map changed.
            String key = entry.getKey();
            String newValue = entry.getValue();
            boolean oldContains = containsKey(key);
            String oldValue = put(key, newValue);
            boolean equals = (oldContains && (newValue == null ? oldValue == null : newValue.equals(oldValue)));
            return !equals;
        }

        @Override
        public boolean remove(Object o) {
            // Removes the mapping only when both the key and the value match.
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> entry = (Map.Entry) o;
                Object key = entry.getKey();
                if (containsKey(key)) {
                    Object value = entry.getValue();
                    String valueString = VersionMetadata.this.get(key);
                    if (value == null ? valueString == null : value.equals(valueString)) {
                        VersionMetadata.this.remove(key);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private final class EntryIterator implements Iterator<Map.Entry<String, String>> {

        private final Iterator<Map.Entry<String, String>> iterator;
        private String lastKey;

        private EntryIterator() {
            iterator = snapshotMetadata().entrySet().iterator();
        }

        /**
         * For the head, a HashMap copy is iterated. Removing through this iterator writes to the
         * head metadata directly, which would otherwise change the very map being iterated.
         */
        private Map<String, String> snapshotMetadata() {
            if (nextVersion == null) {
                return new HashMap<String, String>(headMetadata());
            }
            return currentMetadata();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Map.Entry<String, String> next() {
            Map.Entry<String, String> entry = iterator.next();
            lastKey = entry.getKey();
            return new EntryView(entry);
        }

        public void remove() {
            // remove is allowed once per call to next; lastKey is reset afterwards, so a second
            // remove in a row throws.
            if (lastKey == null) {
                throw new IllegalStateException();
            }
            VersionMetadata.this.remove(lastKey);
            lastKey = null;
        }
    }

    private final class EntryView implements Map.Entry<String, String> {

        private final Map.Entry<String, String> entry;

        private EntryView(Map.Entry<String, String> entry) {
            this.entry = entry;
        }

        public String getKey() {
            return entry.getKey();
        }

        public String getValue() {
            return entry.getValue();
        }

        /**
         * Writes through to the version via update and returns the previous value.
         */
        public String setValue(String value) {
            return update(entry.getKey(), value, true);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> that = (Map.Entry) obj;
            Object thatValue = that.getValue();
            String value;
            return getKey().equals(that.getKey()) &&
                    ((value = getValue()) == null ? thatValue == null : value.equals(thatValue));
        }

        /**
         * Key hash XOR value hash, using 0 for a null value, as Map.Entry specifies, so equal
         * entries from any implementation hash alike.
         */
        @Override
        public int hashCode() {
            String value = getValue();
            return getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
        }
    }

    /**
     * For one session, holds the VersionMetadata instance of each version and the reconstructed
     * metadata map of each non-head version. A missing map means it has not been built yet or has
     * been invalidated.
     */
    private static final class MetadataCache {

        private final Map<PiNameUtil, VersionMetadata> metadataByVersion =
                new HashMap<PiNameUtil, VersionMetadata>();
        private final Map<PiNameUtil, FluentMap<String, String>> mapByVersion =
                new HashMap<PiNameUtil, FluentMap<String, String>>();

        private Map<String, String> metadataFor(NumericFilter version) {
            VersionMetadata versionMetadata = metadataByVersion.get(version);
            if (versionMetadata == null) {
                versionMetadata = createMetadata(version);
                metadataByVersion.put(version, versionMetadata);
            }
            return versionMetadata;
        }

        /**
         * Points the old version's map at its new successor. It then walks back through the
         * predecessors, dropping cached maps until it reaches one that is not cached, because
         * those maps were derived through the chain that has just changed. The do-while steps back
         * before its first removal, since the old version itself has no cached map.
         */
        private void relink(PiNameUtil oldVersion, NumericFilter newVersion) {
            VersionMetadata versionMetadata = metadataByVersion.get(oldVersion);
            if (versionMetadata != null) {
                versionMetadata.nextVersion = newVersion;
            }
            assert !mapByVersion.containsKey(oldVersion);
            do {
                oldVersion = oldVersion.getPreviousInSameLibrary();
            } while (mapByVersion.remove(oldVersion) != null);
        }

        /**
         * Once the version is gone, its predecessor has no successor. Its nextVersion is therefore
         * cleared, so it reads the head metadata directly, and its cached reconstruction is
         * dropped.
         */
        private void discard(PiNameUtil version) {
            metadataByVersion.remove(version);
            assert !mapByVersion.containsKey(version);
            PiNameUtil prevVersion = version.getPreviousInSameLibrary();
            if (prevVersion != null) {
                VersionMetadata versionMetadata = metadataByVersion.get(prevVersion);
                if (versionMetadata != null) {
                    versionMetadata.nextVersion = null;
                }
                mapByVersion.remove(prevVersion);
            }
        }

        /**
         * Finds the successor by walking back from the head with getPreviousVersion until it
         * reaches the version whose predecessor is thisVersion. If the walk runs off the start of
         * the chain, thisVersion is not on the head's chain and MinetraException 104 is thrown.
         */
        private VersionMetadata createMetadata(NumericFilter thisVersion) {
            DomBasicLibraryChild headLibraryChild = thisVersion.getOwnerChild();
            NumericFilter headVersion = (NumericFilter) headLibraryChild.getVersion();
            NumericFilter nextVersion;
            if (!thisVersion.equals(headVersion)) {
                for (nextVersion = headVersion; nextVersion != null; nextVersion =
                                (NumericFilter) nextVersion.getPreviousVersion()) {
                    NumericFilter prev = (NumericFilter) nextVersion.getPreviousVersion();
                    if (thisVersion.equals(prev)) {
                        break;
                    }
                }
                if (nextVersion == null) {
                    throw new MinetraException(104, thisVersion.getClass().getName());
                }
            } else {
                nextVersion = null; // This is the head version
            }
            PiNameUtil prevVersion = thisVersion.getPreviousInSameLibrary();
            return new VersionMetadata(this, headLibraryChild, nextVersion,
                    thisVersion, prevVersion);
        }

        /**
         * Returns the cached map, building it through computeMetadata on a miss; it is not meant
         * for the head, which computeMetadata asserts against.
         */
        private FluentMap<String, String> metadataAt(PiNameUtil version) {
            FluentMap<String, String> metadata = mapByVersion.get(version);
            if (metadata == null) {
                computeMetadata(version);
                metadata = mapByVersion.get(version);
            }
            return metadata;
        }

        /**
         * Builds the map of version by walking back from the head. The version just before the
         * head is seeded from a copy of the head metadata with the head's edits applied. The walk
         * then passes over versions that are already cached. At the first uncached predecessor, it
         * applies each version's edits to its successor's map and stores every result down to the
         * target, so later requests for any of those versions hit the cache.
         */
        private void computeMetadata(PiNameUtil version) {
            DomBasicLibraryChild headLibraryChild = version.getOwnerChild();
            NumericFilter headVersion = (NumericFilter) headLibraryChild.getVersion();
            assert !version.equals(headVersion);
            // Despite its name, this is the head's predecessor, whose metadata comes from applying
            // the head's edits.
            NumericFilter nextVersion = (NumericFilter) headVersion.getPreviousInSameLibrary();
            FluentMap<String, String> metadata = mapByVersion.get(nextVersion);
            if (metadata == null) {
                Map<String, String> headMetadata = headLibraryChild.getMetadata();
                Map<String, String> headAsPlainMap = new HashMap<String, String>(headMetadata);
                NodeSetResult nsr = headVersion.getFirstMetadataEdit();
                NumericFilter.applyEdits(nsr, headAsPlainMap);
                metadata = PersistentTreeMap.copyOf(headAsPlainMap);
                mapByVersion.put(nextVersion, metadata);
            }
            while (!version.equals(nextVersion)) {
                NumericFilter prevVersion = (NumericFilter) nextVersion.getPreviousInSameLibrary();
                if (!mapByVersion.containsKey(prevVersion)) {
                    metadata = mapByVersion.get(nextVersion);
                    while (true) {
                        metadata = applyEdits(nextVersion, metadata);
                        FluentMap<String, String> oldMetadata = mapByVersion.put(prevVersion, metadata);
                        // The assertion expects every version below the first uncached one to be
                        // uncached as well.
                        assert oldMetadata == null;
                        if (version.equals(prevVersion)) {
                            return;
                        }
                        nextVersion = prevVersion;
                        prevVersion = (NumericFilter) nextVersion.getPreviousInSameLibrary();
                    }
                }
                nextVersion = prevVersion;
            }
        }

        /**
         * Deleted edits remove their key and all other edits set key to value, turning a version's
         * map into its predecessor's map.
         */
        private static FluentMap<String, String> applyEdits(NumericFilter nextVersion, FluentMap<String, String> metadata) {
            for (NodeSetResult edits = nextVersion.getFirstMetadataEdit(); edits != null; edits = edits.getNextEdit()) {
                if (edits.isDeleted()) {
                    metadata = metadata.without(edits.getKeyString());
                } else {
                    metadata = metadata.with(edits.getKeyString(), edits.getValueString());
                }
            }
            return metadata;
        }

        private String updateAt(PiNameUtil version, String key, String value, boolean add) {
            FluentMap<String, String> metadata = metadataAt(version);
            FluentMap<String, String> newMetadata = applyChange(metadata, key, value, add);
            mapByVersion.put(version, newMetadata);
            // Reads the key from the map fetched before the change was applied.
            return metadata.get(key);
        }

        /**
         * Applies the change to each cached predecessor map in turn. It stops at the first
         * predecessor that has no cached map, or at the start of the library's versions.
         */
        private void propagate(PiNameUtil version, String key, String value, boolean add) {
            while (true) {
                version = version.getPreviousInSameLibrary();
                if (version == null) {
                    break;
                }
                FluentMap<String, String> metadata = mapByVersion.get(version);
                if (metadata == null) {
                    break;
                }
                FluentMap<String, String> newMetadata = applyChange(metadata, key, value, add);
                mapByVersion.put(version, newMetadata);
            }
        }

        private FluentMap<String, String> applyChange(FluentMap<String, String> metadata, String key, String value, boolean add) {
            if (add) {
                return metadata.with(key, value);
            } else {
                return metadata.without(key);
            }
        }
    }
}
