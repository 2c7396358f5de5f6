package com.minetra.xpath;

/**
 * NodeSet with NodeType constraints on nodes.
 */

public abstract class TypedNodeSet extends NodeSet {
    
    /**
     * Fixed by the constructor and read by subclasses.
     */
    protected short nodeType;

    /** 
     * Constructor for TypedNodeSet.
     */
    public TypedNodeSet(short aType) {
        super();
	nodeType = aType;
    }

}
