/*
 * Replays a DOM node as a stream of SAX events, so SAX consumers can be fed from an in-memory
 * tree. parse walks the tree recursively from the root, dispatching by node type to visitors that
 * fire content-handler events, plus comment and CDATA events when a lexical handler is set.
 * Namespace declarations are rebuilt per element from its xmlns attributes, its attribute and
 * element prefixes and, for the first emitted elements, an external context. Only bindings that
 * differ from those in scope fire startPrefixMapping, and those same prefixes are ended after
 * endElement. Handlers must be set before parse.
 */
package com.minetra.xDB_10_5_13;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Implementation of XMLReader working on a DOM node.
 */
public class DomXMLReader implements XMLReader {
    /**
     * Both handlers may stay null; every event site checks for null and drops the event when no
     * handler is set.
     */
    private ContentHandler contentHandler;
    private LexicalHandler lexicalHandler;

    private final Node rootNode;
    /**
     * When true, the root node's own events are suppressed; if it is an element, its children are
     * still emitted and inherit the external namespace bindings.
     */
    private final boolean ignoreRootNode;
    /**
     * Extra prefix bindings declared on the first elements actually emitted; null means none.
     */
    private final ExtendedNamespaceContext externalNamespaceContext;

    /**
     * A null root is rejected here, so parse and the visitors never need to check it.
     */
    public DomXMLReader(Node rootNode, boolean ignoreRootNode, ExtendedNamespaceContext externalNamespaceContext) {
        if (rootNode == null) {
            throw new NullPointerException("<null> node");
        }

        this.rootNode = rootNode;
        this.ignoreRootNode = ignoreRootNode;
        this.externalNamespaceContext = externalNamespaceContext;
    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        this.contentHandler = handler;
    }

    public void setLexicalHandler(LexicalHandler handler) {
        this.lexicalHandler = handler;
    }

    /**
     * The input source is ignored; the DOM node given at construction is always what is replayed.
     */
    @Override
    public void parse(InputSource unused) throws SAXException {
        parse();
    }

    /**
     * The DTD, entity and error handler setters accept and discard their argument, while the
     * matching getters throw.
     */
    @Override
    public DTDHandler getDTDHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ErrorHandler getErrorHandler() {
        throw new UnsupportedOperationException();
    }

