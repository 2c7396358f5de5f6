package com.minetra.xpath;

/**
 * Representes an absolute location path. A NodeSet that wraps another NodeSet
 * and sets the context node to the root node of the document.
 * 
 * @see NodeSet
 * 
 */
public class AbsoluteLocationPath extends NodeSet 
{

	private NodeSet locationPath;

	/**
	 * Constructor for a new AbsoluteLocationPath
	 */
	public AbsoluteLocationPath(NodeSet arg) 
	{
		locationPath = arg;
		// The ordering of the wrapped path is kept.
		ordered = arg.isOrdered();
	}

	/**
	 * returns the minimum node of the wrapped location path
	 */
	@Override
	public com.minetra.dom.DomLocation getMin() 
	{
		// The wrapped path is always evaluated from absoluteRoot at position 1, whatever the
		// caller's context node is.
		locationPath.setContextNode(context, absoluteRoot, 1, new SingleNodeSet(absoluteRoot), absoluteRoot);
		return locationPath.getMin();
	}

	/**
	 * Call this to invoke the location path
	 * 
	 */
	@Override
	public com.minetra.dom.DomLocation getFirst() 
	{
		// currentIndex counts the nodes returned so far: 1 after a hit, and 0 when the path is
		// empty.
		currentIndex = 0;
		locationPath.setContextNode(context, absoluteRoot, 1, new SingleNodeSet(absoluteRoot), absoluteRoot);
		currentNode = locationPath.getFirst();
		if (currentNode != null) {
			currentIndex++;
		}
		return currentNode;
	}

	/**
	 * the second etc. invocation
	 */
	@Override
	public com.minetra.dom.DomLocation getNext() 
	{
		currentNode = locationPath.getNext();
		if (currentNode != null) {
			currentIndex++;
		}
   		return currentNode;
	}

	/**
	 * returns the number of nodes fullfilling the expression
	 */
	@Override
	public int getSize() 
	{
        // -1 means the size is not computed yet.
        if (size != -1) {
            return size;
        }

    	// The count runs on a copy, so the wrapped path's iteration state stays untouched.
    	NodeSet locationPathCopy = locationPath.copy();
    	locationPathCopy.setContextNode(context, absoluteRoot, 1, new SingleNodeSet(absoluteRoot), absoluteRoot);
        size = locationPathCopy.getSize();
        return size;
	}

	/**
	 * returns an independent copy of the NodeSet
	 * 
	 * @see NodeSet
	 */
	@Override
	public NodeSet copy() 
	{
		return new AbsoluteLocationPath(locationPath.copy());
	}

}
