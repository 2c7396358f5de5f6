package com.minetra.core.index;

import com.minetra.dom.DomNode2;

/**
 * Callback for visiting DOM nodes.
 */

abstract class DomVisitorBase {

    /**
     * Called for each visited node.
     */
    abstract void visit(DomNode2 node);

}
