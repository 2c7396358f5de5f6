/*
 * Validates a DomDocument against XML Schema by replaying its tree as XNI events into a Xerces
 * XMLSchemaValidator. init must run first: it builds the configuration, error handlers, schema
 * location, features and grammar pool, then resets the validator. validateDocumentNode starts the
 * document, walks the tree depth first, and scopes a namespace context to each element. Attributes
 * reach the validator through XMLAttributesProxy, which lets it read values, add default
 * attributes and store augmentations. Before each event the error wrapper is pointed at the
 * current node. Any error that is not a warning sets a flag that callers read through
 * validationErrorsEncountered.
 */
package com.minetra.dom.xs;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomAttrMap;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentConfiguration;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.loadsave.MinetraDOMErrorImpl;
import com.minetra.dom.loadsave.MinetraDOMLocator;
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

public class MinetraDOMValidator {

	/**
	 * Set by ValidationErrorHandler for any error or fatal error. Cleared only by reset.
	 */
	private boolean validationErrorsEncountered;
    /** Flag indicating if startDocument has already been called */
    private boolean startDocumentCalled;   
    /**
     * The document captured by the first startDocument since the last reset. The tree walk reads
     * it.
     */
    protected DomDocument fDocument;
    
    // temparory objects
    protected final XMLAttributesProxy fAttrProxy = new XMLAttributesProxy();
    /**
     * Reused for every element's start and end events, so it is refilled before each call.
     */
    protected final QName fQName = new QName();
    
    /** Validation handler. */
    protected RevalidationHandler fValidationHandler;

    /** Symbol table. */
    private final SymbolTable fSymbolTable = new SymbolTable();
    
    /**
     * Set in init to a ValidationErrorHandler. updateQName casts it back to that type.
     */
    protected DOMErrorHandler fErrorHandler;
    
    /** Namespace binder. */
    protected int fNamespaceCounter = 1;
    /**
     * Records the prefix bindings in scope. The validator receives it in startDocument.
     */
    protected final NamespaceSupport fNamespaceContext = new NamespaceSupport();
    
    /** DOM error, locator. */
    protected final MinetraDOMErrorImpl fDOMError = new MinetraDOMErrorImpl();
    /**
     * Created with a null argument and attached to every error that modifyDOMError builds.
     */
    protected final DOMLocator fLocator = new MinetraDOMLocator(null);


	/**
	 * Told the current node before each validator call, so errors it forwards can refer to that
	 * node.
	 */
	private MinetraDOMErrorHandlerWrapper fErrorHandlerWrapper;
    
	public boolean validationErrorsEncountered(){
		return validationErrorsEncountered;
	}

    /**
     * Sits between the validator and the user's handler, so non-warnings are counted even when no
     * user handler is set.
     */
    private final class ValidationErrorHandler implements DOMErrorHandler {
    	private DOMErrorHandler userErrorHandler;
    	
		private ValidationErrorHandler(DOMErrorHandler userErrorHandler) {
			this.userErrorHandler = userErrorHandler;
		}

		/**
		 * With no user handler this returns true, which lets validation carry on.
		 */
		public boolean handleError(DOMError error) {
			if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
				validationErrorsEncountered = true; 
			}
			if (userErrorHandler != null) {
				return(userErrorHandler.handleError(error));
			}
			return(true);
		}
		
