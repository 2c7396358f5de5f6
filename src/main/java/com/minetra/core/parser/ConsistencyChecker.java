/*
 * Turns the DTD events that Xerces reports through XMLDTDHandler into an extended XML Schema tree.
 * Each element, attribute, entity, notation, comment, processing instruction and parameter entity
 * reference becomes a child of a schema root, in the XML Schema namespace or the extension
 * namespace. startDTD creates the internal subset document, and startExternalSubset switches
 * currentDoc to a new external one, or to null when it is disabled. isRecording gates every write.
 * Entity elements are also kept by name so the document builder can later add their replacement
 * content, encoding and version.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFactory;
import com.minetra.dom.DomEntityReference;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.ParseConfig;
import com.minetra.dom.storage.DtdDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.w3c.dom.Attr;
import org.w3c.dom.Text;

/**
 * Records the declarations of the internal and external DTD subsets as
 * extended XML Schema documents, and keeps the entity declarations so that
 * they can be completed while the document is parsed.
 */

public class ConsistencyChecker implements XMLDTDHandler {

    /** The XML Schema namespace. */
    public static final String XML_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    /** The Namespace for supporting information that will be stored in the DTD. */
    public static final String SCHEMA_EXTENSION_NS = 
        "http://www.x-hive.com/ns/2001/schema-extension";

    /** The document handler that is told when the DTD starts and ends. */
    private final XniDomBuilder documentHandler;

    /** The document implementation for creating new DTD documents. */
    private final DomDocumentFactory domImplementation;

    /** The property parameterentities (set in ParseConfig). */
    private final boolean parameterEntities;

    /**
     * The datastructure that will be filled with information about the internal
     * dtd subset.
     */
    private DtdDocument internalSubsetDoc;

    /**
     * The datastructure that will be filled with information about the external
     * dtd subset. Is null if the external subset is not included.
     */
    private DtdDocument externalSubsetDoc;

    /** The subset document that is currently being written. */
    private DtdDocument currentDoc;

    /** The schema root element of the current subset document. */
    private DomElement schemaRoot;

    /** Names of the entities declared so far, used to skip duplicate declarations. */
    private Collection<String> entityNames;

    /**
     * Flag that determines if the external subset is included or not.
     *
     * @see #disableExternalSubset()
     */
    private boolean includeExternalSubset = true;

    /**
     * The entity declarations of the internal and external subset by name,
     * completed when their references are parsed.
     */
    private final Map<String, DomElement> internalSubsetEntities = 
      new HashMap<String, DomElement>();
    /**
     * Kept apart from the internal map so that an entity declared in both subsets keeps one
     * element per subset; registerEntity picks the map by comparing currentDoc with
     * internalSubsetDoc.
     */
    private final Map<String, DomElement> externalSubsetEntities = 
      new HashMap<String, DomElement>();

    /**
     * Used to register attributes ("element|attribute") to skip duplicate
     * attribute declarations.
     */
    private ArrayList<String> registeredAttributes = new ArrayList<String>();

    /**
     * Used to register notation declarations to avoid duplicates.
     */
    private ArrayList<String> declaredNotations = new ArrayList<String>();

    /**
     * The current depth of parameter entity references. Declarations inside
     * parameter entities are not recorded in the internal subset.
     */
    private int parameterEntityDepth;

    /**
     * Reads the "minetra-parameter-entities" option once. It decides whether parameter entities are
     * recorded and whether their depth is tracked.
     */
    ConsistencyChecker(final DomDocumentFactory implIn, final XniDomBuilder builder, 
            final ParseConfig configIn) {
        this.domImplementation = implIn;
        this.documentHandler = builder;
        // The option is copied once here, so later changes to the config do not reach this
        // handler.
        this.parameterEntities = configIn.getBoolean("minetra-parameter-entities");
    }

    /** Signals the start of the DTD. */
    public void startDTD(final XMLLocator locator, final Augmentations augmentations) {
        // The builder is told it is inside the DTD only when one is present; endDTD clears the
        // flag again.
        if (documentHandler != null) {
            documentHandler.setInsideDtd(true);
        }
        // createSubsetDoc also points schemaRoot at the new root and resets the duplicate
        // registries, so this must run before any declaration is written; it reads the builder's
        // document, which needs documentHandler.
        internalSubsetDoc = createSubsetDoc(true);
        currentDoc = internalSubsetDoc;
    }

