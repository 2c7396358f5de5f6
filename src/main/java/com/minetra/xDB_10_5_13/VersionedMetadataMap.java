/*
 * Presents two metadata maps as one string map: one map is kept on the owning library child and
 * the other on a version root. Reads consult the versioned part first and fall back to the
 * unversioned part. Writes go to one part chosen by the versionable flag, and removal clears the
 * key from both. Iteration lists unversioned entries, then versioned ones. When modification is
 * allowed, the entry-set iterator and its entries switch on the owner's modification guard around
 * each change and restore it afterwards.
 */
package com.minetra.xDB_10_5_13;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomVersionRoot;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VersionedMetadataMap extends AbstractMap<String, String> implements MinetraMetadataMapIf {

    private final MinetraMetadataMapIf unversionedMetadata;
    private final MinetraMetadataMapIf versionedMetadata;
    private final DomLibraryChild ownerChild;
    /**
     * Decides which part put writes to; true sends keys to the versioned part, guarded against
     * clashing with unversioned keys.
     */
    private final boolean versionable;
    /**
     * Passed to the versioned part, and in entrySet it turns on the guard wrapper around iterator
     * changes.
     */
    private final boolean allowModification;

    public VersionedMetadataMap(final DomLibraryChild ownerChild, final DomVersionRoot versionRoot, final boolean versionable, final boolean allowModification) {
        this.ownerChild = ownerChild;
        this.versionable = versionable;
        this.allowModification = allowModification;
        unversionedMetadata = new NodeMetadataMap(ownerChild, versionable);
        versionedMetadata = new VersionNodeMetadataMap(versionRoot, versionable, allowModification);
    }

    @Override
    public Iterator<MinetraMetadataEntryIf> iterator() {
        // Unversioned entries come first, so a key stored in both parts would be yielded twice.
        return Iterators.concat(unversionedMetadata.iterator(), versionedMetadata.iterator());
    }

    @Override
    public MinetraLibraryChildIf getOwnerLibraryChild() {
        return ownerChild;
    }

    @Override
    public boolean isVersionable() {
        return versionable;
    }

    @Override
    public boolean isVersionableKey(final String key) {
        return versionedMetadata.isVersionableKey(key);
    }

    @Override
    public MinetraMetadataEntryIf getEntry(final String key) {
        // As with get, the versioned entry takes precedence when both parts hold the key.
        MinetraMetadataEntryIf entry = versionedMetadata.getEntry(key);
        if (entry == null) {
            entry = unversionedMetadata.getEntry(key);
        }
        return entry;
    }

    @Override
    public void putAllVersionable(final MinetraMetadataMapIf source) {
        // Each entry is routed by its own versionable flag, not this map's, and without the clash
        // check that put applies.
        for (final String key : source.keySet()) {
            final MinetraMetadataEntryIf entry = source.getEntry(key);
            if (entry.isVersionable()) {
                versionedMetadata.put(entry.getKey(), entry.getValue());
            } else {
                unversionedMetadata.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public boolean containsKey(final Object key) {
        return versionedMetadata.containsKey(key) || unversionedMetadata.containsKey(key);
    }

    @Override
    public String get(final Object key) {
        String value;
        // A null from the versioned part counts as absent, so the unversioned value is returned
        // instead.
        return (value = versionedMetadata.get(key)) == null ? unversionedMetadata.get(key) : value;
    }

    @Override
    public String put(final String key, final String value) {
        if (versionable) {
            // a key may not live in both the versioned and the unversioned part
            if (!unversionedMetadata.containsKey(key)) {
                return versionedMetadata.put(key, value);
            } else {
                throw new MinetraException(100, "cannot store versioned key '" + key + "' in metadata because it already exists as unversioned metadata");
            }
        } else {
            // A non-versionable map writes directly to the unversioned part and does not check the
            // versioned part.
            return unversionedMetadata.put(key, value);
        }
    }

    @Override
    public String remove(final Object key) {
        // Both parts are always asked to remove the key; when both held it, the unversioned value
        // is the one returned.
        String remove1 = unversionedMetadata.remove(key);
        String remove2 = versionedMetadata.remove(key);
        return remove1 == null ? remove2 : remove1;
    }

    @Override
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        return new AbstractSet<Entry<String, String>>() {
            @Override
            public Iterator<Entry<String, String>> iterator() {
                // A fresh concatenated iterator is built on each call over the current contents of
                // both parts.
                final Iterator<Entry<String, String>> it = Iterators.concat(unversionedMetadata.entrySet().iterator(), versionedMetadata.entrySet().iterator());
                if (allowModification) {
                    return guardModifications(it);
                } else {
                    return it;
                }
            }

            // Wraps the iterator so that changes through it are temporarily allowed on the owner's version
            private Iterator<Entry<String, String>> guardModifications(final Iterator<Entry<String, String>> it) {
                // Each entry is wrapped so that a setValue call made through the iterator also
                // runs with the guard lifted.
                final Iterator<Entry<String, String>> transformed = Iterators.transform(it, new Function<Entry<String, String>, Entry<String, String>>() {
                    @Override
                    public Entry<String, String> apply(final Entry<String, String> from) {
                        return new Entry<String, String>() {
                            @Override
                            public String getKey() {
                                return from.getKey();
                            }

                            @Override
                            public String getValue() {
                                return from.getValue();
                            }

                            @Override
                            public String setValue(final String value) {
                                // The guard is enabled only if it was off, and switched back off
                                // only in that case, so an already-enabled guard stays enabled.
                                final ModificationGuard version = ownerChild.getModificationGuard();
                                final boolean modAllowed = version.isModificationAllowed();
                                if (!modAllowed) {
                                    version.setModificationAllowed(true);
                                }
                                final String result = from.setValue(value);
                                if (!modAllowed) {
                                    version.setModificationAllowed(false);
                                }
                                return result;
                            }
                        };
                    }
                });
                return new Iterator<Map.Entry<String, String>>() {
                    @Override
                    public boolean hasNext() {
                        return transformed.hasNext();
                    }

                    @Override
                    public Map.Entry<String, String> next() {
                        return transformed.next();
                    }

                    @Override
                    public void remove() {
                        // Removal through the iterator follows the same pattern: lift the guard if
                        // it was off, remove, then restore it.
                        final ModificationGuard version = ownerChild.getModificationGuard();
                        final boolean modAllowed = version.isModificationAllowed();
                        if (!modAllowed) {
                            version.setModificationAllowed(true);
                        }
                        transformed.remove();
                        if (!modAllowed) {
                            version.setModificationAllowed(false);
                        }
                    }
                };
            }

            @Override
            public int size() {
                // The size is the sum of both parts' entry-set sizes; for example, 3 unversioned
                // and 2 versioned entries give 5.
                return unversionedMetadata.entrySet().size() + versionedMetadata.entrySet().size();
            }

            @Override
            public void clear() {
                // AbstractSet.clear removes entries through this set's iterator, and the guard is
                // lifted here even when allowModification is false.
                final ModificationGuard version = ownerChild.getModificationGuard();
                final boolean modAllowed = version.isModificationAllowed();
                if (!modAllowed) {
                    version.setModificationAllowed(true);
                }
                super.clear();
                if (!modAllowed) {
                    version.setModificationAllowed(false);
                }
            }
        };
    }
}
