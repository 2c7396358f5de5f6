package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.namebase.Namebase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Interface for performing attribute access, tree navigation, and other domain-oriented tasks
 * on nodes, ranges, points and other locations.
 */
public interface DomLocation extends MinetraLocationIf
{
	/**
	* @return	the type of node represented in this <code>DomLocation</code>, e.g. an element
	*/
	public short getNodeType();

	/**
	 * @return the parent node
	 * @see Node#getParentNode()
	 */
	public Node getParentNode();

	/**
	 * @return the first child or <code>null</code> if this node does not have any children
	 * @see Node#getFirstChild()
	 */
	public Node getFirstChild();

	/**
	 * @return <code>true</code> if this node has child nodes, otherwise return <code>false</code>
	 * @see Node#hasChildNodes()
	 */
	public boolean hasChildNodes();

	/**
	 * @return the previous sibling, or <code>null</code> if this node does not have one
	 * @see Node#getPreviousSibling()
	 */
	public Node getPreviousSibling();

	/**
	 * @return the next sibling, or <code>null</code> if this node does not have one
	 * @see Node#getNextSibling()
	 */
	public Node getNextSibling();

	/**
	 * @return the attributes of this node in a named node map, or <code>null</code> if this node does
	 * not have any attributes
	 * @see org.w3c.dom.Node#getAttributes()
	 */
	public NamedNodeMap getAttributes();

	/**
	 * @return	the document to which this node belongs
	 * @see Node#getOwnerDocument()
	 */
	public Document getOwnerDocument();

	/**
	 * the name of this node without prefix (or <code>null</code> if this node does not have one)
	 * @see Node#getLocalName()
	 */
	public String getLocalName();

	/**
	 * @return	the namespace URI of this node, or <code>null</code> if it is unspecified
	 * @see Node#getNamespaceURI()
	 */
	public String getNamespaceURI();

	/**
	 * @return the qualified (expanded prefix) name of this <code>DomLocation</code>
	 */
	public String getExpandedNodeName();

	/**
	 * @return the next sibling of this node that is an element and that has the same node name,
	 * or <code>null</code> if there is none
 	*/
	public Element getNextSiblingElementBySameName();

	/**
	 * @return the first child element matching the given name base ids, or <code>null</code> if there is none
	 */
	public Node getFirstChildElementByName(int localNameId, int namespaceId);

	/**
	 * @return	the start point of this location
	*/
	public DomPoint getStart();

	/**
	* @return	the node pointed to by this DomLocation
	*/
	public DomNode getContNode();

	/**
	 * @return	the next node in document order
	 */
	public DomNode getNextNodeInDocOrder();

	/**
	 * Moves one level up, relative to the given location.
	 * @return	the location one level up
	 */
	public DomLocation oneUp(DomLocation location);

	/**
	 * @return	the location one level up
	 */
	public DomLocation oneUp();

	/**
	 * @return	the string value of this location
	 */
	public String getStringValue();

	/**
	 * @return	the range covering this location
	 */
	public DomRange getCoveringRange();

	/**
	 * @return the <code>Namebase</code> of this location
	 */
	public Namebase getNameBase();

	/**
	* @return	the type of location represented in this <code>DomLocation</code>
	*/
	@Override
	public short getLocationType();

}
