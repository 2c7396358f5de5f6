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
 * The <code>MinetraRangeIf</code> interface is a range in the repository, it is represented by two
 * points, the 'start point' and the 'end point'. The start point and the end point can be seen as
 * context markers, (p1,p2]. For instance, if the start point is at index 5 of a text node with 10
 * chars, the string value of context.id will start at position 6, if the end point is at position
 * '9' the end value of the context.id is at position 9. <p> If start point and end point are at the
 * same container node, the following holds; if the points have the same index and they are pointing
 * to a node with terminal children (text,comment,attribute) the range is reduced to an empty range,
 * if the index is different, but pointing at the same node, the range is reduced to a range with
 * another String Value then the container node, that is, it starts at the position indicated by the
 * start point and ends at the position indicated by the end point. </p> <p> If start point and end
 * point point to different nodes, the same holds if the nodes are terminal nodes (text, comment,
 * attribute). Except that the start point points to a node that is before the end point, in that
 * case the range of string value THIS startpoint to end of the first node has to be added, together
 * with the range of string value container node of the end point to start of THIS node. If the end
 * point and start point do not point to a string node, special rules have to be taken into account,
 * because an empty node (I mean a node that has no children but is not a string node) is rendered
 * as an empty string. These rules are therefore defines in the getStringValue of that particular
 * node, that way a point pointing to an element node with three empty text children have an
 * increasing index (1 -> 4), but the string value is still an empty string. However, the string
 * value of a range context (container elem,[1-2]] is the concatenation of the string values of the
 * second and the third text node!!! Therefore, the documentOrdering and string value of ranges are
 * not 'compatible, as they are with points (when points are reduced to the most inner node(s) using
 * pointsToRange, in some cases two succeeding points p1,p2 have the same docorder and stringvalue;
 * in that either they are reduced to the same node, or to nodes which have either the same startpoint
 * of branches off (end parents are the same) or an endpoint is attached to an 'empty' node (like an
 * element node), that cannot be interpreted as a string node (e.g. element node has to empty text
 * node children). For ranges this is not the case! 
 */

public class DomRange implements DomLocation, MinetraRangeIf {

  private DomPoint startPoint;
  private DomPoint endPoint;

  public DomRange(DomPoint sp, DomPoint ep) {
    startPoint = sp;
    endPoint = ep;

    // Both points must belong to the same owner document. Two null owners count as the same.
    DomDocument startDoc = startPoint.getContNode().getOwnerDomDocument();
    DomDocument endDoc = endPoint.getContNode().getOwnerDomDocument();
    if (startDoc == null ? endDoc != null : !startDoc.equals(endDoc)) {
      throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT IN DIFFERENT DOCUMENTS");
    } else if (DomNodeComparator.compareOrder(sp, ep) == 1) {
      throw new XPathException(21, "INVALID RANGE: STARTPOINT BEFORE ENDPOINT");
    }
    else {
      // Points in a container node other than a document, element or text node
      // can only form a range when both points share that container node.
      short sType = sp.getContNode().getNodeType();
      // Only the start container's type is tested. When it is not a document, element or text
      // node, both points must share one container.
      if (sType != Node.DOCUMENT_NODE && sType != Node.ELEMENT_NODE && sType != Node.TEXT_NODE 
          && !startPoint.getContNode().equals(endPoint.getContNode())) {
        throw new XPathException(21, "INVALID RANGE: STARTPOINT AND ENDPOINT CANNOT FORM RANGE");
      }
    }
  }

  public DomPoint getStart() {
    return startPoint;
  }

  public DomPoint getEnd() {
    return endPoint;
  }

