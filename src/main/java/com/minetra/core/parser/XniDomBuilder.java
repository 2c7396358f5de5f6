package com.minetra.core.parser;

import com.minetra.dom.DomAttr;
import com.minetra.dom.CommentNode;
import com.minetra.dom.DocumentSettings;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFactory;
import com.minetra.dom.DomEntityReference;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomProcessingInstruction;
import com.minetra.dom.DomText;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.ParseConfig;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.xDB_10_5_11.AbstractTraversal;

import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSParserFilter;

/**
 * This is the DOM builder for XDB. During parsing, Xerces XNI document events are translated
 * by this class into DOM trees. The class can handle various configuration parameters and an
 * LSParserFilter. Also, it may be configured to use Psvi information when building the DOM tree.
 */
public class XniDomBuilder implements XMLDocumentHandler {
    private final static String ELEMENT_PSVI = "ELEMENT_PSVI";
    private final static String ATTRIBUTE_PSVI = "ATTRIBUTE_PSVI";
    private final DomDocumentFactory domImplementation;
    /**
     * The document we are reading in
     */
    private DomDocument document;

    /**
     * True if we must create a resultelement instead of a document.
     */
    private final boolean createResultElement;

    /**
     * If we have been creating a resultelement, this resultElement.
     */
    private DomElement resultElement;

    /**
     * The stack with nodes we have encountered
     */
    private final Stack<StackEntry> stack;

    private XmlErrorCollector errorHandler;
    private DtdSchemaBuilder dtdHandler;

    /**
     * Internal DomBuilder configuration
     */
    private final ParseConfig config;

    /**
     * The DOM Node filter
     */
    private final LSParserFilter filter;

    /**
     * Locating information
     */
    private XMLLocator locator;

    /**
     * Set once an element arrives with augmentations (Psvi) during startElement
     */
    private boolean hasPsvi;

    /**
     * The system id of the document that is parsed. Sometimes we even can find a public id.
     */
    private String systemId;
    private String publicId;

    /**
     * When starting the entity, we keep the name.
     */
    private String entityName;

    /**
     * If the current parse tree skips a subtree, the root of this subtree is set in skippedElement
     */
    private Element skippedElement;

    /**
     * If currently inside a skipped subtree, this counter is the depth of skipping We can have startelements and
     * endelements while inside the subtree.
     */
    private int skipDepth;

    /**
     * Set after the document type declaration, cleared again by the next parse event.
     */
    private boolean inDtd;

    private static final String XMLNS_STRING = "xmlns";
    private static final String XMLNS_PREFIX = "xmlns:";
    /**
     * The current text buffered thus far.
     */
    private char[] textBuffer = new char[16];
    private int textLength;
    private boolean textIgnorable = true;
    private boolean inCdata;
    private boolean namespaceDeclarations;
    private boolean namespaces;
    private boolean minetraPsvi;
    private boolean validateOrSchema;
    private boolean validate;
    private boolean elementContentWhitespace;
    private boolean entities;
    private boolean rawAttributes;
    private MinetraNodeCallbackIf nodeCallback;

    /**
     * Create a new DOM builder
     */
    XniDomBuilder(DomDocumentFactory domImplementation, ParseConfig config,
            LSParserFilter filter, boolean createResultElement) {
        this.domImplementation = domImplementation;
        this.createResultElement = createResultElement;
        stack = new Stack<StackEntry>();
        this.config = config;
        this.filter = filter;
    }

    /**
     * Load the configuration flags from our parse configuration. This must be done once, just before or at the start
     * of the parse.
     */
    private void loadConfigFlags() {
        namespaceDeclarations = config.getBoolean("namespace-declarations");
        namespaces = config.getBoolean("namespaces");
        minetraPsvi = config.getBoolean("minetra-psvi");
        // True when either validate or validate-if-schema is set; shouldFlushText then keeps all
        // text unless PSVI arrives.
        validateOrSchema = config.getBoolean("validate") |
                config.getBoolean("validate-if-schema");
        validate = config.getBoolean("validate");
        elementContentWhitespace = config.getBoolean("element-content-whitespace");
        entities = config.getBoolean("entities");
        rawAttributes = config.getBoolean("minetra-raw-attributes");
        nodeCallback = (MinetraNodeCallbackIf) config.getParameter("minetra-node-callback");
    }

