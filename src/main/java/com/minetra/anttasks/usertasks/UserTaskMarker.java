package com.minetra.anttasks.usertasks;

/**
 * Marker interface.
 */
interface UserTaskMarker {
}
