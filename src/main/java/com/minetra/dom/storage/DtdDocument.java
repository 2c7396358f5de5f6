package com.minetra.dom.storage;

import com.minetra.core.Deserializer;
import com.minetra.core.VersionContext;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNodeHandle;
import com.minetra.dom.DomText;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomNotation;
import com.minetra.dom.DomElement;
import com.minetra.dom.storage.EltDeclBuilder.DeclType;
import com.minetra.dom.storage.EltDeclBuilder.MultType;
import com.minetra.dom.storage.EltDeclBuilder.SeqType;
import com.minetra.dom.interfaces.MinetraSchemaDocIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.ReportPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.ASModel;

/**
 * A Document containing Dtd information. Used to build an ASModel.
 * The DtdDocument object is implemented as a DomDocument, where the
 * document element contains nodes representing schema information
 * elements (e&#46;g&#46; &lt;ext:entity> etc). 
 */
public final class DtdDocument extends PagedDocument implements MinetraSchemaDocIf {
    private static final String ZERO_VALUE = "0";
    private static final String UNBOUNDED_VALUE = "unbounded";
    private static final String SEQUENCE_TYPE = "sequence";
    private static final String CHOICE_TYPE = "choice";
    private static final String ELEMENT_ONLY_TYPE = "elementOnly";
    private static final String MIXED_TYPE = "mixed";
    private static final String EMPTY_TYPE = "empty";
    private static final String PI_NAME = "ext:pi";
    private static final String PE_REF_NAME = "ext:pe-ref";
    private static final String ANNOTATION_NAME = "annotation";
    private static final String NOTATION_NAME = "notation";
    private static final String ENTITY_NAME = "ext:entity";
    private static final String DEFAULT = "default";
    private static final String FIXED_USE = "fixed";
    private static final String REQUIRED_USE = "required";
    private static final String ATTRIBUTE = "attribute";
    private static final String ELEMENT = "element";
    private static final String NOTATION_REF_NAME = "ext:notation";
    private static final String EMPTY_STRING = "";

    /**
     * Per-session map from hidden (isExternalSubset) documents to their declaration caches.
     * Entries are created by getContentModelCache and dropped by removeFromCache, which destroy
     * and onRegister call.
     */
    private static final SessionLocal<Map<DtdDocument, DeclarationCache>> DTD_CACHE = SessionLocal.newSessionLocal();

    /* Schema content types. */
    public static final int DTD_TYPE = 1;
    public static final int XSD_TYPE = 2;
    public static final int RELAXNG_TYPE = 3; 

    /**
     * Constructs a DtdDocument stored at the given slot of a page.
     * @param page the page on which this document is stored.
     * @param slot the slot index of this node.
     */
    public DtdDocument(Page page, int slot) {
        super(page, slot);
    }

    public DtdDocument(Page page, int slot, VersionContext vc) {
        super(page, slot, vc);
    }

    /**
     * Returns the URI of the schema language of this Document, derived
     * from its content type (DTD, XML Schema or RELAX NG).
     */
    public String getSchemaType() {
        // The int field holds DTD_TYPE, XSD_TYPE or RELAXNG_TYPE, as passed to create. Any other
        // value throws rather than falling back to a default.
        int contentType = getIntField();
        switch (contentType) {
        case DTD_TYPE:
            return "http://www.w3.org/TR/REC-xml";
        case XSD_TYPE:
            return "http://www.w3.org/2001/XMLSchema";
        case RELAXNG_TYPE:
            return "http://relaxng.org/ns/structure/1.0";
        }
        throw new MinetraException(2, "Unknown content type " + contentType);
    }

    /**
     * Return true if the node represents a Dtd and false otherwise
     * @see #representsXMLSchema()
     */
    public boolean isDtd() {
        // Anything but DTD_TYPE, including an unknown value, counts as a schema here and in
        // representsXMLSchema.
        int contentType = getIntField();
        return (contentType == DTD_TYPE);
    }

    /**
     * Get the target namespace specified by the "targetNamespace"
     * attribute of XSD documents.
     * @return the &lt;schema>'s targetNamespace
     */
    public String getTargetNamespace() {
        Element elem = this.getDocumentElement();
        if (elem != null) {
            String value = elem.getAttributeNS(null, "targetNamespace");
            // DOM getAttributeNS returns an empty string for an absent attribute, so absent and
            // empty both give null.
            return value.equals(EMPTY_STRING) ? null : value;
        }
        return null;
    }

