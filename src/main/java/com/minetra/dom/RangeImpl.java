/*
 * Represents the span between two points and derives its string value and character offsets from
 * the text in between. The constructor checks that both points belong to the same document and are
 * in acceptable order. It also requires both to share a container unless the start container is an
 * element, text or document node. getStringValue and the two offset lookups walk the same path:
 * the tail of a starting text node, then each whole text node met in document order up to a
 * boundary node, then the head of an ending text node. Tree accessors return null because a range
 * is not a tree node.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.interfaces.MinetraRangeIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A range location between a start point and an end point.
 */
public class RangeImpl implements DomLocation, MinetraRangeIf {
    /**
     * Fixed at construction; equals and hashCode depend only on these two points.
     */
    private PointImpl startPoint;
    private PointImpl endPoint;

    public RangeImpl(PointImpl startPoint, PointImpl endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        // Exceptions to be thrown when the Range is created.
        DomDocument doc1 = startPoint.getContainer().getOwnerDomDocument();
        DomDocument doc2 = endPoint.getContainer().getOwnerDomDocument();
        if (doc1 == null ? doc2 != null : !doc1.equals(doc2)) {
            throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT IN DIFFERENT DOCUMENTS");
        } else if (DocumentOrderComparator.compareDocumentOrder(startPoint, endPoint) == 1) {
            throw new XPathException(21, "INVALID RANGE: STARTPOINT BEFORE ENDPOINT");
        } else {
            short startPointType = startPoint.getContainer().getNodeType();
            // Start containers other than elements, text nodes and documents, such as comments or
            // attributes, cannot reach across nodes, so both points must then sit in the very same
            // container.
            if (startPointType != Node.ELEMENT_NODE && startPointType != Node.TEXT_NODE && startPointType != Node.DOCUMENT_NODE) {
                if (!startPoint.getContainer().equals(endPoint.getContainer())) {
                    throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT CANNOT FORM RANGE");
                }
            }
        }
    }

    /*
     * Methods from DomLocation
     */
    @Override
    public PointImpl startPointOf() {
        return this.startPoint;
    }

    public PointImpl endPointOf() {
        return this.endPoint;
    }

