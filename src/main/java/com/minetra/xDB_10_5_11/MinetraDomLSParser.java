package com.minetra.xDB_10_5_11;

import com.minetra.core.parser.DocumentParser;
import com.minetra.dom.DomConfigParameters;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFactory;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXException;

/**
 * LSParser implementation for xDB's DOM implementation. It is used to load
 * documents from URIs or other sources like strings.
 * <p>
 * parseWithContext only supports validation when parsing into a complete
 * document.
 */
public class MinetraDomLSParser implements MinetraLSParserIf, ASDOMBuilder {

    /**
     * Factory for new documents; it also supplies the core factory used for abstract schema
     * models.
     */
    private final DomDocumentFactory domImplementation;

    /**
     * May be null; it is handed to each DocumentParser at parse time, so a new filter affects only
     * later parses.
     */
    private LSParserFilter filter;

    // the values of the parameters
    private final DomConfigParameters domConfig;

    /**
     * Error code used for IO exceptions
     */
    private final static short ioErrorCode = 24;

    /**
     * A non-null forceSchemaType is written into the config once and stays until replaced by a
     * later setParameter.
     */
    public MinetraDomLSParser(
            DomDocumentFactory domImplementation,
            String forceSchemaType) {
        this.domImplementation = domImplementation;

        domConfig = new DomConfigParameters(domImplementation);

        if (forceSchemaType != null) {
            domConfig.setParameter("schema-type", forceSchemaType);
        }
    }

    /**
     * Checks whether the media type of a URI is supported. Returns the
     * unsupported media type, or null if it is supported or cannot be determined.
     */
    private String checkMediaType(String uriString) {

        // The URI is only opened when this parameter is true, so by default no connection is made
        // before parsing.
        if (domConfig.getBoolean("supported-media-types-only")) {
            URL urlVar;
            try {
                urlVar = new URL(uriString);
                URLConnection urlConn = urlVar.openConnection();

                // No connection or no content type counts as "cannot be determined" and lets
                // parsing go ahead.
                if (urlConn == null)
                    return null;
                String contentType;
                contentType = urlConn.getContentType();
                if (contentType == null) {
                    // This URI cannot be accessed
                    return null;
                } else {
                    // Check if the access to this file gives some MimeType problems
                    contentType = new StringTokenizer(contentType, ";").nextToken();
                    // Parameters after ';' are dropped first. For example, "text/xml;
                    // charset=UTF-8" passes as "text/xml", while "text/html" is returned as the
                    // offending type.
                    if (contentType.endsWith("xml") || contentType.startsWith("application/xml-dtd"))
                        return null;
                    else
                        return contentType;
                }
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a bad URI passes this check and is
                // reported by parseURI instead.
                return null;
            }
        }
        return null;
    }

    // ===========================================================
    // ======= Implementation of the MinetraLSParserIf ==========
    // ========================================================

    // -----------------------------------------------------------
    // ------- The config object ---------
    // ----------------------------------------------------------

    /**
     * @see org.w3c.dom.ls.LSParser#getDomConfig()
     */
    @Override
    public DOMConfiguration getDomConfig() {
        return domConfig;
    }

    // -----------------------------------------------------------
    // ------- Filter --------
    // ----------------------------------------------------------

    /**
     * @see org.w3c.dom.ls.LSParser#getFilter()
     */
    @Override
    public LSParserFilter getFilter() {
        return filter;
    }

