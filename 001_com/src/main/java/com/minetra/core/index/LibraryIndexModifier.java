package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;

/**
 * dispatchModifiers applies it once to each direct child of a 201 node.
 */
abstract class LibraryIndexModifier {

    /**
     * Applies change to the library indexes.
     * 
     * @param libraryChild The library child document.
     */
    abstract void apply(DomBasicLibraryChild libraryChild);
}
