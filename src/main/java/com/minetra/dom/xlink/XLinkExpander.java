package com.minetra.dom.xlink;

import com.google.common.collect.Iterables;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraResourceIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the expandDocument functionality.
 * Copies the original document into the result document and
 * expands the XLinks found while copying. Problems are reported
 * to the error handler, when one is given.
 */
public class XLinkExpander {

    /**
     * The Document to expand.
     */
    private final Document originDoc;

    /**
     * The Document the elements will be inserted into.
     */
    private final Document copyDoc;

    /**
     * This stores all traversed links to be expanded after the first
     * traverse is finished.
     */
    private Vector<Link> links;

    /**
     * Links already expanded; a copy below one of their copies is still a round trip.
     */
    private final Vector<Link> expandedLinks = new Vector<Link>();

    /**
     * These are the nodes that have to be removed when the replace
     * option is set true.
     */
    private Vector<Node> removableLinks;

    /**
     * The selected option to replace the linking elements by the
     * resources they point to.
     */
    private final boolean replace;

    /**
     * The selected option to use depth as opposed to only 1 level depth.
     */
    private final boolean deep;

    /**
     * The selected handler for reporting problems,
     * or null when no handler is selected.
     */
    private final DOMErrorHandler errorHandler;

    /**
     * Default constructor.
     * @param originDocument
     *            the document whose structure and elements should be copied
     *            - may not be null
     * @param resultDocument
     *            the document to insert the new content into - may not be null
     * @param deep
     *            whether to follow the links inside pointed elements into the
     *            document
     * @param replace
     *            whether or not to replace the linking element with the
     *            destination resource
     * @param errorHandler
     *            the handler to use if something goes wrong while resolving links
     */
    public XLinkExpander(Document originDocument, Document resultDocument, boolean deep, boolean replace, DOMErrorHandler errorHandler) {
        this.originDoc = originDocument;
        this.copyDoc = resultDocument;
        this.replace = replace;
        this.deep = deep;
        this.errorHandler = errorHandler;
    }

    /**
     * Expands this Document.
     */
    public void expandDocument() {
        Assert.isTrue(originDoc instanceof DomDocument, 2901);
        Assert.isTrue(copyDoc instanceof DomDocument, 2901);

        // Remove the current document element.
        Element docElem = copyDoc.getDocumentElement();
        if (docElem != null) {
            copyDoc.removeChild(copyDoc.getDocumentElement());
        }

        expandNode(originDoc.getDocumentElement(), copyDoc);

        if (links != null) {
            for (
                int remaining = links.size();
                (deep && links.size() > 0)
                || (remaining > 0);
                remaining--
            ) {
                Link link = links.firstElement();
                link.expand();
                links.remove(link);
                expandedLinks.add(link);
            }
        }

        if (replace) {
            removeLinkingElements();
        }
    }

    /**
     * Creates a recursive copy of a node for adding to the copy document.
     * @param source
     *            the node to copy (deep)
     * @param targetParent
     *            the node to append the copy to as its last child
     */
    private void expandNode(Node source, Node targetParent) {
        if (source instanceof Document) {
            addError(DOMError.SEVERITY_ERROR, "cannot expand a document node into the resulting document", null, source);
        } else {
            // Creates the new node
            Node copy = copyDoc.importNode(source, false);

            // Appends the new node to the parent node
            targetParent.appendChild(copy);

            // Possibly collect the node if it is an XLink
            collectLink(source, copy);

            // Recursively copy all children
            Node sourceChild = source.getFirstChild();
            while (sourceChild != null) {
                expandNode(sourceChild, copy);
                sourceChild = sourceChild.getNextSibling();
            }
        }
    }

