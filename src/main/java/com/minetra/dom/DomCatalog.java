/*
 * Keeps a library's schema documents (DTDs and XML Schemas) as children of a stored catalog node.
 * It finds them by encoded id, numeric catalog id or target namespace, and can walk up to the
 * catalogs of enclosing libraries through getParentCatalog. Parsing enters through parseAS, which
 * builds a DomSchemaDocument with MinetraParser and appends it; an XML Schema is also pre-parsed
 * into the grammar pool of the configuration's catalog. Two session-scoped tables hold a cached
 * DTD pool and a grammar pool for each catalog: appending, inserting or replacing a child clears
 * the DTD pool, and removing an XML Schema evicts its grammar from each pool whose catalog
 * resolves that schema id here. ASModel values handed out are ASModelImpl views over the stored
 * documents, and getContainedDocument maps them back.
 */
package com.minetra.dom;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.core.parser.MinetraParser;
import com.minetra.dom.as.ASModelImpl;
import com.minetra.dom.as.ASUsageFinder;
import com.minetra.dom.as.CachedDTDPool;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.MinetraNodeSerializer;
import com.minetra.util.interfaces.IterableIterator;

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
 * Implementation of MinetraCatalogIf. A DomCatalog holds ASModels of different kinds
 * of schemaTypes like DTD and XML Schema.
 */
