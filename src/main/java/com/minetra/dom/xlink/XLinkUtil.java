/*
 * Implements XLink operations over the Minetra DOM: finding links, expanding documents through
 * XLinkExpander, building XPointer URIs for nodes and resolving such URIs back to locations. The
 * finder-based queries share one pattern: assert the start node is a DomNode, walk it in document
 * order with a fresh finder, and return that finder's result. Resolution first queries the
 * database relative to a library child. It falls back to parsing a local file only when the query
 * reports an invalid path.
 */
package com.minetra.dom.xlink;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An implementation of the MinetraXLinkUtilIf interface. Many XLink-related tasks
 * such as resolving links, or retrieving the set of the links or resources of a
 * set of nodes, can be done with the methods in the utility class.
 * 
 * @minetra.intro XLinkUtil contains utility methods for manipulating XLink nodes
 * @minetra.seealso MinetraXLinkIf
 * @minetra.seealso MinetraXLinkUtilIf
 */
public class XLinkUtil implements MinetraXLinkUtilIf {

    /**
     * The xpath separator.
     */
    private static final String STEP_SEPARATOR = "/";

    /**
     * The xpointer separator.
     */
    private static final String XPOINTER_SEPARATOR = "#";

    /**
     * The quote character.
     */
    private static final String QUOTE = "\"";

    /**
     * The xpointer part of the string.
     */
    private static final String XPOINTER_STRING = "xpointer";

    /**
     * The open bracket.
     */
    private static final String BRACKET_OPEN = "(";

    /**
     * The close bracket.
     */
    private static final String BRACKET_CLOSE = ")";

    /**
     * The id xpointer function.
     */
    private static final String ID_SEPARATOR = "id";

    @Override
    public IterableIterator<? extends MinetraXLinkIf> getLinks(Node node) {
        // A fresh finder built with no key, so every simple or extended link under node is
        // returned in document order.
        Assert.isTrue(node instanceof DomNode, 2901);
        XLinkElementFinder finder = new XLinkElementFinder();
        ((DomNode) node).traverseDocumentOrder(finder);
        return finder.getResult();
    }