    /**
     * Creates a DtdDocument to represent the internal subset of the document's doctype.
     * @param document the owner document of the new DTD document
     * @return an empty DtdDocument representing the internal subset of document's DomDocumentType
     */
    public static DtdDocument createInternalSubset(DomDocument document) {
        // Bit 8 is the bit create sets for temporary documents, so the subset is temporary exactly
        // when its owner is.
        boolean temporary = (document.getOptions() & 8) != 0;
        DtdDocument internalSubset = create(document.getSegmentRef(), 0L, temporary, 1, DTD_TYPE);
        // isExternalSubset() returns isHidden(). From here this document takes the external-subset
        // paths: the session declaration cache, a pool reached through the linked doctype, and no
        // pool clearing in setPublicId.
        internalSubset.setHidden(true);
        internalSubset.initFromDocument(document);
        return internalSubset;
    }

    public static DtdDocument create(SegmentBase segment, long id, boolean temporary, int options, int schemaType) {
        // Setting bit 8 keeps the options in step with the temporary flag for code that tests the
        // bit, such as createInternalSubset.
        if (temporary) {
            options |= 8;
        }
        DtdDocument doc = createDocument(segment, temporary, 2, 11, id, options, schemaType, true, -1);
        // A new document is marked pending. Its DTD text is then built from its nodes on first
        // request and written to the stored string when the session flushes.
        DtdStringCache.markPending(doc);
        return doc;
    }

    /* Copies the node reference, library and (without a library) the doctype
     * of the given document to this DtdDocument.
     */
    private void initFromDocument(DomDocument document) {
        DomLibrary documentLib = document.getLibrary();

        this.setNodeReference(documentLib);

        this.attachLibrary(documentLib, false);

        // The doctype is linked only when there is no library, and the assert requires that no
        // doctype is linked yet.
        if (documentLib == null) {
            assert this.getDoctypeNode() == null;
            this.linkDoctype(document.getDoctypeNode());
        }
    }

    /**
     * Returns the publicId of this Document. The publicId is encoded using
     * <code>DomCatalog.encodeName</code>, and this method returns the 
     * decoded string. 
     */
    @Override
    public String getPublicId() {
        // Public id and schema id are both kept in the node name, so setting one changes the
        // other.
        return DomCatalog.decodeName(this.getName());
    }

    /**
     * Sets the publicId of this Document. The publicId is encoded using
     * <code>DomCatalog.encodeName</code>, and the encoded string is
     * used as the name of this node. 
     * @param id the public identifier of this DTD Document
     */
    @Override
    public void setPublicId(String id) {
        id = DomCatalog.encodeName(id);
        setName(id);
        // Hidden documents reach their pool through the linked external subset, which may be
        // absent. Only other documents clear their pool after a name change.
        if (!isExternalSubset())
            getPool().clear();
    }

    /**
     * Returns the schemaId of this Document. The schemaId is encoded using
     * <code>DomCatalog.encodeName</code>, and this method returns the 
     * decoded string. 
     */
    @Override
    public String getSchemaId() {
        return DomCatalog.decodeName(this.getName());
    }

    /**
     * Sets the schemaId of this Document. The schemaId is encoded using
     * <code>DomCatalog.encodeName</code>, and the encoded string is
     * used as the name of this node. 
     * @param id the public identifier of this DTD Document
     */
    @Override
    public void setSchemaId(String id) {
        id = DomCatalog.encodeName(id);
        setName(id);
    }

    /**
     * Returns the systemId of this DTD document.
     * @return the system identifier of this DTD document
     */
    @Override
    public String getSystemId() {
        return getOptionalString();
    }

    /**
     * Sets the systemId of this DTD document.
     * @param id the system identifier of this DTD document
     */
    @Override
    public void setSystemId(String id) {
        setStoredString(id);
    }

    /**
     * Returns the file part of the systemId of this DTD document
     * @return the file name of the system identifier of this DTD document
     */
    public String getSystemFileName() {
        String sysId = getSystemId();
        if (sysId != null) {
            // Both '/' and '\' separate parts and the last token wins, e.g. "dtds\sub/book.dtd"
            // gives "book.dtd". With a trailing separator, "a/b/" gives "b". An empty id, or one
            // made only of separators, comes back unchanged.
            StringTokenizer systemIdParts = new StringTokenizer(sysId, "/\\");
            while (systemIdParts.hasMoreTokens()) {
                sysId = systemIdParts.nextToken();
            }
        }
        return sysId;
    }

