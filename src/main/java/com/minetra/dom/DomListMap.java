/*
 * Presents a fixed list of nodes as a read-only named node map. Lookups scan the list in order and
 * return the first match, and a null list behaves as an empty map. Every mutator throws
 * NO_MODIFICATION_ALLOWED_ERR instead of changing the list.
 */
package com.minetra.dom;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A read-only named node map backed by a list of nodes.
 */
class DomListMap implements DomNamedNodeMap
{
	/**
	 * The constructor stores the caller's list reference, so later changes to that list show
	 * through this map.
	 */
	private List<DomNode> nodes;

	DomListMap(List<DomNode> nodes)
	{
		this.nodes = nodes;
	}

	// implement MinetraNamedNodeMapIf

	@Override
	public int getLength()
	{
		return nodes != null ? nodes.size() : 0;
	}

	@Override
	public DomNode getNamedItem(String name)
	{
		DomNode result = null;
		if (nodes != null)
		{
			for (DomNode node : nodes)
			{
				// A name must be non-null whenever the list has nodes, since equals is called on
				// it.
				if (name.equals(node.getNodeName()))
				{
					return node;
				}
			}
		}
		return result;
	}

	@Override
	public DomNode getNamedItemNS(String namespace, String name)
	{
		DomNode result = null;
		if (nodes != null)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				DomNode node = nodes.get(i);
				// A null name never matches. A null namespace matches only nodes whose namespace
				// URI is also null.
				if ((name != null) && name.equals(node.getLocalName()))
				{
					if (namespace == null)
					{
						if (node.getNamespaceURI() == null)
						{
							return node;
						}
					}
					else if (namespace.equals(node.getNamespaceURI()))
					{
						return node;
					}
				}
			}
		}
		return result;
	}

	@Override
	public DomNode item(int i)
	{
		if (nodes != null && i >= 0 && i < nodes.size())
		{
			return nodes.get(i);
		}
		return null;
	}

	@Override
	public DomNode removeNamedItem(String name)
	{
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "modification is not allowed");
	}

	@Override
	public DomNode removeNamedItemNS(String namespace, String name)
	{
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "modification is not allowed");
	}

	@Override
	public DomNode setNamedItem(Node node)
	{
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "modification is not allowed");
	}

	@Override
	public DomNode setNamedItemNS(Node node)
	{
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "modification is not allowed");
	}

	// helpers

	boolean precedes(Node node1, Node node2)
	{
		// Whichever node comes first in list order decides the result. With [a, b], precedes(a, b)
		// is true and precedes(b, a) is false. If neither node is found, the result is false.
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = nodes.get(i);
			if (node.equals(node1))
			{
				return true;
			}
			else if (node.equals(node2))
			{
				return false;
			}
		}
		return false;
	}

}
