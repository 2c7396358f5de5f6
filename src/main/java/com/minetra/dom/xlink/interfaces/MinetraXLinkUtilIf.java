/*
 * Groups the XLink operations over DOM nodes: finding links, expanding a document's links into a
 * copy, building a URI for a node, resolving URIs to locations, and searching links in either
 * direction. Results come back as IterableIterators.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;

import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XLink tasks: finding the links under a node, resolving a link's URI to its resources, and
 * expanding the links of a document into a copy.
 */
public interface MinetraXLinkUtilIf {
    public IterableIterator<? extends MinetraXLinkIf> getLinks(Node node);

    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep, boolean replace, DOMErrorHandler errorHandler);
    /**
     * The shorter expandDocument forms drop the trailing arguments of the fullest form one at a
     * time, first the error handler and then replace.
     */
    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep, boolean replace);
    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep);

    public String generateURI(Node node);

    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl)
        throws MalformedURLException, SAXException;
    /**
     * The extra context node gives the resolution a node to work from; the two-argument form has
     * none.
     */
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl, Node context)
        throws MalformedURLException, SAXException;

    /**
     * Both searches are bounded by the root node passed in: one finds the links that point at a
     * node, the other the locations that links point at.
     */
    public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node node, Node root);
    public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node root);
}
