/*
 * Walks a DOM document and replays it as XNI events into a Xerces XMLSchemaValidator, so the tree
 * is checked against its schema. configure must run before validate: it builds the validation
 * configuration, wraps the caller's error handler so that any error or fatal error raises the flag
 * read by hasErrors, and resets the validator. validate sends startDocument, then a depth-first
 * walk of elements, text and CDATA, then endDocument. Namespace bindings live in a context that is
 * pushed and popped per element. AttributeAdapter exposes each element's attributes to the
 * validator by index, and the tracking error handler is pointed at the node being processed so
 * that reports can name it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DocumentSettings;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeFactory;
import com.minetra.dom.DomElement;
import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.impl.RevalidationHandler;
import org.apache.xerces.impl.xs.XMLSchemaValidator;
import org.apache.xerces.util.AugmentationsImpl;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLSymbols;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLComponent;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class that takes a DOM object and validates it against the corresponding grammar.
 */
public class SchemaValidator
{

   /**
    * Set by ErrorHandlerWrapper for any non-warning report and cleared only in reset, so it
    * accumulates across validate calls until configure runs again.
    */
   private boolean	errorFlag;
   /**
    * Makes a second startDocument a no-op. The finally block in validate clears it, so the next
    * validate starts a fresh document.
    */
   private boolean	documentStarted;
   protected DomDocument document;
   protected final AttributeAdapter attributes = new AttributeAdapter();
   protected final QName fQName = new QName();
   protected RevalidationHandler fValidationHandler;
   private final SymbolTable fSymbolTable = new SymbolTable();
   protected DOMErrorHandler fErrorHandler;
   protected int fNamespaceCounter = 1;
   protected final NamespaceSupport namespaceContext = new NamespaceSupport();
   /**
    * One shared DOMError instance, refilled by reportError on every report; a handler that keeps
    * it will see it overwritten by the next report.
    */
   protected final DOMErrorImpl errorInfo = new DOMErrorImpl();
   protected final DOMLocator errorLocator = new DomLocatorImpl(null);
   /**
    * Receives the validator's reports and is told the current element, attribute or text node
    * before each validator call, so an error can be tied to that node.
    */
   private NodeTrackingErrorHandler schemaErrorHandler;
   final XMLString textBuffer = new XMLString(new char[16], 0, 0);

	/**
	 * Sits between the validator and the caller's handler. It records whether anything worse than
	 * a warning was reported, then forwards the report.
	 */
	private final class ErrorHandlerWrapper implements DOMErrorHandler {
		private DOMErrorHandler userErrorHandler;

		private ErrorHandlerWrapper(DOMErrorHandler userErrorHandler) {
			this.userErrorHandler = userErrorHandler;
		}

		@Override
		public boolean handleError(DOMError error) {
			if (error.getSeverity() != DOMError.SEVERITY_WARNING)
				errorFlag = true;
			if (userErrorHandler != null)
				return userErrorHandler.handleError(error);
			// With no user handler, true tells the caller to keep going, so validation runs to the
			// end and only hasErrors shows the failures.
			return true;
		}

		private boolean hasUserHandler() {
			return userErrorHandler != null;
		}
	}

	public SchemaValidator()
	    {
	    }

   /**
    * Returns true if the validation process ended with errors.
    * 
    * @return true if errors or fatal errors were reported
    */
	public boolean hasErrors() {
		return errorFlag;
	}

