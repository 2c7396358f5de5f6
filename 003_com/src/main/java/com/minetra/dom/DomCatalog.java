/*
 * Holds the schema items of one library as DtdDocument children, found by an encoded ID, a numeric
 * id or a target namespace, optionally walking up to the catalog of the owning library's parent
 * library. Public AS-model operations unwrap SchemaModel wrappers to reach the child documents,
 * and each lookup wraps its result in a new SchemaModel. Loading parses a DTD or an XML Schema
 * into a new document and appends it; an XML Schema is also parsed into the grammar pool of the
 * config's catalog. Each session keeps one schema cache and one grammar pool per catalog.
 * Insertions, replacements, public-ID changes and removal of non-schema items clear this catalog's
 * schema cache, while removing an XML Schema item drops its grammar from every pool in the session
 * that can see it.
 */
package com.minetra.dom;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.parser.DocumentParser;
import com.minetra.core.parser.SchemaGrammarPool;
import com.minetra.dom.storage.DtdDocument;
import com.minetra.dom.storage.SchemaCache;
import com.minetra.dom.storage.SchemaDocumentWalker;
import com.minetra.dom.storage.SchemaModel;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.IteratorView;
import com.minetra.util.MinetraNodeSerializer;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.LSInputImpl;
import com.minetra.xDB_10_5_11.SchemaUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * Every insertion, replacement and removal path refuses a child that is not a DtdDocument, so the
 * child loops below can cast each child to DtdDocument.
 */
public final class DomCatalog extends SlotBackedNode implements MinetraCatalogIf {

    private static final String PUBLIC_ID_SUFFIX = "//EN";
    /**
     * A generated public ID is this prefix, then a counter, then PUBLIC_ID_SUFFIX; the counter
     * starts at the document's own id.
     */
    public static final String GENERATED_ID_PREFIX = "-//EXAMPLE-VENDOR/Generated Public ID ";

    /**
     * A per-session table from catalog to schema cache, filled lazily by schemaCacheOf.
     */
    private static final SessionLocal<Map<DomCatalog, SchemaCache>> SCHEMA_CACHES = SessionLocal.newSessionLocal();
    /**
     * A per-session table from catalog to grammar pool, filled lazily by getGrammarPool;
     * removeSchemaGrammar scans every entry of it.
     */
    private static final SessionLocal<Map<DomCatalog, SchemaGrammarPool>> GRAMMAR_POOLS = SessionLocal.newSessionLocal();

    DomCatalog(Page page, int slot) {
        super(page, slot);
    }

    public static DomCatalog create(SegmentBase segment, DomLibrary ownerLibrary, int options) {
        DomCatalog catalog = createNode(segment, false, 2, 12, -1L, options, -1);
        // The owner library must be set before any lookup that traverses parents, because
        // getParentCatalog starts from getOwnerLibrary.
        catalog.setOwner(ownerLibrary, false);
        return catalog;
    }

    /**
     * @minetra-method description="Create a new <code>DtdDocument</code> for this catalog"
     */
    public DtdDocument newDocument(int schemaType, boolean willBeStored) {
        // Only a document that will be stored gets a real node id; a transient one gets 0. The
        // document is owned and linked here but is not yet a child, so lookups find it only after
        // appendChild or addASModel.
        long id = willBeStored ? allocateNodeId(): 0;
        DtdDocument document = DtdDocument.create(getSegment(), id, false, 1, schemaType);
        document.setOwnerCatalog(this);
        document.setOwnerNode(this, false);
        setLink(document);
        return document;
    }

    @Override
    public DomCatalog getContainingCatalog() {
        return this;
    }

    private DomCatalog getParentCatalog() {
        // The parent catalog is the catalog of the owning library's own owner library; a top-level
        // library yields null, which ends every parent walk below.
        MinetraLibraryIf parentOfOwnerLibrary = getOwnerLibrary().getOwnerLibrary();
        if (parentOfOwnerLibrary != null) {
            return (DomCatalog) parentOfOwnerLibrary.getCatalog();
        }
        return null;
    }

    /**
     * Encode an ID so that it contains no '/' characters
     */
    public static String encodeId(String id) {
        if (id == null) {
            return null;
        }
        // Example: "a/b/c" becomes "a>b>c". An already encoded ID has no '/' left, so encoding it
        // again changes nothing and callers may encode twice.
        return id.replace('/', '>');
    }

