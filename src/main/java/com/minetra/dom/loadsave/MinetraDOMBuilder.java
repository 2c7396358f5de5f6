package com.minetra.dom.loadsave;

import com.minetra.core.parser.MinetraParser;
import com.minetra.dom.DomBuilderConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.MinetraDomImplementation;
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

import javax.xml.XMLConstants;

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
 * LSParser that builds DomDocuments. Every parse creates a new MinetraParser from this builder's
 * current config and filter.
 */
public class MinetraDOMBuilder
    implements MinetraLSParserIf,ASDOMBuilder {
    private final MinetraDomImplementation domImplementation;
    private final DomBuilderConfiguration config;
    /**
     * Used as the DOMException code when parseWithContext cannot read its input.
     */
    private static final short IO_ERROR    = 24;
    private LSParserFilter      filter     = null;

    public MinetraDOMBuilder(MinetraDomImplementation domImplementation, String schemaType) {
        super();
        this.domImplementation = domImplementation;
        this.config = new DomBuilderConfiguration(domImplementation);
        if (schemaType != null)
            config.setParameter("schema-type", schemaType);
    }

    /**
     * In order to support the "supported-media-types-only" DOMConfig feature
     * @param uri
     * @return the unsupported content type, or null if it is acceptable or unknown
     */
    private String mimeTypeCheck(String uri) {
        // The URI is opened only when supported-media-types-only is on. A malformed or null URI is
        // a MalformedURLException, an IOException, so it passes here and parseURI reports it. A
        // missing connection or content type also passes.
        if (config.getBoolean("supported-media-types-only")) {
            try {
                URL uriObject = new URL(uri);
                URLConnection connection = uriObject.openConnection();
                if (connection == null)
                    return null;
                String contentType = connection.getContentType();
                if (contentType == null)
                    return null;
                // Parameters are stripped before the check. "text/xml; charset=UTF-8" becomes
                // "text/xml" and is accepted. "application/xml-dtd" needs its own test because it
                // does not end in "xml". "text/html" is returned as unsupported.
                contentType = new StringTokenizer(contentType, ";").nextToken();
                if (contentType.endsWith("xml") || contentType.startsWith("application/xml-dtd"))
                    return null;
                else
                    return contentType;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * get the Configuration
     * @return the DOMConfiguration
     */
    public DOMConfiguration getDomConfig() {
        return config;
    }

    /**
     * get the Filter
     * @return the Filter
     */
    public LSParserFilter getFilter() {
        return filter;
    }

    /**
     * set the filter
     * @param filter
     */
    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
    }

    /**
     * parse from a URI
     * @param uri
     * @return the parsed document
     */
    public DomDocument parseURI(String uri) {
        String mimeTypeCheckResult = mimeTypeCheck(uri);
        if (mimeTypeCheckResult != null) {
            throw new LSException(LSException.PARSE_ERR, "The MiMe-type of this URI " + mimeTypeCheckResult + " is incorrect.");
        }
        URL url = null;
        // A null uri is passed on to the parser as a null URL.
        if(uri != null) {
            try {
                url = new URL(uri);
            } catch(MalformedURLException e) {
                throw new LSException(LSException.PARSE_ERR, "The URI is not specified correctly: " + uri);
            }
        }
        return (DomDocument) parse(url, null, null, false);
    }

    /**
     * parse from LSINput
     * @param dis
     * @return the parsed document
     */
    public DomDocument parse(LSInput dis) {
        return (DomDocument) parse(dis, null, false);
    }

    /**
     * parse from LSInput into an existing document
     * @param dis
     * @param documentSource
     * @param createResultElement
     * @return the parsed node
     */
    private DomNode parse(LSInput dis, DomDocument documentSource, boolean createResultElement) {
        return parse(null, MinetraDOMInputSource.domInputSourceToXMLInputSource(dis), documentSource, createResultElement);
    }

    /**
     * parse from a LSIput, with a context node, and an argument specified where to store the result of the parsing
     * @param dis
     * @param cnode
     * @param action
     * @return the first resulting node
     */
    public DomNode parseWithContext(LSInput dis, Node cnode, short action) {
        DomNode resultNode;
        if(cnode instanceof DomNode) {
            DomNode domCnode = (DomNode) cnode;
            // A document context with REPLACE or REPLACE_CHILDREN is cleared and parsed into
            // directly.
            if(domCnode.getNodeType() == Node.DOCUMENT_NODE && (action == LSParser.ACTION_REPLACE || action == LSParser.ACTION_REPLACE_CHILDREN)) {
                DomDocument doc = (DomDocument) domCnode;
                doc.clearDoc();
                //if the builder has no schema location, take over the schema of the document
                if (config.getParameter("schema-location") == null) {
                    DOMConfiguration docConfig =  doc.getDomConfig();
                    if (docConfig.getParameter("schema-location") != null) {
                        // This changes the builder's own config, so later parses with this builder
                        // keep the document's schema settings.
                        config.setParameter("schema-type", docConfig.getParameter("schema-type"));
                        config.setParameter("schema-location", docConfig.getParameter("schema-location"));
                    }
                }
                DomDocument thisDoc = (DomDocument) parse(dis, doc, false);
                resultNode = thisDoc;
            } else {
                // Every other context goes through a temporary document and importNode, which does
                // not support validation.
                if (config.getBoolean("validate") || config.getBoolean("validate-if-schema")) {
                    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "parseWithContext with VALIDATION is only supported for complete documents");
                } else {
                    try {
                        //step 0 generate data for well-formed fragment
                        //some overhead: the data is read here and parsed again below
                        String inputData = MinetraDOMInputSource.getInputData(dis);
                        boolean documentFragment;
                        // An XML declaration or a DOCTYPE means the input is a whole document.
                        // Anything else is a fragment. The fragment is wrapped in fakeRoot with
                        // the namespace declarations in scope at the context node, so its prefixes
                        // resolve. Example: "<p:a/>" under a node with xmlns:p='u' becomes
                        // "<fakeRoot xmlns:p='u'><p:a/></fakeRoot>".
                        if (inputData.startsWith("<?xml") || inputData.indexOf("<!DOCTYPE") != -1) {
                            //step 1 parse the data as document (other option is to retrieve all the unresolved prefixes and to forward declare them)
                            documentFragment = false;

                            //if the LSInput has no character data, lets make it aware of these..
                            if(dis.getByteStream() != null || dis.getCharacterStream() != null)
                                dis.setStringData(inputData);
                        } else {
                            //fragment has no definition of Namespaces. find out what wel know and generate it for this fragment tpo parse into
                            documentFragment = true;
                            inputData = "<fakeRoot" + generateNSAttrs(cnode) + ">" + inputData + "</fakeRoot>";
                            // This changes the caller's LSInput.
                            dis.setStringData(inputData);
                        }

                        DomDocument tempDocument;
                        //step 2 parse on document level
                        tempDocument = parse(dis);

                        //step 3 determine correct working node

                        DomDocument targetDocument;
                        if (cnode.getNodeType() == Node.DOCUMENT_NODE)
                            targetDocument = (DomDocument) domCnode;
                        else
                            targetDocument = domCnode.getOwnerDocument();
                        DomNode cnodeParent = domCnode.getParentNode();
                        //step 4 import nodes
                        DomNode newNode;
                        // For a fragment the nodes to import are the children of fakeRoot. For a
                        // document they are all top-level children of the temporary document.
                        if (documentFragment)
                            newNode = tempDocument.getDocumentElement().getFirstChild();
                        else
                            newNode = tempDocument.getFirstChild();
                        // resultNode is the first imported node. It stays null when the parse
                        // gives no nodes, and then no action, valid or not, is applied.
                        resultNode = null;

                        //step 5 actual storage of resulting nodes
                        if (action == LSParser.ACTION_REPLACE_CHILDREN) {
                            //remove all current children, if any
                            while (domCnode.getFirstChild() != null)
                                domCnode.removeChild(domCnode.getLastChild());
                        }
                        // importNode copies, so newNode stays in the temporary document and its
                        // sibling chain is not disturbed.
                        while (newNode != null) {
                            DomNode importedNode = targetDocument.importNode(newNode, true);
                            if (resultNode == null)
                                resultNode = importedNode;
                            switch (action) {
                            case LSParser.ACTION_APPEND_AS_CHILDREN:
                            case LSParser.ACTION_REPLACE_CHILDREN:
                                domCnode.appendChild(importedNode);
                                break;
                            // Each node goes in directly before the context node, which keeps the
                            // source order. Without a parent nothing is inserted, yet the first
                            // import is still returned.
                            case LSParser.ACTION_INSERT_BEFORE:
                                if (cnodeParent != null) {
                                    cnodeParent.insertBefore(importedNode, domCnode);
                                }
                                break;
                            case LSParser.ACTION_INSERT_AFTER:
                                if (cnodeParent != null) {
                                    if (domCnode.getNextSibling() == null)
                                        cnodeParent.appendChild(importedNode);
                                    else
                                        cnodeParent.insertBefore(importedNode, domCnode.getNextSibling());
                                    // Moving the anchor to the node just inserted keeps the next
                                    // nodes after it in source order.
                                    domCnode = importedNode;
                                }
                                break;
                            case LSParser.ACTION_REPLACE:
                                if (cnodeParent != null){
                                    cnodeParent.replaceChild(importedNode, domCnode);
                                    domCnode = importedNode;
                                    // The first node replaces the context node. The rest follow it
                                    // by switching to INSERT_AFTER. Example: "<a/><b/>" replacing
                                    // x leaves a, b where x was.
                                    action = LSParser.ACTION_INSERT_AFTER;
                                }
                                break;
                            default:
                                // For REPLACE_CHILDREN the old children are already removed when
                                // this is reached.
                                throw new DOMException(DOMException.SYNTAX_ERR, "Incorrect action specified (" + action + ")");
                            }
                            newNode = newNode.getNextSibling();
                        }
                    } catch (IOException e) {
                        throw new DOMException(IO_ERROR, e.getMessage());
                    }

                }
            }

        } else {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Parsing into other DOM implementations is not supported");
        }
        return resultNode;
    }

    /**
     * Walks from the node up to the root. A prefix found nearer the node wins, because
     * appendNSDecl ignores a prefix it has already seen. The key "xmlns" stands for the default
     * namespace.
     */
    private String generateNSAttrs(Node node) {
        StringBuilder result = new StringBuilder();
        Set<String> foundPrefixes = new HashSet<String>();
        while(node != null) {
            if(node.getNamespaceURI() != null) {
                String prefix = node.getPrefix();
                if(prefix == null) {
                    prefix = "xmlns";
                }
                appendNSDecl(result, foundPrefixes, prefix, node.getNamespaceURI());
            }
            NamedNodeMap attributes = node.getAttributes();
            if(attributes != null) {
                int length = attributes.getLength();
                for(int i = 0;i < length;i++) {
                    Node attr = attributes.item(i);
                    // For xmlns="u" the attribute's local name is "xmlns", which maps to the
                    // default declaration. For xmlns:p="u" it is "p".
                    if(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                        String localName = attributes.item(i).getLocalName();
                        appendNSDecl(result, foundPrefixes, localName, attr.getNodeValue());
                    }
                }
            }
            node = node.getParentNode();
        }
        return result.toString();
    }

    private void appendNSDecl(StringBuilder result, Set<String> foundPrefixes, String prefix, String nsURI) {
        // Set.add returns false for a prefix already written, so each prefix is declared once.
        if(foundPrefixes.add(prefix)) {
            if(!prefix.equals("xmlns")) {
                result.append(" xmlns:" + prefix + "='" + nsURI + "'");
            } else {
                result.append(" xmlns='" + nsURI + "'");
            }
        }
    }

    private LSException getParseError(Exception e) {
        LSException ls = new LSException(LSException.PARSE_ERR, e.getMessage());
        ls.initCause(e);
        return ls;
    }



    /**
     * A null documentSource lets the parser create a new document.
     */
    private DomNode parse(URL url, XMLInputSource is, DomDocument documentSource, boolean createResultElement) {
        MinetraParser parser = new MinetraParser(domImplementation, config, filter);
        parser.setDocumentSource(documentSource);
        try {
            return parser.parseDocument(url, is, createResultElement);
        } catch(SAXException e) {
            throw getParseError(e);
        } catch(XNIException e) {
            throw getParseError(e);
        } catch(MinetraException e) {
            //some errors we should not return as LSExceptions, but simply rethrow
            int code = e.getErrorCode();
            // Codes 900 and 902 are reported as LSException PARSE_ERR. Every other MinetraException
            // propagates unchanged.
            if(code != 900 && code != 902) {
                throw e;
            } else {
                throw getParseError(e);
            }
        }
    }

    /**
     * getting an ASModel is not supported
     * @throws DOMException always
     */
    public ASModel getAbstractSchema() {
        // Always throws.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "We do not currently support setting an ASModel for loading");
    }

    /**
     * setting an ASModel is not supported
     * @param abstractSchema
     * @throws DOMException always
     */
    public void setAbstractSchema(ASModel abstractSchema) {
        // Always throws.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "We do not currently support setting an ASModel for loading");
    }

    /**
     * parse an URI to get an ASModel
     * @param uri
     * @param schemaType
     * @return an ASModel
     * @throws Exception
     */
    public ASModel parseASURI(String uri, String schemaType) throws Exception {
        // Uses the catalog with this builder's config.
        return domImplementation.getCatalog().parseASURI(uri, schemaType, config);
    }

    /**
     * parse an LSInputSource to get an ASModel
     * @param is
     * @param schemaType
     * @return an ASModel
     * @throws Exception
     */
    public ASModel parseASInputSource(LSInput is, String schemaType) throws Exception {
        return domImplementation.getCatalog().parseASInputSource(is, schemaType, config);
    }

    /**
     * @return the Async capabilities of this parser, which will always be false
     */
    public boolean getAsync() {
        return false;
    }

    /**
     * @return this parser is currently not active
     */
    public boolean getBusy() {
        return false;
    }

    /**
     * empty default implementation
     */
    public void abort() {}

    /**
     * parse a LSInput (a xml document) into an existing document
     * @param input
     * @param target
     * @return the parsed node
     */
    public MinetraNodeIf parseIntoDocument(LSInput input, Document target) {
        // Only DomDocument targets are accepted. The result is created with createResultElement
        // set.
        if(!(target instanceof DomDocument)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Target must be an xDB document");
        } else {
            return parse(input, (DomDocument) target, true);
        }
    }

}
