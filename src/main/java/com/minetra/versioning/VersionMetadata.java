/*
 * Presents the metadata of one version as a String-to-String map, keeping the head version's
 * metadata in its head library child and rebuilding each older version's metadata on demand. Each
 * version on a branch carries a linked list of MetadataEdit records that turn that version's
 * metadata into its predecessor's. An older version is therefore reached by starting at the head
 * and applying edits step by step backward. A per-session VMCache holds one map view per version
 * and the computed immutable metadata of non-head versions. The static entry points route
 * check-in, deletion and non-versionable updates to that cache, and writes through a view rewrite
 * the edits on both this version and the next one so the chain still reproduces every neighbour.
 */
package com.minetra.versioning;

import com.minetra.core.util.ImmutableMap;
import com.minetra.core.util.ImmutableTreeMap;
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
 * This class acts as a basic implementation of the Map<String,String> for Versions. It is not an actual
 * persistent java map, but instead implements some of the necessary methods, in
 * particular put, get, ... etc to manage the metadata 
 *
 * 1) The metadata of the head version is stored in the head library child. The metadata of older
 * versions is stored as edit lists (MetadataEdit) on the versions along the branch.
 *
 * 2) When the metadata for an older version is asked for, it is computed from the head metadata by
 * applying the edits of the versions along the branch. These computations are done lazily and cached
 * per session.
 */
final class VersionMetadata extends AbstractMap<String, String> {
  /** Per-session cache of version metadata. */
  private static final SessionLocal<VMCache> VM_CACHE = SessionLocal.newSessionLocal();
  /**
   * Session cache shared with every other view created in the same session; it holds the computed
   * metadata of non-head versions.
   */
  private final VMCache cache;
  /**
   * Library child holding the head version's live metadata; writes to the head go straight into
   * its map.
   */
  private final DomBasicLibraryChild headLC;
  /**
   * This is the version following this version in the CheckIn path (ie if this version is Head,
   * next version is null). This value may be updated if a version is checked in.
   */
  private Version nextVersion;
  //current version
  private final Version thisVersion;
  /**
   * This is the previous version in a branch. This value never gets modified.
   */
  private final Version prevVersion;
  
  private VersionMetadata(VMCache cache, DomBasicLibraryChild headLC, Version nextVersion,
                          Version thisVersion, Version prevVersion) {
    this.cache = cache;
    this.headLC = headLC;
    this.nextVersion = nextVersion;
    this.thisVersion = thisVersion;
    this.prevVersion = prevVersion;
  }
  
  /**
   * Returns the same view object for a version on every call within one session, since VMCache
   * keeps it in vmMap after first creation.
   */
  static Map<String,String> getVersionMetadata(Version version) {
    Session session = version.getSession();
    VMCache cache = getVMCache(session);
    return cache.getVersionMetadata(version);
  }
  
  /**
   * Called when newVersion is checked in after oldVersion; the cache points oldVersion's view at
   * newVersion and drops snapshots derived from the previous head.
   */
  static void createNewVersion(Version oldVersion, Version newVersion) {
    Session session = oldVersion.getSession();
    VMCache cache = getVMCache(session);
    cache.createNewVersion(oldVersion, newVersion);
  }

  static void deleteVersion(Version version) {
    Session session = version.getSession();
    VMCache cache = getVMCache(session);
    cache.deleteVersion(version);
  }

  /**
   * Applies a change to the cached snapshots of the versions before version without touching any
   * edit list; add selects a put versus a removal.
   */
  static void updateNonVersionableMetadata(Version version, String key, String value, boolean add) {
    Session session = version.getSession();
    VMCache cache = getVMCache(session);
    cache.updateNonVersionableMetadata(version, key, value, add);
  }
  
  /**
   * Creates the cache lazily on first use in a session and stores it, so later calls in that
   * session reuse it.
   */
  private static VMCache getVMCache(Session session) {
    VMCache cache = VM_CACHE.get(session);
    if(cache == null) {
      cache = new VMCache();
      VM_CACHE.set(session, cache);
    }
    return cache;
  }
  
  public int size() {
    return getMetadataForThisVersion().size();
  }

  public boolean containsKey(Object key) {
    return getMetadataForThisVersion().containsKey(key);
  }

