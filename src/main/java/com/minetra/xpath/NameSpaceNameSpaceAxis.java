package com.minetra.xpath;

import com.minetra.dom.DomLocation;

/**
* This axis does not exist - but it is specified to be empty in the
* XPath specification
*/
public class NameSpaceNameSpaceAxis extends NameAxis 
{
    public NameSpaceNameSpaceAxis(QName name) 
    {
        super(name);
    }
        
        
    /**
     * Always empty: every accessor returns null and size is 0, whatever the context.
     */
    public DomLocation getMin() 
    {
        return getFirst();
    }
        

    public DomLocation getFirst() 
    {
        currentIndex = 0;
        currentNode = null;
        return currentNode;
    }

        
    public DomLocation getNext() 
    {
       currentNode = null;
       return currentNode;
    }

        
    public int getSize() 
    {
        size = 0;
        return size;
    }

        
    public NodeSet copy() 
    {
        return new NameSpaceNameSpaceAxis(name);
    }
}