    /**
     * Returns whether a round trip copy error would occur when expanding an embedding link.
     * @return true if a collected link with the given origin has a target that is an
     *         ancestor of the given copy element.
     */
    private boolean isRoundTrip(Element source, Element targetParent) {
        if ( deep && links != null ) {
            for (Link link : Iterables.concat(links, expandedLinks)) {
                if ( link.getOrigin().equals(source)
                       && ( (DomElement)targetParent).hasAncestor(link.getTarget())
                   ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a linking element to the list of links to expand.
     * @param source
     *            the source node for a possible link
     * @param targetParent
     *            the copy of the source node in the copy document
     */
    private void collectLink(Node source, Node targetParent) {
        if (source instanceof Element) {
            Element elem = (Element) source;
            int linkType = getLinkType(elem);
            if (linkType != LinkType.NO_LINK) {
                if ( isRoundTrip(elem, (Element)targetParent ) ) {
                    String message = "round trip error link \"" + elem.getNodeName() + "\"";
                    MinetraException e = new MinetraException(MinetraException.XLINK_ROUNDTRIP_ERROR,message);
                    addError(DOMError.SEVERITY_FATAL_ERROR,message,e,elem);
                    throw e;
                } else if ( linkType == LinkType.SIMPLE ) {
                    addSimpleLink(elem,targetParent);
                } else if ( linkType == LinkType.EXTENDED ) {
                    addExtendedLink(elem,targetParent);
                }
            }
        }
    }

    /**
     * Resolves all URI resources that the link element refers to.
     * If a link cannot be resolved, any error handlers will be notified.
     *
     * @param source
     *            the node whose links need to be resolved
     * @return the set of successfully resolved targets
     */
    private Iterator<? extends MinetraLocationIf> resolveReferencedResources(Element source) {
        String uri = ((DomElement) source).getHRef();
        Iterator<? extends MinetraLocationIf> linkedResources = null;
        try {
            linkedResources = ((DomElement)source).getReferencedResources();
        } catch (Exception e) {
            addError(DOMError.SEVERITY_ERROR, "error resolving uri \"" + uri + "\"", e, source);
            return Collections.<MinetraLocationIf>emptySet().iterator();
        }
        return linkedResources;
    }

    private void addSimpleLink(Element source, Node targetParent) {
        getLinks().addElement( new SimpleLink(source, (Element) targetParent ) );
    }

    private void addExtendedLink(Element source, Node targetParent) {
        getLinks().addElement( new ExtendedLink(source, (Element) targetParent ) );
    }

    /**
     * Informs the error handler of the occurrence of an error, if a handler
     * has been set in the method call.
     *
     * @param severity
     *            the severity of the problem
     * @param message
     *            describing the problem
     * @param exception
     *            further explaining the problem
     * @param node
     *            pinpointing to the related node
     */
    private void addError(short severity, String message, Exception exception, Node node) {
        if (errorHandler != null) {
            MinetraDOMLocator locator = new MinetraDOMLocator(node);
            DOMError error = new MinetraDOMErrorImpl(severity, message, null, exception, null, locator);
            errorHandler.handleError(error);
        }
    }

    /**
     * Adds the given element to the set of resulting elements to remove before
     * returning the resulting document.
     *
     * @param element the linking element to add
     */
    private void addLinkingElement(Node element) {
        if (replace) {
            getLinkingElements().add(element);
        }
    }

    /**
     * Returns the links.
     * @return the links.
     */
    private Vector<Link> getLinks() {
        if (links == null) {
            links = new Vector<Link>();
        }
        return links;
    }

    /**
     * Returns the linking elements to remove at the end.
     * @return the linking elements to remove at the end.
     */
    private Vector<Node> getLinkingElements() {
        if (removableLinks == null) {
            removableLinks = new Vector<Node>();
        }
        return removableLinks;
    }

    /**
     * Return the linktype of this node.
     * @param elem the element
     * @return the linktype of this element if it is an XLink, otherwise NO_LINK.
     */
    private int getLinkType(Element elem) {
        String linkType = ((DomElement) elem).getLinkType();
        if (linkType.equals("simple")) {
            return LinkType.SIMPLE;
        }
        if (linkType.equals("extended")) {
            return LinkType.EXTENDED;
        }
        if (linkType.equals("resource")) {
            return LinkType.RESOURCE;
        }
        if (linkType.equals("arc")) {
            return LinkType.ARC;
        }
        if (linkType.equals("locator")) {
            return LinkType.LOCATOR;
        }
        return LinkType.NO_LINK;
    }

    /**
     * Checks the 'show' attribute whether embedding is desired.
     * @return true if resources will be embedded, false otherwise
     */
    private boolean isEmbedding(Element elem) {
        return ((DomElement) elem).getShow().equals("embed");
    }

    private void removeLinkingElements() {
        for (Iterator<Node> i = getLinkingElements().iterator(); i.hasNext();) {
            Node copyLink = i.next();
            Node copyParent = copyLink.getParentNode();
            if (copyParent != null) {
                Node nextNode = copyLink.getNextSibling();
                // remove the linking element
                copyParent.removeChild(copyLink);
                // promote all children one level
                Node child = copyLink.getFirstChild();
                while (child != null) {
                    copyParent.insertBefore(child, nextNode);
                    child = copyLink.getFirstChild();
                }
            }
        }
    }

    /**
     * A class to store XLink relationships.
     * It is needed in order to later expand the copy elements.
     */
    abstract class Link {
        /*
         * The original linking element.
         */
        private final Element origin;

        /*
         * The copy of the linking element in the copy document.
         */
        private final Element target;

        /**
         * Default constructor.
         *
         * @param origin the original linking element
         * @param target the copy of the linking element
         */
        Link(Element origin,Element target) {
            this.origin = origin;
            this.target = target;
        }

        /**
         * Returns the original linking element.
         */
        public Element getOrigin() {
            return origin;
        }

        /**
         * Returns the copy of the linking element.
         */
        public Element getTarget() {
            return target;
        }

        /**
         * Expands a Link. In the simple case the target is inserted in the copy document.
         * In the extended case the embedding arcs are examined. Their ending resources
         * are inserted into the copy document.
         */
        public abstract void expand();

        /**
         * Returns the element that corresponds to the specified element within the copy document.
         * @return the corresponding element in the copy document
         */
        abstract Element getCorrespondingResource(Element origin);

        /**
         * Expands an element into a targetParent element in the copy document.
         *
         * @param local the local resource whose extension target is inserted there
         * @param targetResource the target that is to be copied
         */
        void expand(Element local, Element targetResource) {
            Element copyParent = getCorrespondingResource(local);

            // The parent should be considered somehow to be a linking element.
            addLinkingElement(copyParent);

            if (getLinkType(targetResource) == LinkType.RESOURCE) {
                expandNode(targetResource, copyParent);
            } else {
                Iterator<? extends MinetraLocationIf> i = resolveReferencedResources(targetResource);
                while (i.hasNext()) {
                    MinetraLocationIf location = i.next();
                    if (location instanceof Node) {
                        expandNode((Node) location, copyParent);
                    } else {
                        addError(DOMError.SEVERITY_ERROR, "only nodes can be extended", null, targetResource);
                    }
                }
            }
        }
    }

    class SimpleLink extends Link {

        /**
         * Default constructor.
         *
         * @param origin the original linking element
         * @param target the copy of the linking element
         */
        SimpleLink(Element origin,Element target) {
            super(origin,target);
        }

        /**
         * Expands a simple link.
         */
        public void expand() {
            Element origin = getOrigin();
            expand(origin, origin);
        }

        @Override
        Element getCorrespondingResource(Element origin) {
            return getTarget();
        }

    }

    class ExtendedLink extends Link {

        /**
         * Default constructor.
         *
         * @param origin the origin
         * @param target the target
         */
        ExtendedLink(Element origin,Element target) {
            super(origin,target);
        }

        /**
         * Expands an extended link.
         */
        public void expand() {
            MinetraExtendedLinkIf extendedLink = (MinetraExtendedLinkIf)getOrigin();
            for (Iterator<? extends MinetraArcIf> i = extendedLink.getArcs(); i.hasNext();) {
                MinetraArcIf arc = i.next();
                if (isEmbedding(arc)) {
                    // getStartingResources() gives the local resources
                    for (Iterator<DomElement> h = ((DomElement)arc).getStartingResources(); h.hasNext();) {
                        // We only need the starting resources that are resources, not to-be-ending resources
                        Element from = h.next();
                        if (getLinkType(from) == LinkType.RESOURCE) {
                            // getEndingResources() gives the target resources
                            for (Iterator<DomElement> j = ((DomElement)arc).getEndingResources(); j.hasNext();) {
                                Element to = j.next();
                                expand(from,to);
                            }
                        }
                    }
                }
            }
        }

        @Override
        Element getCorrespondingResource(Element from) {
            // Finds the element in the copy with the same name and label as the given resource.
            MinetraResourceIf resource = (MinetraResourceIf)from;
            MinetraTreeWalkerIf walker = ((DomElement) getTarget()).getElementsByTagNameWalkerNS(from.getNamespaceURI(), from.getLocalName());
            Element elem = null;
            while ( (elem = (Element) walker.nextNode()) != null) {
                if ( resource.getLabel().equals(((DomElement)elem).getLabel()) ) {
                    return elem;
                }
            }

            return null;
        }

    }

    /**
     * The link type codes.
     */
    public interface LinkType {
        /**
         * A simple link.
         *
         * @minetra.noattrib
         */
        static final int SIMPLE = 0;

        /**
         * An extended link.
         *
         * @minetra.noattrib
         */
        static final int EXTENDED = 1;

        /**
         * A locator (empty content location)
         *
         * @minetra.noattrib
         */
        static final int LOCATOR = 2;

        /**
         * A resource (non-empty content location)
         *
         * @minetra.noattrib
         */
        static final int RESOURCE = 3;

        /**
         * An arc
         *
         * @minetra.noattrib
         */
        static final int ARC = 4;

        /**
         * A non-link (a node without content location)
         *
         * @minetra.noattrib
         */
        static final int NO_LINK = -1;
    }

}
