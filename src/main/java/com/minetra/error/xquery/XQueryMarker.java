package com.minetra.error.xquery;

/**
 * Package-private and memberless, so it is usable only as a type tag inside this package.
 */
interface XQueryMarker {
    //This interface has no members...
}
