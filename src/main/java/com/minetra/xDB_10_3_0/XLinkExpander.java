package com.minetra.xDB_10_3_0;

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
 * Expand document, resolve references
 */

public class XLinkExpander {

	private final Document sourceDocument;

	private final Document resultDocument;

	private Vector<ExpandableLink> pendingLinks;

	private Vector<Node> copiedLinks;

	private final Vector<ExpandableLink> expandedLinks = new Vector<ExpandableLink>();

	private final boolean replace;

	private final boolean deep;

	private final DOMErrorHandler errorHandler;

	public XLinkExpander(Document document, Document resultDocument, boolean deep, boolean replace, DOMErrorHandler errorHandler) {
		sourceDocument = document;
		this.resultDocument = resultDocument;
		this.replace = replace;
		this.deep = deep;
		this.errorHandler = errorHandler;
	}
	
	
	
	/*
	 * Expand document, resolve references
	 */
	public void expandDocument() {
		Assert.isTrue(sourceDocument instanceof DomDocument, 2901);
		Assert.isTrue(resultDocument instanceof DomDocument, 2901);

		// remove documentElement of result document
		Element docElem = resultDocument.getDocumentElement(); 
		// A document may hold only one element child, so the old root is removed before the copied
		// root is appended.
		if (docElem != null) {
			resultDocument.removeChild(resultDocument.getDocumentElement());
		}
		
		// resolve references
		resolveReferences(sourceDocument.getDocumentElement(), resultDocument);
		
		// resolve linked resources in copied objects
		if (pendingLinks != null) {
			int sizeList = pendingLinks.size();
			// Without deep, only the links queued by the first pass are expanded (sizeList counts
			// them), and links found inside copied content stay queued. With deep, the loop runs
			// until the queue is empty. For example, 2 initial links whose copies hold 3 more
			// links: non-deep expands 2, deep expands 5.
			while ((deep && pendingLinks.size() > 0) || sizeList > 0) {
				ExpandableLink link = pendingLinks.firstElement();
				link.expand();
				// Removed only after expand(), so the link being expanded is still pending while
				// isRoundTrip runs for links inside its copied content.
				pendingLinks.remove(link);
				expandedLinks.add(link);
				sizeList--;
			}
		}

		if (this.replace) {
			unwrapCopiedLinks();
		}
			
	}
	
	
	
	/*
	 * Copy a node to the resulting Document. If the node is a xlink link, 
	 * resolve the resources linked.
	 */
	private void resolveReferences(Node source, Node target) {

		// check if source not a document node
		if (source instanceof Document) {
			// Nothing is copied for a document node; the error is only reported, not thrown.
			reportError(DOMError.SEVERITY_ERROR, "cannot expand a document node into the resulting document", null, source);
		}
		else {
			// add a copy to target
			Node copy = this.resultDocument.importNode(source, false);
			// Appended before expandLink so the copy already sits in the result tree when
			// isRoundTrip checks its ancestors.
			target.appendChild(copy);

			// check if link
			expandLink(source, copy);

			// go to children
			for (Node sourceChild = source.getFirstChild(); sourceChild != null; sourceChild = sourceChild.getNextSibling()) 
				resolveReferences(sourceChild, copy);

		}
	}

	/*
	 * If node is a simple or extended link, add it to the links to be expanded. 
	 */
	private void expandLink(Node source, Node target) {

		// find out if the node is a link
		if (source instanceof Element) {
			Element elem = (Element) source;

			// Codes: 0 simple, 1 extended, 2 locator, 3 resource, 4 arc, -1 not a link. Only 0 and
			// 1 are queued below.
			int linkType = getLinkTypeCode(elem);

			// check of it's a link
			if (linkType != -1) {
				// check for round trip 
				if (isRoundTrip(elem, (Element) target)) {
					String message = "round trip error link \"" + elem.getNodeName() + "\"";
					MinetraException e = new MinetraException(MinetraException.XLINK_ROUNDTRIP_ERROR, message);
					// A round trip is reported and then thrown, which aborts the whole expansion.
					reportError(DOMError.SEVERITY_FATAL_ERROR, message, e, elem);
					throw e;
				} 
				else {
					// resolve the linked document
					if (linkType == 0) {
						addSimpleLink(elem, target);
					} else if (linkType == 1) {
						addExtendedLink(elem, target);
					}  
				}
			}
		}		
	}