    /** Signals the start of a parameter entity in the DTD. */
    public void startParameterEntity(final String name, final XMLResourceIdentifier identifier,
            final String encoding, final Augmentations augmentations) {
        // Checked before the depth is raised, so only a reference met at depth 0 in the internal
        // subset is written; references nested inside another parameter entity are skipped.
        if (shouldWriteParameterEntityRef()) {
            final DomElement entref = createSchemaElement(SCHEMA_EXTENSION_NS, "ext:pe-ref");
            addAttribute(entref, SCHEMA_EXTENSION_NS, "ext:name", name);
            addIdentifierAttributes(entref, identifier);
        }
        // The depth is tracked only with the option on; with it off the depth stays 0, and
        // declarations that come from parameter entities are recorded in the internal subset like
        // any others.
        if (parameterEntities) {
            parameterEntityDepth++;
        }
    }

    private boolean shouldWriteParameterEntityRef() {
        // False whenever the external subset is current, so parameter entity references there are
        // never written.
        return parameterEntities && isRecording() && currentDoc == internalSubsetDoc;
    }

    /** Not used. */
    public void textDecl(final String version, final String encoding, 
            final Augmentations augs) {}

    /** Signals the end of a parameter entity in the DTD. */
    public void endParameterEntity(final String name, final Augmentations augmentations) {
        // Mirrors the increment in startParameterEntity so that the depth returns to 0 after the
        // outermost entity ends.
        if (parameterEntities) {
            parameterEntityDepth--;
        }
    }

    /** Signals the start of the external subset of the DTD. */
    public void startExternalSubset(final XMLResourceIdentifier identifier, 
            final Augmentations augmentations) {
        // disableExternalSubset has effect only if called before this point. When the subset is
        // excluded, currentDoc becomes null, which differs from internalSubsetDoc, so isRecording
        // returns false and nothing writes to the null document.
        if (includeExternalSubset) {
            externalSubsetDoc = createSubsetDoc(false);
        } else {
            externalSubsetDoc = null;
        }
        currentDoc = externalSubsetDoc;
    }

    /** Not used. */
    public void endExternalSubset(final Augmentations augs) {}

    /** Signals a comment in the DTD. */
    public void comment(final XMLString text, final Augmentations augs) {
        // Unlike the other handlers, this one also requires a document handler; the comment text
        // is cut from the character buffer using its offset and length.
        if ((documentHandler != null) && isRecording()) {
            final DomElement annotDecl = createSchemaElement(XML_SCHEMA_NS, "annotation");
            final DomElement appInfo = currentDoc.createElementNS(XML_SCHEMA_NS, "appInfo");
            annotDecl.appendChild(appInfo);
            final String textStr = new String(text.ch, text.offset, text.length);
            final Text commentText = currentDoc.newTextNode(textStr);
            appInfo.appendChild(commentText);
        }
    }

    /** Signals a processing instruction in the DTD. */
    public void processingInstruction(final String target, final XMLString data, 
             final Augmentations augs) {
        // The target and the data each become an attribute of an ext:pi element.
        if (isRecording()) {
            final DomElement element = createSchemaElement(SCHEMA_EXTENSION_NS, "ext:pi");
            addAttribute(element, SCHEMA_EXTENSION_NS, "ext:target", target);
            addAttribute(element, SCHEMA_EXTENSION_NS, "ext:data", data.toString());
        }
    }