    public void startDocument(XMLLocator aLocator, String encoding, NamespaceContext namespaceContext,
            Augmentations augs) {
        // The flags are cached here for the whole parse; a few options such as comments and
        // cdata-sections are still read from config on each event.
        loadConfigFlags();
        try {
            // A document given through setDocument is reused, and its minetra-psvi setting is left
            // as it is.
            if (document == null) {
                document = domImplementation.createDocument(null, null, null);
                if (minetraPsvi && namespaces) {
                    DocumentSettings settings = document.getDocumentSettings();
                    settings.setParameter("minetra-psvi", true);
                }
            }
            locator = aLocator;
            // The document is the bottom stack entry for the whole parse; endDocument pops it.
            pushNode(document);
            // In result-element mode the document's encoding, URI and XML declaration values are
            // never set.
            if (!createResultElement) {
                document.setInputEncoding(encoding);
                document.setDocumentURI(aLocator.getExpandedSystemId());
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) {
        if (!createResultElement) {
            document.setXmlVersion(version);
            document.setXmlEncoding(encoding);
            document.setXmlStandalone("yes".equals(standalone));
        }
    }

    public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) {
        if (createResultElement) {
            return;
        }
        if (config.getBoolean("disallow-doctype")) {
            throw new LSException((short) 3, "Doctype encountered while 'disallow-doctype' set");
        }
        this.publicId = publicId;
        this.systemId = systemId;
        DomNode parent = findNode(false);
        if (!(parent instanceof DomDocument)) {
            throwError("Document type not a child of document", locator, null);
        }
        DomDocument doc = (DomDocument) parent;
        DomDocumentType docType = doc.createDoctype(rootElement, publicId, systemId);
        doc.addChild(docType, false);
        setInsideDtd(true);
    }

    public void comment(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        if (!config.getBoolean("comments")) {
            return;
        }
        String txt = new String(text.ch, text.offset, text.length);
        try {
            flushText();
            DomNode parent = findNode(true);
            // In result-element mode comments outside the root element are dropped.
            if (createResultElement && (parent.getNodeType() == DomNode.DOCUMENT_NODE)) {
                return;
            }
            CommentNode comment = document.createCommentNode(txt);
            parent.appendChild(comment, false);
            filterNode(comment);
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            flushText();
            DomNode parent = findNode(true);
            // In result-element mode processing instructions outside the root element are dropped.
            if (createResultElement && (parent.getNodeType() == DomNode.DOCUMENT_NODE)) {
                return;
            }
            DomProcessingInstruction pi = document.createProcessingInstructionNode(target,
                    data.toString());
            parent.appendChild(pi, false);
            filterNode(pi);
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // hasPsvi is set before the skip check, so elements inside a skipped subtree count too.
        if (augs != null) {
            hasPsvi = true;
        }
        if (isSkipping()) {
            skipDepth++;
            return;
        }
        try {
            flushText();
            StackEntry parentStackElement = findStackEntry(true);
            DomNode parent = parentStackElement.node;
            if (minetraPsvi && augs == null && validate) {
                // No Psvi is delivered while validating: switch Psvi storage off for this document
                minetraPsvi = false;
                DocumentSettings settings = document.getDocumentSettings();
                settings.setParameter("minetra-psvi", false);
            }
            DomElement elem = createElement(element.uri, element.rawname);
            // startGeneralEntity stores the identifier either on the entity reference entry or,
            // with entities off, on the enclosing in-tree entry. Either way only elements directly
            // inside an external entity get xml:base, and never when they already carry one.
            XMLResourceIdentifier identifier = parentStackElement.resourceIdentifier;
            if (identifier != null) {
                String expandedSystemId = identifier.getExpandedSystemId();
                if (expandedSystemId != null && config.getBoolean("minetra-insert-xmlbase") &&
                        attributes.getIndex("xml:base") == -1) {
                    DomAttr attribute = document.createAttributeNode("http://www.w3.org/XML/1998/namespace", "xml:base",
                            expandedSystemId, null, false, 0, true);
                    elem.putAttribute(attribute, true);
                }
            }
            addAttributes(attributes, elem);
            short acceptCode = LSParserFilter.FILTER_ACCEPT;
            if ((filter != null) && !(parent instanceof Document)) {
                acceptCode = filter.startElement(elem);
            }
            if (acceptCode == LSParserFilter.FILTER_ACCEPT) {
                // The root element joins the document only in endElement, once its whole subtree
                // is complete, and the filter is never asked about it.
                if (!(parent instanceof Document)) {
                    parent.appendChild(elem, false);
                }
                notifyNode(elem, false);
            }
            // FILTER_SKIP leaves the element detached but still on the stack, so
            // findStackEntry(true) hands its children to the nearest in-tree ancestor. Only
            // FILTER_REJECT drops the whole subtree.
            if (acceptCode != LSParserFilter.FILTER_REJECT) {
                boolean elementContentOnly = false;
                if (augs != null) {
                    ElementPSVI elemPSVI = (ElementPSVI) augs.getItem(ELEMENT_PSVI);
                    if (elemPSVI != null) {
                        XSTypeDefinition type = elemPSVI.getTypeDefinition();
                        if (type instanceof XSComplexTypeDefinition) {
                            if (((XSComplexTypeDefinition)type).getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) {
                                elementContentOnly = true;
                            }
                        }
                    }
                }
                // elementContentOnly records an element-only complex type from the PSVI, so
                // shouldFlushText can drop whitespace directly inside it.
                stack.push(new StackEntry(elem, elementContentOnly));

            } else {
                // Until the matching endElement every event is ignored; skipDepth counts the
                // nested start tags inside the rejected element.
                skippedElement = elem;
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // A rejected empty element sets skippedElement with depth 0, and the endElement call right
        // after clears it again.
        startElement(element, attributes, augs);
        endElement(element, augs);
    }

    public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augs) {
        // The name is kept for textDecl, which belongs to the entity just started. The encoding is
        // passed on even inside a skipped subtree.
        entityName = name;
        if (encoding != null && dtdHandler != null) {
            dtdHandler.setInputEncoding(name, encoding);
        }
        if (isSkipping()) {
            return;
        }
        if (entities) {
            try {
                flushText();
                DomEntityReference entityRef = document.createEntityReferenceNode(name);
                DomNode parent = findNode(true);
                parent.appendChild(entityRef, false);
                // With entities on, the reference becomes the parent of the entity's content until
                // endGeneralEntity pops it.
                StackEntry stackElement = new StackEntry(entityRef, false);
                stackElement.resourceIdentifier = identifier;
                stack.push(stackElement);
            } catch (Exception ex) {
                throwError(ex.getMessage(), locator, ex);
            }
        } else {
            // With entities off, the identifier sits on the enclosing in-tree entry for the length
            // of the entity and is cleared in endGeneralEntity.
            StackEntry stackElement = findStackEntry(true);
            stackElement.resourceIdentifier = identifier;
        }
    }

    public void textDecl(String version, String encoding, Augmentations augs) {
        String name = entityName;
        if ((version != null || encoding != null) && dtdHandler != null) {
            dtdHandler.setXmlVersionAndEncoding(name, version, encoding);
        }
    }

    public void endGeneralEntity(String name, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        DomEntityReference result = null;
        if (entities) {
            try {
                DomNode er = findNode(false);
                if (er.getNodeType() != DomNode.ENTITY_REFERENCE_NODE) {
                    throwError("mismatch begin end ParsedEntity", locator, null);
                }
                // Text is flushed before the pop so the entity's trailing text stays inside the
                // reference.
                flushText();
                result = (DomEntityReference) popNode();
                result.setResolved(true);
                filterNode(result);
            } catch (Exception ex) {
                throwError(ex.getMessage(), locator, ex);
            }
        } else {
            StackEntry stackElement = findStackEntry(true);
            stackElement.resourceIdentifier = null;
        }
        // The DTD handler sees the reference only after it has been popped and marked resolved.
        if (result != null && dtdHandler != null) {
            dtdHandler.resolveEntityReference(result);
        }
    }

    public void characters(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            appendText(text.ch, text.offset, text.length);
            textIgnorable = false;
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void ignorableWhitespace(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            if (elementContentWhitespace) {
                appendText(text.ch, text.offset, text.length);
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void endElement(QName element, Augmentations augs) {
        DomNode node = null;
        if (isSkipping()) {
            // Depth zero means this end tag closes the rejected element itself, so skipping stops
            // here.
            if (skipDepth == 0) {
                skippedElement = null;

            } else {
                skipDepth--;
            }
            return;
        }
        try {
            // Errors are delivered and pending text is flushed while the element is still on top,
            // so its trailing text lands inside it before the pop.
            notifyCurrentNode();
            flushText();
            node = popNode();

            if (node instanceof Element) {
                if (findNode(false) instanceof Document) {
                    if (createResultElement) {
                        // In result-element mode the root is kept aside and never added to the
                        // document.
                        resultElement = (DomElement) node;
                    } else {
                        // Only here does the finished root element become a child of the document.
                        findNode(false).appendChild(node, true);
                    }
                }
                filterNode(node);
            } else if (!(node instanceof Text)) {
                throwError("mismatch begin end Element " + node, locator, null);
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
        // node is non-null here because throwError always throws when the block above fails.
        if (augs != null && node.getNodeType() == DomNode.ELEMENT_NODE) {
            ElementPSVI elemPSVI = (ElementPSVI) augs.getItem(ELEMENT_PSVI);
            if (elemPSVI != null) {
                if (minetraPsvi) {
                    ((DomElement) node).setPsvi(elemPSVI);
                }
                elemPSVI.getSchemaInformation();
            }
        }
    }

    public void startCDATA(Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            if (config.getBoolean("cdata-sections")) {
                // Pending text is flushed first so it does not merge into the CDATA node.
                flushText();
                inCdata = true;
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void endCDATA(Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            if (inCdata) {
                flushText();
                inCdata = false;
            } else if (config.getBoolean("cdata-sections")) {
                throwError("mismatch begin end CDATA", locator, null);
            }
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
    }

    public void endDocument(Augmentations augs) {
        try {
            flushText();
            popNode();
        } catch (Exception ex) {
            throwError(ex.getMessage(), locator, ex);
        }
        // Reached only when the final pop succeeds, since throwError always throws.
        ParseConfig.setParsing(document, false);
    }

    public void setDocumentSource(XMLDocumentSource source) {
    }

    public XMLDocumentSource getDocumentSource() {
        return null;
    }

    public void setErrorHandler(XmlErrorCollector errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Set a handler for dtd and schema related parse events, such as entity handling, errors, etc.
     */
    public void setDtdHandler(DtdSchemaBuilder dtdHandler) {
        this.dtdHandler = dtdHandler;
    }

    public void setDocument(DomDocument document) {
        this.document = document;
    }

    /**
     * After parsing, the Document is returned
     */
    public DomDocument getDocument() {
        return document;
    }

    /**
     * After parsing for resultElements, the resultElement is returned
     */
    DomElement getResultElement() {
        return resultElement;
    }

    /**
     * After the doctype event, the systemId is found
     */
    protected String getSystemId() {
        return systemId;
    }

    /**
     * Set the public ID
     */
    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    /**
     * After the doctype event, the public id is found; null when the catalog is ignored
     */
    public String getPublicId() {
      // With minetra-ignore-catalog set the stored public id is hidden, though it is still kept.
      if (!config.getBoolean("minetra-ignore-catalog")) {
          return publicId;
      } else {
          return null;
      }
    }
    /**
     * Some constructs are inserted within the dom tree only when they are declared outside the internal DTD subset,
     * for example entities.
     */
    public void setInsideDtd(boolean insideDtd) {
        inDtd = insideDtd;
    }

    /**
     * Some constructs are inserted within the dom tree only when they are declared outside the internal DTD subset,
     * for example entities.
     */
    public boolean isInsideDtd() {
        return inDtd;
    }

    /**
     * Notify the text node has been parsed. The text can be validated, etc. Notifies entire text as one node.
     */
    private void notifyTextFlushed() {
        if (errorHandler != null) {
            errorHandler.deliverErrors(null, true);
        }
    }

    /**
     * Notify if a node has been succesfully added to the tree.
     * @param node is the node, not yet validated. If null, the entire current text node has been notified.
     * @param postponed if true, the node is notified when totally done (this is for text only). If false, the node
     *   is notified as soon as it has been inserted in the tree
     */
    private void notifyNode(Node node, boolean postponed) {
        if (errorHandler != null) {
            errorHandler.deliverErrors(node, postponed);
        }
    }

    /**
     * Notify the end of the current node on top of the stack
     */
    private void notifyCurrentNode() {
        if (errorHandler != null && !stack.empty()) {
            errorHandler.deliverErrors(findNode(false), false);
        }
    }

    /**
     * Return true if currently in the middle of a skipped subtree.
     */
    private boolean isSkipping() {
        // Every event handler calls this check, so it also ends the DTD state: inDtd stays true
        // only until the next content event after the doctype.
        inDtd = false;
        return skippedElement != null;
    }

    /**
     * Create the element. If namespaces are off, the element (local) name is given by the tag name.
     * If namespaces are on, the tag name is a combination of the local name with a prefix,
     * and the correct local name must be used.
     */
    private DomElement createElement(String namespaceURI, String qName) {
        DomElement element;
        if (namespaces) {
            namespaceURI = nullIfEmpty(namespaceURI);
            element = document.createElementNode(namespaceURI, qName, false, true);
        } else {
            element = document.createElementNode((String) null, qName, false, false);
        }
        return element;
    }

    /**
     * Add all attributes to the builder.
     */
    private void addAttributes(XMLAttributes attrs, DomElement element) {
        for (int i = 0; i < attrs.getLength(); i++) {
            String attributeName = attrs.getQName(i);
            boolean specified = attrs.isSpecified(i);
            String attValue = attrs.getValue(i);

            String rawValue = null;
            String nonNormalizedValue;
            // The raw value is kept only when it differs from the normalized value.
            if (rawAttributes && (nonNormalizedValue = attrs.getNonNormalizedValue(i)) != null && !nonNormalizedValue.equals(attValue)) {
                rawValue = nonNormalizedValue;
            }
            
            AttributePSVI attrPSVI = null;
            if (attrs.getAugmentations(i) != null) {
                attrPSVI = (AttributePSVI) attrs.getAugmentations(i).getItem(ATTRIBUTE_PSVI);
            }
            int attrType;
            if (attrPSVI != null && attrPSVI.getTypeDefinition() != null) {

                XSTypeDefinition typeDef = attrPSVI.getTypeDefinition();
                String typeName = attrPSVI.getTypeDefinition().getName();
                // Types outside the XML Schema namespace are named by DomNameBaseUserNode.getTypeName
                // instead of by their own name.
                if (!"http://www.w3.org/2001/XMLSchema".equals(typeDef.getNamespace())) {
                    typeName = DomNameBaseUserNode.getTypeName(typeDef);
                }

                attrType = DomAttr.typeFromName(typeName);
                // Type 15 is mapped back to type 0
                if (attrType == 15) {
                    attrType = 0;
                }
            } else if (namespaces && "xml:id".equals(attributeName)) {
                attrType = 1;
            } else {
                attrType = DomAttr.typeFromName(attrs.getType(i));
            }
            Attr attribute;
            if (namespaces) {
                // Namespace "" and null is the same (not defined).
                String parserURI = attrs.getURI(i);
                String attrURI; 
                // Declarations for which the parser gives no namespace are put in the xmlns
                // namespace, so isNamespaceDeclaration recognizes them.
                if (attributeName.equals(XMLNS_STRING) || attributeName.startsWith(XMLNS_PREFIX)) {
                    if (parserURI != null && !parserURI.equals("")) {
                        attrURI  = parserURI;
                    } else {
                        attrURI = "http://www.w3.org/2000/xmlns/";
                    }
                } else {
                    attrURI = parserURI;
                }
                attribute = document.createAttributeNode(nullIfEmpty(attrURI),
                    attributeName, attValue,rawValue, specified, attrType, true);
                // Namespace declarations are left off the element unless namespace-declarations is
                // set. With namespaces off every attribute is kept.
                if (namespaceDeclarations || !isNamespaceDeclaration(attribute)) {
                    element.putAttribute(attribute, true);
                }
            } else {
                attribute = document.createAttributeNode((String)null, attributeName, attValue,rawValue,
                         specified, attrType, false);
                element.putAttribute(attribute, true);
            }
            if (attrPSVI != null) {
                if (attrPSVI.getValidity() == AttributePSVI.VALIDITY_INVALID) {
                    if (errorHandler != null) {
                        // The qualified name is passed only when the attribute has no local name.
                        errorHandler.addInfo(new XmlNodeName((attribute.getLocalName() != null) ? null : attribute.getNodeName(), attribute.getLocalName(), attribute.getNamespaceURI(), true));
                    }
                }
                if (minetraPsvi) {
                    DomAttr atr = (DomAttr)attribute;                    
                    atr.setPsvi(attrPSVI);
                }
            }
        }
    }

    /**
     * Return true if this is a namespace declaration: an attribute in the xmlns namespace or with the xmlns prefix.
     */
    public static boolean isNamespaceDeclaration(Attr attribute) {
        return "http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()) ||
                "xmlns".equals(attribute.getPrefix());
    }

    private void filterNode(DomNode node) {
        if (filter != null) {
            boolean performFilter = true;
            // A document root element is never given to acceptNode. A rejected node is removed
            // only when it has a writable parent.
            if ((node.getParentNode() instanceof Document) &&
                    (node instanceof Element)) {
                performFilter = false;
            }
            if (!AbstractTraversal.isShownType(node, filter.getWhatToShow())) {
                performFilter = false;
            }
            if (performFilter) {
                short acceptCode = filter.acceptNode(node);
                if (acceptCode == LSParserFilter.FILTER_REJECT) {
                    DomNode parentNode = node.getParentNode();
                    if (parentNode != null && !parentNode.getReadOnly()) {
                        parentNode.removeDomChild(node);
                    }
                }
            }
        }
    }

    /**
     * Should the text buffer be flushed into the current text node?
     */
    private boolean shouldFlushText() {
        // Text is always kept when validating without PSVI or when element-content whitespace is
        // wanted. Otherwise a buffer of only space, tab, CR and LF is dropped unless one of the
        // checks below keeps it.
        if (((validateOrSchema && !hasPsvi) || elementContentWhitespace)) {
            return true;
        }
        // Ignorable whitespace tests whether there is some character
        // which is not whitespace.

        for (int i = 0; i < textLength; i++) {
            switch (textBuffer[i]) {
                // Character is ok
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    break;

                // Character is not ok
                default:
                    return true;
            }
        }
        // We are here: the buffer contains only whitespace

        StackEntry stackElement = findStackEntry(true);
        DomNode parent = stackElement.node;
        // Whitespace inside an entity reference, or right after one, is kept.
        if (parent.getNodeType() == DomNode.ENTITY_REFERENCE_NODE) {
            return true;
        }
        Node lastChild = parent.getLastChild();
        if (lastChild != null && lastChild.getNodeType() == DomNode.ENTITY_REFERENCE_NODE) {
            return true;
        }
        // With PSVI, whitespace is dropped only in elements typed element-only; anywhere else it
        // is content.
        if (hasPsvi && parent.getNodeType() == DomNode.ELEMENT_NODE && !stackElement.elementContentOnly) {
            return true;
        }
        return false;
    }

    private static class CompressionOptions implements MinetraNodeCallbackIf.Options {
        private boolean isCompressed = false;
        CompressionOptions() {}
        @Override
        public void setCompressed() {
            isCompressed = true;
        }
        boolean isCompressed() {
            return isCompressed;
        }
    }

    public static boolean isCompressionRequested(final MinetraNodeIf parent, final short type, final MinetraNodeCallbackIf nodeCallback) {
        if (nodeCallback == null) {
            return false;
        }
        if (type != MinetraNodeIf.TEXT_NODE && type != MinetraNodeIf.CDATA_SECTION_NODE) {
            return false;
        }
        // The callback asks for compression by calling setCompressed on these options. Only text
        // and CDATA nodes are offered to it.
        final CompressionOptions options = new CompressionOptions();
        nodeCallback.apply(type, parent, options);
        return options.isCompressed();
    }

    /**
     * Flush the text buffer into the current text node
     */
    private void flushText() {
        DomText newTextNode;
        DomNode parent = findNode(true);

        final boolean isCompress = isCompressionRequested(parent, inCdata ?
        		MinetraNodeIf.CDATA_SECTION_NODE : MinetraNodeIf.TEXT_NODE, nodeCallback);
        if (inCdata) {
            if (isCompress) {
                newTextNode = document.createCompressedCdataNode(textBuffer, textLength);
            } else {
                newTextNode = document.createCdataNode(textBuffer, textLength);
            }
        } else {
            // Empty or discarded plain text produces no node. CDATA above always produces one,
            // even for an empty section.
            if (textLength == 0 || !shouldFlushText()) {
                textLength = 0;
                textIgnorable = true;
                return;
            }
            if (isCompress) {
                newTextNode = document.createCompressedTextNode(textBuffer, textLength);
            } else {
                newTextNode = document.createTextDomNode(textBuffer, textLength);
            }
            // textIgnorable is true only when all buffered text came from ignorableWhitespace,
            // since characters() clears it.
            newTextNode.setElementContentWhitespace(textIgnorable);
        }
        textLength = 0;
        textIgnorable = true;
        parent.appendChild(newTextNode, false);
        notifyNode(newTextNode, true);
        filterNode(newTextNode);
    }

    /**
     * Appends the text to the buffer.
     */
    private void appendText(char[] buf, int offset, int length) {
        final int newlen = textLength + length;
        if (newlen > textBuffer.length) {
            // Growth at least doubles. Example: capacity 16 with 10 chars buffered and 30 appended
            // gives newlen 40, and max(32, 40) allocates 40.
            int newsize = Math.max(textBuffer.length * 2, newlen);
            char[] newText = new char[newsize];
            System.arraycopy(textBuffer, 0, newText, 0, textLength);
            textBuffer = newText;
        }
        System.arraycopy(buf, offset, textBuffer, textLength, length);
        textLength = newlen;
        // Errors are delivered after every append, with a null node and postponed set, not once
        // per text node.
        notifyTextFlushed();
    }

    /// Error handling

    private void throwError(String error, XMLLocator locator, Exception exception) {
        // This always throws. With a locator the message reads like "msg, line: 3, column number:
        // 7".
        if (error == null) {
            error = "No error message available";
        }
        if (locator != null) {
            throw new MinetraXNIException(error +
                    ", line: " + locator.getLineNumber() +
                    ", column number: " + locator.getColumnNumber(), exception);
        } else {
            throw new MinetraXNIException(error, exception);
        }
    }

    /**
     * Whenever there is an empty namespace uri, the namespace is treated as not used
     */
    private String nullIfEmpty(String nsURI) {
        if (nsURI != null && nsURI.equals("")) {
            nsURI = null;
        }
        return nsURI;
    }

    /**
     * Find a stack entry by looking down from the top in the nnode stack. The first entry that is presentd in the
     * tree (possibly as root of the tree) is returned
     * @return the node, possibly out of the tree, with associated states
     */
    private StackEntry findStackEntry(boolean onlyInTree) {
        // Entries whose node has no parent, such as filter-skipped elements, are passed over.
        // EmptyStackException means no entry is in the tree.
        if (onlyInTree) {
            int pos = stack.size() - 1;
            for (; pos >= 0; pos--) {
                StackEntry elem = stack.elementAt(pos);
                DomNode node = elem.node;
                if (node.getParentNode() != null
                        || node.getNodeType() == DomNode.DOCUMENT_NODE) {
                    return elem;
                }
                // The root element is not attached to the document while it is being built. So an
                // unattached entry lying directly above the document entry still counts as in the
                // tree; without this, the root's children would have no parent to join.
                if ((node.getParentNode() == null) && (pos > 0)
                        && ((StackEntry) stack.elementAt(pos - 1)).node instanceof Document) {
                    return elem;
                }
            }
            throw new EmptyStackException();
        } else {
            // Without onlyInTree the top entry is returned, attached or not.
            return (StackEntry) stack.peek();
        }
    }

    /**
     * Find a node by looking down from the top in the nnode stack. The first node that is presentd in the tree
    * (possibly as root of the tree) is returned
    * @return the node, possibly out of the tree
    */
    private DomNode findNode(boolean onlyInTree) {
        return findStackEntry(onlyInTree).node;
    }

    /**
     * Push a node on the stack
     */
    private void pushNode(DomNode node) {
        stack.push(new StackEntry(node, false));
    }

    /**
     * Pop a node from the stack
     */
    private DomNode popNode() {
        return ((StackEntry) stack.pop()).node;
    }

    /**
     * One entry per open node: the document, elements and, with entities on, entity references.
     * resourceIdentifier is the only mutable part and is set only while an external entity is
     * open.
     */
    private static final class StackEntry {
        private final DomNode node;
        private final boolean elementContentOnly;
        private XMLResourceIdentifier resourceIdentifier;

        private StackEntry(DomNode node, boolean elementContentOnly) {
            this.node = node;
            this.elementContentOnly = elementContentOnly;
        }
    }

}
