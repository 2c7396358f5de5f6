/*
 * Finds the processing-instruction nodes above the context node whose target equals mString after
 * XPathUtils.stripLiteral. Unlike the other ancestor axes here, this one appends matches, so they
 * come out nearest-first. A plain context node is skipped by starting at its parent. getFirst
 * builds the list and iterator for getNext, and getSize counts the same matches and caches the
 * count.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class AncestorPIAxis
    extends NameAxis
{
    private transient Vector<DomLocation> ancestors;
    private transient Iterator<DomLocation> ancestorsIterator;

    public AncestorPIAxis(String target)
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
        // For 301 and 302 contexts the walk starts at their container node, so that container is
        // tested too; any other context starts one step up, which leaves the context itself out.
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
            // The literal is stripped again for every node tested, and a node is cast to
            // ProcessingInstruction only after its type check passes.
            if(cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction)cNode).getTarget()))
            {
                // add keeps the walk order, nearest match first: if the container and a higher
                // node both match, the container comes first.
                ancestors.add(cNode);
            }
            cNode = cNode.oneUp(absoluteRoot);
        }
        currentIndex = 0;
        ancestorsIterator = ancestors.iterator();
        currentNode = null;
        if(ancestorsIterator.hasNext()){
            currentNode = ancestorsIterator.next();
        }
        if(currentNode != null){
            // currentIndex begins at the match count and counts down with each getNext.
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
            currentNode = null;
            return currentNode;
        }
    }

    public int getSize()
    {
        if(size != -1){
            return size;
        }
        size = 0;
        DomLocation cNode = null;
        if(contextNode.getNodeType() == 301){
            cNode = contextNode.getContNode();
        }
        else if(contextNode.getNodeType() == 302){
            cNode = contextNode.getStart().getContNode();
        }
        else{
            cNode = contextNode.oneUp(absoluteRoot);
        }
        while(cNode != null){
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
        // The copy gets the unstripped mString, so stripping happens again on the copy.
        return new AncestorPIAxis(mString);
    }
}
