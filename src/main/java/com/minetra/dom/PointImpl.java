/*
 * Models a location as a container node plus an offset, for use in point and range evaluation. The
 * validating constructor classifies the point as a character point, whose index counts characters
 * of the container's string value, or as a node point, whose index counts children. It then bounds
 * the index to match. getPreviousNode and getNextNode turn the offset into neighbouring nodes in
 * document order and cache what they find, and range code uses them as traversal boundaries. Tree
 * accessors return null or empty values because a point is not itself a tree node.
 */
package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xpath.XPathException;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A point location: a container node together with an index into it.
 */
public class PointImpl implements DomLocation, MinetraPointIf {
    /**
     * Container and index identify the point and are the only state used by equals and hashCode.
     */
    private DomNode containerNode;
    private int index;
    private short pointType;
    /**
     * Lazily computed neighbours; a null result is not remembered, so the lookup is repeated on
     * later calls.
     */
    private DomNode previousNode;
    private DomNode nextNode;

    public static final short CHARACTER_POINT = 0;
    public static final short NODE_POINT = 1;

    public PointImpl(DomNode containerNode, int index) {
        if (index < 0) {
            throw new XPathException(22, "INVALID POINT: INDEX MUST BE GREATER THAN OR EQUAL TO ZERO");
        }
        this.containerNode = containerNode;
        this.index = index;
        // Attributes, text, CDATA, processing instructions, comments, doctypes, notations and one
        // further node type code bound the index by string length, e.g. a text node holding "abc"
        // accepts 0 to 3. Every other container bounds it by child count, so an element with two
        // children accepts 0 to 2. The upper bound is inclusive because a point may sit after the
        // last character or child.
        switch (containerNode.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.NOTATION_NODE:
            case 202:
                this.pointType = CHARACTER_POINT;
                String stringValue = containerNode.getStringValue();
                if (index > stringValue.length()) {
                    throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");
                }
                break;
            default:
                this.pointType = NODE_POINT;
                if (index > containerNode.getNumberOfChildren()) {
                    throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHILDREN");
                }
        }
    }

    /**
     * Takes the type as given and performs no bounds or sign checks, so callers must supply a
     * consistent container, index and type.
     */
    public PointImpl(DomNode containerNode, int index, short type) {
        this.containerNode = containerNode;
        this.index = index;
        this.pointType = type;
    }

