package com.minetra.anttasks.federationtasks;

/**
 * Empty marker interface.
 */
interface FederationTaskMarker {
	
}