  public String get(Object key) {
    return getMetadataForThisVersion().get(key);
  }
  
  /**
   * A put always marks the key present, even when the value is null.
   */
  public String put(String key, String value) {
    return set(key, value, true);
  }
  
  /**
   * Non-String keys return null without changing anything; String keys become a removal, with a
   * null value and contains false.
   */
  public String remove(Object o) {
    if(!(o instanceof String)) {
      return null;
    }
    String key = (String) o;
    return set(key, null, false);
  }
  
  /**
   * Each call returns a fresh view backed by this map, whose reads and removals go through the
   * map's own methods.
   */
  public Set<Map.Entry<String,String>> entrySet() {
    return new VMEntrySet();
  }
  
  /**
   * A null nextVersion means this view is the head, whose metadata lives in the library child; any
   * other version reads an immutable snapshot from the cache.
   */
  private Map<String,String> getMetadataForThisVersion() {
    if(nextVersion == null) {
      return getHeadMetadata();
    } else {
      return cache.getMetadataForVersion(thisVersion);
    }
  }
  
  private Map<String,String> getHeadMetadata() {
    return headLC.getMetadata();
  }
  
  /**
   * contains separates put (true) from remove (false), so a key mapped to null stays distinct from
   * an absent key. Two edit lists are kept in step: this version's edits must rebuild
   * prevVersion's value from the new one, and nextVersion's edits must rebuild the new value from
   * the next version's metadata.
   */
  private String set(String key, String value, boolean contains) {
    // Example: prev has color=red and color=blue is put here, so this version gets an edit
    // restoring red; putting red instead removes that edit, since no step is needed.
    if(prevVersion != null) {
      Map<String,String> prevMetadata = cache.getMetadataForVersion(prevVersion);
      String prevValue = prevMetadata.get(key);
      boolean prevContains = (prevValue != null) ? true : prevMetadata.containsKey(key);
      // For a non-null value only equality matters; for null the key's presence in prev must also
      // match, so removing a key that prev holds as null still needs an edit.
      if(value == null ? prevValue == null && prevContains == contains : value.equals(prevValue)) {
        ensureNoEdit(thisVersion, key);
      } else {
        ensureEdit(thisVersion, key, prevValue, !prevContains);
      }
    }
    String oldValue;
    if(nextVersion == null) {
      // Modification is switched on just around the single put or remove into the head metadata
      // and switched off right after.
      thisVersion.setModificationAllowed(true);
      if(contains) {
        oldValue = getHeadMetadata().put(key, value);
      } else {
        oldValue = getHeadMetadata().remove(key);
      }
      thisVersion.setModificationAllowed(false);
    } else {
      // Replaces this version's cached snapshot and returns the value it held before.
      oldValue = cache.setMetadata(thisVersion, key, value, contains);
      Map<String,String> nextMetadata;
      // When the next version is the head, its metadata is the library child's map; otherwise its
      // cached snapshot is used for the comparison.
      if(nextVersion.equals(headLC.getMinetraVersion())) {
        nextMetadata = getHeadMetadata();
      } else {
        nextMetadata = cache.getMetadataForVersion(nextVersion);
      }
      String nextValue = nextMetadata.get(key);
      boolean nextContains = (nextValue != null) ? true : nextMetadata.containsKey(key);
      if(value == null ? nextValue == null && nextContains == contains : value.equals(nextValue)) {
        ensureNoEdit(nextVersion, key);
      } else {
        // The next version's edit now yields the new value, or a delete when this call removed the
        // key.
        ensureEdit(nextVersion, key, value, !contains);
      }
    }
    return oldValue;
  }

  /**
   * Keeps at most one edit per key on a version: an existing edit is overwritten in place,
   * otherwise a new one is created and placed at the front of the list.
   */
  private void ensureEdit(Version version, String key, String value, boolean isDelete) {
    MetadataEdit firstEdit = version.getMetadataEdits();
    for(MetadataEdit edit = firstEdit; edit != null; edit = edit.getNext()) {
      if(key.equals(edit.getKeyString())) {
        edit.setValueString(value);
        edit.setIsDelete(isDelete);
        return;
      }
    }
    MetadataEdit newEdit = MetadataEdit.createMetadataEdit(headLC, key, value, isDelete, firstEdit);
    version.setMetadataEdits(newEdit);
  }
  
