/*
 * Declares an empty package-private interface with no members.
 */
package com.minetra.jmx;

interface JmxMarker {
}
