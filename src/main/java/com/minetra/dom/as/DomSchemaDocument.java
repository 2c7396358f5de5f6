package com.minetra.dom.as;

import com.minetra.core.Deserializer;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomEntity;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNotation;
import com.minetra.dom.DomText;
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
 * A non-standard class representing a DTD or XML Schema in an {@link com.minetra.dom.interfaces.MinetraDatabaseIf}.
 */
final public class DomSchemaDocument extends DomSchemaDocumentStore
    implements MinetraSchemaDocIf {
    
    /**
     * Internal subsets are not held by the DTD pool, so their declaration caches live here per
     * session, keyed by document. Entries are removed when the document is deleted or modified.
     */
    private static final SessionLocal<Map<DomSchemaDocument, DTDDeclCache>> INTERNAL_SUBSET_DECL_CACHE = SessionLocal.newSessionLocal();

    public static final int DTD_DOCUMENT = 1;
    public static final int XML_SCHEMA_DOCUMENT = 2;
    public static final int RELAX_NG_DOCUMENT = 3;

    public DomSchemaDocument(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Gets the schema type which contains the namespace URI of the grammar
     *  of this schema.
     * @return The type of this
     *  schema. The result of this method depends on the content type of this
     *  schema. The URIs for the different types are
     * <ul> 
     * <li> <code>"http://www.w3.org/TR/REC-xml"</code>: DTD.
     * <li> <code>"http://www.w3.org/2001/XMLSchema"</code>: XML Schema.
     * <li> <code>"http://relaxng.org/ns/structure/1.0"</code>: RELAX NG.
     * </ul>
     */
    public String getSchemaType() {
        final int contentType = getSchemaContentType();
        // Any other content type throws, so getContentType must return one of the three constants.
        switch (contentType) {
        case DTD_DOCUMENT:
            return "http://www.w3.org/TR/REC-xml";
        case XML_SCHEMA_DOCUMENT:
            return "http://www.w3.org/2001/XMLSchema";
        case RELAX_NG_DOCUMENT:
            return "http://relaxng.org/ns/structure/1.0";
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown content type " + contentType);
        }
    }

    /**
     * This method returns true if this "XMLSchema" document is actually a DTD.
     */
    public boolean isDTDDocument() {
        final int contentType = getSchemaContentType();
        return (contentType == DTD_DOCUMENT);
    }

    /**
     * Returns the targetNamespace attribute of the document element,
     * or <code>null</code> if there is no document element or the attribute
     * is absent or empty.
     */
    public String getTargetNamespace() {
        Element elem = getDocumentElement();
        if (elem != null) {
            final String value = elem.getAttributeNS(null, "targetNamespace");
            // getAttributeNS returns "" for a missing attribute, so absent and empty both map to
            // null.
            return value.equals("") ? null : value;
        }
        return null;
    }

    /**
     * Create a representation for the internal DTD subset of the given document.
     */
    public static DomSchemaDocument createInternalSubset(DomDocument associatedDocument) {
        // The temporary flag is inherited from the same option bit that createSchemaDocument sets
        // for temporary documents.
        final boolean temporary = ((associatedDocument.getOptions() & 8) != 0);
        final int options = 1;
        DomSchemaDocument internalSubset = DomSchemaDocument.createSchemaDocument(associatedDocument.getSegmentRef(), 0, temporary, options, DTD_DOCUMENT);
        internalSubset.setIsInternal(true);
        internalSubset.initInternal(associatedDocument);
        return internalSubset;
    }
    
    public static DomSchemaDocument createSchemaDocument(SegmentBase segment, long oid, boolean temporary, int options, int schemaType) {
        if (temporary) {
            options |= 8;
        }
        DomSchemaDocument doc = createDomSchemaDocument(segment, temporary, 2, 11, oid, options, schemaType, true);
        // Drops any DTD string cached for this document so the next toDtdString rebuilds it.
        DtdStringCache.invalidate(doc);
        return doc;
    }

    private void initInternal(DomDocument associatedDocument) {
        DomLibrary documentLib = associatedDocument.getOwnerLibrary();
        setOwnerDomLibraryUnprotected(documentLib);
        init(documentLib, false);
        // Without a library, the name base is taken from the associated document; the assert
        // states that init left it unset.
        if (documentLib == null) {
            assert getNameBase() == null;
            setNameBaseInternal(associatedDocument.getNameBase());
        }
    }

    /**
     * Gets the public ID of this DTD, decoded from the stored name.
     * Returns null if no public ID is present.
     */
    public String getPublicId() {
        return DomCatalog.decodeId(getName());
    }

    /**
     * Sets the public ID of this <code>DTD</code>.
     *
     * @param id  The new public ID of this <code>DTD</code> or
     *            <code>null</code> if no public ID is associated with
     *            it.
     */
    public void setPublicId(String id) {
        id = DomCatalog.encodeId(id);
        setName(id);
        // Clears the whole pool of this document's catalog, not only this document's entry. An
        // internal subset is skipped, which also avoids the null pool getDTDPool can return for
        // one.
        if (!isInternalSubset()) {
            // internal subset does not belong to the pool
            getDTDPool().clear();
        }
    }

    /**
     * Returns the identifier of this schema document, decoded from the stored name.
     * This is the same value as <code>getPublicId()</code>, and can be used both
     * for <code>DTD</code>s and XML Schemas.
     */
    public String getSchemaId() {
        return DomCatalog.decodeId(getName());
    }

    public void setSchemaId(String id) {
        id = DomCatalog.encodeId(id);
        setName(id);
    }

    /**
     * Gets the system ID of this DTD.
     */
    public String getSystemId() {
        return getSystemIdInternal();
    }

    /**
     * Sets the system ID of this <code>DTD</code>.
     *
     * @param systemId  The new system ID of this <code>DTD</code> or
     *                  <code>null</code> if no system ID is associated with
     *                  it.
     */
    public void setSystemId(String systemId) {
        setSystemIdInternal(systemId);
    }

    /**
     * Returns the string that comes after the last of any / and \ in the schema's system id,
     * typically this is the name of the schema like "minetra.dtd"
     */
    public String getSystemIdLocalPart() {
        String sysId = getSystemId();
        if (sysId != null) {
            // Empty tokens are skipped, so "a/b\c.dtd" gives "c.dtd" and "dir/" gives "dir". A
            // string made only of separators, such as "/", is returned unchanged.
            StringTokenizer systemIdParts = new StringTokenizer(sysId, "/\\");
            while (systemIdParts.hasMoreTokens()) {
                sysId = systemIdParts.nextToken();
            }
        }
        return sysId;
    }

    /**
     * Makes sure a document that is not an internal subset has a public id,
     * letting the catalog assign one if needed, and returns it.
     */
    public String ensurePublicId() {
        // An internal subset without a public id still gets null.
        if (getPublicId() == null && !isInternalSubset()) {
            DomCatalog catalog = getCatalog();
            catalog.autoAssignPublicId(this);
        }
        return getPublicId();
    }

    /**
     * Deletes this schema document, unlinking an internal subset from its doctype
     * and dropping cached data.
     */
    public void deleteBasicLibraryChild() {
        // Cleanup runs before the superclass deletion, while the doctype link can still be
        // followed. Both sides of the link are cleared.
        if (isInternalSubset()) {
            deleteFromInternalSubsetDeclCache();
            // If we were pointing to a docType, null out the reference to us
            DomDocumentType linkedDoctype = getDocumentTypeParent();
            if (linkedDoctype != null) {
                linkedDoctype.clearInternalSubset();
                setDocumentTypeParent(null);
            }
        }
        DtdStringCache.deleteSchemaDocument(this);
        super.deleteBasicLibraryChild();
    }

    /**
     * This method returns true if this DTD is the internal subset of its parent.
     */
    public boolean isInternalSubset() {
        return getIsInternal();
    }
    
    /**
     * Changes the references that this schemaDocument has to its doctype parent.
     * Used to maintain the self-reference of an internal subset, or to unplug a schemaDocument from it's parent.
     */
    public void setDoctypeParent(DomDocumentType docType) {
        setDocumentTypeParent(docType);
    }
    
    /**
     * Returns the <code>DomDocumentType</code> node this schema document is linked to,
     * or <code>null</code>.
     */
    public DomDocumentType getDoctypeParent() {
        return getDocumentTypeParent();
    }
    
    /**
     * Returns the external subset of the doctype this schema document is linked to,
     * or <code>null</code> if there is no such doctype.
     */
    public DomSchemaDocument getExternalSubset() {
        DomDocumentType doctype = getDocumentTypeParent();
        if (doctype != null) {
            return doctype.getExternalSubset();
        }
        else {
            return null;
        }
    }

    /**
     * This method returns true if this schema document is
     * empty, ie has no declarations.
     */
    public boolean isEmpty() {
        Element root = getDocumentElement();
        if (root == null) {
            return true;
        }
        else {
            // Any child node counts, including text or comments, so such a child makes the
            // document non-empty.
            Node firstElement = root.getFirstChild();
            return (firstElement == null);
        }
    }

    /**
     * Returns an iterator of the declaration elements in this
     * DTD.  The argument determines whether to iterator
     * over just this DTD, or to do so recursively through
     * any external subsets.
     */
    public Iterator<DomElement> getDeclarationIterator(boolean internalSubsetOnly) {
        List<DomElement> result = new ArrayList<DomElement>();
        // Internal-subset declarations come before those of the external subset, so callers that
        // keep only the first match let the internal subset win.
        getDeclarations(this, result, internalSubsetOnly);
        return result.iterator();
    }

    private void getDeclarations(DomSchemaDocument doc, List<DomElement> result, boolean internalSubsetOnly) {
        // Needs a document element, and every top-level child is cast to DomElement, so
        // declarations must be element nodes only.
        DomElement declaration = (DomElement) doc.getDocumentElement().getFirstChild();
        while (declaration != null) {
            result.add(declaration);
            declaration = (DomElement) declaration.getNextSibling();
        }
        // Only an internal subset recurses into its doctype's external subset; a plain DTD lists
        // only its own declarations.
        if (doc.isInternalSubset() && !internalSubsetOnly) {
            DomSchemaDocument externalDoc = doc.getExternalSubset();
            if (externalDoc != null) {
                getDeclarations(externalDoc, result, internalSubsetOnly);
            }
        }
    }

    private Iterator<DomElement> getElementsByName(String eltName, boolean internalSubsetOnly) {
        List<DomElement> result = new ArrayList<DomElement>();
        Iterator<DomElement> declIterator = getDeclarationIterator(internalSubsetOnly);
        while (declIterator.hasNext()) {
            DomElement declElement = declIterator.next();
            if (declElement.getTagName().equals(eltName)) {
                result.add(declElement);
            }
        }
        return result.iterator();
    }

    public ASModel getASModel(boolean internalSubsetOnly) {
        Element root = getDocumentElement();
        return new ASModelImpl(root, this, internalSubsetOnly);
    }

    /**
     * USED FOR DTD DOCUMENTS ONLY
     *
     * <p>Generates read-only notations for a <code>DomDocumentType</code>
     * from the notation declarations in this document and its external subset.
     */
    public void generateDoctypeNotations(List<DomNotation> notationList, DomDocument ownerDocument) {
        Iterator<DomElement> notationElts = getElementsByName("notation", false);
        while (notationElts.hasNext()) {
            DomElement notationElt = notationElts.next();
            String name = notationElt.getAttribute("name");
            String publicId;
            // A present but empty public or system attribute stays "", unlike entities, which map
            // it to null. Duplicate notation names are not filtered.
            if (notationElt.hasAttribute("public")) {
                publicId = notationElt.getAttribute("public");
            }
            else {
                publicId = null;
            }
            String systemId;
            if (notationElt.hasAttribute("system")) {
                systemId = notationElt.getAttribute("system");
            }
            else {
                systemId = null;
            }
            DomNotation notation = DomNotation.createNotation(ownerDocument, name, publicId, systemId);
            notation.setReadOnly(true);
            notationList.add(notation);
        }
    }

    /**
     * USED FOR DTD DOCUMENTS ONLY
     *
     * Generates the entities for a <code>DomDocumentType</code> from the entity declarations
     * in this document and its external subset
     * (see also {@link #generateDoctypeNotations}).
     */
    public void generateDoctypeEntities(List<DomEntity> entityList, DomDocument ownerDocument) {
        List<String> processedEntNames = new ArrayList<String>();
        Iterator<DomElement> entityElts = getElementsByName("ext:entity", false);
        while (entityElts.hasNext()) {
            boolean childIsNotation = false;
            DomElement entityElt = entityElts.next();
            String name = entityElt.getAttribute("ext:name");
            String publicId = entityElt.getAttribute("ext:public");
            String systemId = entityElt.getAttribute("ext:system");
            String value = entityElt.getAttribute("ext:value");
            String notation = null;
            DomNode firstChild = entityElt.getFirstChild();
            // A notation reference is recognised only as the first child. In that case the entity
            // gets no replacement text.
            if (firstChild != null && firstChild.getNodeType() == ELEMENT_NODE) {
                DomElement possibleNotation = (DomElement) firstChild;
                if (possibleNotation.getTagName().equals("ext:notation")) {
                    notation = possibleNotation.getAttribute("ref");
                    childIsNotation = true;
                }
            }
            // getAttribute returns "" for a missing attribute, so an absent or empty public or
            // system id becomes null. An empty value is still appended below if the ext:value
            // attribute exists.
            if (publicId.equals("")) {
                publicId = null;
            }
            if (systemId.equals("")) {
                systemId = null;
            }
            // Entities must only be created once;
            // the declarations might contain multiple definitions for them.
            // We use the first one.
            if (!processedEntNames.contains(name)) {
                processedEntNames.add(name);
                DomEntity entity = DomEntity.createEntity(ownerDocument, name, publicId, systemId, notation);
                if (entityElt.hasChildNodes() && !childIsNotation) {
                    // Child nodes within the entity, the entity can be expanded.
                    DomNode entityChild = firstChild;
                    while (entityChild != null) {
                        // make a node copy of the entity children in the
                        // schema document, if we would use the original nodes
                        // the nodes would dissapear when deleting the schema document
                        DomNode importedEntityChild = ownerDocument.copyNode(entityChild);
                        entity.appendChild(importedEntityChild);
                        importedEntityChild.setReadOnlyDeep(true);
                        entityChild = entityChild.getNextSibling();
                    }
                }
                else if (entityElt.hasAttribute("ext:value")) {
                    // No child nodes within the entity, the node value will need to be expanded.
                    DomText valueNode = ownerDocument.createTextNode(value);
                    entity.appendChild(valueNode);
                    valueNode.setReadOnly(true);
                }
                // The entity is made read-only only after its children are attached.
                entity.setReadOnly(true);
                entityList.add(entity);
            }
        }
    }

    /**
     * Returns the value of the given attribute of the first <code>ext:entity</code>
     * declaration whose <code>ext:name</code> equals the given entity name,
     * or <code>null</code> if there is no such entity or the attribute is empty.
     *
     * @param entityName The name of the entity on which an attribute should be searched for.
     * @param attributeName The name of the attribute to read from the entity declaration.
     */
    public String getExtensionInfoForEntity(String entityName, String attributeName) {
        // entityName must not be null. The first matching declaration wins, internal subset first.
        Iterator<DomElement> entityElts = getElementsByName("ext:entity", false);
        while (entityElts.hasNext()) {
            DomElement entityElt = entityElts.next();
            String name = entityElt.getAttribute("ext:name");
            if (entityName.equals(name)) {
                String expandedSystemId = entityElt.getAttribute(attributeName);
                // An empty or missing attribute gives null.
                if (expandedSystemId.length() == 0) {
                    return null;
                }
                else {
                    return expandedSystemId;
                }
            }
        }
        return null;
    }

    /**
     * Serializes this schema
     */
    public String serializeToString() {
        if (isDTDDocument()) {
            return toDtdString();
        }
        else {
            return toString();
        }
    }

    /**
     * Returns true if this document represents an XML Schema or RELAX NG, and not an internal subset or DTD
     */
    public boolean representsXMLSchema() {
        // True for any content type other than DTD, including RELAX NG.
        return !isDTDDocument();
    }

    /**
     * USED FOR DTD AND INTERNAL SUBSET DOCUMENTS ONLY
     *
     * Retrieves the DTD in string form.
     */
    public String toDtdString() {
        // Internal subsets are not cached by the DTD pool.
        String result;
        // A plain DTD looks the string up in its catalog's pool, builds it on a miss and registers
        // the result.
        if (isInternalSubset()) {
            result = DtdStringCache.getDtdString(this);
        }
        else {
            CachedDTDPool pool = getDTDPool();
            result = pool.findDTDString(this);
            if (result == null) {
                result = DtdStringCache.getDtdString(this);
                pool.registerDTDString(this, result);
            }
        }
        return result;
    }

    /**
     * An internal subset builds its cache once per session on top of the pooled cache of its
     * external subset, or with no base when there is none.
     */
    public DTDDeclCache getDTDDeclCache() {
        if (isInternalSubset()) {
            Map<DomSchemaDocument, DTDDeclCache> cache = getInternalSubsetDeclCache();
            DTDDeclCache result = cache.get(this);
            if (result == null) {
                DomSchemaDocument externalSubset = getExternalSubset();
                DTDDeclCache baseCache;
                if (externalSubset == null) {
                    baseCache = null;
                }
                else {
                    baseCache = getDTDPool().getDtdCache(externalSubset);
                }
                result = new DTDDeclCache(this, baseCache);
                cache.put(this, result);
            }
            return result;
        }
        else {
            return getDTDPool().getDtdCache(this);
        }
    }

    private Map<DomSchemaDocument, DTDDeclCache> getInternalSubsetDeclCache() {
        Session session = getSession();
        Map<DomSchemaDocument, DTDDeclCache> cache = INTERNAL_SUBSET_DECL_CACHE.get(session);
        if (cache == null) {
            cache = new HashMap<DomSchemaDocument, DTDDeclCache>();
            INTERNAL_SUBSET_DECL_CACHE.set(session, cache);
        }
        return cache;
    }

    /**
     * Returns null for an internal subset whose doctype has no external subset. getDTDDeclCache
     * asks for the pool only when an external subset exists.
     */
    CachedDTDPool getDTDPool() {
        final DomSchemaDocument baseDoc;
        if (isInternalSubset()) {
            // An internal subset uses the pool of its external subset.
            baseDoc = getExternalSubset();
        }
        else {
            baseDoc = this;
        }
        if (baseDoc != null) {
            return DomCatalog.getDTDPool(baseDoc.getCatalog());
        }
        else {
            return null;
        }
    }

    private static void appendCharacterRef(StringBuilder output, char ch) {
        output.append("&#x");
        // Hex digits are uppercased with a fixed locale so the output does not depend on the
        // default locale, e.g. 0xAB gives "&#xAB;".
        output.append(Integer.toHexString(ch).toUpperCase(Locale.ENGLISH));
        output.append(';');
    }

    /**
     * Escapes one character at a time, so a surrogate pair is copied unchanged. Control characters
     * up to 31 become hex references, e.g. tab (9) gives "&#x9;" and newline (10) gives "&#xA;".
     * In entity values '%', '&' and '"' become "&#x25;", "&#x26;" and "&#x22;". In attribute
     * values '&', '<' and '"' become named entities, and '>' and '\'' are left as they are.
     */
    private static void appendEntityOrAttributeValue(StringBuilder output, String value, boolean entity) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch <= 31) {
                appendCharacterRef(output, ch);
            }
            else if (ch <= 126) {
                if (entity) {
                    // As required by the spec
                    switch (ch) {
                    case '%':
                        appendCharacterRef(output, ch);
                        break;
                    case '&':
                        appendCharacterRef(output, ch);
                        break;
                    case '"':
                        appendCharacterRef(output, ch);
                        break;
                    default:
                        output.append(ch);
                    }
                }
                else {
                    switch (ch) {
                    case '&':
                        output.append("&amp;");
                        break;
                    case '<':
                        output.append("&lt;");
                        break;
                    case '"':
                        output.append("&quot;");
                        break;
                    default:
                        output.append(ch);
                    }
                }
            }
            else if (ch <= 159 || ch == 8232) {
                appendCharacterRef(output, ch);
            }
            else {
                // A 'ordinary', hopefully readable in Unicode, character.
                output.append(ch);
            }
        }
    }

    /**
     * Internal method that actually does the work for fetching the DTD as string.
     *
     * <p>Declarations are printed in document order. All attribute declarations
     * of one element are printed in a single ATTLIST at the position of the first
     * attribute declaration of that element.
     */
    String toDtdStringInternal() {
        StringBuilder output = new StringBuilder();

        List<String> attListedElementNames = new ArrayList<String>();

        DomElement declElement = (DomElement) getDocumentElement().getFirstChild();
        while (declElement != null) {
            String eltName = declElement.getTagName();
            if (eltName.equals("element")) {
                output.append("<!ELEMENT " + declElement.getAttribute("name") + " ");
                // An element declaration without children prints "(#PCDATA)".
                if (declElement.getFirstChild() == null) {
                    output.append("(#PCDATA)");
                }
                else {
                    EltDeclPrinter printer = new EltDeclPrinter();
                    elementRecursePrint((DomElement) declElement.getFirstChild(), printer);
                    output.append(printer.getPrintedForm());
                }
                output.append(">\n");
            }
            else if (eltName.equals("attribute")) {
                final String attElement = declElement.getAttribute("ext:element");
                // All attribute declarations of one element go into a single ATTLIST at the
                // position of the first one. For "attribute a of X, element Y, attribute b of X"
                // this prints "<!ATTLIST X a … b …>" and then Y's ELEMENT declaration.
                if (!attListedElementNames.contains(attElement)) {
                    // Print this and all following attribute declarations
                    // of the same element in one ATTLIST.
                    output.append("<!ATTLIST " + attElement);
                    DomElement attributeDecl = declElement;
                    boolean moreAttributesOfThisElement = true;
                    while (moreAttributesOfThisElement) {
                        output.append("\n    " + attributeDecl.getAttribute("name") + " ");
                        String attType = "";
                        if (attributeDecl.hasAttribute("type")) {
                            attType = attributeDecl.getAttribute("type");
                        }
                        // A child holding enumeration elements replaces any type attribute, e.g.
                        // values "a" and "b" print "(a|b)".
                        if (attributeDecl.getFirstChild() != null) {
                            attType = "";
                            DomElement enumeration = (DomElement) attributeDecl.getFirstChild().getFirstChild();
                            while (enumeration != null) {
                                String option = enumeration.getAttribute("value");
                                if (attType.equals("")) {
                                    attType = "(" + option;
                                }
                                else {
                                    attType = attType + "|" + option;
                                }
                                enumeration = (DomElement) enumeration.getNextSibling();
                            }
                            attType = attType + ")";
                        }
                        output.append(attType);
                        String use = attributeDecl.getAttribute("use");
                        String defaultValue = attributeDecl.getAttribute("value");
                        // "required", "fixed" and "default" are recognised; any other use value,
                        // including none, prints #IMPLIED.
                        if (use.equals("required")) {
                            output.append(" #REQUIRED");
                        }
                        else if (use.equals("fixed")) {
                            output.append(" #FIXED \"");
                            appendEntityOrAttributeValue(output, defaultValue, false);
                            output.append('"');
                        }
                        else if (use.equals("default")) {
                            output.append(" \"");
                            appendEntityOrAttributeValue(output, defaultValue, false);
                            output.append('"');
                        }
                        else {
                            output.append(" #IMPLIED");
                        }
                        // Check if another attribute is of the current element and go to it
                        moreAttributesOfThisElement = false;
                        attributeDecl = (DomElement) attributeDecl.getNextSibling();
                        while (!moreAttributesOfThisElement && attributeDecl != null) {
                            if (attributeDecl.getTagName().equals("attribute") && attributeDecl.getAttribute("ext:element").equals(attElement)) {
                                moreAttributesOfThisElement = true;
                            }
                            else {
                                attributeDecl = (DomElement) attributeDecl.getNextSibling();
                            }
                        }
                    }
                    output.append("\n>\n");
                    attListedElementNames.add(attElement);
                }
            }
            else if (eltName.equals("ext:entity")) {
                output.append("<!ENTITY ");
                String attName = declElement.getAttribute("ext:name");
                // A stored name starting with '%' is a parameter entity and prints as "% name".
                if (attName.startsWith("%")) {
                    output.append("% " + attName.substring(1));
                }
                else {
                    output.append(attName);
                }
                // ext:value wins over ext:public, which wins over ext:system. Public and system
                // ids are written without escaping.
                if (declElement.hasAttribute("ext:value")) {
                    output.append(" \"");
                    appendEntityOrAttributeValue(output, declElement.getAttribute("ext:value"), true);
                    output.append('"');
                }
                else if (declElement.hasAttribute("ext:public")) {
                    output.append(" PUBLIC \"" + declElement.getAttribute("ext:public") + "\"");
                    if (!declElement.getAttribute("ext:system").equals("")) {
                        output.append(" \"" + declElement.getAttribute("ext:system") + "\"");
                    }
                }
                else {
                    output.append(" SYSTEM \"" + declElement.getAttribute("ext:system") + "\"");
                }
                if (declElement.getFirstChild() instanceof DomElement) {
                    DomElement possibleNotation = (DomElement) declElement.getFirstChild();
                    if (possibleNotation.getTagName().equals("ext:notation")) {
                        output.append(" NDATA " + possibleNotation.getAttribute("ref"));
                    }
                }
                output.append(">\n");
            }
            else if (eltName.equals("notation")) {
                output.append("<!NOTATION " + declElement.getAttribute("name") + " ");
                if (declElement.hasAttribute("public")) {
                    output.append("PUBLIC \"" + declElement.getAttribute("public") + "\"");
                    if (!declElement.getAttribute("system").equals("")) {
                        output.append(" \"" + declElement.getAttribute("system") + "\"");
                    }
                }
                else {
                    output.append("SYSTEM \"" + declElement.getAttribute("system") + "\"");
                }
                output.append(">\n");
            }
            else if (eltName.equals("annotation")) {
                Node child = declElement.getFirstChild();
                if (child != null) {
                    child = child.getFirstChild();
                    // Only the text of the first grandchild of the annotation becomes the comment.
                    if (child instanceof Text) {
                        output.append("<!--" + ((Text) child).getData() + "-->\n");
                    }
                }
            }
            else if (eltName.equals("ext:pe-ref")) {
                // The name is printed exactly as stored followed by ';'; no '%' is added here.
                String name = declElement.getAttribute("ext:name");
                output.append(name);
                output.append(";\n");
            }
            else if (eltName.equals("ext:pi")) {
                String target = declElement.getAttribute("ext:target");
                String data = declElement.getAttribute("ext:data");
                output.append("<?");
                output.append(target);
                output.append(' ');
                output.append(data);
                output.append("?>\n");
            }
            declElement = (DomElement) declElement.getNextSibling();
        }
        return output.toString();
    }

    /**
     * This method is used to print the definition of a toplevel element.
     * It is the entry into the recursion. It serves as base case where we
     * interpret the content then call the recursive method.
     */
    static void elementRecursePrint(Element declElement, EltDeclBuilder builder) {
        // A content value other than the four handled here emits nothing, not even a start or end
        // declaration.
        assert "complexType".equals(declElement.getTagName());
        String content = declElement.getAttribute("content");
        if (content.equals("")) {
            builder.startDecl(EltDeclBuilder.DeclType.ANY);
            builder.endDecl(EltDeclBuilder.DeclType.ANY);
        }
        else if (content.equals("empty")) {
            builder.startDecl(EltDeclBuilder.DeclType.EMPTY);
            builder.endDecl(EltDeclBuilder.DeclType.EMPTY);
        }
        else if (content.equals("mixed")) {
            builder.startDecl(EltDeclBuilder.DeclType.MIXED);
            // if the result is mixed content, then all descendants must be element decls with one
            Element eltChild = (Element) declElement.getFirstChild();
            while (eltChild != null) {
                String name = eltChild.getAttribute("name");
                builder.element(name, EltDeclBuilder.MultType.ONE, false);
                eltChild = (Element) eltChild.getNextSibling();
            }
            builder.endDecl(EltDeclBuilder.DeclType.MIXED);
        }
        else if (content.equals("elementOnly")) {
            builder.startDecl(EltDeclBuilder.DeclType.ELEMENT_CONTENT);
            // in this case, the only descendant is a single sequence or choice term,
            // so call the general recursion
            elementRecursePrint((Element) declElement.getFirstChild(), builder, true);
            builder.endDecl(EltDeclBuilder.DeclType.ELEMENT_CONTENT);
        }
    }

    private static void elementRecursePrint(Element declElement, EltDeclBuilder builder, boolean first) {
        // either declElement is a sequence, choice, or element node
        String eltName = declElement.getTagName();
        if (eltName.equals("element")) {
            // format is name followed by occurrence symbol
            EltDeclBuilder.MultType multiplicity = getMultiplicity(declElement);
            // Element particles inside groups use "ref", while mixed-content children use "name".
            String name = declElement.getAttribute("ref");
            builder.element(name, multiplicity, first);
        }
        else if (eltName.equals("choice")) {
            elementRecursePrintSequence(declElement, builder, first, EltDeclBuilder.SeqType.CHOICE);
        }
        else if (eltName.equals("sequence")) {
            elementRecursePrintSequence(declElement, builder, first, EltDeclBuilder.SeqType.SEQUENCE);
        }
        else {
            assert false : eltName;
        }
    }

    /**
     * The group must have at least one child, because the first option is read without a null
     * check.
     */
    private static void elementRecursePrintSequence(Element declElement, EltDeclBuilder builder, boolean first, EltDeclBuilder.SeqType type) {
        // print the first option, then all following options, enclosed by the start and end of the sequence
        EltDeclBuilder.MultType multiplicity = getMultiplicity(declElement);
        builder.startSeq(type, multiplicity, first);
        Element option = (Element) declElement.getFirstChild();
        // first is true only for the first option of a group, so the builder can place separators
        // between options.
        elementRecursePrint(option, builder, true);
        option = (Element) option.getNextSibling();
        while (option != null) {
            elementRecursePrint(option, builder, false);
            option = (Element) option.getNextSibling();
        }
        builder.endSeq(type, multiplicity);
    }

    /**
     * minOccurs other than "0", including absent, counts as one, and maxOccurs other than
     * "unbounded" counts as at most one. For example min 2, max 5 gives ONE, and min 0, max 3
     * gives ZERO_OR_ONE.
     */
    private static EltDeclBuilder.MultType getMultiplicity(Element elt) {
        String minOccurs = elt.getAttribute("minOccurs");
        String maxOccurs = elt.getAttribute("maxOccurs");
        if (minOccurs.equals("0")) {
            if (maxOccurs.equals("unbounded")) {
                return EltDeclBuilder.MultType.ZERO_OR_MORE;
            }
            else {
                return EltDeclBuilder.MultType.ZERO_OR_ONE;
            }
        }
        else {
            if (maxOccurs.equals("unbounded")) {
                return EltDeclBuilder.MultType.ONE_OR_MORE;
            }
            else {
                return EltDeclBuilder.MultType.ONE;
            }
        }
    }

    protected void modified() {
        // For a DTD, only this document's session entry in the internal-subset declaration cache
        // is dropped here.
        if (isDTDDocument()) {
            deleteFromInternalSubsetDeclCache();
        }
        else {
            // The parent, when present, must be a catalog, or this cast fails. Grammars are
            // removed from the pools by schema id and target namespace.
            DomCatalog catalog = (DomCatalog) getParentNodeInternal();
            if (catalog == null) {
                // Not attached to a catalog.
                return;
            }
            catalog.removeGrammarFromPools(getSchemaId(), getTargetNamespace());
        }
    }

    public void deleteFromInternalSubsetDeclCache() {
        Session session = getSession();
        Map<DomSchemaDocument, DTDDeclCache> cache = INTERNAL_SUBSET_DECL_CACHE.get(session);
        if (cache != null) {
            cache.remove(this);
        }
    }

    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        // Cached DTD should be rebuild.
        DtdStringCache.invalidate(this);
        super.deserializePostProcess(deserializer);
    }

    public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter pw) {
        boolean result;
        try {
            result = super.checkDomNodeConsistency(inputParam, pw);
            // These getters run only so that a decoding failure shows up as an error. Any
            // Throwable, including one from the superclass check, is reported and makes the result
            // false.
            getSystemId();
            getPublicId();
            getSchemaId();
        }
        catch (Throwable t) {
            printDomNodeErrorMessage("dom schema node", t, pw);
            return false;
        }
        return result;
    }
}
