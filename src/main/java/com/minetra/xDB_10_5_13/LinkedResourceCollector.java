/*
 * Collects, during a document-order traversal, every resource that an XLink element in the tree
 * points to.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.dom.MinetraElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * helper class for the XLinkUtil.getResourcesLinkedBy method
 */
public class LinkedResourceCollector extends NodeCollector<MinetraLocationIf>
{

    /**
     * Shared between the two callbacks: test stores the iterator for the current link and process
     * drains it. Because the field is overwritten on every test, process must run for the same
     * node right after test returns true.
     */
    private IterableIterator<? extends MinetraLocationIf> resultIterator;

    @Override
    public boolean test(Node n)
    {
        // true if the element is a link that points to at least one resource
        if(n.getNodeType() == Node.ELEMENT_NODE)
        {
            MinetraElement elementImpl;
            elementImpl = (MinetraElement)n;
            if(elementImpl.isXLink())
            {
                resultIterator = getLinkedResources(elementImpl);
                // Only hasNext is called here, so no resource is consumed before process runs;
                // links with no resources are skipped.
                return resultIterator.hasNext();
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public void process(Node n)
    {
        while(resultIterator.hasNext())
        {
            addElement(resultIterator.next());
        }
    }

}