  /**
   * Unlinks the key's edit by fixing either the list head or the previous node's link, then
   * deletes its persistent object; does nothing if the key has no edit.
   */
  private void ensureNoEdit(Version version, String key) {
    MetadataEdit prev = null;
    MetadataEdit edit = version.getMetadataEdits();
    while(edit != null) {
      MetadataEdit next = edit.getNext();
      if(key.equals(edit.getKeyString())) {
        if(prev == null) {
          version.setMetadataEdits(next);
        } else {
          prev.setNext(next);
        }
        edit.deletePersistentObject();
        return;
      }
      prev = edit;
      edit = next;
    }
  }
  
  /** Entry set view backed by this map. */
  private final class VMEntrySet extends AbstractSet<Map.Entry<String,String>> {
  
    @Override
    public Iterator<Map.Entry<String,String>> iterator() {
      return new VMEntrySetIterator();
    }

    @Override
    public int size() {
      return VersionMetadata.this.size();
    }
    
    /**
     * Matches only when the key is present and the values are equal, with null matching null, so a
     * key mapped to null differs from an absent key.
     */
    @Override
    public boolean contains(Object o) {
      if(o instanceof Map.Entry) {
        Map.Entry<?,?> entry = (Map.Entry) o;
        Object key = entry.getKey();
        if(VersionMetadata.this.containsKey(key)) {
          Object value = entry.getValue();
          String valueString = VersionMetadata.this.get(key);
          return value == null ? valueString == null : value.equals(valueString);
        }
      }
      return false;
    }

    /**
     * Returns false only when the key was already present with an equal value; any other put
     * counts as a change.
     */
    @Override
    public boolean add(Map.Entry<String,String> entry) {
      String key = entry.getKey();
      String newValue = entry.getValue();
      boolean oldContains = VersionMetadata.this.containsKey(key);
      String oldValue = VersionMetadata.this.put(key, newValue);
      boolean equals = oldContains && (newValue == null ? oldValue == null : newValue.equals(oldValue));
      return !equals;
    }
    
    /**
     * Removes the key only when the entry's value matches the current one, and returns true only
     * in that case.
     */
    @Override
    public boolean remove(Object o) {
      if(o instanceof Map.Entry) {
        Map.Entry<?,?> entry = (Map.Entry) o;
        Object key = entry.getKey();
        if(VersionMetadata.this.containsKey(key)) {
          Object value = entry.getValue();
          String valueString = VersionMetadata.this.get(key);
          if(value == null ? valueString == null : value.equals(valueString)) {
            VersionMetadata.this.remove(key);
            return true;
          }
        }
      }
      return false;
    }
  }
  
  /**
   * Iterator over the entries of this map. For the head version it iterates over a copy of the
   * head metadata, otherwise over the cached immutable metadata. Removals go through this map.
   */
  private final class VMEntrySetIterator implements Iterator<Map.Entry<String,String>> {
    
    private final Iterator<Map.Entry<String,String>> iterator;
    private String lastKeyReturned;

    private VMEntrySetIterator() {
      iterator = getWrappedMap().entrySet().iterator();
    }
    
    /**
     * For the head, the copy keeps iteration stable while remove() writes into the live head
     * metadata; other versions iterate an immutable snapshot, which set replaces rather than
     * changes.
     */
    private Map<String,String> getWrappedMap() {
      if(nextVersion == null) {
        return new HashMap<String,String>(getHeadMetadata());
      } else {
        return VersionMetadata.this.getMetadataForThisVersion();
      }
    }
    
    public boolean hasNext() {
      return iterator.hasNext();
    }
    
    public Map.Entry<String,String> next() {
      Map.Entry<String,String> entry = iterator.next();
      lastKeyReturned = entry.getKey();
      return new VMEntry(entry);
    }
    
    /**
     * Removal goes through the map so the edit lists stay in step; clearing lastKeyReturned makes
     * a second remove without next() fail.
     */
    public void remove() {
      if(lastKeyReturned == null) {
        throw new IllegalStateException();
      }
      VersionMetadata.this.remove(lastKeyReturned);
      lastKeyReturned = null;
    }
  }
  
