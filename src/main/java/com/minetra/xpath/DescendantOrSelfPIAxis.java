/*
 * Lists, in document pre-order, the processing instructions in the subtree rooted at contextNode
 * whose target equals XPathUtils.stripLiteral(mString), contextNode itself included. getFirst
 * restarts the walk at contextNode and getNext resumes from currentNode, so getNext only makes
 * sense after getFirst; both advance through the private bounded getNext step. getSize walks the
 * same subtree with its own local cursor, leaving the iteration untouched, and caches the count in
 * size, where -1 means not yet counted.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/** Nodes on the descendant-or-self axis which are processing instructions with a certain name */
public class DescendantOrSelfPIAxis extends NameAxis
{
    public DescendantOrSelfPIAxis(String pi)
    {
        super(pi);
    }


    public DomLocation getMin()
    {
        return getFirst();
    }


    public DomLocation getFirst()
    {
        // currentIndex counts the matches returned so far, so after a match it holds the 1-based
        // position of currentNode.
        currentIndex = 0;
        currentNode = contextNode;
        while (currentNode != null)
        {
            // 7 = processing instruction
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()))
            {
                currentIndex++;
                break;
            }
            currentNode = getNext(currentNode);
        }
        return currentNode;
    }


    public DomLocation getNext()
    {
        currentNode = getNext(currentNode);
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) currentNode).getTarget()))
            {
                currentIndex++;
                break;
            }
            currentNode = getNext(currentNode);
        }
        return currentNode;
    }


    public int getSize()
    {
        if (size != -1)
        {
            return size;
        }
        size = 0;
        DomLocation cNode = contextNode;
        while (cNode != null)
        {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && XPathUtils.stripLiteral(mString).equals(((ProcessingInstruction) cNode).getTarget()))
            {
                size++;
            }
            cNode = getNext(cNode);
        }
        return size;
    }


    /**
     * Pre-order successor bounded by contextNode: for context A with children B (holding C) and D
     * the walk is A, B, C, D; from D there is no sibling, the climb reaches A and the result is
     * null.
     */
    private DomLocation getNext(DomLocation node)
    {
        if (node.hasChildNodes() == true)
        {
            return (DomLocation) node.getFirstChild();
        }

        while (!node.equals(contextNode) == true)
        {
            if (node.getNextSibling() != null)
            {
                return (DomLocation) node.getNextSibling();
            }
            node = node.oneUp(absoluteRoot);
        }
        return null;
    }


    public NodeSet copy()
    {
        // Only the name is passed on; context comes from a later setContextNode call.
        return new DescendantOrSelfPIAxis(mString);
    }

}