    /*
     * Methods from DomLocation
     */
    @Override
    public DomNode getContainer() {
        return this.containerNode;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public PointImpl startPointOf() {
        return null;
    }

    /**
     * Returns the point type.
     *
     * @return Point type.
     */
    public short getPointType() {
        return this.pointType;
    }

    /**
     * Get the previous node to visit in document order.
     *
     * @return The previous node to visit in document order.
     */
    public DomNode getPreviousNode() {
        if (this.previousNode != null) {
            return this.previousNode;
        }
        DomNode container = getContainer();
        // At a node point with index 0 in an element, the previous node is its last attribute,
        // else its last namespace node, else the element itself. At index k above 0 it is child
        // k-1, and a character point yields its container.
        if (getPointType() == NODE_POINT) {
            int childIndex = getIndex();
            if (childIndex == 0) {
                if (container.getNodeType() == Node.ELEMENT_NODE) {
                    if (((DomElement) container).hasAttributes()) {
                        NamedNodeMap attributes = ((DomElement) container).getAttributeNodeMap();
                        int length = attributes.getLength();
                        this.previousNode = (DomNode) attributes.item(length - 1);
                        return this.previousNode;

                    } else {
                        // The iterator is drained to reach the final namespace node, since it
                        // offers no direct access to the last entry.
                        Iterator<DomNamespaceNode> namespaces = ((DomElement) container).getNamespaceNodesIterator();
                        if (namespaces.hasNext()) {
                            DomNamespaceNode namespace = null;
                            while (namespaces.hasNext()) {
                                namespace = namespaces.next();
                            }
                            this.previousNode = namespace;
                            return this.previousNode;
                        }
                    }
                }
                this.previousNode = container;
                return this.previousNode;
            } else {
                if (container.hasChildNodes()) {
                    DomNode child = container.getFirstChild();
                    // Starting from the first child and stepping childIndex-1 times lands on the
                    // child just before the offset, e.g. index 3 gives the third child; the loop
                    // stops early if the siblings run out.
                    for (int i = 1; i < childIndex; i++) {
                        child = child.getNextSibling();
                        if (child == null) {
                            break;
                        }
                    }
                    this.previousNode = child;
                    return this.previousNode;
                } else {
                    // A container without children gives null here, and nothing is cached.
                    return null;
                }
            }
        } else {
            this.previousNode = container;
            return this.previousNode;
        }
    }

    /**
     * Get the next node to visit in document order.
     *
     * @return The next node to visit in document order.
     */
    public DomNode getNextNode() {
        if (this.nextNode != null) {
            return this.nextNode;
        }
        DomNode container = getContainer();
        Node root;
        // A document node is its own traversal root; any other container uses its tree root, so
        // document-order walks stay within the same tree.
        if (container.getNodeType() == Node.DOCUMENT_NODE) {
            root = container;
        } else {
            root = container.getTreeRoot();
        }
        if (getPointType() == NODE_POINT) {
            int childIndex = getIndex();
            if (container.hasChildNodes()) {
                this.nextNode = container.getFirstChild();
                // Stepping childIndex times from the first child lands on the child at the offset;
                // when the offset equals the child count, the walk ends in null.
                for (int i = 0; i < childIndex; i++) {
                    this.nextNode = this.nextNode.getNextSibling();
                }
                // Past the last child, the next node is the container's next sibling or the
                // nearest ancestor's next sibling, stopping at the document node; if none exists,
                // null is returned.
                if (this.nextNode == null && container.getNodeType() != Node.DOCUMENT_NODE) {
                    if (container.getNextSibling() != null) {
                        this.nextNode = container.getNextSibling();
                        return this.nextNode;
                    } else {
                        DomNode parent = container.getParentNode();
                        while (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE) {
                            if (parent.getNextSibling() != null) {
                                this.nextNode = parent.getNextSibling();
                                return this.nextNode;
                            }
                            parent = parent.getParentNode();
                        }
                    }
                }
                return this.nextNode;

            } else {
                // Childless containers, and character points below, which lie inside their
                // container, take the container's successor in document order within root.
                this.nextNode = container.getNextNodeInDocOrder(root);
                return this.nextNode;
            }
        } else {
            this.nextNode = container.getNextNodeInDocOrder(root);
            return this.nextNode;
        }
    }

    @Override
    public short getNodeType() {
        // Location type code shared with getLocationType; range objects report a different code.
        return 301;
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
    public String getStringValue() {
        // A point covers no characters, so its string value is empty.
        return "";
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
        // Point type is not compared: two points are equal when their containers are equal and
        // their indexes match, consistent with hashCode.
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            if (o instanceof PointImpl) {
                PointImpl oPoint = (PointImpl) o;
                return oPoint.getContainer().equals(getContainer()) && oPoint.getIndex() == getIndex();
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
        // Combining the container hash with the index by XOR gives equal points equal hashes, as
        // equals requires.
        return getContainer().hashCode() ^ getIndex();
    }

    @Override
    public RangeImpl toRange() {
        // The resulting range starts and ends at this point and still passes through the range
        // constructor's document and type checks.
        return new RangeImpl(this, this);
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

    public DomNode getContainerNodeRef() {
        return this.getContainer();
    }

    @Override
    public Namebase getOwnerElementNode() {
        return null;
    }

    @Override
    public MinetraNodeIf getContainerNode() {
        return this.getContainerNodeRef();
    }
}
