package com.minetra.core.index;

/**
 * next() and getValues() both cover the same current index key.
 */
public interface IndexKeyIterator {

  /** 
   * Returns true if next() returns another XML object.
   */
  boolean hasNext();

  /** 
   * Returns the next XML object (element or atribute) with the current index key.
   */
  Object next();

  /** 
   * Returns an iterator with the oids of XML elements which have the current index key.
   */
  OidIterator getValues();
}
