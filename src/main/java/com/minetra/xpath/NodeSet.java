package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.query.MinetraXPathContextInternalIf;
import com.minetra.xDB_10_5_11.QueryContext;

import org.w3c.dom.Node;

/** a node set is a node set with no duplicates which represents a collection of nodes.
*   It has a contextNode which is the node currently being processed.
*/
public abstract class NodeSet extends XPathComparator
{
    protected transient DomLocation contextNode;

    protected transient NodeSet contextNodeSet;

    /**
     * Stays -1 until a context is set.
     */
    protected transient int contextPosition = -1;

    protected transient DomLocation currentNode;
    
    protected transient int currentIndex;

    /**
     * -1 marks the size as not yet computed.
     */
    protected transient int size = -1;

    /**
    * The string value is cached once it has been computed
    */
    protected transient String stringValue = "";
    protected transient boolean  booleanDone;
    protected transient boolean booleanValue;

    protected transient DomLocation absoluteRoot;
    protected transient MinetraXPathContextInternalIf context;

    /**
     * The position and the root under the names the sets written for setContext use: index counts
     * in those sets (currentIndex stays 0 there) and currentIndex in the others; rootNode is always
     * absoluteRoot.
     */
    protected transient int index;
    protected transient DomLocation rootNode;

    /** the context given to setContext */
    protected transient QueryContext queryContext;

    /** this flag should be set to false when the NodeSet does not maintain document order 
    */
    protected boolean ordered = true;

    
    /**
     * Clears all cached state (current node, index, size, string and boolean value), so a reused
     * set is recomputed for the new context.
     */
    public void setContextNode(MinetraXPathContextInternalIf aContext, DomLocation cNode, int cPosition, NodeSet cNodeSet, DomLocation aRoot) 
    {
        currentNode = null;
        currentIndex = 0;
        index = 0;
        size = -1;
        stringValue = "";
        booleanDone = false;

        contextNode = cNode;
        contextPosition = cPosition;
        contextNodeSet = cNodeSet;
        absoluteRoot = aRoot;
        rootNode = aRoot;
        context = aContext;
    }

    /** setContextNode for the sets evaluated with a QueryContext */
    public void setContext(QueryContext aContext, DomLocation cNode, int cPosition, NodeSet cNodeSet, DomLocation aRoot)
    {
        queryContext = aContext;
        setContextNode(context, cNode, cPosition, cNodeSet, aRoot);
    }


    /** return the smallest value in the set
    *   (each set implements getMin, getFirst and getNext or firstNode, restart and nextNode)
    */
    public DomLocation getMin() { return firstNode(); }

    /** gets the first value in this set
    */
    public DomLocation getFirst() { return restart(); }

    
    /** gets the next value in this set - this should be used in conjunction with 
    *   getIndex() and getFirst()
    */
    public DomLocation getNext() { return nextNode(); }

    /** the smallest node, as getMin (the name the XPathObject side of the package uses) */
    public DomLocation firstNode() { return getMin(); }

    /** back to the first node, as getFirst */
    public DomLocation restart() { return getFirst(); }

    /** the next node, as getNext */
    public DomLocation nextNode() { return getNext(); }
    
    public int getIndex() 
    {
        // only one of the two moves in a set, the other stays 0
        return currentIndex + index;
    }

    /** gets the size of the nodeset 
    */
    public abstract int getSize();
    
    /** gets the string value of this NodeSet, using the getMin() method 
    */
    public String getStringValue() 
    {
    	// The empty string also means "not computed", so an empty string value is recomputed on
    	// every call.
    	if (stringValue != null && !stringValue.equals(""))
		{
            return stringValue;
        }

        DomLocation firstNode = getMin();
        
		if (firstNode != null)
		{
            stringValue = firstNode.getStringValue();
            return stringValue;
        }
		else
		{
            stringValue = "";
           	return stringValue;
        }
    }
    
    /** returns the boolean value of the NodeSet.  This is true when getFirst() doesn't return null 
    */
    public boolean getBooleanValue() 
    {
        if (booleanDone) 
		{
            return booleanValue;
        }
        else 
		{
            // Uses getFirst, which moves the iteration back to its first node.
            DomLocation firstNode = getFirst();
           	
            if (firstNode != null) 
			{
               booleanDone = true;
               booleanValue = true;
               return true;
           }
            else 
			{
                booleanDone = true;
                booleanValue = false;
                return false;
			}
        }
    }

    /** copy syntactic sugar
    */
    public abstract NodeSet copy();

    public Node getFirstNode()
    {  
        return (Node) getFirst();
    }

    public Node getNextNode()
    {
        // Fails with code 7 whenever currentNode is null, as before any getFirst or after the end
        // is reached.
        if (currentNode == null)
            throw new XPathException(7, "INVALID REQUEST FOR NEXT NODE");

        return (Node) getNext();
    }

    /** returns true if the result is ordered
    */
    public boolean isOrdered() 
    {
        // When this is false, callers must not assume document order.
        return ordered;
    }
}
