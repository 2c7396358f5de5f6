package com.minetra.federationset.interfaces;

/**
 * Empty package-private marker interface.
 */
interface FederationSetMarker {
}
