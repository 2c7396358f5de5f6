package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.namebase.Namebase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Interface for exposing implementation objects as XPointer Points
 * and Ranges See: W3C XPointer Framework and WD-xptr-xpointer at
 * http://www.w3.org/TR/2003/CR-xptr-framework-20030325/
 */
public interface DomNodeLocation extends MinetraLocationIf {

  /**
   * Mirrors the DOM Node accessors so XPointer points and ranges can be navigated like nodes.
   */
  public short getNodeType();

  //DOM Level 1

  public Node getParentNode();

  /**
   * Only first-child navigation is declared here, with no last-child or child-list accessor.
   */
  public Node getFirstChild();

  public boolean hasChildNodes();

  public Node getPreviousSibling();

  public Node getNextSibling();

  public NamedNodeMap getAttributes();

  public Document getOwnerDocument();

  //DOM Level 2

  /** Returns the local name of this node */
  public String getLocalName();

  /** Returns the namespace URI associated with this node */
  public String getNamespaceURI();

  /** Returns the prefix of this node, or null */
  public String getPrefixOrNull();

  //added for xpointers,ranges

  public Element getElementNode();

  /**
   * Used for XPointer/Ranges
   */
  public Node lookupNode(int nrOfBlocks, int offset); // for XPointer/Ranges

  /** Returns the start point of this location. */
  public PointImpl getStartPoint();

  /** Returns the container of this location. */
  public DomNode getContainer();

  /** This will return the root DomNode object for this element. */
  public DomNode getRootNode();

  public DomNodeLocation toAbsolute(DomNodeLocation to);

  /** Returns the root point of the document. */
  public DomNodeLocation getRootPoint();

  /**
   * Return the string value of the node/
   *
   * @return A string with the node text
   */
  public String getStringValue();

  /**
   * Create a range with the extent of the DomNodeLocationObject
   */
  public RangeImpl toRange();

  /**
   * Return the namebase of the this node
   *
   * @return namebase of the document for this node
   */
  public Namebase nameBase();

  /**
   * Redeclared from MinetraLocationIf with the same signature.
   */
  @Override
  public short getLocationType();
}