    /** Signals an element declaration in the DTD. */
    public void elementDecl(final String elementName, final String contentModelDef,
            final Augmentations augs) {
        // The content model string, such as (title, para*), is lexed and parsed by the ANTLR
        // grammar. The resulting tree is written into the element by ContentModelSchemaWriter,
        // which builds its nodes with currentDoc.
        if (isRecording()) {
            final DomElement element = createSchemaElement(XML_SCHEMA_NS, "element");
            addAttribute(element, XML_SCHEMA_NS, "name", elementName);

            final ANTLRStringStream stringStream = new ANTLRStringStream(contentModelDef);
            final EltDeclarationLexer declLexer = new EltDeclarationLexer(stringStream);
            final CommonTokenStream tokens = new CommonTokenStream(declLexer);
            final EltDeclarationParser declParser = new EltDeclarationParser(tokens);
            final EltDeclarationParser.ElementDeclarationReturn result;
            try {
                result = declParser.elementDeclaration();
            } catch (final RecognitionException recognitionEx) {
                // A content model the grammar cannot recognize aborts parsing, with the whole
                // declaration quoted in the message.
                throw new XNIException("Could not parse element declaration: <!ELEMENT " +
                        elementName + " " + contentModelDef + ">");
            }
            final Tree asTree = (Tree) result.getTree();
            final ContentModelSchemaWriter productionHandler = new ContentModelSchemaWriter(
                    currentDoc, asTree);
            try {
                // Any failure while writing the tree is wrapped as well, and its message is
                // reported as the unexpected token.
                productionHandler.writeDeclaration(element);
            } catch (final Exception ex) {
                throw new XNIException("Could not parse element declaration: <!ELEMENT " +
                        elementName + " " + contentModelDef + ">, unexpected token: " + 
                        ex.getMessage(), ex);
            }
        }
    }

    /** Not used (does nothing). */
    public void startAttlist(final String elementName, final Augmentations augs) {}

    /**
     * Signals an attribute declaration in the DTD.
     */
    public void attributeDecl(final String elementName, final String attributeName,
            String attributeType, final String[] attributeValues, 
            final String defaultType,
            final XMLString defaultValue, final XMLString nonNormalizedDefVal,
            final Augmentations augmentations) {
        // Attributes are keyed as element|attribute, for example book|id. Only the first
        // declaration of a pair is recorded, as XML requires, and createSubsetDoc resets the list
        // for each subset.
        final String registeredName = elementName + "|" + attributeName;
        if (isRecording() && !registeredAttributes.contains(registeredName)) {
            boolean fixed = false;
            boolean required = false;
            // Any other default type, null included, leaves both flags false.
            if (defaultType != null) {
                if (defaultType.equals("#REQUIRED")) {
                    required = true;
                }
                if (defaultType.equals("#FIXED")) {
                    fixed = true;
                }
            }

            String[] options = null;

            // Enumerated values are copied to options. The type becomes CDATA but is never
            // written, because a non-null options array takes the simpleType branch below.
            if (attributeType.equals("ENUMERATION")) {
                options = new String[attributeValues.length];
                for (int k = 0; k < attributeValues.length; k++) {
                    options[k] = attributeValues[k];
                }
                attributeType = "CDATA";
            } else if (attributeType.equals("NOTATION")) {
                // Example: the values gif and png give NOTATION (gif | png), which is written as
                // the type attribute.
                final StringBuilder sb = new StringBuilder("NOTATION (");
                for (int k = 0; k < attributeValues.length; k++) {
                    if ((k > 0) && (k < attributeValues.length)) {
                        sb.append(" | ");
                    }
                    sb.append(attributeValues[k]);
                }
                sb.append(')');
                attributeType = new String(sb);
            }

            final DomElement attrDecl = createSchemaElement(XML_SCHEMA_NS, "attribute");
            addAttribute(attrDecl, SCHEMA_EXTENSION_NS, "ext:element", elementName);

            addAttribute(attrDecl, XML_SCHEMA_NS, "name", attributeName);
            if (options == null) {
                addAttribute(attrDecl, XML_SCHEMA_NS, "type", attributeType);
            } else {
                final DomElement simpleType = currentDoc.createElementNS(
                        XML_SCHEMA_NS, "simpleType");
                attrDecl.appendChild(simpleType);
                // An enumeration is written as a simpleType with base ENUMERATION and one
                // enumeration child per value, in declaration order.
                addAttribute(simpleType, XML_SCHEMA_NS, "base", "ENUMERATION");
                for (int i = 0; i < options.length; i++) {
                    final String option = options[i];
                    final DomElement optionElt = currentDoc.createElementNS(
                            XML_SCHEMA_NS, "enumeration");
                    simpleType.appendChild(optionElt);
                    addAttribute(optionElt, XML_SCHEMA_NS, "value", option);
                }
            }

            // The default value is written for #FIXED and for plain defaults alike.
            if (defaultValue != null) {
                addAttribute(attrDecl, XML_SCHEMA_NS, "value", defaultValue.toString());
            }
            // use is chosen in this order: required, fixed, default when a value exists, otherwise
            // optional. For example, #FIXED "1" gives value 1 and use fixed.
            if (required) {
                addAttribute(attrDecl, XML_SCHEMA_NS, "use", "required");
            } else if (fixed) {
                addAttribute(attrDecl, XML_SCHEMA_NS, "use", "fixed");
            } else if (defaultValue != null) {
                addAttribute(attrDecl, XML_SCHEMA_NS, "use", "default");
            } else {
                addAttribute(attrDecl, XML_SCHEMA_NS, "use", "optional");
            }
            // A pair is registered only once it is written, so a pair seen while not recording
            // does not block a later declaration.
            registeredAttributes.add(registeredName);
        }
    }

