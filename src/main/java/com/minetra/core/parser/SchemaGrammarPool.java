package com.minetra.core.parser;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.minetra.dom.DocumentSettings;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.ParseConfig;
import com.minetra.dom.storage.DtdDocument;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_5_11.DOMErrorImpl;
import com.minetra.xDB_10_5_11.ErrorHandlerWrapper;
import com.minetra.xDB_10_5_11.SchemaUtil;
import com.minetra.xDB_10_5_11.ThrowingErrorHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * A grammar pool for XML Schema grammars used by the Xerces schema parser.
 * <p>
 * Grammars are matched by target namespace, or by schema id for schemas
 * without a target namespace.
 */
public class SchemaGrammarPool extends XMLGrammarPoolImpl {

    /**
     * Namespaces whose lookup failed, so getXSModel does not reparse the owner document's schemas
     * on every call. An entry is dropped when a grammar with that namespace is cached, or on
     * clear.
     */
    private final Set<String> unresolvedNamespaces = Sets.newHashSet();

    @Override
    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        // Grammars of any other type are dropped and never cached.
        if (grammarType.equals(XMLGrammarDescription.XML_SCHEMA)) {
            for (int i = 0; i < grammars.length; i++) {
                Grammar g = grammars[i];
                XSDDescription descr = (XSDDescription) g.getGrammarDescription();
                String schemaId = SchemaUtil.getSchemaKey(descr);
                // The schema key is stored as the public id so that findGrammars can match pooled
                // grammars by schema id.
                descr.setPublicId(schemaId);

                if(unresolvedNamespaces.contains(descr.getTargetNamespace())){
                    unresolvedNamespaces.remove(descr.getTargetNamespace());
                }
            }
            super.cacheGrammars(grammarType, grammars);
        }
    }

    /**
     * Only XML Schema descriptions with a target namespace are looked up; all others yield null.
     */
    @Override
    public Grammar retrieveGrammar(XMLGrammarDescription desc) {
        if (!(desc instanceof XSDDescription)) {
            return null;
        }
        XSDDescription xs = (XSDDescription) desc;
        // A description without a target namespace always misses, so such schemas are parsed again
        // rather than reused. Pooled ones are reachable only by schema id through findGrammars.
        if (xs.getTargetNamespace() == null) {
            return null;
        }

        Grammar grammar = super.retrieveGrammar(desc);
        return grammar;
    }

    /**
     * @return true if the grammars described have the same target namespace; if neither has one,
     *         they are compared by schema id
     */
    @Override
    public boolean equals(XMLGrammarDescription desc1, XMLGrammarDescription desc2) {
        XSDDescription xs1 = (XSDDescription) desc1;
        XSDDescription xs2 = (XSDDescription) desc2;
        String ns1 = xs1.getTargetNamespace();
        String ns2 = xs2.getTargetNamespace();

        if (ns1 == null && ns2 == null) {
            String id1 = SchemaUtil.getSchemaKey(xs1);
            String id2 = SchemaUtil.getSchemaKey(xs2);
            if (id1 != null && id2 != null) {
                return id1.equals(id2);
            }
            // we now have no other means of distinguishing the grammars
            return true;
        }
        // A namespace compared with no namespace is never equal.
        return Objects.equal(ns1, ns2);
    }

    @Override
    public Grammar[] retrieveInitialGrammarSet(String type) {
        // An empty initial set keeps the preparser from being seeded with every pooled grammar.
        // Pooled grammars reach it only through retrieveGrammar.
        return new Grammar[0];
    }

    public Grammar[] retrieveGrammarSet(String type) {
        return super.retrieveInitialGrammarSet(type);
    }

    public Grammar getGrammarForNamespace(String name) {
        XSDDescription desc = new XSDDescription();
        desc.setTargetNamespace(name);
        return getGrammar(desc);
    }

    /**
     * Return all grammars by the specified type that match one of the schemaIds.
     * Pooled grammars that share a target namespace with one of the schemas but were
     * cached under another id are removed from the pool.
     */
    public Grammar[] findGrammars(String grammarType, Collection<String> schemaIds, DomCatalog catalog) {
        Grammar[] grammars = retrieveGrammarSet(grammarType);
        int numSchemaIds = schemaIds.size();
        Grammar[] result = new Grammar[numSchemaIds];
        int n = 0;
        for (Iterator<String> i = schemaIds.iterator(); i.hasNext();) {
            String schemaId = i.next();
            for (int j = 0; j < grammars.length; j++) {
                // A null schema id matches nothing.
                if (schemaId != null) {
                    XSDDescription descr = (XSDDescription) grammars[j].getGrammarDescription();
                    if (schemaId.equals(descr.getPublicId())) {
                        result[n] = grammars[j];
                        ++n;
                    }
                    else {
                        // A pooled grammar with the same target namespace but another id is stale
                        // and is removed, so reparsing that schema can replace it.
                        DtdDocument schemaDoc = catalog.getSchemaDocument(schemaId, true);
                        if (schemaDoc != null) {
                            String ns = schemaDoc.getTargetNamespace();
                            if (Objects.equal(ns, descr.getTargetNamespace())) {
                                // cleanup if any
                                removeGrammar(descr);
                            }
                        }
                    }
                }
            }
        }

        // The result is trimmed to the matches found. loadDocumentGrammars compares its length
        // with the number of ids to tell whether every schema was pooled.
        if (n < result.length) {
            Grammar[] newResult = new Grammar[n];
            for (int i = 0; i < n; i++) {
                newResult[i] = result[i];
            }
            result = newResult;
        }
        return result;
    }

    public void removeDocumentGrammars(String grammarType, DomDocument document) {
        Grammar[] g = findGrammars(grammarType, document.getSchemaIds(), document.getCatalog());
        for (int i = 0; i < g.length; i++) {
            Grammar grammar = g[i];
            if (grammar != null) {
                removeGrammar(grammar.getGrammarDescription());
            }
        }
    }

    /**
     * Parse the given schema document into a grammar, which is added to this pool.
     *
     * @param g the schema document to parse
     * @return the parsed xerces grammar
     */
    public Grammar parseSchemaDocument(DtdDocument g) {
        String schemaId = g.getSchemaId();
        // Both the public and system id are the schema id, which relative includes and imports
        // resolve against.
        XMLInputSource is = new XMLInputSource(schemaId, schemaId, null, new StringReader(g.toString()), g.getEncoding());
        try {
            Grammar grammar = parseGrammar(null, is, g.getSettings(), (DomCatalog) g.getSchemaCatalog());
            return grammar;
        } catch (Exception e) {
            // Any parse failure is wrapped with code 900.
            throw new MinetraException(900, e);
        }
    }

    /**
     * Get the XSModel for the target namespace of the node.
     * If no grammar is pooled for it, the schemas of the owner document are loaded first.
     * Namespaces for which no grammar can be found are remembered and yield null.
     *
     * @param n the node
     * @return XSModel or null
     */
    public XSModel getXSModel(DomNameBaseUserNode n) {
        String targetNamespace = n.getTargetNamespace();
        if (unresolvedNamespaces.contains(targetNamespace)) {
            return null;
        }

        Grammar grammar = getGrammarForNamespace(targetNamespace);
        if (grammar == null) {
            DomDocument ownerDoc = n.getOwnerDocument();
            try {
                loadDocumentGrammars(ownerDoc);
                grammar = getGrammarForNamespace(targetNamespace);
            } catch (Exception e) {
                DocumentSettings documentSettings = ownerDoc.getSettings();
                DOMErrorHandler eh = documentSettings.getErrorHandler();
                // Without a handler the failure is thrown. With one it is reported, and the
                // namespace then falls through to be recorded as unresolved.
                if (eh == null) {
                    throw new MinetraException(900, e);
                }
                DOMError error = new DOMErrorImpl(
                    DOMError.SEVERITY_ERROR,
                    "grammar parsing error",
                    null,
                    e,
                    null,
                    null
                );
                eh.handleError(error);
            }
        }
        SchemaGrammar schemaGrammar = (SchemaGrammar) grammar;
        if (schemaGrammar != null) {
            return schemaGrammar.toXSModel();
        }

        // The namespace stays unresolved until a grammar for it is cached or clear is called.
        unresolvedNamespaces.add(targetNamespace);
        return null;
    }

    /**
     * Parse all the grammars attached to document and return the array containing all of them
     *
     * @param schemaIds Collection of schemaIds (not targetNamespaces)
     * @param doc       providing scope for the schemaIds
     */
    private Grammar[] loadGrammars(Collection<String> schemaIds, DomDocument doc) throws IOException {
        int numGrammar = schemaIds.size();
        DomCatalog catalog = doc.getCatalog();
        Grammar[] result = new Grammar[numGrammar];
        Iterator<String> it = schemaIds.iterator();
        for (int i = 0; i < numGrammar; i++) {
            String schemaId = it.next();
            DomDocument g = catalog.getSchemaDocument(schemaId, true);
            // Ids the catalog cannot resolve leave a null entry, which removeDocumentGrammars
            // skips.
            if (g != null) {
                XMLInputSource is = new XMLInputSource(schemaId, schemaId, null, new StringReader(g.toString()), null);
                // note: After a grammar is parsed, it is added to the pool
                Grammar grammar = parseGrammar(null, is, null, catalog);
                // This overwrites the key set in cacheGrammars with the plain schema id, so
                // findGrammars matches this id.
                grammar.getGrammarDescription().setPublicId(schemaId); //with this we can always retrieve it
                result[i] = grammar;
            }
        }
        return result;
    }

    public Grammar parseGrammar(String uri, XMLInputSource is, ParseConfig config) throws IOException {
        // Config must be non-null here, because the catalog is taken from it.
        return parseGrammar(uri, is, config, config.getCatalog());
    }

    public Grammar parseGrammar(String uri, XMLInputSource is, ParseConfig config, DomCatalog catalog) throws IOException {
        // every parse uses a new symbol table
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(new SymbolTable());
        preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);

        // register this pool, so parsed grammars are added to it
        preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", this);

        preparser.setFeature("http://apache.org/xml/features/validation/schema", true);
        preparser.setFeature("http://xml.org/sax/features/namespaces", true);

        if (config != null) {
            if (config.getBoolean("validate")) {
                preparser.setFeature("http://xml.org/sax/features/validation", true);
            }
            config.getSchemaLocation();
        }

        // With a config that has no handler, no error handler is set on the preparser. Without a
        // config, a ThrowingErrorHandler is used.
        DOMErrorHandler errorHandler = (config != null) ? config.getErrorHandler() : new ThrowingErrorHandler();
        preparser.setEntityResolver(new CatalogEntityResolver(config, catalog, errorHandler));

        if (errorHandler != null) {
            preparser.setErrorHandler(new ErrorHandlerWrapper(errorHandler));
        }

        // With no input source, the grammar is read from the uri alone.
        if (is == null) {
            is = new XMLInputSource(null, uri, null);
        }

        return preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, is);
    }

    public Grammar[] loadDocumentGrammars(DomDocument document) throws IOException {
        Collection<String> schemaIds = document.getSchemaIds();
        // A document without schema ids triggers no lookup or parse.
        if (schemaIds.size() == 0) {
            return new Grammar[0];
        }
        // see if the schemas are available
        Grammar[] grammar = findGrammars(XMLGrammarDescription.XML_SCHEMA, schemaIds, document.getCatalog());
        // parse them if not all available
        if (grammar == null || grammar.length == 0 || schemaIds.size() != grammar.length) {
            grammar = loadGrammars(schemaIds, document);
        }
        return grammar != null ? grammar : new Grammar[0];
    }

    @Override
    public void clear(){
        // Clearing both makes previously unresolved namespaces eligible for lookup again.
        unresolvedNamespaces.clear();
        super.clear();
    }
}
