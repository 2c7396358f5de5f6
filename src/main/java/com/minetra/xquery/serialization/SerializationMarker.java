package com.minetra.xquery.serialization;

/**
 * Marker interface.
 *
 */
public interface SerializationMarker {

}
