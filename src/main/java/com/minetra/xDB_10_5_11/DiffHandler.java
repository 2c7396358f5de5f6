/*
 * Callbacks for a tree diff: initialize, then removals and insertions for each node pair, then
 * finished.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;

interface DiffHandler {

    void initialize();

    void onSourceNodeRemoved( DomNode old );

    void onTargetNodeInserted( DomNode targetNode, DomNode oldNode, DomNode oldPrev, DomNode oldParent, DomNode newNode );

    void finished();
}