    @Override
    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep, boolean replace, DOMErrorHandler errorHandler) {
        // The expander works between the two documents, and the same copyDoc object the caller
        // passed in is returned.
        XLinkExpander expander = new XLinkExpander(originDoc, copyDoc, deep, replace, errorHandler);
        expander.expandDocument();
        return copyDoc;
    }

    @Override
    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep, boolean replace) {
        // Without a handler, null is passed on as the error handler, and the three-argument form
        // also turns replacement off.
        return expandDocument(originDoc, copyDoc, deep, replace, null);
    }

    @Override
    public Document expandDocument(Document originDoc, Document copyDoc, boolean deep) {
        return expandDocument(originDoc, copyDoc, deep, false);
    }

    @Override
    public String generateURI(Node node) {
        Assert.isTrue(node instanceof DomNode, 2901);
        StringBuilder result = new StringBuilder();
        DomNode pointer = null;
        String idValue = null;

        // Library children already carry a full path, so no XPointer is built for them.
        if (node instanceof DomLibraryChild) {
            return ((DomLibraryChild) node).getFullPath();
        }
        // An element with an ID is addressed by that ID alone; for example, ID value x yields
        // #xpointer(id("x")). The walk then starts at the owner document, so only the steps above
        // the document are prefixed.
        if (node.getNodeType() == Node.ELEMENT_NODE && (idValue = ((DomElement) node).getIDValue()) != null) {
            result.append(XPOINTER_SEPARATOR);
            result.append(XPOINTER_STRING);
            result.append(BRACKET_OPEN);
            result.append(ID_SEPARATOR);
            result.append(BRACKET_OPEN);
            result.append(QUOTE);
            result.append(idValue);
            result.append(QUOTE);
            result.append(BRACKET_CLOSE);
            result.append(BRACKET_CLOSE);
            pointer = (DomNode)node.getOwnerDocument();
        } else {
            // Add the closing bracket of the path.
            result.append(BRACKET_CLOSE);
            // Check for an attribute.
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                // An attribute is prefixed with its own step, and the walk starts at its owner
                // element. For an attribute with step S, the buffer becomes "/S)".
                pointer = (DomNode)((Attr) node).getOwnerElement();
                // Add the attribute location step to the start
                result.insert(0, ((DomAttr) node).getLocationStep());
                result.insert(0, STEP_SEPARATOR);
            } else {
                pointer = (DomNode) node;
            }
        }

        // Walks up through owner nodes and prepends a node's step only when that node has an
        // owner, so the topmost node's step is never written. Trace, for element E under R under
        // document D, whose owner is L: ")" becomes "/E)", then "#xpointer(R/E)" because R's owner
        // is D, then "/D#xpointer(R/E)", and so on until an owner is null.
        while (pointer != null) {
            String locationStep = pointer.getLocationStep();
            // Every node on the way up needs a non-empty location step, or the assertion fails.
            Assert.isTrue(locationStep != null && !locationStep.equals(""),2900);
            pointer = pointer.getOwnerNode();
            if (pointer != null) {
                result.insert(0, locationStep);
                if (pointer instanceof DomDocument) {
                    result.insert(0, XPOINTER_SEPARATOR + XPOINTER_STRING + BRACKET_OPEN);
                } else {
                    result.insert(0, STEP_SEPARATOR);
                }
            }
        }
        return new String(result);
    }

    /**
     * <p>
     * Resolves an URI and returns the resources it refers to. The URI is first
     * looked up in the database, starting at the database root, with an XPointer
     * query (create the URI with the {@link MinetraLibraryChildIf#getFullPath()}
     * method). If the document is not found there, the URI is parsed as a
     * document in the local file system.
     * </p>
     */
    @Override
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl) throws MalformedURLException, SAXException {
        return resolveLinkedResources(uri, impl, null);
    }

    /**
     * <p>
     * Resolves an URI relative to the library child given as the third argument
     * (or the database root when it is null), and returns the resources it refers
     * to. The URI is first looked up in the database with an XPointer query
     * (create the URI with the {@link MinetraLibraryChildIf#getFullPath()}
     * method). If the document is not found there, the URI is parsed as a
     * document in the local file system.
     * </p>
     */
    @Override
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation impl, Node context) throws MalformedURLException,
        SAXException {
        // impl must be a DomLibrary, since it supplies both the database root and the parser used
        // in the fallback.
        Assert.isTrue(impl instanceof DomLibrary, 2901);
        IterableIterator<? extends MinetraLocationIf> iter = null;
        try {
            MinetraLibraryChildIf contextLibraryChild = null;
            // A context that is not a library child throws inside this try. Its code is not
            // INVALID_PATH, so the catch below rethrows it instead of falling back.
            if (context == null) {
                contextLibraryChild = ((DomLibrary) impl).getSession().getDatabase().getRoot();
            } else if (!(context instanceof MinetraLibraryChildIf)) {
                throw new MinetraException(MinetraException.INVALID_CONTEXT, "Context object should be a library child");
            } else {
                contextLibraryChild = (MinetraLibraryChildIf) context;
            }
            iter = contextLibraryChild.executeFullPathXPointerQuery(uri);
            // An empty query result returns an empty iterator, and only an INVALID_PATH exception
            // reaches the file-system fallback.
            if (iter.hasNext()) {
                return iter;
            }
            // If no nodes are found return an empty collection
            return IteratorWrapper.empty();
        } catch (MinetraException e) {
            // Every other Minetra error propagates unchanged.
            if (e.getErrorCode() != MinetraException.INVALID_PATH) {
                throw e;
            }
            // The URI is split at its first #. For example, a/b.xml#xpointer(id("x")) gives the
            // path a/b.xml and the query xpointer(id("x")). With no #, the whole URI is the path.
            int xpointerIndex = uri.indexOf(XPOINTER_SEPARATOR);
            String docPart = (xpointerIndex == -1) ? uri : uri.substring(0, xpointerIndex);
            List<DomDocument> result = new ArrayList<DomDocument>();
            DomDocument doc = null;
            try {
                // The path is read as a local file name, with a relative one resolving against the
                // working directory, and turned into a file URL for the parser.
                doc = ((DomLibrary) impl).parseDocument(new File(docPart).toURI().toURL(), 3);
            } catch (MinetraException parseError) {
                // A missing file becomes XLINK_DOCUMENT_NOT_FOUND. Its message names the database
                // URI and the file path cut from the parser's message, taken from after file:/ up
                // to the next comma. If file:/ does not occur, the message stays empty.
                if (parseError.getErrorCode() == MinetraException.FILE_NOT_FOUND) {
                    String pattern = "file:/";
                    int startIndex = parseError.getMessage().indexOf(pattern);
                    StringBuilder message = new StringBuilder();
                    if (startIndex != -1) {
                        startIndex = startIndex + pattern.length();
                        int endIndex = parseError.getMessage().indexOf(',', startIndex);
                        message.append(" - search location database = ");
                        message.append(uri);
                        message.append(" - search location file system = ");
                        message.append(parseError.getMessage().substring(startIndex, endIndex));
                    }
                    throw new MinetraException(MinetraException.XLINK_DOCUMENT_NOT_FOUND, message.toString());
                }
                // Any other parse failure propagates unchanged.
                throw parseError;
            }
            if (doc != null) {
                // With an XPointer part, that query runs on the parsed document and its result is
                // returned directly. Without one, the document itself is the only result.
                if (xpointerIndex != -1) {
                    String xpointerString = uri.substring(xpointerIndex + 1);
                    return doc.executeFullPathXPointerQuery(xpointerString);
                }
                result.add(doc);
            }
            // A null document yields an empty iterator.
            return IteratorWrapper.wrap(result.iterator());
        }
    }

    @Override
    public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node node, Node root) {
        Assert.isTrue(root instanceof DomNode, 2901);
        // The finder resolves the href of each element below root and compares every target with
        // node.
        XLinkingToFinder finder = new XLinkingToFinder(node);
        ((DomNode) root).traverseDocumentOrder(finder);
        return finder.getResult();
    }

    @Override
    public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node root) {
        Assert.isTrue(root instanceof DomNode, 2901);
        // Targets come in document order of the linking elements, and a target linked twice
        // appears twice.
        XLinkedByFinder finder = new XLinkedByFinder();
        ((DomNode) root).traverseDocumentOrder(finder);
        return finder.getResult();
    }

}
