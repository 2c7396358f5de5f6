/*
 * Pulls items from an inner result sequence and turns them into DOM nodes ready to place under a
 * constructed element or document. nextNode is the core: it flattens document and
 * document-fragment items into their children, merges runs of atomic values and text into one text
 * node, and either reuses or deep-copies each other node into creationDoc. It also enforces the
 * content rules, rejecting attributes after other content and, for document constructors,
 * attributes at all. buildResult drives nextNode to exhaustion and attaches the nodes to
 * creationDoc, or to a fragment if a document cannot hold them. All progress lives in instance
 * fields, so one builder serves one pass.
 */
package com.minetra.xquery;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFragment;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.DomNode;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.types.XQueryValueIf;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utility class to normalize the result of an XQueryResult into the kind of result expected by element constructors and document constructors.
 */
public final class ContentBuilder {

	/**
	 * True when the last item added to buf was an atomic value, so the next atomic value is
	 * preceded by a space.
	 */
	private boolean wasAtomicValue;
	/**
	 * Set once any text or non-attribute node has been produced; after that an attribute node is
	 * an error.
	 */
	private boolean hadNonAttribute;
	/**
	 * Pending text from adjacent atomic values and text nodes, flushed as one text node.
	 */
	private final StringBuilder buf;
	/**
	 * Item fetched but not yet consumed; a node stays here while the pending text is returned
	 * before it.
	 */
	private XQueryValue value;
	/**
	 * Current child of a flattened document or fragment item, or null when reading straight from
	 * inner.
	 */
	private DomNode docChild;
	private final DomDocument creationDoc;
	/**
	 * Set once inner is exhausted and the last text is flushed; later nextNode calls return null.
	 */
	private boolean atEnd;
	private final boolean alwaysImport;
	private final boolean preserveTypes;
	private final boolean docConstr;
	private final XQueryStackTraceElement info;
	private final ResultSequence inner;
	/**
	 * Whether the item in value came from inner without a parent, which allows reusing it instead
	 * of copying.
	 */
	private boolean lastValueWasUnassigned;
	private boolean nodeReused;

	/**
	 * @param info
	 *            Expression info, used to give any error messages.
	 * @param inner
	 *            ResultSequence to normalize
	 * @param creationDoc
	 *            Document to which all nodes should be part of
	 * @param alwaysImport
	 *            Whether nodes owned by another document should always be deep copied
	 * @param docConstr
	 *            Whether the sequence is being used in a document constructor
	 * @param preserveTypes
	 *            Whether type information of deep copied elements should be preserved.
	 */
	public ContentBuilder(XQueryStackTraceElement info, QueryContext2 context, ResultSequence inner, DomDocument creationDoc,
			boolean alwaysImport, boolean docConstr, boolean preserveTypes) {
		// No items are read here; evaluation of inner starts with the first nextNode or
		// buildResult call.
		this.buf = new StringBuilder();
		this.info = info;
		this.inner = inner;
		this.creationDoc = creationDoc;
		this.alwaysImport = alwaysImport;
		this.docConstr = docConstr;
		this.preserveTypes = preserveTypes;
	}

	/**
	 * Returns a well-formed document representing this sequence (as either
	 * document or document fragment). This method immediately evaluates all
	 * values in the sequence.
	 */
	public DomNode buildResult() {
		DomDocumentFragment frag = null;
		boolean isFragment = false;
		DomNode node;
		while ((node = nextNode()) != null) {
			if (!isFragment) {
				// Nodes go straight into the document while it can hold them. At the first node it
				// cannot hold, everything so far moves into a fragment. Example: comment, element,
				// element gives a fragment of all three.
				if (canAppend(creationDoc, node)) {
					creationDoc.appendChild(node);
				} else {
					isFragment = true;
					// documentToFragment moves the nodes already appended, keeping them in order
					// ahead of node.
					frag = documentToFragment(creationDoc);
					frag.appendChild(node);
				}
			} else {
				frag.appendChild(node);
			}
		}

		// return the document or fragment
		if (!isFragment) {
			return creationDoc;
		}
		// A fragment result also holds everything that went into the document earlier, since
		// documentToFragment emptied creationDoc.
		return frag;
	}

