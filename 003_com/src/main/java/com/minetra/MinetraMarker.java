package com.minetra;

/**
 * Internal marker interface.
 */
interface MinetraMarker {
}
