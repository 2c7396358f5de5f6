/*
 * Records whether a diff pass removed a source node or inserted a target node, and reports that
 * through isModified.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;

public class ChangeTracker implements DiffHandler
{
    private boolean modified = false;

    @Override
    public void onSourceNodeRemoved(final DomNode target)
    {
        modified = true;
    }

    @Override
    public void onTargetNodeInserted(final DomNode newNode, final DomNode oldContextNode, final DomNode oldContextPrev, final DomNode oldContextParent, final DomNode newContextNode)
    {
        modified = true;
    }

    @Override
    public void initialize()
    {
        // Clears the flag so that each diff run starts out unmodified.
        modified = false;
    }

    @Override
    public void finished()
    {
    }

    public boolean isModified()
    {
        return modified;
    }
}
