/*
 * Declares an empty, package-private interface that has no members.
 */
package com.minetra.anttasks.types;

interface TypeMarker
{
}
