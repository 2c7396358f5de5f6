/*
 * A node set that ignores its context and reports nothing: every accessor returns null and getSize
 * returns 0.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/** An empty nodeSet */
public class EmptyNodeSet extends NodeSet
{
    public EmptyNodeSet()
    {
        super();
    }


    public DomLocation getMin()
    {
        return null;
    }


    public DomLocation getFirst()
    {
        return null;
    }


    public DomLocation getNext()
    {
        return null;
    }


    public int getSize()
    {
        return 0;
    }


    public NodeSet copy()
    {
        return this;
    }

}
