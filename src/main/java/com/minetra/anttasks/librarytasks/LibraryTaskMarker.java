/*
 * Declares an empty, package-private interface that has no members.
 */
package com.minetra.anttasks.librarytasks;

interface LibraryTaskMarker
{
}
