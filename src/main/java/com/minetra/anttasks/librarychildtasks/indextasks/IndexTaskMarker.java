/*
 * An empty package-private interface with no members, visible only within this package.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

interface IndexTaskMarker {
}
