/*
 * Package-private interface with no members, usable only as a type marker within this package.
 */
package com.minetra.anttasks.librarychildtasks;

interface LibraryChildMarker {
}