    public static String decodeId(String id) {
        if (id == null) {
            return null;
        }
        // Turns child names back into caller IDs, as collectIds does.
        return id.replace('>', '/');
    }

    /**
     * @minetra-method description="Check if a catalog item with this publicId exists" category="query"
     */
    @Override
    public boolean publicIdExists(String publicId) {
        return publicIdExists(publicId, false);
    }

    /**
     * @minetra-method description="Check if a catalog item with this publicId exists" category="query"
     */
    @Override
    public boolean idExists(String id, boolean traverseParents) {
        id = encodeId(id);
        // A null ID reports false without searching.
        if (id == null) {
            return false;
        }
        return findDocument(id, traverseParents) != null;
    }

    /**
     * @minetra-method description="Check if a catalog item with this publicId exists" category="query"
     */
    @Override
    public boolean publicIdExists(String publicId, boolean traverseParents) {
        // Public IDs and other IDs share one set of encoded child names, so this is the same
        // lookup as idExists.
        return idExists(publicId, traverseParents);
    }

    /**
     * @minetra-method description="Set the publicId of an as model" category="modifier"
     */
    @Override
    public void setPublicId(String publicId, ASModel model) {
        // The ID is stored encoded, the form findDocument searches for. Only this setter clears
        // the schema cache; setSystemId and setSchemaId leave it as it is.
        publicId = encodeId(publicId);
        DtdDocument containedDoc = unwrap(model);
        containedDoc.setPublicId(publicId);
        clearSchemaCache();
    }

    /**
     * @minetra-method description="Set the systemId of a catalog item" category="modifier"
     */
    @Override
    public void setSystemId(String systemId, ASModel model) {
        DtdDocument containedDoc = unwrap(model);
        containedDoc.setSystemId(systemId);
    }

    /**
     * @minetra-method description="Set the schemaId of an XML Schema" category="modifier"
     */
    @Override
    public void setSchemaId(String fileName, ASModel model) {
        // A null file name is refused before the model is unwrapped.
        if (fileName == null) {
            throw new MinetraException(100, "fileName");
        }
        DtdDocument containedDoc = unwrap(model);
        containedDoc.setSchemaId(fileName);
    }

    /**
     * @minetra-method description="Add a catalog item to this catalog" category="modifier"
     */
    @Override
    public void addASModel(ASModel model) {
        DtdDocument containedDoc = unwrap(model);
        // This goes through the checked appendChild, so a non-DtdDocument is refused and the cache
        // is cleared. A null model ends in the same exception, because unwrap passes null through
        // and null is not a DtdDocument.
        appendChild(containedDoc);
    }

    /**
     * @minetra-method description="Remove a catalog item from this catalog" category="modifier"
     */
    @Override
    public void removeASModel(ASModel model) {
        DtdDocument containedDoc = unwrap(model);
        // Removal happens in the catalog that owns the document, which need not be this catalog.
        DomCatalog ownerCatalog = (DomCatalog) containedDoc.getOwnerNode();
        ownerCatalog.removeDocument(containedDoc);
    }

    /**
     * @minetra-method description="Return an iterator over this catalogs contents" iterator="asmodel"
     */
    @Override
    public IterableIterator<ASModel> getASModels() {
        return getASModels(false);
    }

    /**
     * @minetra-method description="Return an iterator over this catalogs contents" iterator="asmodel"
     */
    @Override
    public IterableIterator<ASModel> getASModels(boolean traverseParents) {
        // The models are gathered into a list first, so the returned iterator is a snapshot that
        // does not follow later changes.
        ArrayList<ASModel> result = Lists.newArrayList();
        collectASModels(result, traverseParents);
        return IteratorView.wrap(result.iterator());
    }

