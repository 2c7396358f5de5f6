package com.minetra.dom;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;

import org.w3c.dom.Node;

/**
 * A named node map whose items are <code>DomNode</code>s.
 */
public interface DomNamedNodeMap extends MinetraNamedNodeMapIf
{
	/**
	 * Retrieve an item from the Map with the specified name
	 * @param name the name of the required item
	 * @return the item or null if it cannot be found
	 */
	public DomNode getNamedItem(String name);

	/**
	* @see org.w3c.dom.NamedNodeMap#setNamedItem
	*/
	public DomNode setNamedItem(Node arg);

	/**
	* @see org.w3c.dom.NamedNodeMap#removeNamedItem
	*/
	public DomNode removeNamedItem(String name);

	/**
	* @see org.w3c.dom.NamedNodeMap#item
	*/
	public DomNode item(int index);

	/**
	* @see org.w3c.dom.NamedNodeMap#getNamedItemNS
	* @pre namespaceURI may be null
	*/
	public DomNode getNamedItemNS(String namespaceURI, String localName);

	/**
	* @see	org.w3c.dom.NamedNodeMap#setNamedItemNS
	* @pre	arg is a Node (Attr)
	* @return	the DomNode retrieved from the NamedNodeMap
	*/
	public DomNode setNamedItemNS(Node arg);

	/**
	* @see org.w3c.dom.NamedNodeMap#removeNamedItemNS
	*/
	public DomNode removeNamedItemNS(String namespaceURI, String localName);
}
