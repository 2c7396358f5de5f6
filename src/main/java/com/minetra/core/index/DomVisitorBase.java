package com.minetra.core.index;

import com.minetra.dom.DomBasicLibraryChild;

/**
 * Callback for visiting DOM nodes.
 */

abstract class DomVisitorBase {

    /**
     * Called for each visited node.
     */
    abstract void visit(DomBasicLibraryChild node);

}
