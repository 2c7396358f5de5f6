package com.minetra.dom.metadata;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

import java.util.Map;

/**
 * An instance of this class is a collection of metadata entries stored in a hash table.
 */
public final class Metadata extends MetadataStore {

  Metadata(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Creates a new metadata collection.
   *
   * @param owner the library child
   *
   * @return a new metadata collection
   */
  public static Metadata createMetadata(DomBasicLibraryChild owner) {
    // Every table starts with 32 buckets. hashcode relies on this, because its mask never goes
    // below 32.
    Metadata md = MetadataStore.createMetadata(owner);
    md.ensureTableCapacity(32);
    md.setTableLength(32);
    return md;
  }

  /**
   * Create a java.util.Map interface to the node's metadata collection.
   *
   * @param owner the library child
   * @param versionable if versionable entries can be added
   *
   * @return a new map object.
   */
  public static MetadataMap getMetadataMap(DomBasicLibraryChild owner,
                                           boolean versionable) {
    return new MetadataMap(owner, versionable);
  }

  /**
   * Calculates the table position for a hash code.
   *
   * @param hash the hash code
   *
   * @return the table position
   */
  private int hashcode(int hash) {
    // Maps a hash to a bucket of a table that grows one bucket at a time. The low bits select the
    // bucket, and positions not yet created fall back to the smaller mask. With length 40, hash 45
    // gives 45 & 63 = 45, which is at least 40, so 45 & 31 = 13 is used. With length 65, the masks
    // become 127 and 63. A negative hash still gives a non-negative position.
    int length = getTableLength();
    // create a mask that covers the current number of positions in the metadata hashtable
    int mask = 32;
    int nextmask;
    while((nextmask = mask << 1) < length) { mask = nextmask; }
    // mask the hash so that it can only indicate a position covered by the mask
    int code = hash & (nextmask - 1);
    // if the resulting position is no longer in the table,
    // use the previous mask instead
    if(code >= length) { code = hash & (mask - 1); }
    return code;
  }

  /**
   * Calculates the table position for a key.
   *
   * @param key the key to hash
   *
   * @return the table position
   */
  private int hashcode(String key) {
    return hashcode(key.hashCode());
  }

  /**
   * Gets the metadata entry with the specified key, if present.
   *
   * @param key the entry's key
   *
   * @return a metadata entry, null if none found
   */
  public MetadataEntry getEntry(String key) {
    int code = hashcode(key);
    MetadataEntry entry = getTable(code);
    while(entry != null) {
      if(key.equals(entry.getKeyString())) { break; }
      entry = entry.getNext();
    }
    return entry;
  }

  /**
   * Rehashes the metadata entries to a new table with the specified length+1.
   *
   * @param length the current length of the table
   */
  private void rehash(int length) {
    // Adds one bucket and splits the single old bucket whose entries may now belong in it. oldcode
    // must be computed while the old length is still set. For example, length 40 gives bucket 40 &
    // 31 = 8; after growing to 41, keys with hash & 63 equal to 40 move to the new bucket 40 and
    // the rest go back to 8.
    int newlength = length + 1;

    ensureTableCapacity(newlength);
    int oldcode = hashcode(length);
    setTableLength(newlength);

    MetadataEntry entry = getTable(oldcode);
    setTable(oldcode, null);

    while(entry != null) {
      String key = entry.getKeyString();
      MetadataEntry next = entry.getNext();

      int newcode = hashcode(key);
      MetadataEntry firstentry = getTable(newcode);
      entry.setNext(firstentry);
      // Entries are reinserted at the head, so their order within a bucket can change.
      setTable(newcode, entry);

      entry = next;
    }
  }

  /**
   * The containsKey method checks the metadata for the key.
   *
   * @param key the key to look for
   *
   * @return whether the key is present
   */
  boolean containsKey(String key) {
    return getEntry(key) != null;
  }

  /**
   * The get method gets the value assoicated with the specified key in the metadata.
   *
   * @param key the entry's key
   *
   * @return a value string, null if it does not exist
   */
  String get(String key) {
    MetadataEntry entry = getEntry(key);
    return entry == null ? null : entry.getValueString();
  }

  /**
   * The put method puts the key and value set to the metadata store. If the key already exists then it supplants the
   * old value
   *
   * @param key the entry's key
   * @param value the entry's value
   * @param lc the library child
   * @param versionable whether this entry should be in the version control metadata MAP
   *
   * @return the value previously in the store, if present
   */
  String put(String key, String value, DomBasicLibraryChild lc, boolean versionable) {
    // All permission checks come before any change, so a rejected put leaves the table untouched.
    if(versionable) {
      lc.checkModificationAllowed();
    }
    lc.checkMetadataKeyIsNotCheckedOut(key);

    int code = hashcode(key);
    MetadataEntry firstentry = getTable(code);
    MetadataEntry entry = firstentry;

    while(entry != null) {
      if(key.equals(entry.getKeyString())) {
        // Turning a versionable entry into a non-versionable one needs the same permission as
        // changing it.
        if(!versionable && entry.getVersionable()) {
          lc.checkModificationAllowed();
        }
        entry.setVersionable(versionable);
        return entry.setValueUnchecked(lc, value);
      }
      entry = entry.getNext();
    }

    entry = MetadataEntry.createMetadataEntry(lc, key, value);
    entry.setVersionable(versionable);
    entry.setNext(firstentry);
    setTable(code, entry);
    int entries = getNumEntries() + 1;
    setNumEntries(entries);
    int length = getTableLength();
    // Keeps at most one entry per bucket on average. The table grows after insertion, so the new
    // entry may move.
    if(entries > length) { rehash(length); }

    if(!versionable) {
      lc.updateVersionMetadataCache(key, value, true);
    }
    lc.updateMetadataIndexes(entry, true);
    // A new key returns null, the same as an existing key whose value was null.
    return null;
  }

  /**
   * The remove method removes the value assoicated with the specified key in the metadata.
   *
   * @param key the entry's key
   * @param lc the library child
   *
   * @return a value string, null if there was no value
   */
  String remove(String key, DomBasicLibraryChild lc) {
    lc.checkMetadataKeyIsNotCheckedOut(key);
    int code = hashcode(key);
    MetadataEntry prev = null;
    MetadataEntry entry = getTable(code);
    while(entry != null) {
      MetadataEntry next = entry.getNext();
      if(key.equals(entry.getKeyString())) {
        if(entry.getVersionable()) {
          lc.checkModificationAllowed();
        } else {
          lc.updateVersionMetadataCache(key, null, false);
        }
        lc.updateMetadataIndexes(entry, false);
        if(prev == null) {
          setTable(code, next);
        } else {
          prev.setNext(next);
        }
        setNumEntries(getNumEntries() - 1);
        // Read before the entry is deleted.
        String value = entry.getValueString();
        entry.deletePersistentObject();
        return value;
      }
      prev = entry;
      entry = next;
    }
    return null;
  }

  boolean containsEntry(Map.Entry<?, ?> entry) {
    Object key = entry.getKey();
    if(key instanceof String) {
      MetadataEntry e = getEntry((String)key);
      if(e != null) {
        String v = e.getValue();
        Object value = entry.getValue();
        return (v == null) ? (value == null) : v.equals(value);
      }
    }
    return false;
  }

  boolean removeEntry(Map.Entry<?, ?> entry, DomBasicLibraryChild lc) {
    Object k = entry.getKey();
    if(k instanceof String) {
      String key = (String)k;
      MetadataEntry e = getEntry(key);
      if(e != null) {
        String v = e.getValueString();
        Object value = entry.getValue();
        // Removes only when both key and value match; a value mismatch returns false and changes
        // nothing.
        if((v == null) ? (value == null) : v.equals(value)) {
          remove(key, lc);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates an iterator on the metadata entries.
   *
   * @return an Iterator object.
   */
  public MetadataIterator iterator() {
    return new MetadataIterator(this);
  }
}
