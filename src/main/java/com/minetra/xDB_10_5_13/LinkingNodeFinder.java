/*
 * Traversal visitor that keeps each XLink element with at least one linked resource equal to the
 * node given at construction.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.MinetraElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * Looks for all <b>elements</b> in the given document which have an external
 * reference to the given "linkedNode"
 */
public class LinkingNodeFinder extends LinkFinder
{

    /**
     * Each resolved resource's equals is called with this node, so the resource's type decides
     * what counts as a match.
     */
    private final Node linkedNode;

    public LinkingNodeFinder(Node n)
    {
        linkedNode = n;
    }

    @Override
    public boolean test(Node n)
    {
        if(n.getNodeType() == Node.ELEMENT_NODE)
        {
            MinetraElement elementImpl;
            elementImpl = (MinetraElement)n;
            if(!elementImpl.isXLink())
            {
                return false;
            }
            else
            {
                IterableIterator<? extends MinetraLocationIf> linkedTo;
                linkedTo = getLinkedResources(elementImpl);
                // The loop stops at the first match and skips null entries, so a link naming the
                // target several times still makes test return true only once.
                while(linkedTo.hasNext())
                {
                    MinetraLocationIf linked = linkedTo.next();
                    if(linked != null && linked.equals(linkedNode))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void process(Node n)
    {
        // The cast holds because test returns true only for element nodes.
        addElement((MinetraElement)n);
    }
}