	/*
	 * resolve the linked object.
	 */
	private Iterator<? extends MinetraLocationIf> resolveLinkedResources(Element source) {
		// Read before the try so the message can name the URI when resolving fails.
		String uri = ((DomElement) source).getHRef();
		try {
			// resolve all active links
			return ((DomElement) source).getReferencedResources();
		} 
		catch (Exception e) {
			// if unable to resolve the URI
			reportError(DOMError.SEVERITY_ERROR, "error resolving uri \"" + uri + "\"", e, source);
			// A link that cannot be resolved contributes nothing, and expansion goes on with the
			// other links.
			return Collections.<MinetraLocationIf>emptySet().iterator();
		}
	}

	/*
	 * Check if extending a link into its own ancestor tree
	 */
	private boolean isRoundTrip(Element source, Element target) {
		// Only deep mode expands links inside copied content, so only it can loop back into
		// itself.
		if (deep && pendingLinks != null) {
			Iterator<ExpandableLink> iterator = Iterables.concat(pendingLinks, expandedLinks).iterator();
			while (iterator.hasNext()) {
				ExpandableLink link = iterator.next();
				// Round trip: the same source link is already pending or expanded, and the new copy
				// lies below the copy made for that link.
				if (link.getOrigin().equals(source) && ((DomElement) target).hasAncestor(link.getTarget())) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Add a simple link to the list of pending links.
	 */
	private void addSimpleLink(Element source, Node target) {
		getPendingLinks().addElement(new SimpleLinkExpansion(source, (Element) target));
	}

	/*
	 * Add an extended link to the list of pending links.
	 */
	private void addExtendedLink(Element source, Node target) {
		getPendingLinks().addElement(new ExtendedLinkExpansion(source, (Element) target));
	}

	/*
	 * Defines a link to expand. DomElements in the sourceDocument/resultDocument are hold here. 
	 */
	abstract class ExpandableLink {

		/*
		 * The element in the sourceDocument which has a link.
		 */
		private final Element origin;

		/*
		 * The copy of the origin element in the resultDocument.
		 */
		private final Element target;

		ExpandableLink(Element origin, Element target) {
			this.origin = origin;
			this.target = target;
		}

		/*
		 * Return the origin element, the element with the link, in the sourceDocument.
		 */
		public Element getOrigin() {
			return origin;
		}

		/*
		 * Return the target element, the element in the resultDocument.
		 */
		public Element getTarget() {
			return target;
		}

		/*
		 * Expand all resources linked by this link.
		 */
		public abstract void expand();

		/*
		 * Find the element in the resultDocument that corresponds to the given element in
		 * the sourceDocument. Handles the differences between simple and extended links.
		 */
		abstract Element findCopy(Element from);

		/*
		 * Copy the resources referenced by 'to' into the copy of 'from'.
		 */
		void expandInto(Element from, Element to) {
			// The copied resources go under the result copy of 'from'. A local resource (type 3)
			// is copied from its own content; any other kind is copied from the resources its
			// reference resolves to.
			Element copyFrom = findCopy(from);
			recordCopiedLink(copyFrom);
			// check if local resource
			if (getLinkTypeCode(to) == 3) {
				// resolve internal link
				resolveReferences(to, copyFrom);
			} 
			else {
				// resolve external link
				Iterator<? extends MinetraLocationIf> iterator = resolveLinkedResources(to);
				while (iterator.hasNext()) {
					MinetraLocationIf location = iterator.next();
					// Entries that are not nodes are reported and skipped; the remaining resources
					// are still copied.
					if (location instanceof Node) {
						resolveReferences((Node) location, copyFrom);
					}
					else {
						reportError(DOMError.SEVERITY_ERROR, "only nodes can be extended", null, to);
					}
				}
			}
		}
	}

	/*
	 * Define a simple link.
	 */
	class SimpleLinkExpansion extends ExpandableLink {
		SimpleLinkExpansion(Element origin, Element target) {
			super(origin, target);
		}

		/*
		 * Expand the resources linked by the simple link in target.
		 */
		@Override
		public void expand() {
			Element origin = getOrigin();
			// A simple link is both the start and the element whose reference is resolved.
			expandInto(origin, origin);
		}

		@Override
		Element findCopy(Element from) {
			// The content of a simple link always goes under the link's own copy.
			return this.getTarget();
		}
	}

	/*
	 * Define an extended link.
	 */
	class ExtendedLinkExpansion extends ExpandableLink {
		ExtendedLinkExpansion(Element origin, Element target) {
			super(origin, target);
		}

		/*
		 * Expand all resources linked by this extended link.
		 */
		@Override
		public void expand() {
			// Only arcs with show="embed" are expanded, and only from starting resources that are
			// local resources. Each ending resource is copied into the copy of each starting
			// resource.
			MinetraExtendedLinkIf extendedLink = (MinetraExtendedLinkIf)getOrigin();
			Iterator<? extends MinetraArcIf> arcs = extendedLink.getArcs();
			
			// Loop over arcs of extended link
			while (arcs.hasNext()) {
				MinetraArcIf arc = arcs.next();

				// Expand if show is embed
				if (isEmbed(arc)) {
					// Find start resources
					Iterator<DomElement> froms = ((DomElement) arc).getStartingResources();
					while (froms.hasNext()) {
						DomElement from = froms.next();
	
						// Expand from local resources
						if (getLinkTypeCode(from) == 3) {
							// Find end resources
							Iterator<DomElement> tos = ((DomElement) arc).getEndingResources();
							while (tos.hasNext()) {
								DomElement to = tos.next();
								expandInto(from, to);
							}
						} 
					}
				}
			}
		} 
		
		/*
		 * Find element in extension document that has same label as resource element
		 */
		@Override
		Element findCopy(Element from) {
			// Returns the first element below the target copy with the same namespace, local name
			// and label as 'from', or null if none matches.
			MinetraResourceIf resource = (MinetraResourceIf) from;
			MinetraTreeWalkerIf walker = ((DomElement) this.getTarget()).getElementsByTagNameWalkerNS(from.getNamespaceURI(), from
					.getLocalName());
			Element elem = null;
			while ((elem = (Element) walker.nextNode()) != null) {
				if (resource.getLabel().equals(((DomElement) elem).getLabel())) {
					return elem;
				}
			}
			return null;
		}
	}

	/*
	 * Report an error to the error handler, if any.
	 */
	private void reportError(short severity, String message, Exception e, Node node) {
		// Without a handler, errors are dropped; a round trip still throws.
		if (errorHandler != null) {
			MinetraDOMLocator locator = new MinetraDOMLocator(node);
			DOMError error = new MinetraDOMErrorImpl(severity, message, null, e, null, locator);
			errorHandler.handleError(error);
		}
	}

	/*
	 * Record newly created link
	 */
	private void recordCopiedLink(Node node) {
		// The list is only used to unwrap links, so it is only kept when replace is set.
		if (this.replace) {
			getCopiedLinks().add(node);
		}
	}

	/*
	 * Return the pendingLinks, create when necessary
	 */
	private Vector<ExpandableLink> getPendingLinks() {
		if (pendingLinks == null) {
			pendingLinks = new Vector<ExpandableLink>();
		}
		return pendingLinks;
	}

	/*
	 * Return a list of copied links, create when necessary
	 */
	private Vector<Node> getCopiedLinks() {
		if (copiedLinks == null) {
			copiedLinks = new Vector<Node>();
		}
		return copiedLinks;
	}

	/*
	 * Return the type of the link
	 */
	private int getLinkTypeCode(Element elem) {
		String linkType = ((DomElement)elem).getLinkType();
		if (linkType.equals("simple"))
			return 0;
		if (linkType.equals("extended"))
			return 1;
		if (linkType.equals("resource"))
			return 3;
		if (linkType.equals("arc"))
			return 4;
		if (linkType.equals("locator"))
			return 2;
		return -1;
	}

	private boolean isEmbed(Element elem) {
		String show = ((DomElement)elem).getShow();
		// Any show value other than "embed" is not expanded.
		return show.equals("embed") ? true : false;
	}

	/*
	 * Replace each copied link element by its children.
	 */
	private void unwrapCopiedLinks() {
		Iterator<Node> iterator = getCopiedLinks().iterator();
		while (iterator.hasNext()) {
			Node copyLink = iterator.next();
			Node copyParent = copyLink.getParentNode();
			if (copyParent != null) {
				// The next sibling is taken before removal so the children land where the link
				// was. When it is null, insertBefore appends at the end.
				Node nextNode = copyLink.getNextSibling();
				copyParent.removeChild(copyLink);
				Node child = copyLink.getFirstChild();
				while (child != null) {
					copyParent.insertBefore(child, nextNode);
					// insertBefore moves the child out of copyLink, so the first child is always
					// the next one to move.
					child = copyLink.getFirstChild();
				}
			}
		}
	}

}
