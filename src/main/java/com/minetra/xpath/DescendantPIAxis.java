/*
 * Yields, in document pre-order, the processing instructions strictly below contextNode whose
 * target equals XPathUtils.stripLiteral(mString). contextNode itself is skipped because both
 * getFirst and getSize start from getNext(contextNode). getNext resumes from currentNode, so it
 * must follow getFirst. getSize counts on a separate cursor and caches the result in size, where
 * -1 means not counted yet.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/** Nodes on the descendant axis which are processing instructions with a certain name */
public class DescendantPIAxis extends NameAxis
{
    public DescendantPIAxis(String pi)
    {
        super(pi);
    }


    public DomLocation getMin()
    {
        return getFirst();
    }


    public DomLocation getFirst()
    {
        // currentIndex becomes the 1-based position of the returned match and is raised once per
        // match in getNext.
        currentIndex = 0;
        currentNode = getNext(contextNode);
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
        DomLocation cNode = getNext(contextNode);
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
     * Bounded pre-order step: context A with children B (holding C) and D visits B, C, D; from C
     * the climb goes to B, whose sibling D is returned, and from D the climb reaches A and yields
     * null. A childless contextNode gives null at once, so the set is empty.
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
        return new DescendantPIAxis(mString);
    }

}