    /**
     * Resolve the public identifier for this DTD document, by consulting the
     * Catalog.
     * @return the public identifier
     **/
    public String resolvePublicId() {
        // Hidden documents are never registered. Other documents consult the catalog only while no
        // public id is set, and the id is read again afterwards.
        if (getPublicId() == null && !isExternalSubset()) {
            DomCatalog catalog = getCatalog();
            catalog.register(this);
        }
        return getPublicId();
    }

    @Override
    public void destroy() {
        // Hidden documents drop their session declaration cache and release the doctype link
        // before the node itself is destroyed.
        if (isExternalSubset()) {
            removeFromCache();
            DomDocumentType linkedDoctype = getDoctypeReference();
            if (linkedDoctype != null) {
                linkedDoctype.detach();
                setReference((DomDocumentType) null);
            }
        }
        // Removing the pending entry keeps flushDtds from writing DTD text into a destroyed
        // document.
        DtdStringCache.unmark(this);
        super.destroy();
    }

    public boolean isExternalSubset() {
        return isHidden();
    }

    public void setDoctype(DomDocumentType docType) {
        setReference(docType);
    }

    /**
     * Returns the document's linked <code>DomDocumentType</code>.
     */
    public DomDocumentType getLinkedDoctype() {
        return getDoctypeReference();
    }

    /**
     * Get the external part of the internal subset
     **/
    public DtdDocument getExternalSubset() {
        DomDocumentType doctype = getDoctypeReference();
        if (doctype != null) {
            return doctype.getExternalSubset();
        }
        return null;
    }

    /**
     * Empty means there is no document element, or the document element has no children. Any
     * child, even a text node, makes it non-empty.
     */
    public boolean isEmpty() {
        Element root = getDocumentElement();
        if (root == null) {
            return true;
        }
        Node firstElement = root.getFirstChild();
            return firstElement == null;
    }

    public Iterator<DomElement> getDeclarations(boolean internalSubsetOnly) {
        List<DomElement> result = new ArrayList<DomElement>();
        collectDeclarations(this, result, internalSubsetOnly);
        return result.iterator();
    }

    private void collectDeclarations(DtdDocument doc, List<DomElement> result, boolean internalSubsetOnly) {
        // Assumes a document element is present and that all of its children are ElementNodes; any
        // other child fails the cast.
        for (DomElement declaration = (DomElement) doc.getDocumentElement()
                .getFirstChild(); declaration != null; declaration = (DomElement) declaration
                .getNextSibling()) {
            result.add(declaration);
        }
        // This document's declarations come before those of its linked external subset, so name
        // lookups see the local one first. The walk goes on through the chain only while each
        // document is hidden and internalSubsetOnly is false.
        if (doc.isExternalSubset() && !internalSubsetOnly) {
            // The linked external part may contain more declarations
            DtdDocument externalDoc = doc.getExternalSubset();
            if (externalDoc != null) {
                collectDeclarations(externalDoc, result, internalSubsetOnly);
            }
        }
    }

    private Iterator<DomElement> getDeclarationsByName(String eltName, boolean internalSubsetOnly) {
        List<DomElement> result = new ArrayList<DomElement>();
        Iterator<DomElement> declIterator = getDeclarations(internalSubsetOnly);
        while (declIterator.hasNext()) {
            DomElement declElement = declIterator.next();
            // Keeps the order of getDeclarations, so a local declaration precedes one of the same
            // name from the external subset.
            if (declElement.getTagName().equals(eltName)) {
                result.add(declElement);
            }
        }
        return result.iterator();
    }

    public ASModel getASModel(boolean internalSubsetOnly) {
        Element root = getDocumentElement();
        return new SchemaModel(root, this, internalSubsetOnly);
    }

