/*
 * Gives every stored DOM node its factory, tree links and DOM Level 3 behaviour on top of
 * StoredObject. newDomNode picks the subclass from the record's type byte, and the tree methods
 * edit parent and sibling links that subclasses store; the base setters throw where a kind has no
 * such fields. Structural changes run all their checks first, then, inside a critical section,
 * remove or add index entries through the owner document's index target, register or unregister
 * nodes for deletion at commit, and notify child-node lists. Traversals walk sibling and parent
 * links without recursion and call a MinetraFunctionIf until isDone answers true. The node also
 * serves as an XQuery item under two value interfaces, converting through its string value as
 * untyped atomic, and its user data lives in a per-session weak map.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.StoredObject;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.LibraryIndex;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraFunctionIf;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.loadsave.MinetraDOMWriter;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.MinetraXPathContextInternalIf;
import com.minetra.query.MinetraXPathQuery;
import com.minetra.query.MinetraXPointerQuery;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ComparableRange;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xpath.MinetraXPathContext;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;
import com.minetra.xquery.ContextualXQuery;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.datetime.XQueryAbstractDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryDurationValue;
import com.minetra.xquery.datetime.XQueryGDayValue;
import com.minetra.xquery.datetime.XQueryGMonthDayValue;
import com.minetra.xquery.datetime.XQueryGMonthValue;
import com.minetra.xquery.datetime.XQueryGYearMonthValue;
import com.minetra.xquery.datetime.XQueryGYearValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xDB_10_5_11.AbstractDateTime;
import com.minetra.xDB_10_5_11.AnyUriValue;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.DateValue;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.DurationValue;
import com.minetra.xDB_10_5_11.GDayValue;
import com.minetra.xDB_10_5_11.GMonthDayValue;
import com.minetra.xDB_10_5_11.GMonthValue;
import com.minetra.xDB_10_5_11.GYearMonthValue;
import com.minetra.xDB_10_5_11.GYearValue;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xDB_10_5_11.TimeValue;
import com.minetra.xDB_10_5_11.UntypedAtomicValue;
import com.minetra.xDB_10_5_11.ValueContainer;
import com.minetra.xDB_10_5_11.YearMonthDurationValue;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryFunction;
import com.minetra.xquery.types.XQueryNodeValue;
import com.minetra.xquery.types.XQueryNotationValue;
import com.minetra.xquery.types.XQueryNumberValue;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryUntypedAtomicValue;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.ls.LSSerializer;

/**
 * The base class of every node of the stored DOM. A node lives in a page slot like any other
 * persistent object, and the first byte of its record tells what kind of node it is:
 * <ul>
 * <li>0x00..0x3F (two top bits 0): an element;</li>
 * <li>0x40..0x7F (two top bits 1): a regular text node;</li>
 * <li>0x80..0xBF (two top bits 2): the low six bits hold the kind: 2 entity reference, 3 entity,
 * 4 processing instruction, 5 document, 6 document type, 7 document fragment, 8 notation,
 * 9 library, 10 blob, 11 schema document, 12 catalog, 13 compressed text, 14 compressed CDATA
 * section;</li>
 * <li>0xC0..0xFF (two top bits 3): the top three bits hold the kind: 6 regular CDATA section,
 * 7 comment.</li>
 * </ul>
 * Attributes are not reached through this table: they hang off their element and are made by
 * {@link DomAttrStore#newDomAttr(Page, int)}.
 */