    /** Not used (does nothing). */
    public void endAttlist(final Augmentations augmentations) {}

    /** Signals an internal entity declaration in the DTD. */
    public void internalEntityDecl(final String name, final XMLString text,
            final XMLString nonNormalizedText, final Augmentations augmentations) {
        // Xerces reports parameter entity names with a leading %, so these are kept only with the
        // option on. isDuplicateEntity is tested last because it registers the name as a side
        // effect, so a name is claimed only when its entity is written.
        if (isRecording() && (parameterEntities || !name.startsWith("%")) &&
                !isDuplicateEntity(name)) {
            final DomElement entity = createSchemaElement(SCHEMA_EXTENSION_NS, "ext:entity");
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:name", name);
            // registerEntity reads ext:name back from the element, so the name attribute must be
            // set first.
            registerEntity(entity);
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:value", text.toString());
        }
    }

    /**
     * Each part of the identifier is written only when it is non-null; both entity declarations
     * and parameter entity references use this method.
     */
    private void addIdentifierAttributes(final DomElement entity, 
            final XMLResourceIdentifier identifier) {
        final String publicId = identifier.getPublicId();
        if (publicId != null) {
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:public", publicId);
        }
        final String expandedSystemId = identifier.getExpandedSystemId();
        if (expandedSystemId != null) {
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:expanded", expandedSystemId);
        }
        final String literalSystemId = identifier.getLiteralSystemId();
        if (literalSystemId != null) {
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:system", literalSystemId);
        }
        final String baseURI = identifier.getBaseSystemId();
        if (baseURI != null) {
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:base-uri", baseURI);
        }
    }

    /** Signals an external entity declaration in the DTD. */
    public void externalEntityDecl(final String name, final XMLResourceIdentifier identifier,
            final Augmentations augmentations) {
        // Same filter as internalEntityDecl: parameter entities only with the option on, and the
        // duplicate check last.
        if (isRecording() && (parameterEntities || !name.startsWith("%")) &&
                !isDuplicateEntity(name)) {
            final DomElement entity = createSchemaElement(SCHEMA_EXTENSION_NS, "ext:entity");
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:name", name);
            registerEntity(entity);

            addIdentifierAttributes(entity, identifier);
        }
    }

    /** Signals an unparsed entity declaration in the DTD. */
    public void unparsedEntityDecl(final String name, final XMLResourceIdentifier identifier,
            final String notation, final Augmentations augmentations) {
        // There is no % filter here. Internal, external and unparsed entities share one name set
        // per subset, so a name already used by any of them is skipped.
        if (isRecording() && !isDuplicateEntity(name)) {
            final DomElement entity = createSchemaElement(SCHEMA_EXTENSION_NS, "ext:entity");
            addAttribute(entity, SCHEMA_EXTENSION_NS, "ext:name", name);
            registerEntity(entity);
            addIdentifierAttributes(entity, identifier);

            // The notation is written as a child ext:notation element whose ref attribute names
            // it.
            if (notation != null) {
                final DomElement notationElem = currentDoc.createElementNS(
                        SCHEMA_EXTENSION_NS, "ext:notation");
                entity.appendChild(notationElem);
                addAttribute(notationElem, XML_SCHEMA_NS, "ref", notation);
            }
        }
    }

