package com.minetra.core.index;

/**
 * IndexValueIterator must be a subtype of OidIterator for this override to compile.
 */
public interface IndexKeyWithPositionsIterator extends IndexKeyIterator {

  /** 
   * Returns an iterator with oid/pageposition/position pairs of XML elements which have the current index key.
   */
  IndexValueIterator getValues();
}
