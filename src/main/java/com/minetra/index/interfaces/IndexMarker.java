package com.minetra.index.interfaces;

/**
 * Empty package-private marker interface.
 */
interface IndexMarker {
}