	/**
	 * Returns whether the given node can be a child of a document
	 */
	private static boolean canAppend(DomDocument doc, DomNode node) {
		// Text and attribute nodes fall to the default case, so any pending text forces a fragment
		// result.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
			// A document may hold at most one element
			for (DomNode n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					return false;
				}
			}
			return true;
		}
		case Node.COMMENT_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Transforms a Document to a DocumentFragment, by moving all children of this document to the DocumentFragment.
	 */
	private static DomDocumentFragment documentToFragment(DomDocument doc) {
		DomDocumentFragment frag = doc.createDocumentFragment();
		for (DomNode next, n = doc.getFirstChild(); n != null; n = next) {
			// The sibling is read before moving, because appendChild detaches n from the document.
			next = n.getNextSibling();
			frag.appendChild(n);
		}
		return frag;
	}

	/**
	 * Returns the next DOM Node in the sequence, or null if it is finished.
	 */
	public DomNode nextNode() {
		// Once atEnd is set, further calls return null without touching inner again.
		if (atEnd) {
			return null;
		}

		DomNode node;
		boolean isAtomicValue;
		while (true) {
			if (value == null) {
				value = getNextInner();
				if (value == null) {
					// the sequence is exhausted, so return any pending text
					atEnd = true;
					if (buf.length() > 0) {
						nodeReused = false;
						// A sequence that ends in text yields it as a final, freshly created node.
						return creationDoc.createTextNode(buf.toString());
					}
					return null;
				}
			}

			// Atomic values and text nodes are gathered into buf rather than returned one by one.
			// A value of node type 400 counts as non-atomic here.
			if (!(value.isNode() && value.getNodeType() != Node.TEXT_NODE)) {
				// collect atomic values and text nodes into the pending text
				isAtomicValue = !value.isNode()
						&& !(value.getNodeType() == XQueryValueIf.LITERAL_CONTENT);
				// Adjacent atomic values get one space between them, while text joins without one.
				// Example: 1, 2 gives "1 2", but text "a" followed by 1 gives "a1".
				if (wasAtomicValue && isAtomicValue) {
					buf.append(' ');
				}
				buf.append(value.asString());
				// An empty string leaves hadNonAttribute unchanged, so it does not block
				// attributes that follow.
				if (buf.length() > 0) {
					hadNonAttribute = true;
				}
				wasAtomicValue = isAtomicValue;
				value = null;
				continue;
			}

			// Only nodes other than text get this far, so an attribute in a document constructor
			// fails here, before any copy.
			if (docConstr && value.getNodeType() == Node.ATTRIBUTE_NODE) {
				throw new MinetraXQueryErrorException(info, "XPTY0004",
						"document constructor contains an attribute node.");
			}

			break;
		}
		// A node ends the run of atomic values, so the next atomic value gets no leading space.
		wasAtomicValue = false;

		// Pending text is returned first and value is kept, so the same node is handled on the
		// next call.
		if (buf.length() > 0) {
			// first return any text nodes
			node = creationDoc.createTextNode(buf.toString());
			buf.setLength(0);
			nodeReused = false;
		} else {
			// import/copy node if needed
			node = value.getDomNode();
			nodeReused = false;
			// The node is reused only when the inner result reports it unassigned and import is
			// not forced for a foreign owner; otherwise it is deep-copied.
			if ((!alwaysImport || creationDoc == node.getOwnerDomDocument())
					&& lastValueWasUnassigned) {
				// use the node itself
				nodeReused = true;
			} else if (preserveTypes) {
				// With preserveTypes the copy is built node by node, so element and attribute
				// types carry over.
				node = importDeepWithType(node, creationDoc);
			} else {
				node = creationDoc.importNode(node, true, true);
			}
			value = null;

			// attributes may not follow non-attribute content
			if (node.getNodeType() != Node.ATTRIBUTE_NODE) {
				hadNonAttribute = true;
			} else if (hadNonAttribute) {
				// Example: text "a" then an attribute; the text sets hadNonAttribute and is
				// returned first, and the attribute throws here on the next call.
				throw new MinetraXQueryErrorException(info, "XQTY0024",
						"Attribute node following a non-attribute node in element content sequence");
			}
		}
		return node;
	}

	/**
	 * True when the node last returned by nextNode is the content node itself, used without a copy.
	 */
	public boolean isNodeReused() {
		return nodeReused;
	}

	/**
	 * Whether a value is a node that no parent holds yet, as a nested constructor returns it.
	 */
	private static boolean isUnassigned(XQueryValue value) {
		if (!value.isNode()) {
			return false;
		}
		DomNode node = value.getDomNode();
		// An attribute has no parent node in DOM, so its owner element decides whether it is
		// attached.
		return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() == null : node.getParentNode() == null;
	}

	/**
	 * Advance to the next value. If the inner iterator is nested in Document or DocumentFragment nodes these are automatically resolved.
	 * 
	 * @return The next value.
	 */
	private XQueryValue getNextInner() {
		if (docChild != null) {
			// The previous child was already returned, so it is skipped before the loop.
			docChild = docChild.getNextSibling();
		}
		while (true) {
			if (docChild != null) {
				// DocumentType children are dropped from the content.
				if (docChild.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
					// Document children count as assigned, so next() always copies them rather
					// than reusing them.
					lastValueWasUnassigned = false;
					return docChild;
				}
				docChild = docChild.getNextSibling();
			} else {
				// Each inner item is read once; document and fragment items are not returned
				// themselves but replaced by their children.
				XQueryValue innerValue = inner.nextItem();
				if (innerValue == null) {
					return null;
				}
				short type = innerValue.getNodeType();
				if (type != Node.DOCUMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE) {
					lastValueWasUnassigned = isUnassigned(innerValue);
					return innerValue;
				}
				// An empty document gives a null first child, so the loop simply reads the next
				// inner item.
				docChild = innerValue.getDomNode().getFirstChild();
				// A document boundary breaks a run of atomic values, so no space is added across
				// it.
				wasAtomicValue = false;
			}
		}
	}

	/**
	 * Deep copies a node into the given document, preserving the type
	 * information of elements and attributes.
	 * 
	 * @param node
	 *            A node valid for document.
	 * @param document
	 *            The target document
	 * @return A clone of node valid for and contained by document.
	 */
	private DomNode importDeepWithType(DomNode node, DomDocument document) {
		DomNode imported;

		// The import is shallow so that attributes and children can be copied one by one, each
		// with its type information.
		imported = document.importNode(node, false, true);
		// Only elements and attributes need more than the shallow import; other nodes come back as
		// imported.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			DomElement element = (DomElement) node;
			((DomNameBaseUserNode) imported).setTypeInfo(element);
			NamedNodeMap newAttributes = imported.getAttributes();
			for (DomAttr attr = element.getFirstAttr(); attr != null; attr = attr
					.getNextAttr()) {
				newAttributes.setNamedItemNS(importDeepWithType(attr, document));
			}
			// Children are walked with the XQuery sibling accessors and each is copied
			// recursively, so the whole subtree keeps its types.
			for (DomNode child = (DomNode) node.getXQueryFirstChild(); child != null; child = (DomNode) child
					.getXQueryNextSibling()) {
				imported.appendChildParse(importDeepWithType(child, document), false);
			}
		} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			((DomNameBaseUserNode) imported).setTypeInfo((DomAttr) node);
		}
		return imported;
	}
}
