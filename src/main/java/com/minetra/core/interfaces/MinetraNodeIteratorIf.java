package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Enumerates list of segment or library children that may or may not be usable
 */
public interface MinetraNodeIteratorIf extends IterableIterator<MinetraNodeIf> {

    /**
     * hasNext may be true while the next node is unusable. Pair hasNext with next and
     * hasNextSkipUnusable with nextSkipUnusable, never one with the other.
     */
    @Override
    public boolean hasNext();
    
    /**
     * The number of nodes in the enumeration. It does not say how many of them are usable.
     */
    int size();
    
    /** 
     * Same as IterableIterator.next()
     * @return the next segment or library child
     */
    public MinetraNodeIf next();
    
    /**
     * Optional
     */
    @Override
    public void remove();
    
    /** Returns true if there is another usable node available
     */
    public boolean hasNextSkipUnusable();
    
    /**
     * Returns the next usable node
     * @return the next available segment or library child
     */
    public MinetraNodeIf nextSkipUnusable();

}
