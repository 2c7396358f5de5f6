package com.minetra.lucene.interfaces;

/**
 * Package-private marker interface.
 */
interface PackageMarker {
    // marker interface
}
