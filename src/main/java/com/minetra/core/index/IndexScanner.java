package com.minetra.core.index;

/**
 * A {@link SearchableIndex} used for scans on indexes.
 */
public interface IndexScanner extends SearchableIndex {
}