@SuppressWarnings("deprecation")
public final class DomCatalog extends DomCatalogStore
implements MinetraCatalogIf {
    /**
     * Prefix of public ids made by autoAssignPublicId; a number (the document's id or the next
     * free one above it) and the postfix follow it.
     */
    public final static String GENERATED_PUBLIC_ID_PREFIX = "-//X-HIVE/Generated Public ID ";
    private final static String GENERATED_PUBLIC_ID_POSTFIX = "//EN";
    /**
     * For each session, maps each catalog to its DTD pool; getDTDPool fills it lazily and
     * clearDTDCache empties one catalog's pool.
     */
    private final static SessionLocal<Map<DomCatalog, CachedDTDPool>> DTD_POOL_TABLE = SessionLocal.newSessionLocal();
    /**
     * For each session, maps each catalog to its grammar pool; getGrammarPoolInternal fills it
     * lazily and removeGrammarFromPools searches all its entries.
     */
    private final static SessionLocal<Map<DomCatalog, MinetraGrammarPoolInternal>> GRAMMAR_POOL_TABLE = SessionLocal.newSessionLocal();

    /**
     * Opens a catalog already stored at the given page and slot; new catalogs come from
     * createCatalog.
     */
    DomCatalog(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a catalog node in the segment and binds it to its owning library; init must run
     * before use so that getOwnerLibrary, and with it every parent lookup, works.
     */
    public static DomCatalog createCatalog(SegmentBase segment, DomLibrary ownerLibrary, int options) {
        DomCatalog catalog = createDomCatalog(segment, false, 2, 12, -1, options);
        catalog.init(ownerLibrary, false);
        return catalog;
    }

    /**
     * Create a new schema document.
     * @param schemaType schema type to use for the new document
     * @param willBeStored if the schema will have a DOM (not stored back) or if it will be stored in the XML database
     */
    public DomSchemaDocument createNewSchemaDocument(int schemaType, boolean willBeStored) {
        int options = 1;
        // Documents that will not be stored get id 0 instead of using up a newly generated id.
        long id = willBeStored ? generateNewId() : 0;
        DomSchemaDocument document = DomSchemaDocument.createSchemaDocument(getChildSegment(), id, false, options, schemaType);
        // The owner library is set before init and initDocument run, both of which are given this
        // catalog.
        document.setOwnerDomLibraryUnprotected(this);
        document.init(this, false);
        initDocument(document);
        return document;
    }

    @Override
    public DomCatalog getCatalog() {
        return this;
    }

    /**
     * Catalogs nest along library ownership: the parent is the catalog of the library that owns
     * this catalog's owner library, or null at the top level.
     */
    private DomCatalog getParentCatalog() {
        MinetraLibraryIf parentOfOwnerLibrary = getOwnerLibrary().getOwnerLibrary();
        if (parentOfOwnerLibrary != null) {
            return (DomCatalog) parentOfOwnerLibrary.getCatalog();
        }
        return null;
    }

    // Slashes in ids are stored as '>' in the catalog
    static public String encodeId(String input) {
        // For example "-//A//DTD" becomes "->>A>>DTD"; null passes through as null.
        if (input == null) return null;
        return input.replace('/', '>');
    }

    /**
     * Inverse of encodeId, used when ids are read back from document names; a '>' that was already
     * in an original id also comes back as '/'.
     */
    static public String decodeId(String input) {
        if (input == null) return null;
        return input.replace('>', '/');
    }

    @Override
    public boolean publicIdExists(String id) {
        return publicIdExists(id, false);
    }

    @Override
    public boolean idExists(String id, boolean includeHigherLevelCatalogs) {
        // The id is encoded here and again inside getSchemaDocumentById; the second encode changes
        // nothing because no '/' remains.
        id = encodeId(id);
        if (id == null) return false;
        return getSchemaDocumentById(id, includeHigherLevelCatalogs) != null;
    }

    @Override
    public boolean publicIdExists(String id, boolean includeHigherLevelCatalogs) {
        // Public ids and other ids share one lookup, so no schema type is checked here.
        return idExists(id, includeHigherLevelCatalogs);
    }

    /**
     * Set public id of an ASModel.
     *
     * @param id public id of an ASModel
     * @param model ASModel to change
     */
    @Override
    public void setPublicId(String id, ASModel model) {
        // Only the public id is stored in encoded form; the DTD cache is cleared after the change,
        // as it is after each child insertion.
        id = encodeId(id);
        DomSchemaDocument containedDoc = getContainedDocument(model);
        containedDoc.setPublicId(id);
        clearDTDCache();
    }

    /**
     * Set system id of an ASModel.
     *
     * @param id system id of an ASModel
     * @param model ASModel to change
     */
    @Override
    public void setSystemId(String id, ASModel model) {
        // Unlike setPublicId, the system id is stored as given, without encoding, and the DTD
        // cache is left alone.
        DomSchemaDocument containedDoc = getContainedDocument(model);
        containedDoc.setSystemId(id);
    }

    /**
     * Set schema id of an ASModel.
     *
     * @param fileName schema name of the ASModel
     * @param model the ASModel
     */
    @Override
    public void setSchemaId(String fileName, ASModel model) {
        // A null name is refused before the model is unwrapped.
        if (fileName == null)
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "fileName");
        DomSchemaDocument containedDoc = getContainedDocument(model);
        containedDoc.setSchemaId(fileName);
    }

    @Override
    public void addASModel(ASModel model) {
        // Going through appendChild keeps the schema-document check and the DTD cache clearing.
        DomSchemaDocument containedDoc = getContainedDocument(model);
        appendChild(containedDoc);
    }

    @Override
    public void removeASModel(ASModel model) {
        // The document is removed from the catalog that owns it, which may be a parent rather than
        // this one, through removeSchemaChild so the grammar or DTD cleanup still runs.
        DomSchemaDocument containedDoc = getContainedDocument(model);
        DomCatalog ownerCatalog = (DomCatalog) containedDoc.getOwnerLibrary();
        ownerCatalog.removeSchemaChild(containedDoc);
    }

    @Override
    public IterableIterator<ASModel> getASModels() {
        return getASModels(false);
    }

    @Override
    public IterableIterator<ASModel> getASModels(boolean includeHigerLevelCatalogs) {
        ArrayList<ASModel> result = Lists.newArrayList();
        getASModels(result, includeHigerLevelCatalogs);
        return IteratorWrapper.wrap(result.iterator());
    }

    /**
     * Adds this catalog's models first and then, if asked, those of the parent chain, so nearer
     * catalogs come first; unlike getIds, duplicates are not filtered and a new ASModelImpl view
     * is made for each document.
     */
    protected void getASModels(ArrayList<ASModel> result, boolean includeHigerLevelCatalogs) {
        for (DomSchemaDocument doc = (DomSchemaDocument) getFirstChild(); doc != null; doc = (DomSchemaDocument) doc.getNextSibling()) {
            result.add(new ASModelImpl(doc.getDocumentElement(), doc, false));
        }
        if (includeHigerLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.getASModels(result, includeHigerLevelCatalogs);
            }
        }
    }

    /**
     * Find a schema document with a specific id in this or a parent catalog,
     * falling back to the default catalog item.
     *
     * @param id schema document must have this id
     * @return found document or null of none
     */
    public DomSchemaDocument resolveSchema(String id) {
        // Resolution order is the id in this catalog and its parents, then this catalog's default
        // id (also searched up the chain), then the parent's own resolution with a null id, which
        // goes straight to the parent's default. For example, with no match for "x" and no default
        // here, a parent whose default is "d" yields the document with id "d".
        DomSchemaDocument result = getSchemaDocumentById(id, true);
        if (result == null) {
            String defaultId = getDefaultCatalogItemString();
            result = getSchemaDocumentById(defaultId, true);
            if (result == null) {
                DomCatalog parentCatalog = getParentCatalog();
                if (parentCatalog != null)
                    return parentCatalog.resolveSchema(null);
            }
        }
        return result;
    }

    public DomSchemaDocument getSchemaDocumentByPublicId(String name, boolean includeHigherLevelCatalogs) {
        return getSchemaDocumentById(name, includeHigherLevelCatalogs);
    }

    public DomSchemaDocument getSchemaDocumentByNamespace(String namespace, boolean includeHigherLevelCatalogs) {
        // A null or empty namespace returns null at once, without scanning.
        if ((namespace == null) || ("".equals(namespace))) return null;
        // Linear scan comparing each document element's targetNamespace attribute; the first match
        // in child order wins.
        for (DomSchemaDocument doc = (DomSchemaDocument) getFirstChild(); doc != null; doc = (DomSchemaDocument) doc.getNextSibling()) {
            String targetNamespace = doc.getDocumentElement().getAttributeNS(null, "targetNamespace");
            if (namespace.equals(targetNamespace)) return doc;
        }

        if (includeHigherLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null)
                return parentCatalog.getSchemaDocumentByNamespace(namespace, true);
            return null;
        }
        return null;
    }

    /**
     * Looks up the encoded name in the store's name index; the parent recursion gets the already
     * encoded name, which encodeId leaves unchanged.
     */
    public DomSchemaDocument getSchemaDocumentById(String name, boolean includeHigherLevelCatalogs) {
        if (name == null) return null;
        name = encodeId(name);
        DomSchemaDocument doc = (DomSchemaDocument) get(name);
        if (doc == null && includeHigherLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null)
                return parentCatalog.getSchemaDocumentById(name, includeHigherLevelCatalogs);
            return null;
        }
        return doc;
    }

    /**
     * Same parent walk as getSchemaDocumentById, but keyed by the numeric catalog id used in the
     * store.
     */
    private DomSchemaDocument getSchemaDocumentByCatalogId(long id, boolean includeHigherLevelCatalogs) {
        DomSchemaDocument doc = (DomSchemaDocument) get(id);
        if (doc == null && includeHigherLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null)
                return parentCatalog.getSchemaDocumentByCatalogId(id, includeHigherLevelCatalogs);
            return null;
        }
        return doc;
    }

    /**
     * Find an ASModel in a Catalog using its unique internal system id.
     * @param id the unique internal system id of the ASModel to find
     * @return View on the ASModel or null if not found
     */
    @Override
    public ASModel getASModelByCatalogId(long id) {
        // Only this catalog is searched; catalog ids are not looked up in parent catalogs here.
        DomSchemaDocument doc = getSchemaDocumentByCatalogId(id, false);
        if (doc != null)
            return new ASModelImpl(doc.getDocumentElement(), doc, false);
        return null;
    }

    @Override
    public ASModel getASModelByPublicId(String publicId) {
        return getASModelById(publicId, false);
    }

    @Override
    public ASModel getASModelByPublicId(String publicId,
            boolean includeHigherLevelCatalogs) {
        return getASModelById(publicId, includeHigherLevelCatalogs);
    }

    /**
     * Find an ASModel through its id, optionally also searching parent catalogs.
     */
    @Override
    public ASModel getASModelById(String id, boolean includeHigerLevelCatalogs) {
        // When includeHigerLevelCatalogs is true the first lookup already walks the parent chain,
        // and the recursion below repeats it from the parent upward. A null id gives null at every
        // level, so getDefaultASModel returns null when no default is set.
        DomSchemaDocument doc = getSchemaDocumentById(id, includeHigerLevelCatalogs);
        if (doc != null)
            return new ASModelImpl(doc.getDocumentElement(), doc, false);
        if (includeHigerLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null)
                return parentCatalog.getASModelById(id, includeHigerLevelCatalogs);
            return null;
        }
        return null;
    }

    @Override
    public IterableIterator<String> getPublicIds() {
        return getPublicIds(false);
    }

    @Override
    public IterableIterator<String> getPublicIds(boolean includeHigherLevelCatalogs) {
        // Public ids are the ids of DTD documents, selected by the XML recommendation's schema
        // type URI.
        return getIds("http://www.w3.org/TR/REC-xml", includeHigherLevelCatalogs);
    }

    @Override
    public IterableIterator<String> getIds(boolean includeHigherLevelCatalogs) {
        ArrayList<String> result = Lists.newArrayList();
        getIds(result, includeHigherLevelCatalogs, null);
        return IteratorWrapper.wrap(result.iterator());
    }

    @Override
    public IterableIterator<String> getIds(String schemaType, boolean includeHigherLevelCatalogs) {
        ArrayList<String> result = Lists.newArrayList();
        getIds(result, includeHigherLevelCatalogs, schemaType);
        return IteratorWrapper.wrap(result.iterator());
    }

    protected void getIds(ArrayList<String> result, boolean includeHigherLevelCatalogs, String schemaType) {
        // A null schemaType selects documents of every type.
        boolean allTypes = schemaType == null;
        for (DomSchemaDocument doc = (DomSchemaDocument) getFirstChild(); doc != null; doc = (DomSchemaDocument) doc.getNextSibling()) {
            String id = decodeId(doc.getName());
            // Unnamed documents are skipped, and an id already collected from a nearer catalog is
            // not added again, so the result holds each id once.
            if (id != null && !result.contains(id) && (allTypes || doc.getSchemaType().equals(schemaType))) {
                result.add(id);
            }
        }
        if (includeHigherLevelCatalogs) {
            DomCatalog parentCatalog = getParentCatalog();
            if (parentCatalog != null) {
                parentCatalog.getIds(result, includeHigherLevelCatalogs, schemaType);
            }
        }
    }

    /**
     * Only ASModelImpl views can be mapped back to their stored document; any other ASModel is
     * rejected, and null maps to null.
     */
    private static DomSchemaDocument getContainedDocument(ASModel model) {
        if (model == null) return null;
        if (!(model instanceof ASModelImpl))
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        return ((ASModelImpl) model).getRelatedDocument();
    }

    private boolean isSchemaDocument(Node node) {
        return node instanceof DomSchemaDocument;
    }

    /**
     * Only schema documents may become children; the DTD cache is cleared before each insertion so
     * no pool built from the old set of children is reused.
     */
    @Override
    public DomBasicLibraryChild appendChild(Node newChild) {
        if (!isSchemaDocument(newChild)) throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        clearDTDCache();
        return super.appendChild(newChild);
    }

    @Override
    public DomBasicLibraryChild insertBefore(Node newChild, Node refChild) {
        if (!isSchemaDocument(newChild)) throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        clearDTDCache();
        return super.insertBefore(newChild, refChild);
    }

    @Override
    public DomNode replaceChild(Node newChild, Node oldChild) {
        // Only the incoming node is type-checked; the DTD cache is then cleared as for insertion.
        if (!isSchemaDocument(newChild)) throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        clearDTDCache();
        return super.replaceChild(newChild, oldChild);
    }

    @Override
    public DomNode removeChild(Node oldChild) {
        if (!isSchemaDocument(oldChild)) throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        return removeSchemaChild((DomSchemaDocument) oldChild);
    }

    /**
     * XML Schema documents are evicted from grammar pools by schema id and target namespace; any
     * other schema type only clears this catalog's DTD cache.
     */
    private DomNode removeSchemaChild(DomSchemaDocument oldChild) {
        if (oldChild.getSchemaType().equals("http://www.w3.org/2001/XMLSchema")) {
            // Remove the Grammar from the pools
            removeGrammarFromPools(oldChild.getSchemaId(), oldChild.getTargetNamespace());
        }
        else {
            // Clear the DTD Cache
            clearDTDCache();
        }
        return super.removeChild(oldChild);
    }

    /**
     * Evicts the grammar for targetNamespace from each grammar pool of the current session whose
     * catalog resolves schemaId to this catalog. Nothing happens if no grammar pool was created in
     * this session. Only the target namespace is set on the descriptor.
     */
    public void removeGrammarFromPools(String schemaId, String targetNamespace) {
        Session session = getSession();
        Map<DomCatalog, MinetraGrammarPoolInternal> poolTable = GRAMMAR_POOL_TABLE.get(session);
        if (poolTable == null) return;
        XSDDescription descr = new XSDDescription();
        descr.setTargetNamespace(targetNamespace);
        for (Map.Entry<DomCatalog, MinetraGrammarPoolInternal> entry : poolTable.entrySet()) {
            DomCatalog catalog = entry.getKey();
            if (usesThisCatalog(catalog, schemaId)) {
                MinetraGrammarPoolInternal pool = entry.getValue();
                pool.removeGrammar(descr);
            }
        }
    }

    /**
     * Walks from catalog up through its owner libraries' catalogs: reaching this catalog first
     * means catalog would resolve schemaId to the schema here, while a catalog holding schemaId
     * met earlier shadows it. For example, with libraries root > A > B, this being root's catalog
     * and neither A nor B holding the id, B's catalog yields true. Running out of libraries
     * returns false.
     */
    private boolean usesThisCatalog(DomCatalog catalog, String schemaId) {
        DomLibrary library = catalog.getOwnerDomLibrary();
        while (true) {
            // A library may have no catalog reference, in which case that level is skipped and the
            // walk goes on upward.
            if (catalog != null) {
                // If the catalogs are equal, the catalog 'catalog' must use the same schema as this catalog
                if (this.equals(catalog)) return true;
                // If some-higher level catalog contains the specified schemaId, then this catalog does not use this same schema
                if (catalog.get(schemaId) != null) return false;
            }

            library = library.getOwnerLibrary();
            if (library == null) return false;
            catalog = library.getCatalogRef();
        }
    }

    @Override
    public ASDOMBuilder createASDOMBuilder() {
        return createLSParser();
    }

    @Override
    public DOMASWriter createDOMASWriter() {
        return createLSSerializer();
    }

    public ASModel parseASURI(String uri, String schemaType, DomConfiguration config) throws SAXException, IOException {
        return parseAS(uri, null, schemaType, config);
    }

    public ASModel parseASInputSource(LSInput dis, String schemaType, DomConfiguration config) throws SAXException, IOException {
        // The LSInput is converted to a Xerces input source; uri stays null, so the input source
        // alone locates the schema.
        return parseAS(null, MinetraDOMInputSource.domInputSourceToXMLInputSource(dis), schemaType, config);
    }

    public ASModel parseAS(String uri, XMLInputSource is, String schemaType, DomConfiguration config) throws SAXException, IOException {
        // schemaType is required.
        Assert.notNull(schemaType, 100);
        DomSchemaDocument result;
        // XML Schema documents are appended inside parseAndStoreXS after their grammar is
        // pre-parsed; DTDs are appended here and then given a public id.
        if (schemaType.equals("http://www.w3.org/2001/XMLSchema")) {
            result = parseAndStoreXS(uri, is, config);
        }
        else if (schemaType.equals("http://www.w3.org/TR/REC-xml")) {
            result = parseDtd(uri, is, config);
            appendChild(result);
            result.ensurePublicId();
        }
        else {
            // Any other schema type URI is refused with an ASException.
            throw new ASException((short) 2, "schema type error");
        }
        return new ASModelImpl(result.getDocumentElement(), result, false);
    }

    /**
     * Empties this session's DTD pool for this catalog, creating the pool first if it did not
     * exist.
     */
    private void clearDTDCache() {
        getDTDPool().clear();
    }

    protected CachedDTDPool getDTDPool() {
        return getDTDPool(this);
    }

    public DomSchemaDocument parseDtd(String uri, XMLInputSource is, DomConfiguration config) throws SAXException {
        // A null config is replaced by a builder configuration bound to this catalog.
        if (config == null) config = new DomBuilderConfiguration(this);
        MinetraParser parser = new MinetraParser(this, config, null);
        DomSchemaDocument dtdDoc = parser.parseDtd(uri, is);

        // The system id is set from uri only when one was given; for input-source parsing it stays
        // as the parser left it.
        if ((dtdDoc != null) && (uri != null)) dtdDoc.setSystemId(uri);
        return dtdDoc;
    }

    /**
     * Parses an XML Schema into a fresh schema document, which gets a generated id if
     * willBeStored. config must not be null, because its resource resolver is copied to a new
     * configuration and nothing else is. When uri is null, is must carry the system id.
     */
    public DomSchemaDocument getXSDocument(String uri, XMLInputSource is, String schemaId, boolean willBeStored, DomConfiguration config) throws MalformedURLException, SAXException {
        String id = schemaId;
        URL url = (uri != null) ? new URL(uri) : null;
        DomSchemaDocument result = createNewSchemaDocument(2, willBeStored);

        DomBuilderConfiguration newConfig = new DomBuilderConfiguration(this);
        newConfig.setParameter("resource-resolver", config.getParameter("resource-resolver"));

        // The store flag is set only for documents that will be kept in the database.
        if (willBeStored) newConfig.setParameter("minetra-store-schema", true);
        MinetraParser parser = new MinetraParser(this, newConfig, null);
        // The parser fills the document created above instead of making its own, so the id and
        // owner chosen there apply.
        parser.setDocumentSource(result);

        result = (DomSchemaDocument) parser.parseDocument(url, is, false);
        String systemId = (url != null) ? url.toString() : is.getSystemId();
        // Without an explicit schemaId, the id is the file name taken from the system id; the same
        // value becomes both name and system id.
        if (id == null) id = MinetraXSSchemaLocator.getFileName(systemId);
        result.setName(id);
        result.setSystemId(id);

        if (!isSchemaDocument(result))
            throw new ASException((short) 2, "schema type error");
        return result;
    }

    private DomSchemaDocument parseAndStoreXS(String uri, XMLInputSource is, DomConfiguration config) throws SAXException, IOException {
        // The schema is parsed twice: once into a stored document and once into the grammar pool
        // of the configuration's catalog.
        DomSchemaDocument doc = getXSDocument(uri, is, null, true, config);

        // cannot reuse the InputSource, after it was parsed the first time
        // we need to use an InputStream (like StringReader) instead
        config.setParameter("minetra-store-schema", Boolean.TRUE);
        // the Grammar will be added to this CatalogContext
        if (uri == null) {
            // With no uri, the consumed input source is rebuilt from the parsed document's text,
            // keeping the original system and base ids.
            String systemId = null;
            String baseURI = null;
            if (is != null) {
                systemId = is.getSystemId();
                baseURI = is.getBaseSystemId();
            }

            is = new XMLInputSource(null, systemId, baseURI, new StringReader(doc.toString()), null);
        }
        // The grammar goes into the pool of config's catalog, which need not be this catalog.
        config.getCatalog().getGrammarPoolInternal().preParse(uri, is, config);

        // The document is appended only after pre-parsing returns; if it throws, the new document
        // is not added to the catalog.
        appendChild(doc);
        return doc;
    }

    /**
     * Writes the stored document behind model; a null model writes nothing.
     */
    static public void writeASModel(OutputStream destination, ASModel model, String encoding) throws IOException {
        DomSchemaDocument containedDoc = getContainedDocument(model);
        writeASNode(destination, containedDoc, encoding);
    }

    /**
     * DTDs are written as DTD text and other schemas through the node serializer, using UTF-8 when
     * encoding is null. The stream is flushed where a writer is used but never closed, so the
     * caller keeps ownership of it.
     */
    static public void writeASNode(OutputStream destination, DomSchemaDocument node, String encoding) throws IOException {
        if (node != null) {
            if (node.isDTDDocument()) {
                String output;
                if (encoding == null) {
                    output = node.toDtdString();
                }
                else {
                    // An XML declaration carrying only the encoding is prepended when an encoding
                    // is named.
                    output = "<?xml encoding=\"" + encoding + "\"?>\n" + node.toDtdString();
                }
                byte[] outputBytes = output.getBytes(encoding == null ? "UTF-8" : encoding);
                destination.write(outputBytes);
            }
            else {
                OutputStreamWriter writer = new OutputStreamWriter(destination, encoding == null ? "UTF-8" : encoding);
                MinetraNodeSerializer serializer = new MinetraNodeSerializer(writer, encoding, true);
                serializer.serializeNode(node);
                // Flush to make sure only (a) write call(s) are done to the OutputStream
                writer.flush();
            }
        }
    }

    /**
     * Tries numbers from the document's own id upward until it finds a public id that no document
     * in this or any parent catalog uses. For example, with id 42 and number 42 taken, the prefix
     * plus 43 plus the postfix is set. Does nothing if a public id is already set.
     */
    public void autoAssignPublicId(DomSchemaDocument doc) {
        if (doc.getPublicId() == null) {
            long offset = doc.getId();
            while (doc.getPublicId() == null) {
                String publicId = GENERATED_PUBLIC_ID_PREFIX + offset + GENERATED_PUBLIC_ID_POSTFIX;
                if (getSchemaDocumentByPublicId(publicId, true) == null) {
                    // public id not in use
                    doc.setPublicId(publicId);
                }
                offset++;
            }
        }
    }

    /**
     * Get the id of the default catalog item used to parse XML without DocType
     * and which has no 'schemaLocation' attribute either.
     *
     * @return the id of the default catalog item or null if none is set
     * @see setDefaultASModel
     */
    public String getDefaultCatalogItemString() {
        return getDefaultCatalogItem();
    }

    /**
     * Set the id of the default catalog item used to parse XML without DocType
     * and which has no 'schemaLocation' attribute either.
     *
     * @param defaultCatalogItem the id of the default catalog item
     * @see getDefaultCatalogItemString()
     */
    public void setDefaultCatalogItemString(String defaultCatalogItem) {
        setDefaultCatalogItem(defaultCatalogItem);
    }

    @Override
    public void setDefaultASModel(ASModel model) {
        // Null clears the default.
        if (model == null) {
            setDefaultCatalogItemString(null);
        }
        else {
            DomSchemaDocument containedDoc = getContainedDocument(model);
            // The model must have a public id that resolves, here or in a parent catalog, to this
            // very document, and it must not be an XML Schema.
            String id = containedDoc.ensurePublicId();
            if (!containedDoc.equals(getSchemaDocumentById(id, true)))
                throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
            if (containedDoc.getSchemaType().equals("http://www.w3.org/2001/XMLSchema"))
                throw new MinetraException(MinetraException.AS_DEFAULT_MODEL_ERROR);
            setDefaultCatalogItemString(id);
        }
    }

    /**
     * Get the default ASModel used to parse XML without DocType and which
     * has no 'schemaLocation' attribute either.
     *
     * @return the default ASModel or null if none is set
     * @see setDefaultASModel
     */
    @Override
    public ASModel getDefaultASModel() {
        // The stored default id is resolved through this and parent catalogs; a null id gives
        // null.
        String id = getDefaultCatalogItemString();
        return getASModelById(id, true);
    }

    @Override
    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel model) {
        // model is required; the usage search starts from its stored document.
        Assert.notNull(model, 100);
        return new ASUsageFinder().getDocumentsUsingAS(getContainedDocument(model));
    }

    /**
     * Lazily creates the session's table and then the catalog's pool, so callers never get null.
     */
    public static CachedDTDPool getDTDPool(DomCatalog catalog) {
        Session session = catalog.getSession();
        Map<DomCatalog, CachedDTDPool> poolTable = DTD_POOL_TABLE.get(session);
        if (poolTable == null) {
            poolTable = Maps.newHashMap();
            DTD_POOL_TABLE.set(session, poolTable);
        }
        CachedDTDPool pool = poolTable.get(catalog);
        if (pool == null) {
            pool = new CachedDTDPool();
            poolTable.put(catalog, pool);
        }
        return pool;
    }

    @Override
    public MinetraGrammarPoolInternal getGrammarPoolInternal() {
        // Same lazy two-level creation as getDTDPool, for this catalog's grammar pool in the
        // current session.
        Session session = getSession();
        Map<DomCatalog, MinetraGrammarPoolInternal> poolTable = GRAMMAR_POOL_TABLE.get(session);
        if (poolTable == null) {
            poolTable = Maps.newHashMap();
            GRAMMAR_POOL_TABLE.set(session, poolTable);
        }
        MinetraGrammarPoolInternal pool = poolTable.get(this);
        if (pool == null) {
            pool = new MinetraGrammarPoolInternal();
            poolTable.put(this, pool);
        }
        return pool;
    }

    @Override
    public boolean getNonSearchable() {
        // Catalogs are always searchable, and setNonSearchable refuses any change.
        return false;
    }

    @Override
    public void setNonSearchable(boolean nonSearchable) {
        throw new UnsupportedOperationException("Catalog does not have non-searchable flag");
    }

    @Override
    public MinetraIndexInConstructionListIf getIndexInConstructionList() {
        // Catalogs keep no list of indexes under construction.
        return null;
    }
}
