package com.minetra.dom.metadata;

import com.minetra.dom.DomBasicLibraryChild;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator interface can iterate over the metadata.
 */
final class MetadataIterator implements Iterator<MetadataEntry> {

  private final Metadata metadata;

  private final int length;

  private int code;

  private int nextcode;

  private MetadataEntry current;

  private MetadataEntry next;

  private MetadataEntry currentprev;

  private MetadataEntry nextprev;

  /**
   * Positions next at the first non-empty bucket. If every bucket is empty, or metadata is null,
   * next stays null and iteration is empty.
   */
  MetadataIterator(Metadata metadata) {
    this.metadata = metadata;
    if(metadata == null) {
      this.length = 0;
    } else {
      this.length = metadata.getTableLength();
      while((this.next = metadata.getTable(this.nextcode)) == null) {
        if(++this.nextcode >= this.length) { break; }
      }
    }
  }

  /**
   * Determines if there are more meta data entries that have not been iterated
   *
   * @return true if there are any
   */
  @Override
  public boolean hasNext() {
    // Finds the successor of current. nextprev is its predecessor within the same bucket, or null
    // when the successor heads a later bucket.
    if(this.next == null) {
      if(this.current == null) {
        return false;
      }
      this.next = this.current.getNext();
      if(this.next == null) {
        this.nextprev = null;
        while(true) {
          if(++this.nextcode >= this.length) {
            return false;
          }
          this.next = this.metadata.getTable(this.nextcode);
          if(this.next != null) {
            break;
          }
        }
      } else {
        this.nextprev = this.current;
      }
    }
    return true;
  }

  /**
   * Returns the next metadata entry
   *
   * @return the next metadata entry
   *
   * @exception NoSuchElementException thrown is no next meta data entry is availible
   */
  @Override
  public MetadataEntry next() {
    if(!hasNext()) { throw new NoSuchElementException(); }
    // Records current's bucket and predecessor so remove can unlink it.
    this.code = this.nextcode;
    this.current = this.next;
    this.currentprev = this.nextprev;
    this.next = null;
    return this.current;
  }

  /**
   * The remove method removes the last element returned by next.
   *
   * @exception IllegalStateException thrown if there was not a call to next yet
   */
  @Override
  public void remove() {
    if(this.current == null) { throw new IllegalStateException(); }
    // Finds the successor while current is still linked, because unlinking needs it.
    hasNext();
    DomBasicLibraryChild lc = this.metadata.getOwnerObject();
    if(this.current.getVersionable()) {
      lc.checkModificationAllowed();
    }
    lc.updateMetadataIndexes(this.current, false);
    MetadataEntry n;
    // A null nextprev means current was the last entry in its bucket, so its link becomes null.
    if(this.nextprev == null) {
      assert this.nextcode > this.code;
      n = null;
    } else {
      assert this.nextcode == this.code;
      assert this.nextprev.equals(this.current);
      // Once current is gone, the successor's predecessor becomes current's predecessor.
      this.nextprev = this.currentprev;
      n = this.next;
    }
    if(this.currentprev == null) {
      this.metadata.setTable(this.code, n);
    } else {
      this.currentprev.setNext(n);
    }
    this.metadata.setNumEntries(this.metadata.getNumEntries() - 1);
    this.current.deletePersistentObject();
    // Makes a second remove without a next throw IllegalStateException.
    this.current = null;
  }
}