  private final class VMEntry implements Map.Entry<String,String> {
  
    /**
     * Wrapped entry from the iterator's snapshot, which is where getValue reads from.
     */
    private final Map.Entry<String,String> entry;
    
    private VMEntry(Map.Entry<String,String> entry) {
      this.entry = entry;
    }
    
    public String getKey() {
      return entry.getKey();
    }
    
    public String getValue() {
      return entry.getValue();
    }
    
    /**
     * Writes through the enclosing map and returns the key's previous value there.
     */
    public String setValue(String value) {
      return VersionMetadata.this.set(entry.getKey(), value, true);
    }
    
    @Override
    public boolean equals(Object obj) {
      if(!(obj instanceof Map.Entry)) {
        return false;
      }
      Map.Entry<?,?> that = (Map.Entry) obj;
      Object thatValue = that.getValue();
      return this.getKey().equals(that.getKey())
             && (this.getValue() == null ? thatValue == null : this.getValue().equals(thatValue));
    }
    
    /**
     * Follows the Map.Entry hash rule: key hash XOR value hash, with 0 for a null value.
     */
    @Override
    public int hashCode() {
      String value = this.getValue();
      return this.getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
    }
  }
  
  /**
   * Cache of the metadata views per version and of the computed metadata of non-head versions.
   */
  private static final class VMCache {
    /**
     * One view per version, so every caller in a session sees the nextVersion updates that
     * check-in and deletion apply.
     */
    private final Map<Version,VersionMetadata> vmMap = new HashMap<Version, VersionMetadata>();
    /** The metadata for a given version, never includes edits for that version */
    private final Map<Version,ImmutableMap<String,String>> mdMap = new HashMap<Version,ImmutableMap<String,String>>();
    
    private Map<String,String> getVersionMetadata(Version version) {
      VersionMetadata versionMetadata = vmMap.get(version);
      if(versionMetadata == null) {
        versionMetadata = createVersionMetadata(version);
        vmMap.put(version, versionMetadata);
      }
      return versionMetadata;
    }
     
    /**
     * oldVersion was the head, so it has no snapshot, and its view now gets newVersion as its next
     * version. Snapshots of earlier versions were derived from the old head's metadata and edits,
     * so they are dropped walking backward, stopping at the first version without one or at the
     * branch start, where the lookup key is null.
     */
    private void createNewVersion(Version oldVersion, Version newVersion) {
      VersionMetadata versionMetadata = vmMap.get(oldVersion);
      if(versionMetadata != null) {
        versionMetadata.nextVersion = newVersion;
      } 
      assert !mdMap.containsKey(oldVersion);
      do {
        oldVersion = oldVersion.getPrevVersionInBranch();
      } while(mdMap.remove(oldVersion) != null);
    }

    /**
     * The deleted version was the head, so it has no snapshot. Its predecessor in the branch is
     * made to read as head by clearing its view's next version, and its snapshot is dropped
     * because its reads now come from the library child.
     */
    private void deleteVersion(Version version) {
      vmMap.remove(version);
      assert !mdMap.containsKey(version);
      Version prevVersion = version.getPrevVersionInBranch();
      if (prevVersion != null) {
        VersionMetadata versionMetadata = vmMap.get(prevVersion);
        if (versionMetadata != null) {
          versionMetadata.nextVersion = null;
        }
        mdMap.remove(prevVersion);
      }
    }