	/**
	 * Sets up the validator by initializing the required parts of the validation engine.
	 * 
	 * @param config Document settings describing the document which is to be
	 *                     validated
	 */
	public void configure(DocumentSettings config) {
		// The symbol table is shared with the configuration, so names interned here are the same
		// instances the validator sees.
		ValidationConfiguration fConfiguration = new ValidationConfiguration(config, fSymbolTable);
		fErrorHandler = new ErrorHandlerWrapper(config.getErrorHandler());
		fConfiguration.setEntityResolver(new SchemaEntityResolver(fErrorHandler, config));
		// The tracking handler wraps the same wrapper given to the entity resolver, so both
		// resolver and schema errors set errorFlag.
		fConfiguration.setErrorHandler(schemaErrorHandler = new NodeTrackingErrorHandler(fErrorHandler));
		fConfiguration.reset();
		
		String locations = config.getSchemaLocation();
		// For example, "a.xsd" has no space and is taken as a no-namespace location. "urn:a a.xsd"
		// is taken as namespace and location pairs.
		if (locations != null) {
			// differentiate between namespace-less schemas and with-namespace schemas
			if (locations.indexOf(' ') == -1)
				fConfiguration.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                           locations);
			else
			fConfiguration.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
		                      locations);
		}
		fConfiguration.setFeature("http://xml.org/sax/features/validation", true);
		fConfiguration.setFeature("http://apache.org/xml/features/validation/schema", true);
		fConfiguration.setFeature("http://apache.org/xml/features/validation/schema/augment-psvi", true);
		// The grammar pool comes from the same catalog the entity resolver consults, so schemas it
		// loads can be found there.
		fConfiguration.setProperty("http://apache.org/xml/properties/internal/grammar-pool", config.getCatalog().getGrammarPool());

		setValidationHandler(new XMLSchemaValidator());

		// Runs after setValidationHandler so the new XMLSchemaValidator is reset with the finished
		// configuration.
		reset(fConfiguration);
	}

	protected void reset(XMLComponentManager fConfiguration) {

		errorFlag = false;
		documentStarted = false;

		// initialize namespace context
		namespaceContext.reset();
		// Binds the empty prefix to the empty URI, so unprefixed names start in no namespace until
		// an xmlns attribute rebinds them.
		namespaceContext.declarePrefix(XMLSymbols.EMPTY_STRING, XMLSymbols.EMPTY_STRING);
		fNamespaceCounter = 1;
		// reset components
		
		if (fValidationHandler != null)
			((XMLComponent) fValidationHandler).reset(fConfiguration);

	}

	protected void setValidationHandler(RevalidationHandler handler) {
		fValidationHandler = handler;
	}

	private void startDocument(DomDocument doc) {
		if (documentStarted)
			return;
		documentStarted = true;
		if (fSymbolTable == null)
			return;
		document = doc;
		if (fValidationHandler != null)
			fValidationHandler.startDocument(null, document.getEncoding(), namespaceContext, null);
	}

   /**
    * Validates the given DOM against the grammar associated with it. After this method 
    * finishes, the errorFlag is set if there are any validation errors.
    */
	public void validate(DomDocument doc) {
		startDocument(doc);
		try {
			// Iterates the field set by startDocument rather than doc; while a document is still
			// marked started, a later call walks that earlier document.
			Iterator<? extends DomNode> n = document.getChildren();
			while (n.hasNext()) {
				validateNode(n.next());
			}
			if (fValidationHandler != null) {
				fValidationHandler.endDocument(null);
			}
		} catch (RuntimeException rte) {
			// A runtime failure inside the walk becomes a fatal DOMError passed through the
			// wrapper, which sets errorFlag and lets the caller's handler decide. endDocument is
			// skipped in that case.
			reportError("Runtime exception: " + rte.getMessage(), DOMError.SEVERITY_FATAL_ERROR, null, rte);
			if (fErrorHandler != null)
				fErrorHandler.handleError(errorInfo);
		} finally {
			documentStarted = false;
		}
	}

	private void validateNode(Node n) {
		int nodeType = n.getNodeType();
		switch (nodeType) {
		case Node.ELEMENT_NODE: {
			// Pushed before the element's own declarations and popped after its children, so
			// bindings declared on an element reach only its subtree.
			namespaceContext.pushContext();
			DomElement el = (DomElement) n;
			registerNamespaces(el);
			if (fValidationHandler != null) {
				// The adapter is re-pointed at each element just before startElement, since one
				// instance serves every element.
				attributes.initialize(new ElementAttributes(el), document, el);
					updateQName(el, fQName);
					schemaErrorHandler.setCurrentNode(n); // Need to be able to
															// supply current node
															// while in startElement
					fValidationHandler.startElement(fQName, attributes, null);
					schemaErrorHandler.setCurrentNode(n);
			}

			Iterator<? extends DomNode> children = el.getChildren();
			while (children.hasNext()) {
				Node child = children.next();
				if (child != null) {
					validateNode(child);
				}
			}
			if (fValidationHandler != null) {
				updateQName(el, fQName);
				schemaErrorHandler.setCurrentNode(n); // supply current node while in
														// endElement
				fValidationHandler.endElement(fQName, null);
			}
			namespaceContext.popContext();
			break;
		}
		case Node.CDATA_SECTION_NODE: {
			if (fValidationHandler != null) {
				schemaErrorHandler.setCurrentNode(n); // supply current node while
														// reporting character data
				fValidationHandler.startCDATA(null);
				// Node types other than element, text and CDATA, such as comments and processing
				// instructions, fall through the switch and are not reported to the validator.
				fValidationHandler.characterData(n.getNodeValue(), null);
				fValidationHandler.endCDATA(null);
			}
			break;
		}
		case Node.TEXT_NODE: {
			if (fValidationHandler != null) {
				schemaErrorHandler.setCurrentNode(n); // supply current node while
														// reporting character data
				fValidationHandler.characterData(n.getNodeValue(), null);
			}
			break;
		}

		} // end switch(nodeType)
	}

	/**
	 * Declares the element's own prefix and URI, then every namespaced attribute. For xmlns
	 * attributes, the attribute value is the URI and the local name is the prefix.
	 */
	private void registerNamespaces(DomElement elt) {
		if (elt.getNamespaceURI() != null) {
			declareNamespace(elt.getPrefix(), elt.getNamespaceURI());
		}

		if (elt.hasAttributes()) {
			DomNodeFactory attributes = elt.getAttributeList();
			for (int i = 0; i < attributes.getLength(); i++) {
				DomAttr attr = attributes.getNodeAt(i);
				String uri = attr.getNamespaceURI();
				String prefix = attr.getPrefix();
				if ((uri != null)
				        && uri.equals(NamespaceSupport.XMLNS_URI)) {
					uri = attr.getNodeValue();
					// For example, xmlns="urn:d" binds the default prefix to urn:d, while
					// xmlns:a="urn:x" binds prefix a to urn:x.
					if ("xmlns".equals(attr.getNodeName()))
						prefix = null;
					else
						prefix = attributes.getNodeAt(i).getLocalName();
				}
				if (uri != null)
					declareNamespace(prefix, uri);
			}
		}
	}

	private void declareNamespace(String prefix, String namespaceURI) {
		if (prefix == null)
			prefix = XMLSymbols.EMPTY_STRING;
		// A prefix already bound to the same URI in the current context is not declared again.
		if (!namespaceURI.equals(namespaceContext.getURI(prefix))) {
			// Both strings go through the symbol table, matching how the QName fields are filled
			// in updateQName.
			prefix = fSymbolTable.addSymbol(prefix);
			namespaceURI = fSymbolTable.addSymbol(namespaceURI);

			namespaceContext.declarePrefix(prefix, namespaceURI);
		}
	}

	private DOMError reportError(String message, short severity, Node n, Exception fRelatedException) {
		errorInfo.reset();
		errorInfo.setMessage(message);
		errorInfo.setSeverity(severity);
		errorInfo.setLocation(errorLocator);
		errorInfo.setLocationNode(n);
		errorInfo.setRelatedException(fRelatedException);
		return errorInfo;

	}

	protected final void updateQName(Node node, QName qname) {
		String prefix = node.getPrefix();
		String namespace = node.getNamespaceURI();
		String localName = node.getLocalName();

		if (localName == null && (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == Node.ELEMENT_NODE)) {
			String message = "Node with name " + node.getNodeName()
			        + " is a DOM Level 1 node which cannot be validated, use create...NS(null,...) instead";
			// The cast relies on configure always wrapping the handler in ErrorHandlerWrapper.
			// Without a user handler a DOM Level 1 node aborts with MinetraException 2. With one, it
			// is reported as fatal and processing continues with a null localpart.
			if (!(fErrorHandler != null && ((ErrorHandlerWrapper) fErrorHandler).hasUserHandler())) {
				throw new MinetraException(2, message);
			} else {
				reportError(message, DOMError.SEVERITY_FATAL_ERROR, null, null);
				fErrorHandler.handleError(errorInfo);
			}
		}

		// For example, element x:item in urn:a gives prefix x, localpart item, rawname x:item and
		// uri urn:a. An empty prefix is stored as null.
		qname.prefix = prefix != null && prefix.length() != 0 ? fSymbolTable.addSymbol(prefix) : null;
		qname.localpart = localName != null ? fSymbolTable.addSymbol(localName) : null;
		qname.rawname = fSymbolTable.addSymbol(node.getNodeName());
		qname.uri = namespace != null ? fSymbolTable.addSymbol(namespace) : null;
	}

	/**
	 * Turns an index into the attribute's namespace and local name, then goes through
	 * setCurrentAttributeNS, so errors raised while the validator reads that attribute point at
	 * it.
	 */
	private void setCurrentAttributeAt(NamedNodeMap attributes, int index) {
		if (attributes != null) {
			Attr attr = (Attr) attributes.item(index);
			if (attr != null)
				setCurrentAttributeNS(attributes, attr.getNamespaceURI(), attr.getLocalName());
		}
	}

   /**
    * Makes the named attribute the current node of the schema error handler.
    */
	private void setCurrentAttributeNS(NamedNodeMap attributes, String nsUri, String localName) {
		if (attributes != null && localName != null) {
			Attr attr = (Attr) attributes.getNamedItemNS(nsUri, localName);
			// Only DomAttr instances become the current node.
			if (attr instanceof DomAttr)
				schemaErrorHandler.setCurrentNode(attr);
		}
	}

	/**
	 * Read-only XMLAttributes view of one element's attributes, reached by index only. Name-based
	 * lookups return -1 or null, and most setters do nothing.
	 */
	protected final class AttributeAdapter implements XMLAttributes {

		// since Element does not have access to a real Attributes object, we let
		// this one keep them around "for when needed".
		protected DomNodeFactory attributeList;

		protected DomDocument document;
		protected DomElement element;
		/**
		 * One Augmentations object per attribute, kept in the same index order as attributeList,
		 * because the validator reads and writes them by attribute index.
		 */
		protected final Vector<Augmentations> fAugmentations = new Vector<Augmentations>(5);

		// the constructor
		public AttributeAdapter() {
			// no attributes at construction time
		}

		// set the source element and document
		public void initialize(ElementAttributes attributes, DomDocument doc, DomElement elt) {
			document = doc;
			attributeList = attributes;
			element = elt;
			// Each attribute gets a fresh augmentation, so nothing stored for one element carries
			// over to the next.
			if (attributes != null) {// cache number of augs
				int length = attributes.getLength();
				fAugmentations.setSize(length);
				for (int i = 0; i < length; i++)
					fAugmentations.setElementAt(new AugmentationsImpl(), i);
			} else
				fAugmentations.setSize(0);

		}

		// adapter methods defined by XMLAttributes
		public int addAttribute(QName name, String type, String value) {
			// Used when the validator adds an attribute. If one with this namespace and local part
			// is already in the list, its index is returned and its value is left unchanged.
			DomAttr fAttr = attributeList.createElementNS(name.uri, name.localpart);
			int attrIndex = fAttr == null ? -1 : ((ElementAttributes) attributeList).indexOf(fAttr);
			if (attrIndex < 0) {
				fAttr = document.createAttributeNS(name.uri, name.localpart);
				fAttr.setValue(value);
				attributeList.adoptNode(fAttr);
				attrIndex = ((ElementAttributes) attributeList).indexOf(fAttr);
				// Inserted at the new attribute's index so the augmentations stay aligned with the
				// attribute list.
				fAugmentations.insertElementAt(new AugmentationsImpl(), attrIndex);
				// Marked not specified, so the added attribute is distinguished from ones present
				// in the source document.
				fAttr.setSpecified(false);
			}
			return attrIndex;
		}

		public void removeAllAttributes() {
			// not supported
		}

		public void removeAttributeAt(int attrIndex) {
			// not supported
		}

		@Override
		public int getLength() {
			return (attributeList != null) ? attributeList.getLength() : 0;
		}

		@Override
		public int getIndex(String qname) {
			// we have no name to lookup ...
			return -1;
		}

		public int getIndex(String uri, String localPart) {
			// we have no name to lookup ...
			return -1;
		}

		public void setName(int attrIndex, QName attrName) {
			// not supported
		}

		@Override
		public void getName(int attrIndex, QName attrName) {
			// Points the error handler at the attribute before filling the QName, so a DOM Level 1
			// attribute reported by updateQName is tied to it.
			if (attributeList != null) {
				setCurrentAttributeAt(attributeList, attrIndex);
				updateQName(attributeList.getNodeAt(attrIndex), attrName);
			}
		}

		public String getPrefix(int index) {
			// no name to lookup ...
			return null;
		}

		@Override
		public String getURI(int index) {
			// no name to lookup ...
			return null;
		}

		public String getLocalName(int index) {
			// no name to lookup ...
			return null;
		}

		@Override
		public String getQName(int index) {
			// no name to lookup ...
			return null;
		}

		public void setType(int attrIndex, String attrType) {
			// not supported
		}

		@Override
		public String getType(int index) {
			// Every attribute is reported as CDATA, whatever type a schema might give it.
			return "CDATA";
		}

		public String getType(String qName) {
			return "CDATA";
		}

		public String getType(String uri, String localName) {
			return "CDATA";
		}

		public void setValue(int attrIndex, String attrValue) {
			// not needed ...
		}

		@Override
		public String getValue(int index) {
			// Also makes this attribute the error handler's current node. With no attribute list,
			// the result is an empty string.
			setCurrentAttributeAt(attributeList, index);
			return (attributeList != null) ? attributeList.getNodeAt(index).getNodeValue() : "";
		}

		public String getValue(String qName) {
			// no name to lookup ...
			return null;
		}

		public String getValue(String uri, String localName) {
			if (attributeList != null) {
				setCurrentAttributeNS(attributeList, uri, localName);
				Node node = attributeList.createElementNS(uri, localName);
				return (node != null) ? node.getNodeValue() : null;
			}
			return null;
		}

		public void setNonNormalizedValue(int attrIndex, String attrValue) {
			if (attributeList != null) {
				DomAttr fAttr = attributeList.getNodeAt(attrIndex);
				// The specified flag is read before setValue and restored after, so a changed
				// value keeps the attribute's original specified state.
				boolean specified = fAttr.getSpecified();
				fAttr.setValue(attrValue);
				fAttr.setSpecified(specified);
			}
		}

		@Override
		public String getNonNormalizedValue(int attrIndex) {
			return null;
		}

		public void setSpecified(int attrIndex, boolean specified) {
			DomAttr fAttr = attributeList.getNodeAt(attrIndex);
			fAttr.setSpecified(specified);
		}

		@Override
		public boolean isSpecified(int attrIndex) {
			return ((Attr) attributeList.getNodeAt(attrIndex)).getSpecified();
		}

		@Override
		public Augmentations getAugmentations(int attributeIndex) {
			// Indexes beyond the size set in initialize or grown by addAttribute throw
			// ArrayIndexOutOfBoundsException from Vector.
			return fAugmentations.elementAt(attributeIndex);
		}

		public Augmentations getAugmentations(String uri, String localName) {
			return null;
		}

		public Augmentations getAugmentations(String qName) {
			return null;
		}

		public void setAugmentations(int attrIndex, Augmentations augs) {		
			fAugmentations.setElementAt(augs, attrIndex);		
		}
	} // internal class AttributeAdapter

} // class SchemaValidator
