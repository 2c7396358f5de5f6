/*
 * Adapts a location iterator to the NodeSet interface so it can sit in an expression tree. Nodes
 * are drawn straight from the wrapped iterator, the size comes from it, and the set is flagged
 * unordered.
 */
package com.minetra.xpath;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.DomLocation;
import com.minetra.error.MinetraException;

/**
 * This class wraps a MinetraLocationIteratorIf into a NodeSet in order
 * for the iterator to be used in an expression tree.
 * 
 * 
 */
public class LocationIteratorNodeSet extends NodeSet{
    private MinetraLocationIteratorIf iterator;
    
    public LocationIteratorNodeSet(MinetraLocationIteratorIf iterator){
        this.iterator = iterator;
        ordered = false;
    }
    
    @Override
    public DomLocation firstNode(){
    	// Always throws, so callers relying on firstNode, such as NodeSet.getStringValue, fail on
    	// this set.
    	throw new MinetraException(MinetraException.INTERNAL_ERROR, "unexpected call to MinetraLocationIteratorIf.getMin()");
    }

    @Override
    public DomLocation restart(){
        // Does not rewind; it continues the wrapped iterator and returns its next node.
        return nextNode();
    }
    
    @Override
    public DomLocation nextNode(){
		if(iterator.hasNext()){
        	return (DomLocation)iterator.next();
		}else{
			return null;
		}
    }
   
	@Override
	public int getSize(){
		return iterator.size();    
	}

	@Override
	public NodeSet copy() {
		// The copy wraps the same iterator, so advancing one advances the other.
		return new LocationIteratorNodeSet(iterator);
	}

}
