package com.minetra.anttasks.util;

/**
 * Marker interface.
 */
interface UtilMarker {
}
