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
 * The <code>MinetraPointIf</code> is a locator representing a singular position in the repository. It
 * is represented with a container node (CNODE), and an index (IDX), which represents the offset of
 * this Point. The interpretation of the index is context-dependent. <p> There are two types of
 * points, <em>CHARACTER_POINTs</em> and <em>NODE_POINTs</em>, depending on the interpetation of
 * the IDX. <p> If CNODE is a terminal node (that is, CNODE can have no children), then the IDX is
 * interpreted as a character offset. Let <em>S</em> denote the string which, when prepended to the
 * value of CNODE's stringValue, will result in a string with IDX number of characters. That is, S
 * is the substring of CNODE's stringValue up to but excluding the IDXth character. If you were to
 * set CNODE's stringValue to S, then this point will become an empty point within the updated
 * CNODE. This CHARACTER_POINT, otherwise known as an 'empty point' is the range equivilient to
 * the empty string. <p> If CNODE is a nonterminal node, that is, CNODE can have children tree
 * children, then the IDX is interpreted as the number of tree children previous to the position
 * represented by this MinetraPointIf. Since order in XML is established by document order, the IDX
 * number of CNODE's tree children, counting acording to document order will be the tree children
 * that this point precedes. Thus if one specifies an MinetraPointIf with an IDX of zero, the
 * implication is that the MinetraPointIf is positioned at the start of CNODE's children, but does
 * not logically contain any of CNODE's tree children. An MinetraPointIf with an IDX of 10 for an
 * element CNODE that has 10 tree children will contain all of the tree children of that node, but
 * will not have any other descendant nodes outside that set of children. This view of the document
 * allows one to establish a range with logically correct boundaries, in the sense that the range
 * is not infringing into the 'middle' of a node, only capturing a some subset of the children of
 * that node. An MinetraPointIf with an IDX greater than the number of CNODE's tree children or less
 * than zero will result in an XPathException being thrown. <p> A MinetraPointIf <em>p1</em>
 * <em>equals</em> another MinetraPointIf <em>p2</em> if and only if p1's CNODE equals p2's CNODE, and
 * p1's IDX equals p2's IDX. 
 */

public class DomPoint implements DomLocation, MinetraPointIf {
  private DomNode containerNode;
  private int index;
  private short pointType;

  private DomNode immediatelyPrecedingNode;
  private DomNode immediatelyFollowingNode;

  public static final short CHARACTER_POINT = 0;
  public static final short NODE_POINT = 1;

  /**
   * Index rules: a negative index is always rejected. A character-type container allows 0 up to
   * its string length, so "abc" accepts 0..3. Any other container allows 0 up to its child count,
   * so an element with 2 children accepts 0..2. The upper value marks the position after the last
   * character or child.
   */
  public DomPoint(DomNode containerNode, int index) {
    if (index < 0) {
      throw new XPathException(22, "INVALID POINT: INDEX MUST BE GREATER THAN OR EQUAL TO ZERO");
    }
    this.containerNode = containerNode;
    this.index = index;
    switch (containerNode.getNodeType()) {
      case Node.ATTRIBUTE_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.COMMENT_NODE:
      case Node.DOCUMENT_TYPE_NODE:
      case org.w3c.dom.Node.NOTATION_NODE:
      case MinetraNodeIf.NAMESPACE_NODE:
        pointType = CHARACTER_POINT;

        // The string value is read only to check the bound; it is not stored.
        String stringValue = containerNode.getStringValue();
        if (index > stringValue.length()) {
          throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");
        }
        break;
      default:
        pointType = NODE_POINT;
        if (index > containerNode.getNumberOfChildren()) {
          throw new XPathException(22, "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHILDREN");
        }
        break;
    }
  }

  /**
   * This constructor does no validation; the caller must supply a container, index and type that
   * agree.
   */
  public DomPoint(DomNode containerNode, int index, short pointType) {
    this.containerNode = containerNode;
    this.index = index;
    this.pointType = pointType;
  }

  public DomNode getContNode() {
    return containerNode;
  }

  public int getIndex() {
    return index;
  }

  /**
   * A point has no start point of its own, so callers that accept any location must handle null
   * here.
   */
  public DomPoint getStart() {
    return null;
  }

  public short getPointType() {
    return pointType;
  }

  /**
   * The result is cached on first use and never refreshed if the tree changes later; a null result
   * is not cached and is recomputed on each call. For a node point the preceding node is the
   * index-th child, counted from 1, so index 2 gives the second child. At index 0 it is the
   * element's last attribute, otherwise its last namespace node, otherwise the container itself. A
   * character point returns its container.
   */
  public DomNode getImmediatelyPrecedingNode() {
    // construct cache for this value
    if (immediatelyPrecedingNode != null) {

      // Cache
      return immediatelyPrecedingNode;

    }

    DomNode container = getContNode();
    if (getPointType() == NODE_POINT) {
      int nodeIndex = getIndex();
      if (nodeIndex == 0) {
        // return itself or virtual last attribute node
        if (container.getNodeType() == Node.ELEMENT_NODE) {
          if (((DomElement) container).hasAttributes()) {
            // Namespace and attributes don't have to be iterated in a SET
            NamedNodeMap attributes = ((DomElement) container).getAttributes();
            int length = attributes.getLength();
            immediatelyPrecedingNode = (DomNode) attributes.item(length - 1);
            // Cache
            return immediatelyPrecedingNode;
          } else {
            Iterator<DomNamespaceNode> namespaces = ((DomElement) container).getNamespaceNodesIterator();
            if (namespaces.hasNext()) {
              DomNamespaceNode namespace = null;
              // The iterator can only be walked forward, so it is run to the end to keep the last
              // namespace node.
              while (namespaces.hasNext()) {
                namespace = namespaces.next();
              }
              immediatelyPrecedingNode = namespace;
              // Cache
              return immediatelyPrecedingNode;
            }
          }
        }
        // If no attributes available, return the element itself as last position
        immediatelyPrecedingNode = container;
        // Cache
        return immediatelyPrecedingNode;
      } else {
        if (container.hasChildNodes()) {
          DomNode child = container.getFirstChild();
          // Starts at 1 because child already holds the first child; the walk stops early on null
          // when there are fewer children than the index.
          for (int i = 1; i < nodeIndex; i++) {
            child = child.getNextSibling();
            if (child == null) {
              break;
            }
          }
          // Cache
          immediatelyPrecedingNode = child;
          return immediatelyPrecedingNode;
        } else {
          // Container has no children
          return null;
        }
      }
    } else {
      // This is a CHARACTER_POINT, return the container
      immediatelyPrecedingNode = container;
      // Cache
      return immediatelyPrecedingNode;
    }
  }

