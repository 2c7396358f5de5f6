/*
 * Builds a DOM tree from Xerces XNI document events, either as a whole document or, in
 * result-element mode, as a single detached outermost element. A stack of StackElement entries
 * tracks open nodes: startDocument pushes the document, each element and (with "entities" on) each
 * entity reference is pushed on start and popped on end, and the outermost element is attached to
 * the document only when it ends. Character data is buffered in currentText and turned into a text
 * or CDATA node by syncCurrentTextNodeText whenever a structural event arrives, so that node order
 * is kept. An LSParserFilter can reject elements, which makes later events be skipped until the
 * matching end tag, or remove finished nodes afterwards. startDocument must run before other
 * events because it caches the configuration flags that the other handlers read.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomComment;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentConfiguration;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomEntityReference;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomProcessingInstruction;
import com.minetra.dom.DomText;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.interfaces.MinetraNodeCallbackIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;
import com.minetra.dom.traversal.DomNodeNavigator;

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
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Receives XNI callbacks in document order and keeps all per-parse state in fields: the node
 * stack, the text buffer, the filter skip depth and the cached configuration flags.
 */
public class MinetraDocumentHandler implements XMLDocumentHandler {

	/**
	 * Keys used to look up schema PSVI items in the element and attribute Augmentations.
	 */
	private static final String ELEMENT_PSVI = "ELEMENT_PSVI"; //$NON-NLS-1$
	private static final String ATTRIBUTE_PSVI = "ATTRIBUTE_PSVI"; //$NON-NLS-1$

	private final MinetraDomImplementation domImplementation;
	private DomDocument document;
	
	/**
	 * When true, the outermost element goes to resultElement instead of the document, and the XML
	 * declaration, doctype and document-level comments and PIs are not recorded.
	 */
	private final boolean createResultElement;
	private DomElement resultElement;

	/**
	 * The document is the bottom entry; elements, and entity references when "entities" is on, are
	 * stacked above it while open.
	 */
	private final Stack<StackElement> stack;

	private MinetraErrorHandler errorHandler;
	private MinetraDtdHandler dtdHandler;
	private final DomConfiguration config;
	private final LSParserFilter filter;
	private XMLLocator locator;
	/**
	 * Set by the first startElement that gets non-null augmentations and never cleared here;
	 * shouldAddData uses it to judge whitespace by schema content type.
	 */
	private boolean performingSchemaValidation;

	private String systemId;
	private String publicId;
	/**
	 * textDecl gets no entity name, so it uses the name recorded by the latest startGeneralEntity.
	 */
	private String lastGeneralEntityName;

	/**
	 * Non-null while a rejected element's subtree is being skipped; skipItems reports true until
	 * its end tag clears it.
	 */
	private Element waitingForElementToEnd;
	/**
	 * Counts elements started while skipping, so endElement can tell the rejected element's own
	 * end tag apart. Example: reject a, then see b, end b, end a: start b makes it 1, end b makes
	 * it 0, and end a finds 0 and stops skipping.
	 */
	private int filterElementLevel;

	/**
	 * Set by doctypeDecl and cleared by skipItems, which nearly every later content event calls.
	 */
	private boolean insideDtd;

	private static final String XMLNS_STRING = "xmlns"; //$NON-NLS-1$
	private static final String XMLNS_PREFIX = "xmlns:"; //$NON-NLS-1$

	/**
	 * Buffer collecting the character data of the current text node, since
	 * the parser delivers text in chunks.
	 */
	private char currentText[] = new char[16];
	/**
	 * Number of valid chars in currentText; the rest of the array is stale.
	 */
	private int currentTextLen;
	/**
	 * Stays true while only ignorableWhitespace has added text; characters() clears it, and the
	 * flag becomes the element-content-whitespace mark of the new text node.
	 */
	private boolean currentTextIsIgnorable = true;
	/**
	 * True between startCDATA and endCDATA when "cdata-sections" is on, so the buffer is flushed
	 * as a CDATA section.
	 */
	private boolean currentTextIsCDATA;

	// Cached configuration settings.
	private boolean namespaceDeclarations;
	private boolean namespaces;
	private boolean psvi;
	private boolean validateOrValidateIfSchema;
	private boolean validate;
	private boolean whitespaceInElementContent;
	private boolean entities;
	private boolean rawAttributes;
	/**
	 * Optional callback that can ask for compressed text nodes; null means no compression.
	 */
	private MinetraNodeCallbackIf nodeCallback;