		private boolean hasUserErrorHandler() {
			return(userErrorHandler != null); 
		}
    }

    /**
     * The schema location, features and grammar pool are set after fConfiguration.reset(), so the
     * reset at the end hands the finished configuration to the validator.
     */
    public void init(DomDocumentConfiguration config) {
        MinetraDOMValidationConfiguration fConfiguration = new MinetraDOMValidationConfiguration(config, fSymbolTable);
        fErrorHandler = new ValidationErrorHandler(config.getErrorHandler());
        fConfiguration.setEntityResolver(new MinetraXSEntityResolver(fErrorHandler, config));
        fErrorHandlerWrapper = new MinetraDOMErrorHandlerWrapper(fErrorHandler);
    	fConfiguration.setErrorHandler(fErrorHandlerWrapper);
        fConfiguration.reset();
        String schemaLocation = config.getSchemaLocation();
        if (schemaLocation != null) {
	        // A value without spaces is taken as a no-namespace schema location, e.g. "a.xsd".
	        // With spaces it goes to the namespace/location pair property, e.g. "urn:x a.xsd".
	        if (schemaLocation.indexOf(' ')==-1) {
				fConfiguration.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaLocation);
	        }
	        else {
	        	fConfiguration.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",  schemaLocation);
	        }
        }
		fConfiguration.setFeature("http://xml.org/sax/features/validation", true);
		fConfiguration.setFeature("http://apache.org/xml/features/validation/schema", true);
		fConfiguration.setFeature("http://apache.org/xml/features/validation/schema/augment-psvi", true);
		// The grammar pool comes from the configuration's catalog, so schemas already loaded there
		// can be reused.
		fConfiguration.setProperty("http://apache.org/xml/properties/internal/grammar-pool", config.getCatalog().getGrammarPoolInternal());
        setValidationHandler(new XMLSchemaValidator());
        reset(fConfiguration);

    } // init(DomDocumentConfiguration)

    /**
     * Clears the error and start flags, so one validator can be used again for another document.
     */
    protected void reset(XMLComponentManager componentManager)  {
        // reset error flag
        validationErrorsEncountered = false;
        startDocumentCalled = false;

        // reset namespace context
        fNamespaceContext.reset();
        // Binds the empty prefix to the empty namespace, giving the default namespace a base
        // binding.
        fNamespaceContext.declarePrefix(XMLSymbols.EMPTY_STRING, XMLSymbols.EMPTY_STRING);
        fNamespaceCounter = 1;
        
        // set state for the XML validator
        if (fValidationHandler != null ) {
        	((XMLComponent)fValidationHandler).reset( componentManager );
        }
    }

    // Sets validation handler.
    protected void setValidationHandler( RevalidationHandler validator ) {
        fValidationHandler = validator;
    }
    
    /**
     * The flag is set first, so only the first call records the document and starts it. Later
     * calls, until the next reset, keep that first document.
     */
    private void startDocument(DomDocument domDocument) {
        // startDocumentCalled is set before the checks, so an early return still counts as
        // started.
        if (!startDocumentCalled) {
            startDocumentCalled = true;
            if ( fSymbolTable == null ) {
            	return;
            }
            fDocument = domDocument; 
            if (fValidationHandler != null) {
	            fValidationHandler.startDocument(null, fDocument.getEncoding(), fNamespaceContext, null);
            }
        }
    }
    
	/**
	 * Validates a whole document.
	 * 
	 * @param domDocument document to validate
	 */
    public void validateDocumentNode(DomDocument domDocument)  {
    	startDocument(domDocument);
    	try {
    		// Only node types handled by validateOtherNode produce events, so top-level nodes of
    		// other types are passed over.
    		Iterator<? extends DomNode> kids = fDocument.getChildren();
    		while (kids.hasNext()) {
    			validateOtherNode(kids.next());
    		}

 			// endDocument is reached only when the walk did not throw.
 			if (fValidationHandler != null) {
		    	fValidationHandler.endDocument(null);
 			}
		} 
    	catch (RuntimeException re) {
    		modifyDOMError( "Runtime exception: "+re.getMessage(), DOMError.SEVERITY_FATAL_ERROR, null, re );
			if (fErrorHandler != null) {
				fErrorHandler.handleError( fDOMError );
			}
		}
	}

    /** 
     * Recursively validates each node in the tree. 
     *  
     * @param node  Node to validate. 
     */ 
    private void validateOtherNode(Node node) { 
        // Node types without a case here, such as comments, send no events, and their subtrees are
        // not visited.
        int type = node.getNodeType(); 
        switch (type) { 
        case Node.ELEMENT_NODE: { 
			// The context is pushed before this element's declarations are recorded and popped
			// after endElement, so the bindings apply only to this element and its descendants.
			fNamespaceContext.pushContext();
            DomElement elem = (DomElement)node;

            processNamespaceInfo( elem );
            
            if (fValidationHandler != null) {
		        // A new wrapper for each element takes a fresh snapshot, so default attributes the
		        // validator adds are appended to this element's own list.
		        fAttrProxy.setAttributes(new AttributesWrapper(elem), fDocument, elem);
            	updateQName(elem,fQName);
            	fErrorHandlerWrapper.setCurrentNode(node);
				fValidationHandler.startElement(fQName, fAttrProxy, null);
            	// Attribute lookups during startElement point the wrapper at attribute nodes, so
            	// it is set back to the element afterwards.
            	fErrorHandlerWrapper.setCurrentNode(node);
			}

            // recursively validate children
            Iterator<? extends DomNode> kids = elem.getChildren();
            while (kids.hasNext()) { 
            	Node kid = kids.next();
            	// Null children are skipped rather than passed to the switch.
            	if (kid != null) { 
            		validateOtherNode(kid); 
            	}
            }

			// The QName is rebuilt because the child elements reused the same object.
			if (fValidationHandler != null) {
				updateQName(elem,fQName);
            	fErrorHandlerWrapper.setCurrentNode(node);
				fValidationHandler.endElement(fQName, null);
			}
			
			fNamespaceContext.popContext();
            break; 
        } 
        case Node.TEXT_NODE: { 
            if (fValidationHandler != null) {
            	fErrorHandlerWrapper.setCurrentNode(node);
				fValidationHandler.characterData(node.getNodeValue(), null);
            }
            break; 
        } 
        case Node.CDATA_SECTION_NODE: { 
            if (fValidationHandler != null) {
            	fErrorHandlerWrapper.setCurrentNode(node);
				// The CDATA content goes through characterData, wrapped in start and end markers
				// so the validator knows the text came from a CDATA section.
				fValidationHandler.startCDATA(null);
				fValidationHandler.characterData(node.getNodeValue(), null);
				fValidationHandler.endCDATA(null);
			}
            break; 
        } 
        } // switch 
    } 


	/**
	 * Declares the element's own prefix binding, then one for each namespaced attribute, before
	 * startElement runs.
	 */
	private void processNamespaceInfo(DomElement elt) {
		String uri = elt.getNamespaceURI();
		String prefix = elt.getPrefix();
		if(uri != null) {
			processNameSpace(prefix,uri);
		}

		if(elt.hasAttributes()) {
			DomAttrMap attributes = elt.getAttributes();
			int length = attributes.getLength();
			for(int i=0; i<length; i++) {
				DomAttr attr = attributes.item(i);
				uri = attr.getNamespaceURI();
				prefix = attr.getPrefix();
				// For a declaration attribute, the namespace is its value. "xmlns" binds the
				// default prefix, and xmlns:p="urn:a" binds "p" to "urn:a". Other namespaced
				// attributes declare their own prefix and namespace.
				if(uri != null && uri.equals(NamespaceSupport.XMLNS_URI)) {
					uri = attr.getNodeValue();
					if("xmlns".equals(attr.getNodeName())) {
						prefix = null;
					}
					else {
						prefix = attributes.item(i).getLocalName();
					}
				}
				if(uri != null) {
					processNameSpace(prefix,uri);
				}
			}
		}


	} // processNamespaceInfo(DomElement)
	/**
	 * A null prefix stands for the default namespace. A declaration is made only when the URI
	 * differs from the current binding, so repeated declarations are not re-added.
	 */
	private void processNameSpace(String prefix, String uri) {
		if(prefix == null)
			prefix = XMLSymbols.EMPTY_STRING;
		String defaultURI = fNamespaceContext.getURI(prefix);
		if (!uri.equals(defaultURI)) {
			// Prefix and URI are replaced by the symbol table's instances, as Xerces expects of
			// symbols in its namespace context.
			prefix = fSymbolTable.addSymbol(prefix);
			uri = fSymbolTable.addSymbol(uri);
			fNamespaceContext.declarePrefix(prefix, uri);
		}
	}
	
    /**
     * Refills the one shared fDOMError object each time, so a handler must not keep it past its
     * own call.
     */
    private DOMError modifyDOMError( String message, short type, Node relatedNode, Exception relatedException ) {
        fDOMError.reset();
    	fDOMError.setMessage( message );
    	fDOMError.setSeverity( type );
    	fDOMError.setLocation( fLocator );
    	fDOMError.setLocationNode( relatedNode );
       	fDOMError.setRelatedException( relatedException );
        return fDOMError;
    }
    
	/**
	 * Fills an existing QName with the given nodes info
	 */
	protected final void updateQName(Node node, QName qname) {

		// Fills the caller's QName in place. Every name is taken from the symbol table.
		String prefix  = node.getPrefix();
		String uri     = node.getNamespaceURI();
		String localpart = node.getLocalName();

		// A node made without namespace support has no local name. It is reported as a fatal error
		// when a user handler is set, and otherwise thrown.
		if (localpart == null && 
			(node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == Node.ELEMENT_NODE)) {

			String msg = "Node with name " + node.getNodeName() + " is a DOM Level 1 node which cannot be validated, " + "use create...NS(null,...) instead";
			if (fErrorHandler != null && ((ValidationErrorHandler)fErrorHandler).hasUserErrorHandler()) {
				modifyDOMError( msg, DOMError.SEVERITY_FATAL_ERROR, null, null );
				fErrorHandler.handleError( fDOMError );
			} 
			else {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, msg);
			}
		}

		// An empty prefix is stored as null, the same as having no prefix.
		qname.prefix     = (prefix != null && prefix.length() != 0) ? fSymbolTable.addSymbol(prefix) : null;
		qname.localpart  = localpart != null ? fSymbolTable.addSymbol(localpart) : null;
		qname.rawname    = fSymbolTable.addSymbol(node.getNodeName());
		qname.uri        = uri != null ? fSymbolTable.addSymbol(uri) : null;
	} // updateQName(Node,QName)
	
	/**
	 * Turns an index into a namespace and local-name lookup. Null attribute maps and null items
	 * are ignored.
	 */
	private void updateErrorHandler(NamedNodeMap attributes, int index) {
		if (attributes != null) {
			Attr attr = (Attr)attributes.item(index);
			if (attr != null) {
				this.updateErrorHandler(attributes, attr.getNamespaceURI(), attr.getLocalName());
			}
		}
	} 
	
	/**
	 * Points the error wrapper at the matched attribute, so errors raised while reading it refer
	 * to that attribute. Lookups without a local name do nothing.
	 */
	private void updateErrorHandler(NamedNodeMap attributes, String nsUri, String localName) {
			
		if ((attributes != null) && (localName != null)) {

			Attr attr = (Attr) attributes.getNamedItemNS(nsUri,localName);

            if (attr instanceof DomAttr) {
            	fErrorHandlerWrapper.setCurrentNode(attr);
            }
		}
	}
	
	/**
	 * A fake implement of XMLAttributes using DOM Namednodemap.
	 */ 
	protected final class XMLAttributesProxy implements XMLAttributes {

	    /** The node attribute list. */
		protected DomAttrMap fAttributes;
		/**
		 * Gives addAttribute its factory for default attributes.
		 */
		protected DomDocument fOwnerDocument;
		protected DomElement fElement;		
	
		/**
		 * Holds one Augmentations per attribute, in step with the wrapper's list by index.
		 */
		protected final Vector<Augmentations> fAugmentations = new Vector<Augmentations> (5);
		
		public XMLAttributesProxy() {
		}

		// set attributes to use.
		public void setAttributes(AttributesWrapper attributes, DomDocument doc, DomElement elem) {
			// Called once per element, before startElement. It replaces the augmentations with a
			// fresh one for each attribute.
			fOwnerDocument = doc;
			fAttributes = attributes;
			fElement = elem;
			if (attributes!=null) {
				int length = attributes.getLength();
				fAugmentations.setSize(length);
				for(int i=0; i<length; i++) {
					fAugmentations.setElementAt(new AugmentationsImpl(), i);
				}
			}
			else {
				fAugmentations.setSize(0);
			}
		}

		/**
		 * If the attribute is already present, its existing index is returned. Otherwise it is
		 * created, appended, and its augmentation is inserted at the same index. For example, with
		 * two attributes the new one gets index 2 and the vector grows to three.
		 */
		public int addAttribute(QName qName, String attrType, String attrValue) {
			int index = -1;
			DomAttr attr = fAttributes.getNamedItemNS(qName.uri, qName.localpart);			
										
			// Since getNamedItemNS returns an attribute from the list, its index here is never -1.
			index = attr == null ? -1 : ((AttributesWrapper)fAttributes).getIndex(attr);
			if (index < 0) {
				attr = fOwnerDocument.createAttributeNS(qName.uri, qName.localpart);
				attr.setValue(attrValue);
				fAttributes.setNamedItemNS(attr);
				index = ((AttributesWrapper)fAttributes).getIndex(attr);
				fAugmentations.insertElementAt(new AugmentationsImpl(), index);
				// set specified to false so if PSVI storage is enabled, discard value flag
				// is set so the attribute is not serialized. 
				attr.setSpecified(false);
			}
			return index; 
		}

		public void removeAllAttributes() {					
		}

		public void removeAttributeAt(int attrIndex) {					
		}

		public int getLength() {
			return fAttributes != null ? fAttributes.getLength() : 0;
		}

		public int getIndex(String qName)
		{ return -1; }

		public int getIndex(String uri, String localPart)
		{ return -1; }

	 	public void setName (int attrIndex, QName attrName) { }
	 	
	 	/**
	 	 * Repoints the error wrapper to the attribute before building its name, so name errors
	 	 * refer to it.
	 	 */
	 	public void getName (int index, QName attrName) {
			if (fAttributes != null) {
				updateErrorHandler(fAttributes, index);
				updateQName(fAttributes.item(index), attrName);
			}
		}

		public String getPrefix(int index)
		{ return null; }

		public String getURI(int index)
		{ return null; }
			
		public String getLocalName(int index)
		{ return null; }
				
		public String getQName(int index)
		{ return null; }
				
		public void setType (int attrIndex, String attrType) { }

		/**
		 * Every attribute is reported to the validator with type CDATA.
		 */
		public String getType(int index)
		{ return "CDATA"; }

		public String getType(String qName)
		{ return "CDATA"; }

		public String getType(String uri, String localName)
    		{ return "CDATA"; }
							
		public void setValue(int attrIndex, String attrValue) { }
		
		/**
		 * With no attribute map this returns an empty string, not null.
		 */
		public String getValue(int index) {
			updateErrorHandler(fAttributes, index);
			return fAttributes != null ? fAttributes.item(index).getNodeValue() : ""; 
		}

		public String getValue(String qName) {
			return null;
		}

		public String getValue(String uri, String localName) {
			if(fAttributes != null) {
				updateErrorHandler(fAttributes, uri, localName);
				Node node = fAttributes.getNamedItemNS(uri, localName);
				return node != null ? node.getNodeValue() : null;
			}
			return null;
		}

		/**
		 * The specified flag is read before setValue and written back afterwards, so the
		 * attribute's flag after the call is the one it had before.
		 */
		public void setNonNormalizedValue(int attrIndex, String attrValue) {
			if (fAttributes != null) {
				DomAttr attr = fAttributes.item(attrIndex);
				boolean specified = attr.getSpecified();
				attr.setValue(attrValue);
				attr.setSpecified(specified);
			}
       	}

		public String getNonNormalizedValue(int attrIndex) {
			return null;
		}
							
		public void setSpecified(int attrIndex, boolean specified) {
			DomAttr attr = fAttributes.item(attrIndex);
			attr.setSpecified(specified);			
		}
		
		public boolean isSpecified(int attrIndex) {
			Attr attr = (Attr)fAttributes.item(attrIndex);
			return attr.getSpecified();
		}
		
		/**
		 * @see org.apache.xerces.xni.XMLAttributes#getAugmentations(int)
		 */
		public Augmentations getAugmentations(int attributeIndex) {
			// Looks up the augmentation by the same index as the wrapper's list, so it depends on
			// setAttributes and addAttribute keeping the two in step.
			return fAugmentations.elementAt(attributeIndex);
		}

		/**
		 * @see org.apache.xerces.xni.XMLAttributes#getAugmentations(java.lang.String, java.lang.String)
		 */
		public Augmentations getAugmentations(String uri, String localName) {
			return null;
		}

		/**
		 * @see org.apache.xerces.xni.XMLAttributes#getAugmentations(java.lang.String)
		 */
		public Augmentations getAugmentations(String qName) {
			return null;
		}

		/**
		 * @see org.apache.xerces.xni.XMLAttributes#setAugmentations(int, org.apache.xerces.xni.Augmentations)
		 */
		public void setAugmentations(int attrIndex, Augmentations augs) {
			// Replaces the entry in place. The index must already exist, or the Vector throws.
			fAugmentations.setElementAt(augs, attrIndex);
		}

	} // class XMLAttributesProxy    
    
    final XMLString fNormalizedValue = new XMLString(new char[16], 0, 0);
}