    /**
     * Walks back from the head along getPrevVersion until it finds the version whose predecessor
     * is thisVersion; if the walk runs off the chain, thisVersion is not on the head's path and
     * OBJECT_DEAD is thrown. The head itself gets a null next version.
     */
    private VersionMetadata createVersionMetadata(Version thisVersion) {
      DomBasicLibraryChild headLC = thisVersion.getHeadLibraryChild();
      Version headVersion = headLC.getMinetraVersion();
      Version nextVersion;
      if(!thisVersion.equals(headVersion)) {
        nextVersion = headVersion;
        while(true) {
          if(nextVersion == null) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, thisVersion.getClass().getName());
          }
          Version prev = nextVersion.getPrevVersion();
          if(thisVersion.equals(prev)) {
            break;
          }
          nextVersion = prev;
        }
      } else {
        nextVersion = null;
      }
      Version prevVersion = thisVersion.getPrevVersionInBranch();
      return new VersionMetadata(this, headLC, nextVersion, thisVersion, prevVersion);
    }
    
    /**
     * Computes the snapshot on a miss; createMetadata stores an entry for the requested version
     * once its walk reaches it.
     */
    private ImmutableMap<String,String> getMetadataForVersion(Version version) {
      ImmutableMap<String,String> metadata = mdMap.get(version);
      if(metadata == null) {
        createMetadata(version);
        metadata = mdMap.get(version);
      }
      return metadata;
    }
    
    /**
     * Builds snapshots backward from the head: the head's predecessor is the library child's
     * metadata with the head's edits applied. The walk then skips versions already cached and, at
     * the first gap, fills every snapshot down to version. Example: branch A, B, C, head H,
     * nothing cached, A requested. C is head metadata plus H's edits, B is C plus C's edits, A is
     * B plus B's edits, and all three are stored.
     */
    private void createMetadata(Version version) {
      DomBasicLibraryChild headLC = version.getHeadLibraryChild();
      Version headVersion = headLC.getMinetraVersion();
      // Head metadata is never cached; head reads go through the library child.
      assert !version.equals(headVersion);
      
      Version nextVersion = headVersion.getPrevVersionInBranch();
      ImmutableMap<String,String> metadata = mdMap.get(nextVersion);
      if(metadata == null) {
        HashMap<String,String> md = new HashMap<String,String>(headLC.getMetadata());
        Version.performMetadataEdits(headVersion.getMetadataEdits(), md);
        metadata = ImmutableTreeMap.create(md);
        mdMap.put(nextVersion, metadata);
      }
      
      while(!version.equals(nextVersion)) {
        Version prevVersion = nextVersion.getPrevVersionInBranch();
        if(!mdMap.containsKey(prevVersion)) {
          metadata = mdMap.get(nextVersion);
          while(true) {
            metadata = performMetadataEdits(nextVersion, metadata);
            ImmutableMap<String,String> oldMetadata = mdMap.put(prevVersion, metadata);
            assert oldMetadata == null;
            if(version.equals(prevVersion)) {
              break;
            }
            nextVersion = prevVersion;
            prevVersion = nextVersion.getPrevVersionInBranch();
          }
          break;
        }
        nextVersion = prevVersion;
      }
    }
    
    /**
     * Applies the edits in list order, each producing a new immutable map, so the snapshot passed
     * in is left unchanged.
     */
    private static ImmutableMap<String,String> performMetadataEdits(Version nextVersion, ImmutableMap<String,String> metadata) {
      for(MetadataEdit edits = nextVersion.getMetadataEdits(); edits != null; edits = edits.getNext()) {
        if(edits.getIsDelete()) {
          metadata = metadata.without(edits.getKeyString());
        } else {
          metadata = metadata.with(edits.getKeyString(), edits.getValueString());
        }
      }
      return metadata;
    }

    /**
     * Works only on the version's own snapshot; the caller adjusts the edit lists around it.
     */
    private String setMetadata(Version version, String key, String value, boolean add) {
      ImmutableMap<String,String> metadata = getMetadataForVersion(version);
      ImmutableMap<String,String> newMetadata = updateMetadata(metadata, key, value, add);
      mdMap.put(version, newMetadata);
      return metadata.get(key);
    }
    
    /**
     * Walks back from version, updating each cached snapshot until it reaches the branch start or
     * the first version with no snapshot.
     */
    private void updateNonVersionableMetadata(Version version, String key, String value, boolean add) {
      while(true) {
        version = version.getPrevVersionInBranch();
        if(version == null) {
          break;
        }
        ImmutableMap<String,String> metadata = mdMap.get(version);
        if(metadata == null) {
          break;
        }
        ImmutableMap<String,String> newMetadata = updateMetadata(metadata, key, value, add);
        mdMap.put(version, newMetadata);
      }
    }

    private ImmutableMap<String,String> updateMetadata(ImmutableMap<String,String> metadata, String key, String value, boolean add) {
      if(add) {
        return metadata.with(key, value);
      } else {
        return metadata.without(key);
      }
    }
  }
}