    public void addNotations(List<DomNotation> notationList, DomDocument ownerDocument) {
        Iterator<DomElement> notationElts = getDeclarationsByName(NOTATION_NAME, false);
        while (notationElts.hasNext()) {
            DomElement notationElt = notationElts.next();
            String name = notationElt.getAttribute("name");
            String publicId;
            // A missing public or system attribute becomes null, but one that is present and empty
            // stays an empty string.
            if (notationElt.hasAttribute("public")) {
                publicId = notationElt.getAttribute("public");
            } else {
                publicId = null;
            }
            String systemId;
            if (notationElt.hasAttribute("system")) {
                systemId = notationElt.getAttribute("system");
            } else {
                systemId = null;
            }
            DomNotation notation = DomNotation.createNotationWithIds(ownerDocument, name, publicId, systemId);
            //The created node is readonly
            notation.setReadOnly(true);
            notationList.add(notation);
        }
    }

    public void addEntities(List<DomNodeHandle> entityList, DomDocument ownerDocument) {
        // We need to keep track of names that are added; if a
        // name occurs twice, use the first declaration only.
        List<String> processedEntNames = new ArrayList<String>();

        Iterator<DomElement> entityElts = getDeclarationsByName(ENTITY_NAME, false);
        while (entityElts.hasNext()) {
            boolean childIsNotation = false;
            DomElement entityElt = entityElts.next();
            // getAttribute returns an empty string for an absent attribute, so none of these is
            // null.
            String name = entityElt.getAttribute("ext:name");
            String publicId = entityElt.getAttribute("ext:public");
            String systemId = entityElt.getAttribute("ext:system");
            String value = entityElt.getAttribute("ext:value");
            String notation = null;
            DomNode firstChild = entityElt.getFirstChild();
            // Only the first child is checked for an ext:notation reference. If the first child is
            // something else, a later reference is imported as ordinary content.
            if (firstChild != null && firstChild.getNodeType() == Node.ELEMENT_NODE) {
                DomElement possibleNotation = (DomElement) firstChild;
                if (possibleNotation.getTagName().equals(NOTATION_REF_NAME)) {
                    notation = possibleNotation.getAttribute("ref");
                    childIsNotation = true;
                }
            }

            // Empty public and system ids are passed on as null. The value stays empty, and its
            // presence is tested with hasAttribute below.
            if (publicId.equals(EMPTY_STRING))
                publicId = null;
            if (systemId.equals(EMPTY_STRING))
                systemId = null;

            // A later duplicate is skipped entirely, so a declaration in this document hides one
            // of the same name in its external subset.
            if (!processedEntNames.contains(name)) {
                processedEntNames.add(name);
                DomNodeHandle entity = DomNodeHandle.createEntity(ownerDocument, name, publicId, systemId, notation);
                // Treat child of ReplacementText as the entity's replacement value.
                // Note that if the child is a Notation reference, there is no
                // replacement value, so we skip that case.
                if (entityElt.hasChildNodes() && (!childIsNotation)) {
                    for (DomNode entityChild = firstChild; entityChild != null; entityChild = entityChild
                            .getNextSibling()) {
                        DomNode importedEntityChild = ownerDocument.importDomNode(entityChild);
                        entity.appendChildNode(importedEntityChild);
                        //Append child is there.. so make sure the node is readonly.
                        importedEntityChild.setSubtreeReadOnly(true);
                    }
                }
                // Otherwise if there is a replacement value, add it
                else if (entityElt.hasAttribute("ext:value")) {
                    DomText valueNode = ownerDocument.createDomText(value);
                    entity.appendChildNode(valueNode);
                    valueNode.setReadOnly(true);
                }
                entity.setReadOnly(true);
                entityList.add(entity);
            }
        }
    }

    /**
     * The first declaration with the name decides, even when it lacks the attribute. An absent or
     * empty attribute gives null, as does an unknown name.
     */
    public String getEntityValue(String entityName, String atributeName) {
        Iterator<DomElement> entityElts = getDeclarationsByName(ENTITY_NAME, false);
        while (entityElts.hasNext()) {
            DomElement entityElt = entityElts.next();
            String name = entityElt.getAttribute("ext:name");
            if (entityName.equals(name)) {
                String expandedSystemId = entityElt.getAttribute(atributeName);
                if (expandedSystemId.length() == 0) {
                    return null;
                }
                return expandedSystemId;
            }
        }
        return null;
    }

    /**
     * Returns the String this schema would have if it was serialized back to a text file.
     * @return the String representation of this DTD or XML Schema
     */
    @Override
    public String serializeToString() {
        // Only DTDs are written in DTD syntax; XML Schema and RELAX NG documents fall back to
        // toString().
        if (isDtd()) {
            return toDtdString();
        }
        return toString();
    }