    protected void collectASModels(ArrayList<ASModel> result, boolean traverseParents) {
        // Local items come first in child order, then each ancestor's. Unlike collectIds, an ID
        // held by several catalogs is listed once per catalog.
        for (DtdDocument doc = (DtdDocument) getFirstChild(); doc!=null; doc = (DtdDocument) doc.getNextSibling()) {
            result.add(new SchemaModel(doc.getDocumentElement(), doc, false));
        }
        if (traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.collectASModels(result, traverseParents);
            }
        }
    }

    public DtdDocument findDocumentOrDefault(String publicId) {
        // Fallback order: the ID through all ancestors, then this catalog's default ID through all
        // ancestors, then the parent's fallback. The parent gets null, which finds nothing, so it
        // moves straight on to its own default ID.
        DtdDocument result = findDocument(publicId, true);
        if (result == null) {
            String defaultId = getDefaultId();
            result = findDocument(defaultId, true);
            if (result == null) {
                DomCatalog parentCatalog = getParentCatalog();
                if (parentCatalog != null) {
                    return parentCatalog.findDocumentOrDefault(null);
                }
            }
        }
        return result;
    }

    public DtdDocument getDocument(String name, boolean traverseParents) {
        return findDocument(name, traverseParents);
    }

    public DtdDocument findDocumentByNamespace(String namespace, boolean traverseParents) {
        // Null and empty namespaces never match, so an item without a target namespace can't be
        // found this way.
        if (namespace == null || "".equals(namespace)) {
            return null;
        }
        for(DtdDocument doc = (DtdDocument) getFirstChild(); doc!=null; doc = (DtdDocument) doc.getNextSibling()) {
            // The first child in child order whose root element has an equal unqualified
            // targetNamespace attribute wins, so local matches shadow those in ancestors.
            String targetNamespace = doc.getDocumentElement().getAttributeNS(null, "targetNamespace");
            if (namespace.equals(targetNamespace)) {
                return doc;
            }
        }
        if (traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findDocumentByNamespace(namespace, true);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public DtdDocument findDocument(String name, boolean traverseParents) {
        if (name == null) {
            return null;
        }
        // The name is encoded once here. The recursive call passes the encoded name, and encoding
        // it again has no effect.
        name = encodeId(name);
        DtdDocument doc = (DtdDocument) getChildByName(name);
        if (doc == null && traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findDocument(name, traverseParents);
            } else {
                return null;
            }
        }
        return doc;
    }

    private DtdDocument findDocumentById(long id, boolean traverseParents) {
        // This looks up by numeric node id rather than by name; the only caller here passes false,
        // so only local children are searched.
        DtdDocument doc = (DtdDocument) getChildById(id);
        if (doc == null && traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.findDocumentById(id, traverseParents);
            } else {
                return null;
            }
        }
        return doc;
    }

    /**
     * @minetra-method description="Return an ASModel by its catalog id" category="query"
     */
    @Override
    public ASModel getASModelByCatalogId(long id) {
        DtdDocument doc = findDocumentById(id, false);
        if (doc != null) {
            // Each call returns a fresh wrapper around the same stored document.
            return new SchemaModel(doc.getDocumentElement(), doc, false);
        }
        return null;
    }

    /**
     * @minetra-method description="Return an ASModel by its public id" category="query"
     */
    @Override
    public ASModel getASModelByPublicId(String publicId) {
        return getASModelById(publicId, false);
    }

    /**
     * @minetra-method description="Return an ASModel by its public id" category="query"
     */
    @Override
    public ASModel getASModelByPublicId(String publicId, boolean traverseParents) {
        return getASModelById(publicId, traverseParents);
    }

    /**
     * @minetra-method description="Return an ASModel by its public id" category="query"
     */
    @Override
    public ASModel getASModelById(String id, boolean traverseParents) {
        // A null ID finds nothing at any level, so getDefaultASModel returns null when no default
        // is set.
        DtdDocument doc = findDocument(id, traverseParents);
        if (doc != null) {
            return new SchemaModel(doc.getDocumentElement(), doc, false);
        } else if (traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                return parentCatalog.getASModelById(id, traverseParents);
            }
            return null;
        }
        return null;
    }

    /**
     * @minetra-method description="return an iterator over the public id's in this catalog" iterator="string"
     */
    @Override
    public IterableIterator<String> getPublicIds() {
        return getPublicIds(false);
    }

    /**
     * @minetra-method description="return an iterator over the public id's in this catalog" iterator="string"
     */
    @Override
    public IterableIterator<String> getPublicIds(boolean traverseParents) {
        // Public IDs are the IDs of DTD items only, chosen by the XML recommendation's schema-type
        // URI.
        return getIds("http://www.w3.org/TR/REC-xml", traverseParents);
    }

    /**
     * @minetra-method description="return an iterator over the public id's in this catalog" iterator="string"
     */
    @Override
    public IterableIterator<String> getIds(boolean traverseParents) {
        ArrayList<String> result = Lists.newArrayList();
        // A null schema type lists items of every type.
        collectIds(result, traverseParents, null);
        return IteratorView.wrap(result.iterator());
    }

    /**
     * @minetra-method description="return an iterator over the public id's in this catalog" iterator="string"
     */
    @Override
    public IterableIterator<String> getIds(String schemaType, boolean traverseParents) {
        ArrayList<String> result = Lists.newArrayList();
        collectIds(result, traverseParents, schemaType);
        return IteratorView.wrap(result.iterator());
    }

    protected void collectIds(ArrayList<String> result, boolean traverseParents, String schemaType) {
        boolean allTypes = schemaType == null;
        for (DtdDocument doc = (DtdDocument) getFirstChild(); doc != null; doc = (DtdDocument) doc.getNextSibling()) {
            // IDs are decoded back to their '/' form. An ID already in the result is skipped, so
            // when a nearer catalog has already added an ID, an ancestor's item with the same ID
            // is not added again.
            String id = decodeId(doc.getName());
            if (id != null && !result.contains(id)) {
                if (allTypes || doc.getSchemaType().equals(schemaType)) {
                    result.add(id);
                }
            }
        }
        if (traverseParents) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.collectIds(result, traverseParents, schemaType);
            }
        }
    }

    private static DtdDocument unwrap(ASModel model) {
        // A null model passes through as null; any wrapper other than SchemaModel is refused.
        if (model == null) {
            return null;
        }
        if (!(model instanceof SchemaModel)) {
            throw new MinetraException(2204);
        }
        return ((SchemaModel) model).getCatalogDocument();
    }

    private boolean isDocument(Node node) {
        return node instanceof DtdDocument;
    }

    @Override
    public DomBasicLibraryChild appendChild(Node newChild) {
        // The type check comes first, so a refused child leaves the schema cache untouched.
        if (!isDocument(newChild)) {
            throw new MinetraException(2204);
        }
        clearSchemaCache();
        return super.appendChild(newChild);
    }

    @Override
    public DomBasicLibraryChild insertBefore(Node newChild, Node refChild) {
        if (!isDocument(newChild)) {
            throw new MinetraException(2204);
        }
        clearSchemaCache();
        return super.insertBefore(newChild, refChild);
    }

    @Override
    public DomNode doReplaceChild(Node newChild, Node oldChild) {
        // Only the new child is type-checked here; the old child is passed to the superclass as
        // given.
        if (!isDocument(newChild)) {
            throw new MinetraException(2204);
        }
        clearSchemaCache();
        return super.doReplaceChild(newChild, oldChild);
    }

    @Override
    public DomNode doRemoveChild(Node oldChild) {
        // Removal also accepts only DtdDocument children and sends them through removeDocument for
        // the cache and grammar handling.
        if (!isDocument(oldChild)) {
            throw new MinetraException(2204);
        }
        return removeDocument((DtdDocument) oldChild);
    }

    private DomNode removeDocument(DtdDocument oldChild) {
        // XML Schema items are parsed into grammar pools when loaded, so removing one drops that
        // grammar by schema ID and target namespace. Other items only clear this catalog's schema
        // cache.
        if (oldChild.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
            removeSchemaGrammar(oldChild.getSchemaId(), oldChild.getTargetNamespace());
        } else {
            clearSchemaCache();
        }
        return super.doRemoveChild(oldChild);
    }

    public void removeSchemaGrammar(String schemaId, String targetNamespace) {
        Session session = getSession();
        Map<DomCatalog, SchemaGrammarPool> poolTable = GRAMMAR_POOLS.getValue(session);
        // Without a pool table in this session, getGrammarPool has never run here and there is
        // nothing to remove.
        if (poolTable == null) {
            return;
        }
        XSDDescription descr = new XSDDescription();
        // Only the target namespace is set in the description passed to removeGrammar.
        descr.setTargetNamespace(targetNamespace);
        for (Map.Entry<DomCatalog, SchemaGrammarPool> entry : poolTable.entrySet()) {
            DomCatalog catalog = entry.getKey();
            // Every pool in the session is checked, not only this catalog's, because catalogs
            // below this one can see its schemas.
            if (isSchemaVisible(catalog, schemaId)) {
                SchemaGrammarPool pool = entry.getValue();
                pool.removeGrammar(descr);
            }
        }
    }

    /**
     * Walks from the given catalog up through each owning library's local catalog. It returns true
     * on reaching this catalog and false at the top. A nearer catalog holding a child with the
     * same schema ID hides this catalog's schema, so that catalog's pool keeps its grammar. The
     * equality test comes before the masking test, so this catalog's own child never hides itself.
     * Example: for a pool of catalog C under library B under this catalog's library, if neither C
     * nor B has a child with that ID, the walk reaches this catalog and returns true.
     */
    private boolean isSchemaVisible(DomCatalog catalog, String schemaId) {
        DomLibrary library = catalog.getLibrary();
        while (true) {
            // A library without a local catalog leaves catalog null, and the walk moves on to the
            // next library.
            if (catalog != null) {
                if (equals(catalog)) {
                    return true;
                }
                if (catalog.getChildByName(schemaId) != null) {
                    // document with same schema ID masks one in higher catalog
                    return false;
                }
            }
            // else continue in parent library
            library = library.getOwnerLibrary();
            if (library == null) {
                return false;
            }
            catalog = library.getLocalCatalog();
        }
    }

    @Override
    public ASDOMBuilder createASDOMBuilder() {
        return createASBuilder();
    }

    @Override
    public DOMASWriter createDOMASWriter() {
        return createASWriter();
    }

    public ASModel loadASModel(String systemId, String schemaType, ParseConfig config) throws SAXException, IOException {
        return loadASModel(systemId, null, schemaType, config);
    }

    public ASModel loadASModel(LSInput input, String schemaType, ParseConfig config) throws SAXException, IOException {
        return loadASModel(null, LSInputImpl.toXmlInputSource(input), schemaType, config);
    }

    public ASModel loadASModel(String systemId, XMLInputSource is, String schemaType, ParseConfig config) throws SAXException, IOException {
        // A null schema type is refused before any parsing.
        Assert.notNull(schemaType, 100);
        DtdDocument result;
        // An XML Schema is appended inside storeSchemaDocument. The DTD branch appends the
        // document here and then resolves its public ID.
        if (schemaType.equals("http://www.w3.org/2001/XMLSchema")) {
            result = storeSchemaDocument(systemId, is, config);
        } else if (schemaType.equals("http://www.w3.org/TR/REC-xml")) {
            result = parseDtdDocument(systemId, is, config);
            appendChild(result);
            result.resolvePublicId();
        } else {
            // Any other schema type is refused; at that point nothing has been parsed or appended.
            throw new ASException((short) 2, "schema type error");
        }
        return new SchemaModel(result.getDocumentElement(), result, false);
    }

    private void clearSchemaCache() {
        getSchemaCache().clear();
    }

    /**
     * The cache is created on first use, so clearSchemaCache never meets null.
     */
    protected SchemaCache getSchemaCache() {
        return schemaCacheOf(this);
    }

    public DtdDocument parseDtdDocument(String systemId, XMLInputSource is, ParseConfig config) throws SAXException {
        // A null config is replaced with this catalog's default parameters.
        if (config == null) {
            config = new DomConfigParameters(this);
        }
        DocumentParser parser = new DocumentParser(this, config, null);
        DtdDocument dtdDoc = parser.parseDtd(systemId, is);
        // Only a non-null system ID overrides whatever the parser set.
        if (dtdDoc != null && systemId != null) {
            dtdDoc.setSystemId(systemId);
        }
        return dtdDoc;
    }

    /**
     * config must not be null here, because its resource resolver is read and copied into a fresh
     * parameter set; none of its other settings carry over.
     */
    public DtdDocument parseSchemaDocument(String systemId, XMLInputSource is, String id, boolean willBeStored, ParseConfig config)
    throws MalformedURLException, SAXException {
        // A systemId that is not a valid URL throws MalformedURLException before any document is
        // created.
        URL url = (systemId !=null)? new URL(systemId): null;

        DtdDocument result = newDocument(2, willBeStored);
        // the new parser for the new grammar
        DomConfigParameters newConfig = new DomConfigParameters(this);
        // reuse the resource resolver
        newConfig.setParameter("resource-resolver", config.getParameter("resource-resolver"));
        if (willBeStored) {
            newConfig.setParameter("minetra-store-schema", true);
        }
        DocumentParser parser = new DocumentParser(this, newConfig, null);
        parser.setDocument(result);
        result = (DtdDocument)parser.parseWithResult(url, is, false);

        // Without an explicit id, the name is taken from the file name of the URL or of the input
        // source's system ID. That same string becomes both the child name and the system ID.
        String sysId = (url != null)? url.toString(): is.getSystemId();
        if (id == null) {
            id = SchemaUtil.getFileName(sysId);
        }
        result.setName(id);
        result.setSystemId(id);
        if (!isDocument(result)) {
            throw new ASException((short) 2, "schema type error");
        }

        return result;
    }

    /**
     * The input is parsed twice: once into a stored document, then again into the grammar pool of
     * config's catalog. That catalog need not be this one. The caller's config is left with
     * "minetra-store-schema" set to true.
     */
    private DtdDocument storeSchemaDocument(String systemId, XMLInputSource is, ParseConfig config) throws SAXException, IOException {
        DtdDocument doc = parseSchemaDocument(systemId, is, null, true, config);
        config.setParameter("minetra-store-schema", Boolean.TRUE);
        if (systemId == null) {
            // use an alternative input source, which serves the parsed
            // document instead of the one passed in
            String systemId2 = null;
            String baseURI = null;
            if (is != null) {
                // The replacement source keeps the original system and base IDs, which are used to
                // resolve relative references.
                systemId2 = is.getSystemId();
                baseURI = is.getBaseSystemId();
            }
            is = new XMLInputSource(null, systemId2, baseURI, new StringReader(doc.toString()), null);
        }
        // The grammar goes into the pool of config's catalog. The document is appended only after
        // this parse, so a failure here throws before it becomes a child.
        config.getCatalog().getGrammarPool().parseGrammar(systemId, is, config);
        appendChild(doc);
        return doc;
    }

    public static void write(OutputStream destination, ASModel model, String encoding) throws IOException {
        // A null model unwraps to null and writes nothing.
        DtdDocument containedDoc = unwrap(model);
        write(destination, containedDoc, encoding);
    }

    public static void write(OutputStream destination, DtdDocument node, String encoding) throws IOException {
        if (node == null) {
            return;
        }

        // A DTD is written as text, with an encoding declaration first when an encoding is given.
        // For example, "ISO-8859-1" produces the first line <?xml encoding="ISO-8859-1"?>. Without
        // an encoding, no declaration is written and UTF-8 bytes are used.
        if (node.isDtd()) {
            String output;
            if (encoding == null) {
                output = node.toDtdString();
            } else {
                output = "<?xml encoding=\"" + encoding + "\"?>\n" + node.toDtdString();
            }
            byte[] outputBytes = output.getBytes((encoding == null) ? "UTF-8" : encoding);
            destination.write(outputBytes);
        } else {
            // Other documents are serialized through a writer in the given encoding, or UTF-8. The
            // writer is flushed but not closed, so the destination stream stays open for the
            // caller.
            OutputStreamWriter writer = new OutputStreamWriter(destination, (encoding == null) ? "UTF-8" : encoding);
            MinetraNodeSerializer serializer = new MinetraNodeSerializer(writer, encoding, true);
            serializer.serializeNode(node);
            writer.flush();
        }
    }

    public void assignPublicId(DtdDocument doc) {
        // A document that already has a public ID is left alone.
        if (doc.getPublicId() == null) {
            long offset = doc.getId();
            // Counters are tried upward from the document's id until a generated ID is free in
            // this catalog and its ancestors. Example: id 42, with the ID for 42 taken and 43
            // free, gives the prefix followed by 43//EN. The loop ends only once setPublicId makes
            // getPublicId non-null.
            while (doc.getPublicId() == null) {
                String publicId = GENERATED_ID_PREFIX + offset + PUBLIC_ID_SUFFIX;
                if (getDocument(publicId, true) == null) {
                    doc.setPublicId(publicId);
                }
                offset++;
            }
        }
    }

    public String getDefaultId() {
        // The default item's ID is kept as this node's value.
        return getValue();
    }

    public void setDefaultId(String defaultCatalogItem) {
        setValue(defaultCatalogItem);
    }

    /*
     * (non-Javadoc)
     * @see com.minetra.dom.interfaces.MinetraCatalogIf#setDefaultASModel(org.w3c.dom.as.ASModel)
     */
    @Override
    public void setDefaultASModel(ASModel model) {
        // A null model clears the default.
        if (model == null) {
            setDefaultId(null);
        } else {
            DtdDocument containedDoc = unwrap(model);
            // The model must be the same document that its resolved public ID finds from here,
            // ancestors included. An item hidden by a same-ID item in a nearer catalog is refused.
            String id = containedDoc.resolvePublicId();
            if (! containedDoc.equals(findDocument(id, true))) {
                throw new MinetraException(2204);
            }
            // XML Schema items can't be the default; only other schema types pass.
            if (containedDoc.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
                throw new MinetraException(3008);
            }
            setDefaultId(id);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.minetra.dom.interfaces.MinetraCatalogIf#getDefaultASModel()
     */
    @Override
    public ASModel getDefaultASModel() {
        String id = getDefaultId();
        // The default ID is resolved from here through the ancestors, so it may name an item in a
        // parent catalog.
        return getASModelById(id, true);
    }

    /*
     * (non-Javadoc)
     * @see com.minetra.dom.interfaces.MinetraCatalogIf#getDocumentsUsingASModel(org.w3c.dom.as.ASModel)
     */
    @Override
    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel model) {
        Assert.notNull(model, 100);
        // The walker is given the unwrapped catalog document rather than the wrapper.
        return new SchemaDocumentWalker().iterateDocuments(unwrap(model));
    }

    public static SchemaCache schemaCacheOf(DomCatalog catalog) {
        // The per-session table and the catalog's cache are both created on first request, so the
        // result is never null.
        Session session = catalog.getSession();
        Map<DomCatalog, SchemaCache> poolTable = SCHEMA_CACHES.getValue(session);
        if (poolTable == null) {
            poolTable = Maps.newHashMap();
            SCHEMA_CACHES.setValue(session, poolTable);
        }
        SchemaCache pool = poolTable.get(catalog);
        if (pool == null) {
            pool = new SchemaCache();
            poolTable.put(catalog, pool);
        }
        return pool;
    }

    @Override
    public SchemaGrammarPool getGrammarPool() {
        // This uses the same lazy creation as schemaCacheOf, for grammar pools;
        // removeSchemaGrammar only reads the table and never creates it.
        Session session = getSession();
        Map<DomCatalog, SchemaGrammarPool> poolTable = GRAMMAR_POOLS.getValue(session);
        if (poolTable == null) {
            poolTable = Maps.newHashMap();
            GRAMMAR_POOLS.setValue(session, poolTable);
        }
        SchemaGrammarPool pool = poolTable.get(this);
        if (pool == null) {
            pool = new SchemaGrammarPool();
            poolTable.put(this, pool);
        }
        return pool;
    }

    @Override
    public boolean getNonSearchable() {
        // Catalogs always report themselves as searchable, and setting the flag is refused.
        return false;
    }

    @Override
    public void setNonSearchable(boolean value) {
        throw new UnsupportedOperationException("Catalog does not have non-searchable flag");
    }

    @Override
    public MinetraIndexInConstructionListIf getIndexInConstructionList() {
        return null;
    }

    @Override
    public MinetraCatalogIf getCatalog() {
        // A catalog is its own containing catalog.
        return getContainingCatalog();
    }

    /**
     * The public DOM methods and the internal do* entry points all lead to the checked overrides
     * above, so each path applies the DtdDocument check and the cache handling.
     */
    @Override
    public MinetraNodeIf removeChild(Node oldChild){
        return doRemoveChild(oldChild);
    }

    @Override
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild){
        return doReplaceChild(newChild, oldChild);
    }

    @Override
    public DomNode doInsertBefore(Node newChild, Node refChild){
        return insertBefore(newChild, refChild);
    }

    @Override
    public DomNode doAppendChild(Node newChild){
        return appendChild(newChild);
    }
}
