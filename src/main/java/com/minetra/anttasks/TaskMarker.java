package com.minetra.anttasks;

/**
 * Empty marker interface.
 */
interface TaskMarker {
	
}
