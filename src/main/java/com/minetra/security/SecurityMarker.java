package com.minetra.security;

/**
 * Package marker. This package contains some common identity and access management classes
 * for xDB.
 *
 */
interface SecurityMarker {
}
