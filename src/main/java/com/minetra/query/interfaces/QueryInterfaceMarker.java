/*
 * Declares an empty package-private interface with no members.
 */
package com.minetra.query.interfaces;

interface QueryInterfaceMarker {
   
}