    /** Signals a notation declaration in the DTD. */
    public void notationDecl(final String name, final XMLResourceIdentifier identifier,
            final Augmentations augmentations) {
        // The first declaration of a notation in a subset wins; the name is registered before the
        // element is written.
        if (isRecording() && !declaredNotations.contains(name)) {
            declaredNotations.add(name);
            final DomElement notation = createSchemaElement(XML_SCHEMA_NS, "notation");
            addAttribute(notation, XML_SCHEMA_NS, "name", name);
            final String publicId = identifier.getPublicId();
            if (publicId != null) {
                addAttribute(notation, XML_SCHEMA_NS, "public", publicId);
            }
            final String literalSystemId = identifier.getLiteralSystemId();
            if (literalSystemId != null) {
                addAttribute(notation, XML_SCHEMA_NS, "system", literalSystemId);
            }
        }
    }

    /** Not used (does nothing). */
    public void startConditional(final short type, final Augmentations augmentations) {}

    /** Not used (does nothing). */
    public void ignoredCharacters(final XMLString text, final Augmentations augmentations) {
    }

    /** Not used (does nothing). */
    public void endConditional(final Augmentations augmentations) {
    }

    /**
     * Signals the end of the DTD.
     */
    public void endDTD(final Augmentations augmentations) {
        if (documentHandler != null) {
            documentHandler.setInsideDtd(false);
        }
    }

    /** Not used. */
    public void setDTDSource(final XMLDTDSource source) {}

    /** Not used. */
    public XMLDTDSource getDTDSource() {
        return null;
    }

    /**
     * Disables the writing of external subset information.
     */
    void disableExternalSubset() {
        // Must be called before startExternalSubset; after that point the external document has
        // already been created.
        includeExternalSubset = false;
    }

    /**
     * Declarations are recorded in the internal subset only outside parameter
     * entities, and in the external subset only when it is included.
     */
    private boolean isRecording() {
        // Before startDTD both documents are null and compare equal, so the depth test applies. In
        // the external subset, currentDoc is either the external document, when
        // includeExternalSubset is true, or null, when it is false.
        return currentDoc == internalSubsetDoc ? parameterEntityDepth == 0 
                : includeExternalSubset;
    }

    public DtdDocument getInternalSubsetDoc() {
        // Null until startDTD has run.
        return internalSubsetDoc;
    }

    public DtdDocument getExternalSubsetDoc() {
        // Null until an external subset starts, and stays null when the external subset is
        // disabled.
        return externalSubsetDoc;
    }

    private DtdDocument createSubsetDoc(final boolean isInternalSubset) {
        final DtdDocument subsetDoc;
        if (isInternalSubset) {
            // The internal subset is built from the builder's document, so it needs
            // documentHandler to be set.
            subsetDoc = DtdDocument.createInternalSubset(documentHandler.getDocument());
        } else {
            subsetDoc = domImplementation.getCoreFactory().createSubsetDocument(1, true);
        }
        // schemaRoot and the three duplicate registries apply per subset. Resetting them here
        // means a name declared in both subsets is recorded in each. entityNames is left null and
        // is recreated lazily by isDuplicateEntity.
        schemaRoot = createSchemaRoot(subsetDoc);
        entityNames = null;
        registeredAttributes = new ArrayList<String>();
        declaredNotations = new ArrayList<String>();
        return subsetDoc;
    }

