package com.minetra.j2ee.connector;

/**
 * Empty marker interface.
 */
interface ConnectionMarker {
}