    /**
     * No features are recognised, so querying or setting any feature fails.
     */
    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        throw new SAXNotRecognizedException();
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        throw new SAXNotRecognizedException();
    }

    @Override
    public void parse(String systemID) throws SAXException {
        parse();
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
    }

    @Override
    public EntityResolver getEntityResolver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
    }

    /**
     * Only the standard SAX lexical-handler property is accepted. Null clears the handler, and any
     * value that is not a LexicalHandler is rejected.
     */
    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if ("http://xml.org/sax/properties/lexical-handler".equals(name)) {
            if (value != null && !(value instanceof LexicalHandler)) {
                throw new SAXNotRecognizedException("Not a LexicalHandler implementation: " + value);
            }

            setLexicalHandler((LexicalHandler) value);
        } else {
            throw new SAXNotRecognizedException("Unrecognized property: " + name);
        }
    }

    /**
     * Reading any property fails, including the lexical handler that can be set.
     */
    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // no properties supported
        throw new SAXNotRecognizedException();
    }

    public void parse() throws SAXException {
        // Document nodes fire their own start and end events in visitDocument, so only
        // non-document roots are wrapped here. For example, an element root yields startDocument,
        // the element's events, then endDocument.
        boolean fragment = (rootNode.getNodeType() != Node.DOCUMENT_NODE);

        // send the startDocument if no documentNode is encountered
        if (fragment && contentHandler != null) {
            contentHandler.startDocument();
        }

        // send the event sequence
        visitNode(rootNode, ignoreRootNode, null, externalNamespaceContext);

        // send the endDocument if no documentNode is encountered
        if (fragment && contentHandler != null) {
            contentHandler.endDocument();
        }
    }

    private void visitNode(
            Node node,
            boolean ignoreNode,
            ExtendedNamespaceContext namespaceContext,
            ExtendedNamespaceContext externalNamespaceContext) throws SAXException {
        // Node types not handled below, such as entity references or document types, produce no
        // events, and their children are not visited.
        if (node == null) {
            return;
        }

        int nodeType = node.getNodeType();
        if (nodeType == Node.CDATA_SECTION_NODE) {
            visitCdata((CDATASection) node, ignoreNode);
        } else if (nodeType == Node.COMMENT_NODE) {
            visitComment((Comment) node, ignoreNode);
        } else if (nodeType == Node.DOCUMENT_NODE) {
            // Documents do not take the ignoreNode flag, so a document root always emits
            // startDocument and endDocument.
            visitDocument((Document) node, namespaceContext, externalNamespaceContext);
        } else if (nodeType == Node.ELEMENT_NODE) {
            visitElement((Element) node, ignoreNode, namespaceContext, externalNamespaceContext);
        } else if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
            visitProcessingInstruction((ProcessingInstruction) node, ignoreNode);
        } else if (nodeType == Node.TEXT_NODE) {
            visitText((Text) node, ignoreNode);
        }
    }

    private void visitElement(
            Element element,
            boolean ignoreNode,
            ExtendedNamespaceContext parentNamespaceContext,
            ExtendedNamespaceContext externalNamespaceContext) throws SAXException {
        QName eltName = toQName(element);

        // Bindings introduced on this element. It is combined with the parent context to form the
        // scope passed to children, and it stays empty when the element itself is ignored.
        NamespaceMap localNamespaceContext = new NamespaceMap();
        // Prefixes whose startPrefixMapping fired, so that exactly these receive endPrefixMapping
        // after endElement.
        List<String> generatedPrefixMappings = new ArrayList<String>();

        // set the default namespace
        String defaultNamespaceURI = (parentNamespaceContext == null ? "" : parentNamespaceContext.getNamespaceURI(""));

        if (!ignoreNode) {
            AttributesImpl attrs = new AttributesImpl();
            NamedNodeMap attributes = element.getAttributes();
            int length = attributes.getLength();

            // External bindings are merged before the element's own declarations, so a local
            // declaration of the same prefix overwrites them; the default namespace is excluded.
            if (externalNamespaceContext != null) {
                Iterator<String> pIt = externalNamespaceContext.getPrefixes();
                if (pIt != null) {
                    while (pIt.hasNext()) {
                        String prefix = pIt.next();
                        String namespaceURI = externalNamespaceContext.getNamespaceURI(prefix);

                        if (!"".equals(prefix)) {
                            localNamespaceContext.putNamespace(prefix, namespaceURI);
                        }
                    }
                }
            }

            // collect all namespace declarations
            for (int i = 0; i < length; i++) {
                Node attr = attributes.item(i);
                QName attrName = toQName(attr);

                // A default namespace declaration is recorded only if it changes the inherited
                // default, so a redundant xmlns with the same URI fires no mapping.
                if (new QName("http://www.w3.org/2000/xmlns/", "xmlns").equals(attrName)) {
                    String namespaceURI = attr.getNodeValue();

                    if (!defaultNamespaceURI.equals(namespaceURI)) {
                        //we have a new namespace
                        localNamespaceContext.putNamespace("", namespaceURI);
                        defaultNamespaceURI = namespaceURI;
                    }
                } else if ("http://www.w3.org/2000/xmlns/".equals(attrName.getNamespaceURI())) {
                    String prefix = attrName.getLocalPart();
                    String namespaceURI = attr.getNodeValue();
                    localNamespaceContext.putNamespace(prefix, namespaceURI);
                } else {
                    // Ordinary attributes contribute their own prefix binding, so a prefixed
                    // attribute whose namespace was never declared by an xmlns attribute still
                    // gets a mapping. The predeclared xml prefix is skipped.
                    String prefix = getPrefixOf(attrName);
                    String namespaceURI = attrName.getNamespaceURI();

                    if (!"".equals(prefix) && !"xml".equals(prefix)) {
                        localNamespaceContext.putNamespace(prefix, namespaceURI);
                    }
                }
            }

            // collect namespace bindings of element
            String eltPrefix = getPrefixOf(eltName);
            String eltNamespaceURI = eltName.getNamespaceURI();

            // The element's binding is needed when it has a prefix, or when it is unprefixed but
            // in a namespace other than the current default. For example, an unprefixed element in
            // namespace A under default "" adds "" -> A.
            if (!"".equals(eltPrefix) || !defaultNamespaceURI.equals(eltNamespaceURI)) {
                localNamespaceContext.putNamespace(eltPrefix, eltNamespaceURI);
            }

            // fire startPrefixMappings if necessary
            Iterator<String> pIt = localNamespaceContext.getPrefixes();
            if (pIt != null) {
                while (pIt.hasNext()) {
                    String prefix = pIt.next();
                    String namespaceURI = localNamespaceContext.getNamespaceURI(prefix);

                    // Fires only for bindings that differ from the parent scope; at the top level,
                    // with no parent, every local binding fires.
                    if (startMappingIfNeeded(prefix, namespaceURI, parentNamespaceContext)) {
                        generatedPrefixMappings.add(prefix);
                    }
                }
            }

            // collect all relevant attributes (again this time ignoring namespace declarations)
            for (int i = 0; i < length; i++) {
                Node attr = attributes.item(i);
                QName attrName = toQName(attr);

                if (!new QName("http://www.w3.org/2000/xmlns/", "xmlns").equals(attrName)
                        && !"http://www.w3.org/2000/xmlns/".equals(attrName.getNamespaceURI())) {
                    attrs.addAttribute(
                            attrName.getNamespaceURI(),
                            attrName.getLocalPart(),
                            getQualifiedName(attrName),
                            "CDATA",
                            attr.getNodeValue());
                }
            }

            // fire start element
            if (contentHandler != null) {
                // The start event follows all startPrefixMapping calls, matching the SAX order for
                // namespace events.
                contentHandler.startElement(eltName.getNamespaceURI(), eltName.getLocalPart(), getQualifiedName(eltName), attrs);
            }
        }

        // visit subnodes
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Children are never ignored themselves. The external context is passed on only past
            // an ignored element, so it is applied at the first emitted level and not repeated
            // deeper. The child scope puts local bindings before the parent's, so nearer
            // declarations win.
            visitNode(
                    child,
                    false,
                    (parentNamespaceContext == null) ? localNamespaceContext : new CompositeNamespaceContext(localNamespaceContext, parentNamespaceContext),
                    ignoreNode ? externalNamespaceContext : null);
        }

        if (!ignoreNode) {
            // fire end element
            if (contentHandler != null) {
                contentHandler.endElement(eltName.getNamespaceURI(), eltName.getLocalPart(), getQualifiedName(eltName));
            }

            // fire endPrefixMapping
            for (String prefix : generatedPrefixMappings) {
                endPrefixMapping(prefix);
            }
        }
    }

    private void visitProcessingInstruction(ProcessingInstruction pi, boolean ignoreNode) throws SAXException {
        if (!ignoreNode && contentHandler != null) {
            // toQName falls back to the node name, which for a processing instruction is its
            // target.
            QName name = toQName(pi);
            String data = pi.getData();
            // fire processing instruction
            contentHandler.processingInstruction(getQualifiedName(name), data);
        }
    }

    private void visitText(Text text, boolean ignoreNode) throws SAXException {
        // fire characters
        if (!ignoreNode && contentHandler != null) {
            String data = text.getData();
            contentHandler.characters(data.toCharArray(), 0, data.length());
        }
    }

    private void visitCdata(CDATASection cdata, boolean ignoreNode) throws SAXException {
        if (!ignoreNode) {
            // CDATA content goes to characters() between startCDATA and endCDATA, so consumers
            // without a lexical handler just see plain text.
            if (lexicalHandler != null) {
                lexicalHandler.startCDATA();
            }

            if (contentHandler != null) {
                String data = cdata.getData();
                contentHandler.characters(data.toCharArray(), 0, data.length());
            }

            if (lexicalHandler != null) {
                lexicalHandler.endCDATA();
            }
        }
    }

    private void visitDocument(Document document, ExtendedNamespaceContext namespaceContext, ExtendedNamespaceContext externalNamespaceContext)
            throws SAXException {
        // fire startDocument
        if (contentHandler != null) {
            // A document node emits its own document events, which is why parse skips them for
            // document roots.
            contentHandler.startDocument();
        }

        // visit subnodes
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            visitNode(child, false, namespaceContext, externalNamespaceContext);
        }

        // fire endDocument
        if (contentHandler != null) {
            contentHandler.endDocument();
        }
    }

    private void visitComment(Comment comment, boolean ignoreNode) throws SAXException {
        // Comments exist only as lexical events; without a lexical handler they are dropped.
        if (!ignoreNode && lexicalHandler != null) {
            String value = comment.getData();
            lexicalHandler.comment(value.toCharArray(), 0, value.length());
        }
    }

    // -------- namespace context

    /**
     * Checks whether a namespace mapping begins with this element. If so, a SAX startPrefixMapping event is fired.
     *
     * @param prefix           name of the prefix (may be "")
     * @param uri              namespace uri
     * @param namespaceContext namespace context
     * @return               true iff an event was fired
     */
    private boolean startMappingIfNeeded(String prefix, String uri, ExtendedNamespaceContext namespaceContext) throws SAXException {
        boolean startMapping = false;

        if (namespaceContext == null) {
            startMapping = true;
        } else {
            // An unbound prefix yields "" here, so a local binding fires only when its URI
            // differs. For example, if the parent binds p to A, a local p -> A fires nothing,
            // while p -> B fires.
            String inScopeNamespaceURI = namespaceContext.getNamespaceURI(prefix);

            if (!uri.equals(inScopeNamespaceURI)) {
                startMapping = true;
            }
        }

        if (startMapping && contentHandler != null) {
            contentHandler.startPrefixMapping(prefix, uri);
        }

        return startMapping;
    }

    /**
     * Ends a namespace mapping.
     *
     * @param prefix name of the prefix
     */
    private void endPrefixMapping(String prefix) throws SAXException {
        if (contentHandler != null) {
            contentHandler.endPrefixMapping(prefix);
        }
    }

    // -------- naming

    private String getPrefixOf(QName qName) {
        // Names in the XML namespace without a DOM prefix are given the reserved xml prefix, so
        // for example an unprefixed lang attribute in that namespace is reported as xml:lang.
        String prefix = qName.getPrefix();
        if ((prefix == null || "".equals(prefix)) && "http://www.w3.org/XML/1998/namespace".equals(qName.getNamespaceURI())) {
            return "xml";
        }
        return prefix;
    }

    public String getQualifiedName(QName qName) {
        String prefix = getPrefixOf(qName);
        // A null or empty prefix yields the bare local name; otherwise the result is prefix:local.
        return (prefix == null || prefix.length() == 0) ? qName.getLocalPart() : (prefix + ":" + qName.getLocalPart());
    }

    /**
     * A missing prefix or namespace becomes "". The local name falls back to the node name for
     * nodes whose getLocalName is null, such as nodes created without namespace support.
     */
    public static QName toQName(Node node) {
        String prefix = node.getPrefix();
        if (prefix == null) {
            prefix = "";
        }

        String namespaceURI = node.getNamespaceURI();
        if (namespaceURI == null) {
            namespaceURI = "";
        }

        String localName = node.getLocalName();
        if (localName == null) {
            localName = node.getNodeName();
        }

        return new QName(namespaceURI, localName, prefix);
    }

}