	/**
	 * Reads no configuration yet; settings are cached later by startDocument.
	 */
	MinetraDocumentHandler(final MinetraDomImplementation domImplementation, final DomConfiguration config, final LSParserFilter filter, final boolean createResultElement) {
		this.domImplementation = domImplementation;
		this.createResultElement = createResultElement;
		stack = new Stack<StackElement>();
		this.config = config;

		this.filter = filter;
	}

	/**
	 * Called once per startDocument. Options read elsewhere straight from config ("comments",
	 * "cdata-sections", "disallow-doctype", "minetra-insert-xmlbase", "minetra-ignore-catalog")
	 * are not cached.
	 */
	private void setConfigurationSettings() {
		namespaceDeclarations = config.getBoolean("namespace-declarations"); //$NON-NLS-1$
		namespaces = config.getBoolean("namespaces"); //$NON-NLS-1$
		psvi = config.getBoolean("minetra-psvi"); //$NON-NLS-1$
		validateOrValidateIfSchema = config.getBoolean("validate") | config.getBoolean("validate-if-schema"); //$NON-NLS-1$ //$NON-NLS-2$
		validate = config.getBoolean("validate"); //$NON-NLS-1$
		whitespaceInElementContent = config.getBoolean("element-content-whitespace"); //$NON-NLS-1$
		entities = config.getBoolean("entities"); //$NON-NLS-1$
		rawAttributes = config.getBoolean("minetra-raw-attributes"); //$NON-NLS-1$
		nodeCallback = (MinetraNodeCallbackIf)config.getParameter("minetra-node-callback"); //$NON-NLS-1$
	}

	/**
	 * XNI start document.
	 * 
	 * @param locator
	 *            Locator for error reporting
	 * @param encoding
	 *            Character encoding of the input
	 * @param augs
	 *            If <code>null</code> no schema validation has been performed
	 */
	@Override
	public void startDocument(final XMLLocator locator, final String encoding, final NamespaceContext namespaceContext, final Augmentations augs) {
		setConfigurationSettings();
		try {
			// A document supplied through setDocument is reused; only when none was set is an
			// empty one created, and its PSVI setting is only turned on when namespaces are also
			// on.
			if (document == null) {
				document = domImplementation.createDocument(null, null, null);
				if (psvi && namespaces) {
					final DomDocumentConfiguration docConfig = document.getDomConfig();
					docConfig.setParameter("minetra-psvi", Boolean.TRUE); //$NON-NLS-1$
				}
			}
			this.locator = locator;
			// The document becomes the stack's base entry, which every later stackPeek relies on.
			stackPush(document);

			if (!createResultElement) {
				document.setInputEncoding(encoding);
				document.setDocumentURI(locator.getExpandedSystemId());
			}
		} catch (final Exception e) {
			// parseError always throws, so any failure ends the parse with a MinetraXNIException.
			parseError(e.getMessage(), this.locator, e);
		}
	}

	@Override
	public void xmlDecl(final String version, final String encoding, final String standalone, final Augmentations augs) {
		if (!createResultElement) {
			document.setXmlVersion(version);
			document.setXmlEncoding(encoding);
			// Only the exact value "yes" sets standalone; null or "no" gives false.
			document.setXmlStandalone("yes".equals(standalone)); //$NON-NLS-1$
		}
	}

	@Override
	public void doctypeDecl(final String rootElement, final String publicIdentifier, final String systemIdentifier, final Augmentations augs) {
		if (createResultElement) {
			return;
		}
		// The fatal error only goes to the user's handler when one is set; this method itself goes
		// on to build the doctype.
		if (config.getBoolean("disallow-doctype")) { //$NON-NLS-1$
			final DOMErrorHandler userHandler = config.getErrorHandler();
			if (userHandler != null) {
				final MinetraDOMErrorImpl error = new MinetraDOMErrorImpl(
						DOMError.SEVERITY_FATAL_ERROR,
						"Doctype encountered while 'disallow-doctype' set", //$NON-NLS-1$
						null, null, null, new MinetraDOMLocator(stackPeek(false)));
				error.setType("doctype-not-allowed"); //$NON-NLS-1$
				userHandler.handleError(error);
			}
		}
		publicId = publicIdentifier;
		systemId = systemIdentifier;
		final DomNode parent = stackPeek(false);
		// parseError throws, so the cast below is only reached when the parent is the document.
		if (!(parent instanceof DomDocument)) {
			parseError("Document type not a child of document", locator, null); //$NON-NLS-1$
		}
		final DomDocument doc = (DomDocument) parent;
		final DomDocumentType docType = doc.createDocumentType(rootElement, publicIdentifier, systemIdentifier);
		doc.appendChildParse(docType, false);
		// The flag stays set until the next event that calls skipItems.
		setInsideDtd(true);
	}

