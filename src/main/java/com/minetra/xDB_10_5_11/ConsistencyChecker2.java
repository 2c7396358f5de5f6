/*
 * A String-to-String map over an owner's metadata that fetches its PersistentHashMap from the
 * subclass on each call, so absent storage reads as absent keys and only put and putAllVersionable
 * create it. Reads go straight to the PersistentHashMap, while writes go through putValue and
 * removeKey with the owner node passed along. Entry views come from createEntrySet, an anonymous
 * Connection2 that calls back into this object's getMetadata and createMetadata. The map's
 * versionable flag and getVersionId (0 unless a subclass overrides it) go with each put.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.util.IteratorView;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;

public abstract class ConsistencyChecker2 extends AbstractMap<String, String> implements MinetraMetadataMapIf
{
    private final DomBasicLibraryChild owner;

    /**
     * Default versionability for put and for keys that have no entry yet; existing entries keep
     * their own flag.
     */
    private final boolean versionable;

    ConsistencyChecker2(DomBasicLibraryChild owner, boolean versionable) {
        this.owner = owner;
        this.versionable = versionable;
    }

    protected abstract PersistentHashMap getMetadata();

       @Override
       public MinetraLibraryChildIf getOwnerLibraryChild() {
           return owner;
       }

       @Override
       public boolean isVersionable() {
           return versionable;
       }

       @Override
       public boolean isVersionableKey(String key)
       {
          MinetraMetadataEntryIf entry = findEntry(key);

          // new entries get the versionable of the owning map
          if (entry == null)
             return isVersionable();

          // existing entries may or may not be unversionable
          return entry.isVersionable();
       }

    /**
     * Returns null when either the metadata map or the key is absent; isVersionableKey and
     * getEntry both depend on that null.
     */
    public CompressedTextFactory findEntry(String key)
    {
        PersistentHashMap md = getMetadata();
        if (md==null)
            return null;
        return md.getEntry(key);
    }

    @Override
    public void putAllVersionable(MinetraMetadataMapIf source)
       {
          // empty source collection?
          Iterator<MinetraMetadataEntryIf> sourceEntries = source.iterator();
          // Returning before getMetadata means an empty source never creates a metadata map on
          // this owner.
          if (!sourceEntries.hasNext())
             return;

          // get or create this collection's metadata
          PersistentHashMap targetmd = getMetadata();
          if (targetmd == null)
             targetmd = createMetadata();
          do
          {
             MinetraMetadataEntryIf entry = sourceEntries.next();
             // Unlike put, each copied entry keeps the source entry's own versionable flag, while
             // the version id is this map's.
             targetmd.putValue(entry.getKey(), entry.getValue(), owner, entry.isVersionable(), getVersionId());
          }
          while (sourceEntries.hasNext());
       }

    protected abstract PersistentHashMap createMetadata();

    @Override
    public Iterator<MinetraMetadataEntryIf> iterator() {
        PersistentHashMap md = getMetadata();
        MetadataIterator iterator;
        {
            iterator = new MetadataIterator(md);
        }
        return IteratorView.wrap(iterator);
    }

    @Override
    public boolean containsKey(Object key) {
        if ( key instanceof String) {
            PersistentHashMap md = getMetadata();
            if (md != null)
                return md.containsKey((String)key);
        }
        return false;
    }

    @Override
    public String get(Object key) {
        if ( key instanceof String) {
            PersistentHashMap md = getMetadata();
            if (md != null)
                return md.get((String)key);
        }
        return null;
    }

    @Override
    public String put(String key, String value) {
        PersistentHashMap md = getMetadata();
        if (md==null)
            md = createMetadata();
        // The result of putValue is returned as the previous value, as Map.put requires.
        return md.putValue(key, value, owner, versionable, getVersionId());
    }

    @Override
    public String remove(Object key) {
        if ( key instanceof String) {
            PersistentHashMap md = getMetadata();
            if (md != null)
                return md.removeKey((String)key, owner);
        }
        return null;
    }

    public Connection2 createEntrySet()
    {
        // versionable and getVersionId are read once here, so the entry set keeps the values
        // current when it was created.
        return new Connection2(versionable, getVersionId()) {
            @Override
            protected PersistentHashMap getMetadata() {
                return ConsistencyChecker2.this.getMetadata();
            }

            @Override
            protected PersistentHashMap createMetadata() {
                return ConsistencyChecker2.this.createMetadata();
            }
        };

    }

    /**
     * Subclasses override this; RootMetadataMap returns its root's version number.
     */
    protected int getVersionId() {
        return 0;
    }

    @Override
    public Set entrySet() {
        // Each call builds a new view that holds no entries itself and reads the current metadata
        // map.
        return createEntrySet();
    }

    @Override
    public MinetraMetadataEntryIf getEntry(String key)
    {
        return findEntry(key);
    }
}