  /**
   * Three cases. Equal container and index give "". A shared character container gives a
   * substring, so "abcdef" with start 1 and end 4 gives "bcd". Otherwise the result is the tail of
   * the start text, then every text node in document order up to the end, then the head of the end
   * text. Take "hello" at 2, an element holding "XY", and "world" at 3: the result is "llo" + "XY"
   * + "wor" = "lloXYwor".
   */
  public String getStringValue() {
    DomPoint start = getStart();
    DomPoint end = getEnd();
    String stringValue = "";

    if (start.getContNode().equals(end.getContNode()) && start.getIndex() == end.getIndex()) {
      // Case 1, start and end are at same container node,
      // and indexes are the same. This means the range
      // is empty.
      return "";
    } else if (start.getContNode().equals(end.getContNode()) && start.getPointType() == DomPoint.CHARACTER_POINT) {
      // Case 2, start and end are at same container nodes
      // At a terminal node.
      //
      stringValue = start.getContNode().getStringValue();
      if (stringValue != null) {
        return stringValue.substring(start.getIndex(), end.getIndex());
      } else {
        return "";
      }
    } else {
      // Case 3, start and end are not at the same container
      // node, or are but are not at a terminal container.
      //
      StringBuilder result = new StringBuilder();
      DomNode from = null;
      DomNode to = null;
      DomNode startContainerNode = start.getContNode();
      DomNode endContainerNode = end.getContNode();

      // Traversal is bounded by the start container's document, or by the container itself when it
      // is the document node.
      Node root = startContainerNode.getNodeType() == Node.DOCUMENT_NODE
                                                                              ? (Node) startContainerNode
                                                                              : startContainerNode.getOwnerDocument();

      if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
        result.append(((DomText) startContainerNode).getData().substring(start.getIndex()));
        from = startContainerNode.getNextNodeInDocOrder(root);
      } else {
        from = start.getImmediatelyFollowingNode();
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        to = endContainerNode;
      } else {
        // A non-text end container stops the walk at the node just after the end point, so that
        // node's text is left out.
        to = end.getImmediatelyFollowingNode();
      }

      while (from != null && !from.equals(to)) {
        // Only nodes whose type is TEXT_NODE add text; CDATA sections, comments and attribute
        // values add nothing.
        if (from.getNodeType() == Node.TEXT_NODE) {
          result.append(((DomText) from).getData());
        }
        from = from.getNextNodeInDocOrder(root);
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        result.append(((DomText) endContainerNode).getData().substring(0, end.getIndex()));
      }
      return result.toString();
    }
  }

  /**
   * This maps an offset into the range's string value to a concrete point. The strict < sends an
   * offset that falls on a boundary to the start of the next text node. With "ab" then "cd",
   * offset 2 gives ("cd", 0); findEndPoint uses <= and gives ("ab", 2) instead.
   */
  public DomPoint findStartPoint(int index) {
    DomPoint start = getStart();
    DomPoint end = getEnd();

    if (start.getContNode().equals(end.getContNode()) && start.getIndex() == end.getIndex()) {
      // Case 1, start and end are at same container node,
      // and indexes are the same. The new range will be
      // calculated from this point.
      return new DomPoint(start.getContNode(), index);
    } else if (start.getContNode().equals(end.getContNode()) && start.getPointType() == DomPoint.CHARACTER_POINT) {
      // Case 2, start and end are at same container nodes
      // At a terminal node.
      if (index > getStringValue().length()) {
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
      } else {

        // return the sought point
        return new DomPoint(start.getContNode(), index + start.getIndex());
      }
    } else {
      // Case 3, start and end are not at the same container
      // node, or are but are not at a terminal container.

      StringBuilder result = new StringBuilder();
      DomNode from = null;
      DomNode to = null;
      DomNode startContainerNode = start.getContNode();
      DomNode endContainerNode = end.getContNode();

      Node root = startContainerNode.getNodeType() == Node.DOCUMENT_NODE
                                                                              ? (Node) startContainerNode
                                                                              : startContainerNode.getOwnerDocument();

      if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
        // Now add the real start index
        index += start.getIndex();
        // Always 0 here because nothing has been appended yet.
        int resultLength = result.length();
        result.append(startContainerNode.getNodeValue());
        if (index < result.length()) {
          return new DomPoint(startContainerNode, index - resultLength);
        }

        from = startContainerNode.getNextNodeInDocOrder(root);
      } else {
        from = start.getImmediatelyFollowingNode();
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        to = endContainerNode;
      } else {
        to = end.getImmediatelyFollowingNode();
      }

      while (from != null && !from.equals(to)) {
        if (from.getNodeType() == Node.TEXT_NODE) {
          int resultLength = result.length();
          result.append(from.getNodeValue());
          if (index < result.length()) {
            // the index falls within this text node
            return new DomPoint(from, index - resultLength);
          }
        }
        from = from.getNextNodeInDocOrder(root);
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        int resultLength = result.length();
        // Only the part of the end text before the end index counts, so offsets past the range end
        // fall through to the exception.
        result.append(endContainerNode.getNodeValue().substring(0, end.getIndex()));
        if (index < result.length()) {
          // the index falls within the end text node
          return new DomPoint(endContainerNode, index - resultLength);
        }
      }
      // Reached when the offset lies beyond all collected text.
      throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }

  }

  public DomPoint findEndPoint(int index) {
    DomPoint start = getStart();
    DomPoint end = getEnd();

    if (start.getContNode().equals(end.getContNode()) && start.getIndex() == end.getIndex()) {
      // Case 1, start and end are at same container node,
      // and indexes are the same. The new range will be
      // calculated from this point.
      return new DomPoint(start.getContNode(), index);
    } else if (start.getContNode().equals(end.getContNode()) && start.getPointType() == DomPoint.CHARACTER_POINT) {
      // Case 2, start and end are at same container nodes
      // At a terminal node.
      if (index > getStringValue().length()) {
        throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
      } else {

        // return the sought point
        return new DomPoint(start.getContNode(), index + start.getIndex());
      }
    } else {
      // Case 3, start and end are not at the same container
      // node, or are but are not at a terminal container.

      StringBuilder result = new StringBuilder();
      DomNode from = null;
      DomNode to = null;
      DomNode startContainerNode = start.getContNode();
      DomNode endContainerNode = end.getContNode();

      Node root = startContainerNode.getNodeType() == Node.DOCUMENT_NODE
                                                                              ? (Node) startContainerNode
                                                                              : startContainerNode.getOwnerDocument();

      if (startContainerNode.getNodeType() == Node.TEXT_NODE) {
        // Now add the real start index
        index += start.getIndex();
        int resultLength = result.length();
        result.append(startContainerNode.getNodeValue());
        // The <= lets an offset equal to a node's length end inside that node rather than at the
        // start of the next one.
        if (index <= result.length()) {
          return new DomPoint(startContainerNode, index - resultLength);
        }

        from = startContainerNode.getNextNodeInDocOrder(root);
      } else {
        from = start.getImmediatelyFollowingNode();
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        to = endContainerNode;
      } else {
        to = end.getImmediatelyFollowingNode();
      }

      while (from != null && !from.equals(to)) {
        if (from.getNodeType() == Node.TEXT_NODE) {
          int resultLength = result.length();
          result.append(from.getNodeValue());
          if (index <= result.length()) {
            // the index falls within this text node
            return new DomPoint(from, index - resultLength);
          }
        }
        from = from.getNextNodeInDocOrder(root);
      }

      if (endContainerNode.getNodeType() == Node.TEXT_NODE) {
        int resultLength = result.length();
        result.append(endContainerNode.getNodeValue().substring(0, end.getIndex()));
        if (index <= result.length()) {
          // the index falls within the end text node
          return new DomPoint(endContainerNode, index - resultLength);
        }
      }
      throw new XPathException(23, "FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }

  }

  public DomNode getContNode() {
    // A range has no single container; callers use the start or end point to get one.
    return null;
  }

  public short getNodeType() {
    return 302;
  }

  /**
   * A range is not part of the node tree, so navigation returns null or false.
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

  public DomRange getCoveringRange() {
    // A range already covers itself.
    return this;
  }

  public boolean equals(Object other) {
    // Ranges are equal when their start and end points are equal by container and index.
    if (other == null) {
      return false;
    } else if (other == this) {
      return true;
    } else if (other instanceof DomRange) {
      DomRange oRange = (DomRange) other;
      DomPoint oStartPoint = oRange.getStart();
      DomPoint oEndPoint = oRange.getEnd();

      if (getStart().equals(oStartPoint) && getEnd().equals(oEndPoint)) {
        return true;
      }
    }
    return false;
  }

  public int hashCode() {
    // XOR of the two point hashes; a range whose start and end are equal always hashes to 0, since
    // x ^ x = 0.
    return getStart().hashCode() ^ getEnd().hashCode();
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

  public MinetraPointIf getStartPoint() {
    return getStart();
  }

  public MinetraPointIf getEndPoint() {
    return getEnd();
  }

  public Namebase getNameBase() {
    return null;
  }
}
