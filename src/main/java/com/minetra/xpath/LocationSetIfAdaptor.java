package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.DomLocation;
import com.minetra.error.MinetraException;

/** a node set backed by a location iterator; its nodes are not in document order
*/
public class LocationSetIfAdaptor extends NodeSet
{
    private MinetraLocationIteratorIf locationSetIf;

    
    /**
     * The iterator is used directly, so reading through this set consumes it.
     */
    public LocationSetIfAdaptor(MinetraLocationIteratorIf aLocationSetIf) 
    {
        locationSetIf = aLocationSetIf;
        ordered = false;
    }


    /** not supported for an iterator backed set
    */
    public DomLocation getMin() 
    {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unexpected call to MinetraLocationIteratorIf.getMin()");
    }

    /** gets the first value in this set
    */
    public DomLocation getFirst() 
    {
        // Does not restart: returns the iterator's next unread value, exactly like getNext.
        return getNext();
    }
    
    /** gets the next value in this set - this should be used in conjunction with 
    *   getIndex() and getFirst()
    */
    public DomLocation getNext() 
    {
        // null marks the end of the iteration.
        return locationSetIf.hasNext() ? (DomLocation)locationSetIf.next() : null;
    }

    /** gets the size of the nodeset 
    */
    public int getSize() 
    {
        return locationSetIf.size();
    }
    
    public NodeSet copy() 
    {
        // The copy holds the same iterator, so both sets advance together.
        return new LocationSetIfAdaptor(locationSetIf);
    }    
}