    @Override
    public boolean representsXMLSchema() {
        return !isDtd();
    }

    @Override
    public String toDtdString() {
        String result;
        // Hidden documents always use the session string cache. Other documents memoize the result
        // per document in their catalog's schema pool.
        if (isExternalSubset()) {
            result = DtdStringCache.getDtd(this);
        } else {
            SchemaCache pool = getPool();
            result = pool.getSerialization(this);
            if (result == null) {
                result = DtdStringCache.getDtd(this);
                pool.setSerialization(this, result);
            }
        }
        return result;
    }

    /**<p>
     * Returns the DtdDocument's declaration cache for this DtdDocument
     * - if it is an external subset: Returns the cache for this schema in the session cache.
     * Creates and returns a cache for this schema if it doesn't exist yet in the session cache.
     * - otherwise: Returns this DtdDocument's cache from the schemaPool, or 
     * creates a new one and stores it in the schemaPool if it didn't exist yet for this DtdDocument
     *</p>
     */
    public DeclarationCache getContentModelCache() {
        // A hidden document's cache lives in the session map. It is chained to the pool cache of
        // its linked external subset, or to null when none is linked.
        if (isExternalSubset()) {

            Map<DtdDocument, DeclarationCache> cache = getSessionCache();
            DeclarationCache result = cache.get(this);
            if (result == null) {
                DtdDocument externalSubset = getExternalSubset();
                DeclarationCache baseCache;
                if (externalSubset == null)
                    baseCache = null;
                else
                    baseCache = getPool().getDeclarationCache(externalSubset);
                result = new DeclarationCache(this, baseCache);
                cache.put(this, result);
            }
            return result;
        } else {
            return getPool().getDeclarationCache(this);
        }
    }

    private Map<DtdDocument, DeclarationCache> getSessionCache() {
        Session session = getSession();
        Map<DtdDocument, DeclarationCache> cache = DTD_CACHE.getValue(session);
        // Created lazily, once per session.
        if (cache == null) {
            cache = new HashMap<DtdDocument, DeclarationCache>();
            DTD_CACHE.setValue(session, cache);
        }
        return cache;
    }

    /**<p>
     * Returns the SchemaCache of the DtdDocument which is represented by the base-most DtdDocument
     *</p>
     */
    SchemaCache getPool() {
        // Returns null only for a hidden document with no linked external subset. Callers in this
        // class avoid calling it in that case.
        DtdDocument baseDoc;
        if (isExternalSubset()) {
            baseDoc = getExternalSubset();
        } else {
            baseDoc = this;
        }
        if (baseDoc != null) {
            return DomCatalog.getSchemaCacheFor(baseDoc.getCatalog());
        }
        return null;
    }

    private static void appendCharRef(StringBuilder output, char ch) {
        // Writes a hexadecimal reference in upper case: '\n' (10) gives "&#xA;" and 0x85 gives
        // "&#x85;".
        output.append('&').append('#').append('x').append(Integer.toHexString(ch).toUpperCase(Locale.ENGLISH)).append(';');
    }

