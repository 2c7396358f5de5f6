/*
 * Declares an empty package-private interface with no members.
 */
package com.minetra.util.interfaces;

interface Placeholder {}
