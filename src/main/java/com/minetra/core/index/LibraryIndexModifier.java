package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;

/**
 * Performs an update on a LibraryIndex.
 */
abstract class LibraryIndexModifier {

    /**
     * IndexUpdater calls this for each direct child of the walked library.
     */
    abstract void updateLibraryChild(DomBasicLibraryChild libraryChild);


}