	@Override
	public void comment(final XMLString text, final Augmentations augs) {
		if (skipItems()) {
			return;
		}
		// Read from config at each comment; when off, comments are dropped.
		if (config.getBoolean("comments")) { //$NON-NLS-1$
			final String txt = new String(text.ch, text.offset, text.length);
			try {
				// Pending text is flushed first so it lands before the comment in the parent.
				syncCurrentTextNodeText();
				final DomNode parent = stackPeek(true);
				// In result-element mode comments at document level have no place and are dropped.
				if (!createResultElement || parent.getNodeType() != Node.DOCUMENT_NODE) {
					final DomComment comment = document.createComment(txt);
					parent.appendChildParse(comment, false);
					// The filter may remove the comment again right after it was appended.
					filterNodeAcceptTest(comment);
				}
			} catch (final Exception e) {
				parseError(e.getMessage(), locator, e);
			}
		}
	}

	@Override
	public void processingInstruction(final String target, final XMLString data, final Augmentations augs) {
		if (skipItems()) {
			return;
		}
		try {
			syncCurrentTextNodeText();
			final DomNode parent = stackPeek(true);
			// only add PI to document if not in createResultElement mode
			if (createResultElement && parent.getNodeType() == Node.DOCUMENT_NODE) {
				// ignore
			} else {
				// The PI data is taken whole from the XMLString.
				final DomProcessingInstruction pi = document.createProcessingInstruction(target, data.toString());
				parent.appendChildParse(pi, false);
				filterNodeAcceptTest(pi);
			}
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void startElement(final QName element, final XMLAttributes attributes, final Augmentations augs) {
		if (augs != null) {
			// Non-null augmentations are taken as a sign that schema validation is running, which
			// changes how whitespace is judged later.
			performingSchemaValidation = true; // postpone ws removal
		}
		if (skipItems()) {
			// Nested element inside a rejected subtree: only its depth is counted.
			filterElementLevel++;
			return;
		}
		try {
			syncCurrentTextNodeText();
			// Looks past stack entries not in the tree (FILTER_SKIP elements), so attributes of
			// entity context come from the nearest attached entry.
			final StackElement parentStackElement = stackElementPeek(true);
			final DomNode parent = parentStackElement.node;

			// Validating without schema information: switch off psvi.
			if (psvi && augs == null && validate) {
				psvi = false;
				final DomDocumentConfiguration docConfig = document.getDomConfig();
				docConfig.setParameter("minetra-psvi", Boolean.FALSE); //$NON-NLS-1$
			}

			final DomElement elem = createElement(element.uri, element.rawname);

			// Inside an external entity the identifier is set on the enclosing stack entry by
			// startGeneralEntity; with "minetra-insert-xmlbase" on, elements there get an xml:base
			// attribute holding the entity's expanded system id unless they already have one.
			final XMLResourceIdentifier identifier = parentStackElement.externalEntityResource;
			if (identifier != null) {
				final String xmlBase = identifier.getExpandedSystemId();
				if (xmlBase != null && config.getBoolean("minetra-insert-xmlbase") && attributes.getIndex("xml:base") == -1) { //$NON-NLS-1$ //$NON-NLS-2$
					final DomAttr attribute = document.createAttributeInternal("http://www.w3.org/XML/1998/namespace", "xml:base", xmlBase, null, false, 0, true); //$NON-NLS-1$ //$NON-NLS-2$
					// inserted by the parser, so not specified
					elem.addNewAttrNode(attribute, true);
				}
			}

			// Attributes are added before the filter sees the element, so filter.startElement can
			// inspect them.
			addAttributes(attributes, elem);

			short acceptCode = NodeFilter.FILTER_ACCEPT;
			// The document element is never passed to filter.startElement, so it is always
			// accepted.
			if (filter != null && !(parent instanceof Document)) {
				acceptCode = filter.startElement(elem);
			}

			if (acceptCode == NodeFilter.FILTER_ACCEPT) {
				// the document element is appended in endElement
				if (!(parent instanceof Document)) {
					parent.appendChildParse(elem, false);
				}
				// Only accepted elements are reported to the error handler as new nodes.
				notifyNewNodeForErrorHandler(elem, false);
			}
			// FILTER_SKIP also lands here: the element is pushed but never appended, and as it has
			// no parent stackElementPeek(true) passes over it, so its children go to the nearest
			// attached ancestor.
			if (acceptCode != NodeFilter.FILTER_REJECT) {
				boolean elementContentOnly = false;
				if (augs != null) {
					final ElementPSVI elemPSVI = (ElementPSVI) augs.getItem(ELEMENT_PSVI);
					if (elemPSVI != null) {
						final XSTypeDefinition type = elemPSVI.getTypeDefinition();
						// An element-only complex type marks the entry so that shouldAddData drops
						// whitespace-only text directly inside it.
						if (type instanceof XSComplexTypeDefinition && ((XSComplexTypeDefinition) type).getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) {
							elementContentOnly = true;
						}
					}
				}
				stack.push(new StackElement(elem, elementContentOnly));

			} else {
				// FILTER_REJECT: the element is neither appended nor pushed, and skipItems is true
				// until its end tag.
				waitingForElementToEnd = elem;
			}

		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void emptyElement(final QName element, final XMLAttributes attributes, final Augmentations augs) {
		// An empty element is handled as a start followed by an end with the same augmentations.
		startElement(element, attributes, augs);
		endElement(element, augs);
	}

	@Override
	public void startGeneralEntity(final String name, final XMLResourceIdentifier identifier, final String encoding, final Augmentations augs) {
		// Recorded before the skip check so textDecl and the DTD handler still get the name inside
		// skipped content.
		lastGeneralEntityName = name;
		if (encoding != null && dtdHandler != null) {
			dtdHandler.setEntityInputEncoding(name, encoding);
		}

		if (skipItems()) {
			return;
		}
		// add entity to the document
		if (entities) {
			try {
				syncCurrentTextNodeText();

				final DomEntityReference er = document.createEntityReferenceWithoutContent(name);
				final DomNode parent = stackPeek(true);
				parent.appendChildParse(er, false);
				final StackElement stackElement = new StackElement(er, false);
				// Set externalEntityResource for stack, needed for xml:base
				// children.
				stackElement.externalEntityResource = identifier;
				stack.push(stackElement);
			} catch (final Exception e) {
				parseError(e.getMessage(), locator, e);
			}
		} else {
			final StackElement stackElement = stackElementPeek(true);
			// Cleared again by endGeneralEntity; it drives xml:base insertion for elements started
			// meanwhile.
			stackElement.externalEntityResource = identifier;
		}
	}

	@Override
	public void textDecl(final String version, final String encoding, final Augmentations augs) {
		final String name = lastGeneralEntityName;
		// The text declaration is stored only when it carries a version or an encoding.
		if ((version != null || encoding != null) && dtdHandler != null) {
			dtdHandler.setEntityTextDecl(name, version, encoding);
		}
	}

	@Override
	public void endGeneralEntity(final String name, final Augmentations augs) {

		if (skipItems()) {
			return;
		}

		DomEntityReference result = null;

		if (entities) {
			DomNode er;
			try {
				// The top of the stack must be the reference pushed by startGeneralEntity; any
				// open element above it is a nesting mismatch.
				er = stackPeek(false);
				if (er.getNodeType() == Node.ENTITY_REFERENCE_NODE) { // it has already been setup
					syncCurrentTextNodeText();
					result = (DomEntityReference) stackPop();
					// Pending text is flushed into the reference before it is popped and made
					// read-only, so its content can no longer change.
					result.setReadOnlyDeep(true);
					filterNodeAcceptTest(result);
				}
				else {
					parseError("mismatch begin end ParsedEntity", locator, null); //$NON-NLS-1$
				}				
			} catch (final Exception e) {
				parseError(e.getMessage(), locator, e);
			}
		}
		else { 
			final StackElement stackElement = stackElementPeek(true);
			stackElement.externalEntityResource = null;
		}
		// The DTD handler is only told of references actually built here, which needs "entities"
		// on.
		if (result != null && dtdHandler != null) {
			dtdHandler.notifyUndeterminedEntity(result);
		}
	}

	@Override
	public void characters(final XMLString text, final Augmentations augs) {
		if (skipItems()) {
			return;
		}

		try {
			appendDataToCurrentTextNode(text.ch, text.offset, text.length);
			// Real character data marks the buffer as not ignorable, even if ignorable whitespace
			// was added to it earlier.
			currentTextIsIgnorable = false;
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void ignorableWhitespace(final XMLString text, final Augmentations augs) {
		if (skipItems()) {
			return;
		}
		try {
			// add data to existing string
			if (whitespaceInElementContent) {
				appendDataToCurrentTextNode(text.ch, text.offset, text.length);
			}
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void endElement(final QName element, final Augmentations augs) {
		DomNode node = null;

		if (skipItems()) {
			// Zero depth means this is the rejected element's own end tag, so skipping stops.
			if (filterElementLevel == 0) {
				waitingForElementToEnd = null;
				return;
			}
			filterElementLevel--;
			return;
		}

		try {
			// Reports the node still on top of the stack, the element now ending, to the error
			// handler before it is popped.
			notifyEndNodeForErrorHandler();
			// Flushing before the pop makes trailing text a child of the ending element rather
			// than of its parent.
			syncCurrentTextNodeText();

			node = stackPop();
			if (node instanceof Element) {
				// The outermost element is attached only now, once its subtree is complete, or
				// kept as the result element in result-element mode.
				if (stackPeek(false) instanceof Document) {
					if (createResultElement) {
						resultElement = (DomElement) node;
					} else {
						stackPeek(false).appendChildParse(node, true);
					}
				}

				// filterNodeAcceptTest leaves the document element alone, so only inner elements
				// can be removed here.
				filterNodeAcceptTest(node);

			} else if (!(node instanceof Text)) {
				// Anything other than an element, such as an entity reference still open, means
				// start and end events do not match.
				parseError("mismatch begin end Element " + node, locator, null); //$NON-NLS-1$
			}
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}

		// Type info from the schema is set only after the element is complete, and only when PSVI
		// is enabled.
		if (augs != null && node.getNodeType() == Node.ELEMENT_NODE) {
			final ElementPSVI elemPSVI = (ElementPSVI) augs.getItem(ELEMENT_PSVI);
			if (elemPSVI != null) {
				if (psvi) {
					((DomElement) node).setTypeInfo(elemPSVI);
				}
				if (elemPSVI.getSchemaInformation() != null) {
				}
			}
		}
	}

	@Override
	public void startCDATA(final Augmentations augs) {
		if (skipItems()) {
			return;
		}

		try {
			// create a new textnode, save current one
			if (config.getBoolean("cdata-sections")) { //$NON-NLS-1$
				syncCurrentTextNodeText();
				currentTextIsCDATA = true;
			}
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void endCDATA(final Augmentations augs) {
		if (skipItems()) {
			return;
		}
		try {
			// close this (CDATA) text element.
			// make sure a new one is created when parsing
			// more text.
			if (currentTextIsCDATA) {
				syncCurrentTextNodeText();
				currentTextIsCDATA = false;
			} else {
				// An end of CDATA without a matching start counts as an error only when CDATA
				// sections are kept.
				if (config.getBoolean("cdata-sections")) { //$NON-NLS-1$
					parseError("mismatch begin end CDATA", locator, null); //$NON-NLS-1$
				}
			}

		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
	}

	@Override
	public void endDocument(final Augmentations augs) {
		try {
			// Trailing text is flushed, then the document entry at the stack base is popped.
			syncCurrentTextNodeText();
			stackPop();
		} catch (final Exception e) {
			parseError(e.getMessage(), locator, e);
		}
		// The freshly built document counts as not modified since validation.
		DomConfiguration.setModifiedAfterValidation(document, false);
	}

	@Override
	public void setDocumentSource(final XMLDocumentSource source) {
	}

	@Override
	public XMLDocumentSource getDocumentSource() {
		// No document source is kept; setDocumentSource ignores its argument.
		return null;
	}

	public void setErrorHandler(final MinetraErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setDtdHandler(final MinetraDtdHandler dtdHandler) {
		this.dtdHandler = dtdHandler;
	}

	/**
	 * Must be called before startDocument to parse into an existing document.
	 */
	public void setDocument(final DomDocument document) {
		this.document = document;
	}

	public DomDocument getDocument() {
		return document;
	}

	/**
	 * Null until the outermost element ends in result-element mode; never set otherwise.
	 */
	DomElement getResultElement() {
		return resultElement;
	}

	protected String getSystemIdentifier() {
		return systemId;
	}

	public void setPublicId(final String publicId) {
		this.publicId = publicId;
	}

	public String getPublicIdentifier() {
		// With minetra-ignore-catalog set, the public identifier is hidden and null is returned.
		if (!config.getBoolean("minetra-ignore-catalog")) { //$NON-NLS-1$
			return publicId;
		}
		return null;
	}

	public void setInsideDtd(final boolean insideDtd) {
		this.insideDtd = insideDtd;
	}

	public boolean isInsideDtd() {
		return insideDtd;
	}

	/* -------------------------------------------------------------------
	 * MinetraDocumentHandler specific methods
	 * ------------------------------------------------------------------- */

	/* ERROR Handling
	 */

	private void setupNewNodeForErrorHandler() {
		if (errorHandler != null) {
			errorHandler.notifyOfNewNode(null, true);
		}
	}

	private void notifyNewNodeForErrorHandler(final Node node, final boolean postponed) {
		if (errorHandler != null) {
			errorHandler.notifyOfNewNode(node, postponed);
		}
	}

	private void notifyEndNodeForErrorHandler() {
		// With an empty stack there is no node to report.
		if (errorHandler != null && !stack.empty()) {
			errorHandler.notifyOfNewNode(stackPeek(false), false);
		}
	}

	private boolean skipItems() {
		// Any event that checks for skipping also marks the DTD as left.
		insideDtd = false;

		return waitingForElementToEnd != null;
	}

	private DomElement createElement(String namespaceURI, String qName) {
		DomElement element;
		// With namespaces on, an empty URI becomes null; with namespaces off the parser's URI is
		// ignored.
		if (namespaces) {
			namespaceURI = checkNameSpaceURI(namespaceURI);
			element = document.createElementInternal(namespaceURI, qName, false, true);
		} else {
			element = document.createElementInternal(null, qName, false, false);
		}
		return element;
	}

	private void addAttributes(final XMLAttributes attrs, final DomElement element) {

		for (int i = 0; i < attrs.getLength(); i++) {

			final String attributeName = attrs.getQName(i);
			final boolean specified = attrs.isSpecified(i);
			final String attValue = attrs.getValue(i);
			// The raw value is only kept when the builder option is set and it
			// differs from the normalized value, otherwise it stays null.
			String rawValue = null;
			// A raw value is kept only when it differs from the normalized one; for example a
			// source value with a tab, "a<tab>b", normalizes to "a b", so the raw form is stored.
			if (rawAttributes) {
				final String nonNormalizedValue;
				if ((nonNormalizedValue = attrs.getNonNormalizedValue(i)) != null) {
					if (!nonNormalizedValue.equals(attValue)) {// saves space
						rawValue = nonNormalizedValue;
					}
				}
			}
			Attr attribute = null;

			AttributePSVI attrPSVI = null;
			if (attrs.getAugmentations(i) != null) {
				attrPSVI = (AttributePSVI) attrs.getAugmentations(i).getItem(ATTRIBUTE_PSVI);
			}
			int attrType;
			// A schema type decides the attribute type: built-in XML Schema types by name, user
			// types through getTypeProperty; a result of 15 is stored as 0.
			if (attrPSVI != null && attrPSVI.getTypeDefinition() != null) {
				final XSTypeDefinition typeDef = attrPSVI.getTypeDefinition();

				String typeName = attrPSVI.getTypeDefinition().getName();
				if (!"http://www.w3.org/2001/XMLSchema".equals(typeDef.getNamespace())) { //$NON-NLS-1$
					typeName = DomNameBaseUserNode.getTypeProperty(typeDef);
				}

				attrType = DomAttr.attributeTypeToInt(typeName);
				if (attrType == 15) {
					attrType = 0;
				}
			} else {
				// Without PSVI, xml:id gets type code 1 under namespaces whatever its declared DTD
				// type.
				if (namespaces && "xml:id".equals(attributeName)) { //$NON-NLS-1$
					attrType = 1;
				} else {
					attrType = DomAttr.attributeTypeToInt(attrs.getType(i));
				}
			}
			if (namespaces) {
				String parserURI = attrs.getURI(i);
				String attrURI;
				// Namespace declarations such as xmlns or xmlns:p that the parser gave no URI are
				// put in the xmlns namespace, so namespaceAttr recognizes them.
				if ((attributeName.equals(XMLNS_STRING) || attributeName.startsWith(XMLNS_PREFIX)) && (parserURI == null || parserURI.equals(""))) //$NON-NLS-1$
				{
					attrURI = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$
				} else {
					attrURI = parserURI;
				}

				attribute = document.createAttributeInternal(checkNameSpaceURI(attrURI), attributeName, attValue, rawValue, specified, attrType, true);
				// Namespace declarations are dropped unless "namespace-declarations" is on; other
				// attributes are always added.
				if (namespaceDeclarations || !namespaceAttr(attribute)) {
					element.addNewAttrNode(attribute, true);
				}

			} else {
				attribute = document.createAttributeInternal(null, attributeName, attValue, rawValue, specified, attrType, false);
				element.addNewAttrNode(attribute, true);
			}
			if (attrPSVI != null) {
				if (attrPSVI.getValidity() == ElementPSVI.VALIDITY_INVALID && errorHandler != null) {
					// For an invalid attribute the error info gets the node name only when there
					// is no local name, otherwise the local name and namespace.
					errorHandler.addValidationErrorInfo(new ValidationErrorInfo(attribute.getLocalName() != null ? null : attribute.getNodeName(), attribute.getLocalName(), attribute.getNamespaceURI(), true));
				}
				if (psvi) {
					((DomAttr) attribute).setTypeInfo(attrPSVI);
				}
			}
		}
	}

	public static boolean namespaceAttr(final Attr attribute) {
		// True for attributes in the xmlns namespace or with prefix xmlns, so both forms of
		// declaration match.
		return "http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()) || "xmlns".equals(attribute.getPrefix()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs the parser filter on a just parsed node and removes the node from
	 * its parent when the filter rejects it.
	 * 
	 * @param node
	 *            just parsed node
	 */
	private void filterNodeAcceptTest(final DomNode node) {

		if (filter != null) {
			boolean performFilter = true;
			// The filter should not operate on the document level element,
			// otherwise that element and everything below it will be
			// deleted from the document.
			// But for the Document itself or any other PI's it does operate.
			if (node.getParentNode() instanceof Document && node instanceof Element) {
				performFilter = false;
			}

			// When the node is not shown via whatToShow, don't filter it.
			if (!DomNodeNavigator.isShown(node, filter.getWhatToShow())) {
				performFilter = false;
			}

			if (performFilter) {
				final short acceptCode = filter.acceptNode(node);
				if (acceptCode == NodeFilter.FILTER_REJECT) {
					final DomNode parentNode = node.getParentNode();
					// A node with no parent, or inside a read-only parent such as a completed
					// entity reference, stays where it is even when rejected.
					if (parentNode != null && !parentNode.getReadOnly()) {
						parentNode.removeChild(node);
					}
				}
			}
		}
	}

	/**
	 * Helper for syncCurrentTextNodeText. Checks whether the collected
	 * character data must be added as a text node.
	 */
	private boolean shouldAddData() {
		// Validation without a running schema, or keeping element-content whitespace, keeps every
		// buffer; only otherwise is whitespace-only text examined.
		if ((validateOrValidateIfSchema && !performingSchemaValidation) || whitespaceInElementContent) {
			return true;
		}

		// any non whitespace character means the data is added
		for (int i = 0; i < currentTextLen; i++) {
			// The four XML whitespace characters are tab, line feed, carriage return and space;
			// any other char keeps the text.
			switch (currentText[i]) {
			case 0x9:
			case 0xA:
			case 0xD:
			case 0x20:
				break;
			default:
				return true;
			}
		}
		// only whitespace
		final StackElement stackElement = stackElementPeek(true);
		final DomNode parent = stackElement.node;

		// Whitespace inside an entity reference, or right after one, is kept so entity expansion
		// stays exact.
		if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
			return true;
		}

		final Node lastChild = parent.getLastChild();
		if (lastChild != null && lastChild.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
			return true;
		}
		// Under schema validation whitespace is dropped only in element-only content. Example: "
		// \n" in an element with no schema and with "element-content-whitespace" off fails every
		// check and is discarded.
		if (performingSchemaValidation && parent.getNodeType() == Node.ELEMENT_NODE && !stackElement.elementContentOnly) {
			return true;
		}
		return false;
	}

	/**
	 * Passed to the node callback, which calls setCompressed to ask for a compressed text or CDATA
	 * node.
	 */
	private static class NodeCallbackOptions implements MinetraNodeCallbackIf.Options {
		private boolean isCompressed = false;

		NodeCallbackOptions() {}
		
		@Override
		public void setCompressed() {isCompressed = true;}
		
		boolean getCompressed() {return isCompressed;}
	}
	
	public static boolean isCompressNode(MinetraNodeIf parent, short type, MinetraNodeCallbackIf nodeCallback) {
		// Without a callback, or for node types other than text and CDATA, no compression is
		// asked.
		if (nodeCallback == null)
			return false;
		if (type != org.w3c.dom.Node.TEXT_NODE &&
			type != org.w3c.dom.Node.CDATA_SECTION_NODE)
			return false;

		NodeCallbackOptions options = new NodeCallbackOptions();
		nodeCallback.apply(type, parent, options);
		return options.getCompressed(); 
	}
	
	/* Helper for creating a text node with the current data and adding it to the tree
	 * since XNI sends characters in chunks.
	 */
	private void syncCurrentTextNodeText() {
		// Text goes to the nearest attached stack entry, so text inside a FILTER_SKIP element
		// moves up to its ancestor.
		final DomNode parent = stackPeek(true);
		final boolean isCompress = isCompressNode(parent, currentTextIsCDATA?org.w3c.dom.Node.CDATA_SECTION_NODE : org.w3c.dom.Node.TEXT_NODE, nodeCallback);  
		DomText newTextNode; 
		// CDATA sections are always created, even with zero length, so an empty CDATA section in
		// the source still yields a node.
		if (currentTextIsCDATA) { // add all CData info
			if (isCompress)
				newTextNode = document.createCompressedCDATASection(currentText, currentTextLen); //currentTextLen ==0 allowed
			else 
				newTextNode = document.createCDATASection(currentText, currentTextLen); //currentTextLen ==0 allowed
		} else {
			// ignore empty nodes
			if (currentTextLen == 0 || !shouldAddData()) {
				currentTextLen = 0;
				currentTextIsIgnorable = true;
				return;
			}
					
			if (isCompress)
				newTextNode = document.createCompressedTextNode(currentText, currentTextLen);
			else			
				newTextNode = document.createTextNode(currentText, currentTextLen);

			// set the flag if only ignorable whitespace
			newTextNode.setElementContentWhitespace(currentTextIsIgnorable);
		}
		// The buffer is reset before appending, so the next chunk starts a new node.
		currentTextLen = 0;
		currentTextIsIgnorable = true;
		parent.appendChildParse(newTextNode, false);

		// Reported as postponed, like the chunks announced by setupNewNodeForErrorHandler.
		notifyNewNodeForErrorHandler(newTextNode, true);

		// filter new node
		filterNodeAcceptTest(newTextNode);
	}

	/*
	 * Helper to append a chunk of character data to the current text buffer,
	 * growing the buffer when needed.
	 */
	private void appendDataToCurrentTextNode(final char buf[], final int offset, final int length) {
		// The buffer grows to the larger of double size and the needed length. Example: capacity
		// 16, length 10, chunk 30 gives newlen 40, so capacity becomes max(32, 40) = 40; a further
		// chunk of 5 gives 45, so capacity becomes max(80, 45) = 80.
		final int newlen = currentTextLen + length;
		// if allocated 'buffer' is too small, allocate more, else use existing
		if (newlen > currentText.length) {
			final int newsize = Math.max(currentText.length * 2, newlen);

			final char newText[] = new char[newsize];
			// keep what was already read in this node.
			System.arraycopy(currentText, 0, newText, 0, currentTextLen);
			currentText = newText;
		}
		System.arraycopy(buf, offset, currentText, currentTextLen, length);
		currentTextLen = newlen;

		// Each chunk tells the error handler that a new node is pending.
		setupNewNodeForErrorHandler();
	}

	/**
	 * Always throws, so no handler code after a call to it runs. With a locator the message gets
	 * position info, for example "msg, line: 3, column number: 7".
	 */
	private void parseError(String error, final XMLLocator errorLocator, final Exception exception) {
		if (error == null) {
			error = "No error message available"; //$NON-NLS-1$
		}
		if (errorLocator != null) {
			throw new MinetraXNIException(error + ", line: " + errorLocator.getLineNumber() //$NON-NLS-1$
					+ ", column number: " + errorLocator.getColumnNumber(), exception); //$NON-NLS-1$
		}
		throw new MinetraXNIException(error, exception);
	}

	/**
	 * An empty namespace URI is turned into null; other values, null included, pass through.
	 */
	private String checkNameSpaceURI(String nsURI) {

		if (nsURI != null) {
			if (nsURI.equals("")) { //$NON-NLS-1$
				nsURI = null;
			}
		}

		return nsURI;
	}

	/**
	 * With onlyInTree, walks down from the top and returns the first entry whose node is attached,
	 * is the document, or is the still-detached outermost element directly above the document;
	 * FILTER_SKIP elements are passed over. Without it, the plain top is returned. Both throw
	 * EmptyStackException when nothing is found.
	 */
	private StackElement stackElementPeek(final boolean onlyInTree) {
		if (onlyInTree) {
			for (int pos = stack.size() - 1; pos >= 0; pos--) {

				final StackElement elem = stack.elementAt(pos);
				final DomNode node = elem.node;
				if (node.getParentNode() != null || node.getNodeType() == Node.DOCUMENT_NODE) {
					return elem;
				}
				if (node.getParentNode() == null && pos > 0 && ((stack.elementAt(pos - 1).node) instanceof Document)) { // node.getParent()==null
					return elem;
				}
			}
			throw new EmptyStackException();
		}
		return stack.peek();
	}

	private DomNode stackPeek(final boolean onlyInTree) {
		final StackElement stackElement = stackElementPeek(onlyInTree);
		return stackElement.node;
	}

	private void stackPush(final DomNode node) {
		stack.push(new StackElement(node, false));
	}

	/**
	 * Pops the top entry; an empty stack throws EmptyStackException, which the handlers turn into
	 * a parse error.
	 */
	private DomNode stackPop() {
		return stack.pop().node;
	}

	/**
	 * One open node on the stack; node and content flag are fixed, while the external entity
	 * identifier is set and cleared by the entity handlers.
	 */
	private static final class StackElement {

		private final DomNode node;
		private final boolean elementContentOnly;
		private XMLResourceIdentifier externalEntityResource;

		private StackElement(final DomNode n, final boolean eco) {
			node = n;
			elementContentOnly = eco;
		}
	}
}
