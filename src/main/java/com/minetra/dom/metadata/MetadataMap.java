/*
 * Exposes a library child's metadata as a String to String map whose reads and writes go to the
 * child's current Metadata collection, fetched anew on every call. A missing collection reads as
 * empty, and put or putAllVersionable create and attach one before writing. Plain writes mark
 * entries with the map's versionable flag, and entrySet hands out a set bound to the same child
 * and flag.
 */
package com.minetra.dom.metadata;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.util.IteratorWrapper;

import java.util.AbstractMap;
import java.util.Iterator;

final class MetadataMap extends AbstractMap<String, String> implements MinetraMetadataMapIf {

  private final DomBasicLibraryChild libraryChild;

  private final boolean versionable;

  MetadataMap(DomBasicLibraryChild libraryChild, boolean versionable) {
    this.libraryChild = libraryChild;
    this.versionable = versionable;
  }

  private Metadata getMetadata() {
    return this.libraryChild.getMetadataInternal();
  }

  @Override
  public MinetraLibraryChildIf getOwnerLibraryChild() {
    return this.libraryChild;
  }

  @Override
  public boolean isVersionable() {
    return this.versionable;
  }

  @Override
  public boolean isVersionableKey(String key) {
    // An absent key reports the map's own flag, the one put would give a new entry.
    MinetraMetadataEntryIf entry = getEntry(key);
    if(entry == null) {
      return isVersionable();
    }
    return entry.isVersionable();
  }

  @Override
  public MinetraMetadataEntryIf getEntry(String key) {
    Metadata md = getMetadata();
    if(md == null) {
      return null;
    }
    return md.getEntry(key);
  }

  /**
   * Copies all entries of the source map into this map, keeping the versionability of each entry.
   * The metadata collection is created first if it does not exist yet.
   */
  @Override
  public void putAllVersionable(MinetraMetadataMapIf source) {
    Iterator<MinetraMetadataEntryIf> sourceitr = source.iterator();
    // Returns before any collection is created, so copying an empty source leaves a child without
    // metadata unchanged.
    if(!sourceitr.hasNext()) {
      return;
    }
    Metadata targetmd = getMetadata();
    if(targetmd == null) {
      targetmd = Metadata.createMetadata(this.libraryChild);
      this.libraryChild.setMetadataInternal(targetmd);
    }

    do {
      MinetraMetadataEntryIf entry = sourceitr.next();
      // Each entry keeps the source's versionable flag instead of this map's. If put fails part
      // way, the entries copied before it stay.
      targetmd.put(entry.getKey(), entry.getValue(), this.libraryChild, entry.isVersionable());
    }
    while(sourceitr.hasNext());
  }

  @Override
  public Iterator<MinetraMetadataEntryIf> iterator() {
    Metadata md = getMetadata();
    MetadataIterator iterator = new MetadataIterator(md);
    return IteratorWrapper.wrap(iterator);
  }

  @Override
  public boolean containsKey(Object key) {
    // Keys that are not strings, and a child without metadata, answer false instead of failing.
    if(key instanceof String) {
      Metadata md = getMetadata();
      if(md != null) {
        return md.containsKey((String)key);
      }
    }
    return false;
  }

  @Override
  public String get(Object key) {
    if(key instanceof String) {
      Metadata md = getMetadata();
      if(md != null) {
        return md.get((String)key);
      }
    }
    return null;
  }

  @Override
  public String put(String key, String value) {
    Metadata md = getMetadata();
    if(md == null) {
      md = Metadata.createMetadata(this.libraryChild);
      this.libraryChild.setMetadataInternal(md);
    }
    // Returns the replaced value, or null for a new key. Metadata.put also runs the modification
    // and checkout checks.
    return md.put(key, value, this.libraryChild, this.versionable);
  }

  @Override
  public String remove(Object key) {
    if(key instanceof String) {
      Metadata md = getMetadata();
      if(md != null) {
        return md.remove((String)key, this.libraryChild);
      }
    }
    return null;
  }

  @Override
  public MetadataEntrySet entrySet() {
    return new MetadataEntrySet(this.libraryChild, this.versionable);
  }
}
