package com.minetra.util.interfaces;

import java.util.Iterator;

/**
 * An iterator that is also its own Iterable, so it can stand in a for-each loop.
 */
public interface IterableIterator<T> extends Iterator<T>, Iterable<T> {
}