public abstract class DomNode extends StoredObject implements MinetraNodeIf, DomLocation, XQueryValueIf,
        com.minetra.xDB_10_5_11.XQueryValue, VersionedNode {

    /**
     * Binds the node to a page slot, with no version context.
     */
    DomNode(Page page, int slot) {
        super(page, slot);
    }

    /** The version this node is read in, for nodes read through a version; null otherwise. */
    private com.minetra.core.VersionContext versionContext;

    /**
     * Binds the node to a page slot and to the version it is read in; getVersionContext and
     * isCurrent report that version.
     */
    DomNode(Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot);
        this.versionContext = versionContext;
    }

    // /// Factories ////////////////////////////////////////////////////////////

    /**
     * Returns the node stored in the given slot, of the class its type byte names. A forwarded
     * slot is followed to read the type byte, but the node keeps the page and slot it was asked
     * for.
     */
    public static DomNode newDomNode(Page page, int slot) {
        // The type byte is read first so that the right subclass is made; the overload below shows
        // how it is decoded.
        return newDomNode(page, slot, getTypeByte(page, slot));
    }

    /**
     * Returns a node of the class that the type byte <code>type</code> names, for the given page
     * and slot. The page may be null for a node whose record is still to be read (deserialized).
     */
    public static DomNode newDomNode(Page page, int slot, int type) {
        // The shift keeps the sign. A type byte of 0x00..0x3F gives 0 and 0x40..0x7F gives 1.
        // Passed as a signed value, 0xC0..0xFF (-64..-1) gives -1, while 0x80..0xBF (-128..-65)
        // gives -2 and falls to the default branch. Example: 0xE5 read as -27 gives -1, and -27 &
        // 0x20 is nonzero, so a comment is made.
        switch (type >> 6) {
            case 0:
                return DomElement.newDomElement(page, slot, type);
            case 1:
                return DomRegularText.newDomRegularText(page, slot, type);
            case -1:
                // 0xC0..0xDF CDATA section, 0xE0..0xFF comment
                if ((type & 0x20) != 0) {
                    return DomComment.newDomComment(page, slot, type);
                }
                // Bit 0x20 clear means a regular CDATA section; for example 0xC4 read as -60 has
                // that bit clear.
                return DomRegularCDATASection.newDomRegularCDATASection(page, slot, type);
            default:
                // Only the low six bits name the kind here; for example 0x85 has low bits 5 and
                // becomes a document.
                switch (type & 0x3F) {
                    case 2:
                        return DomEntityReference.newDomEntityReference(page, slot, type);
                    case 3:
                        return DomEntity.newDomEntity(page, slot, type);
                    case 4:
                        return DomProcessingInstruction.newDomProcessingInstruction(page, slot, type);
                    case 5:
                        return DomDocument.newDomDocument(page, slot, type);
                    case 6:
                        return DomDocumentType.newDomDocumentType(page, slot, type);
                    case 7:
                        return DomDocumentFragment.newDomDocumentFragment(page, slot, type);
                    case 8:
                        return DomNotation.newDomNotation(page, slot, type);
                    case 9:
                        return DomLibrary.newDomLibrary(page, slot, type);
                    case 10:
                        return DomBlobNode.newDomBlobNode(page, slot, type);
                    case 11:
                        return DomSchemaDocument.newDomSchemaDocument(page, slot, type);
                    case 12:
                        return DomCatalog.newDomCatalog(page, slot, type);
                    case 13:
                        return DomCompressedText.newDomCompressedText(page, slot, type);
                    case 14:
                        return DomCompressedCDATASection.newDomCompressedCDATASection(page, slot, type);
                    default:
                        // The page and slot are added to the message only when a page was given; a
                        // deserializing caller passes null.
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown node type " + type
                                + (page == null ? "" : " (page: " + page.getPageId() + " slot: " + slot + ")"));
                }
        }
    }

    /**
     * Returns the node stored at the page-and-slot id <code>ps</code> of the session.
     */
    public static DomNode createNodeByCPS(Session session, long ps) {
        // The id carries both the page and the slot; the node is made from the session's page
        // without taking a lock.
        return newDomNode(getPageFromPS(session, ps), getSlotFromPS(ps));
    }

    /**
     * As {@link #createNodeByCPS(Session, long)}, taking the node's page with the lock
     * <code>lockType</code> first (0 is the plain read lock).
     */
    public static DomNode createNodeByCPS(Session session, long ps, int lockType) {
        Page page = getPageFromPS(session, ps);
        // The lock is taken before newDomNode reads the type byte from the page.
        page.getDataWithLock(lockType);
        return newDomNode(page, getSlotFromPS(ps));
    }

    /**
     * Returns the library child that a library index value names, its page taken with the lock
     * <code>lockType</code>. The index value may carry the type marker bits of
     * {@link LibraryIndex}; <code>nodeType</code> (0 when unknown) saves reading the type
     * byte.
     */
    public static DomNode createNodeForLibraryIndex(Session session, long value, int lockType, short nodeType) {
        // The marker bits are removed first, so what remains is a plain page-and-slot id.
        long ps = LibraryIndex.stripTypeBits(value);
        Page page = getPageFromPS(session, ps);
        page.getDataWithLock(lockType);
        int slot = getSlotFromPS(ps);
        // A known document, library or blob type makes that class directly; any other value,
        // including 0, falls back to reading the type byte.
        switch (nodeType) {
            case DOCUMENT_NODE:
                return DomDocument.newDomDocument(page, slot);
            case LIBRARY_NODE:
                return DomLibrary.newDomLibrary(page, slot);
            case BLOB_NODE:
                return DomBlobNode.newDomBlobNode(page, slot);
            default:
                return newDomNode(page, slot);
        }
    }

    /**
     * Returns the element stored at <code>ps</code>, without reading its type byte.
     */
    public static DomElement createElementByCPS(Session session, long ps) {
        // The caller must know that the slot holds an element, since no type byte is checked.
        return DomElement.newDomElement(getPageFromPS(session, ps), getSlotFromPS(ps));
    }

    /**
     * Returns the attribute stored at <code>ps</code>; attributes are not in the type table of
     * {@link #newDomNode(Page, int, int)}.
     */
    public static DomAttr createAttrByCPS(Session session, long ps) {
        return DomAttr.newDomAttr(getPageFromPS(session, ps), getSlotFromPS(ps));
    }

    // /// Node kind ////////////////////////////////////////////////////////////

    public abstract short getNodeType();

    /**
     * The DomLocation kind of a node is its DOM node type.
     */
    public short getLocationType() {
        return getNodeType();
    }

    /**
     * Whether this node may not be changed; nodes are writable unless a subclass stores the flag.
     */
    public boolean getReadOnly() {
        // Subclasses that store a read-only flag override this method and setReadOnly; for every
        // other node setReadOnly has no effect and checkReadOnly never throws.
        return false;
    }

    public void setReadOnly(boolean readOnly) {
        // only nodes with a read-only flag in their record store it
    }

    /**
     * Throws NO_MODIFICATION_ALLOWED_ERR when this node is read-only.
     */
    public final void checkReadOnly() {
        if (getReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "node is read-only");
        }
    }

    // /// Owner ////////////////////////////////////////////////////////////////

    /**
     * The document this node belongs to, without a read-authority check; null for a node that
     * belongs to no document (a library child that is not a document's node).
     */
    public abstract DomDocument getOwnerDomDocument();

    public DomDocument getOwnerDocument() {
        // Checks read authority before returning; getOwnerDomDocument skips that check.
        checkReadAuthority();
        return getOwnerDomDocument();
    }

    // /// Tree /////////////////////////////////////////////////////////////////

    /**
     * The parent of this node without a read-authority check; null for a kind of node that has no
     * parent link (attributes, entities, notations, namespace nodes).
     */
    public DomNode getParentNodeInternal() {
        return null;
    }

    public DomNode getParentNode() {
        checkReadAuthority();
        return getParentNodeInternal();
    }

    public DomNode getFirstChild() {
        // No children by default; container kinds override this, and hasChildNodes and the walkers
        // build on it.
        return null;
    }

    /**
     * The last child of this node without a read-authority check; null for a node that has no
     * children.
     */
    DomNode getLastChildInternal() {
        return null;
    }

    public DomNode getLastChild() {
        checkReadAuthority();
        return getLastChildInternal();
    }

    public DomNode getNextSibling() {
        return null;
    }

    public DomNode getPreviousSibling() {
        return null;
    }

    public boolean hasChildNodes() {
        // Goes through the public getFirstChild, so a subclass that checks read authority there,
        // as the fragment does, checks it here too.
        return getFirstChild() != null;
    }

    public MinetraNodeListIf getChildNodes() {
        // Makes a fresh list over this node on each call; insertBefore and removeChild notify such
        // lists through DomChildNodesList.
        return DomChildNodesList.create(this);
    }

    public DomNamedNodeMap getAttributes() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    /**
     * The document whose index entries and name base the nodes below <code>node</code> use: the
     * node itself for a document, else its owner document.
     */
    private static DomDocument documentOf(DomNode node) {
        // A document is taken as itself, so that a document and its children both yield the same
        // document.
        return node instanceof DomDocument ? (DomDocument) node : node.getOwnerDomDocument();
    }

    /**
     * Throws WRONG_DOCUMENT_ERR unless <code>node</code> (if not null) belongs to the document of
     * this node.
     */
    void checkSameOwner(DomNode node) {
        // A document passed as node is never refused here; for any other node, one owned by a
        // different document throws WRONG_DOCUMENT_ERR.
        if (node != null && !(node instanceof DomDocument) && !documentOf(this).equals(node.getOwnerDomDocument())) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The node belongs to another document.");
        }
    }

    /**
     * The node of the library tree that stands for this node; only library children have one.
     */
    LibraryTreeNode getLibraryTreeNode() {
        // Null here; library children override it.
        return null;
    }

    /**
     * Throws NOT_FOUND_ERR unless <code>refChild</code> is null or a child of this node.
     */
    void checkIsChild(DomNode refChild) {
        // Compares this node with the stored parent link of the reference child rather than
        // walking the children.
        if (refChild != null && !equals(refChild.getParentNodeInternal())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node is not a child of this node.");
        }
    }

    /**
     * Inserts <code>newChild</code> before <code>refChild</code> (at the end when it is null). A
     * node that already has a parent is first removed from it; the children of a document
     * fragment are moved over one by one, in order. The node's index entries are removed and added
     * again with the move.
     */
    public DomNode insertBefore(Node newChild, Node refChild) {
        // Delegates with the single-document-element rule enforced.
        return insertBefore(newChild, refChild, false);
    }

    /**
     * As {@link #insertBefore(Node, Node)}, but a document may for a while hold a second
     * document element (an update that puts the new one in before it removes the old one).
     */
    public DomNode insertBeforeAllowingDoubleDocElem(Node newChild, Node refChild) {
        return insertBefore(newChild, refChild, true);
    }

    public DomNode appendChildAllowingDoubleDocElem(Node newChild) {
        return insertBefore(newChild, null, true);
    }

    /**
     * All checks run before anything changes: authority, read-only, a foreign or unlinked
     * reference child, fragment expansion, node kind, owner, cycles and the single document
     * element. Only after them are links changed, inside a critical section.
     */
    private DomNode insertBefore(Node newChild, Node refChild, boolean allowDoubleDocElem) {
        checkWriteAuthority();
        checkReadOnly();
        // A reference node from another DOM implementation cannot be one of these children, so it
        // is reported as not found.
        if (refChild != null && !(refChild instanceof DomNode)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node is not a child of this node.");
        }
        checkIsChild((DomNode) refChild);
        if (newChild instanceof DomDocumentFragment) {
            DomNode fragment = (DomNode) newChild;
            // Each insert unlinks the child from the fragment, so the loop rereads the first child
            // until the fragment is empty. The children keep their order because each one goes
            // before the same refChild, and the emptied fragment is returned.
            for (DomNode child = fragment.getFirstChild(); child != null; child = fragment.getFirstChild()) {
                insertBefore(child, refChild, allowDoubleDocElem);
            }
            return fragment;
        }
        if (!(newChild instanceof DomNode)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The node was created by another implementation.");
        }
        DomNode child = (DomNode) newChild;
        // Attributes hang off elements and never enter a child list.
        if (child.getNodeType() == ATTRIBUTE_NODE) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "An attribute is not a child node.");
        }
        checkSameOwner(child);
        // Inserting a node below itself or below one of its own descendants would make a loop in
        // the parent links; hasAncestor(child) is true when child lies on this node's parent
        // chain.
        if (child.equals(this) || hasAncestor(child)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A node cannot be inserted below itself.");
        }
        // Inserting a node before itself changes nothing and returns at once; without this step
        // the removal below would unlink refChild and the linking step would use its stale links.
        if (child.equals(refChild)) {
            return child;
        }
        // Skipped by the AllowingDoubleDocElem methods. The loop ignores the child itself, so the
        // existing document element may be moved within the document; any other element child
        // throws.
        if (!allowDoubleDocElem && this instanceof DomDocument && child.getNodeType() == ELEMENT_NODE) {
            for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == ELEMENT_NODE && !n.equals(child)) {
                    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A document can have only one document element.");
                }
            }
        }
        // Every change to links, external registration and indexes happens between
        // beginCriticalSection and endCriticalSection.
        beginCriticalSection();
        // The node leaves its old place first; removeChild there drops its index entries, clears
        // its parent and registers it as external, and the next steps undo all three.
        DomNode oldParent = child.getParentNodeInternal();
        if (oldParent != null) {
            oldParent.removeChild(child);
        }
        // The parent is set before the sibling links, and index entries are added only after the
        // node is fully linked.
        child.setParentNode(this);
        insertBetweenUpdateChildLinks(child, (DomNode) refChild);
        // linked into the tree, the node is no longer deleted at commit as an unattached one
        child.unregisterAsExternal();
        child.updateIndexes(MinetraIndex.ChangeType.ADD);
        // Open child-node lists of this node learn about the change before the critical section
        // ends.
        DomChildNodesList.notifyChildNodesLists(this);
        endCriticalSection();
        return child;
    }

    /**
     * Links <code>newChild</code> in before <code>nextChild</code> (last when it is null).
     */
    void insertBetweenUpdateChildLinks(DomNode newChild, DomNode nextChild) {
        // With no reference child the new node goes after the current last child, which is null
        // for an empty parent.
        DomNode previousChild = nextChild == null ? getLastChildInternal() : nextChild.getPreviousSibling();
        insertBetweenUpdateChildLinks(newChild, previousChild, nextChild);
    }

    /**
     * Links <code>newChild</code> in between <code>previousChild</code> and
     * <code>nextChild</code>, either of which may be null (at the start, at the end); its
     * parent is set by the caller.
     */
    void insertBetweenUpdateChildLinks(DomNode newChild, DomNode previousChild, DomNode nextChild) {
        // The new node's own links are set first. Then either the parent's first-child link or the
        // previous sibling's next link, and either the last-child link or the next sibling's
        // previous link, are pointed at it. Example: in an empty parent both neighbours are null,
        // so the node becomes both first and last child.
        newChild.setPreviousSibling(previousChild);
        newChild.setNextSibling(nextChild);
        if (previousChild == null) {
            setFirstChild(newChild);
        } else {
            previousChild.setNextSibling(newChild);
        }
        if (nextChild == null) {
            setLastChild(newChild);
        } else {
            nextChild.setPreviousSibling(newChild);
        }
    }

    public DomNode appendChild(Node newChild) {
        return insertBefore(newChild, null);
    }

    /**
     * Links <code>child</code>, a new node of the same document without a parent, as the last
     * child of this node, as a parser or copy builds a tree: with no checks, and with index
     * entries only when <code>updateIndexes</code> is set.
     */
    public void appendChildParse(DomNode child, boolean updateIndexes) {
        // Skips the authority, read-only, owner and cycle checks and notifies no child lists, so
        // callers must pass a parentless node of this document.
        child.setParentNode(this);
        insertBetweenUpdateChildLinks(child, getLastChildInternal(), null);
        child.unregisterAsExternal();
        if (updateIndexes) {
            child.updateIndexes(MinetraIndex.ChangeType.ADD);
        }
    }

    /**
     * Sets the read-only flag of this node and of every node below it.
     */
    public void setReadOnlyDeep(boolean readOnly) {
        // The flag is set on this node before its children, down the whole subtree; nodes without
        // a stored flag ignore it.
        setReadOnly(readOnly);
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            n.setReadOnlyDeep(readOnly);
        }
    }

    public DomNode cloneNode(boolean deep) {
        checkReadAuthority();
        // The copy is made in the owner document with a null callback.
        return doCloneNode(deep, getOwnerDomDocument(), null);
    }

    /**
     * Returns a copy of this node (without its children) made in <code>document</code>, without
     * a parent. The copy of an element has no attributes here: {@link DomElement} copies them.
     */
    public DomNode createCopy(DomDocument document) {
        if (getNodeType() == ELEMENT_NODE) {
            // A node made by the DOM Level 1 factory has no local name and is copied the same way;
            // any other element keeps its namespace and qualified name.
            return getLocalName() == null ? document.createElement(getNodeName())
                    : document.createElementNS(getNamespaceURI(), getNodeName());
        }
        // Every non-element kind is copied shallowly by the document's importNode, which is given
        // the parent and both flags false.
        return document.importNode(getParentNodeInternal(), this, false, false, null);
    }

    /**
     * Returns a copy of this node made in <code>document</code>, without a parent; with
     * <code>deep</code> its children are copied too. The callback decides for each text and CDATA
     * copy whether it is stored compressed.
     */
    public DomNode doCloneNode(boolean deep, DomDocument document, MinetraNodeCallbackIf callback) {
        // The node itself is copied first and its children are appended afterwards, each copied
        // recursively.
        DomNode copy = createCopy(document);
        // as in importNode, an attribute brings its value and an entity reference its content
        if (deep && getNodeType() != ATTRIBUTE_NODE && getNodeType() != ENTITY_REFERENCE_NODE) {
            for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
                // The copy tree is built with appendChildParse and no index entries, because the
                // copy has no parent yet; inserting it later adds its entries through
                // insertBefore.
                copy.appendChildParse(n.doCloneNode(true, document, callback), false);
            }
        }
        return copy;
    }

    public DomNode removeChild(Node oldChild) {
        return removeChild(oldChild, false, false);
    }

    /**
     * Unlinks <code>oldChild</code> from the children of this node; it keeps its record and may be
     * inserted again before the commit, which deletes it otherwise. <code>isDetach</code> and
     * <code>isAdopt</code> say that the child leaves for another segment or another owner, so it
     * is not to be deleted.
     */
    public DomNode removeChild(Node oldChild, boolean isDetach, boolean isAdopt) {
        // The same checks as insertBefore come first; a node that is not a DomNode, or whose
        // parent link is not this node, throws NOT_FOUND_ERR.
        checkWriteAuthority();
        checkReadOnly();
        if (!(oldChild instanceof DomNode) || !equals(((DomNode) oldChild).getParentNodeInternal())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The node to remove is not a child of this node.");
        }
        DomNode child = (DomNode) oldChild;
        beginCriticalSection();
        // Index entries are removed while the node is still linked, before its sibling links are
        // cleared.
        child.updateIndexes(MinetraIndex.ChangeType.REMOVE);
        removeChildUpdateChildLinks(child);
        if (!isDetach) {
            // a detached child's own record, on its read-only segment, stays as it is
            child.setParentNode(null);
        }
        if (!isDetach && !isAdopt) {
            // a removed node that is not inserted elsewhere is deleted at commit
            child.registerAsExternal();
        }
        DomChildNodesList.notifyChildNodesLists(this);
        endCriticalSection();
        return child;
    }

    /**
     * Unlinks <code>oldChild</code> from its siblings; its parent is cleared by the caller.
     */
    void removeChildUpdateChildLinks(DomNode oldChild) {
        // Both neighbours are read before any link changes; removing the only child sets the
        // parent's first and last child to null.
        DomNode prev = oldChild.getPreviousSibling();
        DomNode next = oldChild.getNextSibling();
        if (prev == null) {
            setFirstChild(next);
        } else {
            prev.setNextSibling(next);
        }
        if (next == null) {
            setLastChild(prev);
        } else {
            next.setPreviousSibling(prev);
        }
        // The removed node keeps no sibling links, so it can be inserted elsewhere.
        oldChild.setPreviousSibling(null);
        oldChild.setNextSibling(null);
    }

    public DomNode replaceChild(Node newChild, Node oldChild) {
        // Checked here so that a wrong oldChild throws before newChild is touched.
        if (!(oldChild instanceof DomNode) || !equals(((DomNode) oldChild).getParentNodeInternal())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The node to replace is not a child of this node.");
        }
        if (!oldChild.equals(newChild)) {
            // The next sibling is read before removal, because removal clears oldChild's links; if
            // newChild is that next sibling, insertBefore finds it equal to refChild and leaves it
            // in place.
            DomNode next = ((DomNode) oldChild).getNextSibling();
            removeChild(oldChild);
            insertBefore(newChild, next);
        }
        // Returns the replaced node even when nothing changed because both arguments are the same
        // node.
        return (DomNode) oldChild;
    }

    /**
     * Subclasses that store a parent link override this; the base throws an internal error.
     */
    void setParentNode(DomNode parent) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "node has no parent field");
    }

    void setNextSibling(DomNode nextSibling) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "node has no sibling fields");
    }

    void setPreviousSibling(DomNode previousSibling) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "node has no sibling fields");
    }

    /**
     * A kind without child links refuses children with HIERARCHY_REQUEST_ERR, which is what a DOM
     * caller of insertBefore then sees.
     */
    void setFirstChild(DomNode child) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    void setLastChild(DomNode child) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    /**
     * Whether <code>node</code> is this node or one of its ancestors' chain reaches it.
     */
    public boolean hasAncestor(Node node) {
        // The walk starts at the parent, so a node is not counted as its own ancestor;
        // insertBefore tests for equality separately.
        for (DomNode n = getParentNodeInternal(); n != null; n = n.getParentNodeInternal()) {
            if (n.equals(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next node in document order below <code>root</code> (null when this node is the
     * last one): first child, else next sibling, else the next sibling of the nearest ancestor
     * that has one.
     */
    public DomNode getNextNodeInDocOrder(Node root) {
        // The first child is taken even when this node is root; otherwise the climb below looks
        // for the nearest next sibling, so a leaf with no next sibling under a parent that has one
        // returns the parent's next sibling.
        DomNode child = getFirstChild();
        if (child != null) {
            return child;
        }
        // The climb stops at root without looking at root's siblings, so the walk never leaves the
        // subtree; with root null it runs to the end of the whole tree.
        for (DomNode n = this; n != null && !n.equals(root); n = n.getParentNodeInternal()) {
            DomNode next = n.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns the next node in document order after this node and the nodes below it, not
     * leaving <code>root</code>: the next sibling, else the next sibling of the nearest ancestor
     * that has one.
     */
    public DomNode getNextNodeInDocOrderSkipDescendants(Node root) {
        // The same climb as getNextNodeInDocOrder, without the first-child step.
        for (DomNode n = this; n != null && !n.equals(root); n = n.getParentNodeInternal()) {
            DomNode next = n.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public DomNode getNextNodeInDocOrder() {
        return getNextNodeInDocOrder(null);
    }

    /**
     * Returns the previous node in document order, not leaving <code>root</code>: the last
     * descendant of the previous sibling, else the parent (null at <code>root</code>).
     */
    public DomNode getPreviousNodeInDocOrder(Node root) {
        // Reaching root ends the backward walk, which is how traverseReverseDocumentOrder stops
        // after the root.
        if (equals(root)) {
            return null;
        }
        DomNode prev = getPreviousSibling();
        if (prev == null) {
            return getParentNodeInternal();
        }
        // Descends through last children from the previous sibling to its deepest last descendant,
        // which is the node just before this one.
        for (DomNode last = prev.getLastChild(); last != null; last = last.getLastChild()) {
            prev = last;
        }
        return prev;
    }

    public DomNode getFirstChildByType(short nodeType) {
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == nodeType) {
                return n;
            }
        }
        return null;
    }

    // /// Locations ////////////////////////////////////////////////////////////

    /**
     * A node is its own container.
     */
    public DomNode getContNode() {
        return this;
    }

    public DomPoint getStart() {
        // Offset 0 is the point before the first child.
        return new DomPoint(this, 0);
    }

    public DomLocation oneUp() {
        return getParentNodeInternal();
    }

    public DomLocation oneUp(DomLocation absoluteRoot) {
        // Climbing stops at absoluteRoot.
        if (equals(absoluteRoot)) {
            return null;
        }
        return getParentNodeInternal();
    }

    /**
     * The range that covers this node: from just before it to just after it in its parent (for a
     * node without a parent, its own children).
     */
    public DomRange getCoveringRange() {
        // Example: for the third child of its parent the index is 2, which gives points 2 and 3 in
        // the parent; a parentless node covers offsets 0 to its child count.
        DomNode parent = getParentNode();
        if (parent == null) {
            return new DomRange(new DomPoint(this, 0), new DomPoint(this, getNumberOfChildren()));
        }
        int index = parent.getIndexForChild(this);
        return new DomRange(new DomPoint(parent, index), new DomPoint(parent, index + 1));
    }

    /**
     * The first child element whose name has the given name base codes. The caller (the child
     * name axis) passes the local name code first, then the namespace URI code.
     */
    public DomElement getFirstChildElementByName(int localNameId, int namespaceId) {
        // Compares name base codes, not strings; mind the order of the two arguments.
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == ELEMENT_NODE) {
                DomElement element = (DomElement) n;
                if (element.getNameBaseNamespaceURICode() == namespaceId && element.getNameBasePostfixCode() == localNameId) {
                    return element;
                }
            }
        }
        return null;
    }

    public Element getNextSiblingElementBySameName() {
        for (DomNode n = getNextSibling(); n != null; n = n.getNextSibling()) {
            // Compares qualified node names, so the same namespace under a different prefix counts
            // as another name.
            if (n.getNodeType() == ELEMENT_NODE && n.getNodeName().equals(getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    public String getExpandedNodeName() {
        return getNodeName();
    }

    public String getLocalName() {
        return null;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    /**
     * The XPath string value: the node value, or for a node with children the concatenated text
     * of its descendants.
     */
    public String getStringValue() {
        // A leaf returns its node value, with null turned into an empty string. A node with
        // children concatenates only the text and CDATA nodes below it, so comments, processing
        // instructions and attributes add nothing.
        if (!hasChildNodes()) {
            String value = getNodeValue();
            return value == null ? "" : value;
        }
        StringBuilder sb = new StringBuilder();
        // Walks the subtree in document order, bounded by this node.
        for (DomNode n = getFirstChild(); n != null; n = n.getNextNodeInDocOrder(this)) {
            short type = n.getNodeType();
            if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    public String getTextContent() {
        // The same as the XPath string value.
        return getStringValue();
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String nodeValue) {
        // the value of a node without one is null, and setting it has no effect (DOM core)
    }

    /**
     * The DTD (as a schema document) of the document of this node, or null.
     */
    DomSchemaDocument getASDTDDoc() {
        // The document is this node itself when it is a document; a node with no document gives
        // null.
        DomDocument document = documentOf(this);
        return document == null ? null : document.getDtd();
    }

    /**
     * The name base of the document of this node, or null for a node outside any document.
     */
    public Namebase getNameBase() {
        // Unlike getASDTDDoc, this uses the owner document only.
        DomDocument document = getOwnerDomDocument();
        return document == null ? null : document.getNameBase();
    }

    // /// Versions ////////////////////////////////////////////////////////////
    // A document is versioned as a whole (com.minetra.versioning): each version is a library child
    // of its own, so a node stands in exactly one version and carries no version range.

    /**
     * Whether this node is shared by several versions; never for a node of this DOM.
     */
    public boolean isVersionedNode() {
        // isVisible returns this value, so it is false as well.
        return false;
    }

    /**
     * Whether this node stands in a single version; always, see isVersionedNode.
     */
    public boolean isSingleVersion() {
        return true;
    }

    /**
     * A node without version info lies in every date range.
     */
    public boolean isInDateRange(ComparableRange<Date> dateRange, boolean inclusive) {
        // The range and the inclusive flag are ignored.
        return true;
    }

    /**
     * The versions of this node within the date range: this node alone.
     */
    public IterableIterator<DomNode> getVersionsInDateRange(ComparableRange<Date> dateRange, boolean inclusive) {
        final DomNode self = this;
        return new AbstractIterableIterator<DomNode>() {
            // Decided once, when the iterator is made: it yields this node a single time and then
            // throws NoSuchElementException.
            private boolean done = !isInDateRange(dateRange, inclusive);

            public boolean hasNext() {
                return !done;
            }

            public DomNode next() {
                if (done) {
                    throw new NoSuchElementException();
                }
                done = true;
                return self;
            }
        };
    }

    // A VersionedNode of this DOM: shared by no versions, so it has no version roots.

    /**
     * Whether this node is shared by several versions (see isVersionedNode).
     */
    public boolean isVisible() {
        // Returns isVersionedNode, which is false here.
        return isVersionedNode();
    }

    /**
     * With no first root, DeletedVersion.appliesTo answers false for this node.
     */
    public DeletedVersion getFirstRoot() {
        return null;
    }

    public DeletedVersion getLastRoot() {
        return null;
    }

    /**
     * The version this node is read in; none, a node stands in its own document alone.
     */
    public com.minetra.core.VersionContext getVersionContext() {
        return versionContext;
    }

    /**
     * Whether this node belongs to one version alone; always, see isSingleVersion.
     */
    public boolean isPrivate() {
        return isSingleVersion();
    }

    /**
     * The version this node was made in; 0, no node of this DOM carries one.
     */
    public int getVersionId() {
        // 0 stands for no version id.
        return 0;
    }

    /**
     * Whether this node is read in the current version: read in no version context, it is.
     */
    public boolean isCurrent() {
        // A node read outside any version context counts as current; otherwise its context
        // decides.
        return getVersionContext() == null || getVersionContext().isCurrent();
    }


    // /// Walking and traversing ///////////////////////////////////////////////

    /**
     * Returns the children of this node, first to last.
     */
    public IterableIterator<? extends DomNode> getChildren() {
        // The first child is read when the iterator is made; later siblings are read at each next,
        // so links changed in between show up.
        final DomNode first = getFirstChild();
        return new AbstractIterableIterator<DomNode>() {
            private DomNode next = first;

            public boolean hasNext() {
                return next != null;
            }

            public DomNode next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                DomNode current = next;
                next = current.getNextSibling();
                return current;
            }
        };
    }

    private static boolean sameString(String a, String b) {
        // Null equals only null.
        return a == null ? b == null : a.equals(b);
    }

    public DomElement getFirstChildElementByName(String tagName) {
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matches the qualified node name exactly, prefix included.
            if (n.getNodeType() == ELEMENT_NODE && n.getNodeName().equals(tagName)) {
                return (DomElement) n;
            }
        }
        return null;
    }

    public DomElement getFirstChildElementByNameNS(String namespaceURI, String localName) {
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            // Local name and namespace are both compared null-aware, so a node without a local
            // name matches a null localName.
            if (n.getNodeType() == ELEMENT_NODE && sameString(n.getLocalName(), localName)
                    && sameString(n.getNamespaceURI(), namespaceURI)) {
                return (DomElement) n;
            }
        }
        return null;
    }

    /**
     * Returns the child elements with the given namespace URI and local name, in order.
     */
    public IterableIterator<DomElement> getChildElementsNS(final String namespaceURI, final String localName) {
        // The iterator keeps the next match ready: each call to next scans forward from the node
        // it is about to return.
        final DomElement first = getFirstChildElementByNameNS(namespaceURI, localName);
        return new AbstractIterableIterator<DomElement>() {
            private DomElement next = first;

            public boolean hasNext() {
                return next != null;
            }

            public DomElement next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                DomElement current = next;
                next = null;
                for (DomNode n = current.getNextSibling(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == ELEMENT_NODE && sameString(n.getLocalName(), localName)
                            && sameString(n.getNamespaceURI(), namespaceURI)) {
                        next = (DomElement) n;
                        break;
                    }
                }
                return current;
            }
        };
    }

    public DomElementsByTagNameWalker getElementsByTagNameWalker(String tagName) {
        return new DomWildcardElementsByTagNameWalker(this, tagName, "*", true);
    }

    public DomElementsByTagNameWalker getElementsByTagNameWalkerNS(String namespaceURI, String localName) {
        // the wildcard walker matches nothing unless the name or the namespace is "*"
        if ("*".equals(localName) || "*".equals(namespaceURI)) {
            return new DomWildcardElementsByTagNameWalker(this, localName, namespaceURI);
        }
        return new DomNotOptimizedElementsByTagNameWalker(this, localName, namespaceURI);
    }

    /**
     * Applies the function to this node. Each traversal below applies it (test) to every node it
     * reaches and stops once isDone says so for the node just tested.
     */
    public void apply(MinetraFunctionIf function) {
        // Only this node is tested, and isDone is not consulted.
        function.test(this);
    }

    public void traverseChildren(MinetraFunctionIf function) {
        // isDone is asked after each test, with the node just tested, so the node that ends the
        // walk has already been tested.
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            function.test(n);
            if (function.isDone(n)) {
                return;
            }
        }
    }

    public void traverseAncestors(MinetraFunctionIf function) {
        // Uses getParentNode, so each step checks read authority; the node itself is not tested.
        for (DomNode n = getParentNode(); n != null; n = n.getParentNode()) {
            function.test(n);
            if (function.isDone(n)) {
                return;
            }
        }
    }

    /**
     * This node and the nodes below it, in document order.
     */
    public void traverseDocumentOrder(MinetraFunctionIf function) {
        traverse(function, false, false);
    }

    /**
     * The nodes below this node and this node, in reverse document order.
     */
    public void traverseReverseDocumentOrder(MinetraFunctionIf function) {
        // The walk starts at the deepest last descendant, which is the last node of the subtree in
        // document order.
        DomNode last = this;
        for (DomNode n = last.getLastChild(); n != null; n = n.getLastChild()) {
            last = n;
        }
        // Each step goes backwards until getPreviousNodeInDocOrder reaches this node, so this node
        // is tested last.
        for (DomNode n = last; n != null; n = n.getPreviousNodeInDocOrder(this)) {
            function.test(n);
            if (function.isDone(n)) {
                return;
            }
        }
    }

    /**
     * The attributes of this node and of the elements below it, in document order.
     */
    public void traverseAttributesDocumentOrder(MinetraFunctionIf callBack) {
        traverse(callBack, true, true);
    }

    /**
     * This node and the nodes below it, each element followed by its attributes, in document
     * order.
     */
    public void traverseAllNodesDocumentOrder(MinetraFunctionIf callBack) {
        traverse(callBack, false, true);
    }

    /**
     * Example: with both flags true, for an element with attributes a and b and one text child,
     * the calls are a then b, and nothing for the text; with attributesOnly false the element
     * itself is tested before a and b. Any isDone ends the whole walk.
     */
    private void traverse(MinetraFunctionIf function, boolean attributesOnly, boolean withAttributes) {
        for (DomNode n = this; n != null; n = n.getNextNodeInDocOrder(this)) {
            if (!attributesOnly) {
                function.test(n);
                if (function.isDone(n)) {
                    return;
                }
            }
            if (withAttributes) {
                NamedNodeMap attributes = n.getAttributes();
                // A node without an attribute map counts as having no attributes.
                int length = attributes == null ? 0 : attributes.getLength();
                for (int i = 0; i < length; i++) {
                    Node attr = attributes.item(i);
                    function.test(attr);
                    if (function.isDone(attr)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * This node, then its children, then their children, level by level.
     */
    public void traverseBreadthFirst(MinetraFunctionIf function) {
        // A first-in, first-out queue gives level order; a node's children are queued only after
        // it has been tested without ending the walk.
        ArrayDeque<DomNode> queue = new ArrayDeque<DomNode>();
        queue.add(this);
        while (!queue.isEmpty()) {
            DomNode n = queue.remove();
            function.test(n);
            if (function.isDone(n)) {
                return;
            }
            for (DomNode child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
                queue.add(child);
            }
        }
    }

    // /// Queries //////////////////////////////////////////////////////////////

    public MinetraXQueryQueryIf createXQuery(String query) {
        return createXQuery(query, null);
    }

    public MinetraXQueryQueryIf createXQuery(String query, MinetraXQueryPolicyIf policy) {
        // Builds the query with this node as context; policy may be null.
        return ContextualXQuery.create(this, query, policy);
    }

    public MinetraXQueryResultIf executeXQuery(String query) {
        return executeXQuery(query, null, null);
    }

    public MinetraXQueryResultIf executeXQuery(String query, MinetraDocumentIf document) {
        return executeXQuery(query, null, document);
    }

    @Deprecated
    public MinetraXQueryResultIf executeXQuery(String query, MinetraXQueryParam[] params) {
        return executeXQuery(query, params, null);
    }

    /**
     * Runs <code>query</code> with this node as context item; nodes the query constructs are made
     * in <code>document</code> (a temporary document when null).
     */
    public MinetraXQueryResultIf executeXQuery(String query, MinetraXQueryParam[] params, MinetraDocumentIf document) {
        // The document argument must be a DomDocument or null, because it is cast.
        return new ContextualXQuery(query, this, params, (DomDocument) document).execute();
    }

    public MinetraQueryResultIf executeXPathQuery(String expression) {
        return executeXPathQuery(expression, null);
    }

    public MinetraQueryResultIf executeXPathQuery(String expression, MinetraXPathContextIf context) {
        // The context must be the internal implementation or null, because it is cast.
        return new MinetraXPathQuery(expression).execute(this, (MinetraXPathContextInternalIf) context);
    }

    public MinetraQueryResultIf executeXPointerQuery(String expression) {
        return executeXPointerQuery(expression, null);
    }

    public MinetraQueryResultIf executeXPointerQuery(String expression, MinetraXPathContextIf context) {
        return MinetraXPointerQuery.execute(expression, this, (MinetraXPathContextInternalIf) context);
    }

    public MinetraXPathContextIf createXPathContext() {
        return new MinetraXPathContext(this);
    }

    // /// Links, types, names //////////////////////////////////////////////////

    /**
     * Whether this node is an XLink; only elements can be.
     */
    public boolean isLink() {
        return false;
    }

    public String getLinkType() {
        return null;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * The expanded name of this node; null for a kind of node that has no name.
     */
    public QName getQName() {
        return null;
    }

    public String getBaseURI() {
        return getBaseURI(true);
    }

    /**
     * The base URI of this node: with <code>domVersion</code> the DOM Level 3 one (from the
     * document URI), otherwise the XML Base one (from the library path). Nodes without a base
     * give null.
     */
    public String getBaseURI(boolean domVersion) {
        return null;
    }

    /**
     * The XPointer step that selects this node among the children of its parent, as
     * <code>node()[n]</code>; empty for a node without a parent.
     */
    public String getLocationStep() {
        // Example: the third child of its parent gets node()[3], because XPointer positions start
        // at 1 while getIndexForChild starts at 0.
        DomNode parent = getParentNode();
        return (parent == null) ? "" : "node()[" + (parent.getIndexForChild(this) + 1) + "]";
    }

    /**
     * Whether this node can hold child nodes (and so points between them).
     */
    public boolean isContainer() {
        // Only these kinds can hold child nodes.
        switch (getNodeType()) {
            case ELEMENT_NODE:
            case DOCUMENT_NODE:
            case DOCUMENT_FRAGMENT_NODE:
            case ENTITY_REFERENCE_NODE:
            case ENTITY_NODE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The type code of the primitive type of this node's value: xs:untypedAtomic unless a schema
     * type says otherwise.
     */
    public int getPrimitiveTypeName() {
        return UNTYPED_ATOMIC;
    }

    /**
     * Names this node in reports about the pages of its owner.
     */
    String getOwnerName() {
        // The class name and the page-and-slot text, so a report can name the owner of a page.
        return getClass().getSimpleName() + " " + psString();
    }

    /**
     * Damages this node's record in the way <code>corruptionType</code> names, for testing the
     * consistency checker; nodes that have no such damage stay as they are.
     */
    public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
        // nothing of this node matches the corruption types
    }

    public void setPrefix(String prefix) {
        // Only elements and attributes override this.
        throw new DOMException(DOMException.NAMESPACE_ERR, "Only elements and attributes have a prefix.");
    }

    public boolean isSupported(String feature, String version) {
        // The node's document (the node itself for a document) answers through its DOM
        // implementation; a node with no document supports nothing.
        DomDocument document = documentOf(this);
        return document != null && document.getImplementation().hasFeature(feature, version);
    }

    public Object getFeature(String feature, String version) {
        // Returns this node itself when the feature is supported, and null otherwise.
        return isSupported(feature, version) ? this : null;
    }

    // /// Serializing //////////////////////////////////////////////////////////

    /**
     * Returns this node and the nodes below it as XML text.
     */
    public String toXml() {
        // Uses a fresh writer with default settings on each call.
        return new MinetraDOMWriter().writeToString(this);
    }

    public String toString() {
        // toString serializes the whole subtree, so its cost grows with the tree; safeToString
        // relies on it.
        return toXml();
    }

    public void toXml(Writer writer, boolean noDeclaration) throws IOException {
        MinetraDOMWriter domWriter = new MinetraDOMWriter();
        if (noDeclaration) {
            // Only the XML declaration differs from toXml(); the whole text is built in memory
            // before it is written.
            domWriter.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        }
        writer.write(domWriter.writeToString(this));
    }

    public Reader toXml(LSSerializer serializer) {
        // The serializer's settings decide the text, and the reader holds the whole string.
        return new StringReader(serializer.writeToString(this));
    }

    // /// Text content, equality, order ////////////////////////////////////////

    /**
     * Replaces the children of this node with one text node holding <code>textContent</code>
     * (none when it is null or empty); a node with a value gets the value instead.
     */
    public void setTextContent(String textContent) {
        short type = getNodeType();
        // Kinds other than element, entity reference and fragment take the text as their node
        // value; for kinds without a value, setNodeValue does nothing.
        if (type != ELEMENT_NODE && type != ENTITY_REFERENCE_NODE && type != DOCUMENT_FRAGMENT_NODE) {
            setNodeValue(textContent);
            return;
        }
        // Each removal unlinks the first child, so the loop rereads it until no child is left; the
        // removed children go through removeChild and are registered as external.
        for (DomNode child = getFirstChild(); child != null; child = getFirstChild()) {
            removeChild(child);
        }
        if (textContent != null && textContent.length() > 0) {
            // The text node is made by the owner document; an empty string leaves the node with no
            // children.
            appendChild(getOwnerDomDocument().createTextNode(textContent));
        }
    }

    /**
     * Joins adjacent text children into one and drops empty ones, in the whole subtree.
     */
    public void normalize() {
        // Example: text children "a", "" and "b" become one node "ab": "" is appended to "a" and
        // removed, the loop stays on "a" to merge "b", and only then moves on.
        DomNode child = getFirstChild();
        while (child != null) {
            DomNode next = child.getNextSibling();
            if (child.getNodeType() == TEXT_NODE) {
                if (next != null && next.getNodeType() == TEXT_NODE) {
                    ((Text) child).appendData(next.getNodeValue());
                    removeChild(next);
                    // continue keeps the same child and rereads its new next sibling, so a run of
                    // any length is merged into one node.
                    continue;
                }
                // A lone empty text node is dropped; next was read beforehand, so the loop goes
                // on.
                if (child.getNodeValue().length() == 0) {
                    removeChild(child);
                }
            } else {
                // Non-text children are normalized recursively, and CDATA sections are never
                // merged with text.
                child.normalize();
            }
            child = next;
        }
    }

    public boolean isEqualNode(Node arg) {
        // Node type, names, local name, namespace, prefix and value must all match, with null
        // equal only to null.
        if (arg == null || arg.getNodeType() != getNodeType()
                || !sameString(getNodeName(), arg.getNodeName())
                || !sameString(getLocalName(), arg.getLocalName())
                || !sameString(getNamespaceURI(), arg.getNamespaceURI())
                || !sameString(getPrefix(), arg.getPrefix())
                || !sameString(getNodeValue(), arg.getNodeValue())) {
            return false;
        }
        NamedNodeMap attributes = getAttributes();
        NamedNodeMap otherAttributes = arg.getAttributes();
        int length = attributes == null ? 0 : attributes.getLength();
        if (length != (otherAttributes == null ? 0 : otherAttributes.getLength())) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            Node attr = attributes.item(i);
            // Attributes are matched by name, not by position, so their order does not matter; an
            // attribute with no counterpart is compared with null.
            Node other = attr.getLocalName() == null ? otherAttributes.getNamedItem(attr.getNodeName())
                    : otherAttributes.getNamedItemNS(attr.getNamespaceURI(), attr.getLocalName());
            if (!attr.isEqualNode(other)) {
                return false;
            }
        }
        // Children are compared in pairs; when this node has more children the other list runs
        // out, and isEqualNode(null) is false, which ends the loop before null is followed.
        Node otherChild = arg.getFirstChild();
        for (DomNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!child.isEqualNode(otherChild)) {
                return false;
            }
            otherChild = otherChild.getNextSibling();
        }
        // Leftover children on the other side make the nodes unequal.
        return otherChild == null;
    }

    public short compareDocumentPosition(Node other) {
        if (equals(other)) {
            return 0;
        }
        if (!(other instanceof DomNode) || !sameDocument((DomNode) other)) {
            // Nodes of different documents or implementations are DISCONNECTED and
            // IMPLEMENTATION_SPECIFIC, ordered by comparing hash codes.
            return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
                    | (hashCode() < other.hashCode() ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
        }
        DomNode node = (DomNode) other;
        // other is an ancestor of this node, so it contains this node and comes first.
        if (hasAncestor(node)) {
            return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
        }
        // other lies below this node, so it is contained by it and comes after.
        if (node.hasAncestor(this)) {
            return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
        }
        // Any other pair in one document is ordered by DomNodeComparator.
        return DomNodeComparator.compareOrder(this, node) < 0 ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
    }

    private boolean sameDocument(DomNode other) {
        // A node with no document is never in the same document as another node.
        DomDocument mine = documentOf(this);
        return mine != null && mine.equals(documentOf(other));
    }

    // /// Namespaces (DOM 3), resolved from the nearest element ////////////////

    /**
     * The element that namespace lookups of this node start at: the node itself for an element,
     * the document element for a document, else the parent element.
     */
    private DomNode namespaceContext() {
        // Lookups start at the element that governs this node's namespaces; kinds outside the
        // element tree start nowhere and find nothing.
        switch (getNodeType()) {
            case ELEMENT_NODE:
                return this;
            case DOCUMENT_NODE:
                // A document uses its document element; without one, nothing is found.
                return getFirstChildByType(ELEMENT_NODE);
            case ENTITY_NODE:
            case NOTATION_NODE:
            case DOCUMENT_TYPE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
                return null;
            default:
                // Text, comments and similar nodes climb to the nearest element ancestor, passing
                // over entity references.
                DomNode parent = getParentNodeInternal();
                while (parent != null && parent.getNodeType() != ELEMENT_NODE) {
                    parent = parent.getParentNodeInternal();
                }
                return parent;
        }
    }

    public String lookupNamespaceURI(String prefix) {
        // Climbs from the start element through its ancestors; non-element ancestors such as
        // entity references are passed over.
        for (DomNode e = namespaceContext(); e != null; e = e.getParentNodeInternal()) {
            if (e.getNodeType() != ELEMENT_NODE) {
                continue;
            }
            // An element's own name counts as a declaration of its prefix: an element b:x in
            // namespace u answers u for prefix b even without an xmlns:b attribute.
            if (e.getNamespaceURI() != null && sameString(e.getPrefix(), prefix)) {
                return e.getNamespaceURI();
            }
            Element element = (Element) e;
            // A null prefix asks for the default namespace through "xmlns"; an empty declaration
            // undeclares it, so null is returned instead of "".
            String attr = prefix == null ? "xmlns" : "xmlns:" + prefix;
            if (element.hasAttribute(attr)) {
                String uri = element.getAttribute(attr);
                return uri.length() == 0 ? null : uri;
            }
        }
        return null;
    }

    public String lookupPrefix(String namespaceURI) {
        // A null or empty namespace has no prefix.
        if (namespaceURI == null || namespaceURI.length() == 0) {
            return null;
        }
        for (DomNode e = namespaceContext(); e != null; e = e.getParentNodeInternal()) {
            if (e.getNodeType() != ELEMENT_NODE) {
                continue;
            }
            // A prefix counts only if, seen from this node, it still maps to the same URI, so a
            // prefix redeclared closer to the node is not returned.
            if (namespaceURI.equals(e.getNamespaceURI()) && e.getPrefix() != null
                    && namespaceURI.equals(lookupNamespaceURI(e.getPrefix()))) {
                return e.getPrefix();
            }
            NamedNodeMap attributes = e.getAttributes();
            int length = attributes == null ? 0 : attributes.getLength();
            for (int i = 0; i < length; i++) {
                Node attr = attributes.item(i);
                // Declarations of the form xmlns:p="uri" are checked the same way; the default
                // declaration has no xmlns prefix and is never returned.
                if ("xmlns".equals(attr.getPrefix()) && namespaceURI.equals(attr.getNodeValue())
                        && namespaceURI.equals(lookupNamespaceURI(attr.getLocalName()))) {
                    return attr.getLocalName();
                }
            }
        }
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        // When both are null, the default namespace is none, and that counts as a match.
        return sameString(namespaceURI, lookupNamespaceURI(null));
    }

    // /// User data (DOM 3), held per session //////////////////////////////////

    private static final SessionLocal<Map<DomNode, Map<String, Object[]>>> USER_DATA = SessionLocal.newSessionLocal();

    /**
     * User data is kept outside the stored record, per session, in a WeakHashMap keyed by node. An
     * entry goes once its key object is no longer strongly reachable, and lookups use the node's
     * equals and hashCode; create decides whether missing maps are made.
     */
    private Map<String, Object[]> userData(boolean create) {
        Session session = getSession();
        Map<DomNode, Map<String, Object[]>> table = USER_DATA.get(session);
        if (table == null) {
            if (!create) {
                return null;
            }
            table = new WeakHashMap<DomNode, Map<String, Object[]>>();
            // The table is made only on first need, so reading user data never creates it.
            USER_DATA.set(session, table);
        }
        Map<String, Object[]> map = table.get(this);
        if (map == null && create) {
            map = new HashMap<String, Object[]>();
            table.put(this, map);
        }
        return map;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // Removing a key (data null) never creates maps; when there is no map, the method just
        // returns null.
        Map<String, Object[]> map = userData(data != null);
        if (map == null) {
            return null;
        }
        // Each entry holds the data and its handler together; the previous data, not the handler,
        // is returned.
        Object[] old = data == null ? map.remove(key) : map.put(key, new Object[] {data, handler});
        return old == null ? null : old[0];
    }

    public Object getUserData(String key) {
        Map<String, Object[]> map = userData(false);
        Object[] entry = map == null ? null : map.get(key);
        return entry == null ? null : entry[0];
    }

    /**
     * Calls the handler of each user data entry of this node for <code>operation</code> (one of
     * the UserDataHandler codes); <code>dst</code> is the new node, if any.
     */
    public void notifyUserData(short operation, DomNode dst) {
        // There is nothing to call when this node has no user data.
        Map<String, Object[]> map = userData(false);
        if (map == null) {
            return;
        }
        // A copy is iterated so that a handler may change this node's user data without disturbing
        // the loop; entries without a handler are skipped.
        for (Map.Entry<String, Object[]> entry : new HashMap<String, Object[]>(map).entrySet()) {
            UserDataHandler handler = (UserDataHandler) entry.getValue()[1];
            if (handler != null) {
                handler.handle(operation, entry.getKey(), entry.getValue()[0], this, dst);
            }
        }
    }


    // /// Tree maintenance ///////////////////////////////////////////////////////

    /**
     * The node this one belongs to: its parent (a namespace node names its element).
     */
    public DomNode getOwnerNode() {
        return getParentNode();
    }

    public int getNumberOfChildren() {
        // Counts by walking the siblings, so the cost grows with the number of children.
        int count = 0;
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            count++;
        }
        return count;
    }

    /**
     * The child at (zero-based) <code>index</code>, or null past the last one.
     */
    public DomNode getChildByIndex(int index) {
        // A negative index returns the first child, because the loop body never runs; an index
        // past the end returns null.
        DomNode n = getFirstChild();
        for (int i = 0; n != null && i < index; i++) {
            n = n.getNextSibling();
        }
        return n;
    }

    /**
     * The (zero-based) position of <code>child</code> among the children of this node; -1 when
     * it is not one of them.
     */
    public int getIndexForChild(DomNode child) {
        // A linear scan that compares with equals.
        int index = 0;
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.equals(child)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Registers this node of a document for updates with the library tree (see
     * {@link ExternalNodeList}).
     */
    public void registerAsExternal() {
        // The registration is kept by the node's document (the node itself for a document);
        // removeChild calls this for nodes it leaves unattached.
        documentOf(this).registerNodeAsExternal(this);
    }

    public void unregisterAsExternal() {
        documentOf(this).unregisterNodeAsExternal(this);
    }

    /**
     * Deletes this node and the nodes below it ({@link DomElement} deletes its attributes first);
     * it must not be linked in a tree any more.
     */
    public void deleteNode() {
        // The next sibling is read before the child is deleted, because deletion removes the
        // record whose links the loop would read; children go first, then this node's own record.
        for (DomNode n = getFirstChild(); n != null;) {
            DomNode next = n.getNextSibling();
            n.deleteNode();
            n = next;
        }
        deletePersistentObject();
    }

    /**
     * Translates the name codes of the nodes below this one from <code>oldNamebase</code> to the
     * name base of their document (nodes with names override this to translate their own).
     */
    public void changeNamebaseCodes(Namebase oldNamebase) {
        // Recurses through all children; kinds with names translate their own codes.
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            n.changeNamebaseCodes(oldNamebase);
        }
    }

    // /// Consistency check ////////////////////////////////////////////////////

    /**
     * Checks that this node can be read and that its parent link points at <code>parent</code>
     * (not checked when <code>parent</code> is null); problems are reported to <code>pw</code>.
     */
    public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw) {
        try {
            // Reading the node type forces the record to be read, so an unreadable record ends up
            // in the catch.
            getNodeType();
            // A null parent skips the back-link check, as for the root of a check.
            if (parent != null && !parent.equals(getParentNodeInternal())) {
                pw.println("node " + safeToString(pw) + " does not point back to its parent " + parent.psString());
                pw.addDeadObject(getPageAndSlot());
                return false;
            }
            return true;
        } catch (Throwable t) {
            printDomNodeErrorMessage("dom node", t, pw);
            return false;
        }
    }

    /**
     * Checks this node and the nodes below it, each against its parent.
     */
    public boolean checkDomNodesTreeConsistency(DomNode parent, ReportPrinter pw) {
        // Checking goes on after a failure, so one run reports every bad node; an exception while
        // walking marks the whole child list as failed.
        boolean result = checkDomNodeConsistency(parent, pw);
        try {
            for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
                result &= n.checkDomNodesTreeConsistency(this, pw);
            }
        } catch (Throwable t) {
            printDomNodeErrorMessage("the children of a dom node", t, pw);
            result = false;
        }
        return result;
    }

    /**
     * Checks that each of <code>children</code> can be read and points back to
     * <code>parent</code> (this node when null).
     */
    public boolean checkChildReferences(java.util.Iterator<? extends DomNode> children, ReportPrinter pw, DomNode parent) {
        boolean result = true;
        while (children.hasNext()) {
            // A null parent stands for this node.
            result &= children.next().checkDomNodeConsistency(parent == null ? this : parent, pw);
        }
        return result;
    }

    /**
     * Reports that checking this node (described by <code>what</code>) failed with
     * <code>t</code>, and marks the node dead.
     */
    protected void printDomNodeErrorMessage(String what, Throwable t, ReportPrinter pw) {
        pw.println("exception happened during consistency check of " + what + " : " + safeToString(pw) + " " + t);
        pw.printStackTrace(t);
        // The node's page and slot are recorded as dead in the report.
        pw.addDeadObject(getPageAndSlot());
    }

    /**
     * This node's toString, or its page and slot when reading it fails (the failure is
     * reported).
     */
    protected String safeToString(ReportPrinter pw) {
        try {
            // Serializing a damaged node may throw; the page-and-slot text is then used instead
            // and the failure is printed.
            return toString();
        } catch (Throwable t) {
            pw.println("cannot describe node " + psString() + " : " + t);
            return psString();
        }
    }


    // /// The node as an XQuery item ///////////////////////////////////////////
    // A node is an item of XQuery results. Conversions work on its typed value: by default the
    // string value as xs:untypedAtomic; nodes with a schema type give their typed value.

    /**
     * The typed value of this node: its string value as xs:untypedAtomic.
     */
    public XQueryValueIf convertToType() {
        // Builds a fresh untyped atomic value from asString on each call; every as... conversion
        // below goes through it.
        return new XQueryUntypedAtomicValue(asString());
    }

    /**
     * The typed value of this node as a sequence (XQuery data model): one untyped atomic value.
     */
    public Object getSequenceOfAtomicValues() {
        return new XQueryUntypedAtomicValue(asString());
    }

    public String asString() {
        return getStringValue();
    }

    /**
     * The text of this node and the nodes below it; with <code>seperateWithSpaces</code> each
     * piece of text is followed by a space, with <code>lookInAttributes</code> attribute values
     * count too.
     */
    public String asString(boolean seperateWithSpaces, boolean lookInAttributes) {
        // Text and CDATA values are appended in document order; with separators, children "a" and
        // "b" give "a b ".
        StringBuilder buf = new StringBuilder();
        appendAllText(buf, seperateWithSpaces, lookInAttributes);
        return buf.toString();
    }

    void appendAllText(StringBuilder buf, boolean seperateWithSpaces, boolean lookInAttributes) {
        // A text or CDATA node adds its value and stops; any other node adds its children's text,
        // and the attribute flag is passed down unchanged.
        short type = getNodeType();
        if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
            buf.append(getNodeValue());
            if (seperateWithSpaces) {
                buf.append(' ');
            }
            return;
        }
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            n.appendAllText(buf, seperateWithSpaces, lookInAttributes);
        }
    }

    public boolean isNode() {
        return true;
    }

    public DomNode asNode() {
        return this;
    }

    public boolean isFunction() {
        return false;
    }

    public XQueryFunction asFunction() {
        // Using a node as a function is an XQuery type error, whose message shows the debug
        // string.
        throw new MinetraXQueryTypeException("Node " + debugString() + " is not a function");
    }

    public boolean isNumber() {
        return false;
    }

    public boolean isDate() {
        return false;
    }

    /**
     * The type code of the typed value: xs:untypedAtomic unless a schema type says otherwise.
     */
    public short getBaseType() {
        return UNTYPED_ATOMIC;
    }

    public short getActualType() {
        return getBaseType();
    }

    public TypeInfo getTypeInfo() {
        return getSchemaTypeInfo();
    }

    public boolean matchesType(short requiredType) {
        // Matches by the node's DOM kind, not by its typed value.
        return XQueryValue.matchesType(getNodeType(), requiredType);
    }

    /**
     * The kind test that matches this node, as XQuery writes it.
     */
    public String getXQueryTypeName() {
        // Kinds without a test of their own, such as entity references, fall back to node().
        switch (getNodeType()) {
            case ELEMENT_NODE:
                return "element()";
            case ATTRIBUTE_NODE:
                return "attribute()";
            case TEXT_NODE:
            case CDATA_SECTION_NODE:
                return "text()";
            case COMMENT_NODE:
                return "comment()";
            case PROCESSING_INSTRUCTION_NODE:
                return "processing-instruction()";
            case DOCUMENT_NODE:
                return "document-node()";
            default:
                return "node()";
        }
    }

    public String debugString() {
        // Example: the string value "Hello world!" of an element becomes "Hello worl...
        // (element())"; strings of at most 10 characters are kept whole.
        String debugString = asString();
        if (debugString.length() > 10) {
            debugString = debugString.substring(0, 10) + "...";
        }
        return debugString + " (" + getXQueryTypeName() + ")";
    }

    public XQueryValueIf getXQueryParentNode() {
        return getParentNode();
    }

    public XQueryValueIf getXQueryFirstChild() {
        return getFirstChild();
    }

    public XQueryValueIf getXQueryLastChild() {
        return getLastChild();
    }

    public XQueryValueIf getXQueryNextSibling() {
        return getNextSibling();
    }

    public XQueryValueIf getXQueryPreviousSibling() {
        return getPreviousSibling();
    }

    public XQueryValueIf getXQueryOwnerDocument() {
        return getOwnerDomDocument();
    }

    public boolean asBoolean() {
        // Each conversion atomizes first, so it behaves exactly as the untyped atomic value does
        // for text that does not fit the target type.
        return convertToType().asBoolean();
    }

    public float asFloat() {
        return convertToType().asFloat();
    }

    public double asDouble() {
        return convertToType().asDouble();
    }

    public BigDecimal asDecimal() {
        return convertToType().asDecimal();
    }

    public BigInteger asInteger() {
        return convertToType().asInteger();
    }

    public long asLong() {
        return convertToType().asLong();
    }

    public int asInt() {
        return convertToType().asInt();
    }

    public QName asQName() {
        return convertToType().asQName();
    }

    public Calendar asCalendar() {
        return convertToType().asCalendar();
    }

    public XQueryNumberValue asXQueryNumberValue() {
        return convertToType().asXQueryNumberValue();
    }

    public XQueryNumberValue asNumber() {
        return convertToType().asNumber();
    }

    public XQueryAbstractDateTimeValue asAbstractDateValue() {
        return convertToType().asAbstractDateValue();
    }

    public XQueryDateTimeValue asDateTime() {
        return convertToType().asDateTime();
    }

    public XQueryDateValue asDate() {
        return convertToType().asDate();
    }

    public XQueryTimeValue asTime() {
        return convertToType().asTime();
    }

    public XQueryGDayValue asGDay() {
        return convertToType().asGDay();
    }

    public XQueryGMonthDayValue asGMonthDay() {
        return convertToType().asGMonthDay();
    }

    public XQueryGMonthValue asGMonth() {
        return convertToType().asGMonth();
    }

    public XQueryGYearMonthValue asGYearMonth() {
        return convertToType().asGYearMonth();
    }

    public XQueryGYearValue asGYear() {
        return convertToType().asGYear();
    }

    public XQueryDurationValue asDuration() {
        return convertToType().asDuration();
    }

    public XQueryYearMonthDurationValue asYearMonthDuration() {
        return convertToType().asYearMonthDuration();
    }

    public XQueryDayTimeDurationValue asDayTimeDuration() {
        return convertToType().asDayTimeDuration();
    }

    public XQueryAnyUriValue asAnyUri() {
        return convertToType().asAnyUri();
    }

    public XQueryQNameValue asQNameAttribute(NamespaceTable.Scope staticScope) {
        return convertToType().asQNameAttribute(staticScope);
    }

    public XQueryQNameValue asQNameElement(NamespaceTable.Scope staticScope) {
        return convertToType().asQNameElement(staticScope);
    }

    public XQueryNotationValue asNotation() {
        return convertToType().asNotation();
    }

    public XQueryUntypedAtomicValue asUntypedAtomic() {
        // Built directly from the string value, the same value that convertToType gives.
        return new XQueryUntypedAtomicValue(asString());
    }

    public int compare(XQueryValueIf other, StringCollator stringCollator) {
        // Compared by typed value, through the collator.
        return convertToType().compare(other, stringCollator);
    }

    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType, short otherType) {
        return convertToType().isComparableTo(binaryComparisonType, otherType);
    }

    public XQueryValueIf plus(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().plus(info, other);
    }

    public XQueryValueIf minus(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().minus(info, other);
    }

    public XQueryValueIf multiply(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().multiply(info, other);
    }

    public XQueryValueIf div(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().div(info, other);
    }

    public XQueryValueIf idiv(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().idiv(info, other);
    }

    public XQueryValueIf mod(XQueryStackTraceElement info, XQueryValueIf other) {
        return convertToType().mod(info, other);
    }

    /**
     * A node is not copied: it stands for itself.
     */
    public DomNode copy() {
        // Nodes keep their identity in query results, so copying returns the same object.
        return this;
    }

    /**
     * This node as seen from <code>session</code>.
     */
    public DomNode importInto(Session session) {
        // In another session the same page id and slot are opened from that session's pages, which
        // gives a new object for the same stored node.
        if (session == getSession()) {
            return this;
        }
        return newDomNode(session.getPage(getPageid()), getSlot());
    }

    public Double getScore() {
        // Every node carries the default score; setScore wraps the node instead of changing it.
        return 1.0;
    }

    public XQueryValueIf setScore(double score) {
        // The score goes on a new XQueryNodeValue, leaving this node unscored.
        return new XQueryNodeValue(this).setScore(score);
    }

    // /// The same item under the query engine's other value type (com.minetra.xDB_10_5_11) ///
    // Each member is the one above under its other name: the navigation members (parentNode,
    // firstChild, lastChild, nextSibling, previousSibling, ownerDocument) are parent, first child,
    // last child, next and previous sibling and owner document; the conversions work on the
    // typed value, the string value as xs:untypedAtomic.

    public DomNode parentNode() {
        // parentNode goes through getParentDomNode to getParentNode, so the read-authority check
        // applies.
        return getParentDomNode();
    }

    public DomNode getParentDomNode() {
        return getParentNode();
    }

    public DomNode firstChild() {
        return getFirstChild();
    }

    public DomNode lastChild() {
        return getLastChild();
    }

    public com.minetra.xDB_10_5_11.XQueryValue nextSibling() {
        // nextSibling returns valueNode, so a subclass that changes valueNode changes this too.
        return valueNode();
    }

    /**
     * The next sibling as the query engine walks the tree (a text node passes over an adjacent
     * text sibling, whose text it counts as its own).
     */
    public DomNode valueNode() {
        // Here it is the plain next sibling.
        return getNextSibling();
    }

    public DomNode previousSibling() {
        return getPreviousSibling();
    }

    public DomNode ownerDocument() {
        return getOwnerDomDocument();
    }

    /**
     * A node carries no declared sequence type (as atomic values).
     */
    public SequenceType getSequenceType() {
        return null;
    }

    public short getDataModelType() {
        return getBaseType();
    }

    public short getTypeCode() {
        return getActualType();
    }

    public boolean isKindOf(short kind) {
        return matchesType(kind);
    }

    public boolean isEmpty() {
        // Returns isDate, which is false for a node.
        return isDate();
    }

    public UntypedAtomicValue toUntypedAtomic() {
        // The same string value as asUntypedAtomic, wrapped in the other engine's type; every
        // to... conversion below starts from it.
        return new UntypedAtomicValue(asString());
    }

    public AtomicValue toAtomicValue() {
        return toUntypedAtomic().toAtomicValue();
    }

    public AtomicValue toNumericValue() {
        return toUntypedAtomic().toNumericValue();
    }

    public AbstractDateTime toAbstractDateTime() {
        return toUntypedAtomic().toAbstractDateTime();
    }

    public DateTime toDateTimeValue() {
        return toUntypedAtomic().toDateTimeValue();
    }

    public DateValue toDateValue() {
        return toUntypedAtomic().toDateValue();
    }

    public TimeValue toTimeValue() {
        return toUntypedAtomic().toTimeValue();
    }

    public GDayValue toGDayValue() {
        return toUntypedAtomic().toGDayValue();
    }

    public GMonthDayValue toGMonthDayValue() {
        return toUntypedAtomic().toGMonthDayValue();
    }

    public GMonthValue toGMonthValue() {
        return toUntypedAtomic().toGMonthValue();
    }

    public GYearMonthValue toGYearMonthValue() {
        return toUntypedAtomic().toGYearMonthValue();
    }

    public GYearValue toGYearValue() {
        return toUntypedAtomic().toGYearValue();
    }

    public DurationValue toDurationValue() {
        return toUntypedAtomic().toDurationValue();
    }

    public YearMonthDurationValue toYearMonthDurationValue() {
        return toUntypedAtomic().toYearMonthDurationValue();
    }

    public DayTimeDuration toDayTimeDuration() {
        return toUntypedAtomic().toDayTimeDuration();
    }

    public AnyUriValue toAnyUriValue() {
        return toUntypedAtomic().toAnyUriValue();
    }

    public QNameValue resolveQName(NamespaceContext2.PrefixScope nsScope) {
        return toUntypedAtomic().resolveQName(nsScope);
    }

    public QNameValue resolveElementQName(NamespaceContext2.PrefixScope nsScope) {
        return toUntypedAtomic().resolveElementQName(nsScope);
    }

    public ValueContainer toValueContainer() {
        return toUntypedAtomic().toValueContainer();
    }

    public int compareValues(com.minetra.xDB_10_5_11.XQueryValue v, Collation collator) {
        // Comparison and arithmetic go through the untyped value, just as on the XQueryValueIf
        // side.
        return toUntypedAtomic().compareValues(v, collator);
    }

    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType operator, short type) {
        return toUntypedAtomic().supportsComparison(operator, type);
    }

    public com.minetra.xDB_10_5_11.XQueryValue add(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().add(info, v);
    }

    public com.minetra.xDB_10_5_11.XQueryValue subtract(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().subtract(info, v);
    }

    public com.minetra.xDB_10_5_11.XQueryValue multiply(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().multiply(info, v);
    }

    public com.minetra.xDB_10_5_11.XQueryValue divide(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().divide(info, v);
    }

    public com.minetra.xDB_10_5_11.XQueryValue integerDivide(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().integerDivide(info, v);
    }

    public com.minetra.xDB_10_5_11.XQueryValue modulo(XQueryStackTraceElement info, com.minetra.xDB_10_5_11.XQueryValue v) {
        return toUntypedAtomic().modulo(info, v);
    }

    /**
     * The typed value of this node (as getSequenceOfAtomicValues).
     */
    public Object getJavaValue() {
        // As getSequenceOfAtomicValues, but in the other engine's type.
        return toUntypedAtomic();
    }

    public DomNode getDomNode() {
        return this;
    }

    public String toDebugString() {
        return debugString();
    }

    public DomNode copyValue() {
        return copy();
    }

    public DomNode withSession(Session session) {
        return forSession(session);
    }

    public DomNode forSession(Session session) {
        // Follows the same rules as importInto.
        return importInto(session);
    }

    /**
     * This node with the given score: the node itself for the default score 1.0.
     */
    public com.minetra.xDB_10_5_11.XQueryValue withScore(double score) {
        // A score of exactly 1.0 returns this node; any other score wraps it in a ScoredNodeValue.
        if (score == getScore()) {
            return this;
        }
        return new com.minetra.xDB_10_5_11.ScoredNodeValue(this, score);
    }

    public List<Collection<String>> getIndexPathsValues() {
        // Null: nodes have no index path values here.
        return null;
    }


    // /// Children in export streams ///////////////////////////////////////////

    /**
     * Writes the children of this node after its own fields; every node below them follows in
     * the same way.
     */
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
        // Children follow the node's own fields in the stream, so one call writes a whole subtree.
        serializeChildNodes(serializer);
    }

    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        deserializeChildNodes(deserializer);
    }

    /**
     * Writes each child as an object (its type byte, then its fields), first to last, and ends
     * the list with a null object.
     */
    void serializeChildNodes(DataStreamWriter serializer) throws IOException {
        // The null object after the last child ends this node's child list, so the reader knows
        // where to stop.
        for (DomNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
            serializer.writeObject(n);
        }
        serializer.writeObject(null);
    }

    /**
     * Reads the children written by {@link #serializeChildNodes(DataStreamWriter)} and links them as
     * the children of this node.
     */
    void deserializeChildNodes(Deserializer deserializer) throws IOException {
        // Each entry begins with its type byte, and SERIALIZED_NULL marks the end that
        // serializeChildNodes wrote.
        for (int type = deserializer.readByte(); type != SERIALIZED_NULL; type = deserializer.readByte()) {
            // The page is null because the record comes from the stream, not from a slot;
            // readObject fills it.
            DomNode child = newDomNode(null, 0, type);
            deserializer.readObject(child);
            // Linked without checks or index entries, in stream order, which is document order.
            appendChildParse(child, false);
        }
    }

    // /// Entity references looked through //////////////////////////////////////

    /**
     * The first node of the sequence that <code>node</code> stands for when entity references
     * are replaced by their children; null when that sequence is empty.
     */
    private static DomNode firstIgnoringEntityRefs(DomNode node) {
        // Example: for an entity reference whose first child is an empty entity reference and
        // whose second is text t, the result is t; a reference with no content yields null, and
        // the callers move on.
        if (node.getNodeType() != ENTITY_REFERENCE_NODE) {
            return node;
        }
        for (DomNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            DomNode first = firstIgnoringEntityRefs(c);
            if (first != null) {
                return first;
            }
        }
        return null;
    }

    private static DomNode lastIgnoringEntityRefs(DomNode node) {
        if (node.getNodeType() != ENTITY_REFERENCE_NODE) {
            return node;
        }
        // The mirror of the first case, scanning from the last child backwards.
        for (DomNode c = node.getLastChild(); c != null; c = c.getPreviousSibling()) {
            DomNode last = lastIgnoringEntityRefs(c);
            if (last != null) {
                return last;
            }
        }
        return null;
    }

    public DomNode getFirstChildIgnoringEntityRefs() {
        // Children that are empty entity references are passed over.
        for (DomNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            DomNode first = firstIgnoringEntityRefs(c);
            if (first != null) {
                return first;
            }
        }
        return null;
    }

    public DomNode getLastChildIgnoringEntityRefs() {
        for (DomNode c = getLastChild(); c != null; c = c.getPreviousSibling()) {
            DomNode last = lastIgnoringEntityRefs(c);
            if (last != null) {
                return last;
            }
        }
        return null;
    }

    /**
     * The next sibling as if entity references were replaced by their children: it may lie
     * inside a following entity reference, or after the entity reference this node lies in.
     */
    public DomNode getNextSiblingIgnoringEntityRefs() {
        // Example: for text t that is the last child of entity reference r, whose next sibling is
        // element e, the result is e; the climb continues only while the parent is an entity
        // reference, so it never leaves the real parent.
        for (DomNode node = this; node != null; node = node.getParentNodeInternal()) {
            for (DomNode s = node.getNextSibling(); s != null; s = s.getNextSibling()) {
                DomNode first = firstIgnoringEntityRefs(s);
                if (first != null) {
                    return first;
                }
            }
            DomNode parent = node.getParentNodeInternal();
            // Once the parent is a real container, finding no sibling means there is none.
            if (parent == null || parent.getNodeType() != ENTITY_REFERENCE_NODE) {
                return null;
            }
        }
        return null;
    }

    public DomNode getPreviousSiblingIgnoringEntityRefs() {
        for (DomNode node = this; node != null; node = node.getParentNodeInternal()) {
            for (DomNode s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                DomNode last = lastIgnoringEntityRefs(s);
                if (last != null) {
                    return last;
                }
            }
            DomNode parent = node.getParentNodeInternal();
            if (parent == null || parent.getNodeType() != ENTITY_REFERENCE_NODE) {
                return null;
            }
        }
        return null;
    }

    /**
     * The grammar pool that schemas of this node's document are parsed with.
     */
    public MinetraGrammarPoolInternal getGrammarPoolInternal() {
        return getOwnerDomDocument().getGrammarPoolInternal();
    }

    // /// Indexes //////////////////////////////////////////////////////////////

    /**
     * The library child (the document) whose indexes cover this node; null for a node outside
     * any document.
     */
    DomLibraryChild getIndexTarget() {
        // Uses the document's own index target, so all nodes of a document share it.
        DomDocument document = getOwnerDomDocument();
        return document == null ? null : document.getIndexTarget();
    }

    /**
     * Adds or removes, as <code>changeType</code> says, the index entries of this node and of the
     * nodes below it.
     */
    void updateIndexes(MinetraIndex.ChangeType changeType) {
        // A node without a document has no index target and changes no entries.
        DomLibraryChild target = getIndexTarget();
        if (target != null) {
            target.updateNodeIndexes(this, changeType);
        }
    }

    /**
     * Returns the node whose index entries change when a child of <code>node</code> changes its
     * content: <code>node</code> itself, looking through entity references to their parent.
     */
    DomNode getIndexModificationNode(DomNode node) {
        if (node instanceof DomEntityReference) {
            return node.getIndexModificationNode(node);
        }
        return node;
    }

    // /// Identity /////////////////////////////////////////////////////////////

    public boolean isSameNode(Node other) {
        // Identity is decided by equals, not by object reference.
        return equals(other);
    }
}