    /**
     * To actually find the string value of the range, a uni-directional
     * traversal over the range is performed from start- to endpoint. Text nodes
     * that are partially within the range, are only taken to a certain extend,
     * and those wholly covered, are taken on the be full.
     *
     * @return The stringvalue of the range.
     */
    @Override
    public String getStringValue() {
        PointImpl startPoint = startPointOf();
        PointImpl endPoint = endPointOf();
        // Identical start and end points enclose nothing.
        if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getIndex() == endPoint.getIndex()) {
            return "";
        }
        // When both points are inside one character-bearing container, the result is the substring
        // between the two offsets, e.g. "abcdef" from 1 to 4 gives "bcd".
        if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getPointType() == PointImpl.CHARACTER_POINT) {
            String stringValue = startPoint.getContainer().getStringValue();
            if (stringValue != null) {
                return stringValue.substring(startPoint.getIndex(), endPoint.getIndex());
            }
            return "";
        }
        StringBuilder result = new StringBuilder();
        DomNode startContainerNode = startPoint.getContainer();
        DomNode endContainerNode = endPoint.getContainer();
        Node root;
        // Get the actual root of the document.
        if (startContainerNode.getNodeType() == Node.DOCUMENT_NODE) {
            root = startContainerNode;
        } else {
            root = startContainerNode.getTreeRoot();
        }
        DomNode from;
        // A starting text node contributes only the characters from its offset on; otherwise
        // traversal begins at the start point's next node.
        if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
            result.append(((DomText) startContainerNode).getData().substring(startPoint.getIndex()));
            // Set 'from' to succeeding node
            from = startContainerNode.getNextNodeInDocOrder(root);
        } else {
            from = startPoint.getNextNode();
        }
        DomNode to;
        // A text end container is itself the stopping boundary so that its prefix can be added
        // separately; otherwise traversal stops at the node following the end point.
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            to = endContainerNode;
        } else {
            to = endPoint.getNextNode();
        }
        // Only nodes of type TEXT_NODE add content; elements and other nodes are passed over.
        // Example: start in "hello" at 2, an element holding "X" in between, and end in "world" at
        // 3 give "llo", "X" and "wor", so "lloXwor".
        while (from != null && !from.equals(to)) {
            // if it is a text node, add the entire content
            if (from.getNodeType() == Node.TEXT_NODE) {
                result.append(((DomText) from).getData());
            }
            from = from.getNextNodeInDocOrder(root);
        }
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            result.append(((DomText) endContainerNode).getData().substring(0, endPoint.getIndex()));
        }
        return result.toString();
    }

    /**
     * Converts a character offset, counted from the start of this range's string value, into a
     * point in the text node that holds that character. An offset landing exactly at the end of
     * one text node is placed at index 0 of the next text node. Offsets past the collected text
     * raise an XPathException.
     */
    public PointImpl getPointAtOffset(int index) {
        PointImpl startPoint = startPointOf();
        PointImpl endPoint = endPointOf();
        if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getIndex() == endPoint.getIndex()) {
            // For an empty range the offset is applied to the shared container directly, and the
            // point constructor performs the bounds check.
            return new PointImpl(startPoint.getContainer(), index);
        }
        if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getPointType() == PointImpl.CHARACTER_POINT) {
            // The limit is the range's own text length, i.e. end index minus start index, and the
            // resulting index is shifted by the start offset.
            if (index > this.getStringValue().length()) {
                throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
            }
            return new PointImpl(startPoint.getContainer(), index + startPoint.getIndex());
        }

        PointImpl result;
        int resultLength;
        StringBuilder resultString = new StringBuilder();
        DomNode startContainerNode = startPoint.getContainer();
        DomNode endContainerNode = endPoint.getContainer();
        Node root;
        if (startContainerNode.getNodeType() == Node.DOCUMENT_NODE) {
            root = startContainerNode;
        } else {
            root = startContainerNode.getTreeRoot();
        }
        DomNode from;
        if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
            // The whole start node's value is accumulated rather than its tail, so the offset is
            // shifted by the start index to line up with it. With the example above, offset 4
            // becomes 6, passes "hello" (5) and "X" (total 6), and resolves in "wor" at 6 - 6 = 0,
            // the "w".
            index += startPoint.getIndex();
            resultLength = resultString.length();
            resultString.append(startContainerNode.getNodeValue());
            if (index < resultString.length()) {
                result = new PointImpl(startContainerNode, index - resultLength);
                return result;
            }
            from = startContainerNode.getNextNodeInDocOrder(root);
        } else {
            from = startPoint.getNextNode();
        }
        DomNode to;
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            to = endContainerNode;
        } else {
            to = endPoint.getNextNode();
        }
        while (from != null && !from.equals(to)) {
            if (from.getNodeType() == Node.TEXT_NODE) {
                // resultLength holds the count of characters before this node, so subtracting it
                // turns the overall offset into an index inside the node.
                resultLength = resultString.length();
                resultString.append(from.getNodeValue());
                if (index < resultString.length()) {
                    result = new PointImpl(from, index - resultLength);
                    return result;
                }
            }
            from = from.getNextNodeInDocOrder(root);
        }
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            resultLength = resultString.length();
            resultString.append(endContainerNode.getNodeValue().substring(0, endPoint.getIndex()));
            if (index < resultString.length()) {
                result = new PointImpl(endContainerNode, index - resultLength);
                return result;
            }
        }
        // Reached when the offset is not below the total collected text.
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");

    }

    /**
     * Uses the same walk as getPointAtOffset but compares with <=, so an offset at a node boundary
     * resolves to the end of the earlier text node. With the example text, offset 3 becomes 5 and
     * gives index 5 in "hello", where getPointAtOffset gives index 0 in "X".
     */
    public PointImpl getPointAtOffsetInclusive(int index) {
        PointImpl startPoint = startPointOf();
        PointImpl endPoint = endPointOf();
        if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getIndex() == endPoint.getIndex()) {
            return new PointImpl(startPoint.getContainer(), index);

        } else if (startPoint.getContainer().equals(endPoint.getContainer()) && startPoint.getPointType() == PointImpl.CHARACTER_POINT) {
            if (index > this.getStringValue().length()) {
                throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
            }
            return new PointImpl(startPoint.getContainer(), index + startPoint.getIndex());
        }

        PointImpl result;
        int resultLength;
        StringBuilder resultString = new StringBuilder();
        DomNode startContainerNode = startPoint.getContainer();
        DomNode endContainerNode = endPoint.getContainer();
        Node root;
        if (startContainerNode.getNodeType() == Node.DOCUMENT_NODE) {
            root = startContainerNode;
        } else {
            root = startContainerNode.getTreeRoot();
        }
        DomNode from;
        if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
            index += startPoint.getIndex();
            resultLength = resultString.length();
            resultString.append(startContainerNode.getNodeValue());
            if (index <= resultString.length()) {
                result = new PointImpl(startContainerNode, index - resultLength);
                return result;
            }
            from = startContainerNode.getNextNodeInDocOrder(root);
        } else {
            from = startPoint.getNextNode();
        }
        DomNode to;
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            to = endContainerNode;
        } else {
            to = endPoint.getNextNode();
        }
        while (from != null && !from.equals(to)) {
            if (from.getNodeType() == Node.TEXT_NODE) {
                resultLength = resultString.length();
                resultString.append(from.getNodeValue());
                if (index <= resultString.length()) {
                    result = new PointImpl(from, index - resultLength);
                    return result;
                }
            }
            from = from.getNextNodeInDocOrder(root);
        }
        if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
            resultLength = resultString.length();
            resultString.append(endContainerNode.getNodeValue().substring(0, endPoint.getIndex()));
            if (index <= resultString.length()) {
                result = new PointImpl(endContainerNode, index - resultLength);
                return result;
            }
        }
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");

    }

    @Override
    public DomNode getContainer() {
        // A range has no single container node, so null is returned; the start and end points
        // carry the containers.
        return null;
    }

    @Override
    public short getNodeType() {
        // Range location type code, distinct from the point code and also returned by
        // getLocationType.
        return 302;
    }

    @Override
    public Node getParentNode() {
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public Node getFirstChild() {
        return null;
    }

    @Override
    public Node getPreviousSibling() {
        return null;
    }

    @Override
    public Node getNextSibling() {
        return null;
    }

    @Override
    public NamedNodeMap getAttributes() {
        return null;
    }

    @Override
    public Document getOwnerDocument() {
        return null;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public String getPrefixOrNull() {
        return null;
    }

    @Override
    public Element getElementNode() {
        return null;
    }

    @Override
    public Node lookupNode(int postfixCode, int namespaceURICode) {
        return null;
    }

    @Override
    public DomNode getRootNode() {
        return null;
    }

    @Override
    public RangeImpl toRange() {
        // A range is already a range, so the same instance is returned.
        return this;
    }

    /**
     * Indicates whether some other object is "equal to" this one. Method
     * overriden from java.lang.Object.equals();
     *
     * @param o The object to compare to.
     * @return Whether or not two objects have are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            if (o instanceof RangeImpl) {
                RangeImpl oRange = (RangeImpl) o;
                PointImpl oStartPoint = oRange.startPointOf();
                PointImpl oEndPoint = oRange.endPointOf();
                // Delegates to PointImpl.equals, so two ranges match when both start points and
                // both end points have equal containers and indexes.
                return this.startPointOf().equals(oStartPoint) && this.endPointOf().equals(oEndPoint);
            }
            return false;
        }
    }

    /**
     * Returns a hash code value for the object. Method overridden from
     * java.lang.Object.hashCode();
     *
     * @return A hash code value for this object.
     */
    @Override
    public int hashCode() {
        // XOR of the two point hashes; swapping start and end gives the same hash, which still
        // keeps equal ranges on equal hashes.
        return startPointOf().hashCode() ^ endPointOf().hashCode();
    }

    @Override
    public DomLocation getRootPoint() {
        return null;
    }

    @Override
    public DomLocation toAbsolute(DomLocation absoluteRoot) {
        return null;
    }

    @Override
    public short getLocationType() {
        return this.getNodeType();
    }

    @Override
    public MinetraPointIf getStartPoint() {
        return this.startPointOf();
    }

    @Override
    public MinetraPointIf getEndPoint() {
        return this.endPointOf();
    }

    @Override
    public Namebase getOwnerElementNode() {
        return null;
    }
}