    /**
     * @see org.w3c.dom.ls.LSParser#setFilter(org.w3c.dom.ls.LSParserFilter)
     */
    @Override
    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
    }

    // -----------------------------------------------------------
    // ------- Actual parsing --------
    // ----------------------------------------------------------

    /**
     * Parses data from a URI.
     *
     * @param location The location to parse data from.
     * @return The parsed document.
     * @exception LSException   PARSE_ERR: Raised if the media type of the URI is
     *                          not supported, if the URI is malformed or if
     *                          parsing fails.
     */
    @Override
    public DomDocument parseURI(String location) {
        // The media type check runs before the URL is built.
        String mimeError = checkMediaType(location);
        if (mimeError != null) {
            throw new LSException(
                    LSException.PARSE_ERR,
                    "The MiMe-type of this URI " + mimeError + " is incorrect.");
        }

        URL url = null;
        if (location != null) {
            try {
                url = new URL(location);
            } catch (MalformedURLException e) {
                throw new LSException(LSException.PARSE_ERR, "The URI is not specified correctly: " + location);
            }
        }
        // Exactly one of url and source is given to parseSource; here the source is always null.
        return (DomDocument) parseSource(url, null, null, false);
    }

    /**
     * @see org.w3c.dom.ls.LSParser#parse(org.w3c.dom.ls.LSInput)
     */
    @Override
    public DomDocument parse(LSInput input) {
        return (DomDocument) parseInput(input, null, false);
    }

    private DomNode parseInput(
            LSInput input,
            DomDocument document,
            boolean returnResultingNodes) {
        return parseSource(
                null,
                LSInputImpl.toXmlInputSource(input),
                document,
                returnResultingNodes);
    }

    /**
     * Determines the namespace prefixes that are in scope for the destination
     * node and assumes these are also in scope for the contents of input. This
     * is needed when the actions INSERT_AFTER or INSERT_BEFORE are being used.
     * Validation is only supported when parsing into a complete document.
     *
     * @see org.w3c.dom.ls.LSParser#parseWithContext(org.w3c.dom.ls.LSInput,
     *      org.w3c.dom.Node, short)
     */
    @Override
    public DomNode parseWithContext(LSInput input,
                                    Node destinationNode, short action) {
        if (!(destinationNode instanceof DomNode))
            throw new DOMException(
                    DOMException.NOT_SUPPORTED_ERR,
                    "Parsing into other DOM implementations is not supported");
        DomNode destination = ((DomNode) destinationNode);

        // Replacing a complete document: parse directly into it
        if (destination.getNodeType() == Node.DOCUMENT_NODE && (action == LSParser.ACTION_REPLACE || action == LSParser.ACTION_REPLACE_CHILDREN)) {
            DomDocument destDoc = (DomDocument) destination;
            destDoc.prepareForParse();

            // An explicit schema-location on this parser wins. Otherwise the target document's
            // schema settings are copied into domConfig and stay there for later parses with this
            // parser.
            if (domConfig.getParameter("schema-location") == null) {
                DOMConfiguration oldConfig = destDoc.getDocumentConfig();
                // Take over the schema settings of the target document
                if (oldConfig.getParameter("schema-location") != null) {
                    domConfig.setParameter("schema-type",
                            oldConfig.getParameter("schema-type"));
                    domConfig.setParameter("schema-location",
                            oldConfig.getParameter("schema-location"));
                }
            }

            return (DomDocument) parseInput(input, destDoc, false);
        }

        // Parsing into an existing node
        if (domConfig.getBoolean("validate")
                || domConfig.getBoolean("validate-if-schema"))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "parseWithContext with VALIDATION is only supported for complete documents");

        try {
            // This consumes the input's stream. Every branch below that still needs the data feeds
            // it back as string data.
            String stringData = LSInputImpl.readText(input);
            boolean createFakeRoot = false;

            // Content with an XML declaration or DOCTYPE is parsed as a full document, and its
            // top-level children are inserted. Anything else is wrapped, e.g. "<a/><b/>" becomes
            // "<fakeRoot xmlns:p='...'><a/><b/></fakeRoot>", so the destination's in-scope
            // prefixes resolve.
            if (!stringData.startsWith("<?xml")
                    && (stringData.indexOf("<!DOCTYPE") == -1)) {
                // Get the namespaces that are predefined for the node
                // Add them to the parse! Without adding this, we are not
                // able to INSERT_BEFORE/INSERT_AFTER nodes

                createFakeRoot = true;
                stringData = "<fakeRoot"
                        + collectNamespaceDecls(destinationNode)
                        + ">" + stringData + "</fakeRoot>";

                input.setStringData(stringData);
            } else if (input.getByteStream() != null || input.getCharacterStream() != null) {
                // The stream has been read already, so pass the read data on
                // as string data
                input.setStringData(stringData);
            }

            // The result is a separate document. Its nodes are imported below, not moved.
            DomDocument document = (DomDocument) this.parse(input);
            DomDocument destHome;

            // Imported nodes must belong to the destination's document, which is the node itself
            // when it is a document.
            if (destinationNode.getNodeType() == Node.DOCUMENT_NODE)
                destHome = (DomDocument) destination;
            else
                destHome = destination.getOwnerDomDocument();

            // Taken once, before any insertion. When it is null, INSERT_BEFORE, INSERT_AFTER and
            // REPLACE place nothing, yet the first imported node is still returned.
            DomNode destParent = destination.getParentNode();

            DomNode firstNode;

            if (createFakeRoot) {
                // Skips the wrapper element, so only the fragment's own nodes are inserted.
                firstNode = document.getDocumentElement().getFirstDomChild();
            } else {
                firstNode = document.getFirstDomChild();
            }

            DomNode lastNode;
            DomNode temp;
            DomNode foundNode = null;
            // REPLACE_CHILDREN: Remove the contents of the current node
            if (action == LSParser.ACTION_REPLACE_CHILDREN)
                while (destination.getFirstChild() != null)
                    destination.removeDomChild(destination.getLastChild());
                        // Import each parsed node and put it in place
                        while (firstNode != null) {
                            temp = firstNode;
                            // The next sibling is read first, so the walk covers the parsed nodes
                            // in document order.
                            firstNode = temp.getNextSibling();

                            // First, import each node to the document
                            lastNode = destHome.importNode(temp, true);
                            // The first imported node is the return value. It stays null when the
                            // fragment is empty.
                            if (foundNode == null) {
                                foundNode = lastNode;
                            }

                            switch (action) {
                                case LSParser.ACTION_APPEND_AS_CHILDREN:
                                case LSParser.ACTION_REPLACE_CHILDREN:
                                    destination.appendChild(lastNode);
                                    break;
                                case LSParser.ACTION_INSERT_BEFORE:
                                    if (destParent != null)
                                        destParent.insertBefore((Node) lastNode,
                                                (Node) destination);
                                    break;
                                case LSParser.ACTION_INSERT_AFTER:
                                    if (destParent != null) {
                                        if (destination.getNextSibling() == null) {
                                            destParent.appendChild(lastNode);
                                        } else {
                                            destParent.insertBefore((Node) lastNode,
                                                    (Node) destination.getNextSibling());
                                        }
                                        // Advancing the anchor keeps source order: inserting A, B
                                        // after X gives X, A, B rather than X, B, A.
                                        destination = lastNode;
                                    }
                                    break;
                                case LSParser.ACTION_REPLACE:
                                    if (destParent != null) {
                                        destParent.replaceDomChild((Node) lastNode,
                                                (Node) destination);
                                        destination = lastNode;
                                        // Only the first node replaces the destination; the rest
                                        // follow it as INSERT_AFTER.
                                        action = LSParser.ACTION_INSERT_AFTER;
                                    }
                                    break;
                                // An unknown action is detected only inside the loop, so empty
                                // content returns null without this error.
                                default:
                                    throw new DOMException(DOMException.SYNTAX_ERR,
                                            "Incorrect action specified (" + action
                                                    + ")");
                            }
                        }
            return foundNode;
        } catch (IOException e) {
            // IO failures while reading the input are reported as a DOMException carrying
            // ioErrorCode.
            throw new DOMException(ioErrorCode, e.getMessage());
        }
    }

    // Collects all namespace declarations in the ancestor axis for fragment parsing.
    private String collectNamespaceDecls(Node destinationNode) {
        StringBuilder declPart = new StringBuilder();
        Set<String> set = new HashSet<String>();
        // Walks from the destination up to the root. The set keeps the first prefix seen, so the
        // nearest declaration of a prefix wins.
        while (destinationNode != null) {
            if (destinationNode.getNamespaceURI() != null) {
                String nspre = destinationNode.getPrefix();
                // A namespaced node without a prefix is recorded under the key "xmlns", which
                // stands for the default namespace.
                if (nspre == null)
                    nspre = "xmlns";
                appendNamespaceDecl(declPart, set, nspre,
                        destinationNode.getNamespaceURI());
            }
            // the prefix and namespace are to be determined not
            // only for the actual nodeName, but for all the attribute nodes
            // of the element
            NamedNodeMap namedNodeMap = destinationNode.getAttributes();
            if (namedNodeMap != null) {
                for (int i = 0, len = namedNodeMap.getLength(); i < len; i++) {
                    Node curAttr = namedNodeMap.item(i);
                    // Only namespace declaration attributes count. A default declaration has local
                    // name "xmlns" and so shares the key used above.
                    if ("http://www.w3.org/2000/xmlns/".equals(
                            curAttr.getNamespaceURI()
                    )) {
                        String nspre = namedNodeMap.item(i).getLocalName();
                        appendNamespaceDecl(declPart, set, nspre,
                                curAttr.getNodeValue());
                    }
                }
            }
            destinationNode = destinationNode.getParentNode();
        }
        return declPart.toString();
    }

    // Helper method for collectNamespaceDecls()
    private void appendNamespaceDecl(StringBuilder declPart,
                                     Set<String> set,
                                     String nspre, String nsuri) {
        // A prefix already recorded for a nearer node is ignored. The value is written between
        // single quotes without escaping.
        if (!set.contains(nspre)) {
            set.add(nspre);
            if (!nspre.equals("xmlns"))
                declPart.append(" xmlns:" + nspre + "='" + nsuri + "'");
            else
                declPart.append(" xmlns='" + nsuri + "'");
        }
    }

    /**
     * The message is copied and the original exception kept as the cause.
     */
    private LSException wrapAsLSException(Exception e) {
        LSException lsException = new LSException(
                (short) LSException.PARSE_ERR, e.getMessage());
        lsException.initCause(e);
        return lsException;
    }

    /**
     * Parses data from a URL or an input source, optionally into an existing
     * document.
     *
     * @param source           The source to parse data from.
     * @param destinationDocument The document to use as a destination
     */
    private DomNode parseSource(
            URL url,
            XMLInputSource source,
            DomDocument destinationDocument,
            boolean returnResultingNode) {
        // The actual parsing call
        DocumentParser parser = new DocumentParser(domImplementation, domConfig, filter);
        // With a null destination, the parser produces a new document.
        parser.setDocument(destinationDocument);

        try {
            return parser.parseWithResult(url, source, returnResultingNode);
        } catch (SAXException e) {
            // Just rethrow as LSException
            throw wrapAsLSException(e);
        } catch (XNIException e) {
            throw wrapAsLSException(e);
        } catch (MinetraException e) {
            // Rethrow only specific kinds of MinetraExceptions as an LSException
            switch(e.getErrorCode()) {
                // Only these two error codes become LSException; every other MinetraException
                // propagates unchanged.
                case 900:
                case 902:
                    throw wrapAsLSException(e);
            }
            throw e;
        }
    }

    // ==========================================================
    // ======= Implementation of the ASDOMBuilder ==========
    // ======================================================

    /**
     * Abstract Schema model related to this ASDOMBuilder. It is not possible to
     * set this.
     */
    @Override
    public ASModel getAbstractSchema() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "We do not currently support setting an ASModel for loading");
    }

    /**
     * see getAbstractSchema()
     */
    @Override
    public void setAbstractSchema(ASModel abstractSchema) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                "We do not currently support setting an ASModel for loading");
    }

    @Override
    public ASModel parseASURI(String uri, String contentType) throws Exception {
        // Abstract schema models are parsed with this parser's current config.
        return domImplementation.getCoreFactory().parseASModel(uri, contentType, domConfig);
    }

    @Override
    public ASModel parseASInputSource(LSInput is, String contentType) throws Exception {
        return domImplementation.getCoreFactory().parseASModel(is, contentType, domConfig);
    }

    /**
     * This ASDOMBuilder is not asynchronous.
     */
    @Override
    public boolean getAsync() {
        return false;
    }

    /**
     * see getAsync()
     */
    @Override
    public boolean getBusy() {
        return false;
    }

    /**
     * see getAsync()
     */
    @Override
    public void abort() {
        // Not currently relevant
    }

    @Override
    public MinetraNodeIf parseIntoDocument(LSInput input, Document irrelevantDocument) {
        // Fragments cannot be imported into another DOM implementation, so the target must be an
        // xDB document. Unlike parse, this asks for the resulting node.
        if (!(irrelevantDocument instanceof DomDocument)) {
            throw new MinetraException(100, "Target must be an xDB document");
        }
        return parseInput(input, (DomDocument) irrelevantDocument, true);
    }

}
