/*
 * Maps each location selected by an inner expression to its end point. Each entry point binds
 * evaluator to this set's own context and evaluates it; getFirst keeps the resulting node set in
 * currentLocationSet, which getNext then advances, so getNext needs a prior getFirst. Element and
 * document nodes become a point after their last child, text, comment and processing-instruction
 * nodes a point after their last character, and ranges (type 302) their end, while attribute and
 * namespace nodes raise an error.
 */
package com.minetra.xpath;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeComparator;
import com.minetra.dom.DomPoint;
import com.minetra.dom.DomRange;
import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/** End points of the locations selected by an expression */
public class EndPoint extends NodeSet
{

    private XPathEvaluator evaluator;
    /**
     * Location set from the last getFirst; transient, so default serialization leaves it out.
     */
    private transient NodeSet currentLocationSet;


    public EndPoint(XPathEvaluator evaluator)
    {
        super();
        // Marked unordered, so consumers checking isOrdered do not treat the converted points as
        // document order.
        this.ordered = false;
        this.evaluator = evaluator;
    }


    public DomLocation getMin()
    {
        // getMin evaluates the expression afresh and walks its own result, so it leaves
        // currentLocationSet and the getFirst/getNext cursor alone.
        evaluator.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = evaluator.go();
        NodeSet locationSet = result.getNodeSetValue();
        locationSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        DomLocation location = locationSet.getFirst();
        DomLocation oldLocation = null;
        while (location != null)
        {
            switch (location.getNodeType())
            {
                case Node.DOCUMENT_NODE: // fall through
                case Node.ELEMENT_NODE:
                    // An element with 3 children becomes DomPoint(element, 3), the position after
                    // its last child.
                    location = new DomPoint((DomNode) location, ((DomNode) location).getNumberOfChildren());
                    break;
                case Node.TEXT_NODE: // fall through
                case Node.COMMENT_NODE: // fall through
                case Node.PROCESSING_INSTRUCTION_NODE:
                    // A text node "hello" becomes DomPoint(text, 5), just after its last
                    // character.
                    location = new DomPoint((DomNode) location, location.getStringValue().length());
                    break;
                case 302:
                    location = ((DomRange) location).getEnd();
                    break;
                case Node.ATTRIBUTE_NODE: // fall through
                case MinetraNodeIf.NAMESPACE_NODE:
                    // Attribute and namespace nodes have no end point, so the whole evaluation
                    // aborts with error 19 instead of skipping them.
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                // Other node types pass through unchanged.
                default:
                    break;
            }
            // A converted point replaces the kept candidate only when compareOrder(location,
            // oldLocation) returns -1; the first comparison is made against null.
            if (DomNodeComparator.compareOrder(location, oldLocation) == -1)
            {
                oldLocation = location;
            }
            location = locationSet.getNext();
        }
        return oldLocation;
    }


    public DomLocation getFirst()
    {
        currentIndex = 0;
        evaluator.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = evaluator.go();
        currentLocationSet = result.getNodeSetValue();
        currentLocationSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        currentNode = currentLocationSet.getFirst();

        if (currentNode != null)
        {
            switch (currentNode.getNodeType())
            {
                case Node.DOCUMENT_NODE: // fall through
                case Node.ELEMENT_NODE:
                    currentNode = new DomPoint((DomNode) currentNode, ((DomNode) currentNode).getNumberOfChildren());
                    break;
                case Node.TEXT_NODE: // fall through
                case Node.COMMENT_NODE: // fall through
                case Node.PROCESSING_INSTRUCTION_NODE:
                    currentNode = new DomPoint((DomNode) currentNode, currentNode.getStringValue().length());
                    break;
                case 302:
                    currentNode = ((DomRange) currentNode).getEnd();
                    break;
                case Node.ATTRIBUTE_NODE: // fall through
                case MinetraNodeIf.NAMESPACE_NODE:
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                default:
                    break;
            }
            // currentIndex is 1 after the first point and grows by one per point in getNext.
            currentIndex++;
            return currentNode;
        }
        currentNode = null;
        return null;
    }


    public DomLocation getNext()
    {
        currentNode = currentLocationSet.getNext();
        if (currentNode != null)
        {
            switch (currentNode.getNodeType())
            {
                case Node.DOCUMENT_NODE: // fall through
                case Node.ELEMENT_NODE:
                    currentNode = new DomPoint((DomNode) currentNode, ((DomNode) currentNode).getNumberOfChildren());
                    break;
                case Node.TEXT_NODE: // fall through
                case Node.COMMENT_NODE: // fall through
                case Node.PROCESSING_INSTRUCTION_NODE:
                    currentNode = new DomPoint((DomNode) currentNode, currentNode.getStringValue().length());
                    break;
                case 302:
                    currentNode = ((DomRange) currentNode).getEnd();
                    break;
                case Node.ATTRIBUTE_NODE: // fall through
                case MinetraNodeIf.NAMESPACE_NODE:
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                default:
                    break;
            }
            currentIndex++;
            return currentNode;
        }
        currentNode = null;
        return null;
    }


    public int getSize()
    {
        if (size != -1)
        {
            return size;
        }

        // Counting runs on a fresh copy bound to the same context, so this instance's cursor is
        // untouched; the copy is wrapped in an OrderedUniqueNodeSet and that wrapper's count is
        // cached in size.
        EndPoint mCopy = (EndPoint) copy();
        mCopy.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        OrderedUniqueNodeSet orderedUniqueNodeSet;
        orderedUniqueNodeSet = new OrderedUniqueNodeSet(mCopy);

        orderedUniqueNodeSet.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        size = orderedUniqueNodeSet.getSize();
        return size;
    }


    public NodeSet copy()
    {
        // The copy shares the same evaluator object.
        return new EndPoint(evaluator);
    }

}