  /**
   * Cached like the preceding node, and a null result is likewise recomputed. For a node point
   * this is the index-th child counted from 0, so index 0 gives the first child. When the index
   * equals the child count, the next sibling of the container or of its nearest ancestor below the
   * document is used instead. A childless container or a character point takes the next node in
   * document order.
   */
  public DomNode getImmediatelyFollowingNode() {
    // construct cache for this value
    if (immediatelyFollowingNode != null) {

      // Cache
      return immediatelyFollowingNode;

    }
    DomNode container = getContNode();
    // Needed because of DocumentNode
    Node root = container.getNodeType() == Node.DOCUMENT_NODE ? (Node) container : container.getOwnerDocument();
    
    if (getPointType() == NODE_POINT) {
      int nodeIndex = getIndex();
      if (container.hasChildNodes()) {

        // Get the (nodeIndex)th child
        immediatelyFollowingNode = container.getFirstChild();
        for (int i = 0; i < nodeIndex; i++) {
          immediatelyFollowingNode = immediatelyFollowingNode.getNextSibling();
        }
        // A document container has no siblings, so it does not climb and the result stays null.
        if (immediatelyFollowingNode == null && container.getNodeType() != Node.DOCUMENT_NODE) {
          if (container.getNextSibling() != null) {
            // Set to sibling after context node
            immediatelyFollowingNode = container.getNextSibling();
            // Cache 
            return immediatelyFollowingNode;
          }
          DomNode context = container.getOwnerNode();
          // The climb stops below the document node, so the search never leaves the document's
          // content.
          while (context != null && context.getNodeType() != Node.DOCUMENT_NODE) {
            if (context.getNextSibling() != null) {
              // Set to sibling after context's parent (or ancestor)
              immediatelyFollowingNode = context.getNextSibling();
              // Cache 
              return immediatelyFollowingNode;
            }
            // Recursively check parent's siblings
            context = context.getOwnerNode();
          }
        }
        // Cache 
        return immediatelyFollowingNode;
      } else {
        immediatelyFollowingNode = container.getNextNodeInDocOrder(root);
        // Cache 
        return immediatelyFollowingNode;
      }
    } else {
      // This is a CHARACTER_POINT
      immediatelyFollowingNode = container.getNextNodeInDocOrder(root);
      // Cache 
      return immediatelyFollowingNode;
    }
  }

  public short getNodeType() {
    return 301;
  }

  /**
   * A point is not part of the node tree, so all navigation returns null or false and its string
   * value is empty.
   */
  public Node getParentNode() {
    return null;
  }

  public boolean hasChildNodes() {
    return false;
  }

  public Node getFirstChild() {
    return null;
  }

  public Node getPreviousSibling() {
    return null;
  }

  public Node getNextSibling() {
    return null;
  }

  public NamedNodeMap getAttributes() {
    return null;
  }

  public Document getOwnerDocument() {
    return null;
  }

  public String getLocalName() {
    return null;
  }

  public String getNamespaceURI() {
    return null;
  }

  public String getExpandedNodeName() {
    return null;
  }

  public Element getNextSiblingElementBySameName() {
    return null;
  }

  public Node getFirstChildElementByName(int localNameId, int namespaceId) {
    return null;
  }

  public DomNode getNextNodeInDocOrder() {
    return null;
  }

  public String getStringValue() {
    return "";
  }

  // equality

  public boolean equals(Object other) {
    // Equality uses only the container and the index; the point type and cached neighbours are
    // ignored, and hashCode uses the same two fields.
    if (other == null) {
      return false;
    } else if (other == this) {
      return true;
    } else if (other instanceof DomPoint) {
      DomPoint oPoint = (DomPoint) other;
      if (oPoint.getContNode().equals(getContNode()) && oPoint.getIndex() == getIndex()) {
        return true;
      }
    }
    return false;
  }

  public int hashCode() {
    return getContNode().hashCode() ^ getIndex();
  }

  public DomRange getCoveringRange() {
    // The covering range is an empty range that starts and ends at this point, and it goes through
    // DomRange's validation.
    return new DomRange(this, this);
  }

  public DomLocation oneUp() {
    return null;
  }

  public DomLocation oneUp(DomLocation absoluteRoot) {
    return null;
  }

  public short getLocationType() {
    return getNodeType();
  }

  public DomNode getContainerNode() {
    return getContNode();
  }

  public Namebase getNameBase() {
    return null;
  }
}
