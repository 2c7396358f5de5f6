/*
 * Callers loop on hasNextValue and take one long oid from nextValue each time.
 */
package com.minetra.core.index;

/**
 * Iterates over the oids (node ids) an index holds for a key or a query. hasNextValue must be
 * asked before each nextValue.
 */
public interface OidIterator {

    public boolean hasNextValue();

    public long nextValue();
}