    /**
     * entity selects the entity-value rules; otherwise the attribute-value rules apply. Characters
     * up to 0x1F, 0x7F to 0x9F and U+2028 always become references. Printable ASCII is escaped
     * only where it would end the literal or start markup, and everything else above 0x9F is
     * written as is.
     */
    private static void appendEscaped(StringBuilder output, String value, boolean entity) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch <= 0x1f) {
                appendCharRef(output, ch);
            } else if (ch <= 0x7e) {
                if (entity) {
                    switch (ch) {
                    // In an entity value, '%' would start a parameter-entity reference, '&' a
                    // general reference, and '"' would close the literal. For example, a"b%
                    // becomes a&#x22;b&#x25;.
                    case '%':
                    case '&':
                    case '"':
                        appendCharRef(output, ch);
                        break;
                    default:
                        output.append(ch);
                        break;
                    }
                } else {
                    switch (ch) {
                    // Attribute defaults use named references instead, since '<' may not appear
                    // raw in an attribute value.
                    case '<':
                        output.append('&').append('l').append('t').append(';');
                        break;
                    case '&':
                        output.append('&').append('a').append('m').append('p').append(';');
                        break;
                    case '"':
                        output.append('&').append('q').append('u').append('o').append('t').append(';');
                        break;
                    default:
                        output.append(ch);
                        break;
                    }
                }
            } else if (ch <= 0x9f || ch == 0x2028) {
                appendCharRef(output, ch);
            } else {
                output.append(ch);
            }
        }
    }

    /**
     * Rebuilds DTD text from the declaration nodes in document order. Assumes a document element
     * whose children are all ElementNodes; children with unknown tag names are skipped.
     */
    String buildDtdString() {
        StringBuilder output = new StringBuilder();
        List<String> attListedElementNames = new ArrayList<String>();

        for (DomElement declElement = (DomElement) this.getDocumentElement()
                .getFirstChild(); declElement != null; declElement = (DomElement) declElement
                .getNextSibling()) {
            String eltName = declElement.getTagName();

            if (eltName.equals(ELEMENT)) {
                output.append("<!ELEMENT " + declElement.getAttribute("name") + " ");
                // Check for empty type
                if (declElement.getFirstChild() == null) {
                    output.append("(#PCDATA)");
                } else {
                    ContentModelStringBuilder printer = new ContentModelStringBuilder();
                    buildContentModel((DomElement) declElement.getFirstChild(), printer);
                    output.append(printer.getContentModel());
                }
                output.append(">\n");

            } else if (eltName.equals(ATTRIBUTE)) {

                // check if we already output all attdefs for this
                // element.

                String attElement = declElement.getAttribute("ext:element");

                // All attribute declarations of one element are written in a single ATTLIST at the
                // first of them. For example, attribute a for e, then an element, then attribute b
                // for e give one ATTLIST e listing a and b, and b is skipped here.
                if (attListedElementNames.contains(attElement)) {
                    continue;
                }

                output.append("<!ATTLIST " + attElement);

                DomElement attributeDecl = declElement;
                boolean moreAttributesOfThisElement = true;

                while (moreAttributesOfThisElement) {
                    output.append("\n    " + attributeDecl.getAttribute("name") + " ");
                    // 1) Type (enum or singleton)
                    String attType = "";
                    if (attributeDecl.hasAttribute("type")) {
                        attType = attributeDecl.getAttribute("type");
                    } // else -> attType = "" -> an Enum follows

                    // 2) Enum values
                    if (attributeDecl.getFirstChild() != null) {
                        attType = "";
                        for (DomElement enumeration = (DomElement) attributeDecl.getFirstChild()
                                .getFirstChildNode(); enumeration != null; enumeration = (DomElement) enumeration
                                .getNextSibling()) {
                            String option = enumeration.getAttribute("value");
                            if (attType.equals("")) {
                                attType = "(" + option;
                            } else {
                                attType = attType + "|" + option;
                            }
                        }
                        attType = attType + ")";
                    }
                    output.append(attType);

                    // 3) Default value (presence and use)
                    String use = attributeDecl.getAttribute("use");
                    String defaultValue = attributeDecl.getAttribute("value");

                    // Any use other than required, fixed or default, including a missing one, is
                    // written as #IMPLIED.
                    if (use.equals(REQUIRED_USE)) {
                        output.append(" #REQUIRED");
                    } else if (use.equals(FIXED_USE)) {
                        output.append(" #FIXED \"");
                        appendEscaped(output, defaultValue, false);
                        output.append('"');
                    } else if (use.equals(DEFAULT)) {
                        output.append(" \"");
                        appendEscaped(output, defaultValue, false);
                        output.append('"');
                    } else {
                        // implied
                        output.append(" #IMPLIED");
                    }

                    // search next declAtt of same elementName
                    moreAttributesOfThisElement = false;
                    // Scans past unrelated siblings. attributeDecl ends as the next declaration
                    // for the same element, or null.
                    attributeDecl = (DomElement) attributeDecl.getNextSibling();
                    while (!moreAttributesOfThisElement && attributeDecl != null) {
                        if (attributeDecl.getTagName().equals(ATTRIBUTE)
                                && attributeDecl.getAttribute("ext:element").equals(attElement)) {
                            // next attributeDecl belongs to same element
                            moreAttributesOfThisElement = true;
                        } else {
                            attributeDecl = (DomElement) attributeDecl.getNextSibling();
                        }
                    }
                } // end while moreAttributesOfThisElement

                output.append("\n>\n");
                attListedElementNames.add(attElement);

            } else if (eltName.equals(ENTITY_NAME)) {
                output.append("<!ENTITY ");
                String attName = declElement.getAttribute("ext:name");
                // A leading '%' marks a parameter entity, so "%ents" is written as "% ents".
                if (attName.startsWith("%")) {
                    output.append("% " + attName.substring(1));
                } else {
                    output.append(attName);
                }
                // A value takes precedence over public and system ids. Only the value is escaped;
                // ids are written raw. With neither a value nor a public id, a SYSTEM id is
                // written even when it is empty.
                if (declElement.hasAttribute("ext:value")) {
                    output.append(" \"");
                    appendEscaped(output, declElement.getAttribute("ext:value"), true);
                    output.append('"');
                } else if (declElement.hasAttribute("ext:public")) {
                    output.append(" PUBLIC \"" + declElement.getAttribute("ext:public") + "\"");
                    if (!declElement.getAttribute("ext:system").equals(EMPTY_STRING)) {
                        output.append(" \"" + declElement.getAttribute("ext:system") + "\"");
                    }
                } else {
                    output.append(" SYSTEM \"" + declElement.getAttribute("ext:system") + "\"");
                }
                // NDATA is added whenever the first child is an ext:notation reference.
                if (declElement.getFirstChild() instanceof DomElement) {
                    DomElement possibleNotation = (DomElement) declElement.getFirstChild();
                    if (possibleNotation.getTagName().equals(NOTATION_REF_NAME)) {
                        output.append(" NDATA " + possibleNotation.getAttribute("ref"));
                    }
                }
                output.append(">\n");
            } else if (eltName.equals(NOTATION_NAME)) {
                output.append("<!NOTATION " + declElement.getAttribute("name") + " ");
                if (declElement.hasAttribute("public")) {
                    output.append("PUBLIC \"" + declElement.getAttribute("public") + "\"");
                    // The system literal after PUBLIC is optional and left out when empty.
                    if (!declElement.getAttribute("system").equals(EMPTY_STRING)) {
                        output.append(" \"" + declElement.getAttribute("system") + "\"");
                    }
                } else {
                    output.append("SYSTEM \"" + declElement.getAttribute("system") + "\"");
                }
                output.append(">\n");
            } else if (eltName.equals(ANNOTATION_NAME)) {
                // The annotation's text is written back as a comment
                Node child = declElement.getFirstChild();
                if (child != null) {
                    // Only the first child's first child is read, and only when it is a Text node;
                    // other annotation content is dropped.
                    child = child.getFirstChild();
                    if (child instanceof Text) {
                        output.append("<!--" + ((Text) child).getData() + "-->\n");
                    }
                }
            } else if (eltName.equals(PE_REF_NAME)) {
                // The stored name is written unchanged with ';' appended; no '%' is added here.
                String name = declElement.getAttribute("ext:name");
                output.append(name);
                output.append(";\n");
            } else if (eltName.equals(PI_NAME)) {
                String target = declElement.getAttribute("ext:target");
                String data = declElement.getAttribute("ext:data");
                // Target and data are written unescaped, separated by one space.
                output.append("<?");
                output.append(target);
                output.append(' ');
                output.append(data);
                output.append("?>\n");
            }
        }

        return output.toString();
    }

    /**
     * Expects a complexType element. A missing content attribute means ANY. An unrecognised
     * content value reaches the builder with no begin or end call.
     */
    static void buildContentModel(Element declElement, EltDeclBuilder builder) {
        assert "complexType".equals(declElement.getTagName());
        String content = declElement.getAttribute("content");
        if (content.equals(EMPTY_STRING)) {
            // ANY
            builder.beginDeclaration(DeclType.ANY);
            builder.endDeclaration(DeclType.ANY);
        } else if (content.equals(EMPTY_TYPE)) {
            // EMPTY
            builder.beginDeclaration(DeclType.EMPTY);
            builder.endDeclaration(DeclType.EMPTY);
        } else if (content.equals(MIXED_TYPE)) {
            // MIXED
            builder.beginDeclaration(DeclType.MIXED);
            // Each child's name is added with multiplicity ONE and first=false, the first child
            // included.
            for (Element eltChild = (Element) declElement.getFirstChild(); eltChild != null; eltChild = (Element) eltChild
                    .getNextSibling()) {
                String name = eltChild.getAttribute("name");
                builder.addElement(name, MultType.ONE, false);
            }
            builder.endDeclaration(DeclType.MIXED);
        } else if (content.equals(ELEMENT_ONLY_TYPE)) {
            builder.beginDeclaration(DeclType.ELEMENT_CONTENT);
            // Element-only content takes exactly one top-level particle, the first child; any
            // further children are ignored.
            appendParticle((Element) declElement.getFirstChild(), builder, true);
            builder.endDeclaration(DeclType.ELEMENT_CONTENT);
        }
    }

    /**
     * first is true only for the top-level particle and for the first member of a group. An
     * unknown tag trips the assert and is otherwise ignored.
     */
    private static void appendParticle(Element declElement, EltDeclBuilder builder, boolean first) {
        String eltName = declElement.getTagName();
        if (eltName.equals(ELEMENT)) {
            MultType multiplicity = getMultiplicity(declElement);
            String name = declElement.getAttribute("ref");
            builder.addElement(name, multiplicity, first);
        } else if (eltName.equals(CHOICE_TYPE)) {
            appendGroup(declElement, builder, first, SeqType.CHOICE);
        } else if (eltName.equals(SEQUENCE_TYPE)) {
            appendGroup(declElement, builder, first, SeqType.SEQUENCE);
        } else {
            assert false : eltName;
        }
    }

    private static void appendGroup(Element declElement, EltDeclBuilder builder, boolean first, SeqType type) {
        MultType multiplicity = getMultiplicity(declElement);
        builder.beginGroup(type, multiplicity, first);

        // A group needs at least one child element; an empty one fails with a NullPointerException
        // in appendParticle.
        Element option = (Element) declElement.getFirstChild();

        appendParticle(option, builder, true);

        for (option = (Element) option.getNextSibling(); option != null; option = (Element) option.getNextSibling()) {
            appendParticle(option, builder, false);

        }
        builder.endGroup(type, multiplicity);
    }

    private static MultType getMultiplicity(Element elt) {

        // Only the exact strings "0" and "unbounded" count. Any other or missing minOccurs means
        // 1, and any other maxOccurs means at most 1. So minOccurs="0" maxOccurs="5" gives
        // ZERO_OR_ONE, and no attributes give ONE.
        String minOccurs = elt.getAttribute("minOccurs");
        String maxOccurs = elt.getAttribute("maxOccurs");

        if (minOccurs.equals(ZERO_VALUE)) {
            if (maxOccurs.equals(UNBOUNDED_VALUE)) {
                return MultType.ZERO_OR_MORE;
            } else {
                return MultType.ZERO_OR_ONE;
            }
        }

        else {
            if (maxOccurs.equals(UNBOUNDED_VALUE)) {
                return MultType.ONE_OR_MORE;
            } else {
                return MultType.ONE;
            }
        }
    }

    @Override
    protected void onRegister() {
        if (isDtd()) {
            // DTDs only drop their session cache entry; other schemas are registered with the catalog
            removeFromCache();
        } else {
            // Without an owning catalog the schema is not registered.
            DomCatalog catalog = (DomCatalog) getOwnerCatalog();
            if (catalog == null)
                return;
            catalog.registerSchema(getSchemaId(), getTargetNamespace());
        }
    }

    public void removeFromCache() {
        Session session = getSession();
        Map<DtdDocument, DeclarationCache> cache = DTD_CACHE.getValue(session);
        // No-op when the session has no cache map yet.
        if (cache != null) {
            cache.remove(this);
        }
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        // Deserialized documents are marked pending, so their DTD text is rebuilt from the nodes
        // and written back on the next flush.
        DtdStringCache.markPending(this);
        super.deserializePostProcess(deserializer);
    }

    @Override
    public boolean validate(DomNode node, ReportPrinter printer, Map<String, Object> parameters) {
        boolean result;
        try {
            result = super.validate(node, printer, parameters);
            // The ids are read only to check that they decode. Any Throwable, from these reads or
            // from super.validate, is reported and makes the result false.
            getSystemId();
            getPublicId();
            getSchemaId();
        } catch (Throwable t) {
            reportFailure("dom schema node", t, printer);
            result = false;
        }
        return result;
    }

}