    /**
     * Declares the ext prefix and the default namespace on the root, so the prefixed extension
     * names and the unprefixed schema names keep their namespaces.
     */
    public static DomElement createSchemaRoot(final DomDocument schemaDoc) {
        final DomElement schemaRoot =  
            schemaDoc.createElementNS(XML_SCHEMA_NS, "schema");
        schemaDoc.appendChild(schemaRoot);
        Attr nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", 
                "xmlns:ext");
        nsAttr.setValue(SCHEMA_EXTENSION_NS);
        schemaRoot.addAttributeNode(nsAttr);
        nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", 
                "xmlns");
        nsAttr.setValue(XML_SCHEMA_NS);
        schemaRoot.addAttributeNode(nsAttr);
        return schemaRoot;
    }

    private Attr addAttribute(final DomElement elt, final String nameSpaceURI, 
            final String qualifiedName, final String value) {
        // The attribute is created by currentDoc, not by the element's owner, so elt must belong
        // to the current subset document.
        final Attr attribute = currentDoc.createAttributeNS(nameSpaceURI, qualifiedName);
        attribute.setValue(value);
        elt.addAttributeNode(attribute);
        return attribute;
    }

    private DomElement createSchemaElement(final String nameSpaceURI, final String qualifiedName) {
        final DomElement elt = currentDoc.createElementNS(nameSpaceURI, qualifiedName);
        // Declarations are appended in the order they arrive, so the schema keeps the DTD's
        // declaration order.
        schemaRoot.appendChild(elt);
        return elt;
    }

    private boolean isDuplicateEntity(final String entityName) {
        if (entityNames == null) {
            entityNames = new HashSet<String>();
        }
        // Set.add returns false when the name is already present, so the first declaration wins.
        // For example, a second <!ENTITY a ...> in the same subset is skipped.
        return !entityNames.add(entityName);
    }

    private void registerEntity(final DomElement entity) {
        if (currentDoc == internalSubsetDoc) {
            internalSubsetEntities.put(entity.getAttribute("ext:name"), entity);
        } else {
            externalSubsetEntities.put(entity.getAttribute("ext:name"), entity);
        }
    }

    void resolveEntityReference(final DomEntityReference entref) {
        if (entref != null) {
            final String nodeName = entref.getNodeName();
            // Only known entities whose reference node already has children are expanded; both
            // maps are tried because the entity may have been declared in either subset.
            if ((internalSubsetEntities.containsKey(nodeName) || 
                    externalSubsetEntities.containsKey(nodeName)) && 
                    entref.hasChildNodes()) {
                expandEntityReference(entref, internalSubsetEntities);
                expandEntityReference(entref, externalSubsetEntities);
            }
        }
    }

    private void expandEntityReference(final DomEntityReference entref, 
            final Map<String, DomElement> undeterminedEntities) {
        final String name = entref.getNodeName();
        // remove makes expansion happen once per entity. Later references to it find nothing, and
        // setInputEncoding and setXmlVersionAndEncoding no longer reach it, so those must be
        // called before the first reference is resolved.
        final DomElement entity = undeterminedEntities.remove(name);
        if (entity != null) {
            DomNode child = entref.getFirstDomChild();
            while (child != null) {
                final DomDocument originalDocument = entity.getOwnerDomDocument();
                // Each child of the reference goes through importDomNode on the document that owns
                // the entity element before it is appended there.
                final DomNode clone = originalDocument.importDomNode(child);
                entity.appendChild(clone);
                child = child.getNextSibling();
            }
        }
    }

    void setInputEncoding(final String name, final String encoding) {
        // Tries both maps. The call has no effect for an entity that is already expanded or
        // unknown, or when encoding is null.
        setInputEncodingFor(name, encoding, internalSubsetEntities);
        setInputEncodingFor(name, encoding, externalSubsetEntities);
    }

    private void setInputEncodingFor(final String name, final String encoding, 
            final Map<String, DomElement> undeterminedEntities) {
        final DomElement entity = undeterminedEntities.get(name);
        if ((entity != null) && (encoding != null)) {
            entity.setAttributeNS(SCHEMA_EXTENSION_NS, "ext:inputencoding",
                    encoding);
        }
    }

    void setXmlVersionAndEncoding(final String name, final String version, 
            final String encoding) {
        // Version and encoding are set independently, and a null value leaves its attribute unset.
        setVersionAndEncodingFor(name, version, encoding, internalSubsetEntities);
        setVersionAndEncodingFor(name, version, encoding, externalSubsetEntities);
    }

    private void setVersionAndEncodingFor(final String name, final String version, 
            final String encoding, 
            final Map<String, DomElement> undeterminedEntities) {
        final DomElement entity = undeterminedEntities.get(name);
        if (entity != null) {
            // setAttributeNS replaces any value that an earlier call set for the same entity.
            if (version != null) {
                entity.setAttributeNS(SCHEMA_EXTENSION_NS, "ext:xmlversion",
                        version);
            }
            if (encoding != null) {
                entity.setAttributeNS(SCHEMA_EXTENSION_NS, "ext:xmlencoding",
                        encoding);
            }
        }
    }
}
