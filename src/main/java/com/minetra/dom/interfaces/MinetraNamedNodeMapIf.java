/*
 * Narrows the DOM NamedNodeMap methods so that each one returns the repository's own node type,
 * which spares callers a cast. Otherwise they behave as the DOM interface describes.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOM named node map whose items are stored nodes.
 */
public interface MinetraNamedNodeMapIf extends NamedNodeMap {

    @Override
    MinetraNodeIf getNamedItem(String name);

    @Override
    MinetraNodeIf setNamedItem(Node arg);

    @Override
    MinetraNodeIf removeNamedItem(String name);

    @Override
    MinetraNodeIf item(int index);

    @Override
    MinetraNodeIf getNamedItemNS(String namespaceURI, String localName);

    @Override
    MinetraNodeIf setNamedItemNS(Node arg);

    @Override
    MinetraNodeIf removeNamedItemNS(String namespaceURI, String localName);
}
