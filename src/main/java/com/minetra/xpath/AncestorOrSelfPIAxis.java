/*
 * Selects the context node and its ancestors that are processing instructions whose target equals
 * the stripped mString. getFirst climbs with oneUp toward absoluteRoot and collects the matches
 * into the ancestors vector, and getNext steps through that vector's iterator. getNext relies on
 * the iterator built by getFirst, so getFirst must run first. getSize climbs again with the same
 * filter and caches the count in size.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Ancestor-or-self step with a processing-instruction test. It keeps only type-7 nodes whose
 * target equals mString after stripLiteral.
 */
public class AncestorOrSelfPIAxis
    extends NameAxis
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorOrSelfPIAxis(String target)
    {
        super(target);
    }

    public DomLocation getMin()
    {
        return getFirst();
    }

    public DomLocation getFirst()
    {
        ancestors = new Vector<DomLocation>();
        DomLocation cNode = null;
        // A 301 context starts the climb at the node getContNode returns, a 302 context at its
        // start's getContNode, and any other context at itself.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }
        while(cNode != null){
            if(cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction)cNode).getTarget()))
            {
                // Front insertion keeps the matches root first.
                ancestors.insertElementAt(cNode, 0);
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        currentNode = null;
        // With no match, currentNode stays null and currentIndex stays 0, so getFirst returns
        // null.
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex counts down from the match count on each getNext.
            currentIndex = ancestors.size();
        }
        return currentNode;
    }

    public DomLocation getNext()
    {
        if(ancestorsIterator.hasNext())
        {
            currentNode = ancestorsIterator.next();
            currentIndex--;
            return currentNode;
        }
        else
        {
            // Past the last match, currentIndex is left unchanged and every further call returns
            // null.
            currentNode = null;
            return currentNode;
        }
    }

    public int getSize()
    {
        if(size != -1){
            return size;
        }
        // Replacing the -1 marker with 0 means a climb with no matches caches 0 and is not
        // repeated.
        size = 0;
        DomLocation cNode = null;

        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode;
        }
        while(cNode != null){
            // Same filter as getFirst, so the count equals the number of nodes iteration yields.
            if(cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction)cNode).getTarget()))
            {
                size++;
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        return size;
    }


    public NodeSet copy()
    {
        // The copy has no ancestors list or iterator yet, so getFirst must be called on it before
        // getNext.
        return new AncestorOrSelfPIAxis(mString);
    }
}
