/*
 * Presents a library child's metadata as a set of key and value pairs. Each method fetches the
 * collection again through getMetadataInternal, so the set follows whatever collection the child
 * holds, and a null collection acts as an empty set. Adding stores through Metadata.put with the
 * set's versionable flag. Removing deletes an entry only when its value matches.
 */
package com.minetra.dom.metadata;

import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.util.IteratorWrapper;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class MetadataEntrySet extends AbstractSet<Map.Entry<String, String>> {

  private final DomBasicLibraryChild libraryChild;

  private final boolean versionable;

  MetadataEntrySet(DomBasicLibraryChild libraryChild, boolean versionable) {
    this.libraryChild = libraryChild;
    this.versionable = versionable;
  }

  private Metadata getMetadata() {
    return this.libraryChild.getMetadataInternal();
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    Metadata md = getMetadata();
    // A null collection gives an iterator with no table positions, so iteration ends at once.
    MetadataIterator iterator = new MetadataIterator(md);
    return IteratorWrapper.wrap(iterator);
  }

  @Override
  public int size() {
    Metadata md = getMetadata();
    return md == null ? 0 : md.getNumEntries();
  }

  @Override
  public boolean contains(Object o) {
    if(o instanceof Map.Entry) {
      Metadata md = getMetadata();
      if(md != null) {
        return md.containsEntry((Map.Entry)o);
      }
    }
    return false;
  }

  @Override
  public boolean add(Map.Entry<String, String> entry) {
    String key = entry.getKey();
    String newValue = entry.getValue();
    Metadata md = getMetadata();
    if(md == null) {
      // Created lazily on the first add, as MetadataMap.put does.
      md = Metadata.createMetadata(this.libraryChild);
      this.libraryChild.setMetadataInternal(md);
    }
    // Checked before put, which overwrites the old value. Adding ("a","x") over an existing
    // ("a","x") returns false, while ("a","y") returns true, though put runs in both cases.
    boolean oldContains = md.containsKey(key);
    String oldValue = md.put(entry.getKey(), entry.getValue(), this.libraryChild, this.versionable);
    boolean equals = oldContains && (newValue == null ? oldValue == null : newValue.equals(oldValue));
    return !equals;
  }

  @Override
  public boolean remove(Object o) {
    if(o instanceof Map.Entry) {
      Metadata md = getMetadata();
      if(md != null) {
        return md.removeEntry((Map.Entry)o, this.libraryChild);
      }
    }
    return false;
  }
}
